/*
 * Rebuilds the channel ListView for the group named in fillGroup[0] each time it runs. It records
 * that group in currentGroupRef and copies the group's channels out of channelsByGroup. It
 * restores the saved selection from SharedPreferences under the key that keyForGroup returns. It
 * then installs an anonymous adapter that draws each channel as a card with a logo, a name and a
 * description. Logos are downloaded on the background executor and applied through the UI
 * executor, and the selected index lives in the shared chanSel array.
 */
package com.jalvenex.tvplayer;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

class KatagoriChannelFiller implements Runnable {
    KatagoriChannelFiller(KatagoriM3uParser parser, ListView lvChan, String[] fillGroup, AtomicReference currentGroupRef, LinkedHashMap channelsByGroup, SharedPreferences prefs, Function keyForGroup, int[] chanSel, AdapterView.OnItemClickListener playClick, float density, Executor exec, Executor uiExec, float cornerRadius) {
        this.parser = parser;
        this._lvChan = lvChan;
        this._fillGroup = fillGroup;
        this.currentGroupRef = currentGroupRef;
        this._channelsByGroup = channelsByGroup;
        this._prefs = prefs;
        this._keyForGroup = keyForGroup;
        this.chanSel = chanSel;
        this.playClick = playClick;
        this.density = density;
        this._exec = exec;
        this._uiExec = uiExec;
        this.cornerRadius = cornerRadius;
    }
    public void run() {
        // Nothing happens once the activity is finishing or when no list view was supplied. A
        // null, empty or blank group name also ends the run before any state changes.
        if (!parser.owner.activity.isFinishing() && _lvChan != null) {
            String group = _fillGroup[0];
            if (group == null || group.trim().isEmpty()) {
                return;
            }
            currentGroupRef.set(group);
            ArrayList<Map<String, String>> chansNow;
            ArrayList current = (ArrayList) _channelsByGroup.get(group);
            // The adapter works on a copy, so later changes to the map's list do not alter the
            // rows it reports. A missing group yields an empty list.
            chansNow = (current == null) ? new ArrayList() : new ArrayList(current);
            int saved = _prefs.getInt((String) _keyForGroup.apply(group), -1);
            // A saved index is kept only if it still lies inside the list. With 5 channels, a
            // saved 7 or a missing key (-1) falls back to 0, and with no channels the selection
            // becomes -1.
            chanSel[0] = (saved >= 0 && saved < chansNow.size()) ? saved : (chansNow.isEmpty() ? -1 : 0);
            BaseAdapter adapter = new BaseAdapter() {
                public int getCount() {
                    return chansNow.size();
                }
                public Object getItem(int pos) {
                    return (pos >= 0 && pos < chansNow.size()) ? chansNow.get(pos) : null;
                }
                public long getItemId(int pos) {
                    return pos;
                }
                public View getView(int pos, View convert, ViewGroup parentx) {
                    // Positions out of range are clamped to the last item. For example, with 3
                    // channels, position 5 draws channel 2.
                    int safePos = (pos >= 0 && pos < chansNow.size()) ? pos : Math.max(0, chansNow.size() - 1);
                    LinearLayout card;
                    if (convert instanceof LinearLayout) {
                        card = (LinearLayout) convert;
                    } else {
                        card = new LinearLayout(parser.owner.activity);
                    }
                    card.setOrientation(LinearLayout.VERTICAL);
                    int outerMargin = (int) (6 * density);
                    card.setPadding(outerMargin, outerMargin, outerMargin, outerMargin);
                    card.setBackgroundColor(0x00000000);
                    LinearLayout panel;
                    // A new card gets its single panel child here. A recycled card keeps its panel
                    // but clears it, because the line content is rebuilt on every call.
                    if (card.getChildCount() == 0) {
                        panel = new LinearLayout(parser.owner.activity);
                        panel.setOrientation(LinearLayout.VERTICAL);
                        card.addView(panel, new LinearLayout.LayoutParams(-1, -2));
                    } else {
                        panel = (LinearLayout) card.getChildAt(0);
                        panel.removeAllViews();
                    }
                    boolean selected = (safePos == chanSel[0]);
                    boolean focused = parentx.hasFocus();
                    // The stroke rule matches the category rows: selected cards get a thicker
                    // white border, thicker still while the list has focus.
                    int stroke = (selected ? ((int) (focused ? 3 * density : 2 * density)) : ((int) (1 * density)));
                    int strokeColor = (selected ? 0xFFFFFFFF : 0x22FFFFFF);
                    panel.setBackground(new android.graphics.drawable.GradientDrawable() {
                                {
                                    setCornerRadius(cornerRadius);
                                    setColor(0xFF1B2127);
                                    setStroke(stroke, strokeColor);
                                }
                            });
                    // Each channel is a map whose logo, name and desc entries fill the card. The
                    // cast expects the stored maps to be HashMaps.
                    HashMap<String, String> ch = (HashMap<String, String>) chansNow.get(safePos);
                    LinearLayout line1 = new LinearLayout(parser.owner.activity);
                    line1.setOrientation(LinearLayout.HORIZONTAL);
                    line1.setGravity(Gravity.CENTER_VERTICAL);
                    line1.setPadding((int) (10 * density), (int) (8 * density), (int) (10 * density), (int) (8 * density));
                    android.widget.ImageView logo = new android.widget.ImageView(parser.owner.activity);
                    int logoSize = (int) (34 * density);
                    LinearLayout.LayoutParams lpLogo = new LinearLayout.LayoutParams(logoSize, logoSize);
                    lpLogo.rightMargin = (int) (10 * density);
                    logo.setLayoutParams(lpLogo);
                    logo.setImageDrawable(null);
                    String logoUrl = ch.get("logo");
                    // Only values starting with http trigger a download; anything else leaves the
                    // logo empty.
                    if (logoUrl != null && logoUrl.startsWith("http")) {
                        // Fetch the logo off the UI thread, then post the bitmap back
                        _exec.execute(() -> {
                            HttpURLConnection con = null;
                            try {
                                con = (HttpURLConnection) new java.net.URL(logoUrl).openConnection();
                                con.setConnectTimeout(8000);
                                con.setReadTimeout(8000);
                                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
                                java.io.InputStream is = con.getInputStream();
                                android.graphics.Bitmap bmp = BitmapFactory.decodeStream(is);
                                is.close();
                                con.disconnect();
                                _uiExec.execute(() -> {
                                    if (logo != null) logo.setImageBitmap(bmp);
                                });
                            } catch (Throwable ignored) {
                            } finally {
                                // Any failure, including an 8-second connect or read timeout, is
                                // swallowed and leaves the logo empty. The disconnect here also
                                // covers paths that never reach the earlier one.
                                if (con != null) con.disconnect();
                        }
                    });
                    }
                    LinearLayout meta = new LinearLayout(parser.owner.activity);
                    meta.setOrientation(LinearLayout.VERTICAL);
                    TextView title = new TextView(parser.owner.activity);
                    title.setText(ch.get("name"));
                    title.setTextColor(0xFFFFFFFF);
                    title.setTextSize(16);
                    title.setTypeface(null, android.graphics.Typeface.BOLD);
                    TextView sub = new TextView(parser.owner.activity);
                    String subText = (String) ch.get("desc");
                    // A missing or blank description shows a fixed fallback text instead.
                    sub.setText((subText != null && subText.trim().length() != 0) ? subText : "Canlı yayın");
                    sub.setTextColor(0xFFB0B4F8);
                    sub.setTextSize(13);
                    meta.addView(title);
                    meta.addView(sub);
                    line1.removeAllViews();
                    line1.addView(logo);
                    line1.addView(meta, new LinearLayout.LayoutParams(-1, -2, 1f));
                    panel.addView(line1);
                    return card;
                }
            };
            _lvChan.setAdapter(adapter);
            // Clicks go to the supplied playClick listener. setItemsCanFocus(false) keeps focus on
            // the rows rather than on their child views.
            _lvChan.setOnItemClickListener(playClick);
            _lvChan.setItemsCanFocus(false);
            // The list is scrolled to the restored selection only when the group has channels.
            if (!chansNow.isEmpty()) {
                if (chanSel[0] < 0) chanSel[0] = 0;
                _lvChan.setSelection(chanSel[0]);
            }
        }
    }
    private final KatagoriM3uParser parser;
    private final ListView _lvChan;
    /**
     * This is read at each run rather than at construction, so updating index 0 changes what the
     * next run shows.
     */
    private final String[] _fillGroup;
    private final AtomicReference currentGroupRef;
    private final LinkedHashMap _channelsByGroup;
    private final SharedPreferences _prefs;
    private final Function _keyForGroup;
    /**
     * Shared one-element selection index, where -1 means no channel is selected.
     */
    private final int[] chanSel;
    private final AdapterView.OnItemClickListener playClick;
    private final float density;
    private final Executor _exec;
    private final Executor _uiExec;
    private final float cornerRadius;
}
