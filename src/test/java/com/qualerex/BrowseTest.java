/*
 * Before each test, writes three JPEG snapshots of different sizes and two 3 s MJPEG recordings,
 * each with a .thm thumbnail, into the app's folders, then opens BrowseActivity. The tests cover
 * listing and switching tabs by swipe and click, selecting and deleting with a confirmation,
 * opening a picture in the pager preview, and playing a video with PlayerActivity's controls. Rows
 * are built fresh from the grid's adapter, and MediaItem.items is read as the list the grid shows.
 */
package com.qualerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dornero.playerlibrary.AppResources;
import com.dornero.playerlibrary.PlayerActivity;
import com.qualerex.activity.BrowseActivity;
import com.qualerex.activity.PhotoPreviewActivity;
import com.qualerex.base.MyApplication;
import com.qualerex.util.MediaItem;
import com.sunflower.eachine.R;
import com.utility.WF_AVRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** Browse, select and delete, photo view, video play. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Written in this order, so a listing that puts the name ending in 3 first cannot be following
     * write order.
     */
    private static final String[] PICTURES = {"20261217100001", "20261217100003", "20261217100002"};
    private static final String[] VIDEOS = {"20261217110001", "20261217110002"};
    private ActivityController<BrowseActivity> controller;
    private BrowseActivity browse;
    private GridView grid;

    /**
     * The height is 3/4 of the width, so 320 gives a 320x240 bitmap, compressed at quality 90.
     */
    private static byte[] jpeg(int color, int width) {
        Bitmap bitmap = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void write(String path, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }

    /** Three snapshots and two recordings of 3 s, each with its .thm, as the app saves them. */
    @Before
    public void saveMedia() throws IOException {
        for (int i = 0; i < PICTURES.length; i++) {
            // Widths of 320, 640 and 960 give each picture a different file size.
            write(MyApplication.pictureDir + "/" + PICTURES[i] + ".jpg", jpeg(Color.BLUE, 320 * (i + 1)));
        }
        // One green 640x480 JPEG serves as every video frame and as each .thm.
        byte[] frame = jpeg(Color.GREEN, 640);
        // WFREC_Create writes the new handle into this one-element array.
        int[] handle = new int[1];
        for (String video : VIDEOS) {
            WF_AVRecord.WFREC_Create(handle);
            WF_AVRecord.WFREC_SetProperty(handle[0], "input_v_stream_type", "mjpeg");
            WF_AVRecord.WFREC_SetProperty(handle[0], "input_v_stream_width", "640");
            WF_AVRecord.WFREC_SetProperty(handle[0], "input_v_stream_heigh", "480");
            WF_AVRecord.WFREC_Open(handle[0], MyApplication.videoDir + "/" + video + ".mp4");
            // Steps 0..3000 by 100 give 31 frames whose timestamps span 3000 ms, which the player
            // shows as 00:00:03.
            for (int ms = 0; ms <= 3000; ms += 100) {
                WF_AVRecord.WFREC_PutVideoFrame(handle[0], frame, frame.length, ms, 1);
            }
            WF_AVRecord.WFREC_Close(handle[0]);
            write(MyApplication.videoDir + "/" + video + ".thm", frame);
        }
        // setup runs the activity through create, start and resume, so the grid is filled before
        // any test reads it.
        controller = Robolectric.buildActivity(BrowseActivity.class).setup();
        browse = controller.get();
        grid = browse.findViewById(R.id.GridView);
    }

    private View row(int position) {
        // A null convertView makes the adapter build a new view from its current data, independent
        // of what the grid has laid out.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void swipe(float fromX, float toX) {
        // A 300 px horizontal move: 400 to 100 goes left and shows videos; 100 to 400 returns to
        // pictures.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 320, 0));
    }

    private void longPress(int position) {
        // Calls the long-click listener directly, with the id equal to the position.
        grid.getOnItemLongClickListener().onItemLongClick(grid, row(position), position, position);
    }

    @Test
    public void listsEachKindNewestFirstWithSizesAndThumbnails() throws IOException {
        // The pictures tab comes first and lists all three snapshots.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("20261217100003.jpg", text(row(0), R.id.Name));
        // Row 0 ends in 3 and row 2 ends in 1, so rows are in descending name order.
        assertEquals("20261217100001.jpg", text(row(2), R.id.Name));
        long size = new File(MyApplication.pictureDir, "20261217100003.jpg").length();
        // The size text is bytes/1024 with one decimal and KB, e.g. 2048 bytes gives "2.0KB".
        assertEquals(String.format("%.1fKB", size / 1024f), text(row(0), R.id.tv_size));
        assertTrue(((ImageView) row(0).findViewById(R.id.ImgThumb)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, row(0).findViewById(R.id.iv_play).getVisibility());

        // A file without the .mp4 extension must not be listed, so the count below stays 2.
        write(MyApplication.videoDir + "/notes", new byte[1]);
        swipe(400, 100);
        assertTrue(browse.findViewById(R.id.tv_video).isSelected());
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("20261217110002.mp4", text(row(0), R.id.Name));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.iv_play).getVisibility());
        assertTrue(((ImageView) row(0).findViewById(R.id.ImgThumb)).getDrawable() instanceof BitmapDrawable);

        swipe(100, 400);
        assertEquals("20261217100003.jpg", text(row(0), R.id.Name));
        // Clicking the tab that is already shown keeps the same two videos.
        browse.findViewById(R.id.tv_video).performClick();
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void selectedItemsAreDeletedWithTheirThumbnails() {
        browse.findViewById(R.id.tv_video).performClick();
        Button selectAll = browse.findViewById(R.id.btn_select_all);
        // A long press enters selection mode and checks item 0; after that, a click toggles an
        // item instead of opening it.
        longPress(0);
        // The toolbar shown in selection mode must fit on screen, with one-line labels.
        Host.assertInsideScreen(browse, R.id.BtnBack, R.id.tv_picture, R.id.tv_video, R.id.btn_select_all,
                R.id.BtnDelete, R.id.BtnCancel);
        assertEquals(View.VISIBLE, browse.findViewById(R.id.BtnDelete).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.iv_selected).getVisibility());
        grid.performItemClick(row(1), 1, 1);
        assertTrue(MediaItem.items.get(1).checked);

        // The first press checks every item and relabels the button "inverse"; the second inverts,
        // leaving none checked.
        selectAll.performClick();
        assertEquals(browse.getString(R.string.inverse), selectAll.getText().toString());
        selectAll.performClick();
        assertFalse(MediaItem.items.get(0).checked || MediaItem.items.get(1).checked);
        // Deleting with nothing checked only shows a toast; no dialog opens.
        browse.findViewById(R.id.BtnDelete).performClick();
        assertEquals("Please select item", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        selectAll.performClick();
        browse.findViewById(R.id.BtnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted to the main looper by the delete finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The folder ends empty, so each .mp4 took its .thm with it.
        assertEquals(0, new File(MyApplication.videoDir).list().length);
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(View.INVISIBLE, browse.findViewById(R.id.BtnDelete).getVisibility());

        browse.findViewById(R.id.tv_picture).performClick();
        longPress(1);
        // Cancel leaves selection mode and clears the check.
        browse.findViewById(R.id.BtnCancel).performClick();
        assertEquals(View.INVISIBLE, browse.findViewById(R.id.BtnCancel).getVisibility());
        assertFalse(MediaItem.items.get(1).checked);
        longPress(1);
        // Back in selection mode only leaves the mode and does not finish the activity.
        browse.onBackPressed();
        assertEquals(View.INVISIBLE, browse.findViewById(R.id.BtnCancel).getVisibility());
        assertFalse(browse.isFinishing());
        // Neither way out of selection mode deleted a picture.
        assertEquals(3, new File(MyApplication.pictureDir).list().length);
    }

    @Test
    public void aPictureOpensAtItsIndexAndPages() {
        // Outside selection mode a click opens the preview at that index; the counter is 1-based,
        // so index 1 shows "2/3".
        grid.performItemClick(row(1), 1, 1);
        PhotoPreviewActivity photo = Host.next(browse, PhotoPreviewActivity.class);
        TextView counter = photo.findViewById(R.id.tv_photo_size);
        assertEquals("2/3", counter.getText().toString());
        ViewPager pager = photo.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertEquals("3/3", counter.getText().toString());

        View top = photo.findViewById(R.id.top_layout);
        // A tap on the page animates the top bar up by its own height; one second of looper time
        // lets the animation end, and a second tap brings it back to 0.
        pager.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-top.getHeight(), top.getTranslationY(), 0.5f);
        pager.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, top.getTranslationY(), 0.5f);
    }

    @Test
    public void aVideoPlaysWithItsControls() {
        browse.findViewById(R.id.tv_video).performClick();
        // Row 0 of the videos tab is the name ending in 110002.
        grid.performItemClick(row(0), 0, 0);
        PlayerActivity player = Host.next(browse, PlayerActivity.class);
        // Lets the asynchronous preparation finish, so onPrepared has set the length and started
        // playback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("20261217110002.mp4", text(player.getWindow().getDecorView(), AppResources.Id.tv_title));
        assertEquals("00:00:03", text(player.getWindow().getDecorView(), AppResources.Id.tv_length));
        assertEquals(View.GONE, player.findViewById(AppResources.Id.rl_loading).getVisibility());
        TextView time = player.findViewById(AppResources.Id.tv_time);
        // 1100 ms of looper time lets the 500 ms ticks show the first whole second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("playing", "00:00:01", time.getText().toString());

        player.findViewById(AppResources.Id.ib_play).performClick();
        // With the player paused, another second leaves the time unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("paused", "00:00:01", time.getText().toString());
        // Forward from about 1000 ms clamps to 3000, then backward from 3000 clamps to 0.
        player.findViewById(AppResources.Id.ib_forward).performClick();
        assertEquals("00:00:03", time.getText().toString());
        player.findViewById(AppResources.Id.ib_backward).performClick();
        assertEquals("00:00:00", time.getText().toString());
        SeekBar bar = player.findViewById(AppResources.Id.sb_video);
        // One DPAD_RIGHT press moves the bar from 0 to 2000 as a user change, so the player seeks
        // and the time shows 2 s.
        bar.setKeyProgressIncrement(2000);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("the bar seeks", "00:00:02", time.getText().toString());

        player.findViewById(AppResources.Id.ib_lock).performClick();
        assertFalse(player.findViewById(AppResources.Id.ib_play).isEnabled());
        assertFalse(bar.isEnabled());
        player.findViewById(AppResources.Id.ib_lock).performClick();
        assertTrue(player.findViewById(AppResources.Id.ib_play).isEnabled());

        View surface = player.findViewById(AppResources.Id.player_surface);
        // onPrepared fitted the surface to the video, so its width is a pixel value until the size
        // toggle switches it to MATCH_PARENT.
        int fitted = surface.getLayoutParams().width;
        player.findViewById(AppResources.Id.ib_size).performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surface.getLayoutParams().width);
        assertTrue(fitted != ViewGroup.LayoutParams.MATCH_PARENT);

        View overlay = player.findViewById(AppResources.Id.ll_overlay);
        // Two taps hide and then show the overlay.
        player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.GONE, overlay.getVisibility());
        player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }
}
