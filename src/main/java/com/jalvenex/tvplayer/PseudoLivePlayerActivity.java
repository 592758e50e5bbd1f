/*
 * Full-screen player for a single media URL passed in the intent, sending optional user agent,
 * referer, origin and cookie headers with each HTTP request. When pseudo-live extras are given,
 * the first time playback becomes ready it seeks to where the item would be had it played
 * continuously since an anchor time, and looping lets that schedule wrap. Playback errors are
 * shown as a toast, and the player is released when the activity is destroyed.
 */
package com.jalvenex.tvplayer;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Sahte Canlı oynatıcı:
 *  - Klasik ExoPlayer yapısını kullanır
 *  - Hazır olunca oynatmayı geçen süreye göre ileri sarar
 */
public class PseudoLivePlayerActivity extends AppCompatActivity {

    private ExoPlayer player;
    private PlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Basit tam ekran PlayerView
        playerView = new PlayerView(this);
        setContentView(playerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Intent parametreleri
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        String ua = getIntent().getStringExtra("useragent");
        String ref = getIntent().getStringExtra("referer");
        String origin = getIntent().getStringExtra("origin");
        String cookie = getIntent().getStringExtra("cookie");

        // Sahte Canlı meta verisi
        final long durMs = getIntent().getLongExtra("pl_dur_ms", 0);
        final long anchorMs = getIntent().getLongExtra("pl_anchor_ms", 0);
        boolean loop = getIntent().getBooleanExtra("pl_loop", false);

        // Without a URL the activity closes at once and no player is created, so onDestroy finds
        // player null.
        if (url == null || url.trim().isEmpty()) {
            finish();
            return;
        }

        // ExoPlayer oluştur
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        // Kaynak header mapping
        Map<String, String> headers = new HashMap<>();
        // Only non-empty extras become headers; with an empty map the data source sends just its
        // own defaults.
        if (ua != null && ua.length() > 0) headers.put("User-Agent", ua);
        if (ref != null && ref.length() > 0) headers.put("Referer", ref);
        if (origin != null && origin.length() > 0) headers.put("Origin", origin);
        if (cookie != null && cookie.length() > 0) headers.put("Cookie", cookie);

        // URL'i yüklemek için MediaItem
        MediaItem mi = new MediaItem.Builder()
                .setUri(url)
                .setTag(headers)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(title)
                        .build())
                .build();

        // Sahte Canlı için loop ayarı
        player.setRepeatMode(loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);

        // The headers go to the HTTP data source, which sends them with every request
        player.setMediaSource(new DefaultMediaSourceFactory(new DefaultHttpDataSource.Factory()
                .setDefaultRequestProperties(headers)).createMediaSource(mi));
        player.prepare();

        // Sahte Canlı başlangıç pozisyonu
        player.addListener(new Player.Listener() {
            // Set only when a seek is actually issued, so a first READY with nothing to seek
            // leaves later READY states free to seek.
            private boolean sought;

            @Override
            public void onPlaybackStateChanged(int state) {
                // STATE_READY fires again after each buffering or seek; only the first one seeks.
                if (state == Player.STATE_READY) {
                    long seekMs = computePseudoLive(durMs, anchorMs);
                    // For live or not-yet-measured media the duration is unknown and reported as a
                    // negative value, so the seek is skipped; a target at or past the end is
                    // skipped too.
                    if (!sought && seekMs > 0 && seekMs < player.getDuration()) {
                        sought = true;
                        player.seekTo(seekMs);
                    }
                    // play runs on every READY, so playback resumes after each buffering pause.
                    player.play();
                }
            }
            @Override
            public void onPlayerError(PlaybackException error) {
                Toast.makeText(PseudoLivePlayerActivity.this,
                    "Oynatma hatası: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Folds the time elapsed since the anchor into one duration. Example: durMs 3,600,000 with the
     * anchor 2.5 hours ago gives 9,000,000 % 3,600,000 = 1,800,000, a seek to 30 minutes. An
     * anchor in the future clamps to 0, and any non-positive input returns 0.
     */
    private long computePseudoLive(long durMs, long anchorMs) {
        if (durMs <= 0 || anchorMs <= 0) return 0;
        long now = System.currentTimeMillis();
        long offset = Math.max(0L, now - anchorMs) % durMs;
        return offset;
    }

    @Override
    protected void onDestroy() {
        // The null check covers the early finish path, and clearing the field prevents a second
        // release.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
