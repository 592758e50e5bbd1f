/*
 * Tracks D-pad highlight moves in the category list. The new row index goes into the catSel slot
 * that FilmCategoryAdapter also holds, and the list is redrawn so the highlight follows.
 */
package com.jalvenex.tvplayer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

class CategorySelectionListener implements AdapterView.OnItemSelectedListener {
		final FilmM3uParser parser;
		private final int[] catSel;
		private final ListView categoryList;

		CategorySelectionListener(FilmM3uParser parser, int[] catSel, ListView categoryList) {
			this.parser = parser;
			this.catSel = catSel;
			this.categoryList = categoryList;
		}

		public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
			// Negative positions are ignored, so the last marked category stays marked.
			if (position >= 0) {
				catSel[0] = position;
				((BaseAdapter) categoryList.getAdapter()).notifyDataSetChanged();
			}
		}

		public void onNothingSelected(android.widget.AdapterView<?> parent) {}
	}
