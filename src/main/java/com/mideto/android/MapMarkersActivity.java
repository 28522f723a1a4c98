/*
 * Extends the base map screen with item markers taken from dbsearch. When the map is ready, it
 * registers camera, info-window-click and info-window-content listeners and draws for the first
 * time. Every camera change goes through updateScreen, which holds back drawing until no request
 * has come for half a second. Info windows look an item up by its marker and show its distance
 * from an origin chosen in the user preferences. db, up and mImageFetcher are never assigned here,
 * so they have to be set before the map becomes ready.
 */
package com.mideto.android;

import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mideto.android.common.UserPreferences;
import com.mideto.android.database.dbsearch;
import com.mideto.android.database.itemdata;
import com.mideto.android.util.ImageFetcher;

import java.util.ArrayList;

public class MapMarkersActivity extends MapControlsActivity
    {
    protected static final String TAG = "MapMarkers";
    protected dbsearch db;
    protected ImageFetcher mImageFetcher;
    protected UserPreferences up;
    /**
     * True while a retry is waiting on the handler, so at most one retry is queued at a time.
     */
    protected Boolean updateDelay = false;
    /**
     * Time in milliseconds of the previous updateScreen call; starting at 0 makes the first call
     * draw at once.
     */
    protected long lastRequest = 0;

    @Override
    protected void onMapReadyEvent() {
        Map.setOnCameraChangeListener(new CameraChangeListener());
        Map.setOnInfoWindowClickListener(new InfoWindowClickListener());
        Map.setInfoWindowAdapter(new InfoWindowAdapter());
        updateScreen();
    }// onMapReadyEvent

    /**
     * Tell the map to update icons on screen/canvas.
     *   Do not allow map update spam, user erratic zoom/pan leads to bad network/energy use.
     */
    protected void updateScreen(){
        // Lets wait while doing more updates...
        updateScreenWhenIdle();
        // The stamp is set after the check, so each check compares against the previous request.
        // For example, with calls at 1000 ms and 1100 ms, the second call queues a retry; the
        // retries at 1300 and 1500 find that 1100 + 500 has not yet passed, and the one at 1700
        // draws.
        lastRequest = System.currentTimeMillis();
    }// updateScreen

    private void updateScreenWhenIdle(){
        long idleDelay = 500;  //milli seconds

        if ((lastRequest+idleDelay) < System.currentTimeMillis()) {
            onUpdateScreenEvent();
            updateDelay = false;
        } else if(!updateDelay) {
            updateDelay = true;
            // The Handler is bound to the calling thread's looper, and the Runnable clears the
            // flag before it rechecks.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (updateDelay) {
                        updateDelay = false;
                        updateScreenWhenIdle();
                    }
                }
            }, 200);    // retry shortly
        }
    }// updateScreenWhenIdle

    public LatLng getOriginLocation() {
        LatLng latlng = null;

        // 0 uses the GPS fix, 1 uses the search marker, and 2 uses the search marker and falls
        // back to GPS; any other value, or no location, gives (0,0).
        switch (up.origin.getValue()){
            case 0:
                latlng = getMyLocation();
                break;
            case 1:
                latlng = getSearchLocation();
                break;
            case 2:
                latlng = getSearchLocation();
                if (latlng == null) latlng = getMyLocation();
                break;
        }// end switch up origin
        if (null == latlng) latlng = new LatLng(0,0);
        return latlng;
    }// getOriginLocation

    protected itemdata getItemByMarker(Marker marker){
        return db.findByMarker(marker);
    }

    protected ArrayList<itemdata> getRelevantItems(itemdata item){
        return db.getItems(item);
    }

    protected void onUpdateScreenEvent(){
        db.updateScreen(Map);
    }

    /**
     * Called when an item's info window is clicked; override to handle it.
     */
    protected void onInfoWindowClickEvent(ArrayList<itemdata> items, int position) {}

    /**
     * Google Maps Listener
     */
    private class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public android.view.View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame and asks getInfoContents for the body.
            return null;
        }

        @Override
        public android.view.View getInfoContents(Marker marker) {
            android.view.View info = null;
            itemdata item = getItemByMarker(marker);

            if (null != item) {
                LatLng latlng = getOriginLocation();
                item.setDistance(latlng.latitude, latlng.longitude);
                String distance = item.getDistance(up.speed.getValue(), up.lstDst.getValue(), up.metric.bool());
                info = InfoWindowContent.getInfoWindow(
                        activity, marker, item, mImageFetcher, distance);
            } else if (marker.equals(searchMarker)) {
                info = InfoWindowContent.getInfoWindow(activity, searchTitle);
            }
        return info;
        }
    }// InfoWindowAdapter

    private class InfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {
        @Override
        public void onInfoWindowClick(Marker marker) {
            ArrayList<itemdata> items;
            int position;
            LatLng latlng;
            itemdata item = getItemByMarker(marker);

            if(null != item) {
                items = getRelevantItems(item);
                // The items are sorted by rank before the clicked item's position is looked up, so
                // the position matches the list order passed to onInfoWindowClickEvent.
                itemdata.sortItemsByRank(items);
                position = dbsearch.getItemPosition(items, item);
                latlng = getOriginLocation();
                itemdata.setDistanceForItems(items, latlng.latitude, latlng.longitude);
                onInfoWindowClickEvent(items, position);
            }
        }
    }// InfoWindowClickListener

    /**
     * This Class is the listener that is called when the map camera changes
     * <p/>
     * It requests a screen update
     */
    private class CameraChangeListener implements GoogleMap.OnCameraChangeListener {
        public void onCameraChange(CameraPosition Position) {
            updateScreen();
        }
    }// CameraChangeListener
}// MapMarkersActivity
