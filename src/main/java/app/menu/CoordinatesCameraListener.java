package app.menu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.mideto.android.CoordinatesActivity;

public final class CoordinatesCameraListener implements GoogleMap.OnCameraChangeListener
{
	public final CoordinatesActivity activity;

	public CoordinatesCameraListener(CoordinatesActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCameraChange(CameraPosition position)
	{
		// This runs on every camera change, including during movement, and copies the map state
		// into markerManager.
		activity.markerManager.setMap(activity.map);
	}
}
