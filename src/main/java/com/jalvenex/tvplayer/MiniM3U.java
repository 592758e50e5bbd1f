/*
 * Downloads a playlist over HTTP and turns it into channel rows grouped by category, with groups
 * kept in the order they are first seen. loadAny fetches the text once and hands it to either the
 * JSON reader or the line-by-line M3U reader. The M3U reader collects a name, a group and request
 * headers from directive lines and attaches them to the next http(s) line. A URL that looks like
 * another plain list is fetched and parsed recursively, and its rows are merged into the current
 * group. The openLists set is instance state that tracks this recursion and is reset by each
 * loadAny call.
 */
package com.jalvenex.tvplayer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Basit M3U/JSON satır çıkarıcı.
 * - #EXTINF başlığındaki "group-title" (veya #EXTGRP satırı) grubu belirler.
 * - #EXTVLCOPT:http-user-agent / referer / origin / cookie satırlarını okur.
 * - Düz .m3u linki verilirse içeriği indirip aynı parse'tan geçer.
 * - JSON dizi verilirse {name,url,user_agent,referer,origin,cookie,group} alanlarını okur.
 */
public class MiniM3U {
    private static final String TAG = "MiniM3U";
    private static final boolean VERBOSE_URLS = true;

    // The lists being read, from the loaded one down to the nested one now fetched
    private final Set<String> openLists = new HashSet<>();

    /**
     * One playable entry. The M3U reader sets every field to a non-null string and uses empty
     * strings for absent headers.
     */
    public static class Row {
        public String name;   // Kanal adı
        public String url;    // Medya URL'i
        public String group;  // Kategori (group-title)
        public String ua;     // Opsiyonel User-Agent
        public String ref;    // Opsiyonel Referer
        public String origin; // Opsiyonel Origin
        public String cookie; // Opsiyonel Cookie
    }

    /** Ana giriş: verilen URL'i indirir, içerik M3U veya JSON olabilir. */
    public LinkedHashMap<String, ArrayList<Row>> loadAny(String src) throws Exception {
        Log.d(TAG, "loadAny: " + trimUrl(src));

        // The root URL is registered before parsing, so a nested list that links back to it is
        // treated as a channel row instead of being fetched again.
        openLists.clear();
        openLists.add(src);
        String raw = fetch(src);
        // Leading whitespace is ignored, so a body that begins with { or [ after blank lines still
        // counts as JSON; an empty body takes the M3U path and yields only the empty M3U group.
        String head = raw == null ? "" : raw.trim();

        if (head.startsWith("{") || head.startsWith("[")) {
            Log.d(TAG, "detected JSON");
            return parseJson(raw);
        } else {
            Log.d(TAG, "detected M3U");
            return parseM3U(raw);
        }
    }

    /** URL'i HTTP üzerinden indirir ve metin olarak döndürür. */
    private String fetch(String src) throws Exception {
        HttpURLConnection timeCon = null;
        InputStream timeIn = null;
        BufferedReader timeBr = null;

        try {
            URL u = new URL(src);
            timeCon = (HttpURLConnection) u.openConnection();
            timeCon.setInstanceFollowRedirects(true);
            timeCon.setConnectTimeout(12000);
            timeCon.setReadTimeout(20000);
            timeCon.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
            timeCon.setRequestProperty("Accept", "*/*");
            timeCon.setRequestProperty("Accept-Encoding", "gzip");
            timeCon.setRequestProperty("Connection", "keep-alive");

            // Only codes of 400 and above abort with an IOException; any lower code has its body
            // read as the list.
            int code = timeCon.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + src);
            }

            timeIn = timeCon.getInputStream();
            String enc = timeCon.getContentEncoding();
            // gzip was requested explicitly, so the body is unwrapped only when the server reports
            // gzip; any other encoding is read as-is.
            if (enc != null && enc.toLowerCase(Locale.ROOT).contains("gzip")) {
                timeIn = new GZIPInputStream(timeIn);
            }

            timeBr = new BufferedReader(new InputStreamReader(timeIn, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops both \n and \r\n endings, so the text is rebuilt with plain \n
            // separators, which parseM3U splits on; an empty body gives an empty string.
            while ((line = timeBr.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();

        } finally {
            // Each close runs in its own try, so a failure in one still lets the others run; an
            // exception from the body still reaches the caller.
            try { if (timeBr != null) timeBr.close(); } catch (Throwable ignored) {}
            try { if (timeIn != null) timeIn.close(); } catch (Throwable ignored) {}
            try { if (timeCon != null) timeCon.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /** M3U metnini parse eder. Desteklenen satırlar:
     *  - #EXTINF: ... , <Title>  (başlık yoksa tvg-name kullanılır)
     *  - #EXTVLCOPT:http-user-agent=, http-referrer=, http-referer=, http-cookie=, http-origin=
     *  - #EXTGRP: <Group>
     *  - .m3u veya get.php?...type=m3u  → ilgili içeriği indir ve merge et
     *  - diğer http(s) satırları → doğrudan kanal
     */
    private LinkedHashMap<String, ArrayList<Row>> parseM3U(String raw) {
        // The default M3U group is always the first key, even if it ends up empty. curGrp is
        // always a key of the map, because every place that changes it also adds it.
        LinkedHashMap<String, ArrayList<Row>> map = new LinkedHashMap<String, ArrayList<Row>>();
        map.put("M3U", new ArrayList<Row>());

        // Only double-quoted, non-empty values match, so group-title="" or a single-quoted value
        // leaves the current group unchanged.
        Pattern gt = Pattern.compile("group-title\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
        // The group carries over: an #EXTINF without group-title keeps the last group seen until
        // another group-title or #EXTGRP changes it.
        String curGrp = "M3U";

        // Pending values are gathered from directive lines and are consumed and reset only by the
        // next http(s) line; a later #EXTVLCOPT of the same kind overwrites an earlier one.
        String pendingName = null;
        String pendingUA = null, pendingRef = null, pendingCookie = null, pendingOrigin = null;
        int rows = 0;

        String[] lines = raw.split("\n");
        for (String ln : lines) {
            String s = ln.trim();
            if (s.length() == 0) continue;

            // #EXTINF is matched case-insensitively, while #EXTVLCOPT: and #EXTGRP: below must be
            // upper case.
            if (s.regionMatches(true, 0, "#EXTINF", 0, 7)) {
                // Grup
                Matcher mg = gt.matcher(s);
                if (mg.find()) curGrp = safe(mg.group(1));
                // safe trims, so a group name made only of spaces also falls back to M3U.
                if (curGrp.length() == 0) curGrp = "M3U";
                if (!map.containsKey(curGrp)) map.put(curGrp, new ArrayList<Row>());

                // Başlık
                // Virgülden sonraki başlık önce gelsin; yoksa tvg-name al. Tırnaklı değerlerdeki virgüllere dayanma.
                String displayTitle = extractDisplayTitle(s);
                String tvgName = extractQuotedAttr(s, "tvg-name");
                // Example: #EXTINF:-1 tvg-name="News, HD",News gives News; with nothing after the
                // comma, the tvg-name value News, HD is used, and if both are empty normalizeName
                // turns the name into Kanal.
                if (displayTitle == null || displayTitle.isEmpty()) displayTitle = tvgName;
                pendingName = normalizeName(displayTitle);
                continue;
            }

            if (s.startsWith("#EXTVLCOPT:")) {
                String opt = s.substring("#EXTVLCOPT:".length()).trim();
                // Each number is the length of the matched prefix, e.g. 16 for http-user-agent=,
                // so substring yields just the value, which then loses one pair of surrounding
                // quotes.
                if (opt.regionMatches(true, 0, "http-user-agent=", 0, 16)) {
                    pendingUA = stripQuotes(opt.substring(16).trim());
                } else if (opt.regionMatches(true, 0, "http-referrer=", 0, 14)) {
                    pendingRef = stripQuotes(opt.substring(14).trim());
                } else if (opt.regionMatches(true, 0, "http-referer=", 0, 13)) {
                    pendingRef = stripQuotes(opt.substring(13).trim());
                } else if (opt.regionMatches(true, 0, "http-cookie=", 0, 12)) {
                    pendingCookie = stripQuotes(opt.substring(12).trim());
                } else if (opt.regionMatches(true, 0, "http-origin=", 0, 12)) {
                    pendingOrigin = stripQuotes(opt.substring(12).trim());
                }
                continue;
            }

            if (s.startsWith("#EXTGRP:")) {
                curGrp = safe(s.substring("#EXTGRP:".length()));
                if (curGrp.length() == 0) curGrp = "M3U";
                if (!map.containsKey(curGrp)) map.put(curGrp, new ArrayList<Row>());
                continue;
            }

            // Any other comment or directive is skipped without touching pending state. Lines that
            // are neither comments nor http(s), such as other schemes or relative paths, also fail
            // the URL check below and are dropped, so their pending name and headers pass to the
            // next http(s) line.
            if (s.startsWith("#")) continue;

            // URL satırı
            if (s.startsWith("http://") || s.startsWith("https://")) {
                // 1) Düz .m3u linki/Xtream get.php?...type=m3u...
                String sl = s.toLowerCase(Locale.ROOT);
                boolean looksPlainM3u =
                        (sl.endsWith(".m3u") && !sl.endsWith(".m3u8")) ||
                        (sl.contains("get.php") && sl.contains("type=m3u"));

                // A link to a list that is already being read is a channel row, not a loop.
                if (looksPlainM3u && openLists.add(s)) {
                    // The URL is removed from openLists after both success and failure, so the
                    // same list linked twice in sequence is fetched twice and only cycles are cut.
                    // If A links to B and B links back to A, the A link inside B becomes a plain
                    // channel row.
                    try {
                        String netText = fetch(s);
                        // Recursive: a nested list may itself contain further list links, each
                        // fetched in turn.
                        LinkedHashMap<String, ArrayList<Row>> sub = parseM3U(netText);
                        openLists.remove(s);
                        // Alt sonuçları geçerli grup başlığını koruyarak merge et.
                        ArrayList<Row> target = map.get(curGrp);
                        if (target == null) {
                            target = new ArrayList<Row>();
                            map.put(curGrp, target);
                        }
                        // Every row of every nested group lands in the outer current group with
                        // its own group name overwritten; on success the outer #EXTINF name is not
                        // used.
                        for (Map.Entry<String, ArrayList<Row>> e : sub.entrySet()) {
                            ArrayList<Row> lst = e.getValue();
                            for (Row r : lst) {
                                if (r == null || r.url == null || r.url.length() < 4) continue;
                                // İç satırlardaki headerlar varsa koru; yoksa dış pending header'ları kullan
                                if (r.ua.isEmpty()) r.ua = nz(pendingUA);
                                if (r.ref.isEmpty()) r.ref = nz(pendingRef);
                                if (r.cookie.isEmpty()) r.cookie = nz(pendingCookie);
                                if (r.origin.isEmpty()) r.origin = nz(pendingOrigin);
                                r.group = curGrp;
                                target.add(r);
                                rows++;
                                Log.d(TAG, " +row(nested): " + shortRow(r));
                            }
                        }
                    } catch (Throwable ignore) {
                        // Any failure, whether from fetch (HTTP 400 and above, timeout, I/O) or
                        // from parsing, falls back to one row for the link itself, named Liste
                        // when no title is pending.
                        openLists.remove(s);
                        // İç içe çekme hatasında satırı yine de doğrudan kanal gibi ekle
                        Row r = new Row();
                        r.name = (pendingName != null && pendingName.length() > 0) ? pendingName : "Liste";
                        r.url = s;
                        r.ua = nz(pendingUA);
                        r.ref = nz(pendingRef);
                        r.cookie = nz(pendingCookie);
                        r.origin = nz(pendingOrigin);
                        r.group = curGrp;
                        // map.get cannot return null here because curGrp is always a key.
                        map.get(curGrp).add(r);
                        rows++;
                    }

                } else {
                    // 2) Normal kanal satırı
                    Row r = new Row();
                    r.name = (pendingName != null && pendingName.length() > 0) ? pendingName : "Kanal";
                    r.url = s;
                    r.ua = nz(pendingUA);
                    r.ref = nz(pendingRef);
                    r.cookie = nz(pendingCookie);
                    r.origin = nz(pendingOrigin);
                    r.group = curGrp;

                    // Bu adresler için UA yoksa sabit UA kullan
                    String surl = s.toLowerCase(Locale.ROOT);
                    // For URLs containing either fixed substring, a row without its own user agent
                    // gets the fixed value; a user agent given by #EXTVLCOPT is kept.
                    if (surl.contains("workers.dev") || surl.contains("/tv/uyanik")) {
                        if (r.ua.length() == 0) r.ua = "hpgdisco";
                    }

                    ArrayList<Row> target = map.get(curGrp);
                    if (target == null) { target = new ArrayList<Row>(); map.put(curGrp, target); }
                    target.add(r);
                    rows++;
                }

                // pending'i sıfırla
                pendingName = null;
                pendingUA = null; pendingRef = null; pendingCookie = null; pendingOrigin = null;
            }
        }

        // rows counts the rows this call added, nested ones included, and is used only in this log
        // line.
        Log.d(TAG, "parseM3U done, rows=" + rows + ", groups=" + map.keySet().size());
        return map;
    }

    private LinkedHashMap<String, ArrayList<Row>> parseJson(String raw) throws Exception {
        // Groups follow the order first seen in the array, with JSON for items that have no group.
        // No catch-all group is pre-created, so an empty array gives an empty map.
        LinkedHashMap<String, ArrayList<Row>> map = new LinkedHashMap<String, ArrayList<Row>>();
        // A JSON object rather than an array is one row.
        JSONArray arr = raw.trim().startsWith("{") ? new JSONArray().put(new JSONObject(raw)) : new JSONArray(raw);
        // getJSONObject throws on any element that is not an object, which aborts the whole load.
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Row r = new Row();
            r.name   = o.optString("name", "Kanal");
            // A missing url becomes an empty string, and such a row is still added.
            r.url    = o.optString("url", "");
            r.ua     = o.optString("user_agent", "");
            r.ref    = o.optString("referer", "");
            r.origin = o.optString("origin", "");
            r.cookie = o.optString("cookie", "");
            r.group  = o.optString("group", "JSON");

            // Bu adresler için UA yoksa sabit UA kullan
            String u = r.url == null ? "" : r.url.toLowerCase(Locale.ROOT);
            // Same fixed user-agent rule as the M3U reader; an explicit user_agent is kept.
            if ((u.contains("workers.dev") || u.contains("/tv/uyanik")) && (r.ua == null || r.ua.isEmpty())) {
                r.ua = "hpgdisco";
            }

            if (!map.containsKey(r.group)) map.put(r.group, new ArrayList<Row>());
            map.get(r.group).add(r);
        }
        return map;
    }

    // ---- küçük yardımcılar ----
    private static String nz(String s) { return s == null ? "" : s; }

    private static String safe(String s) {
        if (s == null) return "";
        return s.trim();
    }

    /**
     * Removes one matching pair of outer quotes and trims inside: "abc" or 'abc' becomes abc,
     * while a mismatched pair such as "abc' is left as is.
     */
    private static String stripQuotes(String s) {
        if (s == null) return "";
        String t = s.trim();
        if (t.length() >= 2) {
            char a = t.charAt(0), b = t.charAt(t.length()-1);
            if ((a=='"' && b=='"') || (a=='\'' && b=='\'')) {
                t = t.substring(1, t.length()-1).trim();
            }
        }
        return t;
    }

    /**
     * Caps log output at 160 characters: the first 157 are kept, plus three dots.
     */
    private static String trimUrl(String u) {
        if (u == null) return "null";
        if (u.length() <= 160) return u;
        return u.substring(0, 157) + "...";
    }

    /**
     * Log form [name] url, with the URL capped at 120 characters the same way.
     */
    private static String shortRow(Row r) {
        String n = r.name == null ? "" : r.name;
        String u = r.url == null ? "" : r.url;
        if (u.length() > 120) u = u.substring(0, 117) + "...";
        return "[" + n + "] " + u;
    }

    /** EXTINF satırından görünür başlığı çıkar: tırnak içindeki attribute virgüllerini yok say. */
    private static String extractDisplayTitle(String extinfLine) {
        if (extinfLine == null) return "";
        boolean inSingle = false;
        boolean inDouble = false;

        // Scans for the first comma outside quotes. Each quote character flips its state unless
        // the other kind is open, so tvg-name="A, B",Title returns Title, and a line with no such
        // comma returns empty.
        for (int i = 0; i < extinfLine.length(); i++) {
            char ch = extinfLine.charAt(i);
            if (ch == '\'' && !inDouble) {
                inSingle = !inSingle;
                continue;
            }
            if (ch == '"' && !inSingle) {
                inDouble = !inDouble;
                continue;
            }
            if (!inSingle && !inDouble && ch == ',') {
                return safe(extinfLine.substring(i + 1));
            }
        }
        return "";
    }

    /** EXTINF içindeki key="value" ya da key='value' değerini al. */
    private static String extractQuotedAttr(String input, String attrName) {
        if (input == null || attrName == null) return "";
        // The attribute name is used directly as regex text. The backreference \1 requires the
        // closing quote to match the opening one, and the lazy group takes the shortest value from
        // the first match only.
        Pattern p = Pattern.compile(attrName + "\\s*=\\s*([\"'])(.*?)\\1", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        if (m.find()) {
            return safe(m.group(2));
        }
        return "";
    }

    /** Başlık normalizasyonu: boş veya null ise "Kanal". */
    private static String normalizeName(String name) {
        if (name == null) return "Kanal";
        String t = name.trim();
        if (t.isEmpty()) return "Kanal";
        return t;
    }
}
