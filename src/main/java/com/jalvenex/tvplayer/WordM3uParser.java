/*
 * Parses M3U playlist lines into channel maps grouped by group name, then, on the UI executor,
 * builds a two-pane browser with a category list and a channel list. run() fills the shared
 * _channelsByGroup map and a per-group count map on the thread that runs it. It then hands one
 * block to _uiExec that styles the lists, restores the last group from preferences, and wires
 * click, key and focus listeners. Picking a category stores the group in a shared box and posts
 * ApplyGroupTask. Picking a channel starts the player activity with up to 700 neighbouring
 * channels passed as JSON.
 */
package com.jalvenex.tvplayer;

import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds every view and helper the UI stage needs, so run() can be handed to an executor as a plain
 * Runnable; all fields are set once in the constructor.
 */
class WordM3uParser implements Runnable {
	final ChannelLoader owner;
	final WordActivity activity;
	final List<String> lines;
	/**
	 * Maps each group name to an ArrayList of channel HashMaps, in first-seen group order; run()
	 * clears and refills it, and the channel click handler and ApplyGroupTask read it later.
	 */
	private final LinkedHashMap _channelsByGroup;
	private final Executor _exec;
	private final TextView _tvPickerTitle;
	private final AtomicReference _selectedHeader;
	private final TextView _title;
	private final GridLayout _grid;
	private final ScrollView _scroll;
	private final View _twoPane;
	/**
	 * Scale factor applied to every pixel size below, for example padding 12f*D.
	 */
	private final float D;
	private final ListView _lvCats;
	private final ListView _lvChan;
	private final SharedPreferences _prefs;
	/**
	 * Turns a group name into the preference key under which that group's last clicked channel
	 * position is stored.
	 */
	private final Function _keyForGroup;
	private final Class PLAYER_ACTIVITY;
	private final Runnable _hideLoading;
	private final Executor _uiExec;
	
	WordM3uParser(ChannelLoader owner, List lines, LinkedHashMap channelsByGroup, Executor uiExec, TextView tvPickerTitle, AtomicReference selectedHeader, TextView title, GridLayout grid, ScrollView scroll, View twoPane, float D, ListView lvCats, ListView lvChan, SharedPreferences prefs, Function keyForGroup, Class PLAYER_ACTIVITY, Runnable hideLoading, Executor exec) {
		this.owner = owner;
		this.activity = owner.activity;
		this.lines = lines;
		this._channelsByGroup = channelsByGroup;
		this._uiExec = uiExec;
		this._tvPickerTitle = tvPickerTitle;
		this._selectedHeader = selectedHeader;
		this._title = title;
		this._grid = grid;
		this._scroll = scroll;
		this._twoPane = twoPane;
		this.D = D;
		this._lvCats = lvCats;
		this._lvChan = lvChan;
		this._prefs = prefs;
		this._keyForGroup = keyForGroup;
		this.PLAYER_ACTIVITY = PLAYER_ACTIVITY;
		this._hideLoading = hideLoading;
		this._exec = exec;
	}

	@Override
	public void run() {
		// Cleared first so that a repeated run replaces the previous playlist instead of appending
		// to it.
		_channelsByGroup.clear();
		// Counts channels per cleaned group name; its key order drives the category list.
		LinkedHashMap groupCount = new LinkedHashMap();
		
		// The group is sticky: it lasts across entries until a later group-title or #EXTGRP line
		// changes it, so an entry with no group attribute inherits the previous entry's group.
		String currentGroup = "Tüm kanallar";
		String pendingLogo = null;
		String pendingName = null;
		
		String pendingUa = null;
		String pendingRef = null;
		
		for (String line : lines) {
			if (line == null) continue;
			line = line.trim();
			if (line.length() == 0) continue;
			
			if (line.startsWith("#EXTINF")) {
				
				String lower = line.replace('İ', 'I').toLowerCase(Locale.US);
				
				// Attribute names are matched case-insensitively on the lowered copy, but values
				// are cut from the original line so their case is kept; the indexes line up
				// because 'İ', the one letter whose lowercase is longer, is made 'I' first.
				int gt = lower.indexOf("group-title=");
				if (gt >= 0) {
					int q = gt + 12;
					if (q < line.length()) {
						char ch = line.charAt(q);
						if (ch == '"' || ch == '\'') {
							int end = line.indexOf(ch, q + 1);
							// A quoted value with no closing quote leaves the group unchanged; an
							// unquoted value ends at the next comma or at the end of the line.
							if (end > q) currentGroup = line.substring(q + 1, end).trim();
						} else {
							int end = line.indexOf(',', q);
							if (end < 0) end = line.length();
							currentGroup = line.substring(q, end).trim();
						}
					}
				}
				
				int tl = lower.indexOf("tvg-logo=");
				// The logo is reset for every #EXTINF, so a logo never carries over to the next
				// channel.
				pendingLogo = null;
				if (tl >= 0) {
					int q = tl + 9;
					if (q < line.length()) {
						char ch = line.charAt(q);
						if (ch == '"' || ch == '\'') {
							int end = line.indexOf(ch, q + 1);
							if (end > q) pendingLogo = line.substring(q + 1, end).trim();
						} else {
							int end = line.indexOf(',', q);
							if (end < 0) end = line.length();
							pendingLogo = line.substring(q, end).trim();
						}
					}
				}
				
				// The display name is the text after the last comma; a trailing comma leaves it
				// null, and the entry then falls back to the default name.
				int comma = line.lastIndexOf(',');
				pendingName = null;
				if (comma >= 0 && comma < line.length() - 1) {
					pendingName = line.substring(comma + 1).trim();
				}
				
				// Header options are reset here, so #EXTVLCOPT lines only apply when they come
				// after the #EXTINF and before the URL.
				pendingUa = null;
				pendingRef = null;
				
			} else if (line.toUpperCase(Locale.ROOT).startsWith("#EXTVLCOPT:")) {
				
				// The key is the text between the prefix and the first '='; both spellings of
				// referrer set the referer.
				int eq0 = line.indexOf('=');
				if (eq0 > 0) {
					String key = line.substring("#EXTVLCOPT:".length(), eq0).trim().toLowerCase(Locale.ROOT);
					String val = line.substring(eq0 + 1).trim();
					if ("http-user-agent".equals(key)) pendingUa = val;
					else if ("http-referrer".equals(key) || "http-referer".equals(key)) pendingRef = val;
				}
				
			} else if (line.startsWith("#EXTGRP:")) {
				
				// A later #EXTGRP overrides group-title; an empty value is ignored.
				String g = line.substring("#EXTGRP:".length()).trim();
				if (g.length() > 0) currentGroup = g;
				
			} else if (line.startsWith("http://") || line.startsWith("https://")) {
				
				// Only http and https lines create entries, and other lines are skipped.
				// Surrounding quotes and byte-order marks are stripped, so "News" in quotes
				// becomes News; a name that ends up empty goes to the fallback group.
				String g = currentGroup.replaceAll("^[\"']+|[\"']+$", "").replace("\ufeff", "").trim();
				if (g.length() == 0) g = "Diğer";
				
				ArrayList list = (ArrayList) _channelsByGroup.get(g);
				if (list == null) {
					list = new ArrayList();
					_channelsByGroup.put(g, list);
				}
				
				HashMap item = new HashMap();
				item.put("name", pendingName != null ? pendingName : "Kanal");
				item.put("logo", pendingLogo != null ? pendingLogo : "");
				item.put("desc", "");
				item.put("url", line);
				item.put("userAgent", pendingUa != null ? pendingUa : "");
				// The agent is stored under two key spellings; the click handler reads userAgent.
				item.put("useragent", pendingUa != null ? pendingUa : "");
				item.put("referer", pendingRef != null ? pendingRef : "");
				list.add(item);
				
				Integer c = (Integer) groupCount.get(g);
				groupCount.put(g, (c == null ? 1 : c + 1));
				// Pending values are cleared so that a bare URL line that follows gets defaults,
				// not the previous entry's name and headers.
				pendingName = null;
				pendingLogo = null;
				pendingUa = null;
				pendingRef = null;
			}
		}
		// Everything that touches views runs on _uiExec after parsing has finished.
		_uiExec.execute(() -> {
			if (_tvPickerTitle != null) _tvPickerTitle.setText((CharSequence) _selectedHeader.get());
			_title.setText((CharSequence) _selectedHeader.get());
			
			_grid.setVisibility(View.GONE);
			_scroll.setVisibility(View.GONE);
			_twoPane.setVisibility(View.VISIBLE);
			
			CardHelper cards = new CardHelper(this);
			
			// Kategori
			float catRadius = 14f * D;
			_lvCats.setClipToPadding(false);
			int pad = (int)(12f*D);
			_lvCats.setPadding(pad, pad, pad, pad);
			_lvCats.setBackground(cards.card(0xFF151B20, 0, 0, catRadius));
			_lvCats.setSelector(new ColorDrawable(0));
			_lvCats.setDrawSelectorOnTop(false);
			_lvChan.setClipToPadding(false);
			_lvChan.setPadding((int)(16f*D), pad, (int)(16f*D), pad);
			_lvChan.setBackground(cards.card(0xFF13181D, 0, 0, catRadius));
			_lvChan.setSelector(new ColorDrawable(0));
			_lvChan.setDrawSelectorOnTop(false);
			
			// Groups
			ArrayList groups = new ArrayList();
			// Groups appear in the order of their first channel in the playlist.
			for (Iterator it = groupCount.entrySet().iterator(); it.hasNext();) {
				Map.Entry en = (Map.Entry) it.next();
				groups.add((String) en.getKey());
			}
			
			// Selection indexes
			final int[] selCat = new int[]{-1};
			final int[] selChan = new int[]{-1};
			
			// Last group restore (optional)
			int lastGi = 0;
			String lastGroup = _prefs.getString("last_group", "");
			if (lastGroup != null && lastGroup.length() > 0) {
				for (int gi = 0; gi < groups.size(); gi++) {
					if (lastGroup.equals(groups.get(gi))) { lastGi = gi; break; }
				}
			}
			
			int resLogo = owner.activity.getResources().getIdentifier("logo", "drawable", owner.activity.getPackageName());
			int resIcon = owner.activity.getResources().getIdentifier("icon_live_tv_round", "drawable", owner.activity.getPackageName());
			// Drawables are looked up by name at run time; getIdentifier returns 0 when a name is
			// absent, so the chain falls back to a system icon.
			int appIconRes = (resLogo != 0) ? resLogo : (resIcon != 0 ? resIcon : android.R.drawable.ic_menu_slideshow);
			
			BaseAdapter catAdapter = new WordCategoryAdapter(this, groups, D, appIconRes, selCat, cards, catRadius);
			
			_lvCats.setAdapter(catAdapter);
			
			// Channel adapter (selected group hold)
			final AtomicReference activeGroup = new AtomicReference("");
			
			AdapterView.OnItemClickListener chanClick = (parent, view, position, id) -> {
				String group = (String) activeGroup.get();
				ArrayList src = (ArrayList) _channelsByGroup.get(group);
				// Works on a copy of the group's list; an unknown group gives an empty list, and
				// the range check then ignores the click.
				ArrayList items = src == null ? new ArrayList() : new ArrayList(src);
				if (position < 0 || position >= items.size()) return;
				
				HashMap ch = (HashMap) items.get(position);
				// Saves the group and the clicked position, the position under the key
				// _keyForGroup derives for that group.
				_prefs.edit()
						.putString("last_group", group == null ? "" : group)
						.putInt((String) _keyForGroup.apply(group == null ? "" : group), position)
						.apply();
				
				// Pass at most 700 channels around the clicked one to the player
				int size = items.size();
				int start;
				// The window starts 350 before the click and is pulled back when it would run past
				// the end. With 2000 channels and position 100, start is 0 and size becomes 700.
				if (size > 700) {
					start = Math.max(0, position - 350);
					size = Math.min(size, start + 700);
					if (size - start < 700) start = size - 700;
				} else {
					start = 0;
				}
				// The player receives the clicked channel's index inside the window, not in the
				// whole group; with 1000 channels, start 300 and position 900 this is 600.
				int playIndex = position - start;
				
				JSONArray arr = new JSONArray();
				for (int k = start; k < size; k++) {
					HashMap entry = (HashMap) items.get(k);
					JSONObject obj = new JSONObject();
					// If a put throws, the object is still appended, so each array index stays
					// aligned with its channel.
					try {
						obj.put("name", entry.get("name"));
						obj.put("url", entry.get("url"));
						obj.put("logo", entry.get("logo") == null ? "" : entry.get("logo"));
						obj.put("desc", entry.get("desc") == null ? "" : entry.get("desc"));
						obj.put("userAgent", entry.get("userAgent") == null ? "" : entry.get("userAgent"));
						obj.put("referer", entry.get("referer") == null ? "" : entry.get("referer"));
						obj.put("type", "exo");
					} catch (Exception e) {}
					arr.put(obj);
				}
				
				String url = (String) ch.get("url");
				String name = ch.get("name") == null ? "Kanal" : (String) ch.get("name");
				if (url == null || url.trim().length() == 0) {
					Toast.makeText(owner.activity.getApplicationContext(), "URL yok", Toast.LENGTH_SHORT).show();
					return;
				}
				// The parser stores an empty string, not null, when no agent was given, so the
				// Mozilla default applies only to entries without the key. An empty agent on a URL
				// containing workers.dev is replaced by a fixed string.
				String ua = ch.get("userAgent") != null ? (String) ch.get("userAgent") : "Mozilla/5.0 (Android)";
				String referer = ch.get("referer") != null ? (String) ch.get("referer") : "";
				// Parsed entries have no origin or cookie key, so both pass to the player as empty
				// strings.
				String origin = ch.get("origin") != null ? (String) ch.get("origin") : "";
				String cookie = ch.get("cookie") != null ? (String) ch.get("cookie") : "";
				String userAgent = url.contains("workers.dev") && (ua == null || ua.trim().length() == 0) ? "hpgdisco" : ua;
				
				Intent intent = new Intent(owner.activity, PLAYER_ACTIVITY);
				intent.putExtra("url", url);
				intent.putExtra("title", name);
				intent.putExtra("useragent", userAgent);
				intent.putExtra("referer", referer);
				intent.putExtra("origin", origin);
				intent.putExtra("cookie", cookie);
				intent.putExtra("type", "exo");
				intent.putExtra("json", arr.toString());
				// server_number indexes the json array, not the full group.
				intent.putExtra("server_number", playIndex);
				owner.activity.startActivity(intent);
			};
			
			// Created on the thread running this block, which must have a Looper; posting defers
			// the group build until the current event returns.
			final Handler h = new Handler();
			final Runnable applyGroupRunnable[] = new Runnable[1];
			final String[] grpBox = new String[1];
			// The task is given grpBox, and each caller sets grpBox[0] before posting it.
			applyGroupRunnable[0] = new ApplyGroupTask(this, _lvChan, grpBox, activeGroup, _channelsByGroup, _prefs, _keyForGroup, selChan, chanClick, D, _exec, _uiExec, catRadius);
			
			// Group selection -> build channels
			_lvCats.setOnItemClickListener((parent, view, position, id) -> {
				if (position >= 0 && position < groups.size()) {
					// Updating selCat and then notifying the adapter redraws the highlighted
					// category.
					selCat[0] = position;
					((BaseAdapter) _lvCats.getAdapter()).notifyDataSetChanged();
					String group = (String) groups.get(position);
					_prefs.edit().putString("last_group", group).apply();
					grpBox[0] = group;
					h.post(applyGroupRunnable[0]);
					_lvChan.requestFocus();
				}
			});
			
			_lvCats.setOnItemSelectedListener(new WordCategorySelectedListener(this, selCat, _lvCats));
			
			// D-pad: Cats
			_lvCats.setOnKeyListener((v, keyCode, event) -> {
				// Only key-down events are handled. Center or enter goes through performItemClick
				// into the item click listener, and right moves focus to the channel list.
				if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
					int pos = _lvCats.getSelectedItemPosition();
					if (pos >= 0) _lvCats.performItemClick(_lvCats.getSelectedView(), pos, pos);
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					_lvChan.requestFocus();
					return true;
				}
				return false;
			});
			
			_lvChan.setOnItemSelectedListener(new WordChannelSelectedListener(this, selChan, _lvChan));
			
			// D-pad: Channels
			_lvChan.setOnKeyListener((v, keyCode, event) -> {
				// Mirrors the category keys: center or enter clicks the selected channel, and left
				// returns focus to the categories.
				if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
					int pos = _lvChan.getSelectedItemPosition();
					if (pos >= 0) _lvChan.performItemClick(_lvChan.getSelectedView(), pos, pos);
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					_lvCats.requestFocus();
					return true;
				}
				return false;
			});
			
			// Focus redraw
			View.OnFocusChangeListener fc = (v, hasFocus) -> {
				// Rows of a list are rebound whenever that list gains or loses focus.
				if (v == _lvCats && _lvCats.getAdapter() != null) {
					((BaseAdapter) _lvCats.getAdapter()).notifyDataSetChanged();
				}
				if (v == _lvChan && _lvChan.getAdapter() != null) {
					((BaseAdapter) _lvChan.getAdapter()).notifyDataSetChanged();
				}
			};
			_lvCats.setOnFocusChangeListener(fc);
			_lvChan.setOnFocusChangeListener(fc);
			
			// Initial selection
			if (!groups.isEmpty()) {
				// With no groups nothing is posted. Otherwise the restored group is highlighted,
				// scrolled to and built as if it had been clicked.
				selCat[0] = lastGi;
				((BaseAdapter) _lvCats.getAdapter()).notifyDataSetChanged();
				grpBox[0] = (String) groups.get(lastGi);
				h.post(applyGroupRunnable[0]);
				_lvCats.setSelection(lastGi);
				_lvCats.requestFocus();
			}
			
			// Hidden after the listeners and the first group post are in place; the posted group
			// build may still be pending.
			_hideLoading.run();
		});
	}
}
