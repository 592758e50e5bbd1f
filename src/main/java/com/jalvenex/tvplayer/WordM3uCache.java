/*
 * Stores and retrieves text in the app cache directory, one file per key string, with the file
 * named from the key's MD5 hex digest. write stores UTF-8 text capped in length, read returns it
 * or null, and toLines splits text into lines. I/O errors inside these methods are caught: failed
 * reads give null and failed writes are dropped.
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

class WordM3uCache {
    WordM3uCache(WordActivity activity) {
        this.activity = activity;
    }
    String md5(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(input.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF turns the signed byte into the range 0 to 255. Single-digit
                // results get a leading zero so each byte becomes two hex characters: byte -1
                // gives ff and byte 10 gives 0a.
                String part = Integer.toHexString(b & 0xFF);
                if (part.length() == 1) {
                    hex.append('0');
                }
                hex.append(part);
            }
            return hex.toString();
        } catch (Exception ex) {
            // If hashing fails, the decimal hashCode of the key is used instead, which still maps
            // equal keys to the same file.
            return String.valueOf(input.hashCode());
        }
    }
    File fileFor(String input) { return new File(activity.getCacheDir(), "m3u_" + md5(input) + ".txt"); }
    String read(String input) {
        try {
            File file = fileFor(input);
            // A missing file means there is no cached copy, and it returns null, the same result
            // as a read error.
            if (!file.exists()) {
                return null;
            }
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) > 0) {
                out.write(buf, 0, read);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception ignored) {
            return null;
        }
    }
    void write(String input, String data) {
        if (data == null) {
            return;
        }
        String trimmed = data;
        // Limit is counted in characters, not encoded bytes
        int maxBytes = 8 * 1024 * 1024;
        // Text longer than 8,388,608 characters is cut to that length before encoding.
        if (trimmed.length() > maxBytes) {
            trimmed = trimmed.substring(0, maxBytes);
        }
        try {
            File file = fileFor(input);
            // Passing false opens the file in overwrite mode, so each write replaces the previous
            // copy for that key.
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file, false));
            out.write(trimmed.getBytes("UTF-8"));
            out.flush();
            out.close();
        } catch (Exception ignored) {
        }
    }
    ArrayList<String> toLines(String data) {
        ArrayList<String> lines = new ArrayList<>();
        // Null gives an empty list. readLine splits on \n, \r or \r\n and drops the line
        // terminators.
        if (data == null) {
            return lines;
        }
        try {
            BufferedReader reader = new BufferedReader(new StringReader(data));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
        } catch (Exception ignored) {
        }
        return lines;
    }
    private final WordActivity activity;
}
