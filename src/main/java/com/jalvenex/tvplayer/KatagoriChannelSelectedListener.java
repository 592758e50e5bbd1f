/*
 * Stores the highlighted channel position in slot 0 of the shared chanSelection array. It then
 * asks the channel list's adapter to redraw, so each row compares against the new index when it
 * rebinds.
 */
package com.jalvenex.tvplayer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

class KatagoriChannelSelectedListener implements AdapterView.OnItemSelectedListener {
    final KatagoriM3uParser parser;
    private final int[] chanSelection;
    private final ListView chanList;

    KatagoriChannelSelectedListener(KatagoriM3uParser parser, int[] chanSelection, ListView chanList) {
        this.parser = parser;
        this.chanSelection = chanSelection;
        this.chanList = chanList;
    }

    @Override
    public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
        chanSelection[0] = pos;
        // Selection can fire before an adapter is attached, so the redraw is skipped then. Unlike
        // the category listener, every position is stored, including negative ones.
        if (chanList.getAdapter() != null) {
            ((BaseAdapter) chanList.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> p) {
    }
}
