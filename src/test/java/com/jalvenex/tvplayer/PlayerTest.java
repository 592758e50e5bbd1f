/*
 * Checks that PseudoLivePlayerActivity builds its ExoPlayer from the launch extras (address,
 * title, request headers and looping) and that it finishes at once when no address is given.
 */
package com.jalvenex.tvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Copies the given extras onto an intent for the player activity and runs it through setup.
     */
    private static PseudoLivePlayerActivity open(Intent extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PseudoLivePlayerActivity.class).putExtras(extras);
        return Robolectric.buildActivity(PseudoLivePlayerActivity.class, i).setup().get();
    }

    @Test
    public void opensTheChannelWithItsHeadersLoopsAndPlaysOnceReady() throws Exception {
        PseudoLivePlayerActivity a = open(new Intent()
                .putExtra("url", "http://127.0.0.1/stream/haber.m3u8").putExtra("title", "Haber")
                .putExtra("useragent", "Agent/1").putExtra("referer", "http://ref/")
                .putExtra("origin", "http://origin").putExtra("cookie", "a=b").putExtra("pl_loop", true));
        // Runs the work posted to the main looper, so the media item is set and playback has
        // started before the player is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The player is read from the private field player by reflection.
        Field f = PseudoLivePlayerActivity.class.getDeclaredField("player");
        f.setAccessible(true);
        ExoPlayer player = (ExoPlayer) f.get(a);

        MediaItem item = player.getCurrentMediaItem();
        assertEquals("http://127.0.0.1/stream/haber.m3u8", item.localConfiguration.uri.toString());
        assertEquals("Haber", item.mediaMetadata.title);
        // Each header extra must land under its HTTP header name in the item's tag map, and
        // pl_loop true must give REPEAT_MODE_ONE.
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "Agent/1");
        headers.put("Referer", "http://ref/");
        headers.put("Origin", "http://origin");
        headers.put("Cookie", "a=b");
        assertEquals(headers, item.localConfiguration.tag);
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        assertTrue(player.isPlaying());
    }

    @Test
    public void withoutAUrlItFinishesAtOnce() {
        // With no url extra, the activity must already be finishing right after setup.
        assertTrue(open(new Intent().putExtra("title", "Boş")).isFinishing());
    }
}
