/*
 * Builds each channel row as a bordered card holding a logo and two text lines taken from the
 * channel's map (name, desc, logo). The selection index comes from a one-element array shared with
 * ChannelSelectedListener and ChannelFiller. The border is thicker on the selected row, and
 * thicker still while the list has focus. A logo whose value starts with http is downloaded and
 * decoded on the worker executor, and the bitmap is then set on the row's ImageView through the UI
 * executor.
 */
package com.jalvenex.tvplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

class ChannelAdapter extends BaseAdapter{
	private final ChannelFiller filler;
	private final ArrayList channels;
	private final float density;
	private final int[] chanSel;
	private final java.util.concurrent.Executor _exec;
	private final java.util.concurrent.Executor _uiExec;
	private final float radius;

	ChannelAdapter(ChannelFiller filler, ArrayList channels, float density, int[] chanSel, java.util.concurrent.Executor _exec, java.util.concurrent.Executor _uiExec, float radius) {
		this.filler = filler;
		this.channels = channels;
		this.density = density;
		this.chanSel = chanSel;
		this._exec = _exec;
		this._uiExec = _uiExec;
		this.radius = radius;
	}

	@Override public int getCount(){ return channels.size(); }
	@Override public Object getItem(int p){ return (p>=0 && p<channels.size()) ? channels.get(p) : null; }
	@Override public long getItemId(int p){ return p; }

	@Override
	public View getView(int pos, View convert, ViewGroup parent){
		// Out-of-range positions are clamped to the last item; an empty list yields 0.
		int safePos = (pos >= 0 && pos < channels.size()) ? pos : Math.max(0, channels.size()-1);
		
		LinearLayout root = (convert instanceof LinearLayout)
		? (LinearLayout) convert
		: new LinearLayout(this.filler.parser.loader.activity);
		root.setOrientation(LinearLayout.VERTICAL);
		
		// Dış boşluk; satırlara sızma yok
		int outerPad = (int)(6*density);
		root.setPadding(outerPad, outerPad, outerPad, outerPad);
		root.setBackgroundColor(0x00000000);
		
		LinearLayout wrapper;
		// The root is reused across recycling, but its inner wrapper is emptied and refilled, so
		// each call builds a new content row and a new ImageView.
		if(root.getChildCount()==0){
			wrapper = new LinearLayout(this.filler.parser.loader.activity);
			wrapper.setOrientation(LinearLayout.VERTICAL);
			root.addView(wrapper, new LinearLayout.LayoutParams(-1,-2));
		}else{
			wrapper = (LinearLayout) root.getChildAt(0);
			wrapper.removeAllViews();
		}
		
		// === seçili efektler ===
		boolean activated = (safePos == chanSel[0]);
		boolean focused = parent.hasFocus();
		int strokeW = activated ? (int)((focused?3:2)*density) : (int)(1*density);
		int strokeC = activated ? 0xFFFFFFFF : 0x22FFFFFF;
		
		// A new shell drawable is made on each call, so the border always reflects the current
		// selection and focus.
		GradientDrawable shell = new LogoBackground(this, radius, strokeW, strokeC);
		wrapper.setBackground(shell);
		
		// === içerik hücresi ===
		HashMap m = (HashMap) channels.get(safePos);
		
		LinearLayout row = new LinearLayout(this.filler.parser.loader.activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding((int)(10*density),(int)(8*density),(int)(10*density),(int)(8*density));
		
		ImageView ico = new ImageView(this.filler.parser.loader.activity);
		LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams((int)(34*density),(int)(34*density));
		ilp.rightMargin=(int)(10*density);
		ico.setLayoutParams(ilp);
		// Cleared first so the row shows no logo until its download completes.
		ico.setImageDrawable(null);
		String logo = (String) m.get("logo");
		// Only values starting with http are fetched, so the empty string the parser stores for a
		// missing logo is skipped.
		if(logo != null && logo.startsWith("http")){
			_exec.execute(new Runnable(){
					@Override public void run(){
						HttpURLConnection h = null;
						try{
							// Each bind starts a new download with 8 s connect and read timeouts;
							// any failure is swallowed and leaves the icon blank.
							h = (HttpURLConnection)new URL(logo).openConnection();
							h.setConnectTimeout(8000);
							h.setReadTimeout(8000);
							h.setRequestProperty("User-Agent","Mozilla/5.0 (Android)");
							InputStream in = h.getInputStream();
							final Bitmap bmp = BitmapFactory.decodeStream(in);
							in.close();
							h.disconnect();
							
							// Decoding happens off the UI thread and only setImageBitmap is posted
							// back; the UI executor drops the post once the activity is finishing.
							_uiExec.execute(new Runnable(){ @Override public void run(){
									if(ico != null) ico.setImageBitmap(bmp);
								}});
						}catch (Throwable t){
						}finally{
							if(h != null) h.disconnect();
						}
					}
				});
		}
		
		LinearLayout textWrap = new LinearLayout(this.filler.parser.loader.activity);
		textWrap.setOrientation(LinearLayout.VERTICAL);
		TextView t1 = new TextView(this.filler.parser.loader.activity);
		t1.setText((String) m.get("name"));
		t1.setTextColor(0xFFFFFFFF);
		t1.setTextSize(16);
		t1.setTypeface(null, Typeface.BOLD);
		TextView t2 = new TextView(this.filler.parser.loader.activity);
		String d = (String) m.get("desc");
		// A blank or missing desc falls back to a fixed label; M3uParser always stores desc as an
		// empty string, so this label is what rows show.
		t2.setText((d==null || d.trim().length()==0) ? "Canlı yayın" : d);
		t2.setTextColor(0xFFB0B4B8);
		t2.setTextSize(13);
		textWrap.addView(t1);
		textWrap.addView(t2);
		
		row.removeAllViews();
		row.addView(ico);
		row.addView(textWrap, new LinearLayout.LayoutParams(-1,-2,1));
		
		// içerik host’una tek seferde yaz
		wrapper.addView(row);
		
		return root;
	}
}
