/*
 * Builds a rounded-rectangle GradientDrawable with the given fill colour and corner radius. A
 * border is added only when the stroke width is positive, so a width of 0 gives a borderless card.
 */
package com.jalvenex.tvplayer;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

final class KatagoriCardBackground {
    final KatagoriM3uParser parser;

    KatagoriCardBackground(KatagoriM3uParser parser) {
        this.parser = parser;
    }

    Drawable card(int fill, int stroke, int sw, float radius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(radius);
        gd.setColor(fill);
        if (sw > 0) {
            gd.setStroke(sw, stroke);
        }
        return gd;
    }
}
