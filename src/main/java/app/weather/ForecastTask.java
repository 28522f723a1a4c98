package app.weather;

import app.common.HttpHelper;
import app.images.HttpTask;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.Iterator;

/**
 * AsyncTask handler for accessing provider of forecast
 */
public final class ForecastTask extends HttpTask
{
	public final String url;
	public final ForecastProvider provider;
	public final ForecastRequest request;
	public String cachedBody;

	/**
	 * Constructor
	 * 
	 * @param request Object associated with holder of task's lifecycle
	 * @param provider Source of forecast data
	 * @param allowCache do we want to save or fetch from cache?
	 */
	public ForecastTask(final ForecastRequest request, final ForecastProvider provider, boolean allowCache)
	{
		super();
		this.request = request;
		this.provider = provider;
		final LatLng ll = request.location;
		// A positive periodCount selects daily mode. The URL doubles as the cache key.
		url = provider.buildForecastUrl(ll, request.periodCount, request.periodCount > 0);
		String body = null;
		if (allowCache) {
			// The cache is read once, at construction. A later fetch makes a new task.
			final CacheEntry entry = (CacheEntry) ForecastRequest.cache.getOrDefault(url, null);
			if (entry != null) body = entry.body;
		}
		cachedBody = body;
	}

	/**
	 * Fetch forecast data for given location from provider
	 * 
	 * @param params not used
	 * @return not used
	 */
	@Override
	public final Object doInBackground(Object[] params)
	{
		// Marks the old forecast object as loading. On success request.forecast is replaced.
		request.forecast.state = 1; // loading
		request.forecast.status = null;
		request.forecast.message = null;
		String body = cachedBody;
		if (body == null) {
			body = HttpHelper.sendRequest(url, provider.getRequestHeaders(), null, null, "GET");
			cachedBody = body;
		}
		if (body == null) {
			request.forecast.state = 2; // no data
			request.forecast.status = null;
			request.forecast.message = null;
		} else try {
			final Forecast fc = provider.parseForecast(
				body, 
				request.periodCount, request.periodCount > 0
			);
			request.forecast = fc;
			int timeZone;
			if (request.timezone == 0) {
				// A timezone of 0 means the device's raw offset, without daylight saving.
				timeZone = Calendar.getInstance().getTimeZone().getRawOffset();
			} else {
				// Hours to milliseconds. Example: timezone -5 with daylight 1 gives -4 h =
				// -14,400,000 ms.
				timeZone = (request.timezone + request.daylight) * (60 * 60 * 1000);
			}
			for (Iterator itr = fc.periods.iterator(); itr.hasNext();)
				((ForecastPeriod) itr.next()).timeMillis += timeZone;
			fc.assignDayIndices();
			fc.attribution = provider.getAttribution();
			fc.attributionIcon = provider.getAttributionIcon();
			fc.state = 0;
			fc.status = "OK";
			fc.message = null;
			// A parse that yields nothing counts as invalid rather than OK.
			if (fc.periods.size() == 0) {
				fc.state = 3; // invalid
				fc.status = null;
				fc.message = null;
			}
		} catch (Exception e) {
			request.forecast.state = 3; // invalid
			request.forecast.status = null;
			request.forecast.message = null;
		}
		return null;
	}
	
	/**
	 * Pass forecast data back to caller
	 * 
	 * @param result not used
	 */
	@Override
	public final void onPostExecute(Object result)
	{
		// Re-putting a body that came from the cache renews its timestamp, and with it the
		// five-minute lifetime.
		if (request.forecast.isOk()) ForecastRequest.cache.put(url, new CacheEntry(cachedBody));
		final ForecastListener listener = request.listener;
		if (listener != null) listener.onForecast(request.forecast);
	}
}
