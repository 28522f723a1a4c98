package app.weather;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Template for classes providing forecast data
 */
public abstract class ForecastProvider
{
	public int sourceId;
	public String apiKey;
	public boolean celsius;
	public boolean metricWind;
	public boolean dayFirst;

	public ForecastProvider()
	{
		sourceId = -1;
		apiKey = null;
		celsius = true;
		metricWind = true;
		dayFirst = true;
	}
	
	public int getAttributionIcon()
    {
		return 0;
    }

	/**
	 * provide name string for sponsor logo
	 *
	 * @return text attribute
	 */
    public abstract String getAttribution();

	/**
	 * return additional HTTP headers that the provider wants sent
	 *
	 */
	public abstract HashMap getRequestHeaders();

	/**
	 * Build URL of site that provides raw forecast data
	 * 
	 * @param ll location coordinates of the park
	 * @param maxPeriods how many forecast items do we want?
	 * @param daily do we want daily data?
	 * @return URL to be fetched
	 */
	public abstract String buildForecastUrl(LatLng ll, int maxPeriods, boolean daily);

	/**
	 * Parse string returned by remote forecast provider
	 * 
	 * @param raw response from provider
	 * @param maxPeriods how many forecast items do we want?
	 * @param daily do we want daily data?
	 * @return decode result
	 */
	public abstract Forecast parseForecast(String raw, int maxPeriods, boolean daily) throws ParseException, JSONException;

	/**
	 * Build URL for a supplemental forecast display
	 * 
	 * @param ll coordinates of the park
	 * @return URL of the forecast page
	 */
	public abstract String buildMapUrl(LatLng ll);
}
