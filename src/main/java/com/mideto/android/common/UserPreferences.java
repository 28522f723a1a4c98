/*
 * Holds the app's user settings, building each option as an OptionsValue and loading their saved
 * values from a private "options" JSON file, plus a "configs" JSON of key-value strings such as
 * API keys. The constructor creates the options, groups them into a standard list and a PRO list,
 * and wires change listeners that keep dependent options consistent. It then loads saved values,
 * fills in defaults, starts a purchase restore and begins a one-time Firebase read of this
 * device's favorites and username. saveOptions writes the options back to the file. addFavorite,
 * delFavorite and setUsername update memory and the device's Firebase node, so they rely on
 * deviceRef, which the constructor sets last.
 */
package com.mideto.android.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mideto.android.ProVersionActivity;
import com.mideto.android.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPreferences {
  private static final String TAG = "UserPreferences";

  private static final String CONFIGS_FILENAME = "configs";
  private static final String OPTIONS_FILENAME = "options";

  private static final String DEFAULT_FIO_APIKEY = "YOUR_FIO_API_KEY";
  private static final String DEFAULT_OWM_APIKEY = "YOUR_OWM_API_KEY";
  private static final String DEFAULT_GMD_APIKEY = "YOUR_GMD_API_KEY";

  /**
   * Unit-specific value sets that the metric listener swaps into radius and speed when the
   * distance units change.
   */
  private static final int[] RADIUS_MI = { 2, 5, 10 };
  private static final int[] RADIUS_KM = { 2, 5, 10 };
  private static final int[] SPEED_MPH = { 50, 55, 60, 65, 70, 75 };
  private static final int[] SPEED_KPH = { 80, 90, 100, 110, 120, 130 };

  private static final float DEFAULT_ZOOM = 3.f;
  private static final double DEFAULT_LAT = 39.8282;
  private static final double DEFAULT_LNG = -98.5795;

  /**
   * Fuel figures are stored as km per litre and price per litre; these factors turn them into the
   * imperial figures returned when metric is off.
   */
  private static final float KML_TO_MPG = 2.352146f;
  private static final float DLITER_TO_DGALLON = 3.7854118f;

  public String userId;
  private Context context;
  private Resources resources;
  public int build;
  public double lat;
  public double lng;
  public float zoom;
  public String date;
  public int days;
  public String orderId;
  public String keyvalues;
  public float consumption;
  public float gas_price;
  public ArrayList<Integer> favorites;
  public String username;
  public String favSortBy;
  public String stdSortBy;

  /**
   * Three-word bitmaps; ITEMS_TO_SHOW seeds both search and custom, and ITEMS_TO_FOLLOW seeds
   * follow.
   */
  public static final int[] ITEMS_TO_CHOOSE = { 0xFFFE, 0x0FFF, 0x03FF };
  public static final int[] ITEMS_TO_SHOW = { 0x7FFF, 0x0FFF, 0x03FF };
  public static final int[] ITEMS_TO_FOLLOW = { 0x0000, 0x0000, 0x0009 };

  public OptionsValue prime;
  public OptionsValue appearance;
  public OptionsValue metric;
  public OptionsValue origin;
  public OptionsValue lstDst;
  public OptionsValue dtlDst;
  public OptionsValue speed;
  public OptionsValue landscape;
  public OptionsValue portrait;
  public OptionsValue call;
  public OptionsValue searchBtn;
  public OptionsValue navigation;
  public OptionsValue forecast;
  public OptionsValue temperature;
  public OptionsValue provider;
  public OptionsValue radius;
  public OptionsValue clearance;
  public OptionsValue agreement;

  public OptionsValue rateLo;
  public OptionsValue rateHi;
  public OptionsValue rating;
  public OptionsValue length;
  public OptionsValue amenities;

  public OptionsValue search;
  public OptionsValue custom;
  public OptionsValue follow;

  /**
   * stdList is always loaded and saved. proList is loaded too, but saveOptions writes it only when
   * prime is on, and setPrime(false) resets it.
   */
  private final OptionsValue stdList[];
  private final OptionsValue proList[];

  private DatabaseReference deviceRef;

  public UserPreferences(Context context) {
    this.context = context;
    this.resources = context.getResources();

    int build;
    try {
      // versionCode of the installed package is written to the options file as "build"; it falls
      // back to 0 if the package lookup fails.
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      build = info.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      build = 0;
    }
    this.build = build;
    this.userId = Common.getUserId(context);
    this.date = "";
    this.days = 0;

    this.keyvalues = "{}";
    this.favorites = new ArrayList<>();
    this.username = "";

    // rateLo and rateHi use the values 0 to 5, which equal their indices; the rateLo listener
    // relies on this when it returns a value as the new index.
    this.rateLo = new OptionsValue("rateLo", context.getString(R.string.options_empty), resources.getStringArray(R.array.rates), new int[] { 0, 1, 2, 3, 4, 5 });
    this.rateHi = new OptionsValue("rateHi", context.getString(R.string.options_empty), resources.getStringArray(R.array.rates), new int[] { 0, 1, 2, 3, 4, 5 });
    this.rating = new OptionsValue("rating", context.getString(R.string.options_empty), resources.getStringArray(R.array.options_rating_choice), resources.getIntArray(R.array.options_rating_values));
    this.length = new OptionsValue("length", context.getString(R.string.options_empty), resources.getStringArray(R.array.options_max_length_ft_choice), resources.getIntArray(R.array.options_max_length_values));
    this.rateLo.next = this.rateHi;
    this.amenities = new OptionsValue("amenities", 0L);

    this.search = new OptionsValue("search", ITEMS_TO_SHOW);
    this.custom = new OptionsValue("custom", ITEMS_TO_SHOW);
    this.follow = new OptionsValue("follow", ITEMS_TO_FOLLOW);

    this.prime = new OptionsValue("prime", context.getString(R.string.options_empty), new String[] { "std", "pro" }, new int[] { 0, 1 });

    // An appearance value of 0 is read by getParksPerPage as 20 parks per page.
    this.appearance = new OptionsValue("appearance", context.getString(R.string.options_advanced_mode_title), resources.getStringArray(R.array.options_advanced_mode_choice), new int[] { 15, 20, 0 });
    this.metric = new OptionsValue("metric", context.getString(R.string.options_distance_units_title), resources.getStringArray(R.array.options_distance_units_choice), new int[] { 0, 1 });
    this.origin = new OptionsValue("origin", context.getString(R.string.options_distance_from_title), resources.getStringArray(R.array.options_distance_from_choice), new int[] { 0, 1, 2 });
    this.lstDst = new OptionsValue("distance1", context.getString(R.string.options_distance_list_title), resources.getStringArray(R.array.options_distance_list_mi_choice), new int[] { 0, 1, 2 });
    this.dtlDst = new OptionsValue("distance2", context.getString(R.string.options_distance_detail_title), resources.getStringArray(R.array.options_distance_detail_mi_choice), new int[] { 16, 17, 18 });
    this.speed = new OptionsValue("speed", context.getString(R.string.options_distance_speed_title), resources.getStringArray(R.array.options_distance_speed_mph_choice), SPEED_MPH);
    this.landscape = new OptionsValue("landscape", context.getString(R.string.options_layout_landscape_title), resources.getStringArray(R.array.options_layout_landscape_choice), new int[] { 0, -1, 1 });
    this.portrait = new OptionsValue("portrait", context.getString(R.string.options_layout_portrait_title), resources.getStringArray(R.array.options_layout_portrait_choice), new int[] { 0, -1, 1 });
    this.call = new OptionsValue("call-button", context.getString(R.string.options_buttons_call_title), resources.getStringArray(R.array.options_buttons_call_choice), new int[] { 0, 1 });
    this.searchBtn = new OptionsValue("search-button", context.getString(R.string.options_buttons_web_title), resources.getStringArray(R.array.options_buttons_web_choice), new int[] { 0, 1 });
    this.navigation = new OptionsValue("navigation-button", context.getString(R.string.options_buttons_navigation_title), resources.getStringArray(R.array.options_buttons_navigation_choice), new int[] { 0, 1, 2 });
    this.forecast = new OptionsValue("forecast", context.getString(R.string.options_weather_forecast_title), resources.getStringArray(R.array.options_weather_forecast_choice), new int[] { 0, 3, 5, 7 });
    this.temperature = new OptionsValue("temperature", context.getString(R.string.options_weather_temperature_title), resources.getStringArray(R.array.options_weather_temperature_choice), new int[] { 0, 1 });
    this.provider = new OptionsValue("provider", context.getString(R.string.options_weather_provider_title), resources.getStringArray(R.array.options_weather_provider_choice), new int[] { 0, 1, 2 });
    this.radius = new OptionsValue("radius", context.getString(R.string.options_alerts_radius_title), resources.getStringArray(R.array.options_alerts_radius_mph_choice), RADIUS_MI);
    this.clearance = new OptionsValue("clearance", context.getString(R.string.options_clearance_low_title), resources.getStringArray(R.array.options_clearance_low_choice), resources.getIntArray(R.array.options_clearance_low_values));
    this.agreement = new OptionsValue("agreement", context.getString(R.string.options_empty), new String[] { "No", "Yes" }, new int[] { 0, 1 });

    this.stdList = new OptionsValue[] {
            this.prime,
            this.metric, this.provider, this.temperature,
            this.search, this.custom, this.follow
    };
    this.proList = new OptionsValue[] {
            this.appearance, this.origin, this.lstDst, this.dtlDst, this.speed,
            this.call, this.searchBtn, this.navigation,
            this.forecast,
            this.radius, this.clearance, this.landscape, this.portrait,
            this.agreement, this.rateLo, this.rateHi, this.rating, this.length,
            this.amenities
    };

    this.appearance.setIcon(R.drawable.marker_rvpark15);
    this.call.setIcon(R.drawable.icon_phone);
    this.searchBtn.setIcon(R.drawable.icon_www);
    this.navigation.setIcon(R.drawable.icon_directions);
    this.clearance.setIcon(R.drawable.marker_clearance);

    this.metric.setOnValueChangeListener(new OptionsValue.onValueChangeListener() {
      @Override
      public int onValueChange(int raw, int oldIndex, int newIndex, int[] oldValues, int[] newValues) {
        // Relabels every unit-dependent option when the units flip; speed and radius also swap
        // their value arrays, while length, lstDst and dtlDst keep their values and get only new
        // labels.
        if (newValues[newIndex] == 0) {
          length.setValues(resources.getStringArray(R.array.options_max_length_ft_choice));
          lstDst.setValues(resources.getStringArray(R.array.options_distance_list_mi_choice));
          dtlDst.setValues(resources.getStringArray(R.array.options_distance_detail_mi_choice));
          speed.setValues(SPEED_MPH, resources.getStringArray(R.array.options_distance_speed_mph_choice));
          radius.setValues(RADIUS_MI, resources.getStringArray(R.array.options_alerts_radius_mph_choice));
        } else {
          length.setValues(resources.getStringArray(R.array.options_max_length_mt_choice));
          lstDst.setValues(resources.getStringArray(R.array.options_distance_list_km_choice));
          dtlDst.setValues(resources.getStringArray(R.array.options_distance_detail_km_choice));
          speed.setValues(SPEED_KPH, resources.getStringArray(R.array.options_distance_speed_kph_choice));
          radius.setValues(RADIUS_KM, resources.getStringArray(R.array.options_alerts_radius_kph_choice));
        }
        return newIndex;
      }
    });

    this.custom.setOnValueChangeListener(new OptionsValue.onValueChangeListener() {
      @Override
      public int onValueChange(int raw, int oldIndex, int newIndex, int[] oldValues, int[] newValues) {
        // Sets bit 0 of the first word in the new custom set before it is used as a mask below.
        newValues[0] |= 1;
        int[] bitmap = search.getBitmap();
        for (int i = 0; i < bitmap.length; i++) {
          // Turns on items newly added to custom and clears those removed. For example, old=0110,
          // new=0011, search=0100 gives (0100|…1001)&0011 = 0001: bit 0 was added and turned on,
          // bit 1 stays hidden, and bit 2 was removed and cleared.
          bitmap[i] = (bitmap[i] | ~oldValues[i]) & newValues[i];  // Restrict to the new set of items
        }
        search.setBitmap(bitmap);
        return newIndex;
      }
    });

    this.rateLo.setOnValueChangeListener(new OptionsValue.onValueChangeListener() {
      @Override
      public int onValueChange(int raw, int oldIndex, int newIndex, int[] oldValues, int[] newValues) {
        // Treats rateLo and rateHi as one tappable range, where lo is the current low end and 0
        // means no range. With lo=2 and hi=4, a tap on 1 sets lo=1, on 5 sets hi=5, on 2 sets
        // lo=3, on 4 sets hi=3, and on 3 sets hi=3. Tapping the single value of a one-value range
        // clears both ends to 0.
        int newValue = newValues[newIndex];
        int lo = oldValues[oldIndex];
        int hi = rateHi.getValue();
        if (lo == 0) {
          lo = newValue;
          hi = newValue;
        }
        else if (newValue < lo) {
          lo = newValue;
        } else if (newValue > hi) {
          hi = newValue;
        } else if (lo == hi) {
          lo = 0;
          hi = 0;
        } else if (newValue == lo) {
          lo = newValue + 1;
        } else if (newValue == hi) {
          hi = newValue - 1;
        } else {
          hi = newValue;
        }
        // The upper end is pushed straight into rateHi, while the lower end is returned so it
        // becomes rateLo's index.
        rateHi.setValue(hi);
        return lo;
      }
    });

    this.rating.setOnValueChangeListener(new OptionsValue.onValueChangeListener() {
      @Override
      public int onValueChange(int raw, int oldIndex, int newIndex, int[] oldValues, int[] newValues) {
        // For example, if the last rating value is 5, a raw value of 7 selects the last index
        // instead of whatever newIndex was.
        if (raw > newValues[newValues.length - 1]) {
          // Values above the last choice select the last choice
          newIndex = newValues.length - 1;
        }
        return newIndex;
      }
    });

    this.amenities.setOnGettingStatusListener(new OptionsValue.onGettingStatusListener() {
      @Override
      public String onGettingStatus() {
        // Status text lists the amenity flags stored in the long, comma-separated and lower-cased,
        // with "none" when the list is empty.
        return Config.getAmenities(context,
                amenities.getLong(),
                ", ",
                "None").toLowerCase();
      }
    });

    // Configs are kept as raw text and parsed on each lookup. An options file that is missing,
    // empty or malformed yields an empty JSONObject, so every field takes the default given below.
    this.keyvalues = load(CONFIGS_FILENAME);
    JSONObject json;
    try {
      json = new JSONObject(load(OPTIONS_FILENAME));
    } catch (JSONException e) {
      json = new JSONObject();
    }

    this.date = loadStr(json, "date", "");
    this.days = loadInt(json, "days", 0);

    this.lat = loadFloat(json, "lat", 0.f);
    this.lng = loadFloat(json, "lng", 0.f);
    this.zoom = loadFloat(json, "zoom", 0.f);

    this.consumption = loadFloat(json, "consumption", 0.f);
    this.gas_price = loadFloat(json, "gas_price", 0.f);

    this.favSortBy = loadStr(json, "favsortby", "none");
    this.stdSortBy = loadStr(json, "stdsortby", "none");

    for (OptionsValue value : stdList) {
      value.load(json);
    }
    for (OptionsValue value : proList) {
      value.load(json);
    }

    // This must run after the options are loaded, because the defaults 10 and 2.5 are read in the
    // current units. With metric off, consumption is stored as 10/2.352146 ≈ 4.25 and read back as
    // 10.
    if (this.consumption == 0 || this.gas_price == 0) {
      setFuelConsumptionAndGasPrice(10, 2.5f);
    }
    // A zero in any of lat, lng or zoom counts as no saved map position, and all three are
    // replaced together.
    if (this.lat == 0 || this.lng == 0 || this.zoom == 0) {
      // Use known default location
      this.lat = DEFAULT_LAT;
      this.lng = DEFAULT_LNG;
      this.zoom = DEFAULT_ZOOM;

      // Try to determine current location and zoom to 8
      LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      if (location != null) {
        // enabledOnly is false, so the best-matching provider is picked even if it is disabled;
        // its last known fix may be null, which keeps the defaults.
        String provider = location.getBestProvider(new Criteria(), false);
        Location loc = location.getLastKnownLocation(provider);
        if (loc != null) {
          double longitude = loc.getLongitude();
          if (longitude < -50.0 && loc.getLatitude() > 15.0) {
            // Accept only locations west of longitude -50 and north of latitude 15
            this.lat = loc.getLatitude();
            this.lng = longitude;
            this.zoom = 8.0f;
          }
        }
      }
    }

    // Try to restore PRO version purchase
    new ProVersionActivity.ProVersionRestorePurchases(context, this);

    // Runs last so that userId is already set when the device path is built.
    initFirebaseDatabase();
  }

  /**
   * Save user preferences to local file
   */
  public void saveOptions() {
    // A JSONException stops the remaining puts but is only logged, so whatever was added before it
    // is still written.
    JSONObject json = new JSONObject();
    try {
      json.put("build", this.build);
      json.put("version", "4.3.9");
      json.put("date", this.date);
      json.put("days", this.days);
      json.put("lat", this.lat);
      json.put("lng", this.lng);
      json.put("zoom", this.zoom);
      json.put("consumption", this.consumption);
      json.put("gas_price", this.gas_price);
      for (OptionsValue value : stdList) {
        value.save(json);
      }
      // With prime off, PRO options and both sort keys are left out of the file; on the next load
      // the sort keys come back as "none".
      if (prime.bool()) {
        // Save PRO options and sort types only if PRO version
        for (OptionsValue value : proList) {
          value.save(json);
        }
        json.put("favsortby", this.favSortBy);
        json.put("stdsortby", this.stdSortBy);
      }
    }
    catch (JSONException e) {
      Log.d(TAG, e.getMessage());
    }
    save(OPTIONS_FILENAME, json.toString());
  }

  /**
   * Set STD or PRO options if PRO not available
   */
  public void setPrime(boolean pro) {
    // Downgrading resets every PRO option; upgrading leaves their current values untouched.
    prime.setValue(pro ? 1 : 0);
    if (!pro) {
      for (OptionsValue value : proList) {
        value.reset();   // Reset all PRO options values
      }
    }
  }

  private void initFirebaseDatabase() {
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    // Disk persistence must be enabled before any other use of the database instance, which is why
    // it comes before getReference.
    database.setPersistenceEnabled(true);

    deviceRef = database.getReference("devices/" + userId);
    // Reads the device node once, not continuously; later changes made from elsewhere are not seen
    // until the next construction.
    deviceRef.addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        DataSnapshot favorites = dataSnapshot.child("favorites");
        Iterable<DataSnapshot> values = favorites.getChildren();
        ArrayList<Integer> ids = new ArrayList<>();
        for (DataSnapshot value : values) {
          Integer id;
          try {
            // Favorite keys are park IDs stored as strings; keys that are not integers are
            // skipped.
            id = Integer.parseInt(value.getKey());
            ids.add(id);
          } catch (NumberFormatException e) {
            // NOP
          }
        }
        // Replaces the whole in-memory list with what the server holds.
        UserPreferences.this.favorites = ids;
        Object object = dataSnapshot.child("username").getValue();
        // A missing username becomes an empty string, so callers never see null.
        username = object == null ? "" : object.toString();
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        // NOP
      }
    });
  }

  /**
   * Add park ID to user favorites list
   */
  public void addFavorite(Integer id) {
    // The local list stays free of duplicates. The remote write always runs and refreshes the
    // timestamp stored under that ID.
    if (!favorites.contains(id)) {
      favorites.add(id);
    }
    deviceRef.child("favorites").child(Integer.toString(id)).setValue(System.currentTimeMillis());
  }

  /**
   * Remove park ID from user favorites list
   */
  public void delFavorite(Integer id) {
    // Because id is an Integer, this calls remove(Object) and removes the matching ID rather than
    // the element at that index.
    favorites.remove(id);
    deviceRef.child("favorites").child(Integer.toString(id)).removeValue();
  }

  /**
   * Save updated username to user preferences
   */
  public void setUsername(String name) {
    username = name;
    deviceRef.child("username").setValue(name);
  }

  /**
   * Set new fuel consumption and gas price values in the current units
   */
  public void setFuelConsumptionAndGasPrice(float kmpl, float price) {
    // Inputs are in the current units: km/L and price per litre when metric is on, otherwise the
    // imperial figures, which are divided down to metric for storage.
    if (metric.bool()) {
      consumption = kmpl;
      gas_price = price;
    } else {
      consumption = kmpl / KML_TO_MPG;
      gas_price = price / DLITER_TO_DGALLON;
    }
  }

  public float getFuelConsumption() {
    // Multiplies back what setFuelConsumptionAndGasPrice divided, so a value set and read under
    // the same units comes back unchanged.
    return metric.bool() ? consumption : consumption * KML_TO_MPG;
  }

  public float getGasPrice() {
    return metric.bool() ? gas_price : gas_price * DLITER_TO_DGALLON;
  }

  public String getWeatherProviderAPIkey() {
    String api = "";
    // Provider 0 has no key and returns an empty string. Providers 1 and 2 read their key from
    // configs and fall back to the built-in default when it is absent.
    switch (provider.getValue()) {
      case 1:
        api = getStringValueByKey("owm", DEFAULT_OWM_APIKEY);
        break;

      case 2:
        api = getStringValueByKey("fio", DEFAULT_FIO_APIKEY);
        break;
    }
    return api;
  }

  public String getDirectionsAPIkey() {
    return getStringValueByKey("gmd", DEFAULT_GMD_APIKEY);
  }

  /**
   * Returns parks per page option value
   */
  public int getParksPerPage() {
    int parks = appearance.getValue();
    // Maps appearance's 0 value to 20. For example, a 15 setting gives 15 per page, and 0 gives
    // 20.
    if (parks == 0) {
      parks = 20;
    }
    return parks;
  }

  public int getParkLimit() {
    final int OVERQUERY_FACTOR = 2;
    // Fetches twice the page size, for example 20 per page gives a limit of 40.
    return getParksPerPage() * OVERQUERY_FACTOR;
  }

  public int getZoomLimit() {
    return 11;
  }

  public int getMinRate() {
    int lo = rateLo.getValue();
    // Low ends 2 to 5 map to 20 through 50, and any other value, including 1 and 0, gives 0.
    return lo >= 2 && lo <= 5 ? lo * 10 : 0;
  }

  public int getMaxRate() {
    int hi = rateHi.getValue();
    // High ends 1 to 4 map to 20 through 50, for example hi=4 gives 50. Any other value, including
    // 5 and 0, gives 0.
    return hi >= 1 && hi <= 4 ? (hi * 10) + 10 : 0;
  }

  public int getRating() {
    return rating.getValue();
  }

  public void updateKeyValuesWithJSON(String values) {
    JSONObject dest;
    try {
      // Unparsable existing configs are dropped and the merge starts from an empty object.
      dest = new JSONObject(keyvalues);
    } catch (JSONException e) {
      dest = new JSONObject();
    }
    try {
      JSONObject src = new JSONObject(values);
      Iterator<String> keys = src.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        // Incoming keys overwrite existing ones, and keys absent from values are kept.
        dest.put(key, src.get(key));
      }
      // If values can't be parsed, keyvalues stays as it was, yet it is still saved below.
      keyvalues = dest.toString();
    } catch (JSONException e) {
      Log.d(TAG, e.getMessage());
    }
    save(CONFIGS_FILENAME, keyvalues);
  }

  public String getStringValueByKey(String key, String defValue) {
    String value;
    try {
      JSONObject root = new JSONObject(keyvalues);
      // getString also fails when the key is missing, so both a missing key and unparsable configs
      // return defValue.
      value = root.getString(key);
    }
    catch (JSONException e) {
      Log.d(TAG, e.getMessage());
      value = defValue;
    }
    return value;
  }

  public void setOrderId(String value) {
    orderId = value;
  }

  private String loadStr(JSONObject json, String field, String defValue) {
    String value;
    try {
      value = json.getString(field);
    } catch (JSONException e) {
      value = defValue;
    }
    return value;
  }

  private int loadInt(JSONObject json, String field, int defValue) {
    int value;
    try {
      value = json.getInt(field);
    } catch (JSONException e) {
      value = defValue;
    }
    return value;
  }

  private float loadFloat(JSONObject json, String field, float defValue) {
    float value;
    try {
      // Reads the number as a double and narrows it to float.
      value = (float)json.getDouble(field);
    } catch (JSONException e) {
      value = defValue;
    }
    return value;
  }

  /**
   * Save data to local file
   */
  private void save(String filename, String content) {
    try {
      FileOutputStream outputStream;
      // MODE_PRIVATE replaces any previous content of the file rather than appending.
      outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
      // Uses the platform default charset, which load's InputStreamReader also uses, so the two
      // match.
      outputStream.write(content.getBytes());
      outputStream.close();
      Log.d(TAG, String.format("Saved to '%s' file", filename));
    } catch (IOException e) {
      Log.e(TAG, e.getMessage());
    }
  }

  /**
   * Read data from local file
   */
  private String load(String filename) {
    String fileContent = "";
    try {
      FileInputStream inputStream;
      inputStream = context.openFileInput(filename);
      InputStreamReader streamReader = new InputStreamReader(inputStream);
      BufferedReader inputReader = new BufferedReader(streamReader);
      StringBuilder stringBuilder = new StringBuilder();
      String line = inputReader.readLine();
      while (line != null) {
        // Line breaks are dropped while joining, which JSON content tolerates.
        stringBuilder.append(line);
        line = inputReader.readLine();
      }
      fileContent = stringBuilder.toString();
      inputStream.close();
      Log.d(TAG, String.format("Loaded from '%s' file", filename));
    } catch (IOException e) {
      // A missing file surfaces here as an IOException, so the method returns an empty string
      // instead of throwing.
      Log.e(TAG, e.getMessage());
    }
    return fileContent;
  }
}
