package dev.lorbevex.ParserM3U;

import static org.junit.Assert.assertEquals;

import com.jalvenex.tvplayer.Stub;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A Robolectric test, so that it shares the stand-in server with the app's tests. */
@RunWith(RobolectricTestRunner.class)
public class IPTVAPITest {

    @Test
    public void requestIptvWithTheParserGivesThePlaylistsEntries() throws Exception {
        Stub.reset();
        Stub.write("en.m3u", "#EXTM3U\n"
                + "#EXTINF:-1 tvg-logo=\"http://l/a.png\" group-title=\"News, World\",BBC One\nhttp://h/bbc.m3u8\n"
                + "#EXTINF:-1,Plain\n#EXTGRP:Music\nhttp://h/plain.m3u8\n");
        List<Entry> entries = new Parser().parse(IPTVAPI.RequestIPTV(Stub.HOST + "/en.m3u"));
        assertEquals(2, entries.size());
        Entry a = entries.get(0), b = entries.get(1);
        assertEquals(Arrays.asList("BBC One", "News, World", "http://l/a.png", "http://h/bbc.m3u8"),
                Arrays.asList(a.name, a.group, a.logo, a.url));
        assertEquals(Arrays.asList("Plain", "Music", "http://h/plain.m3u8"), Arrays.asList(b.name, b.group, b.url));
    }
}
