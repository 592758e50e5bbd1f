/*
 * Rounded card shell for channel rows, with a fixed dark fill and the border width and color the
 * caller passes.
 */
package com.jalvenex.tvplayer;

import android.graphics.drawable.GradientDrawable;

class LogoBackground extends GradientDrawable{
	private final ChannelAdapter adapter;
	LogoBackground(ChannelAdapter adapter, float radius, int strokeW, int strokeC) {
		this.adapter = adapter;
		setCornerRadius(radius);
		setColor(0xFF1B2127);
		setStroke(strokeW, strokeC);
	}
}
