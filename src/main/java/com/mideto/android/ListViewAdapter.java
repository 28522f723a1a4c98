/*
 * Shows items one page at a time, with a footer row of previous and next buttons when there is
 * more than one page. dataSetChanged stores the items, the reference point, the amenity config and
 * the page size, then calls setPage. setPage works out how many rows the current page holds,
 * refreshes the list, and asks the shared DealAgent for the deals of those item ids. When the
 * agent finishes, the list refreshes again. getView binds either an item row or the footer, and
 * options given to setConfig take effect at the next bind.
 */
package com.mideto.android;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mideto.android.common.Common;
import com.mideto.android.common.Config;
import com.mideto.android.common.DealAgent;
import com.mideto.android.database.itemdata;
import com.mideto.android.util.ImageFetcher;

import java.util.ArrayList;
import java.util.List;

public class ListViewAdapter extends BaseAdapter {
	private static final String TAG = "ListViewAdapter";
	private FragmentActivity activity;
	private Config config;
    private Context context;
	private DealAgent agent;
    private ImageFetcher mImageFetcher;
	
	/**
	 * Reference point given to each item's setDistance before its distance text is read.
	 */
	private double lat, lng;
	/**
	 * Config value passed to getAmenities when building the amenities text.
	 */
	private long acfg;
	/**
	 * Passed unchanged to getDistance together with metric; icon turns the marker icon on each row
	 * on or off.
	 */
	private int dist_speed, dist_mode;
	private boolean icon, metric;
	private ArrayList<itemdata> items = new ArrayList<itemdata>(0);
	/**
	 * Null means there is no favorites filter, so no title is struck through.
	 */
	private ArrayList<Integer> favorites = null;
	/**
	 * page counts from zero. itemCount is the number of item rows on that page, ctrlCount is 1
	 * when a footer row follows and 0 otherwise, and maxCount is the page size (15 until
	 * dataSetChanged sets it).
	 */
	private int page, itemCount, ctrlCount, maxCount = 15;
	
	public ListViewAdapter(FragmentActivity activity) {
		this.activity = activity;
        this.context = activity.getBaseContext();
        this.mImageFetcher = Common.getImageFetcher(activity);
		config = new Config(activity.getBaseContext());
		dist_speed = 50;
		dist_mode = 0;
		icon = false;
		metric = false;
		agent = new DealAgent(activity.getBaseContext());
	}
	public void setConfig(int speed, int mode , boolean icon, boolean metric) {
		this.dist_speed = speed;
		this.dist_mode = mode;
		this.icon = icon;
		this.metric = metric;
	}
	public ArrayList<itemdata> getItems() {
		return items;
	}
	/**
	 * Replaces the list, keeping a reference to it rather than a copy, and goes back to the first
	 * page with the new page size.
	 */
	public void dataSetChanged(ArrayList<itemdata> data, double x, double y, long cfg, int count) {
		this.items = data;
		this.lat = x;
		this.lng = y;
		this.acfg = cfg;
		page = 0;
		maxCount = count;
		setPage(0);
		Log.d(TAG, String.format("> %d %d %d", items.size(), page, maxCount));
	}
	public void setPage(int pageNum) {
		page = pageNum;
		// A page is full when the list reaches past its end; otherwise it holds the remainder.
		// With 37 items and 15 per page, pages 0 and 1 get 15 rows and page 2 gets 37 % 15 = 7.
		itemCount = (items.size() >= (page+1)*maxCount) ? maxCount : items.size()%maxCount;
		// The footer appears only when there is more than one page, so exactly 15 items with a
		// page size of 15 show no footer.
		ctrlCount = (items.size() > maxCount) ? 1 : 0;
		notifyDataSetChanged();
		
		// Asks for deals for the ids on this page only; PostExecuteListener refreshes the rows
		// once the agent finishes.
		List<Integer> ids = new ArrayList<Integer>(itemCount);
		for (int i = 0; i < itemCount; ++i) {
			ids.add(getItem(i).PkId);
		}
		agent.update(ids, new PostExecuteListener());
	}
	public void setFavorites(ArrayList<Integer> favorites) {
		this.favorites = favorites;
	}
	public int getCount() {
		return itemCount + ctrlCount;
	}
	public itemdata getItem(int position) {
		// Turns a row position into an index in the whole list and clamps it between 0 and the
		// last index.
		return items.get(Math.max(Math.min((page*maxCount + position), items.size()-1), 0));
	}
	public long getItemId(int position) {
		// Index across all pages: row 3 on page 2 with 15 per page gives 33. It numbers the rows
		// and is the id passed to click handlers.
		return page*maxCount + position;
	}
	/**
	 * With two view types the ListView recycles item rows and footer rows separately, so
	 * convertView matches the layout of the row being bound.
	 */
	public int getViewTypeCount() {
		return 2;
	}
	/**
	 * Any position at or after itemCount is the footer.
	 */
	public int getItemViewType(int position) {
		return (position >= itemCount) ? 1:0;
	}
	public boolean areAllItemsEnabled() {
		return true;
	}
	public boolean isEnabled(int position) {
		return true;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		View result;
		switch (getItemViewType(position)) {
		case 0:
			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				result = mInflater.inflate(R.layout.list_view_item, null);
			} else {
				result = convertView;
			}
			
			itemdata item = getItem(position);
			// The reference point must be set on the item before getDistance formats the distance
			// below.
			item.setDistance(lat, lng);
			
			ImageView imgStars   = (ImageView)result.findViewById(R.id.list_view_item_stars);
			ImageView imgPlace   = (ImageView)result.findViewById(R.id.list_view_item_picture);
			ImageView imgIcon    = (ImageView)result.findViewById(R.id.list_view_item_icon);
			TextView txtTitle    = (TextView)result.findViewById(R.id.list_view_item_title);
			TextView txtAddr     = (TextView)result.findViewById(R.id.list_view_item_address);
			TextView txtVotes    = (TextView)result.findViewById(R.id.list_view_item_votes);
			TextView txtRates    = (TextView)result.findViewById(R.id.list_view_item_rate);
			TextView txtCoupon   = (TextView)result.findViewById(R.id.list_view_item_coupon);
			TextView amenities   = (TextView)result.findViewById(R.id.list_view_item_amenities);
			TextView distance    = (TextView)result.findViewById(R.id.list_view_item_distance);
			
			int flags;
			// Recycled rows keep their old paint flags, so the strike-through is cleared as well
			// as set. It is set only when a favorites list exists and does not contain this item.
			if (favorites != null && !favorites.contains(item.PkId)) {
				flags = txtTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG;
			} else {
				flags = txtTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG;
			}
			txtTitle.setPaintFlags(flags);
			
			// The row number is the index across pages plus one, so numbering carries on from one
			// page to the next.
			txtTitle.setText(context.getString(R.string.combine_with_dot, getItemId(position)+1, item.getTitle()));
			txtAddr.setText(item.getCitySate());
			imgStars.setImageResource(item.getStarsImage());
			txtVotes.setText(context.getString(R.string.combine_with_dash, item.getStars(), item.getVotes()));
			txtRates.setText(item.getRates());
			amenities.setText((item.getAmenities(activity, acfg, ", ")));
			distance.setText(item.getDistance(dist_speed, dist_mode, metric));
			
			// Lets the shared agent fill the rates and coupon views for this item, after the plain
			// rates text set above.
			agent.setDeals(txtRates, txtCoupon, item);

			if (icon) {
				imgIcon.setVisibility(View.VISIBLE);
				imgIcon.setImageResource(config.getMarkerIconResId(item.Type, position, 0, 3));
			} else {
				imgIcon.setVisibility(View.GONE);
			}
			
			// Without images the picture is INVISIBLE rather than GONE, so it still takes up its
			// space in the row.
			if (item.getImageCount() > 0) {
                if (mImageFetcher != null)
                    mImageFetcher.loadImage(item.getImageUrl(activity.getApplicationContext(), 0), imgPlace);
                imgPlace.setVisibility(View.VISIBLE);
            } else {
                imgPlace.setVisibility(View.INVISIBLE);
            }
			break;
		case 1:
			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				result = mInflater.inflate(R.layout.list_view_footer, null);
			} else {
				result = convertView;
			}
			
			Button btnPrev = (Button)result.findViewById(R.id.list_view_footer_prev);
			Button btnNext = (Button)result.findViewById(R.id.list_view_footer_next);
			
			// The page size is formatted into both button labels.
			btnPrev.setText(String.format(activity.getString(R.string.button_prev), maxCount));
			btnNext.setText(String.format(activity.getString(R.string.button_next), maxCount));
			// Previous works after the first page. Next works only while items remain past this
			// page: with 37 items, page 1 checks 37 > 30 (enabled) and page 2 checks 37 > 45
			// (disabled).
			btnPrev.setEnabled((page > 0));
			btnNext.setEnabled((items.size() > (page + 1) * maxCount));
			// Each bind attaches new listeners; they call setPage, which works out the page again
			// and rebinds the list.
			btnPrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setPage(page - 1);
				}
			});
			btnNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setPage(page + 1);
				}
			});
	
			break;
		default:
			result = convertView;
		}
		
		return result;
	}
	/**
	 * Runs when the agent's update finishes and rebinds the rows so the new deal data appears.
	 */
	private class PostExecuteListener implements DealAgent.onPostExecuteListener {
		@Override
		public void onPostExecute() {
			notifyDataSetChanged();
		}
	}
}
