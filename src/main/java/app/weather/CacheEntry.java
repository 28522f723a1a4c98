package app.weather;

import java.util.Calendar;

/**
 * Cache entry for a forecast string
 */
public final class CacheEntry
{
	public final long timestamp;
	public final String body;

	public CacheEntry(String data)
	{
		body = data;
		// Creation time, checked against the five-minute expiry in ForecastRequest.fetch.
		timestamp = Calendar.getInstance().getTimeInMillis();
	}
}
