/*
 * Loads the playlist at the URL held in the shared selectedUrl reference. A cached body is parsed
 * and shown at once, then a background request revalidates it with ETag and Last-Modified values
 * kept in SharedPreferences under keys built from the URL. A new or changed body is capped at 2 Mi
 * chars, written to the cache and parsed again, while an unchanged one only hides the loading
 * overlay. Parsing and the UI refresh are handed to M3uParser, together with the views and shared
 * state this class carries.
 */
package com.jalvenex.tvplayer;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicReference;

// PlaylistLoader: önbellek + etag/304 + boyut sınırı
class PlaylistLoader implements Runnable {
	final DiziActivity activity;
	private final AtomicReference _selectedUrl;
	private final M3uCache _cacheFs;
	private final java.util.concurrent.Executor _uiExec;
	private final Runnable _showLoading;
	private final SharedPreferences _meta;
	private final Runnable _hideLoading;
	private final LinkedHashMap _channelsByGroup;
	private final TextView _tvPickerTitle;
	private final AtomicReference _selectedHeader;
	private final TextView _title;
	private final GridLayout _grid;
	private final ScrollView _scroll;
	private final View _twoPane;
	private final float density;
	private final ListView _lvCats;
	private final ListView _lvChan;
	private final Class PLAYER_ACTIVITY;
	private final java.util.concurrent.Executor _exec;

	PlaylistLoader(DiziActivity activity, AtomicReference selectedUrl, M3uCache cacheFs, java.util.concurrent.Executor uiExec, Runnable showLoading, SharedPreferences meta, Runnable hideLoading, LinkedHashMap channelsByGroup, TextView tvPickerTitle, AtomicReference selectedHeader, TextView title, GridLayout grid, ScrollView scroll, View twoPane, float density, ListView lvCats, ListView lvChan, Class PLAYER_ACTIVITY, java.util.concurrent.Executor exec) {
		this.activity = activity;
		this._selectedUrl = selectedUrl;
		this._cacheFs = cacheFs;
		this._uiExec = uiExec;
		this._showLoading = showLoading;
		this._meta = meta;
		this._hideLoading = hideLoading;
		this._channelsByGroup = channelsByGroup;
		this._tvPickerTitle = tvPickerTitle;
		this._selectedHeader = selectedHeader;
		this._title = title;
		this._grid = grid;
		this._scroll = scroll;
		this._twoPane = twoPane;
		this.density = density;
		this._lvCats = lvCats;
		this._lvChan = lvChan;
		this.PLAYER_ACTIVITY = PLAYER_ACTIVITY;
		this._exec = exec;
	}

	@Override
	public void run(){
		final String url = (String)_selectedUrl.get();
		// With no URL yet there is nothing to load, and the overlay is left as it is.
		if(url == null || url.trim().length()==0){ return; }
		
		// 1) stale göster (varsa)
		final String cached = _cacheFs.read(url);
		// The cached body is parsed on the calling thread, the activity's single-thread executor,
		// so the stale list appears before any network traffic.
		if(cached != null){
			new M3uParser(this, _cacheFs.toLines(cached), _channelsByGroup, _uiExec, _tvPickerTitle, _selectedHeader, _title, _grid, _scroll, _twoPane, density, _lvCats, _lvChan, PLAYER_ACTIVITY, _hideLoading, _exec).run();
		}else{
			// Without a cached copy the overlay is shown, and it stays until the network branch
			// hides it.
			_uiExec.execute(_showLoading);
		}
		
		// 2) sürüm kontrolü (etag/IMS) + tek GET + yaz
		new Thread(() -> {
			// The request runs on its own thread, so run returns and the executor is free once the
			// stale copy has been parsed.
			HttpURLConnection c = null;
			try{
				URL u = new URL(url);
				c = (HttpURLConnection)u.openConnection();
				// 20 s to connect and 60 s between reads.
				c.setConnectTimeout(20000);
				c.setReadTimeout(60000);
				c.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
				
				// Koşullu istek (son başarılı tag/zaman), only with a cached copy
				String etag = cached == null ? null : _meta.getString(url+"_etag", null);
				String lm   = cached == null ? null : _meta.getString(url+"_lm",   null);
				if(etag != null) c.setRequestProperty("If-None-Match", etag);
				if(lm   != null) c.setRequestProperty("If-Modified-Since", lm);
				
				int code = c.getResponseCode();
				// 304 counts only when a cached copy exists; without one no validator was sent.
				if(code == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null){
					// değişmemiş, kapat
					_uiExec.execute(_hideLoading);
					return;
				}
				
				// 200: indir (tek sefer), 2MB cap
				Reader rd = new InputStreamReader(c.getInputStream(), "UTF-8");
				char[] buf = new char[8*1024];
				// Reads at most 2*1024*1024 chars, each read asking for min(8192, left), so the
				// last read takes only what remains and the rest of a larger body is not read.
				int left = 2 * 1024 * 1024, r;
				StringBuilder sb = new StringBuilder(Math.min(2 * 1024 * 1024, 64*1024));
				while(left > 0 && (r = rd.read(buf, 0, Math.min(buf.length, left))) > 0){
					sb.append(buf, 0, r);
					left -= r;
				}
				rd.close();
				
				// Next the body is written to the cache and the validators are saved; an absent
				// header gives null, and SharedPreferences treats putString with null as removing
				// the key.
				final String body = sb.toString();
				
				// Diske yaz
				_cacheFs.write(url, body);
				
				// ETag/Last-Modified kaydet
				_meta.edit()
				.putString(url+"_etag", c.getHeaderField("ETag"))
				.putString(url+"_lm",   c.getHeaderField("Last-Modified"))
				.apply();
				
				// UI’ı sadece değiştiyse güncelle
				if(cached == null || !body.equals(cached)){
					// Parsed only when the body is new or differs from the cached copy; the parser
					// then hides the overlay itself.
					new M3uParser(this, _cacheFs.toLines(body), _channelsByGroup, _uiExec, _tvPickerTitle, _selectedHeader, _title, _grid, _scroll, _twoPane, density, _lvCats, _lvChan, PLAYER_ACTIVITY, _hideLoading, _exec).run();
				}else{
					_uiExec.execute(_hideLoading);
				}
			}catch(Exception e){
				// Any failure only hides the overlay; a stale list that was already shown stays on
				// screen.
				_uiExec.execute(_hideLoading);
			}finally{
				if(c != null) c.disconnect();
			}
		}).start();
	}
}
