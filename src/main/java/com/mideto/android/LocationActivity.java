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

    /**
     * map stays null until the map-ready callback assigns it, so every map action below checks it
     * first.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.location_activity);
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

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != android.R.id.home) {
            if (itemId != R.id.action_suggest_edit) {
                if (itemId != R.id.action_street_view) {
                    switch (itemId) {
                        // Map types 4, 1 and 3 are GoogleMap hybrid, normal and terrain.
                        case R.id.action_map_hybrid:
                            GoogleMap googleMap = this.map;
                            if (googleMap != null) {
                                googleMap.setMapType(4);
                            }
                            menuItem.setChecked(true);
                            break;
                        case R.id.action_map_normal:
                            GoogleMap googleMap2 = this.map;
                            if (googleMap2 != null) {
                                googleMap2.setMapType(1);
                            }
                            menuItem.setChecked(true);
                            break;
                        case R.id.action_map_terrain:
                            GoogleMap googleMap3 = this.map;
                            if (googleMap3 != null) {
                                googleMap3.setMapType(3);
                            }
                            menuItem.setChecked(true);
                            break;
                        // Toggles traffic and sets the checkbox to the new state. If the map is
                        // not ready yet, neither changes.
                        case R.id.action_map_traffic:
                            GoogleMap googleMap4 = this.map;
                            if (googleMap4 != null) {
                                boolean isTrafficEnabled = googleMap4.isTrafficEnabled();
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
                // Uses the selected marker only while its info window is open; otherwise it falls
                // back to the park's own name, address and position.
                Marker marker = this.selectedMarker;
                if (marker == null || !marker.isInfoWindowShown()) {
                    Park park = this.item;
                    startActivity(StreetViewActivity.createIntent(this, park.title, park.buildAddress(", "), this.item.getLatLng()));
                } else {
                    startActivity(StreetViewActivity.createIntent(this, this.selectedMarker.getTitle(), this.selectedMarker.getSnippet(), this.selectedMarker.getPosition()));
                }
            } else {
                startActivity(AddPlaceActivity.createIntent(this, this.item));
            }
            // Both launches here open without a transition animation.
            overridePendingTransition(0, 0);
            return super.onOptionsItemSelected(menuItem);
        }
        // Home finishes without setting a result, unlike the other screens.
        finish();
        return true;
    }
}
