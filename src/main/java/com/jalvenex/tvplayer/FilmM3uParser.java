/*
 * Parses one M3U playlist into channel groups and then builds the two-pane browsing view from
 * them. run() walks the lines on the calling thread and fills the shared channelsByGroup map and a
 * count map, both in the order groups first appear. It then posts one UI task that hides the
 * section grid, styles both lists, installs the category adapter, and wires clicks, keys and focus
 * for moving between categories and channels. Choosing a category posts a ChannelFillTask, and
 * clicking a channel starts the player activity with that channel's URL and headers.
 */
package com.jalvenex.tvplayer;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

class FilmM3uParser implements Runnable {
                                                final List lines;
						private final LinkedHashMap channelsByGroup;
						private final Executor uiExec;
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
						private final Runnable hideLoading;
						private final Executor exec;
				final FilmPlaylistLoader loader;

				FilmM3uParser(FilmPlaylistLoader loader, List lines, LinkedHashMap channelsByGroup, Executor uiExec, TextView tvPickerTitle, AtomicReference selectedHeader, TextView titleView, GridLayout grid, ScrollView scrollView, View contentView, float density, ListView categoryList, ListView channelList, Class playerActivity, Runnable hideLoading, Executor exec) {
					this.loader = loader;
					this.lines = lines;
					this.channelsByGroup = channelsByGroup;
					this.uiExec = uiExec;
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
					this.hideLoading = hideLoading;
					this.exec = exec;
				}
							/**
							 * Parser state carries from line to line. An #EXTINF line sets the
							 * title, logo and group, #EXTVLCOPT lines set headers, and the next
							 * http(s) line closes the entry. The group stays in force for later
							 * entries until something changes it; the other fields reset after
							 * each entry.
							 */
							public void run() {
								// Default group for entries that come before any group-title or
								// #EXTGRP.
								String currentGroup = "Tüm kanallar";
								String currentTitle = null;
								String currentLogo = null;
								String pendingUA = null;
								String pendingRef = null;

								// Clears the shared map first, so a reparse replaces the old
								// groups instead of adding to them.
								channelsByGroup.clear();
								// Insertion ordered, so categories appear in the order they are
								// first met in the file.
								LinkedHashMap catCounts = new LinkedHashMap();

								java.util.Iterator it = lines.iterator();
								while (it.hasNext()) {
									String raw = (String) it.next();
									if (raw == null) continue;
									String line = raw.trim();
									if (line.length() == 0) continue;

									if (line.startsWith("#EXTINF")) {
										String lower = line.replace('İ', 'I').toLowerCase(Locale.US);

										int gi = lower.indexOf("group-title=");
										// group-title= is 12 characters long, so gi + 12 is the
										// first character of the value. A quoted value runs to the
										// matching quote, and an unclosed quote keeps the earlier
										// group. An unquoted value runs to the next comma or the
										// line end. Example: #EXTINF:-1 group-title="Aksiyon",Film
										// gives Aksiyon.
										if (gi >= 0 && (gi + 12) < line.length()) {
											char q = line.charAt(gi + 12);
											if (q == '"' || q == '\'') {
												int start = gi + 13;
												int end = line.indexOf(q, start);
												if (end >= start) currentGroup = line.substring(start, end).trim();
											} else {
												int start = gi + 12;
												int end = line.indexOf(',', start);
												if (end < 0) end = line.length();
												currentGroup = line.substring(start, end).trim();
											}
										}

										// Unlike the group, the logo is reset on every #EXTINF. It
										// is then read the same way from tvg-logo=, which is 9
										// characters long.
										currentLogo = null;
										gi = lower.indexOf("tvg-logo=");
										if (gi >= 0 && (gi + 9) < line.length()) {
											char q2 = line.charAt(gi + 9);
											if (q2 == '"' || q2 == '\'') {
												int start = gi + 10;
												int end = line.indexOf(q2, start);
												if (end >= start) currentLogo = line.substring(start, end).trim();
											} else {
												int start = gi + 9;
												int end = line.indexOf(',', start);
												if (end < 0) end = line.length();
												currentLogo = line.substring(start, end).trim();
											}
										}

										// The title is the text after the last comma, or none when
										// there is no comma or nothing follows it. A title that
										// contains a comma keeps only its tail: ...,A, B gives B.
										int comma = line.lastIndexOf(',');
										currentTitle = (comma >= 0 && comma < line.length() - 1) ? line.substring(comma + 1).trim() : null;

										// Headers from before this #EXTINF are dropped, so options
										// count only when they sit between it and the URL.
										pendingUA = null;
										pendingRef = null;

									} else if (line.toUpperCase(Locale.ROOT).startsWith("#EXTVLCOPT:")) {

										// The key lies between the 11-character #EXTVLCOPT: prefix
										// and the first =, so http-user-agent=X stores X. Both
										// referrer spellings are accepted, and other options are
										// ignored.
										int eq = line.indexOf('=');
										if (eq > 0) {
											String k = line.substring(11, eq).trim().toLowerCase(Locale.ROOT);
											String v = line.substring(eq + 1).trim();
											if ("http-user-agent".equals(k)) {
												pendingUA = v;
											} else if ("http-referrer".equals(k) || "http-referer".equals(k)) {
												pendingRef = v;
											}
										}

									} else if (line.startsWith("#EXTGRP:")) {

										// #EXTGRP: is 8 characters long, and a blank value keeps
										// the current group.
										String g = line.substring(8).trim();
										if (g.length() > 0) currentGroup = g;

									} else if (line.startsWith("http://") || line.startsWith("https://")) {

										// Only http and https lines make entries; other lines are
										// skipped. The group name loses surrounding quotes and any
										// byte-order mark, and an empty result becomes Diğer.
										String grpName = currentGroup == null ? "" : currentGroup;
										grpName = grpName.replaceAll("^[\"']+|[\"']+$", "");
										grpName = grpName.replace("\ufeff", "").trim();
										if (grpName.length() == 0) grpName = "Diğer";

										ArrayList chans = (ArrayList) channelsByGroup.get(grpName);
										if (chans == null) {
											chans = new ArrayList();
											channelsByGroup.put(grpName, chans);
										}

										// Each channel is a map. The user agent is stored under
										// both userAgent and useragent, and a missing header is
										// stored as an empty string instead of being left out.
										HashMap item = new HashMap();
										item.put("name", currentTitle != null ? currentTitle : "Kanal");
										item.put("logo", currentLogo != null ? currentLogo : "");
										item.put("desc", "");
										item.put("url", line);
										if (pendingUA != null) {
											item.put("userAgent", pendingUA);
											item.put("useragent", pendingUA);
										} else {
											item.put("userAgent", "");
											item.put("useragent", "");
										}
										if (pendingRef != null) item.put("referer", pendingRef);
										else item.put("referer", "");

										chans.add(item);
										Integer prev = (Integer) catCounts.get(grpName);

										// Counts the group's entries. Only the key order is read
										// when category names are built.
										catCounts.put(grpName, prev == null ? 1 : prev + 1);
										// Clears the per-entry fields, so a URL with no #EXTINF of
										// its own gets the default name and no logo.
										pendingUA = null;
										pendingRef = null;
										currentTitle = null;
										currentLogo = null;
									}
								}

								// All view work is posted to the UI thread, because the parsing
								// above ran on the caller's thread.
								uiExec.execute(() -> {
                                    if (tvPickerTitle != null) {
                                        tvPickerTitle.setText((String) selectedHeader.get());
                                    }
                                    titleView.setText((String) selectedHeader.get());
                                    // Switches from the section grid to the two-pane view.
                                    grid.setVisibility(View.GONE);
                                    scrollView.setVisibility(View.GONE);
                                    contentView.setVisibility(View.VISIBLE);

                                    final CardBackground cardBg = new CardBackground(this);

                                    final float radius = 14f * density;

                                    
                                    // --- KATEGORİ LİSTE GÖRÜNÜMÜ ---
                                    categoryList.setClipToPadding(false);
                                    // Paddings are dp scaled by density; for example, 12dp gives
                                    // 24px at 2.0.
                                    int cp = (int) (12f * density);
                                    categoryList.setPadding(cp, cp, cp, cp);
                                    
                                    categoryList.setBackground(cardBg.card(0xFF151B20, 0, 0, radius));
                                    // Transparent selectors leave the highlight to the adapters'
                                    // own row backgrounds.
                                    categoryList.setSelector(new ColorDrawable(0x00000000));

                                    categoryList.setDrawSelectorOnTop(false);

                                    
                                    // --- KANAL LİSTE GÖRÜNÜMÜ ---
                                    channelList.setClipToPadding(false);
                                    
                                    int pl = (int) (16f * density);
                                    
                                    channelList.setPadding(pl, cp, pl, cp);
                                    
                                    channelList.setBackground(cardBg.card(0xFF13181D, 0, 0, radius));
                                    
                                    channelList.setSelector(new ColorDrawable(0x00000000));

                                    channelList.setDrawSelectorOnTop(false);

                                    ArrayList catNames = new ArrayList();
                                    for (java.util.Iterator itCat = catCounts.entrySet().iterator(); itCat.hasNext(); ) {
                                        Map.Entry e = (Map.Entry) itCat.next();
                                        catNames.add(e.getKey());
                                    }

                                    // Selected row indexes shared by the adapters and listeners;
                                    // -1 means nothing is selected yet.
                                    final int[] catSel = new int[]{-1};
                                    final int[] chanSel = new int[]{-1};

                                    // Varsa logo drawable'ı, yoksa TV ikonu
                                    int lucky = loader.activity.getResources().getIdentifier("logo", "drawable", loader.activity.getPackageName());
                                    int tvIcon = loader.activity.getResources().getIdentifier("icon_live_tv_round", "drawable", loader.activity.getPackageName());
                                    // getIdentifier returns 0 for a missing drawable, so the code
                                    // tries logo, then icon_live_tv_round, then a platform icon.
                                    final int catIcon = (lucky != 0) ? lucky : (tvIcon != 0 ? tvIcon : android.R.drawable.ic_menu_slideshow);

                                    categoryList.setAdapter(new FilmCategoryAdapter(this, catNames, density, catIcon, catSel, cardBg, radius));

                                    // --- KANAL SEÇİMİ VE OYNATMA ---
                                    final AtomicReference currentGroupRef = new AtomicReference("");
                                    // currentGroupRef holds the group shown in the channel list.
                                    // ChannelFillTask sets it and this listener reads it.
                                    final AdapterView.OnItemClickListener playClick = new AdapterView.OnItemClickListener() {
                                        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                                            // Positions are mapped against a fresh copy of the
                                            // same group list that ChannelFillTask gave the
                                            // adapter.
                                            String g = (String) currentGroupRef.get();
                                            ArrayList chans = (ArrayList) channelsByGroup.get(g);
                                            ArrayList data = (chans == null) ? new ArrayList() : new ArrayList(chans);
                                            if (position < 0 || position >= data.size()) return;

                                            HashMap it = (HashMap) data.get(position);
                                            String url = (String) it.get("url");

                                            String title = (it.get("name") == null) ? "Kanal" : (String) it.get("name");
                                            // A blank URL shows a toast and starts nothing.
                                            if (url == null || url.trim().isEmpty()) {
                                                Toast.makeText(loader.activity.getApplicationContext(), "URL yok", Toast.LENGTH_SHORT).show();
                                                return;
                                            }

                                            // workers.dev adreslerinde userAgent boşsa "hpgdisco"
                                            String ua = (it.get("userAgent") != null) ? (String) it.get("userAgent") : "Mozilla/5.0 (Android)";
                                            String ref = (it.get("referer") != null) ? (String) it.get("referer") : "";
                                            String origin = (it.get("origin") != null) ? (String) it.get("origin") : "";
                                            String cok = (it.get("cookie") != null) ? (String) it.get("cookie") : "";

                                            // An empty user agent on a URL that matches this host
                                            // check is replaced by a fixed value.
                                            if (url.contains("workers.dev") && (ua == null || ua.trim().isEmpty())) {
                                                ua = "hpgdisco";
                                            }

                                            // The player also receives a one-item JSON array
                                            // describing the same channel. A JSON error leaves the
                                            // array empty.
                                            org.json.JSONArray arr = new org.json.JSONArray();
                                            try {
                                                org.json.JSONObject o = new org.json.JSONObject();
                                                o.put("name", title);
                                                o.put("url", url);
                                                o.put("logo", it.get("logo"));
                                                o.put("desc", it.get("desc"));
                                                o.put("userAgent", ua);
                                                o.put("useragent", ua);
                                                o.put("referer", ref);
                                                o.put("origin", origin);
                                                o.put("cookie", cok);
                                                o.put("type", "exo");
                                                arr.put(o);
                                            } catch (Exception ig) {}

                                            Intent intent = new Intent(loader.activity, playerActivity);
                                            intent.putExtra("url", url);
                                            intent.putExtra("title", title);
                                            intent.putExtra("useragent", ua);
                                            intent.putExtra("referer", ref);
                                            intent.putExtra("origin", origin);
                                            intent.putExtra("cookie", cok);
                                            intent.putExtra("type", "exo");
                                            intent.putExtra("enable_channel_list", false);
                                            intent.putExtra("json", arr.toString());
                                            loader.activity.startActivity(intent);
                                        }
                                    };

								// Created on the UI thread inside this task, so its posts run on
								// the main looper after the current event finishes.
								final Handler h = new Handler();
										// ChannelFillTask reads this single slot when it runs, so
										// it must be set before each post.
										final String[] groupNameHolder = new String[1];

									final Runnable fillChannels = new ChannelFillTask(this, channelList, groupNameHolder, currentGroupRef,
											channelsByGroup, playClick, chanSel, density, exec, uiExec, radius);

									// Kategori tıklanınca kanalları doldur
									categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
												// Clicking a category marks it, redraws the list,
												// loads its channels on the next loop pass and moves
												// focus to the channel list.
												if (position >= 0 && position < catNames.size()) {
													catSel[0] = position;
													((BaseAdapter)categoryList.getAdapter()).notifyDataSetChanged();
													groupNameHolder[0] = (String) catNames.get(position);
													h.post(fillChannels);
													channelList.requestFocus();
												}
											}
									});

									categoryList.setOnItemSelectedListener(new CategorySelectionListener(this, catSel, categoryList));

									categoryList.setOnKeyListener(new View.OnKeyListener() {
										public boolean onKey(View v, int keyCode, android.view.KeyEvent e) {
                                        if (e.getAction() != android.view.KeyEvent.ACTION_DOWN) return false;
                                        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER || keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
                                            // D-pad select turns the highlighted row into an item
                                            // click, which reuses the click listener above. RIGHT
                                            // moves to the channels.
                                            int pos = categoryList.getSelectedItemPosition();
                                            if (pos >= 0) categoryList.performItemClick(categoryList.getSelectedView(), pos, pos);
                                            return true;
                                        }
                                        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
                                            channelList.requestFocus();
                                            return true;
                                        }
                                        return false;
                                    }
								});

									channelList.setOnItemSelectedListener(new ChannelSelectionListener(this, chanSel, channelList));

									channelList.setOnKeyListener(new View.OnKeyListener() {
											public boolean onKey(View v, int keyCode, android.view.KeyEvent e) {
												if (e.getAction() != android.view.KeyEvent.ACTION_DOWN) return false;
												if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER || keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
													int pos = channelList.getSelectedItemPosition();
													// Same for channels: select plays the highlighted
													// channel and LEFT returns to the categories.
													if (pos >= 0) channelList.performItemClick(channelList.getSelectedView(), pos, pos);
													return true;
												}
												if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
													categoryList.requestFocus();
													return true;
												}
												return false;
											}
									});

						// Redraws a list when it gains or loses focus so its rows can restyle.
						View.OnFocusChangeListener redrawOnFocus = new View.OnFocusChangeListener() {
												public void onFocusChange(View v, boolean hasFocus) {
													if (v == categoryList) {
														if (categoryList.getAdapter() != null) ((BaseAdapter) categoryList.getAdapter()).notifyDataSetChanged();
													}
														if (v == channelList) {
														if (channelList.getAdapter() != null) ((BaseAdapter) channelList.getAdapter()).notifyDataSetChanged();
													}
												}
									};

									categoryList.setOnFocusChangeListener(redrawOnFocus);
									channelList.setOnFocusChangeListener(redrawOnFocus);

									// İlk kategori
									if (!catNames.isEmpty()) {

										// The first category is chosen at once, so the two-pane
										// view opens with its channels shown.
										catSel[0] = 0;
										((BaseAdapter) categoryList.getAdapter()).notifyDataSetChanged();
										groupNameHolder[0] = (String) catNames.get(0);
										h.post(fillChannels);
										categoryList.setSelection(0);
										categoryList.requestFocus();
									}
										// Runs even when there are no categories, so this task
										// always clears the loading overlay.
										hideLoading.run();

								});
							}
						}
