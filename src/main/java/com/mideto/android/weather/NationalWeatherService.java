/*
 * Fetches and parses National Weather Service DWML XML into per-location lists of strings, then
 * turns one selected location into WeatherState and WeatherAlert entries. parseXML walks the
 * document with a pull parser, keeping the current tag path as a stack of five-bit tag codes
 * packed into one int and comparing it with precomputed PATH constants to decide where each value
 * goes. Each parameters element starts a new SinglePoint, while the time1 and time3 lists of start
 * times are shared by all points. After parsing, adjustData pads short lists; setPoint chooses the
 * location, and getDailyForecast, getHourlyForecast and getAlerts read it.
 */
package com.mideto.android.weather;

import android.util.Log;
import android.util.Xml;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NationalWeatherService {
  // Each tag maps to an N-bit code; a path packs one code per nesting level
  protected static final int N = 5;
  /**
   * L1 to L4 shift a code up by zero to three levels, that is by 0, 5, 10 and 15 bits.
   */
  protected static final int L1 = 1;
  protected static final int L2 = (L1 << N);
  protected static final int L3 = (L2 << N);
  protected static final int L4 = (L3 << N);

  /**
   * Tag codes must stay below 32 to fit in N bits; 0 is kept for tags not listed in getTagState,
   * which still take a level so end tags pop correctly.
   */
  protected static final int NWS_DWML                = 1;
  protected static final int NWS_DATA                = 2;
  protected static final int NWS_TIMELAYOUT          = 3;
  protected static final int NWS_STARTVALIDTIME      = 4;
  protected static final int NWS_LAYOUTKEY           = 5;
  protected static final int NWS_PARAMETERS          = 6;
  protected static final int NWS_TEMPERATUREMIN      = 7;
  protected static final int NWS_TEMPERATUREMAX      = 8;
  protected static final int NWS_TEMPERATURE3HR      = 9;
  protected static final int NWS_VALUE               = 10;
  protected static final int NWS_CONDITIONSICON      = 11;
  protected static final int NWS_ICONLINK            = 12;
  protected static final int NWS_WEATHER             = 13;
  protected static final int NWS_WEATHERCONDITIONS   = 14;
  protected static final int NWS_WIND                = 15;
  protected static final int NWS_GUST                = 16;
  protected static final int NWS_WDIR                = 17;
  protected static final int NWS_HAZARDS             = 18;
  protected static final int NWS_HAZARDSCONDITIONS   = 19;
  protected static final int NWS_HAZARD              = 20;

  /**
   * Worked value: dwml, data, parameters give 1*1024 | 2*32 | 6 = 1094. Paths built from
   * PATH_PARAM shift it up two or three levels, so PATH_CVAL and PATH_HZRD1 reach six levels and
   * 30 bits, the deepest paths matched.
   */
  protected static final int PATH_PARAM  = (NWS_DWML * L3) | (NWS_DATA * L2) | NWS_PARAMETERS;
  /**
   * These are time-layout children: layout-key names the layout and start-valid-time carries each
   * period start.
   */
  protected static final int PATH_TKEY   = (NWS_DWML * L4) | (NWS_DATA * L3) | (NWS_TIMELAYOUT * L2) | NWS_LAYOUTKEY;
  protected static final int PATH_TIME   = (NWS_DWML * L4) | (NWS_DATA * L3) | (NWS_TIMELAYOUT * L2) | NWS_STARTVALIDTIME;
  protected static final int PATH_TEMP1  = (PATH_PARAM * L3) | (NWS_TEMPERATUREMAX * L2) | NWS_VALUE;
  protected static final int PATH_TEMP2  = (PATH_PARAM * L3) | (NWS_TEMPERATUREMIN * L2) | NWS_VALUE;
  protected static final int PATH_TEMP0  = (PATH_PARAM * L3) | (NWS_TEMPERATURE3HR * L2) | NWS_VALUE;
  protected static final int PATH_WDIR   = (PATH_PARAM * L3) | (NWS_WDIR * L2) | NWS_VALUE;
  protected static final int PATH_WIND   = (PATH_PARAM * L3) | (NWS_WIND * L2) | NWS_VALUE;
  protected static final int PATH_GUST   = (PATH_PARAM * L3) | (NWS_GUST * L2) | NWS_VALUE;
  protected static final int PATH_HZRDS  = (PATH_PARAM * L3) | (NWS_HAZARDS * L2) | NWS_HAZARDSCONDITIONS;
  protected static final int PATH_HZRD1  = (PATH_HZRDS * L2) | NWS_HAZARD;
  protected static final int PATH_CONDS  = (PATH_PARAM * L3) | (NWS_WEATHER * L2) | NWS_WEATHERCONDITIONS;
  protected static final int PATH_CVAL   = (PATH_CONDS * L2) | NWS_VALUE;
  protected static final int PATH_ICONS  = (PATH_PARAM * L3) | (NWS_CONDITIONSICON * L2) | NWS_ICONLINK;

  /**
   * Factor from knots to miles per hour, applied in getHourlyForecast: 10 knots become about 11.51
   * mph.
   */
  protected static final float KNOTS_TO_MPH = 1.15078f;


  public static final String PROVIDER_INFO = "Powered by National Weather Service";
  public static final String TAG = "NationalWeatherService";

  /**
   * Start times of layouts whose key ends in -1 (read by daily) and -3 (read by hourly); shared by
   * every point.
   */
  protected ArrayList<String> time1;
  protected ArrayList<String> time3;
  /**
   * The point the readers use: set by each parameters tag during parsing, so it is the last block
   * after parsing, and changed later by setPoint.
   */
  protected SinglePoint point;
  protected ArrayList<SinglePoint> point_array;
  /**
   * Most recent layout-key text, kept across time-layout blocks to route later start times.
   */
  protected String layout_key;
  protected DateFormat formatter;
  /**
   * Created per parseXML call; getAttribute reads the current start tag through it.
   */
  protected XmlPullParser parser;
  /**
   * Entries of the form code#Title#Description, set by setAlertsList; null until then.
   */
  protected String[] alerts_desc;

  /**
   * The page URL takes longitude before latitude, so the arguments are passed as lng, lat.
   */
  public static String getWebPage(double lat, double lng) {
    return String.format(Locale.US,
        "http://forecast.weather.gov/MapClick.php?lon=%.4f&lat=%.4f", lng, lat);
  }

  public static String getURL() {
    // Placeholders are latitude, longitude and a unit letter.
    return "http://graphical.weather.gov/xml/SOAP_server/ndfdXMLclient.php?" +
      "whichClient=NDFDgen&lat=%.6f&lon=%.6f&product=time-series&" +
      "Unit=%s&maxt=maxt&mint=mint&temp=temp&" +
      "wx=wx&icons=icons&wspd=wspd&wdir=wdir&wwa=wwa&wgust=wgust";
  }

  /**
   * Template for a list of points with one day of data; placeholders are the encoded list and the
   * unit letter.
   */
  public static String getURL(Boolean value) {
    return "http://graphical.weather.gov/xml/SOAP_server/ndfdXMLclient.php?" +
        "whichClient=NDFDgenLatLonList&listLatLon=%s&numDays=1&product=time-series&" +
        "Unit=%s&maxt=maxt&mint=mint&temp=temp&" +
        "wx=wx&icons=icons&wspd=wspd&wdir=wdir&wwa=wwa&wgust=wgust";
  }

  /**
   * The unit letter is m for metric and e otherwise; Locale.US keeps a dot as decimal separator.
   */
  public static String getRequest(double lat, double lng, boolean metric) {
    return String.format(Locale.US, NationalWeatherService.getURL(),
                         lat, lng, (metric) ? "m" : "e");
  }

  public static String getRequest(ArrayList<LatLng> points, boolean metric) {
    String list = "";
    // The list is built only for two or more points; with zero or one the listLatLon value stays
    // empty.
    if (1 < points.size()) {
      StringBuilder builder = new StringBuilder();
      for (LatLng point : points) {
        // Each coordinate gets two decimals and pairs are separated by spaces, e.g. (40.1, -75.5)
        // and (41, -74) give "40.10,-75.50 41.00,-74.00", which URLEncoder turns into
        // 40.10%2C-75.50+41.00%2C-74.00.
        builder.append(String.format(Locale.US, " %.2f,%.2f",
                                     point.latitude, point.longitude));
      }
      try {
        // trim drops the leading space added before the first pair.
        list = URLEncoder.encode(builder.toString().trim(), "UTF-8");
      } catch (UnsupportedEncodingException ignored) {}
    }

    return String.format(Locale.US, NationalWeatherService.getURL(true),
                         list, (metric) ? "m" : "e");
  }

  /**
   * The formatter's pattern expects date, time and zone, and UTC is set as its zone; layout_key
   * starts empty, so start times seen before any layout key match neither suffix and are dropped.
   */
  public NationalWeatherService() {
    time1 = new ArrayList<>();
    time3 = new ArrayList<>();
    point = new SinglePoint();
    point_array = new ArrayList<>();
    formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    layout_key = "";
  }

  /**
   * Parsing must precede adjustData, which pads the lists parseXML filled; afterwards point is the
   * last parameters block.
   */
  public NationalWeatherService(String xml) {
    this();
    parseXML(xml);
    adjustData();
  }

  /**
   * Returns the first attribute with that name on the current start tag, or an empty string when
   * none matches, which the switches in getTagState treat as the default.
   */
  public String getAttribute(String name) {
    String value = "";

    for (int i = 0; i < parser.getAttributeCount(); i++) {
      if (name.equals(parser.getAttributeName(i))) {
        value = parser.getAttributeValue(i);
        break;
      }
    }

    return value;
  }

  /**
   * Maps a tag name to its code, with some tags split by their type attribute, e.g. temperature of
   * type hourly gives 9 while an unlisted type gives 0.
   */
  public int getTagState(String name) {
    int state = 0;

    switch (name) {
      case "dwml":
        state = NWS_DWML;
        break;
      case "data":
        state = NWS_DATA;
        break;
      case "time-layout":
        state = NWS_TIMELAYOUT;
        break;
      case "start-valid-time":
        state = NWS_STARTVALIDTIME;
        break;
      case "layout-key":
        state = NWS_LAYOUTKEY;
        break;
      case "parameters":
        // As a side effect, each parameters element opens a new SinglePoint, appended and made
        // current, so values of one location never mix with another.
        point = new SinglePoint();
        point_array.add(point);
        state = NWS_PARAMETERS;
        break;
      case "temperature":
        switch (getAttribute("type")) {
          case "maximum":
            state = NWS_TEMPERATUREMAX;
            break;
          case "minimum":
            state = NWS_TEMPERATUREMIN;
            break;
          case "hourly":
            state = NWS_TEMPERATURE3HR;
            break;
          default:
            state = 0;
        }
        break;
      case "conditions-icon":
        state = NWS_CONDITIONSICON;
        break;
      case "value":
        state = NWS_VALUE;
        break;
      case "icon-link":
        state = NWS_ICONLINK;
        break;
      case "weather":
        state = NWS_WEATHER;
        break;
      case "weather-conditions":
        state = NWS_WEATHERCONDITIONS;
        break;
      case "wind-speed":
        switch (getAttribute("type")) {
          case "sustained":
            state = NWS_WIND;
            break;
          case "gust":
            state = NWS_GUST;
            break;
          default:
            state = 0;
        }
        break;
      case "direction":
        switch (getAttribute("type")) {
          case "wind":
            state = NWS_WDIR;
            break;
          default:
            state = 0;
        }
        break;
      case "hazards":
        state = NWS_HAZARDS;
        break;
      case "hazard-conditions":
        state = NWS_HAZARDSCONDITIONS;
        break;
      case "hazard":
        state = NWS_HAZARD;
        break;
      default:
        state = 0;
    }

    return state;
  }

  public boolean parseXML(String url_content) {
    Boolean traversing = true;

    try {
      int state;
      state = 0;

      // Set XMLPullParser to ignore name spaces and read string
      parser = Xml.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      parser.setInput(new StringReader(url_content));

      // Walk the document, tracking the current tag path in state
      while (traversing) {
        // Skip to next section of XML
        switch (parser.next()) {
          case XmlPullParser.START_TAG:
            // Pushes this tag's code as a new level.
            state = (state << N) | getTagState(parser.getName());

            // Conditions and hazards use a placeholder scheme: the parent tag appends "" and a
            // child tag, if present, overwrites that last slot with its attribute, so an entry
            // with no child stays empty and several children leave only the last.
            switch (state) {
              case PATH_CVAL:
                if (point.conds.size() > 0)
                  point.conds.set(point.conds.size()-1, getAttribute("weather-type"));
                break;
              case PATH_CONDS:
                point.conds.add("");
                break;
              case PATH_HZRD1:
                if (point.hzrd.size() > 0)
                  point.hzrd.set(point.hzrd.size()-1, getAttribute("hazardCode"));
                break;
              case PATH_HZRDS:
                point.hzrd.add("");
                break;
            }
            break;

          case XmlPullParser.END_TAG:
            // Popping drops the lowest code; unknown tags pushed a 0 and are popped the same way,
            // keeping the depth right.
            state = (state >> N);
            break;

          case XmlPullParser.TEXT:
            switch (state) {
              // Routes a start time by the key seen last: a key ending in -1 goes to time1, one
              // ending in -3 to time3, and any other is dropped. This relies on layout-key coming
              // before the start times in each time-layout.
              case PATH_TIME:
                if (layout_key.endsWith("-1"))
                  time1.add(parser.getText());
                else if (layout_key.endsWith("-3"))
                  time3.add(parser.getText());
                break;
              case PATH_TEMP1:
                // Values are kept as text and parsed to numbers only when forecasts are built.
                point.temp1.add(parser.getText());
                break;
              case PATH_TEMP2:
                point.temp2.add(parser.getText());
                break;
              case PATH_TEMP0:
                point.temp0.add(parser.getText());
                break;
              case PATH_WDIR:
                point.wdir.add(parser.getText());
                break;
              case PATH_WIND:
                point.wind.add(parser.getText());
                break;
              case PATH_GUST:
                point.gust.add(parser.getText());
                break;
              case PATH_TKEY:
                layout_key = parser.getText();
                break;
              case PATH_ICONS:
                point.icons.add(parser.getText());
                break;
            }
            break;

          case XmlPullParser.END_DOCUMENT:
            traversing  = false;
            Log.d(TAG, "The End!");
            break;
        }
      }

    } catch (XmlPullParserException|IOException e) {
      // Clears the shared times and the current point only; earlier points stay in point_array.
      Log.d(TAG, "XML Parsing Exception: " + e.getMessage());
      time1.clear();
      time3.clear();
      point.clear();
      return false;
    }

    return true;
  }

  /**
   * Must run after parseXML. Example: with 20 time3 entries and 18 wind values, two "0" strings
   * are appended so hourly indexing up to 19 stays in range.
   */
  public void adjustData() {
    // Pad missing low temperature values
    for (SinglePoint item : point_array) {
      while (item.temp2.size() < item.temp1.size()) {
        // TEMPERATURE_UNKNOWN stands in for a missing low, keeping temp2 as long as temp1.
        item.temp2.add(String.valueOf(WeatherState.TEMPERATURE_UNKNOWN));
      }
    }

    // Fix wind for N/A values at the end of list
    for (SinglePoint item : point_array) {
      while (item.wind.size() < time3.size()) {
        item.wind.add(String.valueOf(0));
      }
      while (item.wdir.size() < time3.size()) {
        item.wdir.add(String.valueOf(0));
      }
      while (item.gust.size() < time3.size()) {
        item.gust.add(String.valueOf(0));
      }
    }
  }

  public void getDailyForecast(int days, boolean metric,
                               List<WeatherState> forecast, List<WeatherAlert> alerts) {
    // The day count is the shorter of the current point's highs and lows, then capped by days.
    int items = Math.min(point.temp1.size(), point.temp2.size());

    days = Math.min(items, days);
    try {
      // Alerts are appended first, so they remain even if the loop below stops early.
      getAlerts(alerts);
      WeatherState fcast;
      Date t1, t3;
      int x = 0;
      for (int i = 0; i < days; i++) {
        t1 = formatter.parse(time1.get(i));
        // x persists across days, so time3 is scanned once: it advances to the first 3-hour time
        // not before the day's start, and that entry's icon is used. E.g. a start of 12:00 with
        // time3 at 06:00, 09:00, 12:00 stops at x=3, using icon index 2.
        do {
          t3 = formatter.parse(time3.get(x++));
        } while ((0 <= i) && (t3.getTime() < t1.getTime()));

        fcast = new WeatherState(metric,
            "",
            point.icons.get(x - 1),
            t1.getTime(),
            Float.parseFloat(point.temp1.get(i)),
            Float.parseFloat(point.temp2.get(i)));
        forecast.add(fcast);
      }
    } catch (IndexOutOfBoundsException|NumberFormatException|ParseException e) {
      // A short list or bad number ends the loop and keeps the days already added; the sizes are
      // logged to show which list was short.
      Log.d(TAG, "Exception: " + e.getMessage());
      Log.d(TAG, "  -> time1 = " + time1.size());
      Log.d(TAG, "  -> time3 = " + time3.size());
      Log.d(TAG, "  -> icons = " + point.icons.size());
      Log.d(TAG, "  -> temp1 = " + point.temp1.size());
      Log.d(TAG, "  -> temp2 = " + point.temp2.size());
    }
  }

  public void getHourlyForecast(int items, boolean metric,
                                List<WeatherState> forecast, List<WeatherAlert> alerts) {
    // Return with maximum forecast items requested
    if (items == 0) {
      items = time3.size();
    } else {
      items = Math.min(time3.size(), items);
    }
    try {
      getAlerts(alerts);
      WeatherState fcast;
      Date t3;
      // Each index i reads the same position in conds, icons, temp0, wind, wdir and gust, which is
      // why adjustData pads wind, wdir and gust to the length of time3.
      for (int i = 0; i < items; i++) {
        t3 = formatter.parse(time3.get(i));

        // Non-metric wind and gust are scaled from knots to mph.
        fcast = new WeatherState(metric, point.conds.get(i),
            point.icons.get(i), t3.getTime(),
            Float.parseFloat(point.temp0.get(i)), 0,
            Float.parseFloat(point.wind.get(i)) * ((metric) ? 1 : KNOTS_TO_MPH),
            Float.parseFloat(point.wdir.get(i)),
            Float.parseFloat(point.gust.get(i)) * ((metric) ? 1 : KNOTS_TO_MPH));
        forecast.add(fcast);
      }
    } catch (IndexOutOfBoundsException|NumberFormatException|ParseException e) {
      // As in the daily case, a short list stops the loop and keeps earlier entries.
      Log.d(TAG, "Exception: " + e.getMessage());
      Log.d(TAG, "  -> conds = " + point.conds.size());
      Log.d(TAG, "  -> icons = " + point.icons.size());
      Log.d(TAG, "  -> temp0 = " + point.temp0.size());
      Log.d(TAG, "  -> wind  = " + point.wind.size());
      Log.d(TAG, "  -> wdir  = " + point.wdir.size());
      Log.d(TAG, "  -> gust  = " + point.gust.size());
    }
  }

  /**
   * Collects the distinct non-empty hazard codes of the current point in first-seen order, e.g.
   * "", "X1", "X1" yields one alert.
   */
  public void getAlerts(List<WeatherAlert> alerts) {
    List<String> code_list = new ArrayList<>();
    for (String hazard : point.hzrd) {
      if (!hazard.isEmpty() && !code_list.contains(hazard)) {
        code_list.add(hazard);
      }
    }

    for (String hazard : code_list) {
      // Default when no description matches: a title of CODE: plus the code, with an empty
      // description.
      WeatherAlert alert = new WeatherAlert("CODE: " + hazard, "");

      if (alerts_desc != null) {
        for (String desc : alerts_desc) {
          // The first entry that begins with the code wins; its second and third #-separated
          // fields become title and description.
          if (desc.startsWith(hazard)) {
            // code#Title#Description
            String[] desc_array = desc.split("#");
            alert = new WeatherAlert(desc_array[1], desc_array[2]);
            break;
          }
        }
      }

      alerts.add(alert);
    }
  }

  /**
   * Keeps the array itself; passing null turns off description lookup.
   */
  public void setAlertsList(String[] desc) {
    alerts_desc = desc;
  }

  /**
   * Chooses which parsed location the readers use; an out-of-range n leaves the current point
   * unchanged and returns false. time1 and time3 stay shared.
   */
  public boolean setPoint(int n) {
    Log.d(TAG, "POINTS= " + point_array.size());
    boolean state = false;
    try {
      point = point_array.get(n);
      state = true;
    } catch (IndexOutOfBoundsException ignored) {}
    return state;
  }

  /////////////////////////////////////////////////////////////////////////////

  private class SinglePoint {
    /**
     * Parallel lists for one parameters block. temp1 and temp2 are read at time1 indexes; conds,
     * icons, temp0, wind, gust and wdir are read at time3 indexes.
     */
    public ArrayList<String> icons;
    public ArrayList<String> conds;
    public ArrayList<String> temp0;
    public ArrayList<String> temp1;
    public ArrayList<String> temp2;
    public ArrayList<String> wind;
    public ArrayList<String> gust;
    public ArrayList<String> wdir;
    /**
     * One slot per hazard-conditions element, holding its hazardCode or "" when it has none; not
     * aligned with any time list.
     */
    public ArrayList<String> hzrd;

    public SinglePoint() {
      icons = new ArrayList<>();
      conds = new ArrayList<>();
      temp0 = new ArrayList<>();
      temp1 = new ArrayList<>();
      temp2 = new ArrayList<>();
      wind = new ArrayList<>();
      gust = new ArrayList<>();
      wdir = new ArrayList<>();
      hzrd = new ArrayList<>();
    }

    /**
     * Empties every list; parseXML calls it on the current point when parsing fails.
     */
    public void clear() {
      icons.clear();
      conds.clear();
      temp0.clear();
      temp1.clear();
      temp2.clear();
      wind.clear();
      gust.clear();
      wdir.clear();
      hzrd.clear();
    }
  }


}
