/*
 * Tests TrackSelectionHelper's unified dialog against a real ExoPlayer and a DefaultTrackSelector
 * subclass whose mapped track info each test sets directly. showTab builds a fresh helper, opens
 * the dialog and clicks the tab view tagged with the tab index. The test then finds the dialog's
 * ListView and checks labels, checkmarks, and the effect of clicks on the player's speed or the
 * selector's overrides. Tab 0 holds video quality and tab 3 holds playback speed.
 */
package com.jalvenex.tvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackSelectionHelperTest {

    private Activity activity;
    private ExoPlayer player;
    private MappedSelector selector;

    /** A track selector that reports the tracks a test hands it. */
    static class MappedSelector extends DefaultTrackSelector {
        /**
         * Null until a test sets it, which is the state everyTabIsEmptyWithoutMappedTracks relies
         * on.
         */
        MappedTrackInfo info;

        MappedSelector(Activity a) {
            super(a);
        }

        /**
         * Lets the dialog see the test's tracks without the player preparing any media.
         */
        @Override
        public MappedTrackInfo getCurrentMappedTrackInfo() {
            return info;
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new ExoPlayer.Builder(activity).build();
        selector = new MappedSelector(activity);
    }

    private View showTab(int tab) {
        new TrackSelectionHelper(activity, player, selector).showUnifiedSelectionDialog();
        Dialog d = ShadowDialog.getLatestDialog();
        View root = d.getWindow().getDecorView();
        // findViewWithTag compares with equals, so the tabs must be tagged with Integer values; a
        // String "0" would not match.
        root.findViewWithTag(tab).performClick();
        return root;
    }

    private static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = list(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private static List<String> labels(ListView lv) {
        List<String> out = new ArrayList<>();
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) out.add(String.valueOf(a.getItem(i)));
        return out;
    }

    private static boolean marked(ListView lv, int pos) {
        // Builds a fresh row for the position and reads its checkmark, whatever is currently on
        // screen.
        return lv.getAdapter().getView(pos, null, lv).findViewById(R.id.checkmark_icon).getVisibility() == View.VISIBLE;
    }

    private static void click(ListView lv, int pos) {
        // Hands the click a row built by the adapter, so listeners that read the clicked view get
        // one.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
    }

    @Test
    public void everyTabIsEmptyWithoutMappedTracks() {
        // With info null, each of tabs 0 to 3 shows the empty message and no list.
        for (int tab = 0; tab < 4; tab++) {
            View root = showTab(tab);
            assertNull(list(root));
            assertTrue(Views.texts(root).contains("Hiçbir seçenek mevcut değil"));
        }
    }

    @Test
    public void speedListMarksThePlayersSpeedAndAClickSetsIt() {
        // Empty mapped info has no renderers, yet the speed tab still lists its fixed options.
        selector.info = new DefaultTrackSelector.MappedTrackInfo(new int[0], new TrackGroupArray[0]);
        player.setPlaybackSpeed(1.5f);
        ListView lv = list(showTab(3));
        assertEquals(Arrays.asList("0.25x", "0.5x", "0.75x", "normal", "1.25x", "1.5x", "1.75x", "2.0x"), labels(lv));
        // Position 5 is 1.5x, the speed set above, so "normal" at position 3 is unmarked.
        assertTrue(marked(lv, 5));
        assertFalse(marked(lv, 3));
        // Clicking 0.5x sets the speed and closes the dialog.
        click(lv, 1);
        assertEquals(0.5f, player.getPlaybackParameters().speed, 0f);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static Format video(int w, int h) {
        return new Format.Builder().setWidth(w).setHeight(h).build();
    }

    @Test
    public void qualityListIsAutoThenHeightsTallestFirstAndAClickSetsOrClearsTheOverride() {
        // Four formats in one group, by track index: 720, 1080, 480 and 1080 (1440x1080).
        TrackGroupArray groups = new TrackGroupArray(new TrackGroup(
                video(1280, 720), video(1920, 1080), video(854, 480), video(1440, 1080)));
        // Renderer 1 is video; renderer 0 is audio with no groups.
        selector.info = new DefaultTrackSelector.MappedTrackInfo(
                new int[] {C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_VIDEO}, new TrackGroupArray[] {new TrackGroupArray(), groups});

        ListView lv = list(showTab(0));
        // After otomatik, heights are deduplicated and sorted descending, so the two 1080 tracks
        // give a single 1080p row.
        assertEquals(Arrays.asList("otomatik", "1080p", "720p", "480p"), labels(lv));
        assertTrue(marked(lv, 0));
        // 720p, at position 2, maps to group 0, track 0 of renderer 1: the 1280x720 format.
        click(lv, 2);
        assertEquals(new DefaultTrackSelector.SelectionOverride(0, 0), selector.getParameters().getSelectionOverride(1, groups));

        // A new dialog reads the override back and marks the 720p row.
        lv = list(showTab(0));
        assertTrue(marked(lv, 2));
        // Choosing otomatik clears the override again.
        click(lv, 0);
        assertNull(selector.getParameters().getSelectionOverride(1, groups));
    }
}
