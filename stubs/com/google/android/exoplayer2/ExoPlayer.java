// Stand-in for ExoPlayer 2 (not served by the registries here): it plays nothing. It keeps what
// it is given and reports it back, with only the members the app calls.
// prepare() brings it to STATE_READY on the calling thread's looper and tells its listeners, as
// the real player does once its media is loaded; the duration stays unknown (C.TIME_UNSET).
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class ExoPlayer implements Player {

    private final Handler handler = new Handler(Looper.myLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private MediaItem mediaItem;
    private int repeatMode = REPEAT_MODE_OFF;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long position;
    private PlaybackParameters playbackParameters = new PlaybackParameters(1f);

    private ExoPlayer() {}

    public static final class Builder {
        public Builder(Context context) {}

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    public void setMediaSource(MediaSource mediaSource) {
        this.mediaItem = mediaSource.getMediaItem();
    }

    public MediaItem getCurrentMediaItem() {
        return mediaItem;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void prepare() {
        handler.post(() -> {
            if (mediaItem == null || playbackState == STATE_READY) return;
            playbackState = STATE_READY;
            for (Listener l : new ArrayList<>(listeners)) l.onPlaybackStateChanged(STATE_READY);
        });
    }

    public void play() {
        playWhenReady = true;
    }

    public boolean isPlaying() {
        return playWhenReady && playbackState == STATE_READY;
    }

    public long getDuration() {
        return C.TIME_UNSET;
    }

    public void seekTo(long positionMs) {
        position = positionMs;
    }

    public long getCurrentPosition() {
        return position;
    }

    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    public void setPlaybackSpeed(float speed) {
        playbackParameters = new PlaybackParameters(speed);
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        playbackState = STATE_IDLE;
    }
}
