/*
 * Keeps the shared category selection index in step with the ListView's highlighted item. It then
 * asks the category adapter to redraw so that rows restyle for the new selection.
 */
package com.jalvenex.tvplayer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

class WordCategorySelectedListener implements AdapterView.OnItemSelectedListener {
    WordCategorySelectedListener(WordM3uParser parser, int[] sel, ListView view) {
        this.parser = parser;
        this.catSel = sel;
        this._lvCats = view;
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Negative positions are ignored, which leaves the previous index in place.
        if (position >= 0) {
            catSel[0] = position;
            BaseAdapter adapter = (BaseAdapter) _lvCats.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
    private final WordM3uParser parser;
    private final int[] catSel;
    private final ListView _lvCats;
}
