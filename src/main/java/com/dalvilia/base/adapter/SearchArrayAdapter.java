package com.dalvilia.base.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dalvilia.base.R;

import java.util.List;

/**
 * Flat list for the year, make/model and part searches. Each row is the tvChild text view of the
 * given layout, and typing narrows the rows through ArrayAdapter's own filter.
 */
public class SearchArrayAdapter extends ArrayAdapter<String> {

	public SearchArrayAdapter(Context context, int resource, List<String> objects) {
		// The given layout must contain a TextView with id tvChild; ArrayAdapter throws otherwise.
		super(context, resource, R.id.tvChild, objects);
	}
}
