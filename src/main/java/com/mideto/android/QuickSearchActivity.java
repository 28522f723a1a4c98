/*
 * Opens a map screen whose markers are filtered by the place types and amenity mask passed in the
 * intent. The filters are copied onto a fresh MarkerManager and applied once in onCreate, before
 * bindViews. The title in the action bar comes from the same extras, and the Up action finishes
 * with RESULT_OK.
 */
package com.mideto.android;

import app.map.BaseMapActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.Arrays;

import app.data.AppUtils;

import app.fenlenix.MarkerManager;

public class QuickSearchActivity extends BaseMapActivity
{

    /**
     * Packs title, camera, amenity mask and type list under the keys onCreate and the map base
     * class read.
     */
    public static Intent createIntent(final Context context,
                                      final String title,
                                      final CameraPosition camera,
                                      long amenityMask,
                                      int[] types) {

        final Intent intent = new Intent(context, QuickSearchActivity.class);
        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putParcelable("camera", camera);
        args.putLong("amenities", amenityMask);
        args.putIntArray("types", types);
        intent.putExtras(args);
        return intent;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_controls_activity);

        final Bundle extras = getIntent().getExtras();
        final long amenityMask = extras.getLong("amenities");
        final int[] types = extras.getIntArray("types");

        imageLoader = AppUtils.getImageLoader(this);
        markerManager = new MarkerManager(this);
        filters = AppUtils.getSettingsStore(this);

        markerManager.setOptions(0, 7, -1, true);

        // only mark the filters as changed when they differ
        // types must be present whenever it differs from the manager's typeMask, since clone is
        // called on it.
        if (!Arrays.equals(markerManager.typeMask, types) || markerManager.amenities != amenityMask) {
            // The array is cloned so the manager does not share the extras array. Example: equal
            // types but a different amenity mask still replace both fields and set optionsChanged.
            markerManager.typeMask = types.clone();
            markerManager.amenities = amenityMask;
            markerManager.optionsChanged = true;
        }

        // Applied after any filter change and before bindViews, so the views bind to a manager
        // with its filters already set.
        markerManager.applyPendingChanges();

        bindViews();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(extras.getString("title"));
            actionBar.setSubtitle(extras.getString("subtitle"));
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            // Up closes the screen with RESULT_OK and consumes the event. Other items go to the
            // base map activity.
            case android.R.id.home: {
                setResult(RESULT_OK);
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

}
