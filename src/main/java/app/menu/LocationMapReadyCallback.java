/*
 * Sets up the location screen's map once it is ready. It enables the my-location layer only if
 * fine-location permission is already granted. It sets a hybrid map with rotation off and wires
 * the my-location button and marker-click listeners. It centres the camera on the item at zoom 14
 * and adds a red marker for it. If the item carries JSON data with a "locations" array, it adds an
 * orange marker for each entry.
 */
package app.menu;

import android.Manifest;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mideto.android.LocationActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

public final class LocationMapReadyCallback implements OnMapReadyCallback
{
	public final LocationActivity activity;

	public LocationMapReadyCallback(LocationActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onMapReady(GoogleMap map)
	{
		this.activity.map = map;
		
		if (null != this.activity.map)
		{
			// Checking first matters because setMyLocationEnabled needs the permission; without
			// the grant the layer stays off and the rest of the setup still runs.
			if (ContextCompat.checkSelfPermission(this.activity,
					Manifest.permission.ACCESS_FINE_LOCATION) ==
					PackageManager.PERMISSION_GRANTED)
			{
				this.activity.map.setMyLocationEnabled(true);
			}
			
			this.activity.map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			this.activity.map.getUiSettings().setRotateGesturesEnabled(false);
			this.activity.map.getUiSettings().setZoomControlsEnabled(true);
			this.activity.map.setOnMyLocationButtonClickListener(new MyLocationClickListener(this.activity));
			this.activity.map.setOnMarkerClickListener(new LocationMarkerClickListener(activity));

			this.activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(
					this.activity.item.getLatLng(), 14.0f));

			this.activity.map.addMarker(new MarkerOptions()
					.position(this.activity.item.getLatLng())
					.title("Current Location")
					.snippet(this.activity.item.title)
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));

			if (null != this.activity.item.data)
			{
				try
				{
					JSONObject json = new JSONObject(this.activity.item.data);

					if (json.has("locations"))
					{
						JSONArray locations = json.getJSONArray("locations");
		
						JSONObject location = null;
						char label = 'A';
		
						for (int i = 0; i < locations.length(); i++)
						{
							// Letters follow the array index, so entries 0, 1 and 2 are titled A,
							// B and C.
							label = (char) ('A' + i);
		
							// A lat of 37774900 becomes 37.7749 degrees after the 1e-06 scale. A
							// missing key or a malformed entry throws JSONException, which ends
							// the loop; markers added before that entry stay on the map.
							location = locations.getJSONObject(i);
		
							// coordinates are stored as microdegrees
							this.activity.map.addMarker(new MarkerOptions()
									.position(new LatLng(location.getInt("lat") * 1e-06,
										location.getInt("lng") * 1e-06))
									.title(String.format("Alternative Location %c", label))
									.snippet(location.getString("title"))
									.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
						}
					}
				}
				catch (JSONException ex)
				{
				}
			}
		}
	}
}
