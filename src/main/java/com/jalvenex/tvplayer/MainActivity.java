/*
 * Runs the login screen for a licence code. It pre-fills the last used code, checks a typed code
 * with the server on a worker thread, and then opens playback or shows an expired, blocked or info
 * dialog based on the JSON reply. A second button asks the server for a new code. Most of the
 * logic is lambdas and Runnables created in initialize and captured by the click listeners. They
 * share one progress dialog and a contact link that is cached in SharedPreferences for ten
 * minutes. onCreate must call initialize before initializeLogic, because initialize sets the
 * layout that the window flags then apply to.
 */
package com.jalvenex.tvplayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
	
	private String json = "";
	private double num = 0;
	
	private ArrayList<HashMap<String, Object>> mapo = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> list11 = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> list22 = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.main);
		// initialize replaces the main layout with the login layout, so every findViewById inside
		// it, and every later findViewById of kodal or Play, resolves against activity_login.
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	/** initialize variables: views, listeners, adapters, timers, etc. */
	private void initialize(Bundle _savedInstanceState) {
		// Giriş layout'unu set et (main yerine activity_login)
		setContentView(R.layout.activity_login);

		// Bağlar (ID'ler XML ile birebir):
		final EditText linkInput = findViewById(R.id.link);
		// Both ids must exist in activity_login; a missing id gives null here, and the
		// setOnClickListener calls further down would then throw a NullPointerException.
		final Button playButton = findViewById(R.id.Play);
		final Button kodalButton = findViewById(R.id.kodal);


		// --- GLOBAL SAFE HELPERS ---
		final java.util.function.Consumer<android.app.Dialog> safeDismiss =
				dlg -> {
					// The dismiss goes through only when the activity is alive, the dialog is
					// showing and its decor view still has a window token; in any other case the
					// dialog is left untouched, with no error.
					try {
						// Activity kapanmışsa dismiss etme
						if (dlg == null || isFinishing() || isDestroyed()) return;

						if (dlg.isShowing()) {
							android.view.Window w = dlg.getWindow();
							android.view.View d = (w != null) ? w.getDecorView() : null;

							// KRİTİK: window token yoksa dismiss etme
							if (d != null && d.getWindowToken() != null) {
								dlg.dismiss();
							}
						}
					} catch (Throwable ignored) {
						// BadToken parçalansın ama uygulama patlamasın
					}
				};

		// Nothing records earlier calls, so each accept calls show() again on the same dialog;
		// only a finishing or destroyed activity, a null dialog or a thrown error stops it.
		final java.util.function.Consumer<android.app.Dialog> safeShowOnce =
				dlg -> {
					try {
						if (dlg == null || isFinishing() || isDestroyed()) return;
						dlg.show();
					} catch (Throwable ignored) {}
				};

		// --- LOCKED UI: iletişim linkini server'dan çek (cache'li) ---
		final java.util.function.Function<Boolean, String> getContactUrl = (force) -> {
			// This does network I/O, so it must run off the UI thread; every caller here starts a
			// new Thread first. Any exception, including a timeout or bad JSON, returns the cached
			// http link, or "" without one.
			java.net.HttpURLConnection conn = null;
			try {
				android.content.SharedPreferences sp = getSharedPreferences("ban_poll", 0);
				long now = System.currentTimeMillis();
				String cached = sp.getString("contact_url", "");
				long ts = sp.getLong("contact_url_ts", 0);
				// Example: the link was cached 5 minutes ago, so 300000 ms is less than 600000 ms
				// and the cached link is returned with no request; force=true, an empty cache or a
				// value not starting with "http" always goes to the network.
				if (!force && cached != null && cached.startsWith("http") && (now - ts) < 10 * 60 * 1000L) {
					return cached; // 10 dk cache
				}

				// The current millisecond count is appended as the t parameter, so requests made
				// at different times use different URLs.
				String endpoint = Lic.SHEET_URL + "/telegram?t=" + now;
				java.net.URL u = new java.net.URL(endpoint);
				conn = (java.net.HttpURLConnection) u.openConnection();
				// In the worst case a call blocks for about 8 s to connect plus 10 s per stalled
				// read before the catch falls back to the cache.
				conn.setConnectTimeout(8000);
				conn.setReadTimeout(10000);
				conn.setRequestProperty("User-Agent","Mozilla/5.0 (Android)");

				// Lines are joined with no separator, which is harmless for JSON, since newlines
				// there are only whitespace.
				java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) sb.append(line);
				br.close();
				conn.disconnect();

				// The body must be a JSON array and only its first element is read; an object or
				// malformed body throws, and the catch returns the cached link.
				JSONArray arr = new JSONArray(sb.toString());
				String tgt = "";
				if (arr.length() > 0) {
					JSONObject row0 = arr.getJSONObject(0);
					tgt = row0.optString("telegram", "");
					// If "telegram" is missing or blank, the first key visited whose value starts
					// with "http" is used instead.
					if (tgt == null || tgt.trim().isEmpty()) {
						// fallback: olası başka key'lerde gezin
						java.util.Iterator<String> it = row0.keys();
						while (it.hasNext()) {
							String k = it.next();
							String v = row0.optString(k, "");
							if (v != null && v.startsWith("http")) { tgt = v; break; }
						}
					}
				}

				// Only a link starting with http is stored, and storing it restarts the ten-minute
				// window from now.
				if (tgt != null && tgt.startsWith("http")) {
					sp.edit().putString("contact_url", tgt).putLong("contact_url_ts", now).apply();
					return tgt;
				}
				// When the server gives no usable link, a cached link is returned even if it is
				// older than ten minutes.
				return (cached != null && cached.startsWith("http")) ? cached : "";
			} catch (Exception ignored) {
				String cached = getSharedPreferences("ban_poll", 0).getString("contact_url", "");
				return (cached != null && cached.startsWith("http")) ? cached : "";
			} finally {
				if (conn != null) conn.disconnect();
			}
		};

		// İletişim tıklamasında: HER ZAMAN güncel link
		final Runnable openContactLink = new Runnable() {
			// Every click passes force=true, so it always makes a network request; the result
			// comes back to the UI thread before any intent is started.
			@Override public void run() {
				new Thread(new Runnable() {
					@Override public void run() {
						final String url = getContactUrl.apply(true);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The url is empty when the fetch fails and nothing was ever
								// cached.
								if (url == null || !url.startsWith("http")) {
									Toast.makeText(getApplicationContext(), "İletişim adresi bulunamadı", Toast.LENGTH_SHORT).show();
									return;
								}
								// Starting ACTION_VIEW throws when no app can handle the link; the
								// catch turns that into a toast.
								try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
								catch (Exception e) { Toast.makeText(getApplicationContext(), "Açılamadı", Toast.LENGTH_SHORT).show(); }
							}
						});
					}
				}).start();
			}
		};

		// --- ENGELLENDİ: download yok, sadece uyarı + iletişim ---
		final Runnable showBlockedNoUpdate = new Runnable() {
			@Override public void run() {
				try {
					if (MainActivity.this.isFinishing() || MainActivity.this.isDestroyed()) return;

					// Density converts dp to pixels; for example, at density 2.0 the 20 dp padding
					// becomes 40 px and the 24 dp corner radius becomes 48 px.
					final float d = getResources().getDisplayMetrics().density;

					android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
					gd.setColor(0xFF14181E); gd.setCornerRadius(24f * d);

					LinearLayout root = new LinearLayout(MainActivity.this);
					root.setOrientation(LinearLayout.VERTICAL);
					int pad = (int)(20 * d);
					root.setPadding(pad, pad, pad, pad);
					root.setBackground(gd);

					TextView title = new TextView(MainActivity.this);
					title.setText("Erişim Engellendi");
					title.setTextColor(0xFFFFFFFF);
					title.setTextSize(20);
					title.setTypeface(null, android.graphics.Typeface.BOLD);

					TextView msg = new TextView(MainActivity.this);
					msg.setText("Hesabınız engellenmiş. Lütfen yönetim ile iletişime geçin.");
					msg.setTextColor(0xFFCBD5E1);
					msg.setTextSize(16);
					int mt = (int)(8 * d), mb = (int)(12 * d);
					msg.setPadding(0, mt, 0, mb);

					LinearLayout btnRow = new LinearLayout(MainActivity.this);
					btnRow.setOrientation(LinearLayout.HORIZONTAL);
					btnRow.setGravity(Gravity.END);

					TextView contact = new TextView(MainActivity.this);
					contact.setText("İLETİŞİM");
					contact.setTextColor(0xFF3A86FF);
					contact.setTypeface(null, android.graphics.Typeface.BOLD);
					int bp = (int)(10 * d);
					contact.setPadding(mb, bp, mb, bp);

					TextView ok = new TextView(MainActivity.this);
					ok.setText("TAMAM");
					ok.setTextColor(0xFFFF3B30);
					ok.setTypeface(null, android.graphics.Typeface.BOLD);
					ok.setPadding(mb, bp, mb, bp);

					btnRow.addView(contact);
					btnRow.addView(ok);

					root.addView(title);
					root.addView(msg);
					root.addView(btnRow);

					AlertDialog dlg = new AlertDialog.Builder(MainActivity.this).create();
					// A transparent window background lets the rounded GradientDrawable corners
					// show, instead of the default rectangular dialog frame.
					if (dlg.getWindow() != null)
						dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dlg.setView(root);
					// Back presses and taps outside cannot close this dialog; only TAMAM closes
					// it.
					dlg.setCancelable(false);
					dlg.show();

					// Arka planda linki güncelle (net yoksa sessiz kalır)
					new Thread(new Runnable() { @Override public void run() { getContactUrl.apply(false); } }).start();

					// The listeners are set after show(); that is fine, because clicks are only
					// delivered later on the UI thread. The contact link refresh above uses
					// force=false, so it makes a request only when the cache is stale.
					contact.setOnClickListener(v -> openContactLink.run());
					ok.setOnClickListener(v -> {
						try { dlg.dismiss(); } catch (Exception ignored) {}
					});
				} catch (Throwable ignored) {}
			}
		};

		// --- SÜRE BİTTİ: download yok, sadece uyarı + iletişim (kırmızı buton) ---
		final Runnable showExpiredNoUpdate = new Runnable() {
			// Builds the same view tree as the blocked dialog, with only the title and message
			// changed, so a layout change must be made in both Runnables.
			@Override public void run() {
				try {
					if (MainActivity.this.isFinishing() || MainActivity.this.isDestroyed()) return;

					final float d = getResources().getDisplayMetrics().density;

					android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
					gd.setColor(0xFF14181E); gd.setCornerRadius(24f * d);

					LinearLayout root = new LinearLayout(MainActivity.this);
					root.setOrientation(LinearLayout.VERTICAL);
					int pad = (int)(20 * d);
					root.setPadding(pad, pad, pad, pad);
					root.setBackground(gd);

					TextView title = new TextView(MainActivity.this);
					title.setText("Süre Bitti");
					title.setTextColor(0xFFFFFFFF);
					title.setTextSize(20);
					title.setTypeface(null, android.graphics.Typeface.BOLD);

					TextView msg = new TextView(MainActivity.this);
					msg.setText("Süreniz bitti. Lütfen Uygulama Yönetimi ile iletişime geçin.");
					msg.setTextColor(0xFFCBD5E1);
					msg.setTextSize(16);
					int mt = (int)(8 * d), mb = (int)(12 * d);
					msg.setPadding(0, mt, 0, mb);

					LinearLayout btnRow = new LinearLayout(MainActivity.this);
					btnRow.setOrientation(LinearLayout.HORIZONTAL);
					btnRow.setGravity(Gravity.END);

					TextView contact = new TextView(MainActivity.this);
					contact.setText("İLETİŞİM");
					contact.setTextColor(0xFF3A86FF);
					contact.setTypeface(null, android.graphics.Typeface.BOLD);
					int bp = (int)(10 * d);
					contact.setPadding(mb, bp, mb, bp);

					TextView ok = new TextView(MainActivity.this);
					ok.setText("TAMAM");
					ok.setTextColor(0xFFFF3B30);
					ok.setTypeface(null, android.graphics.Typeface.BOLD);
					ok.setPadding(mb, bp, mb, bp);

					btnRow.addView(contact);
					btnRow.addView(ok);

					root.addView(title);
					root.addView(msg);
					root.addView(btnRow);

					AlertDialog dlg = new AlertDialog.Builder(MainActivity.this).create();
					if (dlg.getWindow() != null)
						dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dlg.setView(root);
					dlg.setCancelable(false);
					dlg.show();

					// Arka planda güncel link
					new Thread(new Runnable() { @Override public void run() { getContactUrl.apply(false); } }).start();

					contact.setOnClickListener(v -> openContactLink.run());
					ok.setOnClickListener(v -> {
						try { dlg.dismiss(); } catch (Exception ignored) {}
					});
				} catch (Throwable ignored) {}
			}
		};

		// 1) Son kodu otomatik doldur (Lic + yedek SharedPrefs)
		String lastCode = null;
		// Any exception from Lic.getUser is ignored; a null or blank result falls back to the
		// last_code value written after a successful verification or code request.
		try { lastCode = Lic.getUser(getApplicationContext()); } catch (Exception ignored) {}
		if (lastCode == null || lastCode.trim().isEmpty()) {
			SharedPreferences lp = getSharedPreferences("lic_prefs", MODE_PRIVATE);
			lastCode = lp.getString("last_code", "");
		}
		if (lastCode != null && !lastCode.isEmpty()) {
			linkInput.setText(lastCode);
			// Puts the cursor after the restored code.
			try { linkInput.setSelection(lastCode.length()); } catch (Exception ignored) {}
		}

		// İlk açılışta güncel iletişim linkini çek (cache'e yaz)
		new Thread(() -> getContactUrl.apply(false)).start();

		final java.util.function.Consumer<android.app.Dialog> showDialog = safeShowOnce;
		final java.util.function.Consumer<android.app.Dialog> hideDialog = safeDismiss;

		// 2) Kosmetik karşılama (klasik pencere): DEVAM ET = PLAY'e geç
		final java.util.function.BiConsumer<String, Long> showWelcomeDialog = (userName, daysLeft) -> {
			// Example: daysLeft=null gives d=-1, so the days text is "bilinmiyor" and the expired
			// branch is taken; daysLeft=0 gives "0 gün" but positive is still false, so it also
			// takes the expired branch.
			if (userName == null || userName.trim().isEmpty()) userName = "-";
			long d = (daysLeft == null) ? -1 : daysLeft;
			final boolean positive = d > 0;
			String gun = (d >= 0) ? (d + " gün") : "bilinmiyor";

			// dialog_welcome must contain tvUser, tvDays, btnCancel and btnContinue, or the
			// setText calls below throw.
			View v = LayoutInflater.from(this).inflate(R.layout.dialog_welcome, null, false);

			TextView tvUser  = v.findViewById(R.id.tvUser);
			TextView tvDays  = v.findViewById(R.id.tvDays);
			TextView btnCancel   = v.findViewById(R.id.btnCancel);
			TextView btnContinue = v.findViewById(R.id.btnContinue);

			// Sadece kullanıcı & kalan süre
			tvUser.setText("  Kullanıcı Adın : " + userName);
			tvDays.setText("  Kalan süren : " + gun);

			AlertDialog dlg = new AlertDialog.Builder(this).create();
			if (dlg.getWindow() != null) dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
			dlg.setView(v);
			dlg.setCancelable(false);
			showDialog.accept(dlg);

			btnCancel.setOnClickListener(x -> hideDialog.accept(dlg));

			if (positive) {
				// Süre VAR → PLAY EKRANINA geç
				btnContinue.setText("DEVAM ET");
				btnContinue.setOnClickListener(x -> {
					hideDialog.accept(dlg);
					Lic.goPlay(this);
				});
			} else {
				// Süre BİTTİ → süre diyaloğu: iletişim + tamam
				btnContinue.setText("TAMAM");
				// In the expired case the code-request button on the login screen is disabled as
				// well.
				try { ((android.widget.Button)findViewById(R.id.kodal)).setEnabled(false); } catch (Exception ignored) {}
				btnContinue.setOnClickListener(x -> {
					hideDialog.accept(dlg);
					showExpiredNoUpdate.run();
				});
			}
		};

		// --- Günlük karşılama kontrolü için yardımcılar ---
		final java.util.function.Supplier<String> _todayKey =
				() -> new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date());

		// Compares dates as yyyyMMdd strings in the device's time zone; Locale.US keeps the digits
		// ASCII, so the stored key and today's key compare the same way each day.
		final java.util.function.Supplier<Boolean> _shouldShowWelcomeToday =
				() -> {
					SharedPreferences sp = getSharedPreferences("lic_ui_once", MODE_PRIVATE);
					String last = sp.getString("last_welcome_yyyymmdd", "");
					return !_todayKey.get().equals(last);
				};

		// Stores today's key, after which _shouldShowWelcomeToday returns false until the date
		// string changes.
		final Runnable _markWelcomeShownToday =
				() -> getSharedPreferences("lic_ui_once", MODE_PRIVATE)
						.edit().putString("last_welcome_yyyymmdd", _todayKey.get()).apply();

		// 3) Ortak bilgi diyalogu (tasarımlı)
		final java.util.function.BiConsumer<String, String> showInfoDialog = (title, msg) -> {
			// The corner radius is 28 raw pixels, not scaled by density, while the padding below
			// is 24 dp scaled to pixels.
			int bg  = 0xFF111418;   // koyu kart
			int sub = 0xFFD0D3D7;   // açık gri
			int pri = 0xFFE94F37;   // kırmızı aksan

			android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
			gd.setColor(bg);
			gd.setCornerRadius(28f);

			LinearLayout root = new LinearLayout(this);
			root.setOrientation(LinearLayout.VERTICAL);
			int pad = (int)(24 * getResources().getDisplayMetrics().density);
			root.setPadding(pad, pad, pad, pad);
			root.setBackground(gd);

			TextView tvTitle = new TextView(this);
			tvTitle.setText(title);
			tvTitle.setTextColor(0xFFFFFFFF);
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			tvTitle.setTypeface(tvTitle.getTypeface(), android.graphics.Typeface.BOLD);

			TextView tvMsg = new TextView(this);
			tvMsg.setText(msg);
			tvMsg.setTextColor(sub);
			tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

			TextView tvOk = new TextView(this);
			tvOk.setText("TAMAM");
			tvOk.setAllCaps(true);
			tvOk.setTextColor(pri);
			tvOk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tvOk.setGravity(Gravity.END);

			root.addView(tvTitle);
			root.addView(tvMsg);
			root.addView(tvOk);

			AlertDialog dlg = new AlertDialog.Builder(this).create();
			if (dlg.getWindow() != null) dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
			dlg.setView(root);
			// Unlike the expired and blocked dialogs, this one can be closed with back or an
			// outside tap as well as TAMAM.
			dlg.setCancelable(true);

			tvOk.setOnClickListener(x -> hideDialog.accept(dlg));
			showDialog.accept(dlg);
		};

		// Yükleyici diyaloğu
		final ProgressDialog pd = new ProgressDialog(this);
		// The PLAY and code-request flows share this one dialog, and each sets its own message
		// before showing it.
		pd.setCancelable(false);
		pd.setMessage("İşleniyor…");

		// 4) PLAY → verifyOnServer → daysLeft<=0 ise süre diyalogu (PLAY’e gitme)
		playButton.setOnClickListener(v -> {
			String code = String.valueOf(linkInput.getText()).trim();
			// A code of fewer than 4 characters after trimming is rejected before any network
			// call.
			if (code.isEmpty() || code.length() < 4) {
				Toast.makeText(getApplicationContext(), "Lütfen en az 4 haneli kod girin", Toast.LENGTH_SHORT).show();
				return;
			}

			// The fingerprint and URL are read on the UI thread before the worker starts.
			final String deviceId = Lic.getDeviceFingerprint(getApplicationContext());
			final String url = Lic.LIC_URL;

			// Disabled to block repeat taps while a request runs; each response path below
			// re-enables it.
			playButton.setEnabled(false);
			pd.setMessage("Doğrulanıyor…");
			showDialog.accept(pd);

			new Thread(() -> {
				try {
					// Sunucu doğrulama
					String resp = Lic.verifyOnServer(getApplicationContext(), url, code, deviceId);
					// The reply must be a JSON object; a parse error, or any exception from
					// verifyOnServer, ends in the catch at the bottom, which shows the exception
					// message.
					JSONObject j = new JSONObject(resp);

					if (j.optBoolean("ok", false)) {
						String token  = j.optString("token", "");
						String sig    = j.optString("sig", "");
						String expiry = j.optString("expiry", "");
						// A missing daysLeft becomes -1, which takes the expired branch.
						int    left   = j.optInt("daysLeft", -1);

						// Lisansı kaydet
						Lic.saveLicense(getApplicationContext(), token, sig, expiry, code);

						// Yedek SharedPrefs: son kod
						getSharedPreferences("lic_prefs", MODE_PRIVATE).edit().putString("last_code", code).apply();

						// UI’da koda anında yaz
						runOnUiThread(() -> linkInput.setText(code));

						// 1) Süre bittiyse: süre diyaloğu göster, PLAY’e gitme
						if (left <= 0) {
							// Example: ok=true with daysLeft=0 hides the loader, disables the
							// code-request button and shows the expired dialog instead of starting
							// playback.
							runOnUiThread(() -> {
								hideDialog.accept(pd);     // yükleyiciyi kapat
								playButton.setEnabled(true);
								try { ((android.widget.Button)findViewById(R.id.kodal)).setEnabled(false); } catch (Exception ignored) {}
								showExpiredNoUpdate.run();
							});
							return; // PLAY'e GİTME
						}

						// 2) Süre > 0 ise PLAY
						runOnUiThread(() -> {
							// The loader is hidden before Lic.goPlay runs, while the activity
							// still has its window.
							hideDialog.accept(pd);
							playButton.setEnabled(true);
							Lic.goPlay(MainActivity.this);
						});

					} else {
						// ---- HATA DURUMLARI ----
						String msg = j.optString("message", "Doğrulama başarısız");
						// The branches are checked in order, so a message with both "expired" and
						// "device" shows the expired dialog.
						runOnUiThread(() -> {
							hideDialog.accept(pd);
							playButton.setEnabled(true);

							// Locale.ROOT keeps the lowercasing locale-neutral; under a Turkish
							// default locale "DEVICE" would lower to "devıce" and miss the
							// "device" match.
							String mlow = msg.toLowerCase(java.util.Locale.ROOT);

							if (mlow.contains("expired") || mlow.contains("süre")) {
								// SÜRE BİTTİ → süre diyalogu: iletişim + tamam
								try { ((android.widget.Button)findViewById(R.id.kodal)).setEnabled(false); } catch (Exception ignored) {}
								showExpiredNoUpdate.run();

							} else if (mlow.contains("başka cihaz") || mlow.contains("device")) {
								showInfoDialog.accept("Cihaz Uyuşmuyor", "Bu kod başka cihazda.");

							} else if (mlow.contains("ban") || mlow.contains("engell")) {
								// Engellenmiş → engel diyaloğu: İletişim + Tamam (download yok)
								try { ((android.widget.Button)findViewById(R.id.kodal)).setEnabled(false); } catch (Exception ignored) {}
								// Play was re-enabled a few lines above; in the ban case both
								// buttons end up disabled.
								try { ((android.widget.Button)findViewById(R.id.Play)).setEnabled(false); } catch (Exception ignored) {}
								showBlockedNoUpdate.run();

							} else {
								showInfoDialog.accept("Sunucu Hatası", msg);
							}
						});
					}

				} catch (Exception e) {
					// e.getMessage() may be null, in which case the dialog shows an empty message.
					runOnUiThread(() -> {
						hideDialog.accept(pd);
						playButton.setEnabled(true);
						showInfoDialog.accept("Ağ/JSON hatası", e.getMessage());
					});
				}
			}).start();
		});

		// 5) KOD AL (tasarımlı, iptali olan diyalog)
		kodalButton.setOnClickListener(v -> {
			// When a stored expiry is already at or past zero days, the expired dialog is shown
			// and no code is requested; any exception here is ignored and the new-code dialog
			// opens.
			try {
				String exp = Lic.getExpiry(this);
				if (exp != null && Lic.daysLeft(exp) <= 0) {
					showExpiredNoUpdate.run();
					return;
				}
			} catch (Exception ignored) {}

			// dialog_new_code must contain etName, btnCancel and btnCreate.
			View freeKodView = LayoutInflater.from(this).inflate(R.layout.dialog_new_code, null, false);
			EditText et = freeKodView.findViewById(R.id.etName);
			TextView btnC = freeKodView.findViewById(R.id.btnCancel);
			TextView btnO = freeKodView.findViewById(R.id.btnCreate);

			AlertDialog dlg = new AlertDialog.Builder(this).create();
			if (dlg.getWindow() != null) dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
			dlg.setView(freeKodView);
			dlg.setCancelable(true);
			showDialog.accept(dlg);

			btnC.setOnClickListener(x -> hideDialog.accept(dlg));

			btnO.setOnClickListener(x -> {
				hideDialog.accept(dlg);
				// The name is read after the dialog is dismissed and is sent even when empty.
				String name = String.valueOf(et.getText()).trim();
				pd.setMessage("Kod oluşturuluyor…");
				showDialog.accept(pd);

				new Thread(() -> {
					try {
						String respStr = Lic.requestNewCode(MainActivity.this, name, 365);

						org.json.JSONObject j = new org.json.JSONObject(respStr);
						if (j.optBoolean("ok", false)) {
							// A missing code becomes "", which is still saved and shown.
							final String newCode = j.optString("code", "");
							// The new code goes only to last_code, not through Lic.saveLicense, so
							// it is restored on launch only when Lic.getUser returns nothing.
							getSharedPreferences("lic_prefs", MODE_PRIVATE).edit().putString("last_code", newCode).apply();
							runOnUiThread(() -> {
								hideDialog.accept(pd);

								linkInput.setText(newCode);
								showInfoDialog.accept("Kod Hazır", "Yeni kodunuz: " + newCode);
							});
						} else {
							final String msg = j.optString("message", "Kod oluşturulamadı");
							runOnUiThread(() -> {
								hideDialog.accept(pd);
								String mlow = msg.toLowerCase(java.util.Locale.ROOT);
								// Here "ban" is checked before "expired", the reverse of the PLAY
								// response handling.
								if (mlow.contains("ban") || mlow.contains("engell")) {
									try { ((android.widget.Button)findViewById(R.id.kodal)).setEnabled(false); } catch (Exception ignored) {}
									try { ((android.widget.Button)findViewById(R.id.Play)).setEnabled(false); } catch (Exception ignored) {}
									showBlockedNoUpdate.run();
								} else if (mlow.contains("expired") || mlow.contains("süre")) {
									showExpiredNoUpdate.run();
								} else {
									showInfoDialog.accept("Kod alınamadı", msg);
								}
							});
						}
					} catch (Exception e) {
						runOnUiThread(() -> {
							hideDialog.accept(pd);
							showInfoDialog.accept("Ağ/JSON hatası", e.getMessage());
						});
					}
				}).start();
			});
		});
	}
	
	/**
	 * Immersive sticky hides the status and navigation bars; a swipe shows them again briefly, and
	 * the colours set below apply while they are visible.
	 */
	private void initializeLogic() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		getWindow().setStatusBarColor(Color.TRANSPARENT);
		getWindow().setNavigationBarColor(Color.BLACK);
	}
	
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		// The coordinates are relative to the activity window, not the whole screen.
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
		// The range includes both ends: min=3 and max=5 give nextInt(3), which is 0 to 2, plus 3,
		// so 3 to 5. max must be at least min, because nextInt throws for a bound of zero or less.
		Random random = new Random();
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		// The array holds positions whose check state was set, so only entries whose value is true
		// are copied, as double keys.
		SparseBooleanArray _arr = _list.getCheckedItemPositions() ;
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input) {
		// Example: 16 at density 2.0 returns 32.0 pixels.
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
}
