/*
 * Loads the M3U playlist for the URL held in selectedUrl. If a cached copy exists, it is parsed at
 * once on the calling thread; otherwise the loading view is posted. A new background thread then
 * fetches the playlist with conditional headers. It writes the text and the response's ETag and
 * Last-Modified values back to the cache and metadata, and parses again only if the text differs
 * from the cached copy. Each network path that ends without a parse posts hideLoading on uiExec
 * instead.
 */
package com.jalvenex.tvplayer;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

	class KatagoriPlaylistLoader implements Runnable {
		final KatagoriActivity activity;
		private final AtomicReference selectedUrl;
		private final PlaylistCache cacheFs;
		private final Executor uiExec;
		private final Runnable showLoading;
		private final SharedPreferences meta;
		private final Runnable hideLoading;
		private final LinkedHashMap channelsByGroup;
		private final TextView tvPickerTitle;
		private final AtomicReference selectedHeader;
		private final TextView title;
		private final GridLayout grid;
		private final ScrollView scroll;
		private final View twoPane;
		private final float density;
		private final ListView lvCats;
		private final ListView lvChan;
		private final SharedPreferences prefs;
		private final Function keyForGroup;
		private final Class playerActivity;
		private final Executor exec;

		KatagoriPlaylistLoader(KatagoriActivity activity, AtomicReference selectedUrl,
				PlaylistCache cacheFs, Executor uiExec, Runnable showLoading,
				SharedPreferences meta, Runnable hideLoading, LinkedHashMap channelsByGroup, TextView tvPickerTitle,
				AtomicReference selectedHeader, TextView title, GridLayout grid, ScrollView scroll,
				View twoPane, float density, ListView lvCats, ListView lvChan, SharedPreferences prefs,
				Function keyForGroup, Class playerActivity, Executor exec) {
			this.activity = activity;
			this.selectedUrl = selectedUrl;
			this.cacheFs = cacheFs;
			this.uiExec = uiExec;
			this.showLoading = showLoading;
			this.meta = meta;
			this.hideLoading = hideLoading;
			this.channelsByGroup = channelsByGroup;
			this.tvPickerTitle = tvPickerTitle;
			this.selectedHeader = selectedHeader;
			this.title = title;
			this.grid = grid;
			this.scroll = scroll;
			this.twoPane = twoPane;
			this.density = density;
			this.lvCats = lvCats;
			this.lvChan = lvChan;
			this.prefs = prefs;
			this.keyForGroup = keyForGroup;
			this.playerActivity = playerActivity;
			this.exec = exec;
		}

		public void run() {
			// A null or blank URL returns before any cache read, loading change or network
			// request.
			final String url = (String) selectedUrl.get();
			if (url == null || url.trim().length() == 0)
				return;

			// This snapshot is captured once and later decides three things: whether validators
			// are sent, whether a 304 can end early, and whether the downloaded text is new.
			final String cached = cacheFs.read(url); // eski indirilmiş M3U
			if (cached != null) {
				// ilk gösterim hızlansın
				new KatagoriM3uParser(this, cacheFs.toLines(cached), channelsByGroup, uiExec,
						tvPickerTitle, selectedHeader, title, grid, scroll, twoPane,
						density, lvCats, lvChan, prefs, keyForGroup, playerActivity,
						hideLoading, exec).run();
			} else {
				// ilk kez ya da dosya yoksa yükleme ekranı göster
				uiExec.execute(showLoading);
			}

			// The download runs on its own thread, so run() returns after the cached parse without
			// waiting for the network.
			new Thread(() -> {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(20000);
					conn.setReadTimeout(60000);
					conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");

					// (url) için ETag/Last-Modified anahtarları
					final String etagKey = url + "_etag";
					// Both keys are the URL plus a suffix, so each playlist URL keeps its own
					// validators in meta.
					final String lmKey = url + "_lm";

					// 3.a) Koşullu istek headerları, only with a cached copy that a 304 can stand for
					String etag = cached == null ? null : meta.getString(etagKey, null);
					String lastMod = cached == null ? null : meta.getString(lmKey, null);
					if (etag != null)
						conn.setRequestProperty("If-None-Match", etag);
					if (lastMod != null)
						conn.setRequestProperty("If-Modified-Since", lastMod);


					// The limit counts characters read. TV devices get 8 MiB (8,388,608) and
					// others get 4 MiB (4,194,304). If the feature query throws, the 4 MiB value
					// is used.
					int limit;
					try {
						PackageManager pm = activity.getPackageManager();
						boolean tv = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
								|| pm.hasSystemFeature("android.hardware.type.television");
						limit = tv ? 8 * 1024 * 1024 : 4 * 1024 * 1024; // TV:8MB, telefon:4MB
					} catch (Throwable ignore) {
						limit = 4 * 1024 * 1024;
					}
					 
					// A 304 with no cached copy is not short-circuited and falls through to
					// reading the body. Status codes of 400 or above make getInputStream throw,
					// which lands in the catch and hides the loading view.
					int code = conn.getResponseCode();
					// 3.b) 304: içerik değişmemiş → cache'i göster
					if (code == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null) {
						uiExec.execute(hideLoading);
						return;
					}
					InputStream is = conn.getInputStream();
					String enc = conn.getContentEncoding();
					// Only gzip bodies are unwrapped; other encodings are read as they arrive.
					if (enc != null && enc.toLowerCase(Locale.US).contains("gzip")) {
						is = new GZIPInputStream(is);
					}

					// 2) "part" oluşturmadan doğrudan memory build; limit aşılırsa kalan satırlar okunmaz
					BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder(128 * 1024);
					String line;
					int total = 0;
					while ((line = br.readLine()) != null) {
						sb.append(line).append('\n');
						// The +1 counts the newline that readLine strips, so total matches sb's
						// length. The check runs after appending, so the kept text can pass the
						// limit by up to one line. For example, with a total of 4,194,300 and a
						// 50-character line, total becomes 4,194,351 and the loop stops.
						total += line.length() + 1;
						String t = line.trim();
						if (t.startsWith("http://") || t.startsWith("https://")) {
							// İsteğe bağlı: burada fazla URL sayısına göre de limit koyabilirsin.
						}
						if (total >= limit) { // << TV'de daha büyük
							break; // sınırı doldurduk, geri kalanı almıyoruz
						}
					}
					br.close();
					String raw = sb.toString();
					// 3.c) Cache'e yaz + header'ları sakla

					cacheFs.write(url, raw);
					// A missing header stores null, which SharedPreferences treats as removing the
					// key, so the next request omits that conditional header.
					meta.edit().putString(etagKey, conn.getHeaderField("ETag"))
							.putString(lmKey, conn.getHeaderField("Last-Modified")).apply();
					// 4) Aynılık kontrolü – cache ile byte-byte aynıysa parse etme
					boolean same = (cached != null && raw.equals(cached));
					if (same) {
						// stale cache varsa sadece loading kalksın
						uiExec.execute(hideLoading);
					} else {
						new KatagoriM3uParser(this, cacheFs.toLines(raw), channelsByGroup, uiExec,
								tvPickerTitle, selectedHeader, title, grid, scroll, twoPane,
								density, lvCats, lvChan, prefs, keyForGroup, playerActivity,
								hideLoading, exec).run();
					}
				} catch (Exception ex) {
					// Hata olursa cache varsa onu kullanırız (zaten ilk satırda gösterildi); yoksa
					// yükleme kapanabilir
					uiExec.execute(hideLoading);
				} finally {
					// Disconnect runs on every exit from the try, including the early 304 return
					// and the error path.
					if (conn != null)
						conn.disconnect();
				}
			}).start();
		}
	}
