/*
 * Sets up the map on the add-place screen once it is ready. It stores the map on the activity and
 * locks every gesture while keeping the zoom buttons. It centres a hybrid view on the place at
 * zoom 16 and drops an azure marker there. It then hands the map to the activity's marker manager
 * and refreshes the views. If the map is null, only the null is stored and nothing else runs.
 */
package app.menu;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mideto.android.AddPlaceActivity;

public final class AddPlaceMapCallback implements OnMapReadyCallback
{
	public final AddPlaceActivity activity;

	public AddPlaceMapCallback(AddPlaceActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onMapReady(GoogleMap map)
	{
		this.activity.map = map;
		
		if (null != this.activity.map)
		{
			this.activity.map.getUiSettings().setAllGesturesEnabled(false);
			this.activity.map.getUiSettings().setZoomControlsEnabled(true);
			this.activity.map.getUiSettings().setMapToolbarEnabled(false);
			this.activity.map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			
			this.activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(
					this.activity.place.getLatLng(), 16.0f));

			this.activity.map.setOnCameraChangeListener(new CameraChangeListener(this.activity));

			this.activity.map.setOnMarkerClickListener(new NoopMarkerClickListener());

			// The marker is kept on the activity so that other code can move or read it later; the
			// map itself does not hold it for them.
			this.activity.marker = this.activity.map.addMarker(new MarkerOptions()
					.position(this.activity.place.getLatLng())
					.icon(BitmapDescriptorFactory.defaultMarker(
							BitmapDescriptorFactory.HUE_AZURE)));
			
			this.activity.markerManager.setMap(this.activity.map);
			this.activity.refreshViews();
		}
	}
}
