/* Stand-in for ExoPlayer 2.8 SimpleExoPlayer (not served): plays the prepared source with the
 * platform android.media.MediaPlayer; only the members the app calls. */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the one URI of the prepared source through a platform MediaPlayer, without ExoPlayer's
 * renderers, track selection or load control.
 */
public class SimpleExoPlayer implements Player {
    private final Context context;
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private boolean playWhenReady;
    private boolean prepared;
    private int playbackState = STATE_IDLE;
    private long pendingPosition = C.TIME_UNSET;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addListener(Player.EventListener listener) {
        if (listener != null) listeners.add(listener);
    }

    /**
     * Metadata, audio and video debug listeners are dropped, so they never hear from this player.
     */
    public void addMetadataOutput(MetadataOutput output) {}

    public void addAudioDebugListener(AudioRendererEventListener listener) {}

    public void addVideoDebugListener(VideoRendererEventListener listener) {}

    public void setVideoSurfaceHolder(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) mediaPlayer.setDisplay(holder);
    }

    public void prepare(MediaSource mediaSource) {
        releasePlayer();
        Uri uri = mediaSource == null ? null : mediaSource.getUri();
        if (uri == null) return;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (pendingPosition != C.TIME_UNSET) mp.seekTo((int) pendingPosition);
            if (playWhenReady) mp.start();
            setState(STATE_READY);
        });
        mediaPlayer.setOnCompletionListener(mp -> setState(STATE_ENDED));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            // Playback errors reach listeners as IllegalStateException carrying MediaPlayer's
            // codes, not as the library's playback exception.
            for (Player.EventListener l : listeners) l.onPlayerError(new IllegalStateException("MediaPlayer error " + what + "/" + extra));
            setState(STATE_IDLE);
            return true;
        });
        try {
            mediaPlayer.setDataSource(context, uri);
            if (surfaceHolder != null) mediaPlayer.setDisplay(surfaceHolder);
            setState(STATE_BUFFERING);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            for (Player.EventListener l : listeners) l.onPlayerError(e);
            setState(STATE_IDLE);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (mediaPlayer != null && prepared) {
            if (playWhenReady) mediaPlayer.start(); else if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        }
        for (Player.EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, playbackState);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void seekToDefaultPosition(int windowIndex) {
        seekTo(windowIndex, 0);
    }

    /**
     * The window index is ignored, since only one window is ever played.
     */
    public void seekTo(int windowIndex, long positionMs) {
        pendingPosition = positionMs;
        if (mediaPlayer != null && prepared) mediaPlayer.seekTo((int) positionMs);
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public long getCurrentPosition() {
        if (mediaPlayer != null && prepared) return mediaPlayer.getCurrentPosition();
        return pendingPosition == C.TIME_UNSET ? 0 : pendingPosition;
    }

    public Timeline getCurrentTimeline() {
        return new Timeline(mediaPlayer == null, prepared);
    }

    public void release() {
        releasePlayer();
        listeners.clear();
        surfaceHolder = null;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        playbackState = STATE_IDLE;
    }

    private void setState(int state) {
        playbackState = state;
        for (Player.EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }
}
