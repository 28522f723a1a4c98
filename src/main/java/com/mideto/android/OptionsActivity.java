/*
 * Settings screen whose rows depend on the int extra "options", which newIntent sets.
 * buildOptionsList clears the ItemListAdapter, fills it with rows for modes 1 to 5 and sets
 * titleRes, which onCreate then puts in the action bar. Leaving by Back or Up saves the
 * SettingsStore and returns RESULT_OK with an empty intent. The current-location weather row works
 * in two steps: handleLocationRequest(5010) checks the location permissions and either requests
 * them under code 5011 or moves straight to 5011. Step 5011 opens a forecast for the last known
 * location. The result of a permission request comes back through onRequestPermissionsResult.
 */
package com.mideto.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.auth.SettingOption;
import app.auth.SettingsStore;

import app.fenlenix.MarkerManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.data.AppUtils;
import app.data.ParkCatalog;

import app.dialog.ActionCallbacks;
import app.dialog.MessageDialogFragment;
import app.dialog.StringListener;

import app.menu.ActivityListener;
import app.menu.ServerCommandTask;
import app.menu.ItemListAdapter;

import ui.ItemClickListener;


import app.weather.ForecastRequest;

import com.google.android.gms.maps.model.LatLng;

public class OptionsActivity extends AppCompatActivity implements StringListener, ActionCallbacks
{
  public final OptionsActivity activity = this;

  /**
   * Base context used for permission checks, toasts, the location lookup and the forecast intent.
   */
  public Context context;
  public SettingsStore settings;
  public MarkerManager dataManager;
  public ItemListAdapter adapter;

  /**
   * Set by buildOptionsList. onCreate reads it for the action bar title, so the list must be built
   * first.
   */
  public int titleRes;
  /**
   * Mode code taken from the "options" extra and passed to buildOptionsList.
   */
  public int optionsMode;

  /** -----------------------------------------------------------------------------------------------------------------
   * Activity overrides.
   */

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.options_activity);

    // Get base context.
    context = getBaseContext();
    dataManager = AppUtils.getParkingDataStore(this);
    settings = AppUtils.getSettingsStore(this);

    // Create adapter.
    adapter = new ItemListAdapter(this, null);

    // Add options from function parameter.
    Bundle arguments = getIntent().getExtras();

    // Extras must be present. If "options" is missing, getInt returns 0, and buildOptionsList
    // throws for 0.
    optionsMode = arguments.getInt("options");
    buildOptionsList(optionsMode);

    // Get ListView.
    final ListView options_list = (ListView)findViewById(R.id.options_list);
    // Clicks go to an ItemClickListener built around this activity.
    options_list.setOnItemClickListener(new ItemClickListener(this));

    // Set the Adapter
    options_list.setAdapter(adapter);

    // Action bar.
    ActionBar bar = getSupportActionBar();

    if (bar != null)
    {
      bar.setDisplayHomeAsUpEnabled(true);
      bar.setTitle(titleRes);
    }
  }

  @Override
  public final void onBackPressed()
  {
    // Save user options.
    settings.saveOptions();

    // Return an empty result.
    Intent result = new Intent();

    // Back and Up both save the options and return RESULT_OK with an empty intent; the caller gets
    // no extra data either way.
    setResult(RESULT_OK, result);
    super.onBackPressed();
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case android.R.id.home:
      // Save user options.
      settings.saveOptions();

      // Return an empty result.
      Intent result = new Intent();

      setResult(RESULT_OK, result);
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onRequestPermissionsResult(int requestcode, String[] permissions, int[] results)
  {
    super.onRequestPermissionsResult(requestcode, permissions, results);

    // permissions and results are parallel arrays. Only the fine location entry is acted on, and
    // other permissions in the same result are ignored.
    for (int inc = 0; inc < permissions.length; inc++)
    {
      if ("android.permission.ACCESS_FINE_LOCATION".equals(permissions[inc]))
      {
        // A grant repeats the request code. That code is 5011 when the request came from
        // handleLocationRequest, so the forecast opens.
        if (results[inc] == PackageManager.PERMISSION_GRANTED)
        {
          // Launch location code.
          handleLocationRequest(requestcode);
        }
        else
        {
          // On denial a long toast is shown and nothing else happens.
          Toast toast = Toast.makeText(context, getString(R.string.no_location_access_toast), Toast.LENGTH_LONG);
          toast.show();
        }
      }
    }
  }

  /** -----------------------------------------------------------------------------------------------------------------
   * Callbacks.
   */

  @Override
  public final void onDataChanged()
  {
    // Only tells the list to redraw; the adapter's items are not rebuilt.
    adapter.notifyDataSetChanged();
  }

  @Override
  public final void onTextEntered(String text)
  {
    // Only the exact text "update" starts the task, and any other text is ignored. text must not
    // be null.
    if (text.equals("update"))
    {
      ServerCommandTask task = new ServerCommandTask(this, getBaseContext());
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  public final void handleLocationRequest(int requestcode)
  {
    Intent intent;

    switch (requestcode)
    {
      case 5010:
        // Either fine or coarse location is enough to continue. Only fine location is requested
        // when neither is held.
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
          || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
        {
          // Launch location code.
          handleLocationRequest(5011);
        }
        else
        {
          // Request location permission.
          ActivityCompat.requestPermissions(this, new String[] { "android.permission.ACCESS_FINE_LOCATION" }, 5011);
        }
        break;

      // Codes other than 5010 and 5011 match no case and do nothing.
      case 5011:
        // Null when no last known fix is available.
        LatLng location = AppUtils.getLastKnownLatLng(context);

        if (location != null)
        {
          intent = WeatherForecastActivity.newIntent(context, context.getString(R.string.current_location), new ForecastRequest(location));
          startActivity(intent);

          // Disable exit animation.
          overridePendingTransition(0, 0);
        }
        else
        {
          // Without a fix, a message dialog is built from the dialog_enable_location string array
          // and shown under the tag "LocationSettingsRequest".
          String[] submenu = getResources().getStringArray(R.array.dialog_enable_location);

          // Request location settings.
          MessageDialogFragment dialog = MessageDialogFragment.fromArray(submenu);
          dialog.display(activity.getSupportFragmentManager(), "LocationSettingsRequest");
        }
    }
  }

  /** -----------------------------------------------------------------------------------------------------------------
   * Methods.
   */

  public final void buildOptionsList(int optionsCode)
  {
    // Two layout tables. Modes 1 to 3 pass menuLayouts with 8 to setLayoutIds; modes 4 and 5 pass
    // fullLayouts with 0. Zero entries leave a slot without a layout resource.
    int[] fullLayouts = new int[] {
      R.layout.select_type_header, R.layout.select_type_switch, R.layout.select_type_button, R.layout.select_type_choice, R.layout.select_type_action, 0, R.layout.select_type_filter, R.layout.select_type_rating, R.layout.select_type_seeker
    };

    int[] menuLayouts = new int[] {
      R.layout.options_list_header, R.layout.options_list_switch, R.layout.options_list_button, R.layout.options_list_choice, 0, R.layout.options_list_status
    };

    // The string resource's format placeholder is filled with the version text.
    String optionsVersion = getString(R.string.options_version, "4.4.9");

    // When the prime flag is set, a space and the upper-cased display value are added; a display
    // value of "plus" would add " PLUS".
    if (settings.prime.isFlagSet())
    {
      optionsVersion = new StringBuilder(optionsVersion).append(" ").append(settings.prime.getDisplayValue().toUpperCase()).toString();
    }

    // Clear list.
    adapter.items.clear();

    // The order of the list depends on the menu type!
    switch (optionsCode)
    {
    // Mode 1 is the shorter list. adapter.items was cleared above, so building the list again
    // never duplicates rows.
    case 1:
      // The mode determines the equivalent layout type.
      titleRes = R.string.options_std;
      adapter.setLayoutIds(menuLayouts, 8);

      // Add options...
      adapter.addHeaderRow(R.string.options_advanced_title);
      adapter.addValueRow(settings.appearance);
      adapter.addValueRow(settings.pages);
      adapter.addHeaderRow(R.string.options_basic_title);
      adapter.addValueRow(settings.metric);
      adapter.addValueRow(settings.temperature);
      adapter.addHeaderRow(R.string.options_weather_title);
      adapter.addValueRow(settings.provider);
      adapter.addIconRow(R.string.weather_current_location, 0, R.id.button_weather);
      adapter.addIconRow(R.string.weather_attribution, 0, R.id.button_weather_attribution);
      adapter.addHeaderRow(R.string.options_about_title);
      adapter.addIconRow(R.string.faq, 0, R.id.button_faq);
      adapter.addIconRow(R.string.pro, 0, R.id.button_pro);
      adapter.addIconRow(R.string.privacy, 0, R.id.button_privacy);
      adapter.addHeaderRow(R.string.options_database_title);
      // getPropertyIfOpen("state") from the MarkerManager supplies the value for the update row.
      adapter.addUpdateRow(dataManager.getPropertyIfOpen("state"));
      adapter.addHeaderRow(R.string.options_version_title);
      adapter.addTextRow(0, 0, optionsVersion);
      // Runs before the final options_empty header is added, so that trailing header is not
      // subject to it.
      adapter.removeEmptyHeaders();
      adapter.addHeaderRow(R.string.options_empty);
      break;

    // Mode 2 adds distance, forecast, button, clearance, alert and layout sections to the mode 1
    // set, and swaps the pro row for feedback.
    case 2:
      // The mode determines the equivalent layout type.
      titleRes = R.string.options_pro;
      adapter.setLayoutIds(menuLayouts, 8);

      // Add options...
      adapter.addHeaderRow(R.string.options_advanced_title);
      adapter.addValueRow(settings.appearance);
      adapter.addValueRow(settings.pages);
      adapter.addHeaderRow(R.string.options_distance_title);
      adapter.addValueRow(settings.metric);
      adapter.addValueRow(settings.origin);
      adapter.addValueRow(settings.distance1);
      adapter.addValueRow(settings.distance2);
      adapter.addValueRow(settings.speed);
      adapter.addHeaderRow(R.string.options_weather_title);
      adapter.addValueRow(settings.forecast);
      adapter.addValueRow(settings.provider);
      adapter.addIconRow(R.string.weather_current_location, 0, R.id.button_weather);
      adapter.addValueRow(settings.temperature);
      adapter.addIconRow(R.string.weather_attribution, 0, R.id.button_weather_attribution);
      adapter.addHeaderRow(R.string.options_buttons_title);
      adapter.addValueRow(settings.callButton);
      adapter.addValueRow(settings.searchButton);
      adapter.addValueRow(settings.navigationButton);
      adapter.addValueRow(settings.browser);
      adapter.addHeaderRow(R.string.options_clearance_title);
      adapter.addValueRow(settings.clearance);
      adapter.addHeaderRow(R.string.options_alerts);
      adapter.addValueRow(settings.radius);
      adapter.addIconRow(R.string.customize_alerts, 0, 3);
      adapter.addHeaderRow(R.string.options_layout_title);

      // The landscape and portrait rows appear only when AppUtils.getAdSpacePx returns more than 0
      // for their flag pair.
      if (AppUtils.getAdSpacePx(this, true, true) > 0)
      {
        adapter.addValueRow(settings.landscape);
      }

      if (AppUtils.getAdSpacePx(this, true, false) > 0)
      {
        adapter.addValueRow(settings.portrait);
      }

      adapter.addHeaderRow(R.string.options_about_title);
      adapter.addIconRow(R.string.faq, 0, R.id.button_faq);
      adapter.addIconRow(R.string.feedback, 0, R.id.button_feedback);
      adapter.addIconRow(R.string.privacy, 0, R.id.button_privacy);
      adapter.addHeaderRow(R.string.options_database_title);
      adapter.addUpdateRow(dataManager.getPropertyIfOpen("state"));
      adapter.addHeaderRow(R.string.options_version_title);
      adapter.addTextRow(0, 0, optionsVersion);
      adapter.removeEmptyHeaders();
      adapter.addHeaderRow(R.string.options_empty);
      break;

    // Mode 3 builds its rows from ParkCatalog.typeTable and binds them to settings.follow.
    case 3:
      titleRes = R.string.customize_alerts;
      adapter.setLayoutIds(menuLayouts, 8);

      // Add options!
      adapter.addOptions(ParkCatalog.typeTable, settings.follow, null, true);
      adapter.addHeaderRow(R.string.options_empty);
      break;

    case 4:
      // Mode 4 builds rows from the same type table, bound to settings.custom and limited by a
      // SettingOption made from SettingsStore.itemsToChoose.
      titleRes = R.string.customize_menu;
      adapter.setLayoutIds(fullLayouts, 0);

      // Create limits setting.
      SettingOption rating_filter = new SettingOption(SettingsStore.itemsToChoose, null);

      // Add options!
      adapter.addOptions(ParkCatalog.typeTable, settings.custom, rating_filter, true);
      break;

    case 5:
      // Mode 5 builds filter rows: length, rate, rating and amenities, a clear button, then
      // amenity options bound to settings.amenities.
      titleRes = R.string.filters;
      adapter.setLayoutIds(fullLayouts, 0);

      // Create filter setting.
      SettingOption alert_filter = new SettingOption(null, 33554428L);

      // Add options!
      adapter.addSeekerRow(settings.length);
      adapter.addRateRow(settings.rateLow);
      adapter.addRatingRow(settings.rating);
      adapter.addAmenitiesRow(0, settings.amenities);
      adapter.addClickableRow(R.string.button_clear, R.id.button_clear);
      adapter.addOptions(ParkCatalog.amenityTable, settings.amenities, alert_filter, true);
      adapter.removeEmptyHeaders();

      // Set listener.
      adapter.changeListener = new ActivityListener(this);
      // Only mode 5 sets the adapter's change listener.
      break;

    default:
      // Any other code, including 0 from a missing extra, stops onCreate with this exception.
      throw new IllegalArgumentException("Invalid code!");
    }
  }

  /**
   * Builds the intent that onCreate expects. options should be 1 to 5, or buildOptionsList throws.
   */
  public static Intent newIntent(Context context, int options)
  {
    Intent intent = new Intent(context, OptionsActivity.class);

    // Create arguments.
    Bundle arguments = new Bundle();
    arguments.putInt("options", options);

    // Put arguments into intent.
    intent.putExtras(arguments);

    return intent;
  }
}
