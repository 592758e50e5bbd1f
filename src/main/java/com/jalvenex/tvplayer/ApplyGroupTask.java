/*
 * Shows the channels of one group in a list, run as a Runnable. It reads the group name from slot
 * 0 of fillGroup and records it in currentGroupRef. It copies that group's channels, restores the
 * group's saved selection from preferences and installs a fresh WordChannelAdapter with the play
 * click handler. The adapter reads slot 0 of chanSelection to draw the selected row, so that index
 * is set before the adapter is attached. Nothing happens if the activity is finishing, the list is
 * null or the group name is blank.
 */
package com.jalvenex.tvplayer;

import android.content.SharedPreferences;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

class ApplyGroupTask implements Runnable {
    final WordM3uParser parser;
    private final ListView chanList;
    private final String[] fillGroup;
    private final AtomicReference currentGroupRef;
    private final LinkedHashMap channelsByGroup;
    private final SharedPreferences prefs;
    private final Function keyForGroup;
    private final int[] chanSelection;
    private final AdapterView.OnItemClickListener playClick;
    private final float density;
    private final Executor exec;
    private final Executor uiExec;
    private final float radius;

    ApplyGroupTask(WordM3uParser parser, ListView chanList, String[] fillGroup, AtomicReference currentGroupRef, LinkedHashMap channelsByGroup, SharedPreferences prefs, Function keyForGroup, int[] chanSelection, AdapterView.OnItemClickListener playClick, float density, Executor exec, Executor uiExec, float radius) {
        this.parser = parser;
        this.chanList = chanList;
        this.fillGroup = fillGroup;
        this.currentGroupRef = currentGroupRef;
        this.channelsByGroup = channelsByGroup;
        this.prefs = prefs;
        this.keyForGroup = keyForGroup;
        this.chanSelection = chanSelection;
        this.playClick = playClick;
        this.density = density;
        this.exec = exec;
        this.uiExec = uiExec;
        this.radius = radius;
    }

    @Override
    public void run() {
        if (!parser.activity.isFinishing() && chanList != null) {
            String g = fillGroup[0];
            if (g != null && !g.trim().isEmpty()) {
                currentGroupRef.set(g);

                ArrayList src = (ArrayList) channelsByGroup.get(g);
                // The adapter gets its own copy of the group's list. A group missing from the map
                // shows as an empty list.
                ArrayList show = src == null ? new ArrayList() : new ArrayList(src);

                // The preference key comes from keyForGroup; -1 means nothing was saved for this
                // group.
                int saved = prefs.getInt((String) keyForGroup.apply(g), -1);
                // A saved index is kept only if it fits the list. For example, saved 5 with 3
                // channels falls back to 0, and an empty list gives -1.
                chanSelection[0] = (saved >= 0 && saved < show.size()) ? saved : (!show.isEmpty() ? 0 : -1);

                WordChannelAdapter ca = new WordChannelAdapter(this, show, density, chanSelection, exec, uiExec, radius);
                chanList.setAdapter(ca);
                chanList.setOnItemClickListener(playClick);
                chanList.setItemsCanFocus(false);

                if (!show.isEmpty()) {
                    if (chanSelection[0] < 0) {
                        chanSelection[0] = 0;
                    }
                    chanList.setSelection(chanSelection[0]);
                }
            }
        }
    }
}
