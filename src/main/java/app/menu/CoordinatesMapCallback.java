/*
 * Runs once the picker's map is ready and hands the map to the activity, which keeps it in its map
 * field for later use. It then places the camera, registers the camera and info-window handlers
 * that read back from the same activity, adds the movable location marker, and lets the marker
 * manager draw the known places on this map.
 */
package app.menu;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mideto.android.CoordinatesActivity;

/**
 * Sets up the map of the coordinates picker: the camera and the location marker on the given
 * point, and the markers of the places already known, with their info cards.
 */
public final class CoordinatesMapCallback implements OnMapReadyCallback
{
	public final CoordinatesActivity activity;

	public CoordinatesMapCallback(CoordinatesActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onMapReady(GoogleMap map)
	{
		activity.map = map;
		map.getUiSettings().setZoomControlsEnabled(true);
		map.getUiSettings().setMapToolbarEnabled(false);
		// A recreated screen returns to its placement; a new one starts close to a place being
		// edited, or wider around the point of the main map.
		float zoom = !activity.firstCreate && activity.zoom > 0 ? activity.zoom : activity.editMode ? 16f : 12f;
		// Examples: a recreated screen with a saved zoom of 14 returns to 14. A first creation in
		// edit mode uses 16, and outside edit mode 12. A recreated screen whose zoom is still 0
		// falls back to the same 16 or 12 choice.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(activity.latLng, zoom));
		map.setOnCameraChangeListener(new CoordinatesCameraListener(activity));
		map.setInfoWindowAdapter(new CoordinatesInfoWindowAdapter(activity));
		// The marker is kept on the activity so the camera listener and the text update can move
		// it and read it later.
		activity.marker = map.addMarker(new MarkerOptions().position(activity.latLng));
		activity.markerManager.setMap(map);
		// The coordinate text is refreshed here only when a zoom above 0 is stored; with 0 it is
		// left as it is.
		if (activity.zoom > 0) {
			activity.updateLatLngText();
		}
	}
}
