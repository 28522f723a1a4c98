/*
 * On every camera change of the AddPlaceActivity map, passes the activity's current map to its
 * marker manager again through setMap.
 */
package app.menu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.mideto.android.AddPlaceActivity;

/**
 * Camera Change Listener class
 */
public final class CameraChangeListener implements GoogleMap.OnCameraChangeListener
{
	public final AddPlaceActivity activity;

	public CameraChangeListener(AddPlaceActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCameraChange(CameraPosition position)
	{
		activity.markerManager.setMap(activity.map);
	}
}
