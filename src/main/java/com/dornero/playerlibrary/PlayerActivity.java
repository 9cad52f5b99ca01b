/*
 * Plays one video file on a SurfaceView, with play/pause, 10 s skips, a seek bar, a lock that
 * disables the other controls, and a fill/fit size toggle. onCreate finds the views, wires the
 * listeners and starts asynchronous preparation. The prepared callback sets `prepared`, shows the
 * length, sizes the surface and starts playback. While playing, a Runnable reposts itself on the
 * Handler every 500 ms to move the seek bar and time text, and pause removes it. Apart from the
 * lock, the controls do nothing until `prepared` is true. onDestroy drops pending callbacks before
 * releasing the player.
 */
package com.dornero.playerlibrary;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualerex.util.MediaUtils;

import java.io.IOException;

/**
 * Plays the video file that the "url" extra names (file://...). Its views are reached through
 * AppResources' fixed ids.
 */
public class PlayerActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback {
    /** How far the skip buttons move, in ms. */
    private static final int SKIP_MS = 10000;
    /**
     * Delay between position updates while playing, so the whole-second time text lags the video
     * by at most half a second.
     */
    private static final int PROGRESS_MS = 500;

    /**
     * The only player for the activity's life; it is created with the activity and released only
     * in onDestroy.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Bound to the looper of the thread that constructs the activity, which is where the progress
     * Runnable runs.
     */
    private final Handler handler = new Handler();
    private SurfaceView surfaceView;
    private View overlay, title, loading;
    private TextView timeText, lengthText;
    private SeekBar seekBar;
    private ImageButton playButton, lockButton;
    /**
     * Set only in onPrepared. It guards the seek bar, the buttons other than lock, and onPause,
     * because MediaPlayer's position, seek and pause calls are not valid before preparation.
     */
    private boolean prepared = false;
    private boolean locked = false;
    /**
     * False fits the video's aspect ratio inside the frame; true stretches the surface to fill it.
     */
    private boolean fill = false;

    /**
     * Reposts itself after each update, so the chain runs until removeCallbacks cancels it in
     * pause or onDestroy.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            showPosition(mediaPlayer.getCurrentPosition());
            handler.postDelayed(this, PROGRESS_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.activity_player);
        ViewGroup playerView = findViewById(AppResources.Id.pv_video);
        LayoutInflater.from(this).inflate(AppResources.Layout.view_player, playerView);
        surfaceView = findViewById(AppResources.Id.player_surface);
        overlay = findViewById(AppResources.Id.ll_overlay);
        title = findViewById(AppResources.Id.rl_title);
        loading = findViewById(AppResources.Id.rl_loading);
        timeText = findViewById(AppResources.Id.tv_time);
        lengthText = findViewById(AppResources.Id.tv_length);
        seekBar = findViewById(AppResources.Id.sb_video);
        playButton = findViewById(AppResources.Id.ib_play);
        lockButton = findViewById(AppResources.Id.ib_lock);
        for (int id : new int[]{AppResources.Id.ib_play, AppResources.Id.ib_backward,
                AppResources.Id.ib_forward, AppResources.Id.ib_lock, AppResources.Id.ib_size}) {
            findViewById(id).setOnClickListener(this);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                // fromUser filters out the setProgress calls made by showPosition; without it,
                // every progress tick would seek the player back to where it already is.
                if (fromUser && prepared) {
                    mediaPlayer.seekTo(position);
                    showPosition(position);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        Uri uri = Uri.parse(getIntent().getStringExtra("url"));
        ((TextView) findViewById(AppResources.Id.tv_title)).setText(uri.getLastPathSegment());
        // The display is attached when the surface exists and detached when it goes, independent
        // of when preparation finishes.
        surfaceView.getHolder().addCallback(this);
        // The duration in ms becomes the seek bar's max, so bar progress and seek positions share
        // ms units. The length text uses whole seconds, so 3000 ms is formatted from 3. applySize
        // runs here because the video's size is only known after preparation.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                loading.setVisibility(View.GONE);
                seekBar.setMax(mp.getDuration());
                lengthText.setText(MediaUtils.formatDuration(mp.getDuration() / 1000));
                applySize();
                play();
            }
        });
        // Pausing at the end swaps the icon back to play, stops the ticks and shows the final
        // position.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                pause();
            }
        });
        // If setDataSource throws, the screen closes.
        try {
            mediaPlayer.setDataSource(uri.toString());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is not resumed automatically; the user presses play again.
        if (prepared && mediaPlayer.isPlaying()) {
            pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending progress ticks are removed first so none calls into the player after release.
        handler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Lock is handled before the prepared check so it works while loading. The lock button
        // itself stays enabled so it can unlock again.
        if (id == AppResources.Id.ib_lock) {
            locked = !locked;
            lockButton.setImageResource(locked ? AppResources.Drawable.ic_locked : AppResources.Drawable.ic_lock);
            for (int other : new int[]{AppResources.Id.ib_play, AppResources.Id.ib_backward,
                    AppResources.Id.ib_forward, AppResources.Id.ib_size, AppResources.Id.sb_video}) {
                findViewById(other).setEnabled(!locked);
            }
        } else if (!prepared) {
            return;
        } else if (id == AppResources.Id.ib_play) {
            if (mediaPlayer.isPlaying()) {
                pause();
            } else {
                play();
            }
        } else if (id == AppResources.Id.ib_backward) {
            // skipTo clamps the target: from 1000 ms, backward gives -9000, which becomes 0.
            skipTo(mediaPlayer.getCurrentPosition() - SKIP_MS);
        } else if (id == AppResources.Id.ib_forward) {
            skipTo(mediaPlayer.getCurrentPosition() + SKIP_MS);
        } else if (id == AppResources.Id.ib_size) {
            fill = !fill;
            applySize();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The overlay's current state decides both views, so the overlay and title always show or
        // hide together. Only touches that no child view consumed arrive here.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int visibility = overlay.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
            overlay.setVisibility(visibility);
            title.setVisibility(visibility);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Removing before posting keeps a single tick chain if play runs twice; the first update
     * happens at once.
     */
    private void play() {
        mediaPlayer.start();
        playButton.setImageResource(AppResources.Drawable.ic_pause);
        handler.removeCallbacks(progress);
        handler.post(progress);
    }

    /**
     * Shows the position once more, since no further ticks follow.
     */
    private void pause() {
        mediaPlayer.pause();
        playButton.setImageResource(AppResources.Drawable.ic_play);
        handler.removeCallbacks(progress);
        showPosition(mediaPlayer.getCurrentPosition());
    }

    private void skipTo(int position) {
        // Keeps the target within 0..duration: a forward skip from 0 in a 3000 ms video asks for
        // 10000 and gets 3000.
        position = Math.max(0, Math.min(position, mediaPlayer.getDuration()));
        mediaPlayer.seekTo(position);
        showPosition(position);
    }

    /**
     * Position is in ms and the text in whole seconds, so 2500 shows as formatDuration(2).
     */
    private void showPosition(int position) {
        seekBar.setProgress(position);
        timeText.setText(MediaUtils.formatDuration(position / 1000));
    }

    /** Fills the frame, or fits the video's shape inside it (4:3 while its size is unknown). */
    private void applySize() {
        View frame = findViewById(AppResources.Id.player_surface_frame);
        // Both are 0 before the frame has been laid out, which falls through to MATCH_PARENT
        // below.
        int width = frame.getWidth();
        int height = frame.getHeight();
        // A video size of 0 (not yet known) falls back to a 4:3 shape.
        int videoWidth = mediaPlayer.getVideoWidth() > 0 ? mediaPlayer.getVideoWidth() : 4;
        int videoHeight = mediaPlayer.getVideoHeight() > 0 ? mediaPlayer.getVideoHeight() : 3;
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        if (fill || width == 0 || height == 0) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width * videoHeight > height * videoWidth) {
            params.width = height * videoWidth / videoHeight;
            params.height = height;
        } else {
            params.width = width;
            params.height = width * videoHeight / videoWidth;
        }
        surfaceView.setLayoutParams(params);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The player renders only once the surface exists.
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaching stops the player from drawing to a surface that is gone.
        mediaPlayer.setDisplay(null);
    }
}
