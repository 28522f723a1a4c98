/*
 * Records the last tapped marker on the activity.
 */
package app.menu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.mideto.android.LocationActivity;

public final class LocationMarkerClickListener implements GoogleMap.OnMarkerClickListener
{
	public final LocationActivity activity;

	public LocationMarkerClickListener(LocationActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onMarkerClick(Marker marker)
	{
		activity.selectedMarker = marker;
			
		// Returning false lets the map run its default click handling, which shows the info window
		// and moves the camera.
		return false;
	}
}
