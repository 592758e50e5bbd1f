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
		final /* synthetic */ KatagoriActivity this$0;
		private final /* synthetic */ AtomicReference val$selectedUrl;
		private final /* synthetic */ PlaylistCache val$cacheFs;
		private final /* synthetic */ Executor val$uiExec;
		private final /* synthetic */ Runnable val$showLoading;
		private final /* synthetic */ SharedPreferences val$meta;
		private final /* synthetic */ Runnable val$hideLoading;
		private final /* synthetic */ LinkedHashMap val$channelsByGroup;
		private final /* synthetic */ TextView val$tvPickerTitle;
		private final /* synthetic */ AtomicReference val$selectedHeader;
		private final /* synthetic */ TextView val$title;
		private final /* synthetic */ GridLayout val$grid;
		private final /* synthetic */ ScrollView val$scroll;
		private final /* synthetic */ View val$twoPane;
		private final /* synthetic */ float val$density;
		private final /* synthetic */ ListView val$lvCats;
		private final /* synthetic */ ListView val$lvChan;
		private final /* synthetic */ SharedPreferences val$prefs;
		private final /* synthetic */ Function val$keyForGroup;
		private final /* synthetic */ Class val$playerActivity;
		private final /* synthetic */ Executor val$exec;

		KatagoriPlaylistLoader(KatagoriActivity katagoriActivity, AtomicReference atomicReference,
				PlaylistCache katagoriActivity$1_Cache, Executor executor, Runnable runnable,
				SharedPreferences sharedPreferences, Runnable runnable2, LinkedHashMap linkedHashMap, TextView textView,
				AtomicReference atomicReference2, TextView textView2, GridLayout gridLayout, ScrollView scrollView,
				View view, float f, ListView listView, ListView listView2, SharedPreferences sharedPreferences2,
				Function function, Class cls, Executor executor2) {
			this.this$0 = katagoriActivity;
			this.val$selectedUrl = atomicReference;
			this.val$cacheFs = katagoriActivity$1_Cache;
			this.val$uiExec = executor;
			this.val$showLoading = runnable;
			this.val$meta = sharedPreferences;
			this.val$hideLoading = runnable2;
			this.val$channelsByGroup = linkedHashMap;
			this.val$tvPickerTitle = textView;
			this.val$selectedHeader = atomicReference2;
			this.val$title = textView2;
			this.val$grid = gridLayout;
			this.val$scroll = scrollView;
			this.val$twoPane = view;
			this.val$density = f;
			this.val$lvCats = listView;
			this.val$lvChan = listView2;
			this.val$prefs = sharedPreferences2;
			this.val$keyForGroup = function;
			this.val$playerActivity = cls;
			this.val$exec = executor2;
		}

		public void run() {
			final String url = (String) val$selectedUrl.get();
			if (url == null || url.trim().length() == 0)
				return;

			final String cached = val$cacheFs.read(url); // eski indirilmiş M3U
			if (cached != null) {
				// ilk gösterim hızlansın
				new KatagoriM3uParser(this, val$cacheFs.toLines(cached), val$channelsByGroup, val$uiExec,
						val$tvPickerTitle, val$selectedHeader, val$title, val$grid, val$scroll, val$twoPane,
						val$density, val$lvCats, val$lvChan, val$prefs, val$keyForGroup, val$playerActivity,
						val$hideLoading, val$exec).run();
			} else {
				// ilk kez ya da dosya yoksa yükleme ekranı göster
				val$uiExec.execute(val$showLoading);
			}

			new Thread(() -> {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(20000);
					conn.setReadTimeout(60000);
					conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");

					// (url) için ETag/Last-Modified anahtarları
					final String etagKey = url + "_etag";
					final String lmKey = url + "_lm";

					// 3.a) Koşullu istek headerları, only with a cached copy that a 304 can stand for
					String etag = cached == null ? null : val$meta.getString(etagKey, null);
					String lastMod = cached == null ? null : val$meta.getString(lmKey, null);
					if (etag != null)
						conn.setRequestProperty("If-None-Match", etag);
					if (lastMod != null)
						conn.setRequestProperty("If-Modified-Since", lastMod);


					int limit;
					try {
						PackageManager pm = this$0.getPackageManager();
						boolean tv = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
								|| pm.hasSystemFeature("android.hardware.type.television");
						limit = tv ? 8 * 1024 * 1024 : 4 * 1024 * 1024; // TV:8MB, telefon:4MB
					} catch (Throwable ignore) {
						limit = 4 * 1024 * 1024;
					}
					 
					int code = conn.getResponseCode();
					// 3.b) 304: içerik değişmemiş → cache'i göster
					if (code == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null) {
						val$uiExec.execute(val$hideLoading);
						return;
					}
					InputStream is = conn.getInputStream();
					String enc = conn.getContentEncoding();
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

					val$cacheFs.write(url, raw);
					val$meta.edit().putString(etagKey, conn.getHeaderField("ETag"))
							.putString(lmKey, conn.getHeaderField("Last-Modified")).apply();
					// 4) Aynılık kontrolü – cache ile byte-byte aynıysa parse etme
					boolean same = (cached != null && raw.equals(cached));
					if (same) {
						// stale cache varsa sadece loading kalksın
						val$uiExec.execute(val$hideLoading);
					} else {
						new KatagoriM3uParser(this, val$cacheFs.toLines(raw), val$channelsByGroup, val$uiExec,
								val$tvPickerTitle, val$selectedHeader, val$title, val$grid, val$scroll, val$twoPane,
								val$density, val$lvCats, val$lvChan, val$prefs, val$keyForGroup, val$playerActivity,
								val$hideLoading, val$exec).run();
					}
				} catch (Exception ex) {
					// Hata olursa cache varsa onu kullanırız (zaten ilk satırda gösterildi); yoksa
					// yükleme kapanabilir
					val$uiExec.execute(val$hideLoading);
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}).start();
		}
	}
