// Stand-in for the weather services the app names (NWS NDFD at graphical.weather.gov and its
// forecast page and icons at forecast.weather.gov, OpenWeatherMap at api.openweathermap.org and its
// icons at openweathermap.org, Apple WeatherKit at weatherkit.apple.com and the icon host
// assets.example): a small working replacement served by LocalServer, reached through LocalRouting.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Computes the weather of a point from its latitude, longitude and the time asked, with no canned
 * answers: a climate (annual mean 27 - 0.4 * |lat| °C, a seasonal swing of 0.35 * |lat| °C peaking
 * in mid July, mid January south of the equator, a daily swing of 6 °C peaking at 15:00 local solar
 * time) plus smooth day to day weather (temperature anomaly, cloud, rain, wind) drawn from a hash of
 * the point (to 0.1°) and the day, so the same point and time always give the same forecast, and
 * nearby hours agree. Rain falls only under more than 55 % cloud; below 0 °C it is snow, above 18 °C
 * heavy rain is thunderstorms. Hazards (NWS codes, WeatherKit alerts): HT.Y heat advisory from 35 °C,
 * EH.W excessive heat from 38 °C, FR.Y frost from 1 °C down, FZ.W freeze from -2 °C down, WI.Y wind
 * advisory from 12 m/s, HW.W high wind from 18 m/s. The local time of a point is its solar zone
 * (longitude / 15, whole hours, no daylight saving).
 * Answers carry only what the app asks for (metric units) and what its parsers read.
 * <ul>
 * <li>NWS NDFD (ndfdXMLclient.php, metric): DWML with a "-1" layout of 7 day starts (08:00 local)
 * for the maxima, the minima of the 7 nights that follow, and a "-3" layout of 3-hour slots from
 * now to past the last day for temperature, wind, gust, direction, weather type and icons, plus the
 * hazard codes. Times carry the point's offset (e.g. 2024-05-01T08:00:00-07:00). A point outside
 * the NDFD grids (contiguous US, Alaska, Hawaii, Puerto Rico) gets NDFD's error document.</li>
 * <li>OpenWeatherMap 2.5, metric (forecast: 3-hour entries for 5 days, cnt=0 or none = all;
 * forecast/daily: cnt days, 7 when absent).</li>
 * <li>WeatherKit (/api/v1/weather/{lang}/{lat}/{lng}): forecastDaily (10 days),
 * forecastHourly (240 hours), wind in km/h, and weatherAlerts, whose "alerts" carry an area and
 * a description.</li>
 * <li>Icons: a 50x50 PNG drawn for the icon name (sun, moon, cloud, rain, snow, fog), and the NWS
 * MapClick.php page as plain HTML.</li>
 * </ul>
 * API keys are not checked: the app's keys come from the absent configs file, so it sends none.
 */
public final class WeatherServer {
    static final long HOUR = 3600000L, DAY = 24 * HOUR;

    private WeatherServer() {}

    public static void register() {
        LocalServer.register("/graphical.weather.gov/", exchange -> {
            Map<String, String> q = LocalServer.query(exchange);
            // Only lat and lon are read: the element flags, units and time range of the NDFD query
            // are ignored and every answer carries the same elements, whereas ndfdXMLclient.php
            // returns only the elements it is asked for.
            double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lon"));
            LocalServer.send(exchange, 200, "text/xml", ndfd(lat, lng, System.currentTimeMillis()));
        });
        LocalServer.register("/api.openweathermap.org/", exchange -> {
            Map<String, String> q = LocalServer.query(exchange);
            String json;
            int code = 200;
            try {
                double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lon"));
                if (Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new NumberFormatException("wrong latitude");
                int cnt = q.containsKey("cnt") ? Integer.parseInt(q.get("cnt")) : 0;
                json = owm(lat, lng, System.currentTimeMillis(), exchange.getRequestURI().getPath().endsWith("/daily"), cnt).toString();
            } catch (RuntimeException | JSONException e) {
                code = 400;
                json = "{\"cod\":\"400\",\"message\":\"" + e.getMessage() + "\"}";
            }
            LocalServer.send(exchange, code, "application/json", json);
        });
        LocalServer.register("/weatherkit.apple.com/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            String json;
            int code = 200;
            try {
                // /weatherkit.apple.com/api/v1/weather/en-US/<lat>/<lng>
                double lat = Double.parseDouble(parts[6]), lng = Double.parseDouble(parts[7]);
                if (Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new NumberFormatException();
                json = weatherKit(lat, lng, System.currentTimeMillis()).toString();
            } catch (RuntimeException | JSONException e) {
                code = 400;
                json = "{\"reason\":\"BAD_REQUEST\"}";
            }
            LocalServer.send(exchange, code, "application/json", json);
        });
        LocalServer.register("/forecast.weather.gov/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.contains("MapClick.php")) {
                Map<String, String> q = LocalServer.query(exchange);
                LocalServer.send(exchange, 200, "text/html", page(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")), System.currentTimeMillis()));
            } else icon(exchange);
        });
        // One drawn 50x50 PNG stands in for every icon host and file name, the .jpg names ndfdIcon
        // builds included, in place of each service's own image files.
        LocalServer.register("/openweathermap.org/", WeatherServer::icon);
        LocalServer.register("/assets.example/", WeatherServer::icon);
    }

    // ---- the weather model ---------------------------------------------------------------------

    /** The weather of a point at one time. */
    static final class Sample {
        double temp, cloud, rain, wind, gust, dir;
        boolean day;
        String kind; // clear, few, sct, bkn, ovc, fog, rain, showers, tstorm, snow
    }

    static double hash(double lat, double lng, long day, int salt) {
        long x = Math.round(lat * 10) * 0x9E3779B97F4A7C15L ^ Math.round(lng * 10) * 0xC2B2AE3D27D4EB4FL ^ day * 0x165667B19E3779F9L ^ salt * 0xD6E8FEB86659FD93L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return ((x ^ (x >>> 31)) >>> 11) / (double) (1L << 53);
    }

    /** A value in [0,1) that changes smoothly from one day's draw to the next. */
    static double noise(double lat, double lng, long time, int salt) {
        long day = Math.floorDiv(time, DAY);
        double f = (time - day * DAY) / (double) DAY, w = (1 - Math.cos(Math.PI * f)) / 2;
        return hash(lat, lng, day, salt) * (1 - w) + hash(lat, lng, day + 1, salt) * w;
    }

    static int zone(double lng) {
        return (int) Math.round(lng / 15);
    }

    static Sample sample(double lat, double lng, long time) {
        Sample s = new Sample();
        ZonedDateTime utc = Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC);
        double solarHour = ((utc.getHour() + utc.getMinute() / 60.0 + lng / 15) % 24 + 24) % 24;
        double season = -Math.cos(2 * Math.PI * (utc.getDayOfYear() - 15) / 365.25) * Math.signum(lat == 0 ? 1 : lat);
        s.cloud = noise(lat, lng, time, 2);
        s.rain = s.cloud > 0.55 ? Math.max(0, noise(lat, lng, time, 3) * 1.4 - 0.7) / 0.7 : 0;
        s.temp = 27 - 0.4 * Math.abs(lat) + 0.35 * Math.abs(lat) * season
                + 6 * Math.cos(2 * Math.PI * (solarHour - 15) / 24) * (1 - 0.5 * s.cloud)
                + (noise(lat, lng, time, 1) - 0.5) * 8;
        s.wind = 1 + 10 * Math.pow(noise(lat, lng, time, 4), 2) + 6 * s.rain;
        s.gust = s.wind * 1.4 + 2;
        s.dir = Math.floor(360 * noise(lat, lng, time, 5));
        s.day = solarHour >= 6 && solarHour < 18;
        if (s.rain > 0) s.kind = s.temp <= 0 ? "snow" : s.rain > 0.7 && s.temp > 18 ? "tstorm" : s.rain > 0.35 ? "rain" : "showers";
        else if (s.cloud > 0.85 && s.wind < 2 && solarHour >= 4 && solarHour < 10) s.kind = "fog";
        else s.kind = s.cloud < 0.2 ? "clear" : s.cloud < 0.35 ? "few" : s.cloud < 0.5 ? "sct" : s.cloud < 0.7 ? "bkn" : "ovc";
        return s;
    }

    /** Highest and lowest hourly temperature of the local day that starts at dayStart. */
    static double[] extremes(double lat, double lng, long dayStart) {
        double max = -1000, min = 1000;
        for (long t = dayStart; t < dayStart + DAY; t += HOUR) {
            double temp = sample(lat, lng, t).temp;
            max = Math.max(max, temp);
            min = Math.min(min, temp);
        }
        return new double[] {max, min};
    }

    /** Hazard codes of the periods from start to end, in NWS form, first seen first. */
    static List<String> hazards(double lat, double lng, long start, long end) {
        List<String> codes = new ArrayList<>();
        for (long t = start; t < end; t += HOUR) {
            Sample s = sample(lat, lng, t);
            String code = s.temp >= 38 ? "EH.W" : s.temp >= 35 ? "HT.Y" : s.temp <= -2 ? "FZ.W" : s.temp <= 1 ? "FR.Y" : null;
            String wind = s.wind >= 18 ? "HW.W" : s.wind >= 12 ? "WI.Y" : null;
            if (code != null && !codes.contains(code)) codes.add(code);
            if (wind != null && !codes.contains(wind)) codes.add(wind);
        }
        return codes;
    }

    static final Map<String, String> HAZARD_NAMES = new LinkedHashMap<>();
    static {
        HAZARD_NAMES.put("EH.W", "Excessive Heat Warning");
        HAZARD_NAMES.put("HT.Y", "Heat Advisory");
        HAZARD_NAMES.put("FZ.W", "Freeze Warning");
        HAZARD_NAMES.put("FR.Y", "Frost Advisory");
        HAZARD_NAMES.put("HW.W", "High Wind Warning");
        HAZARD_NAMES.put("WI.Y", "Wind Advisory");
    }

    /** Start of the local day (solar zone) that holds time. */
    static long localMidnight(double lng, long time) {
        long offset = zone(lng) * HOUR;
        return Math.floorDiv(time + offset, DAY) * DAY - offset;
    }

    // ---- NWS NDFD ------------------------------------------------------------------------------

    static boolean onNdfdGrid(double lat, double lng) {
        return lat >= 24 && lat <= 50 && lng >= -125 && lng <= -66 || lat >= 51 && lat <= 72 && lng >= -170 && lng <= -129
                || lat >= 18 && lat <= 23 && lng >= -161 && lng <= -154 || lat >= 17.5 && lat <= 18.6 && lng >= -67.5 && lng <= -65;
    }

    static String ndfdTime(double lng, long time) {
        return Instant.ofEpochMilli(time).atOffset(ZoneOffset.ofHours(zone(lng))).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    static String ndfdIcon(Sample s) {
        String name = s.kind.equals("clear") ? "skc" : s.kind.equals("showers") ? "shra" : s.kind.equals("rain") ? "ra"
                : s.kind.equals("tstorm") ? "tsra" : s.kind.equals("snow") ? "sn" : s.kind.equals("fog") ? "fg" : s.kind;
        return "https://forecast.weather.gov/images/wtf/" + (s.day ? "" : "n") + name + ".jpg";
    }

    static String ndfdWeather(Sample s) {
        String type = s.kind.equals("showers") ? "rain showers" : s.kind.equals("rain") ? "rain" : s.kind.equals("tstorm") ? "thunderstorms"
                : s.kind.equals("snow") ? "snow" : s.kind.equals("fog") ? "fog" : null;
        return type == null ? "<weather-conditions/>" : "<weather-conditions><value weather-type=\"" + type + "\"/></weather-conditions>";
    }

    static String ndfd(double lat, double lng, long now) {
        if (!onNdfdGrid(lat, lng))
            return String.format(Locale.US, "<?xml version=\"1.0\"?>\n<error><h2>ERROR</h2><pre>Point with latitude %.6f longitude %.6f is not on an NDFD grid</pre></error>\n", lat, lng);
        long midnight = localMidnight(lng, now), first = Math.floorDiv(now, 3 * HOUR) * 3 * HOUR;
        List<Long> days = new ArrayList<>(), slots = new ArrayList<>();
        for (int k = 0; k < 7; ++k) days.add(midnight + k * DAY + 8 * HOUR);
        for (long t = first; t <= days.get(6) + 12 * HOUR; t += 3 * HOUR) slots.add(t);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\"?>\n<dwml>\n<data>\n");
        String[] keys = {"k-p24h-n7-1", "k-p3h-n" + slots.size() + "-3"};
        List<List<Long>> layouts = List.of(days, slots);
        for (int l = 0; l < 2; ++l) {
            x.append("<time-layout><layout-key>").append(keys[l]).append("</layout-key>");
            for (long t : layouts.get(l)) x.append("<start-valid-time>").append(ndfdTime(lng, t)).append("</start-valid-time>");
            x.append("</time-layout>\n");
        }
        x.append("<parameters>\n");
        for (int l = 0; l < 2; ++l) {
            x.append("<temperature type=\"").append(l == 0 ? "maximum" : "minimum").append("\">");
            // the day's maximum, and the minimum of the night that starts at 20:00
            for (long t : days) x.append("<value>").append(Math.round(extremes(lat, lng, l == 0 ? t - 8 * HOUR : t + 12 * HOUR)[l])).append("</value>");
            x.append("</temperature>\n");
        }
        StringBuilder hourly = new StringBuilder(), wind = new StringBuilder(), gust = new StringBuilder(), dir = new StringBuilder(), wx = new StringBuilder(), icons = new StringBuilder();
        for (long t : slots) {
            Sample s = sample(lat, lng, t);
            hourly.append("<value>").append(Math.round(s.temp)).append("</value>");
            wind.append("<value>").append(Math.round(s.wind)).append("</value>");
            gust.append("<value>").append(Math.round(s.gust)).append("</value>");
            dir.append("<value>").append(Math.round(s.dir)).append("</value>");
            wx.append(ndfdWeather(s));
            icons.append("<icon-link>").append(ndfdIcon(s)).append("</icon-link>");
        }
        x.append("<temperature type=\"hourly\">").append(hourly).append("</temperature>\n");
        x.append("<wind-speed type=\"sustained\">").append(wind).append("</wind-speed>\n");
        x.append("<wind-speed type=\"gust\">").append(gust).append("</wind-speed>\n");
        x.append("<direction type=\"wind\">").append(dir).append("</direction>\n");
        x.append("<weather>").append(wx).append("</weather>\n");
        x.append("<conditions-icon>").append(icons).append("</conditions-icon>\n");
        x.append("<hazards><hazard-conditions>");
        for (String code : hazards(lat, lng, first, slots.get(slots.size() - 1)))
            x.append("<hazard hazardCode=\"").append(code).append("\"/>");
        x.append("</hazard-conditions></hazards>\n</parameters>\n</data>\n</dwml>\n");
        return x.toString();
    }

    static double fahrenheit(double celsius) {
        return celsius * 1.8 + 32;
    }

    /** The NWS forecast page of a point (MapClick.php). */
    static String page(double lat, double lng, long now) {
        StringBuilder h = new StringBuilder(String.format(Locale.US,
                "<html><head><title>7-Day Forecast %.4fN %.4fW</title></head><body><h1>7-Day Forecast for %.4f, %.4f</h1><ul>", lat, -lng, lat, lng));
        long midnight = localMidnight(lng, now);
        for (int k = 0; k < 7; ++k) {
            long day = midnight + k * DAY;
            double[] e = extremes(lat, lng, day);
            h.append(String.format(Locale.US, "<li>%s: %s, high %d&deg;F, low %d&deg;F</li>",
                    LocalDate.ofEpochDay(Math.floorDiv(day + zone(lng) * HOUR, DAY)).getDayOfWeek(), sample(lat, lng, day + 14 * HOUR).kind,
                    Math.round(fahrenheit(e[0])), Math.round(fahrenheit(e[1]))));
        }
        return h.append("</ul></body></html>").toString();
    }

    // ---- OpenWeatherMap ------------------------------------------------------------------------

    static final String[][] OWM = {
            {"clear", "clear sky", "01"}, {"few", "few clouds", "02"}, {"sct", "scattered clouds", "03"},
            {"bkn", "broken clouds", "04"}, {"ovc", "overcast clouds", "04"}, {"fog", "mist", "50"},
            {"showers", "light rain", "10"}, {"rain", "moderate rain", "10"},
            {"tstorm", "thunderstorm with rain", "11"}, {"snow", "light snow", "13"}};

    static JSONArray owmWeather(Sample s) throws JSONException {
        for (String[] w : OWM)
            if (w[0].equals(s.kind))
                return new JSONArray().put(new JSONObject().put("description", w[1]).put("icon", w[2] + (s.day ? "d" : "n")));
        throw new IllegalStateException(s.kind);
    }

    static JSONObject owm(double lat, double lng, long now, boolean daily, int cnt) throws JSONException {
        JSONArray list = new JSONArray();
        if (daily) {
            long midnight = localMidnight(lng, now);
            for (int k = 0; k < (cnt > 0 ? cnt : 7); ++k) {
                long day = midnight + k * DAY;
                Sample noon = sample(lat, lng, day + 12 * HOUR);
                list.put(new JSONObject().put("dt", (day + 12 * HOUR) / 1000).put("weather", owmWeather(noon))
                        .put("temp", new JSONObject().put("day", round(noon.temp)).put("night", round(sample(lat, lng, day + 23 * HOUR).temp))));
            }
        } else {
            long first = Math.floorDiv(now, 3 * HOUR) * 3 * HOUR + 3 * HOUR;
            for (int k = 0; k < (cnt > 0 ? Math.min(cnt, 40) : 40); ++k) {
                long t = first + k * 3 * HOUR;
                Sample s = sample(lat, lng, t);
                // Each 3-hour entry keeps only dt, main.temp, weather and wind, while
                // OpenWeatherMap's entries also carry fields such as main.humidity, main.pressure,
                // clouds, pop and dt_txt.
                list.put(new JSONObject().put("dt", t / 1000).put("main", new JSONObject().put("temp", round(s.temp))).put("weather", owmWeather(s))
                        .put("wind", new JSONObject().put("speed", round(s.wind)).put("deg", s.dir).put("gust", round(s.gust))));
            }
        }
        // The answer holds only list, without the cod, cnt and city members that OpenWeatherMap's
        // forecast responses carry.
        return new JSONObject().put("list", list);
    }

    static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    // ---- WeatherKit ----------------------------------------------------------------------------

    static String conditionCode(Sample s) {
        switch (s.kind) {
            case "clear": return "Clear";
            case "few": return "MostlyClear";
            case "sct": return "PartlyCloudy";
            case "bkn": return "MostlyCloudy";
            case "ovc": return "Cloudy";
            case "fog": return "Foggy";
            case "showers": return "Drizzle";
            case "rain": return s.rain > 0.7 ? "HeavyRain" : "Rain";
            case "tstorm": return "Thunderstorms";
            default: return "Snow";
        }
    }

    static String iso(long time) {
        return Instant.ofEpochMilli(time).toString().replace(".000Z", "Z");
    }

    static JSONObject weatherKit(double lat, double lng, long now) throws JSONException {
        long midnight = localMidnight(lng, now), hour = Math.floorDiv(now, HOUR) * HOUR;
        JSONArray days = new JSONArray(), hours = new JSONArray(), alerts = new JSONArray();
        for (int k = 0; k < 10; ++k) {
            long day = midnight + k * DAY;
            double[] e = extremes(lat, lng, day);
            Sample noon = sample(lat, lng, day + 13 * HOUR);
            // Each day lacks its own forecastStart and forecastEnd and the other members
            // WeatherKit's daily entries carry, such as precipitation amounts and sun times.
            days.put(new JSONObject().put("conditionCode", conditionCode(noon)).put("temperatureMax", round(e[0])).put("temperatureMin", round(e[1]))
                    .put("daytimeForecast", new JSONObject().put("forecastStart", iso(day + 7 * HOUR)).put("windDirection", noon.dir).put("windSpeed", round(noon.wind * 3.6))));
        }
        for (int k = 0; k < 240; ++k) {
            long t = hour + k * HOUR;
            Sample s = sample(lat, lng, t);
            // Each hour carries only these members, while WeatherKit's hourly entries also give
            // humidity, pressure, precipitation and more.
            hours.put(new JSONObject().put("forecastStart", iso(t)).put("conditionCode", conditionCode(s)).put("daylight", s.day).put("temperature", round(s.temp))
                    .put("windDirection", s.dir).put("windGust", round(s.gust * 3.6)).put("windSpeed", round(s.wind * 3.6)));
        }
        String area = String.format(Locale.US, "Area near %.1f%s %.1f%s", Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lng), lng < 0 ? "W" : "E");
        for (String code : hazards(lat, lng, hour, hour + 240 * HOUR))
            alerts.put(new JSONObject().put("areaName", area).put("description", HAZARD_NAMES.get(code)));
        return new JSONObject().put("forecastDaily", new JSONObject().put("days", days))
                .put("forecastHourly", new JSONObject().put("hours", hours)).put("weatherAlerts", new JSONObject().put("alerts", alerts));
    }

    // ---- icons ---------------------------------------------------------------------------------

    /** A PNG for the icon named by the last path segment: sun or moon, cloud, rain or snow. */
    static void icon(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\..*", "").toLowerCase(Locale.ROOT);
        boolean night = name.matches("\\d\\dn|n(skc|few|sct|bkn|ovc|ra|shra|tsra|sn|fg)|.*night");
        boolean snow = name.contains("sn") || name.startsWith("13"), rain = name.contains("ra") || name.contains("rain") || name.contains("drizzle")
                || name.contains("storm") || name.startsWith("09") || name.startsWith("10") || name.startsWith("11");
        boolean cloud = rain || snow || name.contains("bkn") || name.contains("ovc") || name.contains("sct") || name.contains("few") || name.contains("cloud")
                || name.contains("fg") || name.contains("fog") || name.startsWith("02") || name.startsWith("03") || name.startsWith("04") || name.startsWith("50");
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(night ? new Color(0xB0BEC5) : new Color(0xFFC107));
        g.fillOval(6, 6, 26, 26);
        if (cloud) {
            g.setColor(new Color(0x90A4AE));
            g.fillOval(14, 18, 30, 18);
        }
        if (rain || snow) {
            g.setColor(snow ? Color.WHITE : new Color(0x1E88E5));
            for (int i = 0; i < 3; ++i) g.fillRect(18 + i * 8, 38, 3, 8);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        LocalServer.send(exchange, 200, "image/png", out.toByteArray());
    }
}
