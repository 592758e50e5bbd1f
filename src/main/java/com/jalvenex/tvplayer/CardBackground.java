/*
 * Builds rounded, filled GradientDrawable backgrounds. FilmM3uParser uses it for both list panels
 * and also passes it to the category adapter.
 */
package com.jalvenex.tvplayer;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

final class CardBackground {
								  final FilmM3uParser parser;

								  CardBackground(FilmM3uParser parser) {
									  this.parser = parser;
								  }

								  Drawable card(int color, int strokeColor, int strokeWidth, float radius) {
									  GradientDrawable gd = new GradientDrawable();
									  gd.setCornerRadius(radius);
									  gd.setColor(color);
									  // A zero or negative width draws no border, and strokeColor
									  // is then ignored.
									  if (strokeWidth > 0) gd.setStroke((int) (strokeWidth), strokeColor);
									  return gd;
								  }

                              }
