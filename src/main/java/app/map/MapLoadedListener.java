/*
 * Makes the search bar visible once the map has finished loading; this callback is registered by
 * MapReadyListener and skips the bar if it was never bound.
 */
package app.map;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class MapLoadedListener implements GoogleMap.OnMapLoadedCallback {

    public final BaseMapActivity activity;

    public MapLoadedListener(BaseMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onMapLoaded() {
        if (activity.searchView != null) activity.searchView.setVisibility(View.VISIBLE);
    }

}
