/*
 * Shows driving directions from the user's last known location to the park passed in the "item"
 * extra, drawn on a map above a distance, time and fuel cost summary. onCreate either sets up
 * fresh bounds, state and marker spacing or restores them from the saved bundle, then requests the
 * map asynchronously from the map fragment. updateMode turns an integer state into the status
 * text, the info window adapter and the map's contents, and records it in mapState. Bounds, state,
 * weather text and spacing are saved in onSaveInstanceState under the keys onCreate reads back.
 * onValuesChanged, this activity's FloatPairListener callback, stores new fuel figures and
 * recomputes the summary.
 */
package com.mideto.android;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.fenlenix.Park;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.images.ImageFetcher;
import app.images.HttpTask;

import app.data.AppUtils;

import app.dialog.FloatPairListener;
import app.dialog.GasDialogFragment;

import app.api.model.Route;
import app.api.model.TripPlannerResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import app.auth.SettingsStore;

import app.menu.DirectionsInfoWindowAdapter;
import app.menu.DirectionsMapReadyCallback;
import app.menu.DirectionsRouteTask;

public class DirectionsActivity extends AppCompatActivity implements FloatPairListener {
    /**
     * Created empty in onCreate; state 5 reads the bounds of its routes and updateSummary reads
     * its total distance and duration.
     */
    public TripPlannerResponse directionsCalculator;
    /**
     * Raw list that state 6 treats as LatLng values, casting each element and placing one marker
     * per element.
     */
    public ArrayList points;
    /**
     * Stays null until assigned outside this class; updateMode and fitBounds do nothing while it
     * is null.
     */
    public GoogleMap map;
    public LatLngBounds bounds;
    /**
     * Markers added in state 6, kept so the next pass through that state can remove them before
     * adding new ones.
     */
    public ArrayList markers;
    public ImageFetcher imageLoader;
    /**
     * True only when the activity starts without a saved bundle.
     */
    public boolean isFirstLoad;
    public LatLng userLocation;
    /**
     * Last state handed to updateMode, saved and restored under "state".
     */
    public int mapState;
    public Park parkItem;
    public SettingsStore appState;
    public String weatherText;
    /**
     * Label step for the markers in state 6: the n-th marker reads n times this value, so with 100
     * the third marker reads "300 miles".
     */
    public double searchRadius;
    public final DirectionsActivity self = this;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        double distance;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directions_activity);
        this.appState = AppUtils.getSettingsStore(this);
        this.imageLoader = AppUtils.getImageLoader(this);
        // getExtras() returns null when the intent has no extras, so starting this activity
        // without an "item" extra throws on the next line.
        this.isFirstLoad = savedInstanceState == null;
        this.markers = new ArrayList(12);
        this.parkItem = (Park) getIntent().getExtras().getParcelable("item");
        this.userLocation = AppUtils.getLastKnownLatLng(this);
        // On first launch the bounds cover both the user and the park, so the builder always gets
        // at least one point and build() cannot throw for lack of points.
        if (savedInstanceState == null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(this.userLocation);
            builder.include(this.parkItem.getLatLng());
            this.mapState = 0;
            this.bounds = builder.build();
            this.weatherText = null;
            distance = 100.0;
        } else {
            // The four restored values must use the same keys that onSaveInstanceState writes.
            this.mapState = savedInstanceState.getInt("state");
            this.bounds = (LatLngBounds) savedInstanceState.getParcelable("bounds");
            this.weatherText = savedInstanceState.getString("weather");
            distance = savedInstanceState.getDouble("distance");
        }
        this.searchRadius = distance;
        this.points = new ArrayList();
        this.directionsCalculator = new TripPlannerResponse();
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(getString(R.string.directions));
            supportActionBar.setSubtitle(this.parkItem.title);
        }
        // If the fragment is missing, the map is never requested and every map update in this
        // class stays a no-op.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.directions_map);
        if (fragment != null) {
            ((SupportMapFragment) fragment).getMapAsync(new DirectionsMapReadyCallback(this));
        }
    }


    /**
     * Opens the fuel dialog with the stored consumption and price, each scaled by a fixed factor
     * when the metric flag is off, and tells the dialog which unit system is active.
     */
    public void openGasDialog(View view) {
        // The dialog works in US units unless metric is enabled
        float consumption = !this.appState.metric.isFlagSet() ? this.appState.consumption * 2.352146f : this.appState.consumption;
        GasDialogFragment.newInstance(consumption, !this.appState.metric.isFlagSet() ? this.appState.gasPrice * 3.7854118f : this.appState.gasPrice, this.appState.metric.isFlagSet()).show(getSupportFragmentManager(), "GasDialog");
    }


    /**
     * Changes the screen only when both the status view and the map exist; otherwise mapState
     * keeps its old value. An unlisted state still gets recorded in mapState, with no visible
     * change.
     */
    public final void updateMode(int newState) {
        LatLngBounds latLngBounds;
        TextView textView = (TextView) findViewById(R.id.directions_mode);
        if (textView != null && this.map != null) {
            switch (newState) {
                case 0:
                case 1:
                    // The "gmd" configuration value is passed as the last argument of the
                    // directions URL builder.
                    String apiKey = this.appState.getConfig("gmd");

                    // The route has exactly two points, the user's location then the park.
                    String buildDirectionsUrl = TripPlannerResponse.buildDirectionsUrl(Arrays.asList(this.userLocation, this.parkItem.getLatLng()), null, true, false, false, false, false, apiKey);
                    textView.setText("Loading directions ...");
                    // Clearing the map first removes any previous route before the new request is
                    // sent.
                    this.map.clear();
                    this.map.setInfoWindowAdapter(null);
                    // The request runs on HttpTask's shared thread pool rather than the default
                    // serial executor, so it does not wait behind other tasks.
                    new DirectionsRouteTask(this).executeOnExecutor(HttpTask.THREAD_POOL_EXECUTOR, new String[]{buildDirectionsUrl});
                    break;
                case 2:
                    textView.setText("Directions Error!");

                    this.map.setInfoWindowAdapter(null);
                    break;
                case 3:
                    textView.setText("Calculation");

                    this.map.setInfoWindowAdapter(null);
                    break;
                case 4:
                    textView.setText("Drawing routes");

                    this.map.setInfoWindowAdapter(null);
                    break;
                case 5:
                    textView.setText("Adding points");

                    this.map.setInfoWindowAdapter(null);
                    // Joins the bounds of every route; routes without bounds are skipped.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    Iterator it = this.directionsCalculator.routes.iterator();
                    while (it.hasNext()) {
                        Route route = (Route) it.next();
                        if (route.bounds != null) {
                            builder.include(route.bounds.northeast);
                            builder.include(route.bounds.southwest);
                        }
                    }
                    // build() throws IllegalStateException when nothing was included, for example
                    // when no route has bounds; the camera is then left where it was.
                    try {
                        latLngBounds = builder.build();
                    } catch (IllegalStateException e) {
                        latLngBounds = null;
                    }
                    if (latLngBounds != null) {
                        fitBounds(latLngBounds);
                        break;
                    }
                    break;
                case 6:
                    textView.setText("Loading weather ...");

                    this.map.setInfoWindowAdapter(null);
                    // Old markers are removed first so repeated passes through state 6 do not
                    // stack duplicates.
                    Iterator it2 = this.markers.iterator();
                    while (it2.hasNext()) {
                        ((Marker) it2.next()).remove();
                    }
                    this.markers.clear();
                    // Running total: with searchRadius 50 and three points the labels read "50
                    // miles", "100 miles", "150 miles", rounded to whole numbers with US
                    // formatting.
                    double distance = 0.0d;
                    Iterator it3 = this.points.iterator();
                    while (it3.hasNext()) {
                        LatLng latLng = (LatLng) it3.next();
                        distance += this.searchRadius;
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(latLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_rvparkxx))
                                .anchor(0.5f, 0.5f)
                                .title(String.format(Locale.US, "%.0f miles", Double.valueOf(distance)));
                        this.markers.add(this.map.addMarker(markerOptions));
                    }
                    break;
                case 7:
                    textView.setText("LIST");

                    // Only state 7 installs the custom info window adapter; every other state
                    // resets it to the default.
                    this.map.setInfoWindowAdapter(new DirectionsInfoWindowAdapter(this));
                    break;
                case 8:
                    textView.setText("Weather Error!");

                    this.map.setInfoWindowAdapter(null);
                    break;
            }
            // Recorded after the switch so the saved state matches the last one applied.
            this.mapState = newState;
        }
    }

    public void listDirections(View view) {
    }

    @Override
    public final void onBackPressed() {
        // Always reports RESULT_OK to the caller before closing.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.directions_menu, menu);
        return true;
    }

    /**
     * The four distance items set searchRadius to 50, 100, 200 or 25 and check themselves; the new
     * spacing shows only the next time state 6 runs, since nothing is redrawn here.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        double radius;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.directions_menu_distance1:
                radius = 50.0d;
                break;
            case R.id.directions_menu_distance2:
                radius = 100.0d;
                break;
            case R.id.directions_menu_distance3:
                radius = 200.0d;
                break;
            case R.id.directions_menu_refresh:
                // Refresh re-enters state 1, which clears the map and requests directions again.
                updateMode(1);
                return super.onOptionsItemSelected(menuItem);
            case R.id.directions_menu_spread:
                radius = 25.0d;
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        this.searchRadius = radius;
        menuItem.setChecked(true);
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        bundle.putInt("state", this.mapState);
        bundle.putParcelable("bounds", this.bounds);
        bundle.putString("weather", this.weatherText);
        bundle.putDouble("distance", this.searchRadius);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Stores the bounds even when the camera move fails, so the saved bounds track the last
     * requested view.
     */
    public final void fitBounds(LatLngBounds latLngBounds) {
        GoogleMap googleMap = this.map;
        if (googleMap != null && latLngBounds != null) {
            this.bounds = latLngBounds;
            try {
                // This form of newLatLngBounds throws IllegalStateException if the map has not
                // been laid out yet; the exception is swallowed and the camera stays put.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, AppUtils.dpToPx(30)));
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Fills the distance and cost lines from the route totals, or blanks both when the total
     * distance is zero or less, such as before any route is loaded.
     */
    public final void updateSummary() {
        TextView distanceText = (TextView) findViewById(R.id.directions_dist);
        TextView costText = (TextView) findViewById(R.id.directions_cost);
        if (distanceText != null && costText != null) {
            int distance = this.directionsCalculator.getTotalDistance();
            int duration = this.directionsCalculator.getTotalDuration();
            if (distance > 0) {
                // Duration is divided by 60 with integer division, so 3599 becomes 59.
                distanceText.setText(AppUtils.formatTripDescription(distance, duration / 60, this.appState.speed.getSelectedValue(), 128, this.appState.metric.isFlagSet()));
                costText.setText(AppUtils.formatGasCost(distance, this.appState.consumption, this.appState.gasPrice));
                return;
            }
            distanceText.setText(null);
            costText.setText(null);
        }
    }

    /**
     * Saves the new consumption and price before recomputing, so the summary uses the stored
     * values.
     */
    @Override
    public final void onValuesChanged(float consumption, float gasPrice) {
        this.appState.setFuelCosts(consumption, gasPrice);
        this.appState.saveOptions();
        updateSummary();
    }
}
