/*
 * Reaches MainActivity through Host.play, presses its snapshot and record buttons, and inspects
 * the files written. The snapshot test waits for one non-empty .jpg with a 14-digit name and
 * decodes it as 640x480. The record test checks the thumbnail and the timer. It checks that
 * opening the file browser is refused while recording. It checks that stopping leaves an .mp4
 * named like the .thm whose frames all decode as JPEG. Finally, it checks that the timer stops
 * once the screen is destroyed.
 */
package com.qualerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qualerex.activity.MainActivity;
import com.qualerex.base.MyApplication;
import com.sunflower.eachine.R;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Snapshot and record, through MainActivity's buttons. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Returns the single non-empty file with that extension, or null for none, several, an empty
     * file or an unlistable folder, so waitFor keeps polling until exactly one file has content.
     */
    private static File only(String dir, String extension) {
        File[] files = new File(dir).listFiles((d, name) -> name.endsWith(extension));
        return files != null && files.length == 1 && files[0].length() > 0 ? files[0] : null;
    }

    @Test
    public void snapshotSavesTheNextFrame() {
        ActivityController<MainActivity> controller = Host.play();
        MainActivity main = controller.get();
        main.findViewById(R.id.btn_save_pic).performClick();
        // The status text changes right after the click, before any file exists.
        assertEquals(main.getString(R.string.save_pic), Host.status(main));
        Host.waitFor("the picture", () -> only(MyApplication.pictureDir, ".jpg") != null);
        File picture = only(MyApplication.pictureDir, ".jpg");
        assertTrue(picture.getName().matches("\\d{14}\\.jpg"));
        Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
        assertEquals(640, bitmap.getWidth());
        assertEquals(480, bitmap.getHeight());
        // Runs the rest of the lifecycle so the activity is torn down before the test ends.
        controller.pause().stop().destroy();
    }

    @Test
    public void recordWritesAnMp4WithThumbnailAndBlocksTheBrowser() throws Exception {
        ActivityController<MainActivity> controller = Host.play();
        MainActivity main = controller.get();
        main.findViewById(R.id.btn_save_video).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_record).getVisibility());
        // The thumbnail is written while recording is still in progress.
        Host.waitFor("the thumbnail", () -> only(MyApplication.videoDir, ".thm") != null);
        assertNotNull(BitmapFactory.decodeFile(only(MyApplication.videoDir, ".thm").getPath()));
        // Advances the looper clock 2.1 s, so the record timer shows two whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("00:00:02", ((TextView) main.findViewById(R.id.tv_record)).getText().toString());
        // Real time lets frames be captured; looper time alone adds none, and half a second should
        // yield at least 5 frames.
        Thread.sleep(500);

        // While recording, the file button shows the stop_record toast instead of opening the
        // browser.
        main.findViewById(R.id.btn_file).performClick();
        assertEquals(main.getString(R.string.stop_record), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.btn_save_video).performClick();
        assertEquals(main.getString(R.string.saved_video), Host.status(main));
        assertEquals(View.GONE, main.findViewById(R.id.ll_record).getVisibility());
        File video = only(MyApplication.videoDir, ".mp4");
        assertEquals(only(MyApplication.videoDir, ".thm").getName().replace(".thm", ".mp4"), video.getName());
        DemuxerTrack track = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video)).getVideoTrack();
        // Counts down once per packet, so ending at 0 shows that the track's stated frame total
        // matches the packets read, each of which decodes as a bitmap.
        int frames = track.getMeta().getTotalFrames();
        assertTrue("about a camera's 30 fps for half a second, got " + frames, frames >= 5);
        for (Packet packet = track.nextFrame(); packet != null; packet = track.nextFrame()) {
            frames--;
            byte[] jpeg = NIOUtils.toArray(packet.getData());
            assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        }
        assertEquals(0, frames);

        // Starts a second recording, then destroys the screen mid-recording; 2 s more of looper
        // time must leave the timer text unchanged.
        main.findViewById(R.id.btn_save_video).performClick();
        controller.pause().stop().destroy();
        TextView time = main.findViewById(R.id.tv_record);
        String shown = time.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("the record time stops with the screen", shown, time.getText().toString());
    }
}
