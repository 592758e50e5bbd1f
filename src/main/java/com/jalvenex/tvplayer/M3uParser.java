/*
 * Parses M3U lines into channel maps stored per group in the shared channelsByGroup map, then
 * rebuilds the two-pane view on the UI thread. Parsing holds the attributes from the latest
 * #EXTINF, #EXTVLCOPT and #EXTGRP lines as pending state. Each http(s) URL line emits one channel
 * from that state and resets it. Categories appear in first-seen order. The UI part shares the
 * catSel and chanSel arrays and a current-group reference among the adapters, listeners and
 * ChannelFiller. Clicking a channel starts the player activity with the stream URL and header
 * extras.
 */
package com.jalvenex.tvplayer;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.KeyEvent;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

// M3uParser: parse + refresh UI (picker başlık, üst başlık, kategoriler, tıklama, play intent)
class M3uParser implements Runnable {
	/**
	 * Package-visible so the adapters and ChannelFiller can reach the activity through it.
	 */
	final PlaylistLoader loader;
	private final List lines;
	private final LinkedHashMap _channelsByGroup;
	private final java.util.concurrent.Executor _uiExec;
	private final TextView _tvPickerTitle;
	private final AtomicReference _selectedHeader;
	private final TextView _title;
	private final GridLayout _grid;
	private final ScrollView _scroll;
	private final View _twoPane;
	private final float density;
	private final ListView _lvCats;
	private final ListView _lvChan;
	private final Class PLAYER_ACTIVITY;
	private final Runnable _hideLoading;
	private final java.util.concurrent.Executor _exec;

	M3uParser(PlaylistLoader loader, List lines, LinkedHashMap channelsByGroup, java.util.concurrent.Executor uiExec, TextView tvPickerTitle, AtomicReference selectedHeader, TextView title, GridLayout grid, ScrollView scroll, View twoPane, float density, ListView lvCats, ListView lvChan, Class PLAYER_ACTIVITY, Runnable hideLoading, java.util.concurrent.Executor exec) {
		this.loader = loader;
		this.lines = lines;
		this._channelsByGroup = channelsByGroup;
		this._uiExec = uiExec;
		this._tvPickerTitle = tvPickerTitle;
		this._selectedHeader = selectedHeader;
		this._title = title;
		this._grid = grid;
		this._scroll = scroll;
		this._twoPane = twoPane;
		this.density = density;
		this._lvCats = lvCats;
		this._lvChan = lvChan;
		this.PLAYER_ACTIVITY = PLAYER_ACTIVITY;
		this._hideLoading = hideLoading;
		this._exec = exec;
	}

	@Override
	public void run(){
		// Counts per group in insertion order; only its keys are used later, as the category list.
		final LinkedHashMap<String, Integer> allCounts = new LinkedHashMap<>();
		// Cleared on the calling thread, so the previous playlist's groups are gone before the
		// refill starts.
		_channelsByGroup.clear();
		
		String currentTitle = null;
		String currentLogo  = null;
		// Default group for channels that come before any group-title or #EXTGRP; a group stays in
		// effect for later channels until another one replaces it.
		String currentGroup = "Tüm kanallar";
		String currentUA = null, currentRef = null;
		
		String line;
		for (Object ob: lines){
			line = (String)ob; if(line == null) continue;
			// Trimmed so leading spaces do not break the prefix tests; blank lines are skipped.
			line = line.trim(); if(line.length()==0) continue;
			
			// Attribute names are found in a lowercased copy but values are cut from the original
			// line, so case is kept; both strings have the same length once 'İ', whose lowercase
			// is longer, is made 'I'.
			if (line.startsWith("#EXTINF")) {
				final String lc = line.replace('İ', 'I').toLowerCase(java.util.Locale.US);
				
				// group-title
				int gi = lc.indexOf("group-title=");
				if(gi >= 0){
					// Example: #EXTINF:-1 group-title="Sports",Match gives Sports from between the
					// quotes; group-title=Sports,Match without quotes is cut at the comma and
					// gives the same result.
					int vs = gi + "group-title=".length();
					if (vs < line.length()){
						char q = line.charAt(vs);
						if(q == '"' || q == '\''){
							int qs = vs + 1; int qe = line.indexOf(q, qs);
							// An unclosed quote leaves the current group unchanged; empty quotes
							// give an empty group, which becomes the fallback name at the URL
							// line.
							if(qe > vs) currentGroup = line.substring(qs, qe).trim();
						}else{
							int ce = line.indexOf(',', vs);
							if(ce < 0) ce = line.length();
							currentGroup = line.substring(vs, ce).trim();
						}
					}
				}
				
				// tvg-logo
				int li = lc.indexOf("tvg-logo=");
				if(li >= 0){
					int vs = li + "tvg-logo=".length();
					if (vs < line.length()){
						char q = line.charAt(vs);
						if(q == '"' || q == '\''){
							int qs = vs + 1; int qe = line.indexOf(q, qs);
							// Unlike the group, the logo is reset to null when the attribute is
							// missing or its quote is unclosed, so a logo never carries over to
							// the next channel.
							if(qe > vs) currentLogo = line.substring(qs, qe).trim(); else currentLogo = null;
						}else{
							int ce = line.indexOf(',', vs);
							if(ce < 0) ce = line.length();
							currentLogo = line.substring(vs, ce).trim();
						}
					} else currentLogo = null;
				} else currentLogo = null;
				
				// The title is the text after the last comma; a line that ends in a comma gives no
				// title, and the row then falls back to a default name.
				int c = line.lastIndexOf(',');
				if (c >= 0 && c < line.length()-1) currentTitle = line.substring(c+1).trim();
				else currentTitle = null;
				
				// yeni kanal başlıyor → eski OPTS sıfırla
				currentUA = null; currentRef = null;
				continue;
			}
			
			// VLC opts
			if (line.toUpperCase(Locale.ROOT).startsWith("#EXTVLCOPT:")) {
				int eq = line.indexOf('=');
				if (eq > 0) {
					// 11 is the length of #EXTVLCOPT:. Example: #EXTVLCOPT:http-user-agent=Foo/1
					// gives the key http-user-agent and the value Foo/1; both spellings of
					// referrer are accepted.
					String k = line.substring(11, eq).trim().toLowerCase(java.util.Locale.ROOT);
					String v = line.substring(eq+1).trim();
					if ("http-user-agent".equals(k)) currentUA = v;
					else if ("http-referrer".equals(k) || "http-referer".equals(k)) currentRef = v;
				}
				continue;
			}
			
			
			// #EXTGRP
			if (line.startsWith("#EXTGRP:")) {
				// 8 is the length of #EXTGRP:. An empty value keeps the current group, and the
				// continue runs in either case.
				String g = line.substring(8).trim();
				if (g.length() > 0) currentGroup = g; continue;
			}
			
			// URL satırı
			if (line.startsWith("http://") || line.startsWith("https://")) {
				
				String g = currentGroup;
				// Strips leading and trailing runs of quote characters and any U+FEFF character,
				// so 'Sports' becomes Sports; an empty result goes to a fixed fallback group.
				g = g.replaceAll("^[\"']+|[\"']+$", "");
				g = g.replace("\uFEFF", "").trim();
				
				if (g.length() == 0) g = "Diğer";
				
				ArrayList<HashMap<String,Object>> list = (ArrayList<HashMap<String,Object>>) _channelsByGroup.get(g);
				if (list == null){
					list = new ArrayList<HashMap<String,Object>>();
					_channelsByGroup.put(g, list);
				}
				
				// Every channel map has the same keys, which ChannelAdapter and playClick read. A
				// missing title becomes a default name, missing logo and headers become empty
				// strings, desc is always empty, and the user agent is stored under two spellings
				// of its key.
				HashMap<String,Object> row = new HashMap<String,Object>();
				row.put("name", currentTitle != null ? currentTitle : "Kanal");
				row.put("logo", currentLogo  != null ? currentLogo  : "");
				row.put("desc", "");
				row.put("url",  line);
				// EXTVLCOPT yakaladıysak buraya ekle:
				row.put("userAgent", (currentUA  != null ? currentUA  : ""));
				row.put("useragent", (currentUA  != null ? currentUA  : ""));
				row.put("referer",   (currentRef != null ? currentRef : ""));
				
				list.add(row);
				
				Integer cc = (Integer) allCounts.get(g);
				allCounts.put(g, cc == null ? 1 : cc + 1);
				
				// Reset so a later URL line without its own #EXTINF gets no title, logo or
				// headers; the group is deliberately kept.
				currentTitle = null; currentLogo = null;
				currentUA = null; currentRef = null; // bir sonraki kanal için sıfırla
			}
		}
		
		// UI
		_uiExec.execute(new Runnable(){ @Override public void run(){
				// picker başlığı
				if (_tvPickerTitle != null) _tvPickerTitle.setText((CharSequence) _selectedHeader.get());
				// üst başlık
				_title.setText((CharSequence) _selectedHeader.get());
				
				// Switches from the grid to the two-pane lists; DiziActivity's back handling
				// reverses this.
				_grid.setVisibility(View.GONE);
				_scroll.setVisibility(View.GONE);
				_twoPane.setVisibility(View.VISIBLE);
				
				// Kart arka planı üretici
				final CardBuilder bg = new CardBuilder(M3uParser.this);
				
				
				// Example: density 2 gives a 28 px corner radius for the list backgrounds and the
				// rows.
				final float radius = 14f * density;
				
				final ListView lvCats = _lvCats;
				final ListView lvChan = _lvChan;
				
				// Genel padding / zemin
				lvCats.setClipToPadding(false);
				lvCats.setPadding((int)(12*density), (int)(12*density), (int)(12*density), (int)(12*density));
				lvCats.setBackground(bg.card(0xFF151B20, 0, 0, radius));
				// A transparent selector hides the ListView's own highlight, because the adapters
				// draw selection with their borders.
				lvCats.setSelector(new ColorDrawable(0x00000000));
				lvCats.setDrawSelectorOnTop(false);
				
				lvChan.setClipToPadding(false);
				lvChan.setPadding((int)(16*density), (int)(12*density), (int)(16*density), (int)(12*density));
				lvChan.setBackground(bg.card(0xFF13181D, 0, 0, radius));
				lvChan.setSelector(new ColorDrawable(0x00000000));
				lvChan.setDrawSelectorOnTop(false);
				
				// --- Kategoriler: map sırası aynen korunur
				final ArrayList<String> catNames = new ArrayList<String>();
				for (Iterator it = allCounts.entrySet().iterator(); it.hasNext();){
					java.util.Map.Entry<String,Integer> e = (java.util.Map.Entry<String,Integer>) it.next();
					catNames.add(e.getKey());
				}
				// One-element arrays shared by the adapters and listeners so they all read and
				// write the same index; -1 means nothing is selected.
				final int[] catSel  = new int[]{ -1 };
				final int[] chanSel = new int[]{ -1 };
				
				// Kategori adapter
				int IC_LOGO = loader.activity.getResources().getIdentifier("logo", "drawable", loader.activity.getPackageName());
				int IC_TV   = loader.activity.getResources().getIdentifier("icon_live_tv_round", "drawable", loader.activity.getPackageName());
				// Prefers a drawable named logo, then icon_live_tv_round, then a platform icon;
				// getIdentifier returns 0 when a name is missing.
				final int ICON = (IC_LOGO != 0) ? IC_LOGO : (IC_TV != 0 ? IC_TV : android.R.drawable.ic_menu_slideshow);
				
				lvCats.setAdapter(new CategoryAdapter(M3uParser.this, catNames, density, ICON, catSel, bg, radius));
				
				// Seçili kategori adını tutan ref
				final AtomicReference currentGroupRef = new AtomicReference("");
				
				// --- Kanal tıklanınca oynatıcıyı aç
				final AdapterView.OnItemClickListener playClick = (parent, v, pos, id) -> {
					// Resolves the click against the group ChannelFiller last displayed, using a
					// new copy of that group's list from the map.
					String gName = (String) currentGroupRef.get();
					ArrayList<HashMap<String, Object>> row = (ArrayList<HashMap<String, Object>>) _channelsByGroup.get(gName);
					
					final ArrayList<HashMap<String, Object>> vList = (row == null)
					? new ArrayList<HashMap<String, Object>>()
					: new ArrayList<HashMap<String, Object>>(row);
					
					if (pos >= 0 && pos < vList.size()) {
						java.util.HashMap<String, Object> m = vList.get(pos);
						String url = (String) m.get("url");
						String ch = (m.get("name") == null) ? "Kanal" : (String) m.get("name");
						
						if (url != null && !url.trim().isEmpty()) {
							// — header bilgileri (yoksa varsayılanlar) —
							String userAgent = (m.get("userAgent") != null) ? (String) m.get("userAgent") : "Mozilla/5.0 (Android)";
							String referer = (m.get("referer") != null) ? (String) m.get("referer") : "";
							String origin = (m.get("origin") != null) ? (String) m.get("origin") : "";
							String cookie = (m.get("cookie") != null) ? (String) m.get("cookie") : "";
							
							// workers.dev için UA boşsa ayrıca set et
							if (url.contains("workers.dev") && (userAgent == null || userAgent.trim().isEmpty())) {
								// An empty user agent is replaced by a fixed value only when the
								// URL contains that host text.
								userAgent = "hpgdisco";
							}
							
							// — JSON dizi —
							org.json.JSONArray arr = new org.json.JSONArray();
							try {
								org.json.JSONObject jo = new org.json.JSONObject();
								jo.put("name", ch);
								jo.put("url", url);
								jo.put("logo", m.get("logo"));
								jo.put("desc", m.get("desc"));
								jo.put("userAgent", userAgent);
								jo.put("useragent", userAgent);
								jo.put("referer", referer);
								jo.put("origin", origin);
								jo.put("cookie", cookie);
								jo.put("type", "exo"); // exo kullan
								arr.put(jo);
							} catch (Exception ignored) {}
							
							// — Intent —
							Intent intent = new Intent(loader.activity, PLAYER_ACTIVITY);
							
							intent.putExtra("url", url);
							intent.putExtra("title", ch);
							
							// header extras
							intent.putExtra("useragent", userAgent);
							intent.putExtra("referer", referer);
							intent.putExtra("origin", origin);
							intent.putExtra("cookie", cookie);
							intent.putExtra("type", "exo");
							
							// The player gets only the clicked channel and is told not to show a
							// channel list.
							intent.putExtra("enable_channel_list", false);
							intent.putExtra("json", arr.toString());
							loader.activity.startActivity(intent);
							
						} else {
							Toast.makeText(loader.activity.getApplicationContext(), "URL yok", Toast.LENGTH_SHORT).show();
						}
					}
				};
				
				
				
				
				// Kanal listesini Handler üzerinden bas
				final Handler debounce = new Handler();
				// Holds the group name for the next ChannelFiller run; it is written just before
				// each post.
				final String[] fillGroup = new String[1];
				final Runnable fillChannels = new ChannelFiller(
				M3uParser.this, lvChan, fillGroup, currentGroupRef, _channelsByGroup,
				playClick, chanSel, density, _exec, _uiExec, radius
				);
				
				
				lvCats.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override public void onItemClick(AdapterView<?> p, View v, int pos, long id){
							// Highlights the category, queues the channel fill for it, and moves
							// focus to the channel list.
							if (pos >= 0 && pos < catNames.size()){
								catSel[0] = pos;
								((BaseAdapter)lvCats.getAdapter()).notifyDataSetChanged();
								fillGroup[0] = (String) catNames.get(pos);
								debounce.post(fillChannels);
								lvChan.requestFocus();
							}
						}
					});
				
				lvCats.setOnItemSelectedListener(new CategorySelectedListener(M3uParser.this, catSel, lvCats));
				
				lvCats.setOnKeyListener(new View.OnKeyListener(){
						@Override public boolean onKey(View v, int kc, KeyEvent e){
							if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
							// Center or Enter turns the D-pad selection into an item click through
							// the same click handler; RIGHT moves focus to the channels, and LEFT
							// on the channel list moves it back.
							if (kc == KeyEvent.KEYCODE_DPAD_CENTER || kc == KeyEvent.KEYCODE_ENTER){
								int pos = lvCats.getSelectedItemPosition();
								if (pos >= 0) lvCats.performItemClick(lvCats.getSelectedView(), pos, pos);
								return true;
							}
							if (kc == KeyEvent.KEYCODE_DPAD_RIGHT){
								lvChan.requestFocus();
								return true;
							}
							return false;
						}
					});
				
				// Kanal için seçim takibi
				lvChan.setOnItemSelectedListener(new ChannelSelectedListener(M3uParser.this, chanSel, lvChan));
				
				lvChan.setOnKeyListener(new View.OnKeyListener(){
						@Override public boolean onKey(View v, int kc, KeyEvent e){
							if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
							if (kc == KeyEvent.KEYCODE_DPAD_CENTER || kc == KeyEvent.KEYCODE_ENTER){
								int pos = lvChan.getSelectedItemPosition();
								if (pos >= 0) lvChan.performItemClick(lvChan.getSelectedView(), pos, pos);
								return true;
							}
							if (kc == KeyEvent.KEYCODE_DPAD_LEFT){
								lvCats.requestFocus();
								return true;
							}
							return false;
						}
					});
				
				// İki listenin de focus değişimini güncelle
				View.OnFocusChangeListener bump = new View.OnFocusChangeListener(){
					// Redraws on focus change because both adapters choose their border width from
					// parent.hasFocus().
					@Override public void onFocusChange(View v, boolean hasFocus){
						if (v == lvCats && lvCats.getAdapter() != null) ((BaseAdapter)lvCats.getAdapter()).notifyDataSetChanged();
						if (v == lvChan && lvChan.getAdapter() != null) ((BaseAdapter)lvChan.getAdapter()).notifyDataSetChanged();
					}
				};
				lvCats.setOnFocusChangeListener(bump);
				lvChan.setOnFocusChangeListener(bump);
				
				// Açılış: ilk kategoriyi seç ve kanalları bas
				if (!catNames.isEmpty()){
					// Opening state: the first category is highlighted, its channels are filled,
					// and the category list takes focus. With no categories the channel list is
					// not refilled.
					catSel[0] = 0;
					((BaseAdapter)lvCats.getAdapter()).notifyDataSetChanged();
					fillGroup[0] = (String) catNames.get(0);
					debounce.post(fillChannels);
					lvCats.setSelection(0);
					lvCats.requestFocus();
				}
				
				// Hides the overlay whether or not any channel was parsed.
				_hideLoading.run();
			}});
		
	}
}
