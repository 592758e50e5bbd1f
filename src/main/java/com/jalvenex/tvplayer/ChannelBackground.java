/*
 * A GradientDrawable preset as a channel card: a dark fill, corner radius cr, and a border bw
 * pixels wide in colour bc.
 */
package com.jalvenex.tvplayer;

import android.graphics.drawable.GradientDrawable;

class ChannelBackground extends GradientDrawable {
               final FilmChannelAdapter adapter;

               ChannelBackground(FilmChannelAdapter adapter, float cr, int bw, int bc) {
                   this.adapter = adapter;
                   setCornerRadius(cr);
                   setColor(0xFF1B2127);
                   setStroke(bw, bc);
               }
           }
