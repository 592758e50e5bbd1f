/*
 * Builds filled, rounded-corner GradientDrawable backgrounds with an optional outline, and holds a
 * WordM3uParser reference that card never reads.
 */
package com.jalvenex.tvplayer;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

final class CardHelper {
    CardHelper(WordM3uParser parser) {
        this.parser = parser;
    }
    Drawable card(int fillColor, int strokeColor, int strokeWidthPx, float radiusPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radiusPx);
        drawable.setColor(fillColor);
        // Widths of zero or less leave the drawable without any outline.
        if (strokeWidthPx > 0) {
            drawable.setStroke(strokeWidthPx, strokeColor);
        }
        return drawable;
    }
    final WordM3uParser parser;
}
