/*
 * Builds the info-window contents for the coordinates map by looking up the campground behind a
 * marker and rendering it with InfoWindowBuilder.
 */
package app.menu;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.mideto.android.CoordinatesActivity;

import app.fenlenix.Park;
import app.ui.InfoWindowBuilder;

public final class CoordinatesInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
{
	public final CoordinatesActivity activity;

	public CoordinatesInfoWindowAdapter(CoordinatesActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public View getInfoContents(Marker marker)
	{
	    Park place = this.activity.markerManager.findCampground(marker);
	    
		// A null return for a marker with no campground makes the Maps API fall back to its
		// default contents.
		return (null != place) ? InfoWindowBuilder.createInfoView(this.activity, marker, place, null, "", null, null) : null;
	}

	@Override
	public View getInfoWindow(Marker marker)
	{
		// Returning null here makes the Maps API keep its default window frame and ask
		// getInfoContents for the inner view.
		return null;
	}
}
