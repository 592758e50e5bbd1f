/*
 * Copies the channel ListView's D-pad selection into the shared chanSel array and redraws the
 * list, so ChannelAdapter moves the highlighted border.
 */
package com.jalvenex.tvplayer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

class ChannelSelectedListener implements AdapterView.OnItemSelectedListener{
	private final M3uParser parser;
	private final int[] chanSel;
	private final ListView _lvChan;

	ChannelSelectedListener(M3uParser parser, int[] chanSel, ListView _lvChan) {
		this.parser = parser;
		this.chanSel = chanSel;
		this._lvChan = _lvChan;
	}

	@Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id){
		// Negative positions are stored as well; since ChannelAdapter clamps row positions to 0 or
		// above, a value of -1 leaves no row highlighted.
		chanSel[0] = pos;
		if (_lvChan.getAdapter() != null)
		((BaseAdapter)_lvChan.getAdapter()).notifyDataSetChanged();
	}
	@Override public void onNothingSelected(AdapterView<?> p){}
}
