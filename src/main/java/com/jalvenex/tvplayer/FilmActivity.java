/*
 * Runs the film section screen: it fetches a JSON list of named playlist URLs, loads the first
 * one, and lets the user switch playlists from a dialog. A background thread reads the JSON, and
 * the first object's keys become section titles while their values become playlist URLs. The
 * chosen URL goes into selectedUrl, and FilmPlaylistLoader runs on a single-thread executor to
 * parse the playlist and swap the grid for the two-pane category and channel view. Back first
 * closes the dialog, then leaves the two-pane view, then finishes the activity. The back button,
 * the BACK key and onBackPressed all follow that order.
 */
package com.jalvenex.tvplayer;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

				public class FilmActivity extends AppCompatActivity {
					
					@Override
					protected void onCreate(Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);
						setContentView(R.layout.film);
						initialize(savedInstanceState);
						initializeLogic();
					}

					// BACK that a focused card or list leaves unhandled takes the back button's
					// steps.
					@Override
					public void onBackPressed() {
						findViewById(R.id.ivBack).performClick();
					}
					
					/**
					 * Builds and wires the whole screen. Shared state lives in local holders
					 * (one-element arrays and AtomicReferences) that lambdas capture and that are
					 * handed to FilmPlaylistLoader.
					 */
					private void initializeLogic() {
						final android.view.Window w = getWindow();

// Lets content draw under a transparent status bar with a stable layout, over a black navigation
// bar.
w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

w.getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

w.setStatusBarColor(0x00000000);

w.setNavigationBarColor(Color.parseColor("#000000"));
						// Replaces the layout set in onCreate. Every findViewById below looks in
						// this layout.
						setContentView(R.layout.activity_section_picker);
						
// Turns dp sizes into pixels throughout this method; for example, 14dp at density 2.0 is 28px.
final float density = getResources().getDisplayMetrics().density;
						
try {
  // Deletes a shared-preferences file named m3u_cache if one exists. Any error is ignored so
  // startup goes on.
  File f = new File(getApplicationInfo().dataDir + "/shared_prefs/m3u_cache.xml");
  if (f.exists()) f.delete();
} catch (Throwable __ig) {}
						
// Holds the per-URL ETag and Last-Modified values that FilmPlaylistLoader writes and later sends
// back.
SharedPreferences prefs = getSharedPreferences("m3u_meta", MODE_PRIVATE);
						
M3uCache cache = new M3uCache(FilmActivity.this);
						
Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
						
ImageView backButton = (ImageView) findViewById(R.id.ivBack);
						
ImageView ivEdit = (ImageView) findViewById(R.id.ivEdit);
						
ImageView ivSearch = (ImageView) findViewById(R.id.ivSearch);
						
TextView titleView = (TextView) findViewById(R.id.tvTitle);
						
View pickerCard = (View) findViewById(R.id.cardPicker);
						
TextView tvPickerTitle = (TextView) findViewById(R.id.tvPickerTitle);
						
ImageView ivPickerDrop = (ImageView) findViewById(R.id.ivPickerDrop);
						
ListView categoryList = (ListView) findViewById(R.id.lvCategories);
						
ListView channelList = (ListView) findViewById(R.id.lvChannels);
						
// Built in code rather than found in the layout. The back handlers and the dialog pick toggle it
// together with grid and contentView.
final ScrollView scrollView = new ScrollView(FilmActivity.this);
						
final GridLayout grid = new GridLayout(FilmActivity.this);
						
View contentView = (View) findViewById(R.id.content);
						
if (titleView != null) {
							titleView.setText("Live TV");
						}
						if (tvPickerTitle != null) {
							tvPickerTitle.setText("FİLM SEÇ");
						}
						if (backButton != null) {
							// The three-step listener set further down in this method replaces
							// this one before any click can arrive.
							backButton.setOnClickListener(_view -> onBackPressed());
						}
						// Both picker states share the translucent fill; the focus version adds a
						// white border that shows when focused, selected or pressed.
						final android.graphics.drawable.GradientDrawable pickerNormalBg = new android.graphics.drawable.GradientDrawable();

pickerNormalBg.setColor(0x1A222A31);

pickerNormalBg.setCornerRadius(14f * density);
						final android.graphics.drawable.GradientDrawable pickerFocusBg = new android.graphics.drawable.GradientDrawable();

pickerFocusBg.setColor(0x1A222A31);

pickerFocusBg.setCornerRadius(14f * density);

pickerFocusBg.setStroke((int)(2f * density), 0x66FFFFFF);
						// A StateListDrawable takes the first entry whose states match, so the
						// empty state set must come last to act as the default.
						final android.graphics.drawable.StateListDrawable pickerBg = new android.graphics.drawable.StateListDrawable();

pickerBg.addState(new int[]{android.R.attr.state_focused}, pickerFocusBg);

pickerBg.addState(new int[]{android.R.attr.state_selected}, pickerFocusBg);

pickerBg.addState(new int[]{android.R.attr.state_pressed}, pickerFocusBg);

pickerBg.addState(new int[]{}, pickerNormalBg);
						// A full-size overlay on the content root that dims the screen around a
						// centred spinner and label. It starts GONE.
						final android.view.ViewGroup root =
						(android.view.ViewGroup) findViewById(android.R.id.content);
						android.widget.FrameLayout loadingOverlay = new android.widget.FrameLayout(FilmActivity.this);
						
loadingOverlay.setBackgroundColor(0x88000000);

loadingOverlay.setVisibility(View.GONE);
						
LinearLayout cardLoading = new LinearLayout(FilmActivity.this);
						
cardLoading.setOrientation(LinearLayout.VERTICAL);
						cardLoading.setGravity(Gravity.CENTER);
						
int pad = (int)(20f * density);
						
cardLoading.setPadding(pad, pad, pad, pad);

						android.widget.ProgressBar spinner = new android.widget.ProgressBar(FilmActivity.this);
						
TextView tv = new TextView(FilmActivity.this);
						
tv.setText("Yükleniyor…");
						tv.setTextColor(0xFFE8EDF5);
						
tv.setTextSize(16f);

tv.setPadding(0, (int)(10f * density), 0, 0);

cardLoading.addView(spinner);

cardLoading.addView(tv);
						
FrameLayout.LayoutParams lpCard = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.CENTER);

loadingOverlay.addView(cardLoading, lpCard);

root.addView(loadingOverlay, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
						// These only flip the overlay's visibility. Callers run them on the UI
						// thread, directly or through uiExec.
						final Runnable showLoading = () -> loadingOverlay.setVisibility(View.VISIBLE);
						final Runnable hideLoading = () -> loadingOverlay.setVisibility(View.GONE);
						
// Two columns in portrait and three in landscape, read once here. The grid key handlers use the
// same value for their row and column math.
AtomicInteger gridColumns = new AtomicInteger(2);

if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
  gridColumns.set(3);
}

grid.setColumnCount(gridColumns.get());
						
// Has one worker thread, so loader runs queued from startup and from the dialog execute one at a
// time. Each run still starts its own network thread.
Executor exec = Executors.newSingleThreadExecutor();
						
// The chosen playlist's URL and title. FilmPlaylistLoader reads the URL at the start of each run.
AtomicReference<String> selectedUrl = new AtomicReference<>("");
						
AtomicReference<String> selectedHeader = new AtomicReference<>("");
						
// Filled once the loader is built below, and read whenever a playlist should load.
final AtomicReference<Runnable> loaderRef = new AtomicReference<>();
						
// Maps each group name to its channel maps. It is shared with the loader and parser, which clear
// and refill it on every parse.
LinkedHashMap<String, ArrayList<HashMap<String, Object>>> channelsByGroup = new LinkedHashMap<>();
						
final AtomicReference<String> currentGroupRef = new AtomicReference<>("");
						
final AtomicReference<String> currentChannelRef = new AtomicReference<>("");
						
ArrayList<String> listDialogTitles = new ArrayList<>();
						
ArrayList<String> listDialogUrls = new ArrayList<>();
						
// Posts work to the UI thread unless the activity is finishing. The check is repeated when the
// task runs, because finishing can start between posting and running. A task that throws is
// dropped instead of crashing the main thread.
Executor uiExec = new Executor() {
							@Override
							public void execute(Runnable r) {
								if (isFinishing()) return;
								runOnUiThread(() -> {
									if (!isFinishing()) {
										try { r.run(); } catch (Throwable t) { /* yut */ }
									}
								});
							}
						};
						// Local helpers for pressed-state backgrounds and a channel row layout.
						class Rows {
							
/**
 * In the pressed state a translucent red layer covers the base card; every other state shows the
 * base card alone. The radius is 18 raw pixels and is not scaled by density.
 */
android.graphics.drawable.Drawable cardPressedBg() {
  android.graphics.drawable.GradientDrawable normal =
      new android.graphics.drawable.GradientDrawable();
  normal.setColor(0xFF2A3038);
  normal.setCornerRadius(18f);

  android.graphics.drawable.GradientDrawable ov =
      new android.graphics.drawable.GradientDrawable();
  ov.setColor(0x40FF3B30);
  ov.setCornerRadius(18f);

  android.graphics.drawable.LayerDrawable pressed =
      new android.graphics.drawable.LayerDrawable(
          new android.graphics.drawable.Drawable[]{normal, ov});

  android.graphics.drawable.StateListDrawable sl =
      new android.graphics.drawable.StateListDrawable();

  sl.addState(new int[]{android.R.attr.state_pressed}, pressed);

  sl.addState(new int[]{}, normal);
  return sl;
}
							
android.graphics.drawable.Drawable rowPressedBg() {
  android.graphics.drawable.StateListDrawable d =
      new android.graphics.drawable.StateListDrawable();

  d.addState(new int[]{android.R.attr.state_pressed},
      new android.graphics.drawable.ColorDrawable(0x26FF3B30));

  d.addState(new int[]{}, new android.graphics.drawable.ColorDrawable(0x00000000));
  return d;
}
							
/**
 * Row layout: a 34dp logo, then a title above a subtitle. The children carry the tags logo, title
 * and sub so they can be found with findViewWithTag.
 */
android.view.View makeChannelRow() {
  LinearLayout root = new LinearLayout(FilmActivity.this);
  root.setOrientation(LinearLayout.VERTICAL);
  root.setPadding((int)(12*density), (int)(10*density), (int)(12*density), (int)(10*density));
  root.setBackground(rowPressedBg());

  
  LinearLayout row = new LinearLayout(FilmActivity.this);
  row.setOrientation(LinearLayout.HORIZONTAL);
  row.setGravity(Gravity.CENTER_VERTICAL);

  ImageView logo = new ImageView(FilmActivity.this);
  LinearLayout.LayoutParams lpLogo = new LinearLayout.LayoutParams((int)(34*density), (int)(34*density));
  lpLogo.rightMargin = (int)(10*density);
  logo.setLayoutParams(lpLogo);
  logo.setTag("logo");

  LinearLayout textCol = new LinearLayout(FilmActivity.this);
  textCol.setOrientation(LinearLayout.VERTICAL);

  TextView title = new TextView(FilmActivity.this);
  title.setTextColor(0xFFFFFFFF);
  title.setTextSize(17);
  title.setTypeface(null, android.graphics.Typeface.BOLD);
  title.setTag("title");

  TextView sub = new TextView(FilmActivity.this);
  sub.setTextColor(0xFFB0B4B8);
  sub.setTextSize(13);
  sub.setTag("sub");
					
  textCol.addView(title);
  textCol.addView(sub);

  row.addView(logo);
  // Weight 1 gives the text column all the width left after the logo.
  row.addView(textCol, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                     ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
  root.addView(row);
  return root;
}
														}
						new Rows();
						// Makes each grid child focusable and moves focus by D-pad over a
						// row-major layout. Example with 3 columns and 8 children: child 4 is row
						// 1, column 1, so RIGHT goes to 5, LEFT to 3, UP to 1 and DOWN to 7. At an
						// edge it returns false so the default focus search handles the key.
						Runnable bindKeyHandlers = new Runnable() {
							@Override
								public void run() {
								final int count = grid.getChildCount();
								
								for (int i = 0; i < count; i++) {
									View v = grid.getChildAt(i);
									v.setFocusable(true);
									v.setClickable(true);
									
									// The focused tile grows by 5% so the D-pad position is
									// visible.
									v.setOnFocusChangeListener((vv, hasFocus) -> {
										vv.setScaleX(hasFocus ? 1.05f : 1.0f);
										vv.setScaleY(hasFocus ? 1.05f : 1.0f);
									});
									
									v.setOnKeyListener((vv, keyCode, event) -> {
										// Only key down moves focus; up events pass on.
										if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
										
										final int total = grid.getChildCount();
										int idx = -1;
										// Finds the view's index on every key press, so the index
										// stays right if children change after binding.
										for (int j = 0; j < total; j++) {
											if (grid.getChildAt(j) == vv) { idx = j; break; }
										}
										
										if (idx < 0) return false;
										
										int cols = gridColumns.get();
										int row = idx / cols;
										int col = idx % cols;
										
										switch (keyCode) {
											case KeyEvent.KEYCODE_DPAD_RIGHT:
												if (col < cols - 1) {
													int next = idx + 1;
													if (next < total) {
														grid.getChildAt(next).requestFocus();
														return true;
													}
												}
												break;
												
											case KeyEvent.KEYCODE_DPAD_LEFT:
												if (col > 0) {
													grid.getChildAt(idx - 1).requestFocus();
													return true;
												}
												break;
												
											case KeyEvent.KEYCODE_DPAD_UP:
												if (row > 0) {
													int up = idx - cols;
													if (up >= 0 && up < total) {
														grid.getChildAt(up).requestFocus();
														return true;
													}
												}
												break;
												
											case KeyEvent.KEYCODE_DPAD_DOWN:
												// DOWN needs no row check, because from the last row
												// idx + cols is already past total. Example: cols 3,
												// total 8, idx 6 gives 9, so nothing moves.
												int down = idx + cols;
												if (down < total) {
													grid.getChildAt(down).requestFocus();
													return true;
												}
												break;
												
										}
										
										return false;
									});
								}
							}
																		};
							
// The loader gets the shared holders by reference, so a new selectedUrl takes effect on its next
// run.
loaderRef.set(new FilmPlaylistLoader(FilmActivity.this, selectedUrl, cache, uiExec, showLoading, prefs, hideLoading,
		channelsByGroup, tvPickerTitle, selectedHeader, titleView, grid, scrollView, contentView, density,
		categoryList, channelList, PseudoLivePlayerActivity.class, exec));

// A one-element array lets lambdas set and clear the open dialog. Null means no dialog is showing.
AlertDialog[] listDialog = new AlertDialog[]{null};
							
backButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// 1) Dialog açıksa kapat
									if (listDialog[0] != null && listDialog[0].isShowing()) {
										listDialog[0].dismiss();
										return;
									}

									// 2) İki bölmeli görünüm açıksa grid görünümüne dön
									if (contentView.getVisibility() == View.VISIBLE) {
										titleView.setText(selectedHeader.get()); // başlık: bölüm adı
										contentView.setVisibility(View.GONE);
										grid.setVisibility(View.VISIBLE);
										scrollView.setVisibility(View.VISIBLE);
										backButton.setVisibility(View.GONE);
										return;
									}

									// 3) Aksi halde aktiviteyi kapat
									finish();
								}
							});
							
// ===== GERİ TUŞU: önce dialog kapat, sonra grid geri al, en son aktiviteyi bitir =====
android.view.View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
							// Making the content root focusable in touch mode and focusing it lets
							// it receive key events when no child holds focus.
							rootView.setFocusableInTouchMode(true);
							
rootView.requestFocus();
							
rootView.setOnKeyListener(new android.view.View.OnKeyListener() {
								@Override
								public boolean onKey(android.view.View v, int keyCode, android.view.KeyEvent e) {
									// Acts on key up only. Consuming the up event stops the
									// activity's own BACK handling from running the same steps a
									// second time.
									if (keyCode == android.view.KeyEvent.KEYCODE_BACK && e.getAction() == android.view.KeyEvent.ACTION_UP) {
										// 1) Liste penceresi açıksa geri tuşu kapatsın
										if (listDialog[0] != null && listDialog[0].isShowing()) {
											listDialog[0].dismiss();
											return true;
										}
										// 2) İki bölmeli görünüm açıksa grid görünümüne dön
										if (contentView.getVisibility() == View.VISIBLE) {
											titleView.setText(selectedHeader.get()); // başlık: bölüm adı
											contentView.setVisibility(View.GONE);
											grid.setVisibility(View.VISIBLE);
											scrollView.setVisibility(View.VISIBLE);
											backButton.setVisibility(View.GONE);
											return true;
										}
										// 3) Yukarıdaki yoksa aktiviteyi kapat
										finish();
										return true;
									}
									// Other keys pass on to normal handling.
									return false;
								}
							});
							
String sheetId = "YOUR_SHEET_ID";
	
// Endpoint for the section list. The request runs on httpThread, away from the main thread.
String sheetsUrl = Lic.SHEET_URL + "/film";
							
Thread httpThread = new Thread(() -> {
								HttpURLConnection conn = null;
								
try {
  conn = (HttpURLConnection) new URL(sheetsUrl).openConnection();
  // The request gives up after 8 s trying to connect or 10 s without data. A timeout ends in the
  // catch below with a toast.
  conn.setConnectTimeout(8000);
  conn.setReadTimeout(10000);
  conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
									
  java.io.InputStream is = conn.getInputStream();

  java.io.Reader r = new java.io.InputStreamReader(is, "UTF-8");

  final char[] buf = new char[8192];

  // The initial capacity is min(2M, 64K) = 65,536 chars, and the builder grows as needed up to the
  // cap.
  StringBuilder sb = new StringBuilder(Math.min(2 * 1024 * 1024, 64 * 1024));
									
  final int MAX = 2 * 1024 * 1024; // 2 MB üst sınır

  int total = 0, n;

  // Each read asks for no more than the room left under MAX, so the total never passes 2,097,152
  // characters (chars, not bytes). A longer response is cut there, and the shortened JSON then
  // fails to parse and ends in the catch.
  while ((n = r.read(buf, 0, Math.min(buf.length, MAX - total))) > 0) {
    sb.append(buf, 0, n);
    total += n;
    if (total >= MAX) break;
  }

  r.close();
  String resp = sb.toString();
									
  // The response must be a JSON array, and only its first object is used.
  org.json.JSONArray arr = new org.json.JSONArray(resp);
									
  if (arr.length() == 0) {
    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Sheet boş.", Toast.LENGTH_LONG).show());
    return;
  }

  org.json.JSONObject firstObj = arr.getJSONObject(0);

  ArrayList<String> titles = new ArrayList<>();
									
  // Each key of the first object is a section title, and its string value is that section's
  // playlist URL.
  org.json.JSONArray names = firstObj.names();
									
  if (names != null) {
    for (int i = 0; i < names.length(); i++) titles.add(names.getString(i));
  }

  // View changes go through runOnUiThread because this code runs on httpThread.
  runOnUiThread(() -> {
    if (titles.isEmpty()) {
      Toast.makeText(getApplicationContext(), "Liste başlığı bulunamadı.", Toast.LENGTH_LONG).show();
      return;
    }

    // The first section is chosen by default and loaded at once.
    selectedHeader.set(titles.get(0));
    if (titleView != null) {
      titleView.setText(titles.get(0));
    }
	if (tvPickerTitle != null) {
      tvPickerTitle.setText(titles.get(0));
    }
									
	// A missing key gives an empty URL, which FilmPlaylistLoader skips.
	selectedUrl.set(firstObj.optString(titles.get(0), "").trim());
									
	Runnable loader = loaderRef.get();
	if (loader != null) {
      // Queues the loader on the single worker thread rather than running it on this network
      // thread.
      exec.execute(loader);
    }
	// Each click builds and shows a fresh dialog listing the section titles. Picking one swaps
	// selectedUrl and reloads.
	View.OnClickListener openListDialog = _v -> {
      // Both lists' selectors are saved and made transparent while the dialog is up. The dismiss
      // listener restores them.
      Drawable prevCatSel = (categoryList != null) ? categoryList.getSelector() : null;
      Drawable prevChSel  = (channelList  != null) ? channelList.getSelector()  : null;

      if (categoryList != null) {
        categoryList.setSelector(new android.graphics.drawable.ColorDrawable(0x00000000));
      }
      if (channelList != null) {
        channelList.setSelector(new android.graphics.drawable.ColorDrawable(0x00000000));
      }

      // Cards turn white with a red border when activated, selected, focused or pressed.
      // titleColors turns the text black in the same states so it stays readable.
      class ListCardBackground {
        Drawable card(int color, int strokeColor, int strokeWidth) {
          float cr = 18f * density;
          android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
          gd.setCornerRadius(cr);
          gd.setColor(color);
          if (strokeWidth > 0) gd.setStroke(strokeWidth, strokeColor);
          return gd;
        }

        android.graphics.drawable.StateListDrawable selector() {
          android.graphics.drawable.StateListDrawable sel = new android.graphics.drawable.StateListDrawable();
          Drawable active = card(0xFFFFFFFF, 0xFFFF3B30, (int) (2 * density));
          Drawable normal = card(0xFF2B2F36, 0x00000000, 0);

          sel.addState(new int[]{android.R.attr.state_activated}, active);
          sel.addState(new int[]{android.R.attr.state_selected}, active);
          sel.addState(new int[]{android.R.attr.state_focused}, active);
          sel.addState(new int[]{android.R.attr.state_pressed}, active);
          sel.addState(new int[]{}, normal);
          return sel;
        }

        android.content.res.ColorStateList titleColors() {
          int[][] st = new int[][]{
            new int[]{android.R.attr.state_activated},
            new int[]{android.R.attr.state_selected},
            new int[]{android.R.attr.state_focused},
            new int[]{android.R.attr.state_pressed},
            new int[]{}
          };
          int[] co = new int[]{0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFFE8EDF5};
          return new android.content.res.ColorStateList(st, co);
        }
      }

      final ListCardBackground listCardBg = new ListCardBackground();

      // getIdentifier returns 0 for a missing resource, and the code then falls back to a platform
      // play icon.
      final int iconRes = (getResources().getIdentifier("ic_playlist_red", "drawable", getPackageName()) != 0) ?
                          getResources().getIdentifier("ic_playlist_red", "drawable", getPackageName()) :
                          android.R.drawable.ic_media_play;

      TextView titleBar = new TextView(FilmActivity.this);
      titleBar.setText("Bölüm seç");
      titleBar.setTextColor(0xFFFFFFFF);
      titleBar.setTextSize(20);
      titleBar.setTypeface(null, Typeface.BOLD);
      int padH = (int)(16f * density);
      int padV = (int)(12f * density);
      titleBar.setPadding(padH, padV, padH, padV);
      titleBar.setBackgroundColor(0xFF2A3036);

      final ListView listView = new ListView(FilmActivity.this);
      listView.setDivider(new android.graphics.drawable.ColorDrawable(0x00000000));
      listView.setDividerHeight((int)(10f * density));
      int padX = (int)(18f * density);
      listView.setPadding(padX, padH, padX, padH);
      listView.setClipToPadding(false);
      listView.setSelector(new android.graphics.drawable.ColorDrawable(0x00000000));
      listView.setBackgroundColor(0xFF1B2128);
      // Single-choice mode makes the checked position mark the current row, and getView turns it
      // into the activated state.
      listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

      class DialogListAdapter extends BaseAdapter {
		public int getCount() { 
			return titles.size(); 
		}
		public Object getItem(int i) { 
			return titles.get(i); 
		}
		public long getItemId(int i) { 
			return i; 
		}
		                  
		public View getView(final int pos, View conv, ViewGroup parent) {
		                      LinearLayout row;
		                      
		// Reuses a recycled row. Children are created only when the row is empty, and after that
		// they are found by index: 0 is the icon and 1 is the title.
		if (conv instanceof LinearLayout) {
			row = (LinearLayout) conv;
		  } 
		else {
			row = new LinearLayout(FilmActivity.this);
		                          }
		                        
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setBackground(listCardBg.selector());
									
		int padD = (int)(16 * density);
		row.setPadding(padD, padD, padD, padD);
									
		// Rows take neither focus nor clicks, so the ListView keeps D-pad focus and delivers item
		// clicks itself.
		row.setClickable(false);
		row.setFocusable(false);
		row.setFocusableInTouchMode(false);
									
		ImageView iv;
		TextView tvTitle;
									
		if (row.getChildCount() == 0) {
			iv = new ImageView(FilmActivity.this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(28 * density), (int)(28 * density));
			lp.rightMargin = (int)(12 * density);
			iv.setLayoutParams(lp);
			row.addView(iv);
										
			tvTitle = new TextView(FilmActivity.this);
			tvTitle.setTextSize(18);
			tvTitle.setTypeface(null, Typeface.BOLD);
			tvTitle.setSingleLine(true);
			tvTitle.setEllipsize(TextUtils.TruncateAt.END);
			tvTitle.setTextColor(listCardBg.titleColors());
			row.addView(tvTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		} else {
			iv = (ImageView) row.getChildAt(0);
			tvTitle = (TextView) row.getChildAt(1);
		}
									
		iv.setImageResource(iconRes);
		iv.setColorFilter(0xFFFF3B30);
		tvTitle.setText(titles.get(pos));
		// The activated state drives both the white card and the black title.
		row.setActivated(pos == listView.getCheckedItemPosition());
		return row;
	}
}

final AlertDialog dialog = new AlertDialog.Builder(FilmActivity.this).setCustomTitle(titleBar)

                .setView(listView)

                .create();
      listView.setItemsCanFocus(false);                     // tam TV: buton odağı içeri girmesin
      listView.setFocusable(true);
      listView.setFocusableInTouchMode(true);
	if (dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawable(
          new android.graphics.drawable.ColorDrawable(0xFF121619)
      );
    }

// Stored before the dialog shows so the back handlers can close it.
listDialog[0] = dialog;
listView.setAdapter(new DialogListAdapter());
// İlk öğeyi görünür seç/odakla
listView.post(() -> {
    // Runs after the list lays out its rows, and only when there is at least one title.
    if (listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
        listView.setItemChecked(0, true);
        listView.setSelection(0);
        listView.requestFocus();
    }
});

// Moving the D-pad highlight also checks that row, and the redraw repaints its activated state.
listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
            listView.setItemChecked(position, true);
						((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                    }
    public void onNothingSelected(android.widget.AdapterView<?> parent) {
            listView.clearChoices();
            ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                      }
});


	// Resets shared state before loading: the group map and the current group and channel names
	// are cleared, and the new title and URL are stored. The screen then returns to the grid with
	// the loading overlay shown, and the parser hides the overlay later.
	AdapterView.OnItemClickListener onPick = (parent, view, position, id) -> {
		String t = titles.get(position);

		channelsByGroup.clear();

		currentGroupRef.set("");

		currentChannelRef.set("");

		selectedHeader.set(t);
		
		if (titleView != null) {
			titleView.setText(t);
		}
		if (tvPickerTitle != null) {
			tvPickerTitle.setText(t);
		}

		selectedUrl.set(firstObj.optString(t, "").trim());

		contentView.setVisibility(View.GONE);
		grid.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.GONE);

		showLoading.run();
		Runnable pickLoader = loaderRef.get();
		if (pickLoader != null) {
			// Queued behind any load still running on the worker.
			exec.execute(pickLoader);
		}

		dialog.dismiss();
	};

	listView.setOnItemClickListener(onPick);

	// Clearing listDialog[0] lets the back handlers fall through to their later steps.
	dialog.setOnDismissListener(d -> {
      listDialog[0] = null;
      // Dialog kapanınca eski selector’ları geri bağla
      if (categoryList != null && prevCatSel != null) categoryList.setSelector(prevCatSel);
      if (channelList  != null && prevChSel  != null)  channelList.setSelector(prevChSel);
    });

	dialog.show();
}; 
									// Seçim kartına dokununca dialog aç
        if (pickerCard != null) {
		// The card turns white when activated, selected, focused or pressed, and is grey
		// otherwise.
		final float cardRadius = 18f * density;
		final android.graphics.drawable.GradientDrawable cardNormalBg = new android.graphics.drawable.GradientDrawable();
		cardNormalBg.setCornerRadius(cardRadius);
		cardNormalBg.setColor(0xFF2B2F36);
		final android.graphics.drawable.GradientDrawable cardFocusedBg = new android.graphics.drawable.GradientDrawable();
		cardFocusedBg.setCornerRadius(cardRadius);
		cardFocusedBg.setColor(0xFFFFFFFF);
		final android.graphics.drawable.StateListDrawable cardBg = new android.graphics.drawable.StateListDrawable();
		cardBg.addState(new int[]{android.R.attr.state_activated}, cardFocusedBg);
		cardBg.addState(new int[]{android.R.attr.state_selected}, cardFocusedBg);
		cardBg.addState(new int[]{android.R.attr.state_focused}, cardFocusedBg);
		cardBg.addState(new int[]{android.R.attr.state_pressed}, cardFocusedBg);
		cardBg.addState(new int[]{}, cardNormalBg);
		pickerCard.setBackground(cardBg);
		pickerCard.setFocusable(true);
		pickerCard.setFocusableInTouchMode(true);
		pickerCard.setClickable(true);
		
		// Mirrors focus into the activated state, which also sets the title and arrow colours
		// through their duplicated parent state.
		pickerCard.setOnFocusChangeListener((v, hasFocus) -> v.setActivated(hasFocus));
		
		// Releasing a touch runs the click directly and consumes the event, so the card's default
		// touch handling does not run.
		pickerCard.setOnTouchListener((v, ev) -> {
		  if (ev.getAction() == android.view.MotionEvent.ACTION_UP) {
			v.performClick();       
			return true;
		  }
		  return false;
		});
		
		// DPAD_CENTER or ENTER on key down opens the dialog; other keys pass on.
		pickerCard.setOnKeyListener((v, keyCode, event) -> {
		  if (event.getAction() != android.view.KeyEvent.ACTION_DOWN) return false;
		
		  if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
			  keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
			v.performClick();       
			return true;
		  }
		  return false;
		});
		
		if (tvPickerTitle != null) {
		  int[][] states = new int[][]{
			new int[]{android.R.attr.state_activated},
			new int[]{android.R.attr.state_selected},
			new int[]{android.R.attr.state_focused},
			new int[]{android.R.attr.state_pressed},
			new int[]{} };
		  int COLOR_ON_SURFACE = 0xFFE8EDF5;
		  int[] colors = new int[]{0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, COLOR_ON_SURFACE};
		  tvPickerTitle.setTextColor(new android.content.res.ColorStateList(states, colors));
		  // The title takes on the card's drawable state, so its text turns black on the white
		  // card.
		  tvPickerTitle.setDuplicateParentStateEnabled(true);
		  tvPickerTitle.setClickable(true);
		  tvPickerTitle.setOnClickListener(v -> pickerCard.performClick()); // aynı kart aksiyonunu çağır
		}
		if (ivPickerDrop != null) {
		    final int[][] states = new int[][]{ new int[]{android.R.attr.state_activated}, new int[]{android.R.attr.state_selected}, new int[]{android.R.attr.state_focused}, new int[]{android.R.attr.state_pressed}, new int[]{} };
		    final int COLOR_ON_SURFACE = 0xFFE8EDF5;
		    final int[] colors = new int[]{ 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, COLOR_ON_SURFACE };
		    ivPickerDrop.setImageTintList(new android.content.res.ColorStateList(states, colors));
		    ivPickerDrop.setDuplicateParentStateEnabled(true);
		    ivPickerDrop.setClickable(true);
		    ivPickerDrop.setOnClickListener(v -> pickerCard.performClick()); // tıklayınca kartı tetikle
		}
		
		// Clicking the card opens the section dialog.
		pickerCard.setOnClickListener(openListDialog);
	}

	// Oka ve karta aynı aksiyonu ayrıca bağla
	if (ivPickerDrop != null) {
	  // Replaces the listener that forwarded to the card with a direct one; either way the same
	  // dialog opens.
	  ivPickerDrop.setClickable(true);
	  ivPickerDrop.setOnClickListener(openListDialog);
	}
	if (pickerCard != null) {
	  // Sets the same listener again, which also covers the case where the card branch above
	  // already ran.
	  pickerCard.setClickable(true);
	  pickerCard.setOnClickListener(openListDialog);
	}
  });
									
  } catch (Exception e) {
    // Any network, read or JSON failure ends here with a toast, and no section is loaded.
    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Listeler yüklenemedi.", Toast.LENGTH_LONG).show());
	  } finally {
    // Runs on every path, including the early return for an empty array.
    if (conn != null) conn.disconnect();
	  }
});
httpThread.start();
}
					
					//CUSTOM METHODS
					@Deprecated
					public void showMessage(String _s) {
						Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
					}
					
					@Deprecated
					public int getLocationX(View _v) {
						// Gives the view's top-left corner in window coordinates; index 0 is x and
						// index 1 is y.
						int _location[] = new int[2];
						_v.getLocationInWindow(_location);
						return _location[0];
					}
					
					@Deprecated
					public int getLocationY(View _v) {
						int _location[] = new int[2];
						_v.getLocationInWindow(_location);
						return _location[1];
					}
					
					@Deprecated
					public int getRandom(int _min, int _max) {
						// The range includes both ends: _min 1 and _max 6 give nextInt(6) + 1, so
						// 1 to 6. If _max is below _min the bound is zero or negative, and nextInt
						// throws IllegalArgumentException.
						Random random = new Random();
						return random.nextInt(_max - _min + 1) + _min;
					}
					
					@Deprecated
					public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
						ArrayList<Double> _result = new ArrayList<Double>();
						// Keeps only the positions whose checked flag is true, as doubles. Entries
						// stored with false are skipped.
						SparseBooleanArray _arr = _list.getCheckedItemPositions();
						for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
							if (_arr.valueAt(_iIdx))
							_result.add((double)_arr.keyAt(_iIdx));
						}
						return _result;
					}
					
					@Deprecated
					public float getDip(int _input) {
						// Converts dp to pixels with the current display metrics; for example, 10
						// at density 2.0 gives 20.0.
						return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
					}
					
					@Deprecated
					public int getDisplayWidthPixels() {
						return getResources().getDisplayMetrics().widthPixels;
					}
					
					@Deprecated
					public int getDisplayHeightPixels() {
						return getResources().getDisplayMetrics().heightPixels;
					}
					
					private void initialize(Bundle savedInstanceState) {
					}
					
}
