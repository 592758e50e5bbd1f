/*
 * Shows a group's channels as cards, each with a logo, a bold name and a description line. Each
 * channel is read as a HashMap with "logo", "name" and "desc" keys. The outer LinearLayout and its
 * card container are reused across binds, but the card's content is rebuilt on every call. Logos
 * with an http address are fetched on exec and applied through uiExec. The selected card follows
 * slot 0 of chanSelection, the index shared with ApplyGroupTask.
 */
package com.jalvenex.tvplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;

class WordChannelAdapter extends BaseAdapter {
    final ApplyGroupTask filler;
    private final ArrayList list;
    private final float density;
    private final int[] chanSelection;
    private final Executor exec;
    private final Executor uiExec;
    private final float radius;

    WordChannelAdapter(ApplyGroupTask filler, ArrayList list, float density, int[] chanSelection, Executor exec, Executor uiExec, float radius) {
        this.filler = filler;
        this.list = list;
        this.density = density;
        this.chanSelection = chanSelection;
        this.exec = exec;
        this.uiExec = uiExec;
        this.radius = radius;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int pos) {
        // An out-of-range position returns null instead of throwing.
        if (pos < 0 || pos >= list.size()) {
            return null;
        }
        return list.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int pos, View cv, ViewGroup parent) {
        int safePos = pos;
        // An out-of-range position is clamped, so 7 in a 5-item list binds row 4 and -1 binds row
        // 0.
        if (safePos < 0 || safePos >= list.size()) {
            safePos = Math.max(0, list.size() - 1);
        }

        LinearLayout root;
        if (cv instanceof LinearLayout) {
            root = (LinearLayout) cv;
        } else {
            root = new LinearLayout(filler.parser.activity);
        }

        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (6 * density);
        root.setPadding(pad, pad, pad, pad);
        // The outer layout stays transparent; its 6 dp padding spaces the cards apart.
        root.setBackgroundColor(0);

        LinearLayout sel;
        if (root.getChildCount() == 0) {
            sel = new LinearLayout(filler.parser.activity);
            sel.setOrientation(LinearLayout.VERTICAL);
            root.addView(sel, new LinearLayout.LayoutParams(-1, -2));
        } else {
            sel = (LinearLayout) root.getChildAt(0);
            // A reused card is emptied because its content is built again below on every call.
            sel.removeAllViews();
        }

        boolean selected = safePos == chanSelection[0];
        boolean focused = parent.hasFocus();
        // This is the same border rule as the category rows: at density 3, 9 px when selected with
        // focus, 6 px when selected, 3 px otherwise.
        final int strokePx = selected ? (int) ((focused ? 3 : 2) * density) : (int) (1 * density);
        final int strokeColor = selected ? 0xFFFFFFFF : 0x22FFFFFF;

        // The initializer of the anonymous subclass sets radius, fill and stroke on a new drawable
        // for each bind.
        sel.setBackground(new GradientDrawable() {
            {
                setCornerRadius(radius);
                setColor(0xFF1B2127);
                setStroke(strokePx, strokeColor);
            }
        });

        final HashMap row = (HashMap) list.get(safePos);

        final LinearLayout line = new LinearLayout(filler.parser.activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        // Keeps the logo and text vertically centred.
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding((int) (density * 10), (int) (density * 8), (int) (density * 10), (int) (density * 8));

        final ImageView iv = new ImageView(filler.parser.activity);
        int iconSize = (int) (34 * density);
        LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(iconSize, iconSize);
        ivLp.rightMargin = (int) (10 * density);
        iv.setLayoutParams(ivLp);
        iv.setImageDrawable(null);

        // Only values starting with "http" (which includes https) are fetched; any other value
        // leaves the icon empty.
        final String logoUrl = (String) row.get("logo");
        if (logoUrl != null && logoUrl.startsWith("http")) {
            // Download the logo in the background, then set it on the UI thread
            exec.execute(() -> {
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) new URL(logoUrl).openConnection();
                    // The 8-second connect and read limits stop an unreachable host from holding
                    // an exec thread indefinitely.
                    con.setConnectTimeout(8000);
                    con.setReadTimeout(8000);
                    con.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
                    InputStream is = con.getInputStream();
                    // decodeStream returns null for data it cannot decode, and the icon then stays
                    // empty.
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    is.close();
                    con.disconnect();

                    // Views may be changed only on the UI thread, so the bitmap goes through
                    // uiExec. iv belongs to this bind alone, so a reused card never shows a logo
                    // fetched for another channel.
                    uiExec.execute(() -> {
                        if (iv != null) {
                            iv.setImageBitmap(bmp);
                        }
                    });
                } catch (Throwable ignored) {
                } finally {
                    // Also closes the connection when the download fails partway.
                    if (con != null) con.disconnect();
                }
            });
        }

        LinearLayout txt = new LinearLayout(filler.parser.activity);
        txt.setOrientation(LinearLayout.VERTICAL);

        TextView name = new TextView(filler.parser.activity);
        name.setText((CharSequence) row.get("name"));
        name.setTextColor(0xFFFFFFFF);
        name.setTextSize(16);
        name.setTypeface(null, Typeface.BOLD);

        TextView desc = new TextView(filler.parser.activity);
        String d = (String) row.get("desc");
        // A missing or blank description falls back to a fixed placeholder text.
        d = (d == null || d.trim().length() == 0) ? "Canlı yayın" : d;
        desc.setText(d);
        desc.setTextColor(0xFFB0B4F8);
        desc.setTextSize(13);

        txt.addView(name);
        txt.addView(desc);

        line.removeAllViews();
        line.addView(iv);

        // Weight 1 gives the text column the width left beside the 34 dp logo.
        LinearLayout.LayoutParams txtLp = new LinearLayout.LayoutParams(-1, -2, 1);
        line.addView(txt, txtLp);
        sel.addView(line);

        return root;
    }
}
