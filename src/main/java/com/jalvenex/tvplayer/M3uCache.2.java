package com.jalvenex.tvplayer;

import java.util.ArrayList;

/**
 * Stores downloaded playlist text in the app cache dir, one file per URL. The system may clear
 * that dir; read then returns null and the playlist is fetched again.
 */
class M3uCache {
                                  final FilmActivity activity;

                                  M3uCache(FilmActivity activity) {
                                      this.activity = activity;
                                  }

                                  /**
                                   * Lowercase hex MD5 of the UTF-8 URL, 32 chars. Each byte is
                                   * padded to two digits, so 0x0A gives "0a", not "a". On failure
                                   * it falls back to String.hashCode, which can be negative.
                                   */
                                  String md5(String s) {
                                      try {
                                          java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
                                          byte[] bytes = md.digest(s.getBytes("UTF-8"));
                                          StringBuilder sb = new StringBuilder();
                                          for (byte b : bytes) {
                                              String h = Integer.toHexString(b & 0xFF);
                                              if (h.length() == 1) sb.append('0');
                                              sb.append(h);
                                          }
                                          return sb.toString();
                                      } catch (Exception e) {
                                          return String.valueOf(s.hashCode());
                                      }
                                  }

                                  java.io.File fileFor(String url) {
                                      return new java.io.File(activity.getCacheDir(), "m3u_" + md5(url) + ".txt");
                                  }

                                  /**
                                   * Returns null both for a missing file and for any read error.
                                   * Callers treat both as "no cache".
                                   */
                                  String read(String url) {
                                      try {
                                          java.io.File f = fileFor(url);
                                          if (!f.exists()) return null;
                                          java.io.InputStream is = new java.io.BufferedInputStream(new java.io.FileInputStream(f));
                                          java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                                          byte[] buf = new byte[8192];
                                          int n;
                                          while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                                          is.close();
                                          return new String(bos.toByteArray(), "UTF-8");
                                      } catch (Exception e) {
                                          return null;
                                      }
                                  }

                                  void write(String url, String data) {
                                      try {
                                          if (data == null) return;
                                          // Truncates to 2*1024*1024 chars, matching the download
                                          // cap. Multi-byte characters can make the file larger
                                          // than 2 MB. Any earlier file for the URL is
                                          // overwritten.
                                          if (data.length() > 2 * 1024 * 1024) data = data.substring(0, 2 * 1024 * 1024);
                                          java.io.File f = fileFor(url);
                                          java.io.OutputStream os = new java.io.BufferedOutputStream(new java.io.FileOutputStream(f, false));
                                          os.write(data.getBytes("UTF-8"));
                                          os.flush();
                                          os.close();
                                      } catch (Exception ignore) {}
                                  }

                                  /**
                                   * Splits on \n, \r or \r\n and drops the line ends. Empty input
                                   * gives an empty list.
                                   */
                                  ArrayList<String> toLines(String data) {
                                      ArrayList<String> list = new ArrayList<>();
                                      try {
                                          java.io.BufferedReader br = new java.io.BufferedReader(new java.io.StringReader(data));
                                          String l;
                                          while ((l = br.readLine()) != null) list.add(l);
                                          br.close();
                                      } catch (Exception ignore) {}
                                      return list;
                                  }
                              }
