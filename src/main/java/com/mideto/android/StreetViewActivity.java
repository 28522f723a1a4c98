/*
 * Shows a Street View panorama for a coordinate, with a title and subtitle in the action bar.
 * createIntent builds the intent; onCreate reads the starting point from it and, after recreation,
 * the last saved point. The panorama comes back asynchronously in onStreetViewPanoramaReady, which
 * moves it to currentPosition and attaches a change listener. The reset menu item jumps back to
 * the starting coordinate, and up finishes with RESULT_OK.
 */
package com.mideto.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

import app.menu.StreetViewChangeListener;

public class StreetViewActivity extends AppCompatActivity
    implements OnStreetViewPanoramaReadyCallback {

  public LatLng currentPosition;
  public LatLng initialPosition;
  public StreetViewPanorama panorama;

  /**
   * The extras keys here must match the ones onCreate reads: "title", "subtitle" and "latlng".
   */
  public static Intent createIntent(Context context,String title,
                                    String subtitle,LatLng coordinate) {
    Intent intent=new Intent(context,StreetViewActivity.class);
    Bundle extras=new Bundle();
    extras.putString("title",title);
    extras.putString("subtitle",subtitle);
    extras.putParcelable("latlng",coordinate);
    intent.putExtras(extras);
    return intent;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.street_view_activity);

    Bundle extras=getIntent().getExtras();
    initialPosition=extras.getParcelable("latlng");
    currentPosition=initialPosition;

    if(savedInstanceState!=null) {
      // On recreation the saved position replaces the intent's, so the view reopens where the user
      // left it, while initialPosition stays the reset target.
      currentPosition=savedInstanceState.getParcelable("latlng");
    }

    ActionBar bar=getSupportActionBar();
    if(bar!=null) {
      bar.setDisplayHomeAsUpEnabled(true);
      bar.setTitle(extras.getString("title"));
      bar.setSubtitle(extras.getString("subtitle"));
    }

    SupportStreetViewPanoramaFragment fragment=(SupportStreetViewPanoramaFragment)
        getSupportFragmentManager().findFragmentById(R.id.street_view_panorama);
    fragment.getStreetViewPanoramaAsync(this);
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater=getMenuInflater();
    inflater.inflate(R.menu.street_view_menu,menu);
    return true;
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
    case android.R.id.home:
      setResult(RESULT_OK);
      finish();
      return true;
    case R.id.street_view_menu_reset:
      if(initialPosition!=null)
        panorama.setPosition(initialPosition,500);
      // Falls through to super, which supplies the return value for this item.
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putParcelable("latlng",currentPosition);
  }

  @Override
  public final void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
    this.panorama=panorama;
    // With no coordinate the panorama is left unplaced and no change listener is attached.
    if(currentPosition!=null) {
      panorama.setPosition(currentPosition,500);
      panorama.setOnStreetViewPanoramaChangeListener(
          new StreetViewChangeListener(this));
    }
  }

}
