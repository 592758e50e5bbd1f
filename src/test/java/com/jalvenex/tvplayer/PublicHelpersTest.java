/*
 * Calls M3UHelper, MiniM3U and StreamResolver directly, outside any screen, against the Stub
 * server and short-lived com.sun HttpServer instances on loopback port 0. Each test writes its
 * input, calls one helper and checks the returned map or the callback's arguments. setUp clears
 * the Stub data folder first.
 */
package com.jalvenex.tvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PublicHelpersTest {

    @Before
    public void setUp() throws Exception {
        Stub.reset();
    }

    @Test
    public void m3uHelperGroupsChannelsSkipsRepeatsAndKeepsItsCaps() throws Exception {
        // The entries check four rules: tvg-name replaces the display name, a URL seen before is
        // skipped even in another group, and unquoted tvg-name and group-title are read.
        StringBuilder m3u = new StringBuilder("#EXTM3U\n"
                + "#EXTINF:-1 tvg-name=\"Haber TV\" group-title=\"Haber\",Başlık\nhttp://h/1\n"
                + "#EXTINF:-1 group-title=\"Haber\",Haber İki\nhttp://h/2\n"
                + "#EXTINF:-1 group-title=\"Spor\",Tekrar\nhttp://h/1\n"
                + "#EXTINF:-1 tvg-name=Yerel group-title=Haber,İzmir\nhttp://h/3\n");
        // 260 entries in one group, so the per-group cap of 250 is exceeded.
        for (int i = 0; i < 260; i++) m3u.append("#EXTINF:-1 group-title=\"Dolu\",D").append(i).append("\nhttp://d/").append(i).append('\n');
        // 65 one-channel groups G0 to G64 push the group count past its limit.
        for (int i = 0; i < 65; i++) m3u.append("#EXTINF:-1 group-title=\"G").append(i).append("\",C\nhttp://g/").append(i).append('\n');
        Stub.write("big.m3u", m3u.toString());

        HttpURLConnection conn = (HttpURLConnection) new URL(Stub.HOST + "/big.m3u").openConnection();
        LinkedHashMap<String, ArrayList<String[]>> groups = M3UHelper.parseM3USafely(conn);
        // The helper receives a gzip-encoded response on the connection it was handed.
        assertEquals("gzip", conn.getContentEncoding());
        ArrayList<String[]> haber = groups.get("Haber");
        assertEquals(Arrays.asList("Haber TV", "http://h/1"), Arrays.asList(haber.get(0)));
        assertEquals(Arrays.asList("Haber İki", "http://h/2"), Arrays.asList(haber.get(1)));
        assertEquals(Arrays.asList("Yerel", "http://h/3"), Arrays.asList(haber.get(2)));
        assertTrue(groups.get("Spor").isEmpty());
        assertEquals(250, groups.get("Dolu").size());
        // Haber, Spor and Dolu plus G0 to G56 give 3 + 57 = 60 groups, so the key at index 59 is
        // G56 and G57 to G64 are dropped.
        assertEquals(60, groups.size());
        assertEquals("G56", new ArrayList<>(groups.keySet()).get(59));
    }

    @Test
    public void miniM3uReadsGroupsHeadersAndNestedLists() throws Exception {
        Stub.write("inner.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"İç\",İç Bir\nhttp://h/i1.m3u8\n");
        Stub.write("outer.m3u", "#EXTM3U\n"
                + "#EXTINF:-1 group-title=\"Haber\",Haber Bir\n"
                + "#EXTVLCOPT:http-user-agent=UA1\n#EXTVLCOPT:http-referrer=http://ref/\nhttp://h/1.m3u8\n"
                + "#EXTINF:-1 group-title=\"Liste\",Alt liste\n#EXTVLCOPT:http-origin=http://origin\n{host}/inner.m3u\n");
        LinkedHashMap<String, ArrayList<MiniM3U.Row>> map = new MiniM3U().loadAny(Stub.HOST + "/outer.m3u");
        // A key named M3U comes first, then the file's groups in first-appearance order.
        assertEquals(Arrays.asList("M3U", "Haber", "Liste"), new ArrayList<>(map.keySet()));
        MiniM3U.Row one = map.get("Haber").get(0);
        // EXTVLCOPT user-agent and referrer lines attach to the channel whose URL follows them.
        assertEquals(Arrays.asList("Haber Bir", "http://h/1.m3u8", "UA1", "http://ref/"), Arrays.asList(one.name, one.url, one.ua, one.ref));
        MiniM3U.Row nested = map.get("Liste").get(0);
        // The Liste URL leads to another playlist, which is read in. Its channel appears under the
        // outer group Liste instead of İç, and carries the outer entry's http-origin.
        assertEquals(Arrays.asList("İç Bir", "http://h/i1.m3u8", "Liste", "http://origin"),
                Arrays.asList(nested.name, nested.url, nested.group, nested.origin));
    }

    @Test
    public void miniM3uTakesALinkBackToAListBeingReadAsAChannel() throws Exception {
        // Counts requests to the list, so the test can prove it is fetched only once.
        AtomicInteger fetches = new AtomicInteger();
        HttpServer lists = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String self = "http://127.0.0.1:" + lists.getAddress().getPort() + "/self.m3u";
        lists.createContext("/self.m3u", ex -> {
            fetches.incrementAndGet();
            // The list's only channel links back to the list's own address.
            byte[] body = ("#EXTM3U\n#EXTINF:-1,Kendisi\n" + self + "\n").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        lists.start();
        try {
            LinkedHashMap<String, ArrayList<MiniM3U.Row>> map = new MiniM3U().loadAny(self);
            // The self-link is kept as a plain channel under M3U and not followed, so the server
            // sees exactly one request.
            assertEquals(self, map.get("M3U").get(0).url);
            assertEquals(1, fetches.get());
        } finally {
            lists.stop(0);
        }
    }

    @Test
    public void miniM3uReadsAJsonArray() throws Exception {
        // The second object has only a url. It is named Kanal and filed under JSON, after G, which
        // the first object names through group.
        Stub.write("list.json", "[{\"name\":\"J1\",\"url\":\"http://h/j1\",\"user_agent\":\"UAJ\",\"group\":\"G\"},{\"url\":\"http://h/j2\"}]");
        LinkedHashMap<String, ArrayList<MiniM3U.Row>> map = new MiniM3U().loadAny(Stub.HOST + "/list.json");
        assertEquals(Arrays.asList("G", "JSON"), new ArrayList<>(map.keySet()));
        assertEquals("UAJ", map.get("G").get(0).ua);
        assertEquals("Kanal", map.get("JSON").get(0).name);
    }

    /** What resolve hands its callback: the address and headers, or the error. */
    private static List<Object> resolve(String url, Map<String, String> extra) {
        // The list is read right after resolve returns, so results appear only if the callback ran
        // before then.
        List<Object> out = new ArrayList<>();
        StreamResolver.resolve(RuntimeEnvironment.getApplication(), url, extra, new StreamResolver.Callback() {
            @Override public void onResolved(String streamUrl, Map<String, String> headers) {
                out.add(streamUrl);
                out.add(headers);
            }

            @Override public void onError(Throwable e) {
                out.add(e);
            }
        });
        return out;
    }

    @Test
    public void streamResolverResolvesDirectAndRedirectedStreamsAndRefusesShortAddresses() throws Exception {
        // A .m3u8 address comes back unchanged, with a default User-Agent added and the caller's
        // extra headers kept.
        List<Object> direct = resolve("http://h/live.m3u8", Collections.singletonMap("Cookie", "a=b"));
        assertEquals("http://h/live.m3u8", direct.get(0));
        Map<?, ?> headers = (Map<?, ?>) direct.get(1);
        assertEquals("Mozilla/5.0 (Android) Exo/Media3", headers.get("User-Agent"));
        assertEquals("a=b", headers.get("Cookie"));

        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/page", ex -> {
            // A relative Location must be resolved against the page's host and port.
            ex.getResponseHeaders().set("Location", "/live/stream.m3u8");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        page.createContext("/channel", ex -> {
            // A master playlist body; the expected result is the /channel address itself, not the
            // variant low.m3u8.
            byte[] body = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlow.m3u8\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        page.start();
        try {
            String pageUrl = "http://127.0.0.1:" + page.getAddress().getPort() + "/page";
            List<Object> redirected = resolve(pageUrl, null);
            assertEquals("http://127.0.0.1:" + page.getAddress().getPort() + "/live/stream.m3u8", redirected.get(0));
            // After a redirect, the original page address is passed on as Referer.
            assertEquals(pageUrl, ((Map<?, ?>) redirected.get(1)).get("Referer"));
            String playlist = "http://127.0.0.1:" + page.getAddress().getPort() + "/channel";
            assertEquals(playlist, resolve(playlist, null).get(0));
        } finally {
            page.stop(0);
        }

        // A two-character address reaches onError as an IllegalArgumentException instead of a URL.
        assertTrue(resolve("ab", null).get(0) instanceof IllegalArgumentException);
    }
}
