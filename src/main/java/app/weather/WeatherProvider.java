/*
 * Builds request URLs and headers and parses JSON responses for two forecast backends, chosen per
 * call by the flavor field. A caller fetches with buildForecastUrl and getRequestHeaders, then
 * passes the body to parseForecast with the same count and daily flag. parseForecast dispatches to
 * the daily or hourly parser. Each parser creates a Forecast, appends one ForecastPeriod per kept
 * entry using the inherited celsius, metricWind and dayFirst preferences, and for flavor 0 also
 * collects alerts.
 */
package app.weather;

import com.google.android.gms.maps.model.LatLng;
import com.mideto.android.R;
import com.mideto.android.weather.WeatherAlert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Flavor 0 uses the weatherkit endpoint with apiKey sent as a bearer token. Every other flavor
 * uses OpenWeatherMap with apiKey as the APPID query parameter.
 */
public final class WeatherProvider extends ForecastProvider {
    /**
     * Every method below switches on this value, so any nonzero flavor takes the OpenWeatherMap
     * branch.
     */
    public final int flavor;

    public WeatherProvider(String apiKey, int flavor) {
        super();
        this.flavor = flavor;
        // apiKey is inherited and read at request time by both the URL builder and the header
        // builder.
        this.apiKey = apiKey;
    }

    @Override
    public final String buildForecastUrl(LatLng latLng, int count, boolean daily) {
        switch (this.flavor) {
            case 0:
                // Flavor 0 ignores count and daily and always requests the daily, hourly and alert
                // datasets in one call. Locale.US keeps the decimal separator a dot, and six
                // decimals are used for each coordinate.
                return String.format(Locale.US, "https://weatherkit.apple.com/api/v1/weather/en-US/%.6f/%.6f?dataSets=forecastDaily,forecastHourly,weatherAlerts&countryCode=US", new Object[]{Double.valueOf(latLng.latitude), Double.valueOf(latLng.longitude)});
            default:
                String appIdParam = this.apiKey;
                // A null or empty key produces an empty final %s, so no APPID parameter is added.
                if (appIdParam == null || appIdParam.isEmpty()) {
                    appIdParam = "";
                } else {
                    appIdParam = String.format("&APPID=%s", new Object[]{this.apiKey});
                }
                String urlFormat = "https://api.openweathermap.org/data/2.5/forecast/daily?lat=%.6f&lon=%.6f&units=%s&cnt=%d%s";
                if (!daily) {
                    urlFormat = "https://api.openweathermap.org/data/2.5/forecast?lat=%.6f&lon=%.6f&units=%s&cnt=%d%s";
                }
                // Example: latitude 51.5, longitude -0.12, count 7, daily true and key k give
                // forecast/daily?lat=51.500000&lon=-0.120000&units=metric&cnt=7&APPID=k.
                return String.format(Locale.US, urlFormat, new Object[]{Double.valueOf(latLng.latitude), Double.valueOf(latLng.longitude), "metric", Integer.valueOf(count), appIdParam});
        }
    }

    @Override
    public final String buildMapUrl(LatLng latLng) {
        // Neither flavor provides a map URL.
        return null;
    }

    @Override
    public final HashMap getRequestHeaders() {
        switch (this.flavor) {
            case 0:
                // Only flavor 0 sends headers; the default flavor returns null and relies on the
                // APPID query parameter instead.
                HashMap headers = new HashMap(4);
                headers.put("Authorization", "Bearer " + this.apiKey);
                headers.put("Accept", "application/json");
                return headers;
            default:
                return null;
        }
    }

    @Override
    public final String getAttribution() {
        switch (this.flavor) {
            case 0:
                return "Weather";
            default:
                return "Powered by OpenWeatherMap";
        }
    }

    @Override
    public final int getAttributionIcon() {
        switch (this.flavor) {
            case 0:
                // The default flavor returns 0, which is not a valid resource id, so it has no
                // icon.
                return R.drawable.ic_apple_black_18dp;
            default:
                return 0;
        }
    }

    @Override
    public final Forecast parseForecast(String json, int count, boolean daily) throws JSONException {
        // Both cases dispatch the same way because the flavor split happens again inside each
        // parse method.
        switch (this.flavor) {
            case 0:
                if (daily) {
                    return parseDailyForecast(count, json);
                }
                return parseHourlyForecast(count, json);
            default:
                if (daily) {
                    return parseDailyForecast(count, json);
                }
                return parseHourlyForecast(count, json);
        }
    }

    public final Forecast parseDailyForecast(int count, String json) throws JSONException {
        switch (this.flavor) {
            case 0:
                Forecast forecast = new Forecast();
                JSONObject root = new JSONObject(json);
                JSONArray days = root.getJSONObject("forecastDaily").getJSONArray("days");
                // count caps the number of days, and a count of 0 parses no days, unlike the
                // hourly parsers where 0 means all entries.
                int min = Math.min(days.length(), count);
                int index = 0;
                while (index < min) {
                    JSONObject day = days.getJSONObject(index);
                    JSONObject daytime = day.getJSONObject("daytimeForecast");
                    ArrayList periods = forecast.periods;
                    ForecastPeriod period = new ForecastPeriod(this.celsius, this.metricWind, this.dayFirst);
                    period.iconUrl = String.format("https://assets.example/img/weather/normal/%s.png", new Object[]{day.getString("conditionCode")});
                    // The raw condition code serves both as the icon file name above and as the
                    // condition text.
                    period.setCondition(day.getString("conditionCode"));
                    double high = day.getDouble("temperatureMax");
                    double low = day.getDouble("temperatureMin");
                    period.highTemp = high;
                    period.lowTemp = low;
                    // forecastStart is a timestamp string converted to milliseconds by
                    // ForecastPeriod.setTimeMillis.
                    period.setTimeMillis(daytime.getString("forecastStart"));
                    double speed = daytime.getDouble("windSpeed");
                    double direction = daytime.getDouble("windDirection");
                    // Converts km/h to m/s.
                    period.windSpeed = speed * 0.2777799963951111d;
                    period.windDirection = direction;
                    // Daily periods have no gust, so it is set to 0.
                    period.windGust = 0.0d;
                    periods.add(period);
                    index++;
                }
                // Only flavor 0 fills alerts, from its weatherAlerts dataset; the default flavor
                // leaves the list empty.
                if (root.has("weatherAlerts"))
                    addAlerts(forecast.alerts, root.getJSONObject("weatherAlerts"));
                return forecast;
            default:
                Forecast result = new Forecast();
                // The default flavor reads the list array, and the day and night temperatures
                // stand in for the high and low.
                JSONArray entries = new JSONObject(json).getJSONArray("list");
                int limit = Math.min(entries.length(), count);
                for (int i = 0; i < limit; i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    JSONObject temp = entry.getJSONObject("temp");
                    // Only the first element of the weather array supplies the icon and the
                    // description.
                    JSONObject weather = entry.getJSONArray("weather").getJSONObject(0);
                    ArrayList periods = result.periods;
                    ForecastPeriod period = new ForecastPeriod(this.celsius, this.metricWind, this.dayFirst);
                    period.iconUrl = String.format("https://openweathermap.org/img/w/%s.png", new Object[]{weather.getString("icon")});
                    period.setCondition(weather.getString("description"));
                    double dayTemp = temp.getDouble("day");
                    double nightTemp = temp.getDouble("night");
                    period.highTemp = dayTemp;
                    period.lowTemp = nightTemp;
                    // dt is in seconds and is scaled to milliseconds, for example 60 becomes
                    // 60000; no wind fields are set for these daily periods.
                    period.timeMillis = entry.getLong("dt") * 1000;
                    periods.add(period);
                }
                return result;
        }
    }

    public final Forecast parseHourlyForecast(int count, String json) throws JSONException {
        switch (this.flavor) {
            case 0:
                Forecast forecast = new Forecast();
                JSONObject root = new JSONObject(json);
                JSONArray hours = root.getJSONObject("forecastHourly").getJSONArray("hours");
                int length = hours.length();
                // count is in three-hour periods, so it covers count*3 hourly entries. Example:
                // count 4 with 20 hours gives length 12 and indices 0, 3, 6 and 9, which is four
                // periods. A count of 0 keeps every third hour of the whole array.
                if (count != 0) {
                    length = Math.min(length, count * 3);
                }
                // Only every third hour is taken.
                for (int index = 0; index < length; index += 3) {
                    JSONObject hour = hours.getJSONObject(index);
                    ArrayList periods = forecast.periods;
                    ForecastPeriod period = new ForecastPeriod(this.celsius, this.metricWind, this.dayFirst);
                    String condition = hour.getString("conditionCode");
                    boolean daylight = hour.getBoolean("daylight");
                    List nightConditions = Arrays.asList(new String[]{"Clear", "MostlyClear", "PartlyCloudy", "Haze"});
                    // Clear-sky-like codes in non-daylight hours get a Night suffix for the icon
                    // only, for example Clear becomes ClearNight. setCondition still receives the
                    // raw code.
                    if (nightConditions.contains(condition) && !daylight) {
                        condition = condition + "Night";
                    }
                    period.iconUrl = String.format("https://assets.example/img/weather/normal/%s.png", new Object[]{condition});
                    period.setCondition(hour.getString("conditionCode"));
                    period.highTemp = hour.getDouble("temperature");
                    // An hourly period has a single temperature, kept in highTemp, and lowTemp is
                    // zeroed.
                    period.lowTemp = 0.0d;
                    period.setTimeMillis(hour.getString("forecastStart"));
                    double speed = hour.getDouble("windSpeed");
                    double direction = hour.getDouble("windDirection");
                    double gust = hour.getDouble("windGust");
                    // Converts km/h to m/s.
                    period.windSpeed = speed * 0.2777799963951111d;
                    period.windDirection = direction;
                    // The gust gets the same km/h to m/s factor as the wind speed.
                    period.windGust = gust * 0.2777799963951111d;
                    periods.add(period);
                }
                // Looks for an alerts array directly on the response root.
                addAlerts(forecast.alerts, root);
                return forecast;
            default:
                Forecast result = new Forecast();
                JSONArray entries = new JSONObject(json).getJSONArray("list");
                // A count of 0 takes every entry, the same rule as the flavor 0 hourly branch.
                int limit = count == 0 ? entries.length() : Math.min(entries.length(), count);
                for (int i = 0; i < limit; i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    JSONObject main = entry.getJSONObject("main");
                    JSONObject wind = entry.getJSONObject("wind");
                    JSONObject weather = entry.getJSONArray("weather").getJSONObject(0);
                    ArrayList periods = result.periods;
                    ForecastPeriod period = new ForecastPeriod(this.celsius, this.metricWind, this.dayFirst);
                    period.iconUrl = String.format("https://openweathermap.org/img/w/%s.png", new Object[]{weather.getString("icon")});
                    period.setCondition(weather.getString("description"));
                    double temperature = main.getDouble("temp");
                    period.lowTemp = 0.0d;
                    period.highTemp = temperature;
                    period.timeMillis = entry.getLong("dt") * 1000;
                    double speed = wind.getDouble("speed");
                    double direction = wind.getDouble("deg");
                    // getDouble throws JSONException when an entry lacks a gust value, which
                    // aborts the whole parse.
                    double gust = wind.getDouble("gust");
                    // Wind values are stored exactly as received, with no unit conversion.
                    period.windSpeed = speed;
                    period.windDirection = direction;
                    period.windGust = gust;
                    periods.add(period);
                }
                return result;
        }
    }

    /**
     * Appends one WeatherAlert per element of the alerts array, built from areaName and
     * description. A missing alerts key adds nothing. A missing field in any element throws, and
     * the alerts appended before it remain in the list.
     */
    public static void addAlerts(List alerts, JSONObject root) throws JSONException {
        if (root.has("alerts")) {
            JSONArray alertArray = root.getJSONArray("alerts");
            for (int i = 0; i < alertArray.length(); i++) {
                JSONObject alert = alertArray.getJSONObject(i);
                alerts.add(new WeatherAlert(alert.getString("areaName"), alert.getString("description")));
            }
        }
    }
}
