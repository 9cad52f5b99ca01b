/*
 * Stand-in for the media engine's reading of a file's length: Robolectric's MediaPlayer plays
 * no media and must be told each source's duration. This shadow (registered in
 * robolectric.properties) reads an MP4's real duration with JCodec before the source is set.
 */
package com.qualerex.stubs;

import android.media.MediaPlayer;
import android.net.Uri;

import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

@Implements(MediaPlayer.class)
public class ShadowFileMediaPlayer extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        File file = new File(path.startsWith("file:") ? Uri.parse(path).getPath() : path);
        if (file.isFile()) {
            FileChannelWrapper channel = NIOUtils.readableChannel(file);
            try {
                double seconds = MP4Demuxer.createMP4Demuxer(channel).getVideoTrack().getMeta().getTotalDuration();
                addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) Math.round(seconds * 1000), 0));
            } finally {
                channel.close();
            }
        }
        super.setDataSource(path);
    }
}
