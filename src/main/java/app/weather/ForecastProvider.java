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
	public String lastError;
	public boolean hasHourlyData;
	public boolean hasWind;
	public boolean hasTemperature;

	public ForecastProvider()
	{
		sourceId = -1;
		lastError = null;
		hasHourlyData = true;
		hasWind = true;
		hasTemperature = true;
	}
	
	public int getSourceId()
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
	 * @param isHourly do we want hourly data?
	 * @return URL to be fetched
	 */
	public abstract String buildForecastUrl(LatLng ll, int maxPeriods, boolean isHourly);

	/**
	 * Parse string returned by remote forecast provider
	 * 
	 * @param raw response from provider
	 * @param maxPeriods how many forecast items do we want?
	 * @param isHourly do we want hourly data?
	 * @return decode result
	 */
	public abstract Forecast parseForecast(String raw, int maxPeriods, boolean isHourly) throws ParseException, JSONException;

	/**
	 * Build URL for a supplemental forecast display
	 * 
	 * @param ll coordinates of the park
	 * @return URL of the forecast page
	 */
	public abstract String buildMapUrl(LatLng ll);
}
