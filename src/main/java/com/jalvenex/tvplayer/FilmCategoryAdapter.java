/*
 * Supplies the category rows for the film screen's category ListView, one row per name in
 * catNames, each a tvIcon image beside a one-line title on a rounded card from bg. FilmM3uParser
 * builds it with catSel. Its category click and first-category code write that array, and its
 * focus listener calls notifyDataSetChanged, so getView recomputes border width and text color.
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

/**
 * Category rows. A row's look depends on catSel[0] and on whether the list has focus, so
 * notifyDataSetChanged is needed after either changes.
 */
class FilmCategoryAdapter extends BaseAdapter {
        /**
         * Views are built with the activity reached through parser.loader.
         */
        final FilmM3uParser parser;
						private final ArrayList catNames;
						private final float density;
						private final int tvIcon;
						/**
						 * Shared with FilmM3uParser; index 0 holds the highlighted position, and
						 * it starts at -1, so no row is highlighted until a category is picked.
						 */
						private final int[] catSel;
						private final CardBackground bg;
						private final float radius;

                                          FilmCategoryAdapter(FilmM3uParser parser, ArrayList catNames, float density, int tvIcon, int[] catSel, CardBackground bg, float radius) {
											super();
												this.parser = parser;
												this.catNames = catNames;
												this.density = density;
												this.tvIcon = tvIcon;
												this.catSel = catSel;
												this.bg = bg;
												this.radius = radius;
                                          }

                                          /**
                                           * Row count follows catNames, which FilmM3uParser builds
                                           * once per parse in first-seen order.
                                           */
                                          public int getCount() { return catNames.size(); }

                                          public Object getItem(int i) { return catNames.get(i); }

                                          /**
                                           * Ids are positions, which matches FilmM3uParser's
                                           * performItemClick passing pos for both position and id.
                                           */
                                          public long getItemId(int i) { return i; }

                                          /**
                                           * Reused rows keep their icon and text views. The icon
                                           * is set only when the row is built, since every row
                                           * shares it.
                                           */
                                          public View getView(final int pos, View conv, ViewGroup parent) {
                                              LinearLayout row;

                                              // A recycled row is accepted only as a LinearLayout;
                                              // any other view type is dropped and a new row
                                              // built.
                                              if (conv instanceof LinearLayout) row = (LinearLayout) conv;
                                              else row = new LinearLayout(parser.loader.activity);

                                              row.setOrientation(LinearLayout.HORIZONTAL);

                                              // Padding is 12 dp on every side; at density 2.0
                                              // that is 24 px.
                                              int p = (int) (12f * density);

                                              row.setPadding(p, p, p, p);

                                              ImageView iv;

                                              TextView tvTitle;

                                              // A row with no children was just created, so its
                                              // two children are added; a recycled row already
                                              // holds the icon at index 0 and the title at index
                                              // 1.
                                              if (row.getChildCount() == 0) {
                                                  iv = new ImageView(parser.loader.activity);

                                                  // The icon is 22 dp square with a 10 dp gap before
                                                  // the title; density 1.5 gives 33 px and 15 px.
                                                  LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (22f * density), (int) (22f * density));

                                                  lp.rightMargin = (int) (10f * density);

                                                  iv.setLayoutParams(lp);

                                                  iv.setImageResource(tvIcon);

                                                  iv.setColorFilter(0xFFE8EDF5); 

                                                  tvTitle = new TextView(parser.loader.activity);

                                                  tvTitle.setTextSize(18);

                                                  tvTitle.setSingleLine(true);

                                                  tvTitle.setEllipsize(TextUtils.TruncateAt.END);

                                                  row.addView(iv);

                                                  // Weight 1 with MATCH_PARENT lets the title take the
                                                  // width left after the icon, where long names are
                                                  // cut with an ellipsis.
                                                  row.addView(tvTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                                              } else {
                                                  iv = (ImageView) row.getChildAt(0);
                                                  tvTitle = (TextView) row.getChildAt(1);
                                              }

                                              tvTitle.setText((String) catNames.get(pos));

                                              // The row stays non-focusable and non-clickable so
                                              // the ListView handles item clicks and D-pad
                                              // selection.
                                              row.setFocusable(false);

                                              row.setClickable(false);

                                              // Both inputs come from outside the row: the
                                              // activated test uses the shared catSel[0], and
                                              // focus is read from the parent ListView.
                                              boolean isActivated = (pos == catSel[0]);
                                              boolean hasFocus = parent.hasFocus();

                                              // Border width: selected and focused 3 dp, selected
                                              // only 2 dp, others 1 dp. At density 2.0 that is 6,
                                              // 4 and 2 px. The cast truncates: 1 dp at density
                                              // 0.75 gives 0 px, and then no stroke is drawn.
                                              int bw = isActivated ? (int) (hasFocus ? (3 * density) : (2 * density)) : (int) (1 * density);
                                              int bc = isActivated ? 0xFFFFFFFF  : 0x22FFFFFF;

                                              // A new background drawable is built on every bind
                                              // from the chosen border color, border width and the
                                              // shared corner radius.
                                              row.setBackground(bg.card(0x1A222A31, bc, bw, radius));

                                              // The text color also switches on the activated
                                              // state, so it stays in step with the border.
                                              tvTitle.setTextColor(isActivated ? 0xFFFFFFFF : 0xFFE0E3E7);

                                              return row;
                                          }
                                      }
