package com.jalvenex.tvplayer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.LruCache;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the announcements screen entirely in code on top of the window content, then fetches
 * announcement rows on a background thread, filters and sorts them, and renders each one as an
 * image card or a text card.
 */
public class DuyuruActivity extends AppCompatActivity {

	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		// The order matters: the layout is set first, then initialize, then initializeLogic, which
		// sets a second layout and builds the real view tree on top of it.
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.duyuru);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		
	}
	
	
	/**
	 * Creates the card root, header, scrollable panel and loading overlay, attaches them to
	 * android.R.id.content, and starts the fetch thread. The overlay stays visible until that
	 * thread's UI callback or its error handler hides it.
	 */
	private void initializeLogic() {

		// This second setContentView replaces the duyuru layout, so the dynamic root below is
		// added over activity_duyuru.
		setContentView(R.layout.activity_duyuru);
		// Density converts dp values to pixels; for example, at density 2.0 the 16 dp padding
		// becomes 32 px.
		final float den = getResources().getDisplayMetrics().density;

		ViewGroup content = findViewById(android.R.id.content);

		// --- KART KÖK ---
		FrameLayout root = new FrameLayout(this);
		// The tag lets a later run find and remove this root, so two copies are never stacked.
		root.setTag("duyuru_root");
		final int pad = (int)(16*den);
		root.setPadding(pad, pad, pad, pad);

		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xFF101622); // koyu zemin
		bg.setCornerRadius(24f*den);
		root.setBackground(bg);

		// Aynı Duyuru varsa kaldır
		for (int i = content.getChildCount() - 1; i >= 0; i--) {
			View v = content.getChildAt(i);
			if ("duyuru_root".equals(String.valueOf(v.getTag()))) content.removeViewAt(i);
		}

		// --- BAŞLIK SATIRI ---
		LinearLayout header = new LinearLayout(this);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);

		TextView back = new TextView(this);
		back.setText("←");
		back.setTextSize(20f);
		back.setTextColor(0xFF9FB3C8);
		back.setPadding((int)(8*den), (int)(6*den), (int)(12*den), (int)(6*den));
		back.setOnClickListener(v -> finish());

		TextView title = new TextView(this);
		title.setText("DUYURULAR");
		title.setTextColor(0xFFE8EDF5);
		title.setTypeface(null, Typeface.BOLD);
		title.setTextSize(20f);

		header.addView(back);
		LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		tlp.leftMargin = (int)(4*den);
		header.addView(title, tlp);

		// --- İÇ PANEL / LİSTE ---
		LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);

		ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		scroll.addView(panel, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		));

		LinearLayout body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the header keeps its natural height and the
		// scroll view takes the rest.
		body.addView(header, new LinearLayout.LayoutParams(-1, -2));
		body.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
		root.addView(body);

		// --- LOADING OVERLAY ---
		final FrameLayout overlay = new FrameLayout(this);
		// A clickable overlay takes the touches, so the list beneath cannot be tapped while
		// loading.
		overlay.setClickable(true);
		GradientDrawable ob = new GradientDrawable();
		ob.setColor(0x80101622); // yarı saydam
		ob.setCornerRadius(24f*den);
		overlay.setBackground(ob);
		LinearLayout loading = new LinearLayout(this);
		loading.setOrientation(LinearLayout.HORIZONTAL);
		loading.setGravity(Gravity.CENTER_VERTICAL);
		int ld = (int)(14*den);
		int lv = (int)(12*den);
		loading.setPadding(ld, lv, ld, lv);
		GradientDrawable lb = new GradientDrawable();
		lb.setColor(0xCC1A2233);
		lb.setCornerRadius(16f*den);
		loading.setBackground(lb);
		ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		TextView lt = new TextView(this);
		lt.setText("Yükleniyor…"); lt.setTextColor(0xFFE8EDF5); lt.setTextSize(16f); lt.setPadding(lv,0,0,0);
		loading.addView(pb); loading.addView(lt);
		FrameLayout.LayoutParams olp = new FrameLayout.LayoutParams(-2,-2);
		olp.gravity = Gravity.CENTER;
		overlay.addView(loading, olp);
		// The overlay starts hidden and is only made visible just before the fetch begins.
		overlay.setVisibility(View.GONE);
		// It is added after body, so it draws on top of the list.
		root.addView(overlay, new FrameLayout.LayoutParams(-1,-1));

		// Ekle
		content.addView(root, new FrameLayout.LayoutParams(-1, -1));

		// -------------------------------------------------------------
		// GÖRSEL YÜKLEYİCİ (basit LruCache + arka plan thread)
		class ImageLoader {
			/**
			 * The limit is an eighth of the maximum heap divided by 1024; for example, a 256 MiB
			 * heap gives 32768.
			 */
			final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
					(int)(Runtime.getRuntime().maxMemory()/1024/8));
			/**
			 * An empty or null URL clears the image. A cache hit is applied at once. Otherwise a
			 * new thread downloads and decodes the image, so a failed download leaves the view as
			 * it was. Concurrent calls for the same URL each start their own download.
			 */
			void load(final String url, final ImageView iv) {
				if (url == null || url.length()==0) { iv.setImageDrawable(null); return; }
				Bitmap bm = cache.get(url);
				if (bm != null) { iv.setImageBitmap(bm); return; }
				new Thread(new Runnable(){ @Override public void run(){
					HttpURLConnection c = null;
					try {
						c = (HttpURLConnection) new URL(url).openConnection();
						c.setConnectTimeout(8000); c.setReadTimeout(15000);
						c.setRequestProperty("User-Agent","Mozilla/5.0 (Android)");
						InputStream in = c.getInputStream();
						// decodeStream returns null for data it cannot decode; then nothing is
						// cached and the view is left unchanged.
						final Bitmap out = BitmapFactory.decodeStream(in);
						if (out != null) cache.put(url, out);
						// The ImageView may only be changed on the UI thread, so the bitmap is
						// posted there.
						runOnUiThread(new Runnable(){ @Override public void run(){
							if (out != null) iv.setImageBitmap(out);
						}});
						try{ in.close(); }catch(Exception ignore){}
						c.disconnect();
					}catch(Exception e){ /* sessizce geç */ }
					finally { if (c != null) c.disconnect(); }
				}}).start();
			}
		}
		final ImageLoader imageLoader = new ImageLoader();

		// ---------------- Duyuru OpenSheet Fetcher (çoklu anahtar uyumlu) ----------------
		overlay.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				final String SHEET_ID = "YOUR_SHEET_ID";
				// The sheet name is appended as a path segment to Lic.SHEET_URL, and the A1:Z
				// range is added as a query parameter.
				final String SHEET_NAME = "duyuru3";

				HttpURLConnection con = null;
				try {
					String base = Lic.SHEET_URL + "/" + SHEET_NAME;
					String url = base + "?" + "range=A1:Z";
					con = (HttpURLConnection) new URL(url).openConnection();
					con.setConnectTimeout(9000);
					con.setReadTimeout(12000);
					con.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
					con.setRequestProperty("Accept", "application/json");

					BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) sb.append(line);
					br.close();

					// The body must be a JSON array of objects. Otherwise this line or
					// getJSONObject throws, and the whole load falls through to the catch block.
					final JSONArray rows = new JSONArray(sb.toString());
					final ArrayList<JSONObject> display = new ArrayList<JSONObject>();

					for (int i = 0; i < rows.length(); i++) {
						JSONObject o = rows.getJSONObject(i);

						// enabled kontrolü: sayı ise 1 olmalı, metin ise boş ya da olumlu bir değer olmalı
						boolean enabled = true;
						String[] enabledKeys = {"enabled","Enabled","aktif","Aktif","active","Active"};
						// The first key in this list that exists on the row decides. A row with
						// none of these keys counts as enabled.
						String enabledKey = findExistingKey(o, enabledKeys, null);
						if (enabledKey != null) {
							String sRaw = o.optString(enabledKey, "").trim().toLowerCase(Locale.ROOT);
							// optInt also parses numeric strings, so "1" gives 1 and "0" gives 0,
							// while "evet" or "" give the -999 sentinel and fall to the string
							// rules. For example, a value of 0 disables the row, "" or "evet"
							// keeps it, and a number 2 disables it.
							int iRaw = o.optInt(enabledKey, -999);
							if (iRaw != -999) {
								enabled = iRaw == 1;
							} else {
								enabled = sRaw.isEmpty() || "1".equals(sRaw) || "true".equals(sRaw) || "evet".equals(sRaw) || "on".equals(sRaw);
							}
						}
						if (!enabled) continue;

						// farklı anahtar adları
						String title = get(o, new String[]{"title","baslik","name","text","Title","Baslik","Name","Text"});
						String text  = o.optString("text", o.optString("Text", "")).trim();
						String link  = "";
						for (String k : new String[]{"url","image","resim","link","Url","Image","Resim","Link"}) {
							String v = o.optString(k, "").trim();
							if (v.startsWith("http://") || v.startsWith("https://")) { link = v; break; }
						}
						// --- İmaj alanını A1:Z'de başka sütunlarda da ara
						if (link.length()==0) {
							// Otherwise every column of the row is scanned, and the first http(s)
							// value in the object's key order is used.
							Iterator<String> it = o.keys();
							while (it.hasNext()) {
								String k = it.next();
								String v = o.optString(k, "").trim();
								if (v.startsWith("http://") || v.startsWith("https://")) { link = v; break; }
							}
						}
						final String fImg = link.trim();

						String fText  = text.trim();
						String fTitle = title.trim();
						// An empty title falls back to the text, then to "Duyuru". For example,
						// title "" with text "Bakım" gives the title "Bakım".
						if (fTitle.length()==0) fTitle = fText.length()>0 ? fText : "Duyuru";
						// Rows without an order go to the end with 9999.
						int    fOrder = o.optInt("order", o.optInt("Order", 9999));

						if (fTitle.length()==0 && fImg.length()==0) continue;

						// The row is normalised to fixed keys (title, text, url, order), which the
						// UI code reads back.
						JSONObject m = new JSONObject();
						m.put("title", fTitle);
						m.put("text", fText);
						m.put("url",  fImg);
						m.put("order", fOrder);
						display.add(m);
					}

					// Collections.sort is stable, so rows with equal order keep their sheet order.
					Collections.sort(display, new Comparator<JSONObject>() {
						@Override public int compare(JSONObject a, JSONObject b) {
							return Integer.compare(a.optInt("order", 9999), b.optInt("order", 9999));
						}
					});

					runOnUiThread(new Runnable() {
						@Override public void run() {
							// The panel is cleared before rebuilding, so a repeated load does not
							// duplicate cards.
							panel.removeAllViews();
							if (display.isEmpty()) {
								TextView empty = new TextView(DuyuruActivity.this);
								empty.setText("Aktif duyuru yok.");
								empty.setTextColor(0x99FFFFFF);
								int pad12 = (int)(12 * den);
								empty.setPadding(pad12, (int)(8*den), pad12, (int)(8*den));
								panel.addView(empty);
							} else {
								for (final JSONObject it : display) {
									String t = it.optString("title","Duyuru");
									String x = it.optString("text","");
									final String img = it.optString("url","").trim();

									GradientDrawable cardBg = new GradientDrawable();
									cardBg.setCornerRadius(16f * den);
									cardBg.setStroke((int)(1.5f * den), 0x33FFFFFF);

									// A row with an image URL becomes an image card showing its
									// title and image, but not its text. Any other row becomes a
									// text card.
									if (img.length() > 0) {
										// --- GÖRSEL KART ---
										final LinearLayout card = new LinearLayout(DuyuruActivity.this);
										card.setOrientation(LinearLayout.VERTICAL);
										int cardPad = (int)(10*den);
										card.setPadding(cardPad, cardPad, cardPad, cardPad);
										cardBg.setColor(0x14111111);
										card.setBackground(cardBg);
										card.setClickable(true);
										card.setFocusable(true);

										if (t != null && t.length()>0) {
											TextView tv = new TextView(DuyuruActivity.this);
											tv.setText(t);
											tv.setTextColor(0xFFFFFFFF);
											tv.setTypeface(null, Typeface.BOLD);
											tv.setTextSize(16f);
											tv.setPadding((int)(2*den),0,(int)(2*den),(int)(6*den));
											card.addView(tv, new LinearLayout.LayoutParams(-1, -2));
										}

										ImageView iv = new ImageView(DuyuruActivity.this);
										iv.setAdjustViewBounds(true);
										iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
										// The image area has a fixed height of 180 dp, and
										// CENTER_CROP fills it.
										card.addView(iv, new LinearLayout.LayoutParams(-1, (int)(180*den)));

										// The load is asynchronous, and the one loader's cache is
										// shared by all cards.
										imageLoader.load(img, iv);

										// ripple/selectable
										try{
											// The theme's selectableItemBackground is set as the
											// foreground to give pressed feedback. Any exception
											// here is ignored, and the card simply has no ripple.
											TypedArray ta = obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
											card.setForeground(ta.getDrawable(0));
											ta.recycle();
										}catch(Exception ignore){}

										card.setOnClickListener(new View.OnClickListener() {
											@Override public void onClick(View v) {
												// Görsel URL'sini kopyala
												ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
												// Tapping an image card copies the image URL rather
												// than the title.
												cm.setPrimaryClip(ClipData.newPlainText("duyuru_resim", img));
												Toast.makeText(getApplicationContext(),"Görsel URL kopyalandı",Toast.LENGTH_SHORT).show();
											}
										});

										LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
										clp.topMargin = cardPad;
										panel.addView(card, clp);

									} else {
										// --- METİN KART ---
										final LinearLayout card = new LinearLayout(DuyuruActivity.this);
										card.setOrientation(LinearLayout.VERTICAL);
										int cardPad = (int)(14*den);
										card.setPadding(cardPad, cardPad, cardPad, cardPad);
										cardBg.setColor(0x19111111);
										card.setBackground(cardBg);
										card.setClickable(true);
										card.setFocusable(true);

										TextView tv = new TextView(DuyuruActivity.this);
										tv.setTextColor(0xFFFFFFFF);
										tv.setTextSize(18f);
										tv.setTypeface(null, Typeface.BOLD);
										tv.setText(t);

										TextView tx = new TextView(DuyuruActivity.this);
										tx.setTextColor(0xFFCED4DA);
										tx.setTextSize(14f);
										tx.setText(x);
										tx.setPadding(0,(int)(6*den),0,0);

										card.addView(tv, new LinearLayout.LayoutParams(-1,-2));
										card.addView(tx, new LinearLayout.LayoutParams(-1,-2));

										// ripple
										try{
											TypedArray ta = obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
											card.setForeground(ta.getDrawable(0));
											ta.recycle();
										}catch(Exception ignore){}

										card.setOnClickListener(new View.OnClickListener() {
											@Override public void onClick(View v) {
												ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
												// The copied text is the title, a newline, then the
												// text, trimmed; for example, title "A" with text ""
												// copies "A".
												String txt = (t==null?"":t) + "\n" + (x==null?"":x);
												cm.setPrimaryClip(ClipData.newPlainText("duyuru", txt.trim()));
												Toast.makeText(getApplicationContext(),"Kopyalandı",Toast.LENGTH_SHORT).show();
											}
										});

										LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
										clp.topMargin = (int)(10*den);
										panel.addView(card, clp);
									}
								}
							}
							// The overlay is hidden only after all cards are added.
							overlay.setVisibility(View.GONE);
						}
					});

				} catch (final Exception e) {
					runOnUiThread(new Runnable() { @Override public void run() {
						overlay.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "Duyuru yüklenemedi.", Toast.LENGTH_SHORT).show();
					}});
				} finally {
					// Runs on both the success and failure paths; a failing disconnect is ignored.
					if (con != null) try{ con.disconnect(); }catch(Exception ignore){}
				}
			}
		}).start();
	}

	// ——— yardımcılar ———
	private static String get(JSONObject o, String[] keys) {
		// Keys are tried in the given order, and a key whose value is empty or blank is skipped.
		// Any exception is swallowed, and the result is "".
		try {
			for (String k: keys) {
				if (o.has(k)) {
					String v = o.optString(k, "").trim();
					if (v != null && v.length() > 0) return v;
				}
			}
		} catch (Exception ignore) {}
		return "";
	}
	private static String findExistingKey(JSONObject o, String[] keys, String fallback) {
		// Returns the first key that is present, even if its value is empty; fallback only applies
		// when none of the keys exist.
		for (String k: keys) if (o.has(k)) return k;
		return fallback;
	}

	
	@Deprecated
	public void showMessage(String _s) {
		// The toast uses the application context, so it does not depend on this activity's window.
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		int _location[] = new int[2];
		// The coordinates are relative to the window, not the screen; index 0 is x.
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		// Index 1 of the window location is y.
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// Both bounds are inclusive; for example, (3, 5) gives nextInt(3) + 3, so a value from 3
		// to 5. If max is less than min, nextInt throws.
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		// Only positions whose value is true are added, each as a double.
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input){
		// Converts dp to pixels; for example, 10 at density 2.0 gives 20.0.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels(){
		// The width is in physical pixels from the current display metrics.
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels(){
		// The height is in physical pixels from the current display metrics.
		return getResources().getDisplayMetrics().heightPixels;
	}
}
