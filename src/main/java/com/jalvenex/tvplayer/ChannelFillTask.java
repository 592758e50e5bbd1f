/*
 * Fills the channel list with the channels of one category. FilmM3uParser writes the chosen name
 * into groupNames[0] and then posts this task through a Handler, so the slot is read when the task
 * runs, not when it is built. The task stores the group in currentGroupRef, which the play click
 * listener reads to map a position back to a channel. It then installs a fresh FilmChannelAdapter
 * over a copy of that group's list.
 */
package com.jalvenex.tvplayer;

import android.widget.AdapterView;
import android.widget.ListView;

import java.util.LinkedHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

class ChannelFillTask implements Runnable {
		final FilmM3uParser parser;
		private final ListView channelList;
		private final String[] groupNames;
		private final AtomicReference currentGroupRef;
		private final LinkedHashMap channelsByGroup;
		private final AdapterView.OnItemClickListener playClick;
		private final int[] chanSel;
		private final float density;
		private final Executor exec;
		private final Executor uiExec;
		private final float radius;

										ChannelFillTask(FilmM3uParser parser, ListView channelList, String[] groupNames, AtomicReference currentGroupRef, LinkedHashMap channelsByGroup, AdapterView.OnItemClickListener playClick, int[] chanSel, float density, Executor exec, Executor uiExec, float radius) {
											this.parser = parser;
											this.channelList = channelList;
											this.groupNames = groupNames;
											this.currentGroupRef = currentGroupRef;
											this.channelsByGroup = channelsByGroup;
											this.playClick = playClick;
											this.chanSel = chanSel;
											this.density = density;
											this.exec = exec;
											this.uiExec = uiExec;
											this.radius = radius;
										}
									public void run() {
													// Skips the fill once the activity is finishing.
													if (parser.loader.activity.isFinishing()) return;
													if (channelList == null) return;

													String groupName = groupNames[0];
													if (groupName == null || groupName.trim().isEmpty()) return;
													currentGroupRef.set(groupName);

													java.util.ArrayList chans = (java.util.ArrayList) channelsByGroup.get(groupName);

													// A missing group gives an empty list. The copy
													// keeps the adapter's list separate from later clear
													// and refill of channelsByGroup.
													java.util.ArrayList data = (chans == null) ? new java.util.ArrayList() : new java.util.ArrayList(chans);

													FilmChannelAdapter adapter = new FilmChannelAdapter(this, data, density, chanSel, exec, uiExec, radius);
													channelList.setAdapter(adapter);
													channelList.setOnItemClickListener(playClick);
													// Rows take no focus, so the list itself keeps D-pad
													// focus and its key handling.
													channelList.setItemsCanFocus(false);

													// A non-empty group starts highlighted on its first
													// channel. An empty group leaves chanSel as it was.
													if (data.size() > 0) {
													  chanSel[0] = 0;
													  channelList.setSelection(0);
													}
										} // run
									}
