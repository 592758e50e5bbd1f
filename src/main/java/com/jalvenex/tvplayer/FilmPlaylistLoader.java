/*
 * Loads the playlist at selectedUrl, showing a cached copy first and then refreshing it from the
 * network. A cached body is parsed at once on the calling thread; without one, the loading overlay
 * is shown instead. A new thread then sends a conditional request, writes any new body and its
 * validators back to the cache and preferences, and reparses only when the body has changed. Each
 * network outcome ends in hideLoading, either directly or through the parser's UI task.
 */
package com.jalvenex.tvplayer;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

class FilmPlaylistLoader implements Runnable {
                                              /**
                                               * FilmM3uParser and ChannelFillTask reach the
                                               * activity through this field to look up resources,
                                               * start the player and check whether it is
                                               * finishing.
                                               */
                                              final FilmActivity activity;
                                              private final AtomicReference selectedUrl;
										private final M3uCache cache;
										private final Executor uiExec;
										private final Runnable showLoading;
										private final SharedPreferences prefs;
										private final Runnable hideLoading;
										private final LinkedHashMap channelsByGroup;
										private final TextView tvPickerTitle;
										private final AtomicReference selectedHeader;
										private final TextView titleView;
										private final GridLayout grid;
										private final ScrollView scrollView;
										private final View contentView;
										private final float density;
										private final ListView categoryList;
										private final ListView channelList;
										private final Class playerActivity;
										private final Executor exec;
					FilmPlaylistLoader(FilmActivity activity, AtomicReference selectedUrl, M3uCache cache, Executor uiExec, Runnable showLoading, SharedPreferences prefs, Runnable hideLoading, LinkedHashMap channelsByGroup, TextView tvPickerTitle, AtomicReference selectedHeader, TextView titleView, GridLayout grid, ScrollView scrollView, View contentView, float density, ListView categoryList, ListView channelList, Class playerActivity, Executor exec) {
						this.activity = activity;
						this.selectedUrl = selectedUrl;
						this.cache = cache;
						this.uiExec = uiExec;
						this.showLoading = showLoading;
						this.prefs = prefs;
						this.hideLoading = hideLoading;
						this.channelsByGroup = channelsByGroup;
						this.tvPickerTitle = tvPickerTitle;
						this.selectedHeader = selectedHeader;
						this.titleView = titleView;
						this.grid = grid;
						this.scrollView = scrollView;
						this.contentView = contentView;
						this.density = density;
						this.categoryList = categoryList;
						this.channelList = channelList;
						this.playerActivity = playerActivity;
						this.exec = exec;
					}
							public void run() {
								// Read once per run, so a URL change during the fetch affects only
								// the next run.
								final String urlFinal = (String) selectedUrl.get();
								// With no URL the run loads nothing and leaves the overlay as it
								// is.
								if (urlFinal == null || urlFinal.trim().length() == 0) return;

								// Null is treated as no cached copy for this URL.
								String cachedStr = cache.read(urlFinal);
								// The cached copy is parsed synchronously on this worker, and the
								// parser posts its view work to the UI thread.
								if (cachedStr != null) {
									// --- CACHE İLK GÖSTERİM ---
									(new FilmM3uParser(this, cache.toLines(cachedStr), channelsByGroup, uiExec, tvPickerTitle,
											selectedHeader, titleView, grid, scrollView, contentView, density, categoryList,
											channelList, playerActivity, hideLoading, exec)).run();
								} else {
									uiExec.execute(showLoading); // ilk kez yükleme olacak
								}

								// --- ARKADA KOŞULLU GETİR + KARŞILAŞTIR ---
								(new Thread(() -> {
                                            java.net.HttpURLConnection conn = null;
                                            try {
                                                // The fetch runs on its own thread, so this run
                                                // returns right after starting it and the next
                                                // queued load can begin.
                                                conn = (java.net.HttpURLConnection) new java.net.URL(urlFinal).openConnection();
                                                // Allows 20 s to connect and 60 s between reads. A
                                                // timeout lands in the catch, which hides the
                                                // overlay and keeps any cached view.
                                                conn.setConnectTimeout(20_000);
                                                conn.setReadTimeout(60_000);
                                                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");

                                                // Validators come from the last full response and
                                                // are keyed by URL. Sending them lets the server
                                                // answer 304 with no body, so they go only with a
                                                // cached copy.
                                                String etag = cachedStr == null ? null : prefs.getString(urlFinal + "_etag", null);
                                                String lm   = cachedStr == null ? null : prefs.getString(urlFinal + "_lm", null);
                                                if (etag != null) conn.setRequestProperty("If-None-Match", etag);
                                                if (lm   != null) conn.setRequestProperty("If-Modified-Since", lm);

                                                int code = conn.getResponseCode();
                                                // A 304 ends the pass only when a cached body
                                                // exists. Without one, no validator was sent.
                                                if (code == java.net.HttpURLConnection.HTTP_NOT_MODIFIED && cachedStr != null) {
                                                    uiExec.execute(hideLoading);
                                                    return;
                                                }

                                                // Gövdeyi indir
                                                java.io.InputStream is = conn.getInputStream();
                                                java.io.Reader r = new java.io.InputStreamReader(is, "UTF-8");
                                                final char[] buf = new char[8192];
                                                StringBuilder sb = new StringBuilder(Math.min(2*1024*1024, 64*1024));
                                                final int MAX = 2*1024*1024; // 2 MB üst sınır
                                                int total = 0, n;
                                                // Uses the same 2,097,152-character cap as the
                                                // section request. A larger playlist is cut at the
                                                // cap, and that shorter text is cached and parsed.
                                                while ((n = r.read(buf, 0, Math.min(buf.length, MAX - total))) > 0) {
                                                    sb.append(buf, 0, n); total += n; if (total >= MAX) break;
                                                }
                                                r.close();

                                                String body = sb.toString();
                                                // The cache and validators are refreshed even when
                                                // the body matches the cached copy.
                                                cache.write(urlFinal, body);
                                                // A missing header gives null, and putString with
                                                // null removes that key, so no stale validator is
                                                // sent next time.
                                                prefs.edit()
                                                    .putString(urlFinal + "_etag", conn.getHeaderField("ETag"))
                                                    .putString(urlFinal + "_lm",   conn.getHeaderField("Last-Modified"))
                                                    .apply();

                                                // İlk açılışta cache göstermediyse veya içerik değiştiyse → PARSE ET
                                                if (cachedStr == null || !body.equals(cachedStr)) {
                                                    (new FilmM3uParser(this, cache.toLines(body), channelsByGroup, uiExec, tvPickerTitle,
                                                            selectedHeader, titleView, grid, scrollView, contentView, density, categoryList,
                                                            channelList, playerActivity, hideLoading, exec)).run();
                                                } else {
                                                    // Aynı liste → mevcut gösterimi koru, sadece spinner kapat
                                                    uiExec.execute(hideLoading);
                                                }
                                            } catch (Exception e) {
                                                // Hides the overlay and leaves anything already
                                                // shown from the cache on screen.
                                                uiExec.execute(hideLoading);
                                            } finally {
                                                // Runs on every path, including the early return on
                                                // 304.
                                                if (conn != null) conn.disconnect();
                                            }
                                        })).start();
							}
						}
