/*
 * Holds one forecast entry, daily or hourly, and formats its fields for display. time is in
 * milliseconds and is formatted in UTC, because adjustTimeWithTimeZone has already added the zone
 * offset; metric switches both the date layout and the speed units.
 */
package com.mideto.android.weather;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WeatherState {
    public static final String directions[] = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    /**
     * Sentinel temperature that the temperature getters turn into an empty string.
     */
    public static final int TEMPERATURE_UNKNOWN = -500;

    public boolean metric = false;
    public String desc = null;
    public String icon = null;
    public long time = 0;
    public float temp1 = 0;
    public float temp2 = 0;
    public float wind = 0;
    /**
     * Wind direction in degrees, mapped to a compass point by getWindDirection.
     */
    public float wdir = 0;
    public float gust = 0;

    public WeatherState() {
    }

    public WeatherState(boolean metric, String desc, String icon, long time, float temp1, float temp2) {
        this.desc = desc;
        this.icon = icon;
        this.time = time;
        this.temp1 = temp1;
        this.temp2 = temp2;
        this.metric = metric;
    }

    public WeatherState(boolean metric, String desc, String icon, long time, float temp1, float temp2,
                        float wind, float wdir, float gust) {
        this(metric, desc, icon, time, temp1, temp2);
        this.wind = wind;
        this.wdir = wdir;
        this.gust = gust;
    }

    public String getDate() {
        // Metric puts the day before the month on one line; otherwise month and day sit above the
        // weekday, which goes on a second line.
        SimpleDateFormat formatter = new SimpleDateFormat(metric ? "d MMM EEEE" : "MMM d\nEEEE", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(time));
    }
    public String getTime() {
        SimpleDateFormat formatter = new SimpleDateFormat(metric ? "H:mm" : "h:mma", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Lowercased so the 12-hour marker reads am/pm, e.g. 3:05PM becomes 3:05pm.
        return formatter.format(new Date(time)).toLowerCase();
    }
    public String getWeekDay() {
        SimpleDateFormat formatter = new SimpleDateFormat("EEE", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(time));
    }
    public String getTemp1() {
        // Rounds to whole degrees and adds a degree sign only below 100, e.g. 72.6 gives 73° but
        // 101.2 gives 101.
        return temp1 == TEMPERATURE_UNKNOWN
                ? ""
                : String.valueOf(Math.round(temp1)) + (temp1 < 100 ? "\u00B0" : "");
    }
    public String getTemp2() {
        return temp2 == TEMPERATURE_UNKNOWN
                ? ""
                : String.valueOf(Math.round(temp2)) + (temp2 < 100 ? "\u00B0" : "");
    }
    public String getWindSpeedAndDirection() {
        // Empty when the wind rounds to 0, e.g. 0.4; otherwise the compass point and the speed go
        // on two lines.
        return Math.round(wind) > 0 ? getWindDirection() + "\n" + getSpeed(wind, metric) : "";
    }
    public String getGustSpeed() {
        return getSpeed(gust, metric);
    }
    public String getWindDirection() {
        // Each point covers 45 degrees around its centre: 200 / 45 = 4.44 rounds to 4, giving S,
        // while 350 / 45 = 7.78 rounds to 8 and % 8 wraps it to 0, giving N.
        int pos = Math.round(wdir /  45) % directions.length;
        return directions[pos];
    }
    private static String getSpeed(float wind, boolean metric) {
        String units = metric ? " m/s" : " mph";
        return String.valueOf(Math.round(wind)) + units;
    }
}
