package com.dalvilia.base.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvilia.base.R;

import java.util.ArrayList;

/**
 * Backs a side menu whose rows are one of three view types; the three lists are parallel and must
 * grow together so one position indexes all of them.
 */
public class MenuArrayAdapter extends BaseAdapter {

	// contain the row data type
	private ArrayList<Integer> mDataType = new ArrayList<Integer>();
	// contain the row string
	private ArrayList<String> mData = new ArrayList<String>();
	// contain the row action
	private ArrayList<String> mDataAction = new ArrayList<String>();
	private LayoutInflater mInflater;
	private static final int TYPE_ROW = 0;
	private static final int TYPE_SEPARATOR = 1;
	private static final int TYPE_SOCIAL = 2;
	private static final int TYPE_MAX_COUNT = 3;
	private Context con;

	/**
	 * add a row to the menuArrayAdapter
	 * 
	 * @param menuText
	 *            the text of the row
	 * @param menuAction
	 *            the action of the row
	 */
	public void addRow(String menuText, String menuAction) {
		mData.add(menuText);
		mDataType.add(TYPE_ROW);
		mDataAction.add(menuAction);
		notifyDataSetChanged();
	}

	/**
	 * add a separator row to the menu
	 */
	public void addSeperator() {
		// Separator and social rows store empty strings so the lists stay aligned and getItem and
		// getRowAction never go out of step.
		mData.add("");
		mDataType.add(TYPE_SEPARATOR);
		mDataAction.add("");
		notifyDataSetChanged();
	}

	/**
	 * add the social implementation
	 */
	public void addSocial() {
		mData.add("");
		mDataType.add(TYPE_SOCIAL);
		mDataAction.add("");
		notifyDataSetChanged();
	}

	/**
	 * created the the ArrayAdapter
	 * 
	 * @param c
	 *            get the context for view inflater and all the other actions.
	 */
	public MenuArrayAdapter(Context c) {
		mInflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		con = c;
	}

	@Override
	public int getItemViewType(int position) {
		return mDataType.get(position);
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct types; every type value must lie in 0..2 or view
		// recycling breaks.
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public String getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if rows are ever removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Recycled views only come back for the same view type, so the cast to TextView below
		// holds for TYPE_ROW.
		int type = getItemViewType(position);
		View view = convertView;
		if (view == null) {
			switch (type) {
			case TYPE_ROW:
				view = mInflater.inflate(R.layout.lv_menu_row, null);
				((TextView) view).setText(mData.get(position));
				break;
			case TYPE_SEPARATOR:
				view = mInflater.inflate(R.layout.lv_menu_seperator, null);
				break;
			case TYPE_SOCIAL:
				view = mInflater.inflate(R.layout.lv_menu_social, null);
				// hide the social buttons that have no link configured
				if (con.getResources().getString(R.string.fbSocialLink)
						.length() <= 0) {
					// The buttons are hidden only when the string resource is empty.
					Log.i("socail", "fb link not found");
					view.findViewById(R.id.ibFB).setVisibility(View.GONE);
				}
				if (con.getResources().getString(R.string.liSocialLink)
						.length() <= 0) {
					Log.i("socail", "li link not found");
					view.findViewById(R.id.ibLI).setVisibility(View.GONE);
				}
				if (con.getResources().getString(R.string.twSocialLink)
						.length() <= 0) {
					Log.i("socail", "tw link not found");
					view.findViewById(R.id.ibTW).setVisibility(View.GONE);
				}
				break;
			}
		} else {
			// A recycled social view keeps the button visibility set when it was inflated, and a
			// separator has no data to bind, so only plain rows need their text refreshed.
			switch (type) {
			case TYPE_ROW:
				((TextView) view).setText(mData.get(position));
				break;
			case TYPE_SEPARATOR:
				break;
			case TYPE_SOCIAL:
			}
		}
		return view;
	}

	/**
	 * 
	 * @param position
	 *            get the row action from the stored array
	 * @return the string of action
	 */
	public String getRowAction(int position) {
		return mDataAction.get(position);
	}
}
