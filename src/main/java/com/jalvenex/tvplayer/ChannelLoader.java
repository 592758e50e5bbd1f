/*
 * Loads an M3U playlist from the URL in selectedUrl and hands its lines to WordM3uParser, along
 * with every view and setting the channel screen needs. If WordM3uCache has a copy, it is parsed
 * at once on the calling thread. A new thread then always refetches the URL with a conditional
 * request whose validators live in the meta preferences under the URL plus "_etag" and "_lm". A
 * fresh body replaces the cache and is parsed again only if it differs from the cached text. Every
 * way the thread ends without parsing posts hideLoading to uiExecutor.
 */
package com.jalvenex.tvplayer;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

/**
 * Holds references to the activity's views, preferences and executors so each run can pass them to
 * WordM3uParser unchanged; it keeps no state of its own between runs.
 */
class ChannelLoader implements Runnable {
    final WordActivity activity;
    private final AtomicReference selectedUrl;
    private final WordM3uCache cache;
    private final Executor uiExecutor;
    private final Runnable showLoading;
    private final SharedPreferences meta;
    private final Runnable hideLoading;
    private final LinkedHashMap channelsByGroup;
    private final TextView tvPickerTitle;
    private final AtomicReference selectedHeader;
    private final TextView title;
    private final GridLayout grid;
    private final ScrollView scroll;
    private final View twoPane;
    private final float density;
    private final ListView categoryList;
    private final ListView channelList;
    private final SharedPreferences prefs;
    private final Function keyForGroup;
    private final Class playerActivity;
    private final Executor executor;

    /**
     * Only stores the arguments; nothing is read or fetched until run is called.
     */
    ChannelLoader(WordActivity activity, AtomicReference selectedUrl, WordM3uCache cache,
            Executor uiExecutor, Runnable showLoading, SharedPreferences meta, Runnable hideLoading,
            LinkedHashMap channelsByGroup, TextView tvPickerTitle, AtomicReference selectedHeader, TextView title,
            GridLayout grid, ScrollView scroll, View twoPane, float density, ListView categoryList,
            ListView channelList, SharedPreferences prefs, Function keyForGroup, Class playerActivity,
            Executor executor) {
        this.activity = activity;
        this.selectedUrl = selectedUrl;
        this.cache = cache;
        this.uiExecutor = uiExecutor;
        this.showLoading = showLoading;
        this.meta = meta;
        this.hideLoading = hideLoading;
        this.channelsByGroup = channelsByGroup;
        this.tvPickerTitle = tvPickerTitle;
        this.selectedHeader = selectedHeader;
        this.title = title;
        this.grid = grid;
        this.scroll = scroll;
        this.twoPane = twoPane;
        this.density = density;
        this.categoryList = categoryList;
        this.channelList = channelList;
        this.prefs = prefs;
        this.keyForGroup = keyForGroup;
        this.playerActivity = playerActivity;
        this.executor = executor;
    }

    @Override
    public void run() {
        // The URL is read once, so a selection made while this run's download is in progress does
        // not change what it fetches or caches.
        String url = (String) selectedUrl.get();
        if (url == null || url.trim().length() == 0) {
            return;
        }
        // A null result means there is no stored copy; the same value later decides whether
        // validators are sent and whether a 304 is accepted.
        String cached = cache.read(url);
        if (cached != null) {
            // Show the cached playlist right away; the network refresh follows
            new WordM3uParser(this, cache.toLines(cached), channelsByGroup, uiExecutor,
                    tvPickerTitle, selectedHeader, title, grid, scroll, twoPane, density, categoryList,
                    channelList, prefs, keyForGroup, playerActivity, hideLoading, executor).run();
        } else {
            // The loading indicator appears only when nothing can be shown from the cache.
            uiExecutor.execute(showLoading);
        }
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Allows 20 s to connect and 60 s of silence between reads; either timeout ends in
                // the catch below.
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(60000);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
                // Conditional request based on the validators of the last download, sent only
                // with a cached copy that a 304 can stand for
                String etag = cached == null ? null : meta.getString(url + "_etag", null);
                String lastModified = cached == null ? null : meta.getString(url + "_lm", null);
                if (etag != null) {
                    connection.setRequestProperty("If-None-Match", etag);
                }
                if (lastModified != null) {
                    connection.setRequestProperty("If-Modified-Since", lastModified);
                }
                // A 304 ends the refresh only when a cached body exists; without one no validator
                // was sent.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null) {
                    uiExecutor.execute(hideLoading);
                    return;
                }
                // TV devices may read a larger playlist
                int maxChars;
                // A failing feature lookup falls back to the phone limit of 4,194,304 chars
                // instead of aborting the refresh.
                try {
                    PackageManager packageManager = activity.getPackageManager();
                    if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                            || packageManager.hasSystemFeature("android.hardware.type.television")) {
                        maxChars = 8 * 1024 * 1024;
                    } else {
                        maxChars = 4 * 1024 * 1024;
                    }
                } catch (Throwable t) {
                    maxChars = 4 * 1024 * 1024;
                }
                // For HTTP error statuses this call throws, so the catch hides loading and the
                // cache stays as it was.
                InputStream inputStream = connection.getInputStream();
                String contentEncoding = connection.getContentEncoding();
                // The header is matched case-insensitively, so a value like "GZIP" is also
                // decompressed.
                InputStream stream = contentEncoding != null
                        && contentEncoding.toLowerCase(Locale.US).contains("gzip")
                        ? new GZIPInputStream(inputStream) : inputStream;
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                StringBuilder builder = new StringBuilder(128 * 1024);
                int readChars = 0;
                do {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    builder.append(line);
                    builder.append('\n');
                    // readLine drops the line ending, so each line counts its length plus one for
                    // the appended newline; for example, "abc" adds 4.
                    readChars += line.length() + 1;
                    String trimmed = line.trim();
                    if (!trimmed.startsWith("http://")) {
                        trimmed.startsWith("https://");
                    }
                } while (readChars < maxChars);
                reader.close();
                String content = builder.toString();
                cache.write(url, content);
                // A missing header gives null, and putString with null removes the key, so an
                // outdated validator is not sent on the next request.
                meta.edit()
                        .putString(url + "_etag", connection.getHeaderField("ETag"))
                        .putString(url + "_lm", connection.getHeaderField("Last-Modified"))
                        .apply();
                // Identical text skips a second parse of what is already on screen.
                if (cached != null && content.equals(cached)) {
                    uiExecutor.execute(hideLoading);
                } else {
                    new WordM3uParser(this, cache.toLines(content), channelsByGroup, uiExecutor,
                            tvPickerTitle, selectedHeader, title, grid, scroll, twoPane, density, categoryList,
                            channelList, prefs, keyForGroup, playerActivity, hideLoading, executor).run();
                }
            } catch (Exception e) {
                // Any failure, including timeouts or bad gzip data, only hides the indicator; a
                // list parsed from the cache stays on screen.
                uiExecutor.execute(hideLoading);
            } finally {
                // Runs on every path, including the early return after a 304.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }
}
