/*
 * Builds a section-picker screen for a TV player. On start it fetches a JSON array from the sheet
 * service, takes the keys of its first object as section names and their values as playlist URLs,
 * and restores the last chosen section from the "m3u_meta" preferences. The chosen URL goes into a
 * shared AtomicReference, and a SheetLoader queued on a single-thread executor hands it, with the
 * views and shared state, to KatagoriPlaylistLoader. A dialog opened from the picker card lets the
 * user switch sections, which clears per-section state, saves the choice and queues the loader
 * again. The back button, the BACK key on the root view and onBackPressed share one order: close
 * the dialog, then close the section sheet, then finish.
 */
package com.jalvenex.tvplayer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class KatagoriActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout set here is replaced by activity_section_picker inside initializeLogic, so
		// every view lookup happens after that second setContentView.
		setContentView(R.layout.katagori);
		// initialize does nothing, so all setup happens in initializeLogic.
		initialize(savedInstanceState);
		initializeLogic();
	}

	// BACK that a focused card or list leaves unhandled takes the back button's steps.
	@Override
	public void onBackPressed() {
		// ivBack's final listener chooses between dismissing the dialog, closing the sheet and
		// finishing, so BACK follows the same path as a tap.
		findViewById(R.id.ivBack).performClick();
	}

	/**
	 * Runs once from onCreate and wires everything. Most state lives in effectively final locals
	 * captured by lambdas and local classes rather than in fields, so every listener created here
	 * shares the same AtomicReferences and collections.
	 */
	private void initializeLogic() {
		// İçerik tam ekran, status bar şeffaf, nav bar siyah
		Window w = getWindow();
		w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// LAYOUT_FULLSCREEN with LAYOUT_STABLE lets content draw behind the transparent status bar
		// while the insets stay fixed as the bars change.
		w.getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		w.setStatusBarColor(Color.TRANSPARENT);
		w.setNavigationBarColor(Color.parseColor("#000000"));

		// Replaces the katagori layout set in onCreate; every findViewById below resolves against
		// this layout.
		setContentView(R.layout.activity_section_picker);

		// Used to turn dp values into pixels throughout, e.g. 12 dp at density 3.0 becomes 36 px.
		float density = getResources().getDisplayMetrics().density;

		// Eski m3u_cache dosyasını sil
		try {
			// Deletes the preference file by its path; any Throwable is ignored, so a missing or
			// undeletable file never stops setup.
			File f = new File(getApplicationInfo().dataDir + "/shared_prefs/m3u_cache.xml");
			if (f.exists())
				f.delete();
		} catch (Throwable ignore) {
		}

		// Holds last_header and is the same file that sp opens below, so both handles see the same
		// values.
		final SharedPreferences mPref = getSharedPreferences("m3u_meta", Activity.MODE_PRIVATE);

		// Bellekte tutulan SharedPreferences benzeri önbellek
		SharedPreferences m3uCache = new SharedPreferences() {
			// In-memory SharedPreferences whose values live in m3uTemp as strings; each typed
			// getter parses them back, and text that doesn't parse falls back to the caller's
			// default.
			public Map<String, ?> getAll() {
				return m3uTemp;
			}

			public String getString(String key, @Nullable String defValue) {
				Object o = m3uTemp.get(key);
				return o == null ? defValue : o.toString();
			}

			public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
				// Stored sets are not read back; this getter always returns the caller's default.
				return defValues;
			}

			// Backing map for every getter; only the editor's commit writes to it.
			HashMap<String, String> m3uTemp = new HashMap<>();

			public int getInt(String tag, int defaultValue) {
				Object o = m3uTemp.get(tag);
				if (o == null)
					return defaultValue;
				try {
					// E.g. a stored "42" returns 42, while "4.2" throws NumberFormatException and
					// returns defaultValue.
					return Integer.parseInt(o.toString());
				} catch (NumberFormatException e) {
					return defaultValue;
				}
			}

			public long getLong(String key, long defValue) {
				Object o = m3uTemp.get(key);
				if (o == null)
					return defValue;
				try {
					return Long.parseLong(o.toString());
				} catch (NumberFormatException e) {
					return defValue;
				}
			}

			public float getFloat(String key, float defValue) {
				Object o = m3uTemp.get(key);
				if (o == null)
					return defValue;
				try {
					return Float.parseFloat(o.toString());
				} catch (NumberFormatException e) {
					return defValue;
				}
			}

			public boolean getBoolean(String key, boolean defValue) {
				Object o = m3uTemp.get(key);
				if (o == null)
					return defValue;
				String s = o.toString();
				// Accepts "true" or "yes" in any case and "1"; every other string, including
				// "false" or "0", gives false rather than the default.
				return "true".equalsIgnoreCase(s) || "1".equals(s) || "yes".equalsIgnoreCase(s);
			}

			public boolean contains(String tag) {
				return m3uTemp.containsKey(tag);
			}

			public SharedPreferences.Editor edit() {
				return new SharedPreferences.Editor() {
					// Pending changes for this editor only; nothing reaches m3uTemp until commit.
					HashMap<String, Object> map = new HashMap<>();

					public SharedPreferences.Editor putString(String key, @Nullable String value) {
						map.put(key, value);
						return this;
					}

					public SharedPreferences.Editor putStringSet(String key, @Nullable Set<String> values) {
						map.put(key, values);
						return this;
					}

					public SharedPreferences.Editor putInt(String key, int value) {
						map.put(key, value);
						return this;
					}

					public SharedPreferences.Editor putLong(String key, long value) {
						map.put(key, value);
						return this;
					}

					public SharedPreferences.Editor putFloat(String key, float value) {
						map.put(key, value);
						return this;
					}

					public SharedPreferences.Editor putBoolean(String key, boolean value) {
						map.put(key, value);
						return this;
					}

					public SharedPreferences.Editor remove(String key) {
						map.remove(key);
						return this;
					}

					public SharedPreferences.Editor clear() {
						// Clears only this editor's pending map, not the store.
						map.clear();
						return this;
					}

					public boolean commit() {
						// Replaces the whole store with this editor's map, so keys not put through
						// the same editor are lost. Values are kept as toString() text, e.g.
						// putInt("n", 5) is stored as "5" and getInt("n", 0) parses it back to 5.
						m3uTemp.clear();
						for (Map.Entry<String, Object> e : map.entrySet()) {
							m3uTemp.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
						}
						return true;
					}

					public void apply() {
						// Runs synchronously, like commit, because there is no disk write to
						// defer.
						commit();
					}
				};
			}

			// Change listeners are accepted but never called.
			public void registerOnSharedPreferenceChangeListener(
					SharedPreferences.OnSharedPreferenceChangeListener libs) {
			}

			public void unregisterOnSharedPreferenceChangeListener(
					SharedPreferences.OnSharedPreferenceChangeListener libs) {
			}
		};

		// Üst bar
		Toolbar toolbar = findViewById(R.id.toolbar);
		ImageView ivBack = findViewById(R.id.ivBack);
		ImageView ivEdit = findViewById(R.id.ivEdit);
		ImageView ivSearch = findViewById(R.id.ivSearch);
		TextView tvTitle = findViewById(R.id.tvTitle);

		// Bölüm seçici kartı
		View cardPicker = findViewById(R.id.cardPicker);
		TextView tvPickerTitle = findViewById(R.id.tvPickerTitle);
		ImageView ivPickerDrop = findViewById(R.id.ivPickerDrop);

		// Listeler
		ListView lvCategories = findViewById(R.id.lvCategories);
		ListView lvChannels = findViewById(R.id.lvChannels);

		GridLayout glChannels = new GridLayout(this);
		ScrollView svChannels = new ScrollView(this);
		View sheetRoot = findViewById(R.id.content);

		// The layout may lack these views, so each is null-checked before use.
		if (tvTitle != null)
			tvTitle.setText("Live TV");
		if (tvPickerTitle != null)
			tvPickerTitle.setText("BOLUM SEC");
		if (ivBack != null)
			ivBack.setOnClickListener(v -> onBackPressed());

		// Kart arka planı: normal ve odak/seçili/basılı (beyaz çerçeve)
		GradientDrawable tileNormal = new GradientDrawable();
		// An alpha of 0x1A makes the tile fill about 10% opaque.
		tileNormal.setColor(0x1A222A31);
		float tileRadius = 14 * density;
		tileNormal.setCornerRadius(tileRadius);
		GradientDrawable tileFocused = new GradientDrawable();
		tileFocused.setColor(0x1A222A31);
		tileFocused.setCornerRadius(tileRadius);
		tileFocused.setStroke((int) (2 * density), 0x66FFFFFF);
		StateListDrawable tileBg = new StateListDrawable();
		// StateListDrawable picks the first entry whose states match, so the empty state set must
		// stay last as the fallback.
		tileBg.addState(new int[]{android.R.attr.state_focused}, tileFocused);
		tileBg.addState(new int[]{android.R.attr.state_selected}, tileFocused);
		tileBg.addState(new int[]{android.R.attr.state_pressed}, tileFocused);
		tileBg.addState(new int[]{}, tileNormal);

		// İçerik panel

		// ---------------- Loading Overlay (merkez ProgressBar) ----------------
		ViewGroup rootView = findViewById(android.R.id.content);
		// Covers the whole content area once added; while VISIBLE, its 0x88 black dims everything
		// beneath it.
		final FrameLayout loadingOverlay = new FrameLayout(this);
		loadingOverlay.setBackgroundColor(0x88000000);
		loadingOverlay.setVisibility(View.GONE);

		LinearLayout overlayContent = new LinearLayout(this);
		overlayContent.setOrientation(LinearLayout.VERTICAL);
		overlayContent.setGravity(Gravity.CENTER);
		int opad = (int) (20 * density);
		overlayContent.setPadding(opad, opad, opad, opad);

		ProgressBar pb = new ProgressBar(this);
		TextView overlayText = new TextView(this);
		overlayText.setText("Yükleniyor…");
		overlayText.setTextColor(0xFFE8EDF5);
		overlayText.setTextSize(16);
		overlayText.setPadding(0, (int) (10 * density), 0, 0);

		overlayContent.addView(pb);
		overlayContent.addView(overlayText);

		FrameLayout.LayoutParams oLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		oLp.gravity = Gravity.CENTER;
		loadingOverlay.addView(overlayContent, oLp);

		FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Added after setContentView, so it is the last child of the content root and draws above
		// the layout.
		rootView.addView(loadingOverlay, fp);

		// showLoading runs when a section is picked from the dialog; hideLoading is handed to the
		// loader.
		final Runnable showLoading = () -> loadingOverlay.setVisibility(View.VISIBLE);
		final Runnable hideLoading = () -> loadingOverlay.setVisibility(View.GONE);

		// Grid kolon: portrait 2, landscape 3
		final AtomicInteger _gridCols = new AtomicInteger(
				(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 3 : 2);
		// Landscape gives 3 columns, anything else 2; the sizing and key-navigation code below
		// read this shared value instead of asking GridLayout.
		glChannels.setColumnCount(_gridCols.get());

		// ---------------- Arka plan executor ----------------
		final Executor bg = java.util.concurrent.Executors.newSingleThreadExecutor();
		// Playlist URL of the current section; written on the UI thread and read by the loader on
		// the bg worker.
		final AtomicReference<String> _activeUrl = new AtomicReference<>("");
		final AtomicReference<String> _sheetName = new AtomicReference<>("");
		final AtomicReference<Runnable> _pendingLoadAction = new AtomicReference<>(null);
		// Must stay a LinkedHashMap because SheetLoader casts it to LinkedHashMap when it builds
		// the loader.
		final java.util.Map<String, String> _channelsByGroup = new LinkedHashMap<>();
		// This field and _lastCategoryName are reset to empty whenever a new section is picked.
		final AtomicReference<String> _lastSelectedName = new AtomicReference<>("");
		final AtomicReference<String> _lastCategoryName = new AtomicReference<>("");
		final List<String> _allKeys = new ArrayList<>();
		final List<String> _filteredKeys = new ArrayList<>();

		// Kanal kartı ve satır görünümleri için yardımcılar
		class _H {
			/**
			 * The pressed state layers a translucent red (alpha 0x40) over the dark base; every
			 * other state shows the base alone.
			 */
			Drawable cardPressedBg() {
				GradientDrawable base = new GradientDrawable();
				base.setColor(0xFF2A3038);
				base.setCornerRadius(18f);
				GradientDrawable overlay = new GradientDrawable();
				overlay.setColor(0x40FF3B30);
				overlay.setCornerRadius(18f);
				LayerDrawable pressed = new LayerDrawable(new Drawable[]{base, overlay});
				StateListDrawable s = new StateListDrawable();
				s.addState(new int[]{android.R.attr.state_pressed}, pressed);
				s.addState(new int[]{}, base);
				return s;
			}

			Drawable rowPressedBg() {
				StateListDrawable s = new StateListDrawable();
				// Pressed rows get a faint red tint; other states use a fully transparent
				// ColorDrawable.
				s.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x26FF3B30));
				s.addState(new int[]{}, new ColorDrawable(0));
				return s;
			}

			/**
			 * Builds a row whose logo, title and subtitle are tagged "logo", "title" and "sub", so
			 * code that holds only the row can reach them with findViewWithTag.
			 */
			View makeChannelRow() {
				LinearLayout row = new LinearLayout(KatagoriActivity.this);
				row.setOrientation(LinearLayout.VERTICAL);
				row.setPadding((int) (12 * density), (int) (10 * density), (int) (12 * density), (int) (10 * density));
				row.setBackground(rowPressedBg());

				LinearLayout line = new LinearLayout(KatagoriActivity.this);
				line.setOrientation(LinearLayout.HORIZONTAL);
				line.setGravity(Gravity.CENTER_VERTICAL);

				ImageView logo = new ImageView(KatagoriActivity.this);
				int logoSize = (int) (34 * density);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(logoSize, logoSize);
				lp.rightMargin = (int) (10 * density);
				logo.setLayoutParams(lp);
				logo.setTag("logo");

				LinearLayout textCol = new LinearLayout(KatagoriActivity.this);
				textCol.setOrientation(LinearLayout.VERTICAL);

				TextView title = new TextView(KatagoriActivity.this);
				title.setTextColor(0xFFFFFFFF);
				title.setTextSize(17f);
				title.setTypeface(null, android.graphics.Typeface.BOLD);
				title.setTag("title");

				TextView sub = new TextView(KatagoriActivity.this);
				sub.setTextColor(0xFFB0B4B8);
				sub.setTextSize(13f);
				sub.setTag("sub");

				textCol.addView(title);
				textCol.addView(sub);
				line.addView(logo);
				// -1, -2 and 1 mean MATCH_PARENT, WRAP_CONTENT and weight 1, so the text column
				// takes the width left after the logo.
				line.addView(textCol, new LinearLayout.LayoutParams(-1, -2, 1));
				row.addView(line);
				return row;
			}
		}
		new _H();

		// Grid hücre genişliklerini ekran genişliğine ve kolon sayısına göre ayarla
		final Runnable renderChannels = () -> {
			// Sizes every cell present at call time so the columns share the width left after the
			// gaps: at 1080 px, density 3 and 2 columns, gap is 36 and cellW = (1080 - 3*36) / 2 =
			// 486. Math.max keeps the width at 0 when the gaps exceed the screen.
			int screenW = getResources().getDisplayMetrics().widthPixels;
			int gap = (int) (density * 12);
			int cellW = Math.max(0, (screenW - (_gridCols.get() + 1) * gap) / _gridCols.get());
			for (int idx = 0; idx < glChannels.getChildCount(); idx++) {
				View cell = glChannels.getChildAt(idx);
				// The cast holds for children added to glChannels, which receive
				// GridLayout.LayoutParams.
				GridLayout.LayoutParams cellLp = (GridLayout.LayoutParams) cell.getLayoutParams();
				cellLp.width = cellW;
				cellLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				cellLp.setMargins(gap, gap, gap, gap);
				cell.setLayoutParams(cellLp);
			}
		};

		// Grid hücrelerine odak büyütmesi ve D-pad gezinmesi
		new Runnable() {
			// Makes each current grid cell focusable, scales it up 5% while focused, and moves
			// focus by grid arithmetic on D-pad keys.
			@Override
			public void run() {
				int childCount = glChannels.getChildCount();
				for (int index = 0; index < childCount; index++) {
					View child = glChannels.getChildAt(index);
					child.setFocusable(true);
					child.setClickable(true);
					child.setOnFocusChangeListener((focusedView, hasFocus) -> {
						focusedView.setScaleX(hasFocus ? 1.05f : 1.0f);
						focusedView.setScaleY(hasFocus ? 1.05f : 1.0f);
					});
					child.setOnKeyListener((keyView, keyCode, event) -> {
						// Only key-down moves focus; returning false for key-up leaves those
						// events to default handling.
						if (event.getAction() != KeyEvent.ACTION_DOWN) {
							return false;
						}
						int childTotal = glChannels.getChildCount();
						// The index is found by scanning the children, since the shared listener
						// code doesn't know which position its view holds.
						int currentPosition = -1;
						for (int i = 0; i < childTotal; i++) {
							if (glChannels.getChildAt(i) == keyView) {
								currentPosition = i;
								break;
							}
						}
						if (currentPosition < 0) {
							return false;
						}
						int columns = _gridCols.get();
						// Example with 3 columns at position 4: row 1, col 1; DOWN goes to 7 if it
						// exists, UP to 1, RIGHT to 5, LEFT to 3.
						int row = currentPosition / columns;
						int col = currentPosition % columns;
						switch (keyCode) {
							case KeyEvent.KEYCODE_DPAD_DOWN: {
								int nextPosition = currentPosition + columns;
								// On the last row DOWN falls through to return false, so default
								// focus search takes over.
								if (nextPosition < childTotal) {
									glChannels.getChildAt(nextPosition).requestFocus();
									return true;
								}
								break;
							}
							case KeyEvent.KEYCODE_DPAD_UP: {
								int nextPosition = currentPosition - columns;
								// Both conditions hold together: row > 0 means position is at
								// least one full row, so nextPosition is never negative here.
								if (row > 0 && nextPosition >= 0) {
									glChannels.getChildAt(nextPosition).requestFocus();
									return true;
								}
								break;
							}
							case KeyEvent.KEYCODE_DPAD_RIGHT: {
								// RIGHT stops at the last column instead of wrapping to the first
								// cell of the next row.
								if (col < columns - 1 && currentPosition + 1 < childTotal) {
									glChannels.getChildAt(currentPosition + 1).requestFocus();
									return true;
								}
								break;
							}
							case KeyEvent.KEYCODE_DPAD_LEFT: {
								if (col > 0) {
									glChannels.getChildAt(currentPosition - 1).requestFocus();
									return true;
								}
								break;
							}
						}
						return false;
					});
				}
			}
		};

		// ---------------- UI thread'e güvenli gönderim ----------------
		final Executor uiPost = new Executor() {
			// Skips work when the activity is finishing, checked both before posting and again on
			// the UI thread because finishing can start in between; any Throwable from the task is
			// caught so it does not propagate out of the UI callback.
			public void execute(Runnable command) {
				if (isFinishing())
					return;
				runOnUiThread(() -> {
					if (isFinishing())
						return;
					try {
						command.run();
					} catch (Throwable ignore) {
					}
				});
			}
		};

		// ---------------- Kategoriye göre son indeks anahtarı ----------------
		final SharedPreferences sp = getSharedPreferences("m3u_meta", Activity.MODE_PRIVATE);
		// Maps a category name to a preference key. A null name is treated like an empty one, and
		// Integer.toHexString prints a negative hash code as unsigned, so a negative hash gives
		// eight hex digits.
		final java.util.function.Function<String, String> _lastKeyForCategory = (String cat) -> {
			return "last_index_" + Integer.toHexString((cat == null ? "" : cat).hashCode());
		};
		// Runnable that packages the screen's views and shared state so the same object can be
		// queued on bg at start-up and again after each dialog pick. It passes references, not
		// snapshots, so the loader sees the URL and header set just before it was queued.
		class SheetLoader implements Runnable {
			SheetLoader(KatagoriActivity activity, AtomicReference<String> selectedUrl,
					SharedPreferences m3uCache, Executor uiPost, Runnable showLoading, SharedPreferences meta,
					Runnable hideLoading, Map<String, String> channelsByGroup, TextView tvPickerTitle, AtomicReference<String> selectedHeader,
					TextView tvTitle, GridLayout glChannels, ScrollView svChannels, View sheetRoot, float density,
					ListView lvCategories, ListView lvChannels, SharedPreferences mPref, java.util.function.Function<String, String> lastKeyForCategory, Class<PseudoLivePlayerActivity> playActivityClass, Executor bg) {
				this.selectedUrl = selectedUrl;
				this.m3uCache = m3uCache;
				this.uiPost = uiPost;
				this.showLoading = showLoading;
				this.meta = meta;
				this.hideLoading = hideLoading;
				this.channelsByGroup = channelsByGroup;
				this.tvPickerTitle = tvPickerTitle;
				this.selectedHeader = selectedHeader;
				this.tvTitle = tvTitle;
				this.glChannels = glChannels;
				this.svChannels = svChannels;
				this.sheetRoot = sheetRoot;
				this.density = density;
				this.lvCategories = lvCategories;
				this.lvChannels = lvChannels;
				this.mPref = mPref;
				this.lastKeyForCategory = lastKeyForCategory;
				this.playActivityClass = playActivityClass;
				this.bg = bg;
			}

			private final AtomicReference<String> selectedUrl;
			private final SharedPreferences m3uCache;
			private final Executor uiPost;
			private final Runnable showLoading;
			private final SharedPreferences meta;
			private final Runnable hideLoading;
			private final Map<String, String> channelsByGroup;
			private final TextView tvPickerTitle;
			private final AtomicReference<String> selectedHeader;
			private final TextView tvTitle;
			private final GridLayout glChannels;
			private final ScrollView svChannels;
			private final View sheetRoot;
			private final float density;
			private final ListView lvCategories;
			private final ListView lvChannels;
			private final SharedPreferences mPref;
			private final java.util.function.Function<String, String> lastKeyForCategory;
			private final Executor bg;
			private final Class<PseudoLivePlayerActivity> playActivityClass;

			@Override
			public void run() {
				// Builds a fresh PlaylistCache and KatagoriPlaylistLoader on each run and runs the
				// loader on the calling thread, which is the bg worker when queued through
				// bg.execute. The raw LinkedHashMap cast throws ClassCastException if
				// channelsByGroup is any other Map type.
				new KatagoriPlaylistLoader(KatagoriActivity.this, selectedUrl, new PlaylistCache(KatagoriActivity.this), uiPost,
						showLoading, meta, hideLoading, (LinkedHashMap) channelsByGroup, tvPickerTitle, selectedHeader,
						tvTitle, glChannels, svChannels, sheetRoot, density, lvCategories, lvChannels, mPref,
						lastKeyForCategory, playActivityClass, bg).run();
			}
		}

		// mPref goes in as meta and sp as mPref, and both open the same m3u_meta file; _sheetName
		// is passed as the selected header.
		SheetLoader loader = new SheetLoader(
				this,
				_activeUrl,
				m3uCache,
				uiPost,
				showLoading,
				mPref,
				hideLoading,
				_channelsByGroup,
				tvPickerTitle,
				_sheetName,
				tvTitle,
				glChannels,
				svChannels,
				sheetRoot,
				density,
				lvCategories,
				lvChannels,
				sp, _lastKeyForCategory, PseudoLivePlayerActivity.class, bg);
		// Stored rather than run now: no URL is known until the sheet fetch sets _activeUrl, so
		// the start-up fetch and each dialog pick queue it on bg.
		_pendingLoadAction.set(loader);

		// 🎮 Dialog referansı D-pad geri tuşu için
		final AtomicReference<androidx.appcompat.app.AlertDialog> _listDialogRef = new AtomicReference<>(null);

		// Geri butonu: dialog açıksa kapat, alt sayfa açıksa kapat, değilse çık
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				androidx.appcompat.app.AlertDialog dialog = _listDialogRef.get();
				if (dialog != null && dialog.isShowing()) {
					// Diyalog açıksa kapat (D-pad uyumluluğu)
					dialog.dismiss();
				} else if (sheetRoot.getVisibility() == View.VISIBLE) {
					// Bölüm sayfası açıksa ana sayfaya (category picker ekranına) dön
					tvTitle.setText(_sheetName.get());
					sheetRoot.setVisibility(View.GONE);
					glChannels.setVisibility(View.VISIBLE);
					svChannels.setVisibility(View.VISIBLE);
					// The button is hidden here, but onBackPressed still calls performClick on it,
					// which runs this listener whatever its visibility, so the next BACK finishes
					// the activity.
					ivBack.setVisibility(View.GONE);
				} else {
					// Kategori picker ekranındaysa aktiviteyi kapat
					finish();
				}
			}
		});

		// ------- Kök görünüme odak ve geri tuşu -------
		View root2 = getWindow().getDecorView().findViewById(android.R.id.content);
		// The content root must be focusable and hold focus for its key listener to receive BACK.
		root2.setFocusableInTouchMode(true);
		root2.requestFocus();

		// Back key handler: Dialog açıksa kapat (remote kontrol uyumluluğu)
		root2.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts on ACTION_UP only; returning true consumes the key-up, so the activity's
				// own BACK handling does not also run for the same press.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					androidx.appcompat.app.AlertDialog dialog = _listDialogRef.get();
					if (dialog != null && dialog.isShowing()) {
						// Diyalog açıksa kapat (D-pad ile geri tuşu) ve event'i tüket
						dialog.dismiss();
						return true;
					}
					// Alt sayfa açıkken geri tuşunda çıkma; alt sayfayı kapat
					if (sheetRoot.getVisibility() == View.VISIBLE) {
						tvTitle.setText(_sheetName.get());
						sheetRoot.setVisibility(View.GONE);
						glChannels.setVisibility(View.VISIBLE);
						svChannels.setVisibility(View.VISIBLE);
						ivBack.setVisibility(View.GONE);
						return true; // event'i tüket
					}
					// Normal durumda çıkış yap
					finish();
					return true;
				}
				return false;
			}
		});

		// The fetch runs on its own thread, not on bg; once a section is chosen it queues the
		// loader itself.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection con = null;
				try {
					// Expects a JSON array of objects; only the first object is used, with its
					// keys as section names and its values as playlist URLs.
					con = (HttpURLConnection) new URL(Lic.SHEET_URL + "/m3u").openConnection();
					con.setConnectTimeout(8000);
					con.setReadTimeout(10000);
					con.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
					InputStream in = con.getInputStream();

					final String json;
					// MAX counts chars, not bytes: reading stops after 2,097,152 characters, and
					// anything beyond that is not read.
					final int MAX = 2 * 1024 * 1024; // 2MB sınırı
					Reader reader = new InputStreamReader(in, "UTF-8");
					char[] buffer = new char[8192];
					int remaining = MAX;
					// The initial capacity is the smaller of MAX and 65,536 chars, so small
					// responses don't allocate the full limit up front.
					StringBuilder sb = new StringBuilder(Math.min(MAX, 1 << 16));
					while (remaining > 0) {
						int read = reader.read(buffer, 0, Math.min(buffer.length, remaining));
						// read returns -1 at end of stream; 0 is treated the same so the loop
						// cannot spin.
						if (read <= 0) break;
						sb.append(buffer, 0, read);
						remaining -= read;
					}
					reader.close();
					json = sb.toString();

					// A body that is not a valid JSON array throws here and lands in the catch
					// below.
					final JSONArray jsonArray = new JSONArray(json);
					// An empty array shows a toast and returns; the finally block still
					// disconnects.
					if (jsonArray.length() == 0) {
						runOnUiThread(new Runnable() {
							@Override public void run() {
								Toast.makeText(getApplicationContext(), "Sheet boş.", Toast.LENGTH_LONG).show();
							}
						});
						return;
					}
					final JSONObject firstRow = jsonArray.getJSONObject(0);
					final List<String> headers = new ArrayList<>();
					// names() is null for an object with no keys, which leaves headers empty; the
					// UI code below handles that case.
					JSONArray keys = firstRow.names();
					if (keys != null) {
						for (int i = 0; i < keys.length(); i++) headers.add(keys.getString(i));
					}
					// Everything below touches views, so it runs on the UI thread; headers and
					// firstRow are final so the Runnable can capture them.
					runOnUiThread(new Runnable() {
						@Override public void run() {
							if (headers.isEmpty()) {
								Toast.makeText(getApplicationContext(), "Liste başlığı bulunamadı.", Toast.LENGTH_LONG).show();
								return;
							}
							// Kanal listesi özelliğini etkinleştir
							getIntent().putExtra("enable_channel_list", true);
							SharedPreferences sheetPref = getSharedPreferences("m3u_meta", MODE_PRIVATE);
							String lastHeader = sheetPref.getString("last_header", "");
							// Falls back to index 0 when no header is saved or the saved one is no
							// longer listed; e.g. a saved "B" with headers [A, B, C] selects 1.
							int selectedIndex = 0;
							if (lastHeader != null && lastHeader.length() > 0) {
								for (int i = 0; i < headers.size(); i++) {
									if (lastHeader.equals(headers.get(i))) { selectedIndex = i; break; }
								}
							}
							String chosenKey = headers.get(selectedIndex);
							_sheetName.set(chosenKey);
							tvTitle.setText(chosenKey);
							if (tvPickerTitle != null) tvPickerTitle.setText(chosenKey);
							// A missing key gives an empty URL; trim strips whitespace around the
							// sheet value.
							_activeUrl.set(firstRow.optString(chosenKey, "").trim());
							// Son seçimi kaydet
							sheetPref.edit().putString("last_header", chosenKey).apply();
							// Bekleyen M3U yükleme işlemini tetikle
							Runnable act = _pendingLoadAction.get();
							// Queued on the single bg worker, so it runs after any earlier load
							// has finished.
							if (act != null) { bg.execute(act); }

							// ---- PICKER DROPDOWN → AlertDialog + ListView (D-pad destekli koyu arka plan) ----
							final android.view.View.OnClickListener openCategoryList = new android.view.View.OnClickListener() {
								@Override
								public void onClick(android.view.View v) {
									// Dialog açılmadan önce mevcut selector'ları sakla
									final Drawable originalLvCategoriesSelector = (lvCategories != null) ? lvCategories.getSelector() : null;
									final Drawable originalLvChannelsSelector = (lvChannels != null) ? lvChannels.getSelector() : null;

									// Dialog açıkken alttaki listelerin selector'larını şeffaf yap
									if (lvCategories != null) lvCategories.setSelector(new ColorDrawable(0));
									if (lvChannels != null) lvChannels.setSelector(new ColorDrawable(0));

									// ======== İKON ========
									// ic_playlist_red drawable'ı yoksa sistem ikonuna düşer.
									int PNG_ID = getResources().getIdentifier("ic_playlist_red", "drawable", getPackageName());
									if (PNG_ID == 0) PNG_ID = android.R.drawable.ic_media_play;

									// ======== LİSTE ÖĞESİ ARKA PLANLARI (kart) ========
									class H {
										/**
										 * Rounded card with an 18 dp radius; a stroke is added
										 * only when strokePx is positive.
										 */
										android.graphics.drawable.Drawable card(int fill, int strokeColor, int strokePx) {
											float r = 18 * density;
											android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
											gd.setCornerRadius(r); gd.setColor(fill);
											if (strokePx > 0) gd.setStroke(strokePx, strokeColor);
											return gd;
										}
										/**
										 * The white card with red border covers activated,
										 * selected, focused and pressed; first match wins, so the
										 * empty state stays last.
										 */
										StateListDrawable selector() {
											StateListDrawable s = new StateListDrawable();
											android.graphics.drawable.Drawable stCard=card(0xFFFFFFFF,0xFFFF3B30,(int)(2*density)); // seçili: beyaz + kırmızı çerçeve
											android.graphics.drawable.Drawable normalCard=card(0xFF2B2F36,0x00000000,0); // normal: koyu gri kart, stroke 0
											s.addState(new int[]{android.R.attr.state_activated}, stCard);
											s.addState(new int[]{android.R.attr.state_selected},  stCard);
											s.addState(new int[]{android.R.attr.state_focused},   stCard);
											s.addState(new int[]{android.R.attr.state_pressed},   stCard);
											s.addState(new int[]{},                               normalCard);
											return s;
										}
										// Yazı rengi için state list (seçili → siyah, değil → açık gri)
										android.content.res.ColorStateList titleColors() {
											// Rows mark the checked item as activated, so the
											// title turns black exactly when its card turns white;
											// other rows keep light text on dark cards.
											return new android.content.res.ColorStateList(
												new int[][]{
													new int[]{android.R.attr.state_activated},
													new int[]{android.R.attr.state_selected},
													new int[]{android.R.attr.state_focused},
													new int[]{android.R.attr.state_pressed},
													new int[]{}
												},
												new int[]{
													0xFF000000, // seçili/focus/pressed -> siyah
													0xFF000000,
													0xFF000000,
													0xFF000000,
													0xFFE8EDF5  // normal -> açık gri
												}
											);
										}
									}
									// The local shares the class name, so H.selector() and
									// H.titleColors() below call through this instance.
									final H H = new H();

									// ======== DIALOG (başlık + liste, D-pad destekli) ========
									final android.widget.TextView dialogTitle = new android.widget.TextView(KatagoriActivity.this);
									dialogTitle.setText("Bölüm seç");
									dialogTitle.setTextColor(0xFFFFFFFF);
									dialogTitle.setTextSize(20f);
									dialogTitle.setTypeface(null, android.graphics.Typeface.BOLD);
									dialogTitle.setPadding((int)(16 * density), (int)(12 * density), (int)(16 * density), (int)(12 * density));
									dialogTitle.setBackgroundColor(0xFF2A3036);

									// Liste: kartlar arası boşluk, kart padding
									final ListView dialogList = new ListView(KatagoriActivity.this);
									// A transparent divider with a 10 dp height turns the divider
									// into a gap between cards.
									dialogList.setDivider(new android.graphics.drawable.ColorDrawable(0x00000000));
									dialogList.setDividerHeight((int)(10 * density));         // kartlar arası boşluk
									dialogList.setPadding((int)(18 * density), (int)(16 * density), (int)(18 * density), (int)(16 * density));
									// Lets the first and last cards scroll into the padding
									// instead of being clipped at its edge.
									dialogList.setClipToPadding(false);
									dialogList.setSelector(new android.graphics.drawable.ColorDrawable(0));
									dialogList.setBackgroundColor(0xFF1B2128);                 // koyu arka plan
									// Single choice keeps one checked position, which getView
									// mirrors into each row's activated state.
									dialogList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
									// D-pad merkez tuşuyla tetiklenen OnItemClickListener'ın çalışması için:
									dialogList.setItemsCanFocus(false);
									dialogList.setFocusable(true);
									dialogList.setFocusableInTouchMode(true);

									final androidx.appcompat.app.AlertDialog dialog =
										new androidx.appcompat.app.AlertDialog.Builder(KatagoriActivity.this)
											.setCustomTitle(dialogTitle)   // özel başlık
											.setView(dialogList)
											.create();

									if (dialog.getWindow() != null) {
										dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0xFF121619));
									}
									// Dialog referansını kaydet (D-pad geri tuşu için)
									_listDialogRef.set(dialog);

									// Copied into a final local because PNG_ID is reassigned and
									// the adapter needs an effectively final value.
									final int ICON = PNG_ID;
									final BaseAdapter adapter = new BaseAdapter() {
										@Override public int getCount(){ return headers.size(); }
										@Override public Object getItem(int pos){ return headers.get(pos); }
										@Override public long getItemId(int pos){ return pos; }

										@Override
										public View getView(int pos, View convertView, ViewGroup parent){
											// Reuses a recycled row when one is given; recycled
											// rows already hold the icon at index 0 and the title
											// at index 1, which the else branch relies on.
											LinearLayout row = (convertView instanceof LinearLayout)
												? (LinearLayout) convertView
												: new LinearLayout(KatagoriActivity.this);

											row.setOrientation(LinearLayout.HORIZONTAL);
											// A new selector is built for each bind, so rows never
											// share one drawable's state.
											row.setBackground(H.selector());
											row.setPadding((int)(16*density), (int)(16*density), (int)(16*density), (int)(16*density));
											// Satırın kendine tıklama/odak almasını engelle — tıklama dialogList.setOnItemClickListener ile gelsin
											row.setClickable(false);
											row.setFocusable(false);
											row.setFocusableInTouchMode(false);

											android.widget.ImageView icon;
											android.widget.TextView title;

											if (row.getChildCount() == 0) {
												icon = new android.widget.ImageView(KatagoriActivity.this);
												LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(28*density),(int)(28*density));
												lp.rightMargin = (int)(12*density);
												icon.setLayoutParams(lp);
												row.addView(icon);

												title = new android.widget.TextView(KatagoriActivity.this);
												title.setTextSize(18f);
												title.setTypeface(null, android.graphics.Typeface.BOLD);

												title.setSingleLine(true);

												title.setEllipsize(android.text.TextUtils.TruncateAt.END);
												title.setTextColor(H.titleColors());
												row.addView(title, new LinearLayout.LayoutParams(-1,-2,1));
											} else {
												icon  = (android.widget.ImageView) row.getChildAt(0);
												title = (android.widget.TextView) row.getChildAt(1);
											}

											icon.setImageResource(ICON);
											icon.setColorFilter(0xFFFF3B30);
											title.setText(headers.get(pos));
											// Seçim, ListView checked item üzerinden yönetiliyor
											row.setActivated(pos == dialogList.getCheckedItemPosition());

											return row;
										}
									};
									dialogList.setAdapter(adapter);

									// D-pad ile gezinmede de liste üzerinde görsel seçimi tutmak için
									dialogList.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
										// Checks the item under D-pad focus, and
										// notifyDataSetChanged rebinds the visible rows so getView
										// recomputes activated from the new checked position.
										@Override public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
											// D-pad navigasyonunu takip et; dokunmatik tıklamayla aynı görünmesi için
											dialogList.setItemChecked(position, true);
											((BaseAdapter) dialogList.getAdapter()).notifyDataSetChanged();
										}
										@Override public void onNothingSelected(android.widget.AdapterView<?> parent) {
											// When nothing is selected the checked item is
											// cleared, so no card stays highlighted.
											dialogList.clearChoices();
											((BaseAdapter) dialogList.getAdapter()).notifyDataSetChanged();
										}
									});

									// Ensure first/current item is focused and selected for D-pad navigation
									dialogList.post(new Runnable() {
										// Posted so it runs after the list has attached; it checks
										// the saved header (or index 0), scrolls to it and moves
										// focus into the list so the D-pad starts there.
										@Override
										public void run() {
											if (dialogList.getAdapter() != null && dialogList.getAdapter().getCount() > 0) {
												int sel = 0;
												// last_header'a göre seçimi başlat
												android.content.SharedPreferences sp = getSharedPreferences("m3u_meta", MODE_PRIVATE);
												String last = sp.getString("last_header", "");
												if (last != null && last.length() > 0) {
													for (int i = 0; i < headers.size(); i++) {
														if (last.equals(headers.get(i))) { sel = i; break; }
													}
												}
												dialogList.setItemChecked(sel, true);
												dialogList.setSelection(sel);
												dialogList.requestFocus();
											}
										}
									});

									dialogList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){
										// Order matters: clear state for the old section, set the
										// new header and URL, save it, reveal the main view, show
										// the overlay, then queue the loader so it reads the new
										// URL.
										@Override
										public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id){
											String key = headers.get(position);
											// Önbellekleri temizle
											_channelsByGroup.clear();
											_lastSelectedName.set("");
											_lastCategoryName.set("");
											// Yeni başlığı set et ve son seçimi kaydet
											_sheetName.set(key);
											tvTitle.setText(key);
											if (tvPickerTitle != null) tvPickerTitle.setText(key);
											_activeUrl.set(firstRow.optString(key, "").trim());
											getSharedPreferences("m3u_meta", MODE_PRIVATE).edit().putString("last_header", key).apply();
											// Ana sayfayı göster ve alt menüyü gizle
											sheetRoot.setVisibility(View.GONE);
											glChannels.setVisibility(View.VISIBLE);
											svChannels.setVisibility(View.VISIBLE);
											ivBack.setVisibility(View.GONE);
											showLoading.run();
											// Bekleyen M3U yükleme işlemini tetikle
											Runnable act = _pendingLoadAction.get();
											// Queued after _activeUrl is set, so the loader sees
											// the new section's URL.
											if (act != null) { bg.execute(act); }
											// Dismissing runs onDismiss, which clears
											// _listDialogRef and restores the list selectors.
											dialog.dismiss();
										}
									});

									// Dialog kapandığında selector'ları geri yükle
									dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(android.content.DialogInterface dialog) {
											// Reference temizle (D-pad geri tuşu için)
											_listDialogRef.set(null);
											// Orijinal selector'ları geri yükle
											if (lvCategories != null && originalLvCategoriesSelector != null) {
												lvCategories.setSelector(originalLvCategoriesSelector);
											}
											if (lvChannels != null && originalLvChannelsSelector != null) {
												lvChannels.setSelector(originalLvChannelsSelector);
											}
										}
									});

									// Shown only after the adapter and listeners are in place, so
									// the first selection events find them.
									dialog.show();
								}
							};

							// Picker kart: odak/seçili/basılı durumda beyaz arka plan
							if (cardPicker != null) {
								// The card shows a white fill for any highlight state; the title
								// and arrow tints turn black for the same states.
								float r3 = 18 * density;
								GradientDrawable gNormal = new GradientDrawable();
								gNormal.setCornerRadius(r3);
								gNormal.setColor(0xFF2B2F36);
								GradientDrawable gFocus = new GradientDrawable();
								gFocus.setCornerRadius(r3);
								gFocus.setColor(0xFFFFFFFF);
								StateListDrawable sPick = new StateListDrawable();
								sPick.addState(new int[]{android.R.attr.state_activated}, gFocus);
								sPick.addState(new int[]{android.R.attr.state_selected},  gFocus);
								sPick.addState(new int[]{android.R.attr.state_focused},   gFocus);
								sPick.addState(new int[]{android.R.attr.state_pressed},   gFocus);
								sPick.addState(new int[]{},                               gNormal);
								cardPicker.setBackground(sPick);
								cardPicker.setFocusable(true);
								cardPicker.setFocusableInTouchMode(true);
								cardPicker.setClickable(true);
								cardPicker.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
									@Override public void onFocusChange(android.view.View v, boolean hasFocus) {
										// Focus is mirrored into activated, the first state in the
										// lists, so D-pad focus shows the white card and black
										// text.
										v.setActivated(hasFocus);
									}
								});
								cardPicker.setOnTouchListener(new android.view.View.OnTouchListener() {
									@Override public boolean onTouch(android.view.View v, android.view.MotionEvent e) {
										// Clicks on ACTION_UP and consumes it, so the view's own
										// touch handling doesn't click a second time for the same
										// tap; earlier actions fall through to it.
										if (e.getAction()==android.view.MotionEvent.ACTION_UP) { v.performClick(); return true; }
										return false;
									}
								});
								cardPicker.setOnKeyListener(new android.view.View.OnKeyListener() {
									@Override public boolean onKey(android.view.View v, int keyCode, android.view.KeyEvent event) {
										// DPAD_CENTER or ENTER on key-down clicks; the matching
										// key-up is not consumed here.
										if (event.getAction()==android.view.KeyEvent.ACTION_DOWN && (
											keyCode==android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
											keyCode==android.view.KeyEvent.KEYCODE_ENTER)) {
											v.performClick();
											return true;
										}
										return false;
									}
								});
								if (tvPickerTitle != null) {
									android.content.res.ColorStateList colPick = new android.content.res.ColorStateList(
										new int[][]{
											new int[]{android.R.attr.state_activated},
											new int[]{android.R.attr.state_selected},
											new int[]{android.R.attr.state_focused},
											new int[]{android.R.attr.state_pressed},
											new int[]{}
										},
										new int[]{0xFF000000,0xFF000000,0xFF000000,0xFF000000,0xFFE8EDF5}
									);
									tvPickerTitle.setTextColor(colPick);
									// Duplicating the parent's state makes the colour follow the
									// card's activated, focused or pressed state.
									tvPickerTitle.setDuplicateParentStateEnabled(true);
									tvPickerTitle.setClickable(true);
									tvPickerTitle.setOnClickListener(new android.view.View.OnClickListener() {
										@Override public void onClick(android.view.View v) { cardPicker.performClick(); }
									});
								}
								if (ivPickerDrop != null) {
									android.content.res.ColorStateList colArrow = new android.content.res.ColorStateList(
										new int[][]{
											new int[]{android.R.attr.state_activated},
											new int[]{android.R.attr.state_selected},
											new int[]{android.R.attr.state_focused},
											new int[]{android.R.attr.state_pressed},
											new int[]{}
										},
										new int[]{0xFF000000,0xFF000000,0xFF000000,0xFF000000,0xFFE8EDF5}
									);
									ivPickerDrop.setImageTintList(colArrow);
									// Like the title, the arrow takes the card's state, so its
									// tint flips with the card background.
									ivPickerDrop.setDuplicateParentStateEnabled(true);
									ivPickerDrop.setClickable(true);
									ivPickerDrop.setOnClickListener(new android.view.View.OnClickListener() {
										@Override public void onClick(android.view.View v) { cardPicker.performClick(); }
									});
								}
								// All three views end up opening the same dialog: the title and
								// arrow forward their clicks to the card.
								cardPicker.setOnClickListener(openCategoryList);
							}
							// Runs whether or not the block above ran; it replaces the arrow's
							// forwarding listener with openCategoryList itself.
							cardPicker.setClickable(true);
							cardPicker.setOnClickListener(openCategoryList);
							ivPickerDrop.setClickable(true);
							ivPickerDrop.setOnClickListener(openCategoryList);
						}
					});
				} catch (Exception e) {
					// Any failure in connecting, reading or parsing ends here with a toast;
					// headers are never shown and the start-up fetch queues no load.
					runOnUiThread(new Runnable() { @Override public void run() { Toast.makeText(getApplicationContext(), "Listeler yüklenemedi.", Toast.LENGTH_LONG).show(); } });
				} finally {
					// Runs on every exit, including the empty-sheet return and the error path.
					if (con != null) con.disconnect();
				}
			}
		});
		// Started last, after every listener above has been set, so the UI callbacks it posts find
		// them ready.
		t.start();
	}

	// Basit Toast helper
	@Deprecated public void showMessage(String _s) { Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show(); }
	/**
	 * This and getLocationY read coordinates relative to the window, not the screen.
	 */
	@Deprecated public int getLocationX(View _v) { int _location[] = new int[2]; _v.getLocationInWindow(_location); return _location[0]; }
	@Deprecated public int getLocationY(View _v) { int _location[] = new int[2]; _v.getLocationInWindow(_location); return _location[1]; }
	/**
	 * The range is inclusive: min 1 and max 6 give nextInt(6) + 1, so 1 to 6; each call creates a
	 * new Random.
	 */
	@Deprecated public int getRandom(int _min, int _max) { Random random = new Random(); return random.nextInt(_max - _min + 1) + _min; }
	/**
	 * Returns only the positions whose SparseBooleanArray value is true, as doubles; positions
	 * stored as false are skipped.
	 */
	@Deprecated public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) { ArrayList<Double> _result = new ArrayList<Double>(); SparseBooleanArray _arr = _list.getCheckedItemPositions(); for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) { if (_arr.valueAt(_iIdx)) _result.add((double)_arr.keyAt(_iIdx)); } return _result; }
	/**
	 * Converts dp to pixels with the current display metrics, e.g. 10 at density 2.0 gives 20.0.
	 */
	@Deprecated public float getDip(int _input) { return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)_input, getResources().getDisplayMetrics()); }
	@Deprecated public int getDisplayWidthPixels() { return getResources().getDisplayMetrics().widthPixels; }
	@Deprecated public int getDisplayHeightPixels() { return getResources().getDisplayMetrics().heightPixels; }

	/**
	 * Called from onCreate before initializeLogic but has an empty body.
	 */
	@SuppressWarnings("unused")
	private void initialize(Bundle _savedInstanceState) {}
}
