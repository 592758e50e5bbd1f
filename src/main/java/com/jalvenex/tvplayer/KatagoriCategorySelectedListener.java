/*
 * Records the highlighted category position in slot 0 of the shared catSelection array. It then
 * redraws the category list, so its adapter can restyle the rows against the new index.
 */
package com.jalvenex.tvplayer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

class KatagoriCategorySelectedListener implements AdapterView.OnItemSelectedListener {
    final KatagoriM3uParser parser;
    private final int[] catSelection;
    private final ListView catList;

    KatagoriCategorySelectedListener(KatagoriM3uParser parser, int[] catSelection, ListView catList) {
        this.parser = parser;
        this.catSelection = catSelection;
        this.catList = catList;
    }

    @Override
    public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
        // A negative position is ignored, so the stored selection keeps its last valid value.
        if (pos < 0) {
            return;
        }
        catSelection[0] = pos;
        ((BaseAdapter) catList.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> p) {
    }
}
