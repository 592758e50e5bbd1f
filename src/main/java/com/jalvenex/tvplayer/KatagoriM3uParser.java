/*
 * Parses M3U playlist lines into channel groups, then builds a two-pane TV browser from them.
 * run() walks the lines once. It carries the group, name, logo and per-channel HTTP options
 * forward from #EXTINF, #EXTVLCOPT and #EXTGRP lines until an http(s) URL line turns them into a
 * channel map in channelsByGroup. All view work is then handed to uiExec: the grid and scroll
 * views are hidden, the category and channel lists are styled and given click, key, selection and
 * focus listeners, and the group last opened according to prefs is opened again. Choosing a
 * channel stores its position in prefs and starts playerActivity with a JSON window of up to 700
 * neighbouring channels.
 */
package com.jalvenex.tvplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
 * Keeps every view and setting it needs as fields, so run() takes no arguments and can be passed
 * wherever a Runnable is accepted.
 */
class KatagoriM3uParser implements Runnable {
    final KatagoriPlaylistLoader owner;
    /**
     * Maps a group name to an ArrayList of channel HashMaps. run() clears and refills it in
     * first-seen order; the channel click listener and the filler read it later.
     */
    private final LinkedHashMap channelsByGroup;
    private final Executor uiExec;
    private final TextView pickerTitle;
    /**
     * Holds the header text that the UI block copies into title and, when present, pickerTitle.
     */
    private final AtomicReference selectedHeader;
    private final TextView title;
    private final GridLayout grid;
    private final ScrollView scroll;
    private final View twoPane;
    private final float density;
    private final ListView categoryList;
    private final ListView channelList;
    private final SharedPreferences prefs;
    /**
     * Turns a group name into the prefs key under which the last clicked channel index of that
     * group is stored.
     */
    private final Function keyForGroup;
    private final Class playerActivity;
    private final Runnable hideLoading;
    private final Executor exec;
    /**
     * Raw playlist lines; null entries are accepted and treated as blank lines.
     */
    final List<String> lines;

    KatagoriM3uParser(KatagoriPlaylistLoader owner, List lines, LinkedHashMap channelsByGroup,
            Executor uiExec, TextView pickerTitle, AtomicReference selectedHeader, TextView title, GridLayout grid,
            ScrollView scroll, View twoPane, float density, ListView categoryList, ListView channelList,
            SharedPreferences prefs, Function keyForGroup, Class playerActivity, Runnable hideLoading,
            Executor exec) {
        this.owner = owner;
        this.channelsByGroup = channelsByGroup;
        this.uiExec = uiExec;
        this.pickerTitle = pickerTitle;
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
        this.hideLoading = hideLoading;
        this.exec = exec;
        this.lines = lines;
    }

    @Override
    public void run() {
        int groupIdx;
        int commaIdx;

        // Clearing first means a repeated run never mixes channels from an earlier playlist into
        // the map.
        channelsByGroup.clear();
        // The insertion order of this map fixes the order of the category list, so groups appear
        // in the order the playlist first names them.
        LinkedHashMap<String, Integer> groupCounts = new LinkedHashMap<>();
        // Group state carries over from entry to entry: a channel whose #EXTINF has no group-title
        // stays in the last group seen, and channels before any group land in this default.
        String currentGroup = "Tüm kanallar";

        String channelName = null;
        String tvgLogo = null;
        // Header options from #EXTVLCOPT lines. They are cleared at each #EXTINF, so they only
        // take effect when they sit between an #EXTINF and its URL.
        String nextExtvlcUserAgent = null;
        String nextExtvlcReferer = null;

        for (int i = 0; i < this.lines.size(); i++) {
            String line = this.lines.get(i);

            if (line == null) {
                line = "";
            }

            line = line.trim();

            if (line.length() == 0) {
                continue;
            }

            if (line.startsWith("#EXTINF")) {

                nextExtvlcUserAgent = null;
                nextExtvlcReferer = null;

                // The lowercased copy lets attributes such as Group-Title= or TVG-LOGO= match in
                // any letter case.
                String lower = line.replace('İ', 'I').toLowerCase(Locale.US);
                groupIdx = lower.indexOf("group-title=");
                // 12 is the length of "group-title="; the check makes sure at least one character
                // follows the '='.
                if (groupIdx >= 0 && groupIdx + 12 < line.length()) {
                    char q = line.charAt(groupIdx + 12);
                    if (q == '\"' || q == '\'') {
                        int end = line.indexOf(q, groupIdx + 13);
                        // indexOf from groupIdx+13 returns either -1 or a larger index, so this
                        // only tests that a closing quote exists; without one the previous group
                        // is kept. An empty quoted value gives an empty group, which later becomes
                        // "Diğer".
                        if (end > groupIdx + 12) {
                            currentGroup = line.substring(groupIdx + 13, end).trim();
                        }
                    } else {
                        // An unquoted value runs to the next comma or to the end of the line, so
                        // for group-title=News,CNN the group is "News".
                        commaIdx = line.indexOf(',', groupIdx + 12);
                        if (commaIdx < 0) {
                            commaIdx = line.length();
                        }
                        currentGroup = line.substring(groupIdx + 12, commaIdx).trim();
                    }
                }

                tvgLogo = null;
                // groupIdx is reused here as the tvg-logo position; 9 is the length of
                // "tvg-logo=". Indices found in the lowercased copy are used on the original line,
                // which holds because 'İ', the one letter whose lowercase is longer, is made 'I'
                // first.
                groupIdx = lower.indexOf("tvg-logo=");
                if (groupIdx >= 0 && groupIdx + 9 < line.length()) {
                    char q = line.charAt(groupIdx + 9);
                    if (q == '\"' || q == '\'') {
                        commaIdx = line.indexOf(q, groupIdx + 10);
                        if (commaIdx > groupIdx + 9) {
                            tvgLogo = line.substring(groupIdx + 10, commaIdx).trim();
                        }
                    } else {
                        commaIdx = line.indexOf(',', groupIdx + 9);
                        if (commaIdx < 0) {
                            commaIdx = line.length();
                        }
                        tvgLogo = line.substring(groupIdx + 9, commaIdx).trim();
                    }
                }

                // Kanal adı son virgülden sonra gelir
                channelName = null;
                // The name is the text after the last comma, so a name containing commas keeps
                // only its tail: for ...,News, Sport the name is "Sport". A trailing comma leaves
                // the name null, and the channel is shown as "Kanal".
                groupIdx = line.lastIndexOf(',');
                if (groupIdx >= 0 && groupIdx < line.length() - 1) {
                    channelName = line.substring(groupIdx + 1).trim();
                }

                continue;
            }

            // The uppercased copy makes the #EXTVLCOPT prefix match in any letter case, while the
            // key itself is cut from the original line using the fixed prefix length.
            String upperTrim = line.toUpperCase(Locale.ROOT);

            if (upperTrim.startsWith("#EXTVLCOPT:")) {
                // commaIdx here holds the first '=' position, and the key lies between the prefix
                // and it. For #EXTVLCOPT:http-user-agent=VLC the key is http-user-agent and the
                // value is VLC; other option keys are ignored.
                commaIdx = line.indexOf('=');
                if (commaIdx > 0) {
                    String optKey = line.substring("#EXTVLCOPT:".length(), commaIdx).trim()
                            .toLowerCase(Locale.ROOT);
                    String optVal = line.substring(commaIdx + 1).trim();
                    if ("http-user-agent".equals(optKey)) {
                        nextExtvlcUserAgent = optVal;
                    } else if ("http-referrer".equals(optKey) || "http-referer".equals(optKey)) {
                        nextExtvlcReferer = optVal;
                    }
                }
                continue;
            }

            // #EXTGRP sets the group for the following channels only when its value is non-empty.
            // The group then stays until another group-title or #EXTGRP replaces it.
            if (line.startsWith("#EXTGRP:")) {
                String grp = line.substring("#EXTGRP:".length()).trim();
                if (grp.length() > 0) {
                    currentGroup = grp;
                }
                continue;
            }

            if (line.startsWith("http://") || line.startsWith("https://")) {

                // Gruba göre kanalları ayır
                String cleanGroup = currentGroup.replaceAll("^[\"']+|[\"']+$", "").replace("\ufeff", "").trim();
                if (cleanGroup.length() == 0) {
                    cleanGroup = "Diğer";
                }

                ArrayList channelItems = (ArrayList) channelsByGroup.get(cleanGroup);
                if (channelItems == null) {
                    channelItems = new ArrayList();
                    channelsByGroup.put(cleanGroup, channelItems);
                }
                HashMap hashMap = new HashMap();

                hashMap.put("name", channelName != null ? channelName : "Kanal");
                hashMap.put("logo", tvgLogo != null ? tvgLogo : "");

                hashMap.put("desc", "");
                hashMap.put("url", line);

                // Kaynağa ilişkin metadata
                hashMap.put("userAgent", nextExtvlcUserAgent == null ? "" : nextExtvlcUserAgent);
                // The user agent is stored under both key spellings; the click listener below
                // reads "userAgent".
                hashMap.put("useragent", nextExtvlcUserAgent == null ? "" : nextExtvlcUserAgent);
                hashMap.put("referer", nextExtvlcReferer == null ? "" : nextExtvlcReferer);

                channelItems.add(hashMap);
                Integer count = groupCounts.get(cleanGroup);
                groupCounts.put(cleanGroup, (count != null ? count.intValue() : 0) + 1);

                // Sonraki kanal için bilgileri sıfırla
                channelName = null;
                tvgLogo = null;
                nextExtvlcUserAgent = null;
                nextExtvlcReferer = null;
            }
        }
        // Android views may only be changed on their UI thread, so all view work is handed to
        // uiExec once parsing has finished filling groupCounts and channelsByGroup.
        uiExec.execute(() -> {
            if (pickerTitle != null)
                pickerTitle.setText((CharSequence) selectedHeader.get());

            title.setText((CharSequence) selectedHeader.get());

            // Herşeyi İki Sütunlu düzene boğalım
            grid.setVisibility(View.GONE);
            scroll.setVisibility(View.GONE);
            twoPane.setVisibility(View.VISIBLE);

            // Kart görünümü
            KatagoriCardBackground uiFactory = new KatagoriCardBackground(this);
            // Corner radius in pixels: 14dp times the density, for example 42 px at density 3.
            float r = 14f * density;

            // Kategori listesi
            categoryList.setClipToPadding(false);
            categoryList.setPadding((int) (12 * density), (int) (12 * density), (int) (12 * density),
                    (int) (12 * density));
            categoryList.setBackground(uiFactory.card(0xFF151B20, 0, 0, r));
            categoryList.setSelector(new ColorDrawable(Color.TRANSPARENT));
            categoryList.setDrawSelectorOnTop(false);

            // Kanal listesi
            channelList.setClipToPadding(false);
            channelList.setPadding((int) (16 * density), (int) (12 * density), (int) (16 * density),
                    (int) (12 * density));
            channelList.setBackground(uiFactory.card(0xFF13181D, 0, 0, r));
            channelList.setSelector(new ColorDrawable(Color.TRANSPARENT));
            channelList.setDrawSelectorOnTop(false);

            // Kategori adları
            ArrayList<String> categoryItems = new ArrayList<>();
            // The category names come from groupCounts, which holds exactly the groups that
            // received at least one URL.
            for (Map.Entry<String, Integer> entry : groupCounts.entrySet()) {
                categoryItems.add(entry.getKey());
            }

            // One-element arrays let the lambdas and helper listeners share and change the
            // selected positions; -1 means nothing is selected.
            int selectedGroupIndex[] = { -1 };
            int selectedChannelIndex[] = { -1 };

            // Son açılan kategoriyi hatırla
            String lastGroup = prefs.getString("last_group", "");
            // If the saved group does not exist in this playlist, the first category at index 0 is
            // opened instead.
            int enterGroupIndex = 0;
            if (lastGroup != null && lastGroup.length() > 0) {
                for (int i = 0; i < categoryItems.size(); i++) {
                    if (lastGroup.equals(categoryItems.get(i))) {
                        enterGroupIndex = i;
                        break;
                    }
                }
            }

            // Kategori ikonu: logo, yoksa canlı TV ikonu, o da yoksa sistem ikonu
            int logoRes = owner.activity.getResources().getIdentifier("logo", "drawable",
                    owner.activity.getPackageName());
            int liveTvRes = owner.activity.getResources().getIdentifier("icon_live_tv_round", "drawable",
                    owner.activity.getPackageName());
            final int missingLogo = logoRes != 0 ? logoRes
                    : liveTvRes != 0 ? liveTvRes : android.R.drawable.ic_menu_slideshow;

            // Kategori satırı
            categoryList.setAdapter(new KatagoriCategoryAdapter(this, categoryItems, density, missingLogo,
                    selectedGroupIndex, uiFactory, r));

            // Group whose channels the click listener serves, handed to the filler as well. It
            // starts as "", which is never a group key, so a click before any group is set finds
            // no list and returns.
            final AtomicReference<String> selectedGroupRef = new AtomicReference<>("");

            AdapterView.OnItemClickListener channelClickListener =
                    (AdapterView<?> adapterView, View view, int index, long id) -> {
                        String group = selectedGroupRef.get();
                        ArrayList list = (ArrayList) channelsByGroup.get(group);
                        // Works on a copy, so the window and JSON built below don't change if the
                        // shared list in the map changes later.
                        ArrayList selectedList = list == null ? new ArrayList() : new ArrayList(list);

                        if (index < 0 || index >= selectedList.size()) {
                            return;
                        }
                        HashMap clickedItem = (HashMap) selectedList.get(index);

                        String groupKey = group == null ? "" : group;
                        // Remembers both the group and the clicked position within it, under the
                        // per-group key from keyForGroup.
                        prefs.edit().putString("last_group", groupKey)
                                .putInt((String) keyForGroup.apply(groupKey), index).apply();

                        int offset = index;

                        // Büyük listelerde yalnızca seçili kanalın çevresindeki 700 kanal gönderilir.
                        int startIndex = 0;
                        int endIndex = selectedList.size();
                        // With more than 700 channels only a window of 700 is sent to the player.
                        // Example: 1000 items, index 100 gives start 0, end 700 and offset 100;
                        // index 900 gives start 550, end 1000, and that shorter window is moved
                        // back to start 300, so the offset is 600.
                        if (selectedList.size() > 700) {
                            int halfWindow = 350;
                            int window = 700;
                            startIndex = Math.max(0, index - halfWindow);
                            endIndex = Math.min(selectedList.size(), startIndex + window);

                            // The shift only happens when the window runs past the end of the
                            // list. Because the list has more than 700 items, endIndex - 700 is
                            // never negative.
                            if ((endIndex - startIndex) < window) {
                                startIndex = endIndex - window;
                            }
                            offset = index - startIndex;
                        }

                        // server_number is the clicked channel's position inside the sent window,
                        // not its position in the whole group.
                        int selectedServerNumber = offset;
                        JSONArray jsonArray = new JSONArray();

                        for (int i = startIndex; i < endIndex; i++) {
                            HashMap item = (HashMap) selectedList.get(i);
                            JSONObject jsonObject = new JSONObject();

                            // JSONObject.put declares the checked JSONException; if a field fails,
                            // the rest of that object is skipped and the partly filled object is
                            // still added.
                            try {
                                jsonObject.put("name", item.get("name"));
                                jsonObject.put("url", item.get("url"));
                                jsonObject.put("logo",
                                        item.get("logo") == null ? "" : item.get("logo"));
                                jsonObject.put("desc",
                                        item.get("desc") == null ? "" : item.get("desc"));
                                jsonObject.put("userAgent",
                                        item.get("userAgent") == null ? "" : item.get("userAgent"));
                                jsonObject.put("referer",
                                        item.get("referer") == null ? "" : item.get("referer"));
                                jsonObject.put("type", "exo");
                            } catch (Exception ignored) {
                            }

                            jsonArray.put(jsonObject);

                        }

                        final String videoUrl = (String) clickedItem.get("url");
                        String videoTitle = clickedItem.get("name") == null ? "Kanal"
                                : (String) clickedItem.get("name");

                        // A blank URL shows a short toast instead of starting the player.
                        if (videoUrl != null && videoUrl.trim().length() != 0) {
                            String requestUserAgent;
                            // Items built by run() store an empty string, not null, for a missing
                            // option, so for them this fallback agent is not used and the blank
                            // test below decides.
                            if (clickedItem.get("userAgent") != null) {
                                requestUserAgent = (String) clickedItem.get("userAgent");
                            } else {
                                requestUserAgent = "Mozilla/5.0 (Android)";

                            }

                            String requestReferer = clickedItem.get("referer") != null
                                    ? (String) clickedItem.get("referer")
                                    : "";
                            String requestOrigin = clickedItem.get("origin") != null
                                    ? (String) clickedItem.get("origin")
                                    : "";
                            String requestCookie = clickedItem.get("cookie") != null
                                    ? (String) clickedItem.get("cookie")
                                    : "";

                            // When the URL contains the given host fragment and the agent is
                            // blank, a fixed agent string is sent in its place.
                            String playerUserAgent = (videoUrl.contains("workers.dev")
                                    && (requestUserAgent == null
                                            || requestUserAgent.trim().length() == 0))
                                                    ? "hpgdisco"
                                                    : requestUserAgent;
                            String streamType = "exo";

                            Intent intent = new Intent(owner.activity, playerActivity);
                            intent.putExtra("url", videoUrl);
                            intent.putExtra("title", videoTitle);
                            intent.putExtra("useragent", playerUserAgent);
                            intent.putExtra("referer", requestReferer);
                            intent.putExtra("origin", requestOrigin);
                            intent.putExtra("cookie", requestCookie);
                            intent.putExtra("type", streamType);

                            // Besides the clicked item's own fields, the player receives the whole
                            // window as JSON together with the clicked item's index in it.
                            intent.putExtra("json", jsonArray.toString());
                            intent.putExtra("server_number", selectedServerNumber);

                            owner.activity.startActivity(intent);
                            return;
                        }

                        Toast.makeText(owner.activity.getApplicationContext(), "URL yok",
                                Toast.LENGTH_SHORT).show();
                    };

            // Kategori seçmesinde, kanal listesini güncelleycek işlem.
            final Handler uiHandler = new Handler();
            final Runnable[] run = new Runnable[1];
            final String[] selectedGroupName = new String[1];
            // The filler reads the group to show from selectedGroupName, so that slot must be set
            // before each post of run[0].
            run[0] = new KatagoriChannelFiller(this, channelList, selectedGroupName, selectedGroupRef,
                    channelsByGroup, prefs, keyForGroup, selectedChannelIndex, channelClickListener, density, exec,
                    uiExec, r);

            categoryList
                    .setOnItemClickListener((AdapterView<?> adapterView, View view, int index, long id) -> {
                        if (index < 0 || index >= categoryItems.size()) {
                            return;
                        }
                        // Storing the index and notifying the adapter redraws the category rows
                        // with the new highlight.
                        selectedGroupIndex[0] = index;
                        ((BaseAdapter) categoryList.getAdapter()).notifyDataSetChanged();

                        // Kategoriyi hatırla
                        String selectedGroup = categoryItems.get(index);
                        prefs.edit().putString("last_group", selectedGroup).apply();
                        selectedGroupName[0] = selectedGroup;

                        // Seçilen grubun kanallarını listele
                        uiHandler.post(run[0]);
                        // Focus moves to the channel pane so a remote can pick a channel right
                        // away.
                        channelList.requestFocus();
                    });

            categoryList.setOnItemSelectedListener(
                    new KatagoriCategorySelectedListener(this, selectedGroupIndex, categoryList));

            // Kategoride OK / sağ ok tuşu
            categoryList.setOnKeyListener((v, keyCode, event) -> {
                // Only key-down is handled, so each press acts once and key-up events fall
                // through.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Ok: seçili kategoriyi başlat
                    int pos = categoryList.getSelectedItemPosition();
                    if (pos >= 0) {
                        // performItemClick runs the category click listener above for the
                        // highlighted row, so OK behaves like a touch.
                        categoryList.performItemClick(categoryList.getSelectedView(), pos, pos);
                    }
                    return true;
                }
                // Right moves focus to the channel pane; returning true consumes the key.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    channelList.requestFocus();
                    return true;
                }
                return false;
            });

            channelList.setOnItemSelectedListener(
                    new KatagoriChannelSelectedListener(this, selectedChannelIndex, channelList));

            // Kanal listesinde OK / sol ok tuşu
            channelList.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    int pos = channelList.getSelectedItemPosition();
                    if (pos >= 0) {
                        // OK on a highlighted channel goes through channelClickListener, which
                        // starts the player.
                        channelList.performItemClick(channelList.getSelectedView(), pos, pos);
                    }
                    return true;
                }
                // Left goes back to the category pane.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    categoryList.requestFocus();
                    return true;
                }
                return false;
            });

            // Redraws the rows of whichever list gained or lost focus, so their look can follow
            // the focus state.
            View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
                if (v == categoryList && categoryList.getAdapter() != null) {
                    ((BaseAdapter) categoryList.getAdapter()).notifyDataSetChanged();
                }
                if (v == channelList && channelList.getAdapter() != null) {
                    ((BaseAdapter) channelList.getAdapter()).notifyDataSetChanged();
                }
            };
            categoryList.setOnFocusChangeListener(focusListener);
            channelList.setOnFocusChangeListener(focusListener);

            // Son açılan kategoriyi seç ve kanallarını listele
            if (!categoryItems.isEmpty()) {
                selectedGroupIndex[0] = enterGroupIndex;
                ((BaseAdapter) categoryList.getAdapter()).notifyDataSetChanged();
                selectedGroupName[0] = categoryItems.get(enterGroupIndex);
                uiHandler.post(run[0]);
                // Scrolls to and highlights the restored category, in step with
                // selectedGroupIndex.
                categoryList.setSelection(enterGroupIndex);
                categoryList.requestFocus();
            }

            // Runs last, after the adapters and listeners are in place.
            hideLoading.run();
        });

    }
}
