/*
 * Keeps the activity's current Street View position in step with the panorama. When the panorama
 * reports a null location, it shows the not-available message dialog, tagged NoStreetViewData.
 */
package app.menu;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.mideto.android.R;
import com.mideto.android.StreetViewActivity;

import app.dialog.MessageDialogFragment;

public final class StreetViewChangeListener implements StreetViewPanorama.OnStreetViewPanoramaChangeListener {

    public final StreetViewActivity activity;

    public StreetViewChangeListener(StreetViewActivity streetViewActivity) {
        this.activity = streetViewActivity;
    }

    @Override
    public void onStreetViewPanoramaChange(StreetViewPanoramaLocation streetViewPanoramaLocation) {
        if (streetViewPanoramaLocation != null) {
            // Only non-null locations update the position, so after a null location the last known
            // position stays.
            activity.currentPosition = streetViewPanoramaLocation.position;
        } else {
            MessageDialogFragment.fromArray(activity.getResources().getStringArray(R.array.dialog_street_view_not_available)).show(activity.getSupportFragmentManager(), "NoStreetViewData");
        }
    }
}
