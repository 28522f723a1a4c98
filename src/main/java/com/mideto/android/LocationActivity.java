/*
 * Shows a single park on a map, with menu options for map type, traffic, Street View and
 * suggesting an edit. The map is requested from the fragment through LocationMapReadyCallback; map
 * and selectedMarker are not assigned in this class and start as null. The map type and traffic
 * items check map for null, so choosing them before it is ready changes at most the checkmark.
 */
package com.mideto.android;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.fenlenix.Park;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import app.menu.LocationMapReadyCallback;

public class LocationActivity extends AppCompatActivity {
    public Park item;
    public GoogleMap map;
    public Marker selectedMarker;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.location_activity);
        // Requires the "item" extra; without extras getExtras() returns null and this line throws.
        this.item = (Park) getIntent().getExtras().getParcelable("item");
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(getString(R.string.menu_location));
        }
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.location_map)).getMapAsync(new LocationMapReadyCallback(this));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.locations_menu, menu);
        return true;
    }

    /**
     * Home closes the screen; suggest edit and Street View start another activity without a
     * transition animation; map type items switch the map type and check themselves.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != android.R.id.home) {
            if (itemId != R.id.action_suggest_edit) {
                if (itemId != R.id.action_street_view) {
                    switch (itemId) {
                        // Each map type item is checked even if the map is not ready, so the
                        // checkmark can disagree with the map.
                        case R.id.action_map_hybrid:
                            if (this.map != null) {
                                this.map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            }
                            menuItem.setChecked(true);
                            break;
                        case R.id.action_map_normal:
                            if (this.map != null) {
                                this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            }
                            menuItem.setChecked(true);
                            break;
                        case R.id.action_map_terrain:
                            if (this.map != null) {
                                this.map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                            }
                            menuItem.setChecked(true);
                            break;
                        case R.id.action_map_traffic:
                            if (this.map != null) {
                                // Traffic toggles against the map's current state and mirrors it
                                // in the checkmark; with no map nothing changes.
                                boolean isTrafficEnabled = this.map.isTrafficEnabled();
                                this.map.setTrafficEnabled(!isTrafficEnabled);
                                menuItem.setChecked(!isTrafficEnabled);
                                break;
                            }
                            break;
                        default:
                            return super.onOptionsItemSelected(menuItem);
                    }
                    return super.onOptionsItemSelected(menuItem);
                }
                // Street View uses the selected marker's title, snippet and position only while
                // its info window is showing; otherwise it uses the park's title, its address
                // joined with ", ", and its location.
                if (this.selectedMarker == null || !this.selectedMarker.isInfoWindowShown()) {
                    startActivity(StreetViewActivity.createIntent(this, this.item.title, this.item.buildAddress(", "), this.item.getLatLng()));
                } else {
                    startActivity(StreetViewActivity.createIntent(this, this.selectedMarker.getTitle(), this.selectedMarker.getSnippet(), this.selectedMarker.getPosition()));
                }
            } else {
                startActivity(AddPlaceActivity.createIntent(this, this.item));
            }
            // Called right after starting the new activity so that the switch happens without
            // animation.
            overridePendingTransition(0, 0);
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }
}
