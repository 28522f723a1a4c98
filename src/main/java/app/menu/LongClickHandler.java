/*
 * Handles long presses for four activity kinds, chosen by mode: 0 for the list view, 1 for the
 * main view, 2 for the web view, and any other value for a base map activity. Each typed
 * constructor delegates with its own mode, so the assignment after it only repeats the value.
 * Every long press is reported as consumed, even when no branch acts.
 */
package app.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import app.fenlenix.SearchResults;
import app.map.BaseMapActivity;
import com.mideto.android.FavoritesActivity;
import com.mideto.android.ListViewActivity;
import com.mideto.android.MainViewActivity;
import com.mideto.android.OptionsActivity;
import com.mideto.android.R;
import com.mideto.android.WebViewActivity;

/** Activity Long Click Handler class */
public final class LongClickHandler implements View.OnLongClickListener
{
	public int mode;
	public final AppCompatActivity host;

	public LongClickHandler(MainViewActivity activity)
	{
		this(activity, 1);
		mode = 1;
	}

	public LongClickHandler(ListViewActivity activity)
	{
		this(activity, 0);
		mode = 0;
	}

	public LongClickHandler(BaseMapActivity activity)
	{
		this(activity, 3);
		mode = 3;
	}

	public LongClickHandler(WebViewActivity activity)
	{
		this(activity, 2);
		mode = 2;
	}

	public LongClickHandler(AppCompatActivity activity, int mode)
	{
		this.mode = mode;
		this.host = activity;
	}

	@Override
	public boolean onLongClick(View view)
	{
		switch (mode) {
			case 0: // ListViewActivity
			{
				// Only the map button in favorites mode acts, opening the favorites screen with
				// the current results as a Parcelable.
				if (view.getId() == R.id.list_view_map) {
					ListViewActivity activity = (ListViewActivity) host;

					if (activity.favoritesMode) {
						SearchResults results = activity.itemList;
						Intent intent = new Intent(activity, FavoritesActivity.class);
						Bundle bundle = new Bundle();
						bundle.putParcelable("items", results);
						intent.putExtras(bundle);
						activity.startActivity(intent);
						// 0, 0 turns off the transition animation.
						activity.overridePendingTransition(0, 0);
					}
				}
				break;
			}
			case 1: // MainViewActivity
			{
				switch (view.getId()) {
					case R.id.main_view_options:

						MainViewActivity mainActivity = (MainViewActivity) host;
						// Options open in mode 2 (pro) with premium and in mode 1 otherwise.
						int optionsMode = mainActivity.filters.prime.isFlagSet() ? 2 : 1;
						// 5002 is the request code returned with the result.
						mainActivity.startActivityForResult(OptionsActivity.newIntent(mainActivity.context, optionsMode), 5002);
						break;

					case R.id.main_view_listing:
						((MainViewActivity) host).showFavorites(false);
						break;

					case R.id.main_view_terrain:
					{
						// The host is cast to BaseMapActivity here, so this branch needs a
						// MainViewActivity that is one.
						BaseMapActivity mapActivity = (BaseMapActivity) host;
						GoogleMap map = mapActivity.map;

						if (map != null) {
							// Toggle between terrain and normal map
							if (map.getMapType() == GoogleMap.MAP_TYPE_TERRAIN) {
								mapActivity.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
								// The break skips the switch to terrain below.
								break;
							}
							mapActivity.map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
						}
						break;
					}
				}
				break;
			}
			case 2: // WebViewActivity
			{
				WebViewActivity activity = (WebViewActivity) host;
				activity.openUrl(activity.urlFor(view));
				break;
			}
			default: // BaseMapActivity
			{
				BaseMapActivity activity = (BaseMapActivity) host;
				activity.handleLocationRequest(activity.following ? 1003 : 1002);
				break;
			}
		}

		return true;
	}
}
