/*
 * Replaces the my-location button's default action with a camera move back to the item's location.
 */
package app.menu;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.mideto.android.LocationActivity;

public final class MyLocationClickListener implements GoogleMap.OnMyLocationButtonClickListener
{
    public final LocationActivity activity;

    public MyLocationClickListener(LocationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onMyLocationButtonClick()
    {
        if (null != activity.map)
        {
            activity.map.moveCamera(CameraUpdateFactory.newLatLng(this.activity.item.getLatLng()));            
        }

        // Returning true consumes the click, so the map never jumps to the device location.
        return true;
    }
}
