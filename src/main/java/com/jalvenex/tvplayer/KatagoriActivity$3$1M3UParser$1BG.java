package com.jalvenex.tvplayer;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

final class KatagoriActivity$3$1M3UParser$1BG {
    final KatagoriActivity$3$1M3UParser parser;

    KatagoriActivity$3$1M3UParser$1BG(KatagoriActivity$3$1M3UParser parser) {
        this.parser = parser;
    }

    /**
     * Builds a new rounded drawable on each call. A stroke width of zero or less draws no border.
     */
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
