/*
 * Builds the home screen: it swaps in the main layout, adjusts the window, and wires each tile it
 * can find under any of several candidate id names so that it opens another screen or an external
 * link. All tiles share one touch listener that shrinks and lifts them while pressed and springs
 * them back on release. A user-info button shows the license code and the days left, read through
 * Lic. While this activity is resumed, a Handler loop asks the license server for a ban state. On
 * a ban it shows a dialog that cannot be cancelled, whose contact button fetches a link through a
 * function with a 10-minute preference cache.
 */
package com.jalvenex.tvplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnasayfaActivity extends AppCompatActivity {

	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.anasayfa);
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		
	}
	
	private void initializeLogic() {
		// anasayfa olarak activity_main1 aç
		setContentView(R.layout.activity_main1);

		try {
			// Forces software rendering for the whole window; the try block keeps a failure here
			// from stopping the rest of the screen setup.
			View decorView = getWindow().getDecorView();
			if (decorView != null) decorView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Throwable ignore) {}
		// tam ekran (immersive sticky)
		getWindow().getDecorView().setSystemUiVisibility(5894);

		// One listener instance is shared by every tile, so any change to the press effect applies
		// to all of them.
		View.OnTouchListener anaTouchFx = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				switch (ev.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						// Basınca hafif küçül (derinlik ver)
						v.animate().scaleX(0.96f).scaleY(0.96f)
						.setDuration(100).setInterpolator(new DecelerateInterpolator())
						.start();
						// Both calls go to the same ViewPropertyAnimator, so the decelerate
						// interpolator set just before also drives this lift, and this call's
						// duration is used only for the translationZ animation.
						v.animate().translationZ(12f).setDuration(100).start();
						break;
					}
					case MotionEvent.ACTION_UP:
					// CANCEL is handled with UP so that a press interrupted by scrolling or focus
					// loss still restores scale 1 and elevation 0 instead of leaving the tile
					// shrunk.
					case MotionEvent.ACTION_CANCEL: {
						// Bırakınca elastik geri dön
						v.animate().scaleX(1f).scaleY(1f)
						.setDuration(140).setInterpolator(new OvershootInterpolator(1.15f))
						.start();
						v.animate().translationZ(0f).setDuration(120).start();
						break;
					}
				}
				return false; // click tıklamayı tetiklemeye devam etsin
			}
		};


		class M3UPicker {
			String pick(SharedPreferences sp) {
				try {
					String fromLast = sp.getString("last_m3u_url", "");
					if (fromLast != null && fromLast.length() > 0) return fromLast;

					String storeJson = sp.getString("m3u_store", "[]");
					JSONArray arr = new JSONArray(storeJson);
					if (arr.length() > 0) {
						JSONObject it = arr.getJSONObject(0);
						String url = it.optString("url", "");
						if (url != null && url.length() > 0) return url;
					}
				} catch (Exception ignore) {}

				String fromUser = sp.getString("user_m3u_url", "");
				return (fromUser != null) ? fromUser : "";
			}
		}

		new M3UPicker();

		// ----- KAYIT HELPER -----
		final class SaveM3uHelper {
			void run(SharedPreferences sp, String urlRaw, String name, Activity act) {
				String url = (urlRaw == null) ? "" : urlRaw.trim();
				if (url.length() == 0) { Toast.makeText(act, "URL boş olamaz", Toast.LENGTH_SHORT).show(); return; }
				String u = url.toLowerCase(Locale.US);
				if (!(u.startsWith("http://") || u.startsWith("https://"))) {
					Toast.makeText(act, "Geçersiz URL", Toast.LENGTH_SHORT).show(); 
					return;
				}

				try {
					String storeJson = sp.getString("m3u_store", "[]");
					JSONArray arr = new JSONArray(storeJson);

					if (name == null || name.trim().length() == 0) {
						int max = 0;
						for (int i = 0; i < arr.length(); i++) {
							JSONObject it = arr.optJSONObject(i);
							if (it != null) {
								String nm = it.optString("name", "");
								if (nm != null && nm.toUpperCase(Locale.US).startsWith("M3U")) {
									String digits = nm.replaceFirst("(?i)^M3U\\s*", "");
									try {
										int n = Integer.parseInt(digits.trim());
										if (n > max) max = n;
									} catch (Exception ignore2) {}
								}
							}
						}
						while (true) {
							max++;
							String genName = "M3U " + max;
							boolean exists = false;
							for (int i = 0; i < arr.length(); i++) {
								JSONObject it = arr.optJSONObject(i);
								if (it != null && genName.equalsIgnoreCase(it.optString("name", ""))) {
									exists = true; break;
								}
							}
							if (!exists) { name = genName; break; }
						}
					}

					boolean updated = false;
					for (int i = 0; i < arr.length(); i++) {
						JSONObject it = arr.getJSONObject(i);
						if (name.equalsIgnoreCase(it.optString("name", ""))) {
							it.put("url", url);
							updated = true;
							break;
						}
					}
					if (!updated) {
						JSONObject it = new JSONObject();
						it.put("name", name);
						it.put("url", url);
						JSONArray na = new JSONArray();
						na.put(it);
						for (int i2 = 0; i2 < arr.length(); i2++) na.put(arr.get(i2));
						arr = na;
					}

					sp.edit()
					.putString("m3u_store", arr.toString())
					.putString("user_m3u_url", url)
					.putString("last_m3u_url", url)
					.apply();

					Toast.makeText(act, "Kaydedildi: " + name, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(act, "Kayıt hatası", Toast.LENGTH_SHORT).show();
				}
			}
		}
		new SaveM3uHelper();

		// Tries each id name in array order; getIdentifier returns 0 for a name the package does
		// not define, and the first name that resolves to a view present in the current layout
		// wins. For example, with {"tile_playback","tile_m3u"} where only tile_m3u exists, the
		// tile_m3u view is returned. Returns null when no name matches, and every caller checks
		// for that.
		class Finder {
			View by(String[] ids) {
				for (int i = 0; i < ids.length; i++) {
					String name = ids[i];
					int resId = getResources().getIdentifier(name, "id", getPackageName());
					if (resId != 0) {
						try {
							View v = (View) findViewById(resId);
							if (v != null) return v;
						} catch (Exception ignore) {}
					}
				}
				return null;
			}
		}
final View tileM3u = (new Finder()).by(new String[]{
				"tile_playback","tile_m3u","card_m3u","m3u","playback","tile_word","word"
		});

		if (tileM3u != null) {
                tileM3u.setOnTouchListener(anaTouchFx);
                tileM3u.setClickable(true);
				// Only this tile turns long clicks off; the other tiles keep their layout default.
				tileM3u.setLongClickable(false);
			
			// A one-element array lets the local scanner class store its result, because locals
			// captured by a local class must be effectively final.
			final TextView[] _foundTv = new TextView[1];
				// Depth-first, pre-order search that stops at the first TextView, which may be the
				// root itself; nested groups are searched child by child in index order.
				class _FindTv {
					void scan(View v) {
						if (_foundTv[0] != null || v == null) return;
						if (v instanceof TextView) { _foundTv[0] = (TextView) v; return; }
						if (v instanceof ViewGroup) {
							ViewGroup g = (ViewGroup) v;
							for (int i = 0; i < g.getChildCount(); i++) scan(g.getChildAt(i));
						}
					}
				}
				new _FindTv().scan(tileM3u);
				// Relabels only the first text found, so a tile with a title and a subtitle gets
				// only its earlier TextView changed.
				if (_foundTv[0] != null) _foundTv[0].setText("İPTV");

			tileM3u.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Class<?> cls;
					// getPackageName returns the application id, which can differ from the Java
					// package, so the fixed package name is tried when the first lookup throws
					// ClassNotFoundException.
					try { cls = Class.forName(getPackageName() + ".WordActivity"); }
					catch (ClassNotFoundException e1) { cls = Class.forName("com.jalvenex.tvplayer.WordActivity"); }
					Intent i = new Intent(AnasayfaActivity.this, cls);
					startActivity(i);
				} catch (Exception e) {
					Toast.makeText(AnasayfaActivity.this, "WordActivity bulunamadı.", Toast.LENGTH_SHORT).show();
					return;
				}
				// overridePendingTransition has to come after startActivity to replace the default
				// animation with a fade.
				try { overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); } catch (Exception ignore) {}
			}
		});
		}

		// ====== LIVE kart (isim değişmiş olsa da yakala) ======
		final View tileLive = (new Finder()).by(new String[]{
				"tile_live","live","card_live"
		});
		// Same lookup-and-launch pattern as the previous tile, with the category screen as the
		// target.
		if (tileLive != null) {
				tileLive.setOnTouchListener(anaTouchFx);
			tileLive.setClickable(true);

			tileLive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Class<?> cls;
						try { cls = Class.forName(getPackageName() + ".KatagoriActivity"); }
						catch (ClassNotFoundException e1) { cls = Class.forName("com.jalvenex.tvplayer.KatagoriActivity"); }
						Intent i = new Intent(AnasayfaActivity.this, cls);
						startActivity(i);
					} catch (Exception e) {
						Toast.makeText(AnasayfaActivity.this, "TestActivity bulunamadı.", Toast.LENGTH_SHORT).show();
						return;
					}
					try { overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); } catch (Exception ignore) {}
				}
			});
		}

		// ====== DUYURU kartı -> Telegram (Google Sheets'ten çek) ======
		final String TELEGRAM_SHEET_URL =
				Lic.SHEET_URL + "/telegram";

		final View tileDuyuru = (new Finder()).by(new String[]{
				"tile_local","tile_duyuru","announce","duyuru","tile_news"
		});
		if (tileDuyuru != null) {
			tileDuyuru.setOnTouchListener(anaTouchFx);
			tileDuyuru.setClickable(true);

			// kart yazısını TELEGRAM yap
			class TileLabeler {
				/**
				 * Uses the same first-TextView depth-first search as above, packaged so that it
				 * takes the text as an argument.
				 */
				void setLabel(View root, String text) {
					final TextView[] tv = new TextView[1];
					class Scan {
						void scan(View v) {
							if (tv[0]!=null || v==null) return;
							if (v instanceof TextView) { tv[0]=(TextView)v; return; }
							if (v instanceof ViewGroup) {
								ViewGroup g=(ViewGroup)v;
								for (int i=0;i<g.getChildCount();i++) scan(g.getChildAt(i));
							}
						}
					}
					new Scan().scan(root);
					if (tv[0]!=null) tv[0].setText(text);
				}
            }
				new TileLabeler().setLabel(tileDuyuru, "TELEGRAM");

			tileDuyuru.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// The toast is shown at once because the fetch below runs on a worker thread
					// and can take up to the connect and read timeouts.
					Toast.makeText(AnasayfaActivity.this, "Yükleniyor...", Toast.LENGTH_SHORT).show();

					// Network I/O runs off the main thread, since Android rejects network calls
					// made on it.
					new Thread(new Runnable() {
						@Override public void run() {
							String found = "";
							HttpURLConnection c = null;
							try {
								// cache-bypass
								String bust = TELEGRAM_SHEET_URL + "?t=" + System.currentTimeMillis();
								c = (HttpURLConnection) new URL(bust).openConnection();
								// An 8-second connect limit and a 10-second read limit; a timeout
								// throws into the catch below, so found stays empty and the user
								// gets the not-found toast.
								c.setConnectTimeout(8000);
								c.setReadTimeout(10000);
								c.setRequestProperty("User-Agent","Mozilla/5.0 (Android)");

								BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(),"UTF-8"));
								StringBuilder sb = new StringBuilder(); String ln;
								while ((ln = br.readLine()) != null) sb.append(ln);
								br.close(); c.disconnect();

								// Beklenen format: [{"telegram":"https://..."}]
								JSONArray arr = new JSONArray(sb.toString());
								if (arr.length() > 0) {
									JSONObject o = arr.getJSONObject(0);

									// 1) Öncelik: açık kolon ismi
									String u = o.optString("telegram", "");
									if (u != null && u.startsWith("http")) {
										found = u;
									} else {
										// 2) Fallback: TÜM alanlar içinde http arıyoruz
										Iterator<String> it = o.keys();
										// Fallback: takes the first value in key iteration order
										// that starts with "http", whatever its column name.
										while (it.hasNext()) {
											String key = it.next();
											String val = String.valueOf(o.optString(key, ""));
											if (val != null && val.startsWith("http")) {
												found = val;
												break;
											}
										}
									}

								}
							} catch (Exception e) {
								// hata durumunda found boş kalsın
							} finally {
								// Runs on every path, so a failed read still releases the
								// connection.
								if (c != null) c.disconnect();
							}

								// Copied into a final local so the UI runnable can capture it.
								final String finalUrl = found;
							runOnUiThread(new Runnable() {
								@Override public void run() {
									// Checked again here because found is empty after any failure
									// or when no http value exists; only an http-prefixed string
									// reaches ACTION_VIEW.
									if (finalUrl != null && finalUrl.startsWith("http")) {
										try {
											Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
											startActivity(it);
										} catch (Exception e) {
											Toast.makeText(AnasayfaActivity.this,"Bağlantı açılamadı",Toast.LENGTH_SHORT).show();
										}
									} else {
										Toast.makeText(AnasayfaActivity.this,"Telegram adresi bulunamadı",Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					}).start();
				}
			});
		}



		// ====== FILM kartı -> FilmActivity ======

		final View tileFilm = (new Finder()).by(new String[]{
				"tile_movies","tile_film","film","card_film"
		});
		if (tileFilm != null) {
				tileFilm.setOnTouchListener(anaTouchFx);
			tileFilm.setClickable(true);

			tileFilm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Class<?> cls;
						try { cls = Class.forName(getPackageName() + ".FilmActivity"); }
						catch (ClassNotFoundException e1) { cls = Class.forName("com.jalvenex.tvplayer.FilmActivity"); }
						Intent i = new Intent(AnasayfaActivity.this, cls);
						startActivity(i);
					} catch (Exception e) {
						Toast.makeText(AnasayfaActivity.this, "FilmActivity bulunamadı.", Toast.LENGTH_SHORT).show();
						return;
					}
					try { overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); } catch (Exception ignore) {}
				}
			});
		}



		// ====== DİZİ kartı -> DiziActivity ======

		final View tileDizi = (new Finder()).by(new String[]{
				"tile_series","tile_dizi","dizi","card_dizi","series"
		});
		if (tileDizi != null) {
				tileDizi.setOnTouchListener(anaTouchFx);
			tileDizi.setClickable(true);

			tileDizi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Class<?> cls;
						try { cls = Class.forName(getPackageName() + ".DiziActivity"); }
						catch (ClassNotFoundException e1) { cls = Class.forName("com.jalvenex.tvplayer.DiziActivity"); }

						Intent i = new Intent(AnasayfaActivity.this, cls);
						startActivity(i);
					} catch (Exception e) {
						Toast.makeText(AnasayfaActivity.this, "DiziActivity bulunamadı.", Toast.LENGTH_SHORT).show();
						return;
					}
					try { overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); } catch (Exception ignore) {}
				}
			});
		}
	
// ---- Bilgilerim butonu ----
					View userBtn = findViewById(R.id.btn_user);
					if (userBtn != null) {
						userBtn.setOnClickListener(new View.OnClickListener() {
							@Override public void onClick(View v) {
								String user = null;
								// Each Lic call is guarded on its own, so a failure leaves user or
								// exp null and days at -1 instead of cancelling the dialog.
								try { user = Lic.getUser(AnasayfaActivity.this); } catch (Throwable ignore){}
								String exp  = null;
								try { exp  = Lic.getExpiry(AnasayfaActivity.this); } catch (Throwable ignore){}
								long days = -1;
								try { days = Lic.daysLeft(exp); } catch (Throwable ignore){}
								try {
									// A blank or missing code shows a dash; days below zero show
									// as unknown. For example, days 0 shows "0 gün", and days -1
									// shows "bilinmiyor".
									String code = (user != null && !user.trim().isEmpty()) ? user.trim() : "—";
									String msg = "Kod: " + code + "\n" +
											"Kalan süre: " + (days >= 0 ? (days + " gün") : "bilinmiyor");
									new AlertDialog.Builder(AnasayfaActivity.this)
											.setTitle("Bilgilerim")
											.setMessage(msg)
											.setPositiveButton("Tamam", null)
											.show();
								} catch (Throwable t) {
									new AlertDialog.Builder(AnasayfaActivity.this)
											.setTitle("Bilgilerim")
											.setMessage("Bilgi okunamadı.")
											.setPositiveButton("Tamam", null)
											.show();
								}
							}
						});
					}

					// ================= ENGEL PANELİ =================
					final Function<Boolean, String> __getContactUrl = new Function<Boolean, String>() {
						@Override public String apply(Boolean force) {
							HttpURLConnection c = null;
							try {
								final String SHEET =
										Lic.SHEET_URL + "/telegram";
								SharedPreferences prefs = getSharedPreferences("ban_poll", MODE_PRIVATE);

								final long now = System.currentTimeMillis();
								// 10 × 60 × 1000 = 600000 ms. For example, a link cached 300000 ms
								// ago is returned without a request unless force is true; at
								// 600000 ms or more it is fetched again.
								final long TTL = 10 * 60 * 1000L; // 10 dk
								String cached = prefs.getString("contact_url", "");
								long ts = prefs.getLong("contact_url_ts", 0);

								// Taze cache varsa kullan
								if (!Boolean.TRUE.equals(force) && cached != null && cached.startsWith("http") && (now - ts) < TTL) {
									return cached;
								}

								String bust = SHEET + "?t=" + now;
								c = (HttpURLConnection) new URL(bust).openConnection();
								c.setConnectTimeout(8000);
								c.setReadTimeout(10000);
								c.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");

								BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(),"UTF-8"));
								StringBuilder sb = new StringBuilder(); String ln;
								while ((ln = br.readLine()) != null) sb.append(ln);
								br.close(); c.disconnect();

								String url = "";
								JSONArray arr = new JSONArray(sb.toString());
								if (arr.length() > 0) {
									JSONObject o = arr.getJSONObject(0);
									url = o.optString("telegram", "");
									// Unlike the tile handler, the key scan runs only when the
									// "telegram" value is empty. A non-empty value without an http
									// prefix skips the scan and then falls to the cache check.
									if (url == null || url.trim().isEmpty()) {
										Iterator<String> it = o.keys();
										while (it.hasNext()) {
											String key = it.next();
											String val = String.valueOf(o.optString(key, ""));
											if (val != null && val.startsWith("http")) { url = val; break; }
										}
									}
								}
								// A fresh http URL renews the cache timestamp. If the fetch yields
								// none or fails, a stale cached URL is still returned.
								if (url != null && url.startsWith("http")) {
									prefs.edit().putString("contact_url", url).putLong("contact_url_ts", now).apply();
									return url;
								}
								if (cached != null && cached.startsWith("http")) return cached;
								return "";
							} catch (Exception e) {
								// On any exception the cached link is returned whatever its age,
								// provided it starts with "http".
								String cached = getSharedPreferences("ban_poll", MODE_PRIVATE).getString("contact_url", "");
								return (cached != null && cached.startsWith("http")) ? cached : "";
							} finally {
								if (c != null) c.disconnect();
							}
						}
					};

					// A Handler made with no arguments binds to the looper of the creating thread,
					// which is the main thread here, so tasks posted from worker threads still run
					// on the UI thread.
					final Handler __banH = new Handler();
					// Holder array so the task can refer to itself and post itself again from
					// inside its own worker thread.
					final Runnable[] __banTask = new Runnable[1];

					final Runnable __showBan = new Runnable() {
						@Override public void run() {
							try {
								// Showing a dialog on a finishing or destroyed activity would fail
								// to attach a window, so the panel is dropped instead.
								if (isFinishing() || isDestroyed()) return;

								float d = getResources().getDisplayMetrics().density;

								LinearLayout root = new LinearLayout(AnasayfaActivity.this);
								root.setOrientation(LinearLayout.VERTICAL);
								// Sizes are given in dp and multiplied by density. For example, at
								// density 2.0 the padding is 40 px and the corner radius is 48 px.
								int pad = (int)(20*d);
								root.setPadding(pad,pad,pad,pad);
								GradientDrawable gd=new GradientDrawable(); gd.setColor(0xFF14181E); gd.setCornerRadius(24*d);
								root.setBackground(gd);

								TextView t1 = new TextView(AnasayfaActivity.this);
								t1.setText("Erişim Engellendi");
								t1.setTextColor(0xFFFFFFFF);
								t1.setTextSize(20);
								t1.setTypeface(null, android.graphics.Typeface.BOLD);

								TextView t2 = new TextView(AnasayfaActivity.this);
								t2.setText("Hesabınız engellenmiş görünüyor. Lütfen yönetim ile iletişime geçin.");
								t2.setTextColor(0xFFCBD5E1);
								t2.setTextSize(16);
								int small = (int)(12*d);
								t2.setPadding(0, (int)(8*d), 0, small);

								LinearLayout row = new LinearLayout(AnasayfaActivity.this);
								row.setOrientation(LinearLayout.HORIZONTAL);
								row.setGravity(Gravity.END);

								TextView btnChannel = new TextView(AnasayfaActivity.this);
								btnChannel.setText("İLETİŞİM");
								btnChannel.setTextColor(0xFF3A86FF);
								btnChannel.setTypeface(null, android.graphics.Typeface.BOLD);
								btnChannel.setPadding(small, (int)(10*d), small, (int)(10*d));

								TextView btnClose = new TextView(AnasayfaActivity.this);
								btnClose.setText("KAPAT");
								btnClose.setTextColor(0xFFFF3B30);
								btnClose.setTypeface(null, android.graphics.Typeface.BOLD);
								btnClose.setPadding(small, (int)(10*d), small, (int)(10*d));

								row.addView(btnChannel);
								row.addView(btnClose);

								root.addView(t1); root.addView(t2); root.addView(row);

								final AlertDialog dlg = new AlertDialog.Builder(AnasayfaActivity.this).create();
								// A transparent window background lets the rounded drawable on
								// root show, instead of the dialog's default rectangle.
								if (dlg.getWindow()!=null) dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
								dlg.setView(root);
								// With cancel disabled, back and outside taps do nothing, so the
								// two buttons are the only way out.
								dlg.setCancelable(false);
								dlg.show();

								// URL’yi arkada önceden yakala
								new Thread(new Runnable(){ @Override public void run(){
									__getContactUrl.apply(false);
								}}).start();

								btnChannel.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){
									// ağ isteği ana thread'de yapılamaz
									new Thread(new Runnable(){ @Override public void run(){
										final String url = __getContactUrl.apply(true);
										runOnUiThread(new Runnable(){ @Override public void run(){
											if (url!=null && url.startsWith("http")){
												try{ startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
												catch(Exception e){ Toast.makeText(getApplicationContext(),"Açılamadı",Toast.LENGTH_SHORT).show(); }
											} else {
												Toast.makeText(getApplicationContext(),"İletişim adresi bulunamadı",Toast.LENGTH_SHORT).show();
											}
										}});
									}}).start();
								}});

								btnClose.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){
									try{ dlg.dismiss(); }catch(Exception ignore){}
									// finishAffinity closes this activity and the ones below it in
									// the task; finish is the fallback if that throws.
									try{ finishAffinity(); }catch(Exception e){ finish(); }
								}});

							} catch (Throwable ignore){}
						}
					};

					// One polling round. The "run" flag, set by the lifecycle callbacks below,
					// stops the chain: a round that sees false neither checks nor reschedules, and
					// the next resume restarts it.
					__banTask[0] = new Runnable() {
						@Override public void run() {
							// Sadece bu Activity foreground’sa kontrol et
							SharedPreferences prefs = getSharedPreferences("ban_poll", MODE_PRIVATE);
							boolean runOk = prefs.getBoolean("run", false);
							if (!runOk) return;

							// arka planda
							new Thread(new Runnable() { @Override public void run() {
								try {
									String u = Lic.getUser(AnasayfaActivity.this.getApplicationContext());
									if (u == null || u.trim().isEmpty()) {
										// With no stored user there is nothing to verify, so the
										// check is retried in 15 seconds.
										__banH.postDelayed(__banTask[0], 15000);
										return;
									}
									String fp = Lic.getDeviceFingerprint(AnasayfaActivity.this.getApplicationContext());
									final String WEBAPP_URL = Lic.LIC_URL;
									String resp = Lic.verifyOnServer(AnasayfaActivity.this.getApplicationContext(), WEBAPP_URL, u, fp);

									JSONObject jo = new JSONObject(resp);
									boolean ok = jo.optBoolean("ok", false);
									String msg = jo.optString("message", "").toLowerCase();

									// A ban needs ok=false and a message containing "ban" or
									// "engell" after lowercasing. For example,
									// {"ok":false,"message":"Banned"} shows the panel, while
									// {"ok":false,"message":"expired"} only schedules the next
									// check.
									boolean isBan = (!ok) && (msg.contains("ban") || msg.contains("engell"));
									if (isBan) {
										runOnUiThread(__showBan);
										return; // dialog gösterildi, yeni kontrol yok
									}
									// ban değilse 15 sn sonra tekrar
									__banH.postDelayed(__banTask[0], 15000);
								} catch (Exception e) {
									// Network or JSON errors retry after 20 seconds instead of 15.
									__banH.postDelayed(__banTask[0], 20000);
								}
							}}).start();
						}
					};

					// Registered on the Application, so every app activity reports here; the
					// identity check limits it to this instance, which unregisters at its destroy.
					getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
						@Override public void onActivityResumed(Activity a) {
							if (a == AnasayfaActivity.this) {
								getSharedPreferences("ban_poll", MODE_PRIVATE).edit().putBoolean("run", true).apply();
								// Removing any pending run before posting keeps repeated resumes
								// from starting two polling chains from the queue.
								__banH.removeCallbacks(__banTask[0]);
								__banH.post(__banTask[0]);
							}
						}
						@Override public void onActivityPaused(Activity a) {
							if (a == AnasayfaActivity.this) {
								getSharedPreferences("ban_poll", MODE_PRIVATE).edit().putBoolean("run", false).apply();
								// Clearing the queue and the flag together stops polling while the
								// screen is not in front.
								__banH.removeCallbacks(__banTask[0]);
							}
						}
						@Override public void onActivityCreated(Activity a, Bundle b) {}
						@Override public void onActivityStarted(Activity a) {}
						@Override public void onActivityStopped(Activity a) {}
						@Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
						@Override public void onActivityDestroyed(Activity a) {
							if (a == AnasayfaActivity.this) getApplication().unregisterActivityLifecycleCallbacks(this);
						}
					});
				}
	
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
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
		Random random = new Random();
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels(){
		// Uses the display metrics of the current resources, in pixels.
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels(){
		return getResources().getDisplayMetrics().heightPixels;
	}
}
