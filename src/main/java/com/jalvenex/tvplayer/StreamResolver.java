/*
 * Turns a page or redirect URL into a playable stream URL plus request headers, trying three
 * stages in order and reporting through Callback. A URL that already looks like a stream is
 * returned at once. Otherwise a short HTTP probe follows redirects and inspects the content type
 * and body. If that fails, a hidden WebView loads the page and takes the first sub-request that
 * looks like a stream, with a 15 second timeout. The first two stages call back on the calling
 * thread, and the WebView stage calls back on the main thread.
 */
package com.jalvenex.tvplayer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class StreamResolver {

    public interface Callback {
        void onResolved(String streamUrl, Map<String, String> headers);
        void onError(Throwable e);
    }

    /**
     * This is a substring match, so query strings count: live.m3u8?token=1 qualifies, but .ts
     * counts only at the very end, so a.ts?x=1 does not.
     */
    private static boolean isDirectStream(String url) {
        if (url == null) return false;
        String low = url.toLowerCase();
        return low.contains(".m3u8") || low.contains(".mpd") || low.contains(".mp4") || low.endsWith(".ts");
    }

    /**
     * Builds the map in order: default user agent, optional Referer, then the caller's headers.
     * putAll runs last, so a caller's User-Agent or Referer replaces the defaults.
     */
    private static Map<String, String> mergeHeaders(Map<String, String> base, String referer) {
        Map<String, String> h = new LinkedHashMap<>();
        h.put("User-Agent", "Mozilla/5.0 (Android) Exo/Media3");
        if (referer != null && referer.length() > 0) h.put("Referer", referer);
        if (base != null) h.putAll(base);
        return h;
    }

    // HTTP redirect takip et, içerik türüne/içeriğe bak
    private static String tryHttpResolve(String url) {
        HttpURLConnection con = null;
        try {
            String current = url;
            // At most four requests are made. Redirects are followed by hand so every Location can
            // be checked, and after four redirects without a result the method returns null.
            for (int i = 0; i < 4; i++) {
                URL u = new URL(current);
                con = (HttpURLConnection) u.openConnection();
                con.setInstanceFollowRedirects(false);
                con.setConnectTimeout(7000);
                con.setReadTimeout(10000);
                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) Exo/Media3");
                con.setRequestProperty("Accept", "*/*");
                con.setRequestProperty("Accept-Language", "tr-TR,tr;q=0.9,en;q=0.8");
                // Referer is always the original URL, not the current hop.
                con.setRequestProperty("Referer", url);
                con.setRequestMethod("GET");
                int code = con.getResponseCode();
                String loc = con.getHeaderField("Location");
                String ct = con.getHeaderField("Content-Type");
                if (code >= 300 && code < 400 && loc != null) {
                    current = new URL(u, loc).toString();
                    if (isDirectStream(current)) return current;
                    con.disconnect();
                    continue;
                }
                // A playlist content type is accepted whatever the URL looks like.
                if (ct != null && (ct.toLowerCase().contains("mpegurl") || ct.toLowerCase().contains("hls") || ct.toLowerCase().contains("dash"))) {
                    return current;
                }
                // İçeriğe bak
                InputStream is = con.getInputStream();
                byte[] buf = new byte[2048];
                // Only the first read is checked: up to 2048 bytes, possibly fewer if the server
                // sends less at once. A body without a playlist marker there ends the probe with
                // null.
                int r = is.read(buf);
                is.close();
                String snippet = "";
                if (r > 0) snippet = new String(buf, 0, r, "UTF-8");
                if (snippet.contains("#EXTM3U") || snippet.contains("#EXT-X-STREAM-INF")) return current;
                return null;
            }
        } catch (Exception ignore) {
        } finally {
            if (con != null) {
                try { con.disconnect(); } catch (Exception ignore) {}
            }
        }
        // Any exception, timeouts included, ends here with null, which sends resolve to the
        // WebView stage.
        return null;
    }

    public static void resolve(final Context ctx, final String pageUrl, final Map<String, String> extraHeaders, final Callback cb) {
        // A null URL or one shorter than four characters is rejected through onError.
        if (pageUrl == null || pageUrl.length() < 4) {
            cb.onError(new IllegalArgumentException("url"));
            return;
        }
        // Direkt stream
        if (isDirectStream(pageUrl)) {
            // Direct URLs get no Referer, unlike the other two stages, which use the page URL.
            cb.onResolved(pageUrl, mergeHeaders(extraHeaders, null));
            return;
        }
        // HTTP resolve
        String httpRes = tryHttpResolve(pageUrl);
        // A playlist found by content type or body counts too, with or without a stream extension.
        if (httpRes != null) {
            cb.onResolved(httpRes, mergeHeaders(extraHeaders, pageUrl));
            return;
        }
        // WebView yedek
        final WebView webView = new WebView(ctx);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome Mobile Safari/537.36");
        // Images are neither shown nor fetched, since only the request URLs matter.
        webView.getSettings().setLoadsImagesAutomatically(false);
        webView.getSettings().setBlockNetworkImage(true);

        final AtomicBoolean done = new AtomicBoolean(false);
        // Built once, so the same headers are sent with the page load and returned with the stream
        // URL.
        final Map<String, String> headers = mergeHeaders(extraHeaders, pageUrl);

        // Remote debugging is turned on only when the app is built as debuggable.
        WebView.setWebContentsDebuggingEnabled((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                final String url = req.getUrl().toString();
                // Requests arrive on background threads; the atomic flag ensures only the first
                // matching request resolves.
                if (isDirectStream(url) && done.compareAndSet(false, true)) {
                    // Stopping, destroying and the callback are moved to the main thread, where
                    // WebView methods must run.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try { webView.stopLoading(); } catch (Exception ignore) {}
                        try { webView.destroy(); } catch (Exception ignore) {}
                        cb.onResolved(url, headers);
                    });
                }
                // The request is never blocked or replaced, so the page keeps loading normally
                // until a match is found.
                return super.shouldInterceptRequest(view, req);
            }
        });

        // 15 sn timeout
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // If a stream was already found, the timeout does nothing; otherwise the view is torn
            // down and onError is raised.
            if (done.get()) return;
            try { webView.stopLoading(); webView.destroy(); } catch (Exception ignore) {}
            cb.onError(new RuntimeException("Akış bulunamadı"));
        }, 15000);

        // Loading is posted to the view's queue rather than run inline, and a load failure is
        // reported through onError.
        webView.post(() -> {
            try {
                webView.loadUrl(pageUrl, headers);
            } catch (Exception e) {
                cb.onError(e);
            }
        });
    }
}
