/*
 * Builds rounded GradientDrawable card backgrounds from a fill color, a border color, a border
 * width in pixels and a corner radius; a width of 0 or less draws no border.
 */
package com.jalvenex.tvplayer;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

final class CardBuilder {
	private final M3uParser parser;
	CardBuilder(M3uParser parser){ this.parser = parser; }
	Drawable card(int fill, int stroke, int sw, float radius){
		GradientDrawable g = new GradientDrawable();
		g.setCornerRadius(radius);
		g.setColor(fill);
		if (sw>0) g.setStroke(sw, stroke);
		return g;
	}
}
