/*
 * Screen that loads M3U playlists picked by header name. A background thread fetches a JSON array
 * from Lic.SHEET_URL plus /dizi. The keys of the array's first object become the section headers
 * and their values the playlist URLs, and the first section is loaded through PlaylistLoader. A
 * picker card opens a dialog that lists every header. Choosing a header stores the new URL and
 * re-runs the loader on a single-thread executor, and PlaylistLoader and M3uParser then fill the
 * two-pane category and channel lists. The back button and the BACK key first close the dialog,
 * then leave the two-pane view, and only then finish the activity.
 */
package com.jalvenex.tvplayer;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.InputStreamReader;
import java.io.Reader;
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

import org.json.JSONArray;

public class DiziActivity extends AppCompatActivity {
	
	
	
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		// initializeLogic replaces this layout with activity_section_picker, and every view lookup
		// refers to that second layout.
		setContentView(R.layout.dizi);
		initialize(_savedInstanceState);
		
		initializeLogic();
	}

	// BACK that a focused card or list leaves unhandled takes the back button's steps.
	@Override
	public void onBackPressed() {
		findViewById(R.id.ivBack).performClick();
	}
	
	private void initialize(Bundle _savedInstanceState) {}
	
	/**
	 * Builds the whole screen in one pass, in this order: window styling, the loading overlay,
	 * shared state, the loader, back handling, and finally the sheet fetch thread whose UI
	 * callback wires up the picker.
	 */
	private void initializeLogic() {
		Window w = getWindow();
		w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// Lets content draw underneath the transparent status bar.
		w.getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		w.setStatusBarColor(Color.TRANSPARENT);
		w.setNavigationBarColor(Color.parseColor("#000000"));
		setContentView(R.layout.activity_section_picker);
		
		DisplayMetrics dmGlobal = getResources().getDisplayMetrics();
		final float density = dmGlobal.density;
		
		// ESKİ M3U CACHE TEMİZLE
		try {
			java.io.File legacySp = new java.io.File(getApplicationInfo().dataDir, "shared_prefs/m3u_cache.xml");
			if (legacySp.exists()) legacySp.delete();
		} catch (Throwable ignored) {}
		
		// Holds the ETag and Last-Modified values per playlist URL that PlaylistLoader sends when
		// revalidating.
		final SharedPreferences spMeta = getSharedPreferences("m3u_meta", MODE_PRIVATE);
		final M3uCache cacheFs = new M3uCache(this);
		Toolbar toolbar = findViewById(R.id.toolbar);
		ImageView ivBack = findViewById(R.id.ivBack);
		ImageView ivEdit = findViewById(R.id.ivEdit);
		ImageView ivSearch = findViewById(R.id.ivSearch);
		TextView tvTitle = findViewById(R.id.tvTitle);
		android.view.View cardPicker = findViewById(R.id.cardPicker);
		TextView tvPickerTitle = findViewById(R.id.tvPickerTitle);
		ImageView ivPickerDrop = findViewById(R.id.ivPickerDrop);
		
		ListView lvCats = findViewById(R.id.lvCategories);
		ListView lvChan = findViewById(R.id.lvChannels);
		
		
		
		// içerik alanları (eski section picker ekranı)
		ScrollView scroll = new ScrollView(this);
		
		GridLayout grid = new GridLayout(this);
		// Content pane that M3uParser makes visible after parsing; the back handlers hide it again
		// and show the grid.
		View twoPane = findViewById(R.id.content);
		
		String displayName = "Live TV";
		if (tvTitle != null) tvTitle.setText(displayName);
		if (tvPickerTitle != null) tvPickerTitle.setText("BOLUM SEC");
		
		
		
		
		if (ivBack != null) ivBack.setOnClickListener(v -> onBackPressed());
		
		
		
		GradientDrawable normal = new GradientDrawable();
		
		normal.setColor(0x1A222A31);
		normal.setCornerRadius(14*density);
		
		GradientDrawable focused = new GradientDrawable();
		
		focused.setColor(0x1A222A31);
		focused.setCornerRadius(14*density);
		focused.setStroke((int)(2*density), 0x66FFFFFF);
		
		// Seçili/pressed için focus stili
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[]{android.R.attr.state_focused}, focused);
		selector.addState(new int[]{android.R.attr.state_selected}, focused);
		selector.addState(new int[]{android.R.attr.state_pressed}, focused);
		selector.addState(new int[]{}, normal);
		
		// ---- Loading Overlay (ProgressBar) ----
		final ViewGroup rootVG = findViewById(android.R.id.content);
		// Added as the last child of the content frame so it draws above the layout; it starts
		// hidden.
		final FrameLayout loadingOverlay = new FrameLayout(this);
		loadingOverlay.setBackgroundColor(0x88000000); // yarı saydam siyah
		loadingOverlay.setVisibility(View.GONE);
		
		final LinearLayout loadingBox = new LinearLayout(this);
		loadingBox.setOrientation(LinearLayout.VERTICAL);
		loadingBox.setGravity(Gravity.CENTER);
		loadingBox.setPadding((int)(20*density), (int)(20*density), (int)(20*density), (int)(20*density));
		
		final ProgressBar pb = new ProgressBar(this);
		final TextView pbLbl = new TextView(this);
		pbLbl.setText("Yükleniyor…");
		pbLbl.setTextColor(0xFFE8EDF5);
		pbLbl.setTextSize(16);
		pbLbl.setPadding(0, (int)(10*density), 0, 0);
		
		loadingBox.addView(pb);
		loadingBox.addView(pbLbl);
		
		loadingOverlay.addView(loadingBox, new FrameLayout.LayoutParams(
		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		
		rootVG.addView(loadingOverlay, new FrameLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Both toggles are handed to PlaylistLoader, which runs them through uiExec because they
		// change a view.
		final Runnable showLoading = () -> loadingOverlay.setVisibility(View.VISIBLE);
		final Runnable hideLoading = () -> loadingOverlay.setVisibility(View.GONE);
		
		// ==== Kolon sayısını ekran yönüne göre seç ====
		final AtomicInteger columns = new AtomicInteger(
		getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2
		);
		// Three columns in landscape and two in portrait, read once at creation.
		grid.setColumnCount(columns.get());
		// A single worker thread, so queued loader runs never overlap each other; PlaylistLoader
		// still starts its network step on a separate thread.
		final Executor exec = Executors.newSingleThreadExecutor(); // 1 thread
		// Written by the sheet callback and the picker dialog, and read by PlaylistLoader and the
		// back handlers; while the URL is still empty the loader returns at once.
		final AtomicReference<String> selectedUrl = new AtomicReference<>("");
		final AtomicReference<String> _selectedHeader = new AtomicReference<>("");
		// Set just before the sheet thread starts; the first-load code and the picker both reach
		// the loader through it.
		final AtomicReference<Runnable> loaderRef = new AtomicReference<>();
		
		// Shared with PlaylistLoader and M3uParser, which clear and refill it; the picker also
		// clears it before a reload.
		final LinkedHashMap<String, ArrayList<HashMap<String,Object>>> channelsByGroup = new LinkedHashMap<>();
		final AtomicReference<String> selectedGroup = new AtomicReference<>("");
		final AtomicReference<String> selectedChannel = new AtomicReference<>("");
		
		final ArrayList<Double> catstatus = new ArrayList<>();
		final ArrayList<Double> chanstatus = new ArrayList<>();
		
		
		// Local helper that makes pressed-state drawables and a channel row layout whose parts are
		// tagged.
		final class _H {
			Drawable cardPressedBg() {
				// When pressed, a translucent layer is drawn over the base; otherwise the base
				// shows alone. The radius is in raw pixels, not scaled by density.
				GradientDrawable base = new GradientDrawable(); base.setColor(0xFF2A3038); base.setCornerRadius(18f);
				GradientDrawable top  = new GradientDrawable(); top.setColor(0x40FF3B30);   top.setCornerRadius(18f);
				LayerDrawable ld = new LayerDrawable(new Drawable[]{ base, top });
				StateListDrawable sl = new StateListDrawable();
				sl.addState(new int[]{ android.R.attr.state_pressed }, ld);
				sl.addState(new int[]{}, base);
				return sl;
			}
			
			Drawable rowPressedBg() {
				android.graphics.drawable.StateListDrawable s = new android.graphics.drawable.StateListDrawable();
				s.addState(new int[]{ android.R.attr.state_pressed }, new ColorDrawable(0x26FF3B30));
				s.addState(new int[]{}, new ColorDrawable(0x00000000));
				return s;
			}
			
			/**
			 * The children are tagged logo, title and sub so callers can find them with
			 * findViewWithTag.
			 */
			View makeChannelRow() {
				LinearLayout pillRow = new LinearLayout(DiziActivity.this);
				pillRow.setOrientation(LinearLayout.VERTICAL);
				pillRow.setPadding((int)(12*density),(int)(10*density),(int)(12*density),(int)(10*density));
				pillRow.setBackground(rowPressedBg());
				
				LinearLayout inner = new LinearLayout(DiziActivity.this);
				inner.setOrientation(LinearLayout.HORIZONTAL);
				inner.setGravity(Gravity.CENTER_VERTICAL);
				
				ImageView logo = new ImageView(DiziActivity.this);
				LinearLayout.LayoutParams lpLogo = new LinearLayout.LayoutParams((int)(34*density),(int)(34*density));
				lpLogo.rightMargin = (int)(10*density); logo.setLayoutParams(lpLogo);
				logo.setTag("logo");
				
				LinearLayout txt = new LinearLayout(DiziActivity.this);
				txt.setOrientation(LinearLayout.VERTICAL);
				
				TextView title = new TextView(DiziActivity.this);
				title.setTextColor(0xFFFFFFFF); title.setTextSize(17); title.setTypeface(null, Typeface.BOLD);
				title.setTag("title");
				
				TextView sub = new TextView(DiziActivity.this);
				sub.setTextColor(0xFFB0B4B8); sub.setTextSize(13);
				sub.setTag("sub");
				
				txt.addView(title); txt.addView(sub);
				inner.addView(logo); inner.addView(txt, new LinearLayout.LayoutParams(-1,-2,1));
				pillRow.addView(inner);
				return pillRow;
			}
		}
		final _H h = new _H();
		
		
		// Splits the screen width into equal columns with one margin per gap. Example: 1080 px
		// wide, density 3, two columns gives margin 36, usable 1080 - 3*36 = 972, and 486 px per
		// column.
		final Runnable relayout = () -> {
			int screen = getResources().getDisplayMetrics().widthPixels;
			int margin = (int)(density * 12);
			int usable = Math.max(0, screen - (columns.get() + 1) * margin);
			int colWidth = usable / columns.get();
			
			for (int i = 0; i < grid.getChildCount(); i++) {
				View card = grid.getChildAt(i);
				// Expects every grid child to carry GridLayout.LayoutParams.
				GridLayout.LayoutParams lp = (GridLayout.LayoutParams) card.getLayoutParams();
				lp.width  = colWidth;
				lp.height = GridLayout.LayoutParams.WRAP_CONTENT;
				lp.setMargins(margin, margin, margin, margin);
				card.setLayoutParams(lp);
			}
		};
		
		// Makes every grid card focusable, enlarges the focused card by 5%, and moves D-pad focus
		// with row and column arithmetic over the child order instead of the default focus search.
		final Runnable focusify = new Runnable() {
			@Override public void run() {
				int n = grid.getChildCount();
				for (int i = 0; i < n; i++) {
					View card = grid.getChildAt(i);
					
					// D-pad’e duyarlı
					card.setFocusable(true);
					card.setClickable(true);
					
					// Basit “focus büyüt” animasyonu
					card.setOnFocusChangeListener((v, hasFocus) -> {
						v.setScaleX(hasFocus ? 1.05f : 1f);
						v.setScaleY(hasFocus ? 1.05f : 1f);
					});
					
					// D-pad yön tuşları
					card.setOnKeyListener((v, keyCode, event) -> {
						if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
						
						// Çocukların indeksini bul (findIndexOf yok — elle)
						final int total = grid.getChildCount();
						int idx = -1;
						for (int k = 0; k < total; k++) {
							if (grid.getChildAt(k) == v) { idx = k; break; }
						}
						if (idx < 0) return false;
						
						final int cols = columns.get();
						// Children are laid out row by row. Example with 3 columns: child 7 is row
						// 2, column 1; UP goes to 4, DOWN to 10 if it exists, LEFT to 6 and RIGHT
						// to 8.
						final int row  = idx / cols;
						final int col  = idx % cols;
						
						switch (keyCode) {
							case KeyEvent.KEYCODE_DPAD_LEFT: {
								if (col > 0) {
									grid.getChildAt(idx - 1).requestFocus();
									return true;
								}
								break;
							}
							case KeyEvent.KEYCODE_DPAD_RIGHT: {
								// RIGHT stops at the last column and at the last child of an
								// incomplete row.
								if (col < cols - 1 && idx + 1 < total) {
									grid.getChildAt(idx + 1).requestFocus();
									return true;
								}
								break;
							}
							case KeyEvent.KEYCODE_DPAD_UP: {
								if (row > 0) {
									int up = idx - cols;
									if (up >= 0 && up < total) {
										grid.getChildAt(up).requestFocus();
										return true;
									}
								}
								break;
							}
							case KeyEvent.KEYCODE_DPAD_DOWN: {
								int down = idx + cols;
								if (down < total) {
									grid.getChildAt(down).requestFocus();
									return true;
								}
								break;
							}
						}
						// Returning false hands edge moves and every other key to the default
						// handling.
						return false;
					});
					
				}
			}
		};
		
		
		// UI dispatcher: activity biterse çalıştırma (Executor)
		final Executor uiExec = new Executor() {
			// isFinishing is checked both before posting and again when the post runs, because the
			// activity can start finishing in between; exceptions thrown by the task are
			// swallowed.
			private void safe(Runnable r) {
				if (isFinishing()) return;
				runOnUiThread(() -> {
					if (isFinishing()) return;
					try { r.run(); } catch (Throwable ignored) {}
				});
			}
			@Override public void execute(Runnable r) { safe(r); }
		};
		
		// LOADER objesini UI referanslarıyla oluştur
		final PlaylistLoader loader = new PlaylistLoader(
		this,
		selectedUrl,
		cacheFs,
		uiExec,
		showLoading,
		spMeta,
		hideLoading,
		channelsByGroup,
		tvPickerTitle,     // <-- picker başlığı
		_selectedHeader,   // <-- geri dönüşte başlık
		tvTitle,           // <-- üst başlık
		grid, scroll, twoPane,
		density,
		lvCats, lvChan,
		PseudoLivePlayerActivity.class,
		exec
		);
		// Holds the picker dialog while it is showing; the dismiss listener sets it back to null,
		// so the back handling can tell whether to close the dialog first.
		final AtomicReference<AlertDialog> _listDialogRef = new AtomicReference<>(null);
		// This listener takes the place of the one set earlier. It closes an open dialog;
		// otherwise it leaves the two-pane view for the grid and restores the section header as
		// the title; otherwise it finishes. onBackPressed routes here through performClick.
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog dlg = _listDialogRef.get();
				if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
					return;
				}
				if (twoPane.getVisibility() == View.VISIBLE) {
					tvTitle.setText(_selectedHeader.get());
					twoPane.setVisibility(View.GONE);
					grid.setVisibility(View.VISIBLE);
					scroll.setVisibility(View.VISIBLE);
					ivBack.setVisibility(View.GONE);
				} else {
					finish();
				}
			}
		});
		// The content frame takes focus so it receives key events when no child holds focus; BACK
		// is handled on key-up with the same three steps as the back button.
		View root =getWindow().getDecorView().findViewById(android.R.id.content);
		root.setFocusableInTouchMode(true);
		root.requestFocus();
		root.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					AlertDialog dlg = _listDialogRef.get();
					if (dlg != null && dlg.isShowing()) { dlg.dismiss(); return true; }
					if (twoPane.getVisibility() == View.VISIBLE) {
						tvTitle.setText(_selectedHeader.get());
						twoPane.setVisibility(View.GONE);
						grid.setVisibility(View.VISIBLE);
						scroll.setVisibility(View.VISIBLE);
						ivBack.setVisibility(View.GONE);
						return true;
					}
					finish();
					return true;
				}
				return false;
			}
		});
		
		
		// === Sheet başlıklarını çek ===
		loaderRef.set(loader);
		
		// The fetch runs on a plain thread; all view work is posted through runOnUiThread.
		new Thread(() -> {
			HttpURLConnection conn = null;
			try {
				// Sheet gruplarını çek
				URL sectionsUrl = new URL(Lic.SHEET_URL + "/dizi");
				conn = (HttpURLConnection) sectionsUrl.openConnection();
				conn.setConnectTimeout(8000);
				conn.setReadTimeout(10000);
				conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
				
				// oku
				Reader rd = new InputStreamReader(conn.getInputStream(), "UTF-8");
				char[] buf = new char[8192];
				// Reads at most 2*1024*1024 chars, the same cap PlaylistLoader uses.
				int left = 2 * 1024 * 1024, r;
				StringBuilder sb = new StringBuilder(Math.min(2 * 1024 * 1024, 64*1024));
				while (left > 0 && (r = rd.read(buf, 0, Math.min(buf.length, left))) > 0) { sb.append(buf, 0, r); left -= r; }
				rd.close();
				
				// Only the first object is used: its keys, in the order names() returns them,
				// become the headers and its values the playlist URLs. Any later objects are
				// ignored.
				JSONArray arrSheets = new JSONArray(sb.toString());
				if (arrSheets.length() == 0) {
					runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Sheet boş.", Toast.LENGTH_LONG).show());
					// An empty array shows a toast and stops here, so the picker is never wired.
					return;
				}
				
				org.json.JSONObject first = arrSheets.getJSONObject(0);
				final ArrayList<String> headers = new ArrayList<>();
				JSONArray names = first.names();
				if (names != null) {
					for (int i=0;i<names.length();i++) headers.add(names.getString(i));
				}
				
				runOnUiThread(() -> {
					// With no keys the screen keeps its initial titles and nothing is loaded.
					if (headers.isEmpty()) {
						Toast.makeText(getApplicationContext(), "Liste başlığı bulunamadı.", Toast.LENGTH_LONG).show();
						return;
					}
					
					// The first header becomes the default section and its trimmed value the first
					// URL; a missing value gives an empty string, so the loader does nothing.
					_selectedHeader.set(headers.get(0));   // VARSAYILAN başlık
					if (tvTitle != null) tvTitle.setText(headers.get(0));
					if (tvPickerTitle != null) tvPickerTitle.setText(headers.get(0));
					
					// İlk satırdaki değeri al
					selectedUrl.set(first.optString(headers.get(0), "").trim());
					
					// İlk sekmeyi yükle
					Runnable _first = loaderRef.get();
					// The overlay is not shown here; PlaylistLoader shows it itself when no cached
					// copy exists.
					if (_first != null) exec.execute(_first);
					
					
					
					
					// Builds a new dialog on each open. While the dialog is up it blanks the two
					// lists' selectors, and it shows every header as a card whose activated state
					// drives its look. The dismiss listener puts the selectors back.
					Runnable openList = new Runnable() {
						@Override public void run() {
							
							// The current selectors are saved so the dismiss listener can restore
							// them.
							final android.graphics.drawable.Drawable prevCats = (lvCats != null) ? lvCats.getSelector() : null;
							final android.graphics.drawable.Drawable prevChan = (lvChan != null) ? lvChan.getSelector() : null;
							if (lvCats != null) lvCats.setSelector(new ColorDrawable(0x00000000));
							if (lvChan != null) lvChan.setSelector(new ColorDrawable(0x00000000));
							// === LOKAL: kart zemini üreticisi (isim çakışması olmasın)
							class CardBg {
								/**
								 * The radius scales with density, unlike the raw 18f used by _H.
								 */
								android.graphics.drawable.Drawable card(int fill, int stroke, int sw) {
									GradientDrawable g = new GradientDrawable();
									g.setCornerRadius(18f * density);
									g.setColor(fill);
									if (sw > 0) g.setStroke(sw, stroke);
									return g;
								}
								
								/**
								 * StateListDrawable uses the first entry that matches, so
								 * activated, selected, focused or pressed all give the white card,
								 * and only the empty state set gives the dark one.
								 */
								android.graphics.drawable.StateListDrawable selector() {
									android.graphics.drawable.StateListDrawable sl = new android.graphics.drawable.StateListDrawable();
									
									final android.graphics.drawable.Drawable selBg = card(0xFFFFFFFF, 0xFFFF3B30, (int)(2f*density)); // beyaz
									final android.graphics.drawable.Drawable pasBg = card(0xFF2B2F36, 0, 0);                          // koyu
									
									// Beyaz seçili zemine siyah yazı/icon
									sl.addState(new int[]{ android.R.attr.state_activated }, selBg);
									sl.addState(new int[]{ android.R.attr.state_selected  }, selBg);
									sl.addState(new int[]{ android.R.attr.state_focused   }, selBg);
									sl.addState(new int[]{ android.R.attr.state_pressed   }, selBg);
									sl.addState(new int[]{ },                                pasBg);
									return sl;
								}
								
								// Renk seçicisi (siyah/siyah/siyah/siyah/gri)
								android.content.res.ColorStateList titleColors() {
									// Matches the drawable's state order, so text is black on the
									// white card and light on the dark one.
									int[][] st = {
									{ android.R.attr.state_activated },
									{ android.R.attr.state_selected  },
									{ android.R.attr.state_focused   },
									{ android.R.attr.state_pressed   },
									{ }
									};
									int[] col = { 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFFE8EDF5 };
									return new android.content.res.ColorStateList(st, col);
								}
							}
							final CardBg CB = new CardBg();
							
							// --- ikon kaynağı (ic_playlist_red > fallback)
							int iconId = getResources().getIdentifier("ic_playlist_red", "drawable", getPackageName());
							if (iconId == 0) iconId =android.R.drawable.ic_media_play;
							final int ICON = iconId;
							
							
							// --- Başlık
							final TextView title = new TextView(DiziActivity.this);
							title.setText("Bölüm seç");
							title.setTextColor(0xFFFFFFFF);
							title.setTextSize(20);
							title.setTypeface(null, Typeface.BOLD);
							final int pLeftRight = (int)(16 * density);
							final int pTopBot = (int)(12 * density);
							title.setPadding(pLeftRight, pTopBot, pLeftRight, pTopBot);
							title.setBackgroundColor(0xFF2A3036);
							
							// --- Liste
							final ListView lv = new ListView(DiziActivity.this);
							lv.setDivider(new ColorDrawable(0));   // varsa kaldır
							lv.setDividerHeight((int)(10 * density));
							lv.setPadding((int)(18 * density), (int)(16 * density), (int)(18 * density), (int)(16 * density));
							lv.setClipToPadding(false);
							lv.setSelector(new ColorDrawable(0));   // varsayılan seçici zeminini kapat
							lv.setBackgroundColor(0xFF1B2128);
							// Single choice mode lets getCheckedItemPosition decide each row's
							// activated state.
							lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
							// Rows are not focusable, so the ListView keeps focus and the D-pad
							// moves its selection.
							lv.setItemsCanFocus(false);
							lv.setFocusable(true);
							lv.setFocusableInTouchMode(true);
							
							// --- Diyalog
							final AlertDialog dlg = new AlertDialog.Builder(DiziActivity.this)
							.setCustomTitle(title)
							.setView(lv)
							.create();
							if (dlg.getWindow() != null)
							dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0xFF121619));
							// Stored so the back handling dismisses the dialog before doing
							// anything else.
							_listDialogRef.set(dlg);
							
							// normal satır
							lv.setAdapter(new BaseAdapter() {
								@Override public int getCount() { return headers.size(); }
								@Override public Object getItem(int p) { return headers.get(p); }
								@Override public long getItemId(int p) { return p; }
								
								@Override
								public View getView(int position, View convert, ViewGroup parent) {
									LinearLayout row = (convert instanceof LinearLayout)
									? (LinearLayout) convert
									: new LinearLayout(DiziActivity.this);
									
									row.setOrientation(LinearLayout.HORIZONTAL);
									row.setBackground(CB.selector());
									int p = (int)(16 * density);
									row.setPadding(p, p, p, p);
									row.setClickable(false);
									row.setFocusable(false);
									row.setFocusableInTouchMode(false);
									ImageView ic;
									TextView tv;
									
									
									
									if (row.getChildCount() == 0) {
										// ikon
										ic = new ImageView(DiziActivity.this);
										LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(28*density), (int)(28*density));
										lp.rightMargin = (int)(12*density);
										ic.setLayoutParams(lp);
										row.addView(ic);
										
										// metin
										tv = new TextView(DiziActivity.this);
										tv.setTextSize(18);
										tv.setTypeface(null, Typeface.BOLD);
										tv.setSingleLine(true); tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
										tv.setTextColor(CB.titleColors());
										row.addView(tv, new LinearLayout.LayoutParams(-1, -2, 1));
									} else {
										ic = (ImageView) row.getChildAt(0);
										tv = (TextView)  row.getChildAt(1);
									}
									ic.setImageResource(ICON);
									ic.setColorFilter(0xFFFF3B30);
									tv.setText(headers.get(position));
									
									// The activated state, taken from the checked position, picks
									// the white card and black text; the selection listener below
									// keeps the checked item equal to the D-pad selection.
									row.setActivated(position == lv.getCheckedItemPosition());
									
									return row;
								}
							});
							
							lv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
									lv.setItemChecked(position, true); // << görsel seçim
									((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
								}
								
								@Override
								public void onNothingSelected(AdapterView<?> parent) {
									lv.clearChoices();
									((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
								}
							});
							
							// Posted so the adapter has bound its rows before the first row is
							// checked, selected and focused.
							lv.post(() -> {
								if (lv.getAdapter() != null && lv.getAdapter().getCount() > 0) {
									lv.setItemChecked(0, true);
									lv.setSelection(0);
									lv.requestFocus();
								}
							});
							
							
							
							// The loader reads selectedUrl only when it runs, so the header,
							// titles and URL are set before the loader is queued. The view goes
							// back to the grid first, so the parse result then switches to the
							// two-pane lists again.
							android.widget.AdapterView.OnItemClickListener itemClick = (parent, v, position, id) -> {
								final String header = headers.get(position);
								channelsByGroup.clear();
								selectedGroup.set("");
								selectedChannel.set("");
								// Yeni URL
								_selectedHeader.set(header);
								if (tvTitle != null) tvTitle.setText(header);
								if (tvPickerTitle != null) tvPickerTitle.setText(header);
								selectedUrl.set(first.optString(header, "").trim());
								
								// İki panel açıksa önce kolon görünümüne dön
								twoPane.setVisibility(View.GONE);
								grid.setVisibility(View.VISIBLE);
								scroll.setVisibility(View.VISIBLE);
								ivBack.setVisibility(View.GONE);
								
								// Listeyi yeniden yükle
								showLoading.run();          // görünür ol
								Runnable _loader = loaderRef.get();
								if (_loader != null) exec.execute(_loader);      // tekrar çağır
								
								dlg.dismiss();
								
							};
							lv.setOnItemClickListener(itemClick);
							// Runs on every dismissal, including back and item click: it clears
							// the dialog reference and restores the saved list selectors.
							dlg.setOnDismissListener(d -> {
								_listDialogRef.set(null);
								if (lvCats != null && prevCats != null) lvCats.setSelector(prevCats);
								if (lvChan != null && prevChan != null) lvChan.setSelector(prevChan);
							});
							
							dlg.show();
							
						}
					};
					
					
					// Tıklayınca dialog açsın
					// --- Picker karesine odak/klik davranışı
					if (cardPicker != null) {
						// === 1) ARKA PLAN (beyaz focused / koyu pasif) ===
						final float R = 18f * density; // radius
						
						// Same first-match state order as CardBg: activated, selected, focused or
						// pressed show the white background.
						GradientDrawable pickerNormal = new GradientDrawable();
						pickerNormal.setCornerRadius(R);
						pickerNormal.setColor(0xFF2B2F36); // pasif
						
						GradientDrawable pickerFocused = new GradientDrawable();
						pickerFocused.setCornerRadius(R);
						pickerFocused.setColor(0xFFFFFFFF); // focused beyaz
						
						StateListDrawable sl = new StateListDrawable();
						sl.addState(new int[]{ android.R.attr.state_activated }, pickerFocused);
						sl.addState(new int[]{ android.R.attr.state_selected  }, pickerFocused);
						sl.addState(new int[]{ android.R.attr.state_focused   }, pickerFocused);
						sl.addState(new int[]{ android.R.attr.state_pressed   }, pickerFocused);
						sl.addState(new int[]{ }, pickerNormal);
						
						cardPicker.setBackground(sl);
						cardPicker.setFocusable(true);
						cardPicker.setFocusableInTouchMode(true);
						cardPicker.setClickable(true);
						
						// Odaktayken aktif görünsün
						cardPicker.setOnFocusChangeListener((v, hasFocus) -> v.setActivated(hasFocus));
						
						// Touch ile de tıkla
						cardPicker.setOnTouchListener((v, ev) -> {
							// A focusable-in-touch-mode view normally only takes focus on its
							// first tap, so touch-up performs the click directly and consumes the
							// event.
							if (ev.getAction() == MotionEvent.ACTION_UP) {
								v.performClick();
								return true;
							}
							return false;
						});
						
						// DPAD/Enter tuşu ile de tıkla
						cardPicker.setOnKeyListener((v, keyCode, ev) -> {
							// Center and Enter click on key-down; other keys go to the default
							// handling.
							if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
							if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) return false;
							v.performClick();
							return true;
						});
						
						// === 3) METİN/İKON SELECTOR (siyah/siyah/siyah/siyah/gri) ===
						if (tvPickerTitle != null) {
							int[][] states = {
							new int[]{ android.R.attr.state_activated },
							new int[]{ android.R.attr.state_selected  },
							new int[]{ android.R.attr.state_focused   },
							new int[]{ android.R.attr.state_pressed   },
							new int[]{ }
							};
							int[] colors = {
							0xFF000000, // activated -> siyah
							0xFF000000, // selected  -> siyah
							0xFF000000, // focused   -> siyah
							0xFF000000, // pressed   -> siyah
							0xFFE8EDF5  // default   -> gri
							};
							tvPickerTitle.setTextColor(new ColorStateList(states, colors));
							// Duplicating the parent's state lets the label follow the card's
							// activated and focused states, so its color matches the card
							// background.
							tvPickerTitle.setDuplicateParentStateEnabled(true);
							tvPickerTitle.setClickable(true);
							// Clicks on the label are forwarded to the card, so they open the same
							// dialog.
							tvPickerTitle.setOnClickListener(v -> cardPicker.performClick());
						}
						if (ivPickerDrop != null) {
							int[][] states = {
							new int[]{ android.R.attr.state_activated },
							new int[]{ android.R.attr.state_selected  },
							new int[]{ android.R.attr.state_focused   },
							new int[]{ android.R.attr.state_pressed   },
							new int[]{ }
							};
							int[] colors = {
							0xFF000000, // activated -> siyah
							0xFF000000, // selected  -> siyah
							0xFF000000, // focused   -> siyah
							0xFF000000, // pressed   -> siyah
							0xFFE8EDF5  // default   -> gri
							};
							ivPickerDrop.setImageTintList(new ColorStateList(states, colors));
							ivPickerDrop.setDuplicateParentStateEnabled(true);
							ivPickerDrop.setClickable(true);
							ivPickerDrop.setOnClickListener(v -> cardPicker.performClick());
						}
						
						// Tıklayınca aç
						cardPicker.setOnClickListener(v -> openList.run());
					}
					// The card gets the openList click again, and the drop icon now opens the
					// dialog directly instead of forwarding to the card.
					if (cardPicker != null) {
						cardPicker.setClickable(true);
						cardPicker.setOnClickListener(v -> openList.run());
					}
					if (ivPickerDrop != null) {
						ivPickerDrop.setClickable(true);
						ivPickerDrop.setOnClickListener(v -> openList.run()); // ikon tıklayınca da aç
					}
					
					
					
					
					
				});
				
			} catch (Exception e) {
				// Any failure in the fetch or the JSON parse shows a single toast, and the picker
				// stays unwired.
				runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Listeler yüklenemedi.", Toast.LENGTH_LONG).show());
			} finally {
				if (conn != null) conn.disconnect();
			}
		}).start();
		
		
		
		
		
		
		
		
		
	}
	
	
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		// Returns the X position in window coordinates, not screen coordinates.
		int[] _location = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		int[] _location = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// The range is inclusive: min 3 and max 5 give nextInt(3)+3, so 3, 4 or 5.
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		// Keeps only the positions whose checked flag is true, returned as doubles.
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input) {
		// Converts dp to pixels with the current display metrics.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)_input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels() {
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels() {
		return getResources().getDisplayMetrics().heightPixels;
	}
	
	
}
