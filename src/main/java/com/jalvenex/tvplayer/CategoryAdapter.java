/*
 * Draws the category names as rows holding an icon and a single-line label. The row whose index
 * equals catSel[0] gets a white border and white text. The selection index lives in a one-element
 * array shared with CategorySelectedListener and M3uParser's click handler. Those write the index
 * and then call notifyDataSetChanged, so getView repaints the borders. The border is also thicker
 * while the list itself has focus.
 */
package com.jalvenex.tvplayer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class CategoryAdapter extends BaseAdapter {
	private final M3uParser parser;
	private final ArrayList catNames;
	private final float density;
	private final int ICON;
	/**
	 * One-element array shared by reference so listeners can move the selection after
	 * construction; -1 means no row is selected.
	 */
	private final int[] catSel;
	private final CardBuilder bg;
	private final float radius;

	CategoryAdapter(M3uParser parser, ArrayList catNames, float density, int ICON, int[] catSel, CardBuilder bg, float radius) {
		this.parser = parser;
		this.catNames = catNames;
		this.density = density;
		this.ICON = ICON;
		this.catSel = catSel;
		this.bg = bg;
		this.radius = radius;
	}

	@Override public int getCount(){ return catNames.size(); }
	@Override public Object getItem(int p){ return catNames.get(p); }
	@Override public long getItemId(int p){ return p; }

	@Override
	public View getView(int pos, View convert, ViewGroup parent){
		android.widget.LinearLayout row = (convert instanceof android.widget.LinearLayout)
		? (android.widget.LinearLayout) convert
		: new android.widget.LinearLayout(this.parser.loader.activity);
		
		row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
		int p = (int)(12*density);
		row.setPadding(p,p,p,p);
		
		ImageView ic;
		TextView tv;
		
		// A fresh row has no children, so the icon and label are created once; a recycled row is
		// expected to hold them at child 0 and child 1.
		if(row.getChildCount()==0){
			ic = new ImageView(this.parser.loader.activity);
			android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams((int)(22*density),(int)(22*density));
			lp.rightMargin = (int)(10*density);
			ic.setLayoutParams(lp);
			ic.setImageResource(ICON);
			ic.setColorFilter(0xFFE8EDF5);
			row.addView(ic);
			
			tv = new TextView(this.parser.loader.activity);
			tv.setTextSize(18);
			tv.setSingleLine(true);
			tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
			row.addView(tv, new android.widget.LinearLayout.LayoutParams(-1,-2,1));
		}else{
			ic = (ImageView) row.getChildAt(0);
			tv = (TextView)  row.getChildAt(1);
		}
		
		tv.setText((String) catNames.get(pos));
		
		// D-pad
		row.setFocusable(false);
		// Rows stay non-focusable and non-clickable so the ListView keeps D-pad focus and receives
		// item clicks itself.
		row.setClickable(false);
		
		// seçili mi?
		boolean activated = (pos == catSel[0]);
		
		// Liste odaktayken seçili çerçeve kalınlaşsın
		boolean focused = parent.hasFocus();
		// Example at density 2.0: the selected row in a focused list gets a 6 px border, the
		// selected row in an unfocused list 4 px, and any other row 2 px.
		int strokeW = activated ? (int)((focused?3:2)*density) : (int)(1*density);
		int strokeC = activated ? 0xFFFFFFFF : 0x22FFFFFF;
		
		// Seçili -> beyaz çerçeve + beyaz yazı; Pasif -> ince çerçeve + gri yazı
		row.setBackground(bg.card(0x1A222A31, strokeC, strokeW, radius));
		tv.setTextColor(activated ? 0xFFFFFFFF : 0xFFE0E3E7);
		
		return row;
	}
}
