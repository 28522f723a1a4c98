/*
 * Shows the favorite parks on a map, built on BaseMapActivity. onCreate turns the id list from the
 * "items" extra into park objects through the data store and stores them in itemList. onMapSetup
 * then adds one marker per park, keeps each marker on its park so findCampground can map a tap
 * back to a park, and computes the camera update that recenterMap reuses. refreshMap is empty, so
 * markers are built only during map setup.
 */
package com.mideto.android;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.fenlenix.Park;
import app.fenlenix.SearchResults;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.data.AppUtils;
import app.data.ParkCatalog;

import java.util.ArrayList;
import java.util.List;

import app.map.BaseMapActivity;

public class FavoritesActivity extends BaseMapActivity {

    public static final int DEFAULT_SORT = 0;
    /**
     * Set by onMapSetup and never null once it returns; recenterMap depends on that.
     */
    public CameraUpdate cameraUpdate;
    public SearchResults itemList;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.favorites_activity);
        this.imageLoader = AppUtils.getImageLoader(this);
        this.markerManager = AppUtils.getParkingDataStore(this);
        this.filters = AppUtils.getSettingsStore(this);
        this.itemList = (SearchResults) getIntent().getExtras().getParcelable("items");
        // Prefers the sorted id list and falls back to the copied one when it is null.
        List list = this.itemList.sortedIds;
        if (list == null) {
            list = this.itemList.copiedIds;
        }
        // The reordered list becomes items, which the rest of this class treats as Park objects.
        ArrayList reorderPlaces = this.markerManager.reorderPlaces(list);
        this.itemList.context = this.context;
        this.itemList.items = reorderPlaces;
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(R.string.favorites);
        }
        bindViews();
    }

    @Override
    public final Park findCampground(Marker marker) {
        for (Park park : (List<Park>) this.itemList.items) {
            if (marker.equals(park.marker)) {
                return park;
            }
        }
        return null;
    }

    @Override
    public final List getCandidates(Park park) {
        return this.itemList.items;
    }

    @Override
    public final void refreshMap() {
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        setResult(RESULT_OK);
        finish();
        return true;
    }

    @Override
    public final void recenterMap() {
        this.map.moveCamera(this.cameraUpdate);
    }

    @Override
    public final void onMapSetup() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Park park : (List<Park>) this.itemList.items) {
            MarkerOptions markerOptions = new MarkerOptions().position(park.getLatLng());
            // Each park's marker is stored on the park itself, which is what findCampground
            // searches.
            park.marker = this.map.addMarker(markerOptions.icon(ParkCatalog.pickMarkerIcon(park.type, 0, -1, 0)).anchor(0.5f, 0.5f).alpha(park.getStatusAlpha()));
            builder.include(park.getLatLng());
        }
        try {
            // No parks leaves no update; one park zooms to level 12 on it, since a single-point
            // bounds has that point as its northeast corner; more parks fit all of them to the
            // screen size with 80dp padding.
            int size = this.itemList.items.size();
            CameraUpdate update;
            if (size == 0) {
                update = null;
            } else if (size != 1) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Passing the screen size explicitly lets the bounds update be built before the
                // map has been laid out.
                update = CameraUpdateFactory.newLatLngBounds(builder.build(), displayMetrics.widthPixels, displayMetrics.heightPixels, AppUtils.dpToPx(80));
            } else {
                update = CameraUpdateFactory.newLatLngZoom(builder.build().northeast, 12f);
            }
            this.cameraUpdate = update;
        } catch (IllegalStateException e) {
            // Falls back to the default view below if building the update fails.
            this.cameraUpdate = null;
        }
        super.onMapSetup();
        // With no favorites the camera goes to a fixed point at zoom 3.
        if (this.cameraUpdate == null) {
            this.cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(39.8333333d, -98.585522d), 3f);
        }
        this.map.moveCamera(this.cameraUpdate);
    }
}
