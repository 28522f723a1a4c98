// Stand-in for Google Maps' StreetViewPanorama. Rule of this stand-in: Street View imagery exists
// only inside the contiguous United States box (latitude 24.5..49.5, longitude -125..-66.5), the
// sample data's country; anywhere else (sea, other countries) there is no panorama. setPosition
// then posts the change callback with the panorama at that point, or with null where there is none.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public final class StreetViewPanorama {
    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    private OnStreetViewPanoramaChangeListener changeListener;

    StreetViewPanorama() {
    }

    /**
     * radiusMeters is ignored, and the panorama, if any, sits at the exact point asked, whereas
     * the library searches that radius for the nearest panorama.
     */
    public void setPosition(LatLng position, int radiusMeters) {
        boolean covered = position.latitude >= 24.5 && position.latitude <= 49.5
                && position.longitude >= -125.0 && position.longitude <= -66.5;
        StreetViewPanoramaLocation found = covered
                ? new StreetViewPanoramaLocation(position) : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (changeListener != null) {
                changeListener.onStreetViewPanoramaChange(found);
            }
        });
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }
}
