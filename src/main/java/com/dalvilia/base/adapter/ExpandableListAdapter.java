/*
 * Feeds an ExpandableListView from a list of group names and a map from each name to its rows. The
 * framework asks for counts, items and views by position, and every lookup goes through mGroups
 * first, then through mChildren by that group's name. Group rows and child rows both go through
 * bindRow, which reuses a recycled row when one is given and inflates a new one otherwise.
 */
package com.dalvilia.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dalvilia.base.R;

import java.util.HashMap;
import java.util.List;

/**
 * Grouped list for the part and make/model screens: each group name (lv_parent) opens the list
 * kept under that name in the children map (lv_child rows).
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private LayoutInflater mInflater;
	private List<String> mGroups;
	/**
	 * Every name in mGroups must be a key here, because getChildrenCount and getChild call size()
	 * and get() on the mapped list with no null check.
	 */
	private HashMap<String, List<String>> mChildren;

	/**
	 * @param listView
	 *            the list this adapter is set on; the rows need nothing from it
	 */
	public ExpandableListAdapter(Context c, List<String> groups, HashMap<String, List<String>> children,
			ExpandableListView listView) {
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mGroups = groups;
		mChildren = children;
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// For example, groups [A, B] with B mapped to [x, y, z] give 3 for position 1.
		return mChildren.get(mGroups.get(groupPosition)).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		return mChildren.get(mGroups.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which is why hasStableIds reports false: once the lists change,
		// an id no longer names the same row.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return bindRow(R.layout.lv_parent, R.id.tvParent, getGroup(groupPosition), convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		return bindRow(R.layout.lv_child, R.id.tvChild, getChild(groupPosition, childPosition), convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private View bindRow(int layout, int textId, String text, View convertView, ViewGroup parent) {
		View view = convertView;
		// Only a null convertView is inflated; a recycled row just gets new text, so lv_parent
		// must hold tvParent and lv_child must hold tvChild.
		if (view == null) {
			view = mInflater.inflate(layout, parent, false);
		}
		((TextView) view.findViewById(textId)).setText(text);
		return view;
	}
}
