/*
 * Mirrors the channel list's D-pad highlight into the shared chanSel slot and redraws the list so
 * its rows restyle to match.
 */
package com.jalvenex.tvplayer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

class ChannelSelectionListener implements AdapterView.OnItemSelectedListener {
		final FilmM3uParser parser;
		private final int[] chanSel;
		private final ListView channelList;

		ChannelSelectionListener(FilmM3uParser parser, int[] chanSel, ListView channelList) {
			this.parser = parser;
			this.chanSel = chanSel;
			this.channelList = channelList;
		}

		public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
			// Unlike the category listener, this stores every position, including negative ones.
			// The adapter null check covers a list that has not been filled yet.
			chanSel[0] = position;
			if (channelList.getAdapter() != null) {
				((BaseAdapter) channelList.getAdapter()).notifyDataSetChanged();
			}
		}

		public void onNothingSelected(android.widget.AdapterView<?> parent) {}
	}
