package app.menu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Marker Click Listener Class
 *
 * Consumes every marker click
 */
public final class NoopMarkerClickListener implements GoogleMap.OnMarkerClickListener
{
	@Override
	public final boolean onMarkerClick(Marker marker)
	{
		// Returning true consumes the click, so the map skips its default centering and info
		// window.
		return true;
	}
}
