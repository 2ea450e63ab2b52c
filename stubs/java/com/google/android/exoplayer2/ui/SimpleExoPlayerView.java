/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): SimpleExoPlayerView: a video surface and a play/pause control. */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * A surface and one play/pause button, without ExoPlayer's seek bar, time display, showing on
 * touch or hiding after a timeout.
 */
public class SimpleExoPlayerView extends FrameLayout {
    private final SurfaceView surfaceView;
    private final Button playPauseButton;
    private SimpleExoPlayer player;
    private PlaybackControlView.VisibilityListener visibilityListener;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        playPauseButton = new Button(context);
        playPauseButton.setOnClickListener(v -> togglePlayPause());
        addView(playPauseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setFocusable(true);
        updateButton();
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
        if (player != null) player.setVideoSurfaceHolder(surfaceView.getHolder());
        updateButton();
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void setControllerVisibilityListener(PlaybackControlView.VisibilityListener listener) {
        visibilityListener = listener;
    }

    public void showController() {
        updateButton();
        if (playPauseButton.getVisibility() != View.VISIBLE) {
            playPauseButton.setVisibility(View.VISIBLE);
            if (visibilityListener != null) visibilityListener.onVisibilityChange(View.VISIBLE);
        }
    }

    public void hideController() {
        if (playPauseButton.getVisibility() == View.VISIBLE) {
            playPauseButton.setVisibility(View.GONE);
            if (visibilityListener != null) visibilityListener.onVisibilityChange(View.GONE);
        }
    }

    /**
     * Handles only play, pause, play/pause and space; ExoPlayer's controller also handles
     * fast-forward, rewind, next and previous.
     */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        if (player == null) return false;
        int code = event.getKeyCode();
        if (code != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && code != KeyEvent.KEYCODE_MEDIA_PLAY
                && code != KeyEvent.KEYCODE_MEDIA_PAUSE && code != KeyEvent.KEYCODE_SPACE) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (code == KeyEvent.KEYCODE_MEDIA_PLAY) player.setPlayWhenReady(true);
            else if (code == KeyEvent.KEYCODE_MEDIA_PAUSE) player.setPlayWhenReady(false);
            else togglePlayPause();
        }
        return true;
    }

    private void togglePlayPause() {
        if (player != null) player.setPlayWhenReady(!player.getPlayWhenReady());
        updateButton();
    }

    private void updateButton() {
        playPauseButton.setText(player != null && player.getPlayWhenReady() ? "||" : ">");
    }
}
