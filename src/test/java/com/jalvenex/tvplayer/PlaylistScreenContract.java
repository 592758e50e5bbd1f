/*
 * Abstract JUnit contract that each playlist screen's test extends by naming the activity, the
 * sheet tab and whether the screen remembers choices. setUp clears the Stub data folder and writes
 * two playlists plus a CSV sheet: the first row holds section titles and the second row holds each
 * section's playlist link. Each test opens the activity, then polls the main looper until the
 * channel list matches, and drives clicks, dialogs and key events. The `activity` field is set by
 * open() and read by cats(), chans() and clickChannel(), so open() must come first. Results are
 * checked through the adapters' Map items, the started Intent's extras and the "m3u_meta"
 * SharedPreferences.
 */
package com.jalvenex.tvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs every playlist screen shares, from its sheet tab to the player, against the stand-in
 * sheet on loopback. Each screen's test names its activity and tab.
 */
public abstract class PlaylistScreenContract {

    /**
     * The activity class that open() builds; each subclass supplies it.
     */
    abstract Class<? extends Activity> screen();

    /**
     * setUp writes the sheet as tab() + ".csv", so the screen under test must fetch that file from
     * the Stub server.
     */
    abstract String tab();

    /**
     * IPTV and LIVE remember the section, group and channel and hand the player the channels
     * around the clicked one; FİLM and DİZİ hand it the clicked channel alone.
     */
    abstract boolean remembers();

    /**
     * Three channels in two groups, with Haber appearing first. Only the first entry has a logo
     * and EXTVLCOPT lines, which must surface as its userAgent and referer. The assertions expect
     * {host} to come back as Stub.HOST.
     */
    static final String PLAYLIST = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-logo=\"{host}/logo.png\" group-title=\"Haber\",Haber Bir\n"
            + "#EXTVLCOPT:http-user-agent=HaberAgent\n"
            + "#EXTVLCOPT:http-referrer=http://haber.example/\n"
            + "{host}/s/h1.m3u8\n"
            + "#EXTINF:-1 group-title=\"Spor\",Spor Bir\n"
            + "{host}/s/s1.m3u8\n"
            + "#EXTINF:-1 group-title=\"Haber\",Haber İki\n"
            + "{host}/s/h2.m3u8\n";

    /**
     * Replaced by each open(), so the list and click helpers always act on the most recently
     * opened screen.
     */
    Activity activity;

    @Before
    public void setUp() throws Exception {
        // Empties the data folder and starts the server on first use, so files from an earlier
        // test cannot leak in.
        Stub.reset();
        Stub.write("a.m3u", PLAYLIST);
        Stub.write("b.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"Belgesel\",Doğa\n{host}/s/d1.m3u8\n");
        // Two columns give two sections: section 0 (Genel) loads a.m3u and section 1 (Ek) loads
        // b.m3u.
        Stub.write(tab() + ".csv", "Genel,Ek\n{host}/a.m3u,{host}/b.m3u\n");
    }

    Activity open() {
        // setup() only runs the lifecycle; playlist loading continues in the background and is
        // awaited separately.
        activity = Robolectric.buildActivity(screen()).setup().get();
        return activity;
    }

    ListView cats() {
        return activity.findViewById(R.id.lvCategories);
    }

    ListView chans() {
        return activity.findViewById(R.id.lvChannels);
    }

    /**
     * An adapter that isn't set yet yields an empty list instead of throwing, so polling can start
     * before loading finishes.
     */
    static List<Object> items(ListView lv) {
        List<Object> out = new ArrayList<>();
        Adapter a = lv.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) out.add(a.getItem(i));
        return out;
    }

    @SuppressWarnings("unchecked")
    List<String> names() {
        List<String> out = new ArrayList<>();
        // Channel rows are maps, and String.valueOf turns a missing "name" into "null" rather than
        // failing.
        for (Object o : items(chans())) out.add(String.valueOf(((Map<String, Object>) o).get("name")));
        return out;
    }

    void awaitChannels(String... names) throws Exception {
        // Matches names and order exactly, so a partial or stale list keeps waiting until
        // Stub.await's 10 s limit.
        Stub.await(() -> names().equals(Arrays.asList(names)));
    }

    void pickCategory(int pos) {
        cats().performItemClick(null, pos, pos);
        // Drains the main looper so the click's handlers run before the caller awaits anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent clickChannel(int pos) {
        chans().performItemClick(null, pos, pos);
        // Gives the intent the click started, or null if it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    SharedPreferences meta() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("m3u_meta", 0);
    }

    static String lastIndexKey(String group) {
        // For "Haber" the key is "last_index_" plus Haber's hashCode in lowercase hex without
        // leading zeros; a negative hash gives eight digits.
        return "last_index_" + Integer.toHexString(group.hashCode());
    }

    @Test
    public void sheetToPlaylistToPlayer() throws Exception {
        open();
        // The first group of section 0 is shown, with its channels in file order and Spor Bir left
        // out.
        awaitChannels("Haber Bir", "Haber İki");
        // Groups are listed in order of first appearance in the playlist.
        assertEquals(Arrays.asList("Haber", "Spor"), items(cats()));
        assertEquals("Genel", ((TextView) activity.findViewById(R.id.tvPickerTitle)).getText().toString());
        @SuppressWarnings("unchecked")
        Map<String, Object> first = (Map<String, Object>) items(chans()).get(0);
        assertEquals(Stub.HOST + "/logo.png", first.get("logo"));
        assertEquals("HaberAgent", first.get("userAgent"));
        assertEquals("http://haber.example/", first.get("referer"));

        Intent play = clickChannel(0);
        assertEquals(PseudoLivePlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Stub.HOST + "/s/h1.m3u8", play.getStringExtra("url"));
        assertEquals("Haber Bir", play.getStringExtra("title"));
        assertEquals("HaberAgent", play.getStringExtra("useragent"));
        assertEquals("http://haber.example/", play.getStringExtra("referer"));
        JSONArray json = new JSONArray(play.getStringExtra("json"));
        assertEquals("Haber Bir", json.getJSONObject(0).getString("name"));
        // Remembering screens send the whole group. Clicking index 1 gives server_number 1 and a
        // two-element json array, and stores the group name and index in m3u_meta.
        if (remembers()) {
            play = clickChannel(1);
            assertEquals("Haber İki", play.getStringExtra("title"));
            assertEquals(1, play.getIntExtra("server_number", -1));
            assertEquals(2, new JSONArray(play.getStringExtra("json")).length());
            assertEquals("Haber", meta().getString("last_group", ""));
            assertEquals(1, meta().getInt(lastIndexKey("Haber"), -1));
        } else {
            // Other screens send a one-element array holding only the clicked channel.
            assertEquals(1, json.length());
        }

        // Category 1 is Spor, so the list must be replaced by its single channel.
        pickCategory(1);
        awaitChannels("Spor Bir");
        Intent sport = clickChannel(0);
        assertEquals(Stub.HOST + "/s/s1.m3u8", sport.getStringExtra("url"));
    }

    @Test
    public void bolumSecListsTheSectionsAndLoadsTheChosenOne() throws Exception {
        open();
        awaitChannels("Haber Bir", "Haber İki");
        // cardPicker opens the section dialog; its list holds the CSV header cells in column
        // order.
        activity.findViewById(R.id.cardPicker).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(Views.dialogTexts().contains("Bölüm seç"));
        ListView sections = findList(d.getWindow().getDecorView());
        assertEquals(Arrays.asList("Genel", "Ek"), items(sections));
        sections.performItemClick(null, 1, 1);
        awaitChannels("Doğa");
        // Only remembering screens write last_header; otherwise it stays absent and the default ""
        // is read.
        assertEquals(remembers() ? "Ek" : "", meta().getString("last_header", ""));
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null if the tree has
     * none.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void aCachedPlaylistShowsAndA304KeepsIt() throws Exception {
        open();
        awaitChannels("Haber Bir", "Haber İki");
        // Same size and time on the server: it answers 304, so only the cache can give the old list.
        File f = new File(Stub.DATA, "a.m3u");
        long time = f.lastModified();
        // "e" becomes "x", so the byte length is unchanged; restoring lastModified next undoes the
        // time change the write caused.
        Stub.write("a.m3u", PLAYLIST.replace("Haber Bir", "Habxr Bir"));
        f.setLastModified(time);
        open();
        awaitChannels("Haber Bir", "Haber İki");
        // Gives a late answer time to replace the list; the check then proves the cached names
        // were kept.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Haber Bir", "Haber İki"), names());
    }

    @Test
    public void aPlaylistWhoseCacheIsGoneIsFetchedAgain() throws Exception {
        open();
        awaitChannels("Haber Bir", "Haber İki");
        // Deleting every file in the app cache dir forces the second open to fetch the playlist
        // again.
        for (File f : RuntimeEnvironment.getApplication().getCacheDir().listFiles()) f.delete();
        open();
        awaitChannels("Haber Bir", "Haber İki");
    }

    @Test
    public void backFromAFocusedListLeavesTheChannelsForTheSections() throws Exception {
        open();
        awaitChannels("Haber Bir", "Haber İki");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content).getVisibility());
        // With the category list focused, a full BACK press (down then up) must hide the content
        // area, not finish the activity.
        cats().requestFocus();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, activity.findViewById(R.id.content).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anEmptyOrUnreadableSheetSaysSo() throws Exception {
        // A header row with no link row counts as an empty sheet.
        Stub.write(tab() + ".csv", "Genel\n");
        open();
        Stub.await(() -> "Sheet boş.".equals(ShadowToast.getTextOfLatestToast()));

        // With the CSV removed, the sheet can't be read, so the other toast is expected.
        new File(Stub.DATA, tab() + ".csv").delete();
        open();
        Stub.await(() -> "Listeler yüklenemedi.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void playlistLinesBecomeGroupsByTheParsingRules() throws Exception {
        Stub.write("a.m3u", "#EXTM3U\n"
                + "#EXTINF:-1,Ön Kanal\nhttp://h/0\n"
                + "#EXTINF:-1 tvg-logo=\"http://l/x.png\" group-title=Sinema,Film Bir\n"
                + "#EXTVLCOPT:http-user-agent=UA1\nhttp://h/1\n"
                + "#EXTINF:-1,Film İki\nhttp://h/2\n"
                + "#EXTINF:-1 group-title=\"\",Boş\nhttp://h/3\n"
                + "#EXTINF:-1 group-title=\"Haber\",\n#EXTGRP:Belgesel\nhttp://h/4\n"
                + "#EXTINF:-1 group-title='Haber',Ad, virgüllü\nhttp://h/5\n"
                + "#EXTINF:-1 tvg-name=\"İzmir\" tvg-logo=\"http://l/i.png\" group-title=\"Yerel\",İzmir\nhttp://h/6\n");
        open();
        awaitChannels("Ön Kanal");
        // Order follows first appearance. The group-less first entry lands in Tüm kanallar.
        // Group-less Film İki joins the preceding Sinema. An empty quoted title becomes Diğer.
        // #EXTGRP outranks group-title, so Belgesel replaces Haber, and single quotes are
        // accepted.
        assertEquals(Arrays.asList("Tüm kanallar", "Sinema", "Diğer", "Belgesel", "Haber", "Yerel"), items(cats()));
        pickCategory(1);
        awaitChannels("Film Bir", "Film İki");
        Map<String, Object> one = (Map<String, Object>) items(chans()).get(0);
        Map<String, Object> two = (Map<String, Object>) items(chans()).get(1);
        assertEquals("http://l/x.png", one.get("logo"));
        assertEquals("UA1", one.get("userAgent"));
        // Logo and user agent don't carry over from the previous entry; missing values are empty
        // strings, not null.
        assertEquals("", two.get("logo"));
        assertEquals("", two.get("userAgent"));
        pickCategory(2);
        awaitChannels("Boş");
        pickCategory(3);
        // An empty display name becomes Kanal.
        awaitChannels("Kanal");
        pickCategory(4);
        // The display name is the text after the last comma.
        awaitChannels("virgüllü");
        pickCategory(5);
        awaitChannels("İzmir");
        // tvg-logo is still read when tvg-name comes before it.
        assertEquals("http://l/i.png", ((Map<String, Object>) items(chans()).get(0)).get("logo"));
    }
}
