/*
 * Keeps downloaded playlist text in the app cache directory, one file per URL, named from a hash
 * of the URL. read returns the stored text or null, write replaces the file's content with text
 * capped at 2,097,152 characters, and toLines splits text into lines. Errors are swallowed: read
 * reports them as null, and write just returns.
 */
package com.jalvenex.tvplayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.ArrayList;

class PlaylistCache {
    final KatagoriActivity activity;

    PlaylistCache(KatagoriActivity activity) {
        this.activity = activity;
    }

    /**
     * Each byte becomes two lowercase hex digits, so a 16-byte digest gives 32 characters. If MD5
     * or UTF-8 is unavailable, the decimal hashCode of the string is returned instead.
     */
    String md5(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(value.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                String hex = Integer.toHexString(0xff & b);
                // Pads single-digit values, so byte 0x0a becomes "0a" rather than "a", keeping
                // every byte two characters wide.
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(value.hashCode());
        }
    }

    File fileFor(String url) {
        return new File(activity.getCacheDir(), "m3u_" + md5(url) + ".txt");
    }

    String read(String url) {
        BufferedInputStream in = null;
        try {
            File f = fileFor(url);
            if (!f.exists()) {
                return null;
            }
            in = new BufferedInputStream(new FileInputStream(f));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            in.close();
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
        }
    }

    void write(String url, String text) {
        if (text == null) {
            return;
        }
        // The cap is 2*1024*1024 = 2,097,152 chars. It counts chars, not bytes, so the UTF-8 file
        // can be larger than 2 MiB.
        String trimmed = text.length() > 2 * 1024 * 1024 ? text.substring(0, 2 * 1024 * 1024) : text;
        BufferedOutputStream out = null;
        try {
            File f = fileFor(url);
            // false opens the file for overwrite, so each write replaces the earlier copy for the
            // same URL.
            out = new BufferedOutputStream(new FileOutputStream(f, false));
            out.write(trimmed.getBytes("UTF-8"));
            out.flush();
            out.close();
        } catch (Exception ignored) {
            // ignore
        } finally {
            try { if (out != null) out.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * BufferedReader.readLine splits on \n, \r or \r\n and drops the terminators. Null input gives
     * an empty list.
     */
    ArrayList<String> toLines(String text) {
        ArrayList<String> lines = new ArrayList<>();
        if (text != null) {
            try {
                BufferedReader br = new BufferedReader(new StringReader(text));
                String line;
                while ((line = br.readLine()) != null) {
                    lines.add(line);
                }
                br.close();
            } catch (Exception ignored) {
                // ignore
            }
        }
        return lines;
    }
}
