package app.weather;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Provider-independent DTO containing weather forecast data
 * for one day, or one hour, or some other arbitrary time slot.
 */
public final class ForecastPeriod
{
	public int dayIndex;      // index within the day, not array
	public String iconUrl;
	public String condition;
	public double highTemp;  // degrees C
	public double lowTemp;   // degrees C
	public long timeMillis; // start time as milliseconds
	public double windSpeed; // m/s
	public double windDirection;
	public double windGust;
	public final boolean celsius,metricWind, dayFirst;
	public static final String compassPoints[] = {"N","NE","E","SE","S","SW","W","NW"};

	public ForecastPeriod(boolean celsius, boolean metricWind, boolean dayFirst)
	{
		this.celsius = celsius;
		this.metricWind = metricWind;
		this.dayFirst = dayFirst;
		condition = null;
		iconUrl = null;
		timeMillis = 0;
		highTemp = 0.0;
		lowTemp = 0.0;
		windSpeed = 0.0;
		windDirection = 0.0;
		windGust = 0.0;
		dayIndex = 0;
	}

	/**
	 * Format start date as day and month plus weekday name
	 *
	 * @return two-line date text
	 */
	public final String formatDate()
	{
		// UTC is used because timeMillis already includes the local offset.
		final SimpleDateFormat df = new SimpleDateFormat((dayFirst) ? "d MMM\nEEEE" : "MMM d\nEEEE", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(new Date(timeMillis));
	}

	/**
	 * Get wind speed text
	 *
	 * @param speed numeric value
	 * @return text representation, i.e. speed + unit letters
	 */
	public final String formatWind(double speed)
	{
		// 1 m/s is about 2.237 mph, so 10 m/s shows as "22 mph".
		final double wind = (metricWind) ? speed : (speed * 2.2369399070739746);
		return new StringBuilder().append(Math.round(wind)).append((metricWind) ? " m/s" : " mph").toString();
	}

	/**
	 * Render a temperature value into appropriate text, with ° appended
	 *
	 * @param temp value of temperature to render
	 * @return string
	 */
	public final String formatTemperature(double temp)
	{
		// Non-Celsius converts from stored Celsius: 20 becomes 68.
		final int T = (int) Math.round((celsius) ? temp : ((1.8 * temp) + 32.0));
		// -500 is the placeholder for a missing value and renders as empty. Values of 100 or more
		// drop the degree sign, likely to save width.
		return temp == -500 ? "" : T < 100 ? T + "°" : String.valueOf(T);
	}

	/**
	 * Create text representation of week day
	 *
	 * @return abbreviated day name
	 */
	public final String formatWeekday()
	{
		final SimpleDateFormat df = new SimpleDateFormat("EEE", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(new Date(timeMillis));
	}

	/**
	 * deliver current condition value after string cleanup
	 * 
	 * @param cond raw text
	 */
	public final void setCondition(String cond)
	{
		// Splits camelCase before lowercasing: "freezingRain" becomes "freezing rain". cond must
		// not be null.
		condition = cond.replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2").toLowerCase();
		if ("thunderstorms".equals(condition)) condition = "thunder storms";
	}

	/**
	 * Parse date string into milliseconds
	 * 
	 * @param millis string value of time in XML format
	 */
	public final void setTimeMillis(String millis)
	{
		Date date;
		try {
			// 'Z' is a literal, so only UTC strings ending in Z parse. Any other string sets
			// timeMillis to 0.
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			date = sdf.parse(millis);
		} catch (ParseException e) {
			date = null;
		}
		this.timeMillis = (date != null) ? date.getTime() : 0;
	}
}
