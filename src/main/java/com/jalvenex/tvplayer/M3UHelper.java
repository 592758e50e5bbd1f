/*
 * Downloads an M3U playlist from an HTTP connection, unpacking gzip when the server declares it,
 * and groups its stream URLs by category in file order. Lines are read one at a time: #EXTINF and
 * #EXTGRP lines update a current name and group, and each later line starting with "http" is filed
 * under the current group as a {name, url} pair. Line, size, group and channel caps end the read
 * early or drop entries, and repeated URLs are skipped.
 */
package com.jalvenex.tvplayer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * M3UHelper
 *
 * 1) parseExtInfLine: tvg-name VE group-title attribute'lerini case-insensitive
 *    ve tırnaklı/tırnaksız tüm formatlarda okur.
 * 2) parseM3USafely: Satır ve byte limitli okuma (150K max satır, 8MB max byte).
 *    Boş satırlar atlanır.
 */
public final class M3UHelper {

    /**
     * Caps on the result and the read: the read stops at 3000 channels, new groups past 60 and
     * URLs past 250 in one group are dropped, and reading stops after 150,000 lines or about 8 MB.
     */
    private static final int MAX_TOTAL_CHANNELS = 3000;
    private static final int MAX_CHANNELS_PER_GROUP = 250;
    private static final int MAX_GROUPS = 60;
    private static final int MAX_LINES = 150_000;
    private static final long MAX_BYTES = 8L * 1024L * 1024L;
    private static final int BUFFER_SIZE = 128 * 1024;

    /**
     * Matches name="value" pairs; the value may be empty but cannot contain a double quote.
     */
    private static final Pattern ATTR_Q_PATTERN = Pattern.compile("([a-zA-Z0-9_-]+)=\"([^\"]*)\"");
    // An unquoted value ends at a comma or where the next name= begins.
    private static final Pattern ATTR_NQ_PATTERN = Pattern.compile("([a-zA-Z0-9_-]+)=((?:[^,\\s]|\\s(?![a-zA-Z0-9_-]+=))+)");

    private M3UHelper() {}

    // ── GZIP-aware InputStream ──
    private static java.io.InputStream openPossiblyGzip(HttpURLConnection conn) throws IOException {
        // The request sets Accept-Encoding to gzip, so the body is unpacked only when the
        // response's Content-Encoding mentions gzip, in any case.
        String enc = conn.getContentEncoding();
        BufferedInputStream bufIn =
                new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
        if (enc != null && enc.toLowerCase().contains("gzip")) {
            return new GZIPInputStream(bufIn);
        }
        return bufIn;
    }

    // ── EXTINF tvg-name & group-title parser (case-insensitive) ──
    private static void parseExtInfLine(String extinf, String[] outName, String[] outGroup) {
        String name = null;
        String group = null;
        // Quoted attributes are read first and the first non-empty value of each key wins; the
        // unquoted pass below only fills what is still missing.
        Matcher m = ATTR_Q_PATTERN.matcher(extinf);
        while (m.find()) {
            String key = m.group(1).toLowerCase();
            String val = m.group(2).trim();
            if (key.equals("tvg-name") && (name == null || name.isEmpty())) name = val;
            if (key.equals("group-title") && (group == null || group.isEmpty())) group = val;
        }
        // For tvg-name=News HD group-title=Sports,News HD this pass gives name "News HD" and group
        // "Sports", because the space before group-title= ends the first value.
        m = ATTR_NQ_PATTERN.matcher(extinf);
        while (m.find()) {
            String key = m.group(1).toLowerCase();
            String val = m.group(2).trim();
            int comma = val.indexOf(',');
            if (comma >= 0) val = val.substring(0, comma).trim();
            if ((name == null || name.isEmpty()) && key.equals("tvg-name")) name = val;
            if ((group == null || group.isEmpty()) && key.equals("group-title")) group = val;
        }
        // Without a tvg-name, the text after the first comma is used, so #EXTINF:-1,CNN yields
        // "CNN".
        if (name == null || name.isEmpty()) {
            int idx = extinf.indexOf(',');
            if (idx >= 0 && idx < extinf.length() - 1) name = extinf.substring(idx + 1).trim();
        }
        // Empty results become null so the caller keeps its previous name or group.
        outName[0] = (name == null || name.isEmpty()) ? null : name;
        outGroup[0] = (group == null || group.isEmpty()) ? null : group;
    }

    // ── GÜVENLİ M3U PARSER (GZIP + limitlerle) ──
    public static LinkedHashMap<String, ArrayList<String[]>> parseM3USafely(
            HttpURLConnection conn) throws Exception {
        // These settings come before getContentLengthLong, which opens the connection; later calls
        // would be too late for the request.
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
        conn.setRequestProperty("Accept-Encoding", "gzip");

        try {
            long declaredLen = 0;
            try { declaredLen = conn.getContentLengthLong(); } catch (Throwable ignore) {}
            // A declared size over 20 MB is refused; the Exception is checked, so the
            // RuntimeException handler does not catch it and it reaches the caller.
            if (declaredLen > 0 && declaredLen > 20L * 1024L * 1024L) {
                throw new Exception("M3U too large (" + declaredLen + " bytes)");
            }
        } catch (RuntimeException ignore) {}

        LinkedHashMap<String, ArrayList<String[]>> allGroups = new LinkedHashMap<>();
        // URLs are deduplicated across all groups, so a URL listed again under another group is
        // dropped.
        java.util.Set<String> seenUrls = new java.util.LinkedHashSet<>();
        // The name is not cleared after use, so a URL with no #EXTINF of its own takes the last
        // name seen.
        String currentName = null;
        String currentGroup = "DİĞER";

        int totalChannels = 0;
        int lineCount = 0;
        long byteCount = 0;

        BufferedReader reader = null;
        java.io.InputStream rawIn = null;
        try {
            rawIn = openPossiblyGzip(conn);
            reader = new BufferedReader(new InputStreamReader(rawIn, StandardCharsets.UTF_8), BUFFER_SIZE);
            String line;
            while ((line = reader.readLine()) != null) {
                lineCount++;
                // This counts characters plus one for the newline, not encoded bytes, and blank
                // lines count toward both limits.
                byteCount += line.length() + 1;
                if (lineCount > MAX_LINES) break;
                if (byteCount > MAX_BYTES) break;

                // Boş satır atla
                String trimmed = line.trim();
                if (trimmed.isEmpty()) continue;
                if (totalChannels >= MAX_TOTAL_CHANNELS) break;

                if (trimmed.startsWith("#EXTINF")) {
                    String[] nArr = new String[1];
                    String[] gArr = new String[1];
                    parseExtInfLine(trimmed, nArr, gArr);
                    if (nArr[0] != null) currentName = nArr[0];
                    if (gArr[0] != null) currentGroup = gArr[0];
                    if (currentGroup == null || currentGroup.isEmpty()) currentGroup = "DİĞER";
                } else if (trimmed.startsWith("#EXTGRP")) {
                    int idx = trimmed.indexOf(':');
                    if (idx >= 0 && idx < trimmed.length() - 1) {
                        String g = trimmed.substring(idx + 1).trim();
                        if (!g.isEmpty()) currentGroup = g;
                    }
                } else if (!trimmed.startsWith("#") && trimmed.startsWith("http")) {
                    if (!allGroups.containsKey(currentGroup)) {
                        // When 60 groups exist, URLs for a new group are skipped, but the current
                        // group stays set for the lines that follow.
                        if (allGroups.size() >= MAX_GROUPS) continue;
                        allGroups.put(currentGroup, new ArrayList<String[]>());
                    }
                    ArrayList<String[]> grp = allGroups.get(currentGroup);
                    if (grp.size() >= MAX_CHANNELS_PER_GROUP) continue;
                    if (seenUrls.contains(trimmed)) continue;

                    // URLs seen before any named #EXTINF get the fallback label.
                    String safeName = (currentName == null || currentName.isEmpty()) ? "Kanal" : currentName;
                    grp.add(new String[]{safeName, trimmed});
                    seenUrls.add(trimmed);
                    totalChannels++;
                }
            }
            return allGroups;
        } catch (OutOfMemoryError oome) {
            // Running out of memory is reported as an ordinary Exception so the caller can handle
            // it like other failures.
            throw new Exception("M3U too large (OOM)", oome);
        } finally {
            // The reader is closed first; closing the stream again afterward covers the case where
            // the reader was never built.
            try { if (reader != null) reader.close(); } catch (Exception ignored) {}
            try { if (rawIn != null) rawIn.close(); } catch (Exception ignored) {}
        }
    }
}
