/*
 * Feeds category names into a list as horizontal rows, each a tinted icon beside a one-line,
 * ellipsized label. A LinearLayout passed back by the list is reused, and its child views are
 * built only the first time. The row at the index in slot 0 of the shared catSelection array gets
 * a bright, thicker border and brighter text. That border is thicker still while the list holds
 * focus.
 */
package com.jalvenex.tvplayer;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class WordCategoryAdapter extends BaseAdapter {
    final WordM3uParser parser;
    private final ArrayList catNames;
    private final float density;
    private final int tvIcon;
    private final int[] catSelection;
    private final CardHelper bg;
    private final float radius;

    WordCategoryAdapter(WordM3uParser parser, ArrayList catNames, float density, int tvIcon, int[] catSelection, CardHelper bg, float radius) {
        this.parser = parser;
        this.catNames = catNames;
        this.density = density;
        this.tvIcon = tvIcon;
        this.catSelection = catSelection;
        this.bg = bg;
        this.radius = radius;
    }

    @Override
    public int getCount() {
        return catNames.size();
    }

    @Override
    public Object getItem(int pos) {
        return catNames.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View cv, ViewGroup parent) {
        LinearLayout row;
        if (cv instanceof LinearLayout) {
            row = (LinearLayout) cv;
        } else {
            row = new LinearLayout(parser.activity);
        }

        row.setOrientation(LinearLayout.HORIZONTAL);
        // Sizes are dp times density; at density 2, 12 dp of padding is 24 px.
        int pad = (int) (12 * density);
        row.setPadding(pad, pad, pad, pad);

        TextView tv;
        ImageView icon;
        // A reused row already holds the icon at index 0 and the text at index 1, so only a fresh
        // row builds them.
        if (row.getChildCount() == 0) {
            icon = new ImageView(parser.activity);
            int s = (int) (22 * density);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(s, s);
            p.rightMargin = (int) (10 * density);
            icon.setLayoutParams(p);
            icon.setImageResource(tvIcon);
            icon.setColorFilter(0xFFE8EDF5);

            tv = new TextView(parser.activity);
            tv.setTextSize(18);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);

            row.addView(icon);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; weight 1 lets the label fill the width
            // left after the icon.
            LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(-1, -2, 1);
            row.addView(tv, p2);
        } else {
            icon = (ImageView) row.getChildAt(0);
            tv = (TextView) row.getChildAt(1);
        }

        tv.setText((CharSequence) catNames.get(pos));
        // Rows take neither focus nor clicks, so both stay with the ListView and its listeners.
        row.setFocusable(false);
        row.setClickable(false);

        boolean sel = pos == catSelection[0];
        boolean self = parent.hasFocus();
        // At density 2, a selected row is 6 px with list focus and 4 px without; every other row
        // is 2 px.
        int strokePx = sel ? (int) ((self ? 3 : 2) * density) : (int) (1 * density);
        int strokeColor = sel ? 0xFFFFFFFF : 0x22FFFFFF;
        row.setBackground(bg.card(0x1A222A31, strokeColor, strokePx, radius));
        tv.setTextColor(sel ? 0xFFFFFFFF : 0xFFE0E3E7);
        return row;
    }
}
