/*
 * Builds OpenWeatherMap request URLs and parses their JSON replies into WeatherState entries
 * appended to lists the caller owns. getRequest picks the daily or the general forecast endpoint
 * through getURL, and the caller feeds the reply to the matching getDailyForecast or
 * getHourlyForecast. Neither parser adds alerts, and a JSON error clears the forecast list.
 */
package com.mideto.android.weather;

import android.support.annotation.Nullable;
import android.util.Log;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenWeatherMap {
  public static final String PROVIDER_INFO = "Powered by OpenWeatherMap";
  public static final String TAG = "OpenWeatherMap";

  /**
   * Always null, so callers must handle the absence of a forecast page.
   */
  @Nullable
  public static String getWebPage(double lat, double lng) {
    return null;
  }

  /**
   * Inserts the icon code from the reply's weather entry into the image path.
   */
  public static String getIconURL(String icon) {
    return String.format("http://openweathermap.org/img/w/%s.png", icon);
  }

  /**
   * glance selects the daily endpoint; placeholders are latitude, longitude, units, count and an
   * optional key suffix.
   */
  public static String getURL(boolean glance) {
    return (glance) ?
      "http://api.openweathermap.org/data/2.5/forecast/daily?lat=%.6f&lon=%.6f&units=%s&cnt=%d%s" :
      "http://api.openweathermap.org/data/2.5/forecast?lat=%.6f&lon=%.6f&units=%s&cnt=%d%s";
  }

  public static String getRequest(double lat, double lng, boolean glance, int days,
                                  boolean metric, String apikey) {
    String key = "";
    // The APPID parameter is appended only for a non-empty key; otherwise the last placeholder
    // gets an empty string, e.g. imperial with days 5 and no key ends in units=imperial&cnt=5.
    if ((apikey != null) && !apikey.isEmpty()) {
      key = String.format("&APPID=%s", apikey);
    }

    // Locale.US keeps dots in the coordinates; days becomes the cnt parameter.
    return String.format(Locale.US, OpenWeatherMap.getURL(glance),
        lat, lng, (metric) ? "metric" : "imperial", days, key);
  }

  public static void getDailyForecast(String json, int days, Boolean metric,
                                      List<WeatherState> forecast, List<WeatherAlert> alerts) {
    try {
      JSONObject dict = new JSONObject(json);

      JSONArray list = dict.getJSONArray("list");
      // Reads at most days records, fewer if the list is shorter.
      days = Math.min(list.length(), days);
      for (int i = 0; i < days; i++) {
        JSONObject day = list.getJSONObject(i);
        JSONObject temp = day.getJSONObject("temp");
        JSONArray wthr = day.getJSONArray("weather");
        JSONObject w0 = wthr.getJSONObject(0);
        // Uses the first weather entry's icon, passes null as description and takes the day and
        // night temperatures as the pair; dt is in seconds and becomes milliseconds.
        forecast.add(new WeatherState(metric,
                                      null,
                                      OpenWeatherMap.getIconURL(w0.getString("icon")),
                                      day.getLong("dt") * 1000,
                                      (float) temp.getDouble("day"),
                                      (float) temp.getDouble("night")));
      }
    } catch (JSONException e) {
      Log.d(TAG, "JSONException:  " + e.getMessage());
      // Partial results are discarded, so callers see an empty list on failure.
      forecast.clear();
    }
  }

  public static void getHourlyForecast(String json, int items, boolean metric,
                                       List<WeatherState> forecast, List<WeatherAlert> alerts) {
    try {
      JSONObject dict = new JSONObject(json);

      JSONArray list = dict.getJSONArray("list");
      // items 0 means every record in the list; otherwise at most items, one record per entry with
      // no skipping.
      if (items == 0) {
        items = list.length();
      } else {
        items = Math.min(list.length(), items);
      }
      for (int i = 0; i < items; i++) {
        JSONObject day = list.getJSONObject(i);
        JSONObject main = day.getJSONObject("main");
        JSONObject wind = day.getJSONObject("wind");
        JSONArray wthr = day.getJSONArray("weather");
        JSONObject w0 = wthr.getJSONObject(0);
        // The description comes from the first weather entry, the temperature from main, and speed
        // and bearing from wind.
        forecast.add(new WeatherState(metric,
                                      w0.getString("description"),
                                      OpenWeatherMap.getIconURL(w0.getString("icon")),
                                      day.getLong("dt") * 1000,
                                      (float) main.getDouble("temp"),
                                      0,
                                      (float) wind.getDouble("speed"),
                                      (float) wind.getDouble("deg"),
                                      0));
      }
    } catch (JSONException e) {
      Log.d(TAG, "JSONException:  " + e.getMessage());
      forecast.clear();
    }
  }

}
