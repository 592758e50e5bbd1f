/*
 * Runnable that M3uParser's category handlers post to display one group's channels. It reads the
 * group name from a one-element array and records it in the shared group reference that the play
 * click reads. It then installs a new ChannelAdapter over a copy of that group's list. It sets the
 * ListView's adapter and listeners, so it has to run on the UI thread.
 */
package com.jalvenex.tvplayer;

import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicReference;

class ChannelFiller implements Runnable {
	final M3uParser parser;
	private final ListView _lvChan;
	private final String[] _fillGroup;
	private final AtomicReference currentGroupRef;
	private final LinkedHashMap _channelsByGroup;
	private final AdapterView.OnItemClickListener playClick;
	private final int[] chanSel;
	private final float density;
	private final java.util.concurrent.Executor _exec;
	private final java.util.concurrent.Executor _uiExec;
	private final float radius;

	ChannelFiller(M3uParser parser, ListView _lvChan, String[] _fillGroup, AtomicReference currentGroupRef, LinkedHashMap _channelsByGroup, AdapterView.OnItemClickListener playClick, int[] chanSel, float density, java.util.concurrent.Executor _exec, java.util.concurrent.Executor _uiExec, float radius) {
		this.parser = parser;
		this._lvChan = _lvChan;
		this._fillGroup = _fillGroup;
		this.currentGroupRef = currentGroupRef;
		this._channelsByGroup = _channelsByGroup;
		this.playClick = playClick;
		this.chanSel = chanSel;
		this.density = density;
		this._exec = _exec;
		this._uiExec = _uiExec;
		this.radius = radius;
	}

	@Override
	public void run(){
		// Does nothing while the activity is finishing, when there is no channel list, or when no
		// group name has been set.
		if(parser.loader.activity.isFinishing()) return;
		if(_lvChan == null) return;
		
		// The name is read at run time rather than at construction, so one instance serves every
		// category the handlers write into the array.
		final String gName = _fillGroup[0];
		if(gName == null || gName.trim().isEmpty()) return;
		
		// Set before the adapter is installed, so playClick resolves positions against the same
		// group the list shows.
		currentGroupRef.set(gName);
		ArrayList<HashMap<String,Object>> row = (ArrayList<HashMap<String,Object>>) _channelsByGroup.get(gName);
		// A copy, so later clearing or refilling of the shared map does not change the adapter's
		// rows; a missing group gives an empty list.
		final ArrayList<HashMap<String,Object>> vList = (row == null)
		? new ArrayList<HashMap<String,Object>>()
		: new ArrayList<HashMap<String,Object>>(row);
		
		final ChannelAdapter adp = new ChannelAdapter(this, vList, density, chanSel, _exec, _uiExec, radius);
		
		
		_lvChan.setAdapter(adp);
		_lvChan.setOnItemClickListener(playClick);
		_lvChan.setItemsCanFocus(false);
		
		// The first channel is selected only when the group has items; otherwise chanSel keeps its
		// previous value.
		if (vList.size() > 0) {
			chanSel[0] = 0;
			_lvChan.setSelection(0);
		}
	}
}
