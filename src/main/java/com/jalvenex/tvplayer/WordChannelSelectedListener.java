/*
 * Writes each newly highlighted channel position into the shared chanSel array and redraws the
 * channel list so its cards restyle.
 */
package com.jalvenex.tvplayer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

class WordChannelSelectedListener implements AdapterView.OnItemSelectedListener {
    WordChannelSelectedListener(WordM3uParser parser, int[] sel, ListView view) {
        this.parser = parser;
        this.chanSel = sel;
        this._lvChan = view;
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Unlike the category listener, any position is stored, including negative ones. The
        // redraw is skipped while no adapter is set.
        chanSel[0] = position;
        if (_lvChan.getAdapter() != null) {
            ((BaseAdapter) _lvChan.getAdapter()).notifyDataSetChanged();
        }
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
    private final WordM3uParser parser;
    private final int[] chanSel;
    private final ListView _lvChan;
}
