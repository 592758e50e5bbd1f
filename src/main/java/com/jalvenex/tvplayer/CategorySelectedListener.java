/*
 * Copies the category ListView's D-pad selection into the shared catSel array and redraws the
 * list, so CategoryAdapter moves the highlighted border to the new row.
 */
package com.jalvenex.tvplayer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

class CategorySelectedListener implements AdapterView.OnItemSelectedListener{
	private final M3uParser parser;
	private final int[] catSel;
	private final ListView _lvCats;

	CategorySelectedListener(M3uParser parser, int[] catSel, ListView _lvCats) {
		this.parser = parser;
		this.catSel = catSel;
		this._lvCats = _lvCats;
	}

	@Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id){
		// Negative positions such as INVALID_POSITION are ignored, so the last highlighted row
		// stays highlighted.
		if (pos >= 0){
			catSel[0] = pos;
			((BaseAdapter)_lvCats.getAdapter()).notifyDataSetChanged();
		}
	}
	@Override public void onNothingSelected(AdapterView<?> p){}
}
