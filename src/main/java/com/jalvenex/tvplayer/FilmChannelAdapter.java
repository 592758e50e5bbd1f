/*
 * Builds channel rows for one group's channel ListView, each a rounded card holding a logo, a bold
 * name and a subtitle taken from the channel maps FilmM3uParser creates. The highlight depends on
 * chanSel[0], shared with the parser's selection code, and on list focus; the parser's focus
 * listener refreshes rows through notifyDataSetChanged. Logos download on exec and are applied
 * through uiExec, so network work stays off the UI thread.
 */
package com.jalvenex.tvplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * Channel rows for one group, built over a copy of its list. The border rules match
 * CategoryAdapter.
 */
class FilmChannelAdapter extends BaseAdapter {
							/**
							 * The context for every view comes through
							 * task.parser.loader.activity.
							 */
							final ChannelFillTask task;
											/**
											 * Elements are HashMaps with keys such as name, logo
											 * and desc.
											 */
											final java.util.ArrayList list;
											private final float density;
											private final int[] chanSel;
											private final Executor exec;
											private final Executor uiExec;
											private final float radius;

											FilmChannelAdapter(ChannelFillTask task, java.util.ArrayList list, float density, int[] chanSel, Executor exec, Executor uiExec, float radius) {
												this.task = task;
												this.list = list;
												this.density = density;
												this.chanSel = chanSel;
												this.exec = exec;
												this.uiExec = uiExec;
												this.radius = radius;
											}

											public int getCount() { return list.size(); }

											/**
											 * Out-of-range positions return null instead of
											 * throwing.
											 */
											public Object getItem(int i) { return (i >= 0 && i < list.size()) ? list.get(i) : null; }

											public long getItemId(int i) { return i; }

											public View getView(final int pos, View conv, ViewGroup parent) {
												// An out-of-range pos is clamped to the last index;
												// pos 7 with 5 channels binds channel 4.
												final int position = (pos >= 0 && pos < list.size()) ? pos : Math.max(0, list.size() - 1);

												LinearLayout root;
												if (conv instanceof LinearLayout) {
													root = (LinearLayout) conv;
												} else {
													root = new LinearLayout(task.parser.loader.activity);
												}
												root.setOrientation(LinearLayout.VERTICAL);
												// The 6 dp transparent padding around each card
												// leaves gaps between rows; density 2.0 gives 12 px.
												int outerPad = (int) (6f * density);
												root.setPadding(outerPad, outerPad, outerPad, outerPad);
												root.setBackgroundColor(0x00000000);

												LinearLayout card;
												// A root with no child was just created, so the card
												// container is added once and kept for reuse.
												if (root.getChildCount() == 0) {
													card = new LinearLayout(task.parser.loader.activity);
													card.setOrientation(LinearLayout.VERTICAL);
													root.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
												} else {
													card = (LinearLayout) root.getChildAt(0);
													// Reused views keep only the root and card. The row
													// content is rebuilt on every bind.
													card.removeAllViews();
												}

												// The highlight uses the clamped position, so a
												// clamped bind compares the last index with
												// chanSel[0].
												boolean isActivated = (position == chanSel[0]);
												boolean hasFocus = parent.hasFocus();

												int bw = isActivated ? (int) (hasFocus ? (3 * density) : (2 * density)) : (int) (1 * density);
												int bc = isActivated ? 0xFFFFFFFF  : 0x22FFFFFF;

												// The card gets a new background on each bind,
												// carrying the corner radius and the border width
												// and color chosen above.
												card.setBackground(new ChannelBackground(this, radius, bw, bc));
												
												HashMap item = (HashMap) list.get(position);

												// Each bind creates new row, logo and text views, so
												// nothing from the previous channel remains on the
												// card.
												LinearLayout row = new LinearLayout(task.parser.loader.activity);
												row.setOrientation(LinearLayout.HORIZONTAL);
												row.setGravity(Gravity.CENTER_VERTICAL);
												row.setPadding((int)(10*density), (int)(8*density), (int)(10*density), (int)(8*density));

												ImageView logo = new ImageView(task.parser.loader.activity);
												// The logo is 34 dp square with a 10 dp right
												// margin.
												LinearLayout.LayoutParams lplogo = new LinearLayout.LayoutParams((int)(34*density), (int)(34*density));
												lplogo.rightMargin = (int)(10*density);
												logo.setLayoutParams(lplogo);
												// A new logo view starts blank until its download
												// arrives. Each bind starts a new download.
												logo.setImageDrawable(null);

												final String logoUrl = (String) item.get("logo");
												// Only logo strings starting with "http" are
												// fetched. The parser's empty default skips the
												// download.
												if (logoUrl != null && logoUrl.startsWith("http")) {
													exec.execute(() -> {
														java.net.HttpURLConnection c = null;
														try {
															c = (java.net.HttpURLConnection) new java.net.URL(logoUrl).openConnection();
															// Connect and read each time out after 8 seconds;
															// the exception is caught and the logo stays blank.
															c.setConnectTimeout(8000); c.setReadTimeout(8000);
															c.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
															java.io.InputStream is = c.getInputStream();
															final Bitmap bmp = BitmapFactory.decodeStream(is);
															is.close(); c.disconnect();
															// Sets the bitmap on the view made in this call.
															// decodeStream returns null for data it cannot
															// decode, which leaves the logo blank.
															uiExec.execute(() -> { if (logo != null) logo.setImageBitmap(bmp); });
														} catch (Throwable ignore) {
														} finally {
															if (c != null) c.disconnect();
														}
													});
												}

												// The text column has weight 1, so it fills the
												// width left after the logo.
												LinearLayout textCol = new LinearLayout(task.parser.loader.activity);
												textCol.setOrientation(LinearLayout.VERTICAL);

												TextView title = new TextView(task.parser.loader.activity);
												title.setText((String) item.get("name"));
												title.setTextColor(0xFFFFFFFF);
												title.setTextSize(16);
												title.setTypeface(null, Typeface.BOLD);

												TextView sub = new TextView(task.parser.loader.activity);
												String desc = (String) item.get("desc");
												// The parser always stores an empty desc, so "Canlı
												// yayın" is shown.
												sub.setText((desc == null || desc.trim().length() == 0) ? "Canlı yayın" : desc);
												sub.setTextColor(0xFFB0B4B8);
												sub.setTextSize(13);

												textCol.addView(title);
												textCol.addView(sub);

												row.removeAllViews();
												row.addView(logo);
												row.addView(textCol, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

												// The finished row becomes the card's only child,
												// since a reused card was emptied earlier.
												card.addView(row);

												return root;
											}
										}
