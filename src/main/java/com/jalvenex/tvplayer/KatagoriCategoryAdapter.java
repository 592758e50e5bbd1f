/*
 * Feeds a ListView of category names and draws each one as a horizontal row with a tinted icon and
 * a single-line label on a card background. The selected index comes from the shared one-element
 * array catSel. The adapter reads catSel[0] but never writes it, so a change to it shows only
 * after the list redraws its rows.
 */
package com.jalvenex.tvplayer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;

class KatagoriCategoryAdapter extends BaseAdapter {
    KatagoriCategoryAdapter(KatagoriM3uParser parser, ArrayList categories, float density, int tvIcon, int[] sel, KatagoriCardBackground background, float radius) {
        this.parser = parser;
        this.catNames = categories;
        this.density = density;
        this.TV_ICON = tvIcon;
        this.catSel = sel;
        this.bg = background;
        this.cornerRadius = radius;
    }
    @Override
    public int getCount() { return catNames.size(); }
    @Override
    public Object getItem(int index) { return catNames.get(index); }
    @Override
    public long getItemId(int index) { return index; }
    @Override
    public View getView(int index, View convert, ViewGroup parent) {
        // A recycled row is reused only if it is a LinearLayout. Otherwise a new row is built with
        // the parser owner's activity as its context.
        LinearLayout row = (convert instanceof LinearLayout) ? (LinearLayout) convert : new LinearLayout(parser.owner.activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int pad = (int) (12 * density);
        row.setPadding(pad, pad, pad, pad);
        android.widget.ImageView icon; android.widget.TextView text;
        // An empty row is new, so its icon and text children are built once here. A recycled row
        // already holds them at child positions 0 and 1.
        if (row.getChildCount() == 0) {
            icon = new android.widget.ImageView(parser.owner.activity);
            int size = (int) (22 * density);
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(size, size);
            iconLp.rightMargin = (int) (10 * density);
            icon.setLayoutParams(iconLp);
            icon.setImageResource(TV_ICON);
            icon.setColorFilter(0xFFE8EDF5);
            text = new android.widget.TextView(parser.owner.activity);
            text.setTextSize(18);
            text.setSingleLine(true);
            text.setEllipsize(android.text.TextUtils.TruncateAt.END);
            row.addView(icon);
            row.addView(text, new LinearLayout.LayoutParams(-1, -2, 1f));
        } else {
            icon = (android.widget.ImageView) row.getChildAt(0);
            text = (android.widget.TextView) row.getChildAt(1);
        }
        text.setText((CharSequence) catNames.get(index));
        // The row is made neither focusable nor clickable so that the ListView itself keeps focus
        // and handles item selection.
        row.setFocusable(false);
        row.setClickable(false);
        boolean selected = (index == catSel[0]);
        boolean focused = parent.hasFocus();
        // Stroke widths scale with density. At density 2, a selected row gets 6 px while the list
        // has focus and 4 px without it, and unselected rows get 2 px.
        int strokePx = selected ? (int) (focused ? 3 * density : 2 * density) : (int) (1 * density);
        int strokeColor = selected ? 0xFFFFFFFF : 0x22FFFFFF;
        row.setBackground(bg.card(0x1A222A31, strokeColor, strokePx, cornerRadius));
        text.setTextColor(selected ? 0xFFFFFFFF : 0xFFE0E3E7);
        return row;
    }
    private final KatagoriM3uParser parser;
    private final ArrayList catNames;
    private final float density;
    private final int TV_ICON;
    private final int[] catSel;
    private final KatagoriCardBackground bg;
    private final float cornerRadius;
}
