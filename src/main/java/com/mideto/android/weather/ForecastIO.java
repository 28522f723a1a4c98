/*
 * Builds Dark Sky request URLs and turns their JSON replies into WeatherState and WeatherAlert
 * entries. getRequest fills the template from getURL, and the caller passes the fetched text to
 * getDailyForecast or getHourlyForecast. Both parsers append to lists the caller owns rather than
 * returning new ones. Both also read the alerts array, and on any JSON error they clear the
 * forecast list but keep alerts already added.
 */
package com.mideto.android.weather;

import android.util.Log;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForecastIO {
  public static final String PROVIDER_INFO = "Powered by Dark Sky";
  public static final String TAG = "DarkSky";

  /**
   * Returns null because no forecast web page is offered for this provider, so callers must accept
   * a null link.
   */
  public static String getWebPage(double lat, double lng) {
    return null;
  }

  /**
   * Inserts the icon name unchanged into the image path, so the name keeps its hyphens here even
   * though the description replaces them with spaces.
   */
  public static String getIconURL(String icon) {
    return String.format("http://weather-icons.example/img/weather/%s.png", icon);
  }

  /**
   * Placeholders are, in order, API key, latitude, longitude and units; the current, minutely and
   * flags blocks are excluded and hourly data is extended.
   */
  public static String getURL() {
    return "https://api.darksky.net/forecast/%s/%.6f,%.6f?units=%s&exclude=currently,minutely,flags&extend=hourly";
  }

  public static String getRequest(double lat, double lng, boolean glance, int days,
                                  boolean metric, String apikey) {
    // Locale.US keeps a dot as decimal separator in the coordinates; glance and days do not change
    // the URL, so one request serves both daily and hourly parsing.
    return String.format(Locale.US, ForecastIO.getURL(), apikey, lat, lng, (metric) ? "si" : "us");
  }

  public static void getDailyForecast(String json, int days, boolean metric,
                                      List<WeatherState> forecast, List<WeatherAlert> alerts) {
    try {
      JSONObject dict = new JSONObject(json);

      JSONObject dict_daily = dict.getJSONObject("daily");
      JSONArray data = dict_daily.getJSONArray("data");
      // Caps the count at the entries present, so asking for 10 days when 8 are returned yields 8.
      days = Math.min(data.length(), days);
      for (int i = 0; i < days; i++) {
        JSONObject day = data.getJSONObject(i);
        // Times arrive in seconds and are multiplied by 1000 for milliseconds; the icon name with
        // hyphens replaced by spaces doubles as the description text.
        forecast.add(new WeatherState(metric,
            day.getString("icon").replace('-', ' '),
            ForecastIO.getIconURL(day.getString("icon")),
            day.getLong("time") * 1000,
            (float) day.getDouble("temperatureMax"),
            (float) day.getDouble("temperatureMin"),
            (float) day.getDouble("windSpeed"),
            (float) day.getDouble("windBearing"),
            0));
      }

      if (dict.has("alerts")) {
        JSONArray json_alerts = dict.getJSONArray("alerts");
        for (int i = 0; i < json_alerts.length(); i++) {
          JSONObject json_alert = json_alerts.getJSONObject(i);
          alerts.add(new WeatherAlert(json_alert.getString("title"),
              json_alert.getString("description")));
        }
      }
    } catch (JSONException e) {
      Log.d(TAG, "JSONException:  " + e.getMessage());
      // Entries added before the failing one are dropped, so the caller sees an empty forecast,
      // while alerts already appended stay.
      forecast.clear();
    }
  }

  public static void getHourlyForecast(String json, int items, boolean metric,
                                       List<WeatherState> forecast, List<WeatherAlert> alerts) {
    try {
      JSONObject dict = new JSONObject(json);

      JSONObject dict_hourly = dict.getJSONObject("hourly");
      JSONArray data = dict_hourly.getJSONArray("data");
      // items counts returned entries, one per third hourly record: items 4 caps the scan at
      // min(length, 12) and takes indexes 0, 3, 6 and 9; items 0 scans all records, so 49 records
      // give 17 entries.
      if (items == 0) {
        items = data.length();
      } else {
        items = Math.min(data.length(), items*3);
      }
      for (int i = 0; i < items; i += 3) {
        JSONObject day = data.getJSONObject(i);
        forecast.add(new WeatherState(metric,
            day.getString("icon").replace('-', ' '),
            ForecastIO.getIconURL(day.getString("icon")),
            day.getLong("time") * 1000,
            (float) day.getDouble("temperature"),
            0,
            (float) day.getDouble("windSpeed"),
            (float) day.getDouble("windBearing"),
            0));
      }

      if (dict.has("alerts")) {
        JSONArray json_alerts = dict.getJSONArray("alerts");
        for (int i = 0; i < json_alerts.length(); i++) {
          JSONObject json_alert = json_alerts.getJSONObject(i);
          alerts.add(new WeatherAlert(json_alert.getString("title"),
              json_alert.getString("description")));
        }
      }
    } catch (JSONException e) {
      Log.d(TAG, "JSONException:  " + e.getMessage());
      forecast.clear();
    }

  }

}
