/*
 * Holds one parsed forecast: its periods, alerts, attribution and state messages. ForecastTask
 * shifts each period's time by the local offset before calling assignDayIndices, so the UTC
 * calendar there reads local days.
 */
package app.weather;

import app.api.model.BaseResponse;

import com.mideto.android.weather.WeatherAlert;

import com.mideto.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Output contents of a weather service location forecast
 */
public final class Forecast extends BaseResponse
{
	public final ArrayList<ForecastPeriod> periods;
	public ArrayList<WeatherAlert> alerts;
    public String attribution;
	public int attributionIcon;

	public Forecast()
	{
		super();
		// Ordered like the state codes ForecastTask sets: 0 ok, 1 loading, 2 no data, 3 invalid.
		messageResIds = new int[] {
			R.string.space,
			R.string.weather_loading,
			R.string.weather_no_data,
			R.string.weather_invalid
		};
		periods = new ArrayList<>();
		alerts = new ArrayList<>();
        attribution = null;
		attributionIcon = 0;
	}

	/**
	 * Set array indices, relative to start of day
	 */
	public final void assignDayIndices()
	{
		int weekday, lastDay = 0, counter = 0;
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(timeZone);
		for (final Object obj : periods) {
			final ForecastPeriod fpd = (ForecastPeriod) obj;
			cal.setTimeInMillis(fpd.timeMillis);
			weekday = cal.get(Calendar.DAY_OF_WEEK);
			// lastDay starts at 0, outside DAY_OF_WEEK's 1 to 7, so the first period gets 0; Mon
			// 06:00, Mon 12:00, Tue 00:00 yield 0, 1, 0.
			if (weekday != lastDay) counter = 0;
			else ++counter;
			fpd.dayIndex = counter;
			lastDay = weekday;
		}
	}
}
