/*
 * Hosts the paged item list. onCreateView builds the adapter from user preferences and attaches it
 * to the ListView, and clicking an item opens DetailViewActivity. Data given to dataSetChanged is
 * stored here as well as passed on, so data that arrives before the view exists is applied when
 * onCreateView runs. setConfig and setFavorites are not stored and only reach an adapter that
 * already exists.
 */
package com.mideto.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mideto.android.common.Common;
import com.mideto.android.common.UserPreferences;
import com.mideto.android.database.itemdata;

import java.util.ArrayList;

public class ListViewFragment extends Fragment {
	private static final String TAG = "LST";
	private FragmentActivity activity;
	private ListViewAdapter mListAdapter;
	private double lat, lng;
	private long acfg;
	private int limit;
	private ArrayList<itemdata> items;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "ListView Fragment started!");
		
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.list_view_fragment, container, false);

		activity = getActivity();
		UserPreferences up = Common.getUserPreferences(activity);
		mListAdapter = new ListViewAdapter(activity);
		// An appearance value of 0 turns on the icon in each row; speed, list distance mode and
		// metric shape the distance text.
		mListAdapter.setConfig(	up.speed.getValue(),
								up.lstDst.getValue(),
								up.appearance.getValue() == 0,
								up.metric.bool());
		ListView mList = (ListView)view.findViewById(R.id.rvpark_list);
		mList.setAdapter(mListAdapter);
		mList.setOnItemClickListener(new ItemClickListener());
		// Applies data that arrived before the view was created.
		if (items != null) {
			mListAdapter.dataSetChanged(items, lat, lng, acfg, limit);
		}
		
		return view;
	}
	public void setConfig(int speed, int mode , boolean icon, boolean metric) {
		if (mListAdapter != null)
			mListAdapter.setConfig(speed, mode, icon, metric);
	}
	public void setFavorites(ArrayList<Integer> favorites) {
		if (mListAdapter != null)
			mListAdapter.setFavorites(favorites);
	}

	public void dataSetChanged(ArrayList<itemdata> data, double x, double y, long cfg, int count) {
		this.lat = x;
		this.lng = y;
		this.acfg = cfg;
		items = data;
		limit = count;
		
		if (mListAdapter != null)
			mListAdapter.dataSetChanged(items, lat, lng, acfg, count);
	}
	
	@Override
	public void onResume() {
		// Rebinds the visible rows whenever the fragment resumes.
		if (mListAdapter != null)
			mListAdapter.notifyDataSetChanged();
		super.onResume();
	}
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(activity, DetailViewActivity.class);
			Bundle bundle = new Bundle();
			// Passes the whole list and the index from getItemId, so the detail screen finds the
			// item on any page.
			bundle.putParcelableArrayList("items", mListAdapter.getItems());
			bundle.putDouble("lat", lat);
			bundle.putDouble("lng", lng);
			bundle.putLong("acfg", acfg);
			bundle.putInt("position", (int)id);
			intent.putExtras(bundle);
			startActivity(intent);
			// Zero for both animations turns off the activity transition.
			activity.overridePendingTransition(0, 0);
		}
	}
}
