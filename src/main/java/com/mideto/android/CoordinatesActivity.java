/*
 * Lets the user pick a map point and hands it back to the caller as "lat" and "lng" doubles in the
 * activity result. createIntent packs a title, an edit flag and a starting LatLng. onCreate reads
 * them, lets saved state override the point and zoom, sets up a MarkerManager and passes this
 * activity to the map fragment's async callback. coordinatesCenter copies the camera target and
 * zoom into the marker and fields. coordinatesContinue and confirmDiscard then decide from the
 * stored zoom whether to return the point, warn, or cancel.
 */
package com.mideto.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

import app.menu.CoordinatesMapCallback;

import app.fenlenix.MarkerManager;

import app.dialog.MessageDialogFragment;

public class CoordinatesActivity extends AppCompatActivity {
    // location marker management
    public MarkerManager markerManager;
    public LatLng latLng;
    public float zoom;
    public boolean firstCreate;

    public GoogleMap map;
    public Marker marker;

    public boolean editMode;

    public void coordinatesContinue(View view) {
        // A zoom of 0 means no point has been centred yet, because onCreate starts zoom at 0 and
        // only coordinatesCenter or saved state changes it.
        if (zoom == 0) {
            MessageDialogFragment.fromArray(getResources().getStringArray(R.array.dialog_coordinates_not_set))
                    .show(getSupportFragmentManager(), "CoordinatesNotSet");
        } else if (zoom < 15) {
            // The estimated error doubles for each zoom level below 15. For example, zoom 13 gives
            // 50 * 2^2 = 200, and zoom 14.5 gives about 70.7; the 50 passed next is the figure at
            // zoom 15.
            double accuracy = 50 * Math.pow(2, 15 - zoom);
            MessageDialogFragment.fromFormat(getResources().getStringArray(R.array.dialog_low_accuracy), accuracy, 50)
                    .show(getSupportFragmentManager(), "LowAccuracy");
        } else {
            // Only reached at zoom 15 or more. latLng here is the value last written by
            // updateLatLngText or restored from state.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putDouble("lat", latLng.latitude);
            bundle.putDouble("lng", latLng.longitude);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * The keys written here ("title", "edit", "latLng") must match the ones onCreate reads back.
     */
    public static Intent createIntent(Context packageContext, String title, LatLng latLng, boolean editMode) {
        Intent intent = new Intent(packageContext, CoordinatesActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putBoolean("edit", editMode);
        bundle.putParcelable("latLng", latLng);
        intent.putExtras(bundle);
        return intent;
    }

    public void changeMapType(View view) {
        if (map != null) {
            // Any map type other than normal, not just hybrid, switches back to normal.
            int type = map.getMapType() == GoogleMap.MAP_TYPE_NORMAL
                    ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL;
            map.setMapType(type);
        }
    }

    public void coordinatesCenter(View view) {
        if (marker != null) {
            CameraPosition position = map.getCameraPosition();
            if (position != null) {
                marker.setPosition(position.target);
                // Keeping the camera zoom is what lets coordinatesContinue and confirmDiscard
                // judge how precise the pick was.
                zoom = position.zoom;
                updateLatLngText();
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Back is routed through the same discard check as the Up button.
        confirmDiscard();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coordinates_activity);

        Bundle data = getIntent().getExtras();
        editMode = data.getBoolean("edit");
        latLng = data.getParcelable("latLng");
        zoom = 0;

        if (savedInstanceState != null) {
            // Saved state wins over the intent extras, so the last centred point survives
            // rotation.
            latLng = savedInstanceState.getParcelable("latLng");
            zoom = savedInstanceState.getFloat("zoom");
        }

        // Marks whether this is a fresh start or a recreation; it is true only when no saved state
        // exists.
        firstCreate = savedInstanceState == null;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(data.getString("title"));
        }

        markerManager = new MarkerManager(getBaseContext());
        markerManager.setOptions(0, 11, -1, true);
        // The options set just above take effect only once applyPendingChanges runs.
        markerManager.applyPendingChanges();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.coordinates_map);
        mapFragment.getMapAsync(new CoordinatesMapCallback(this));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Up (home) gets the same discard check as back; every other item goes to the default
        // handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            confirmDiscard();
            return true;
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("latLng", latLng);
        // Zoom is saved alongside the point so the accuracy checks still work after recreation.
        outState.putFloat("zoom", zoom);
        super.onSaveInstanceState(outState);
    }

    public final void confirmDiscard() {
        // Below zoom 5, which includes the unset value 0, nothing worth keeping is assumed, so it
        // cancels without asking.
        if (zoom < 5) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            MessageDialogFragment.fromArray(getResources().getStringArray(R.array.dialog_discard_coordinates))
                    .show(getSupportFragmentManager(), "DiscardCoordinates");
        }
    }

    public final void updateLatLngText() {
        // This is the only place latLng takes the marker's position. The text uses US locale so
        // the decimal separator is always a dot, with a width of 11 and six decimals.
        latLng = marker.getPosition();
        TextView textView = (TextView) findViewById(R.id.coordinates_latlng);
        if (textView != null) {
            textView.setText(String.format(Locale.US, "LAT:%11f\nLNG:%11f", latLng.latitude, latLng.longitude));
        }
    }
}
