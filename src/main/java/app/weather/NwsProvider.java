package app.weather;

import android.content.Context;
import android.util.Xml;

import app.data.AppUtils;
import androidx.collection.SimpleArrayMap;

import com.google.android.gms.maps.model.LatLng;
import com.mideto.android.R;
import com.mideto.android.weather.WeatherAlert;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Forecast source backed by the National Weather Service NDFD service. It parses the returned DWML
 * XML into Forecast periods and alerts.
 */
public final class NwsProvider extends ForecastProvider
{
	public final Context context;
	public final SimpleDateFormat dateFormat;
	public XmlPullParser parser;
	public ArrayList dayStartTimes, periodStartTimes;
	public ForecastBuckets parsed;
	public ArrayList parameterSets;
	public String layoutKey;
	public final Pattern iconPattern;
	/**
	 * Shared by all instances and filled by the first constructor call. It maps a hazard code to a
	 * WeatherAlert holding a title and a description.
	 */
	public static SimpleArrayMap alertTexts;

	/**
	 * Constructor
	 *
	 * @param context application context
	 */
	public NwsProvider(Context context)
	{
		this.context = context;
		// Locale.US keeps the parsing of timestamps independent of the device locale. XXX reads the
		// ISO offsets NDFD sends, such as -04:00.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		layoutKey = "";
		iconPattern = Pattern.compile("forecast\\.weather\\.gov/images/wtf/(\\w+)\\.jpg$");
		SimpleArrayMap astCache;
		if (alertTexts == null) {
			alertTexts = new SimpleArrayMap();
			String defText = AppUtils.readTextFile(context, "alerts-nws.json", true);
			// The map is built in a local and published only at the end. If the JSON fails,
			// alertTexts ends up empty rather than half filled.
			astCache = new SimpleArrayMap();
			try {
				JSONObject json = new JSONObject(defText);
				String s;
				Iterator<String> itr = json.keys();
				JSONObject nextObj;
				while (itr.hasNext()) {
					s = itr.next();
					nextObj = json.getJSONObject(s);
					astCache.put(s, new WeatherAlert(nextObj.getString("title"), nextObj.getString("description")));
				}
			} catch (JSONException e) {
				// Entries read before the bad one are dropped too. Every hazard code then falls
				// back to the "CODE: x" placeholder in getAlerts.
				astCache.clear();
			}
			alertTexts = astCache;
		}
		// Parsing nothing leaves every list empty but non-null, so getAlerts and parseForecast
		// work before the first real parse.
		parseXml(null);
	}

	@Override
	public final Forecast parseForecast(String contents, int maxDays, boolean daily) throws ParseException
	{
		Forecast fc;
		int numItems, i, ast;
		ForecastPeriod fcp;
		Date fcastDate;
		Date detailDate;
		if (daily) {
			fc = new Forecast();
			parseXml(contents);
			// Postprocessing pads minTemps up to the length of maxTemps, so in practice the count is
			// that of the maximums, capped by maxDays.
			numItems = Math.min(Math.min(parsed.maxTemps.size(), parsed.minTemps.size()), maxDays);
			fc.alerts = getAlerts();
			for (ast = 0, i = 0; ast < numItems; ++ast) {
				// dayStartTimes hold the start times of the layout whose key ends in "-1".
				// periodStartTimes hold those whose key ends in "-3".
				fcastDate = dateFormat.parse((String) dayStartTimes.get(ast));
				do {
					detailDate = dateFormat.parse((String) periodStartTimes.get(i));
					++i;
				} while (ast >= 0 && detailDate.getTime() < fcastDate.getTime());
				fcp = new ForecastPeriod(celsius, metricWind, dayFirst);
				// i is one past the "-3" slot that starts the day.
				fcp.iconUrl = (String) parsed.iconUrls.get(i - 1);
				double high = Double.parseDouble((String) parsed.maxTemps.get(ast));
				double low = Double.parseDouble((String) parsed.minTemps.get(ast));
				fcp.highTemp = high;
				fcp.lowTemp = low;
				fcp.timeMillis = fcastDate.getTime();
				fc.periods.add(fcp);
			}
		} else {
			fc = new Forecast();
			parseXml(contents);
			numItems = periodStartTimes.size();
			// A maxDays of 0 means no cap: one period per "-3" start time.
			if (maxDays != 0) {
				numItems = Math.min(numItems, maxDays);
			}
			fc.alerts = getAlerts();
			for (i = 0; i < numItems; ++i) {
				fcastDate = dateFormat.parse((String) periodStartTimes.get(i));
				fcp = new ForecastPeriod(celsius, metricWind, dayFirst);
				fcp.iconUrl = (String) parsed.iconUrls.get(i);
				fcp.setCondition((String) parsed.conditions.get(i));
				fcp.highTemp = Float.parseFloat((String) parsed.hourlyTemps.get(i));
				fcp.lowTemp = 0d;
				fcp.timeMillis = fcastDate.getTime();
				final double speed = Double.parseDouble((String) parsed.windSpeeds.get(i));
				final double direction = Double.parseDouble((String) parsed.windDirections.get(i));
				final double gust = Double.parseDouble((String) parsed.windGusts.get(i));
				fcp.windSpeed = speed;
				fcp.windDirection = direction;
				fcp.windGust = gust;
				fc.periods.add(fcp);
			}
		}
		return fc;
	}

	/**
	 * Obtain alerts array from parsed forecast values
	 * 
	 * @return list of alerts, one for each alert code; maybe zero-length
	 */
	public final ArrayList getAlerts()
	{
		// grab alert codes
		ArrayList codes = new ArrayList();
		// parsed is the bucket of the last parameters element only, so only its hazards are
		// reported.
		for (String s : (ArrayList<String>) parsed.hazardCodes) {
			// Codes are deduplicated in first-seen order. Empty entries come from
			// hazard-conditions that have no hazard child.
			if (!s.isEmpty() && !codes.contains(s))
				codes.add(s);
		}
		ArrayList alerts = new ArrayList();
		WeatherAlert alert;
		for (Object wwa : codes) {
			if ((alert = (WeatherAlert) alertTexts.getOrDefault(wwa, null)) == null) {
				// An unknown code still yields an alert, titled by the raw code with an empty
				// description.
				alert = new WeatherAlert("CODE: " + wwa, "");
			}
			alerts.add(alert);
		}
		return alerts;
	}

	@Override
	public final String getAttribution()
	{
		return "Powered by National Weather Service";
	}

	@Override
	public final HashMap getRequestHeaders()
	{
		HashMap headers = new HashMap(4);
		headers.put("User-Agent", "Mozilla/4.0 (compatible;)");
		headers.put("Accept", "*/*");
		return headers;
	}

	@Override
	public final String buildForecastUrl(LatLng ll, int maxDays, boolean daily)
	{
		// "m" requests metric units: Celsius and m/s, as ForecastPeriod expects.
		final String units = "m";
		// maxDays and daily do not change the URL. Since ForecastTask uses the URL as its cache
		// key, both modes share one cached body for a point.
		return String.format(
			Locale.US,
			"https://graphical.weather.gov/xml/SOAP_server/ndfdXMLclient.php?" +
			"whichClient=NDFDgen&lat=%.6f&lon=%.6f&product=time-series&Unit=%s&" +
			"maxt=maxt&mint=mint&temp=temp&wx=wx&icons=icons&wspd=wspd&wdir=wdir&wwa=wwa&wgust=wgust",
			ll.latitude, ll.longitude,
			units
		);
	}

	@Override
	public final String buildMapUrl(LatLng ll)
	{
		// Longitude comes first here, rounded to 4 decimals; the data URL uses 6.
		return String.format(
			Locale.US,
			"https://forecast.weather.gov/MapClick.php?" +
			"lon=%.4f&lat=%.4f",
			ll.longitude, ll.latitude
		);
	}

	/**
	 * Perform the parsing job
	 * 
	 * @param contents .dwml file content
	 */
	public final void parseXml(String contents)
	{
		// Every call starts from fresh lists, so results never mix two documents.
		dayStartTimes = new ArrayList();
		periodStartTimes = new ArrayList();
		parsed = new ForecastBuckets();
		parameterSets = new ArrayList();
		// element path packed into tagId, 5 bits per nesting level
		int event, tagId = 0;
		boolean status = true;
		String text, tagFull;
		if (contents != null) try {
			parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(contents));
			while (status) {
				event = parser.next();
				if (event == XmlPullParser.END_DOCUMENT) {
					status = false;
				} else if (event == XmlPullParser.START_TAG) {
					tagFull = parser.getName();
					// Ids from tagToId must stay below 32. Only six levels fit before the top bits
					// shift out. Example: dwml/data/time-layout/start-valid-time = 1<<15 | 2<<10 |
					// 3<<5 | 4 = 34916.
					tagId <<= 5;
					// Unknown elements add 0, so no case matches anything beneath them.
					tagId |= tagToId(tagFull);
					text = "";
					switch (tagId) {
						case 1120686:// parameters/weather/weather-conditions
							// An empty slot is reserved per weather-conditions, so the list stays
							// aligned with the periods even when no value child fills it. With
							// several values, the last one wins.
							parsed.conditions.add(text);
							break;
						case 1120851:// parameters/hazards/hazard-conditions
							// As with the weather conditions, one slot per hazard-conditions; the hazard
							// child overwrites it.
							parsed.hazardCodes.add(text);
							break;
						case 35861962:// weather-conditions/value
							if (parsed.conditions.size() > 0)
								parsed.conditions.set(parsed.conditions.size() - 1, findAttribute("weather-type"));
							break;
						case 35867252:// hazard-conditions/hazard
							if (parsed.hazardCodes.size() > 0)
								parsed.hazardCodes.set(parsed.hazardCodes.size() - 1, findAttribute("hazardCode"));
							break;
					}
				} else if (event == XmlPullParser.TEXT) {
					switch (tagId) {
						case 34916:// time-layout/start-valid-time
							// This relies on layout-key coming before the start times of its
							// time-layout. layoutKey is a field, so it carries over between
							// parses.
							if (layoutKey.endsWith("-1"))
								dayStartTimes.add(parser.getText());
							else if (layoutKey.endsWith("-3"))
								periodStartTimes.add(parser.getText());
							break;
						case 34917:// time-layout/layout-key
							layoutKey = parser.getText();
							break;
						case 1120490:// minimum temperature value
							// An empty element produces no TEXT event and adds nothing, so these
							// lists can be shorter than the time lists.
							parsed.minTemps.add(parser.getText());
							break;
						case 1120522:// maximum temperature value
							parsed.maxTemps.add(parser.getText());
							break;
						case 1120554:// hourly temperature value
							parsed.hourlyTemps.add(parser.getText());
							break;
						case 1120620:// conditions-icon/icon-link
							text = parser.getText();
							Matcher m = iconPattern.matcher(text);
							// Only icon links matching iconPattern are rewritten through
							// R.string.url_nws; any other link is kept as given.
							if (m.find()) text = context.getString(R.string.url_nws, m.group(1));
							parsed.iconUrls.add(text);
							break;
						case 1120746:// sustained wind speed value
							parsed.windSpeeds.add(parser.getText());
							break;
						case 1120778:// gust wind speed value
							parsed.windGusts.add(parser.getText());
							break;
						case 1120810:// wind direction value
							parsed.windDirections.add(parser.getText());
							break;
					}
				} else if (event == XmlPullParser.END_TAG) {
					tagId >>= 5;
				}
			}
		} catch (XmlPullParserException | IOException e) {
			// On XML or IO failure the counted lists are emptied, so parseForecast yields no
			// periods.
			dayStartTimes.clear();
			periodStartTimes.clear();
			parsed.iconUrls.clear();
			parsed.maxTemps.clear();
			parsed.minTemps.clear();
			parsed.windSpeeds.clear();
			parsed.windGusts.clear();
			parsed.windDirections.clear();
			parsed.hazardCodes.clear();
		}
		// postprocess
		for (ForecastBuckets pset : (ArrayList<ForecastBuckets>) parameterSets) {
			// Pads each bucket so lookups by period index stay in range. With 7 max and 6 min
			// temperatures, one "-500" is appended, which formatTemperature renders as empty.
			while (pset.minTemps.size() < pset.maxTemps.size())
				pset.minTemps.add(String.valueOf(-500));
			while (pset.windSpeeds.size() < periodStartTimes.size())
				pset.windSpeeds.add(String.valueOf(0));
			while (pset.windDirections.size() < periodStartTimes.size())
				pset.windDirections.add(String.valueOf(0));
			while (pset.windGusts.size() < periodStartTimes.size())
				pset.windGusts.add(String.valueOf(0));
		}
	}
	
	/**
	 * Retrieve the value of a named attribute of the current element
	 * 
	 * @param name name of the attribute to be obtained
	 * @return value; empty string if it doesn't exist
	 */
	public final String findAttribute(String name)
	{
		for (int N = 0; N < parser.getAttributeCount(); ++N) {
			if (name.equals(parser.getAttributeName(N))) {
				return parser.getAttributeValue(N);
			}
		}
		// Callers switch on the result, so a missing attribute falls through to their default.
		return "";
	}

	/**
	 * Convert tag name to tag id
	 * 
	 * @param tagName element name
	 * @return associated elementId
	 */
	public final int tagToId(String tagName)
	{
		// A return of 0 marks the element as unrecognised. Typed elements with an unknown type
		// also get 0.
		int id = 0;
		switch (tagName) {
			case "conditions-icon"    :
				return 11;
			case "hazard"             :
				return 20;
			case "hazard-conditions"  :
				return 19;
			case "data"               :
				return 2;
			case "dwml"               :
				return 1;
			case "direction"          :
				switch (findAttribute("type")) {
					case "wind"               :
						return 17;
				}
				break;
			case "hazards"            :
				return 18;
			case "icon-link"          :
				return 12;
			case "layout-key"         :
				return 5;
			case "parameters"         :
				// Side effect: every parameters element starts a new bucket, and parsed then
				// points at the latest one.
				parsed = new ForecastBuckets();
				parameterSets.add(parsed);
				return 6;
			case "start-valid-time"   :
				return 4;
			case "temperature"        :
				switch (findAttribute("type")) {
					case "maximum"            :
						return 8;
					case "minimum"            :
						return 7;
					case "hourly"             :
						return 9;
				}
				break;
			case "time-layout"        :
				return 3;
			case "weather"            :
				return 13;
			case "weather-conditions" :
				return 14;
			case "wind-speed"         :
				switch (findAttribute("type")) {
					case "gust"               :
						return 16;
					case "sustained"          :
						return 15;
				}
				break;
			case "value"              :
				return 10;
		}
		return id;
	}
}
