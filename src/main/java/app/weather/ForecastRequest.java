package app.weather;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.common.HttpHelper;
import app.images.HttpTask;
import androidx.collection.SimpleArrayMap;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;

/**
 * Holder of forecast request and response attributes
 */
public final class ForecastRequest extends HttpHelper implements Parcelable
{
	/**
	 * Static, so all requests share it, keyed by forecast URL.
	 */
	public static final SimpleArrayMap cache = new SimpleArrayMap();
	public LatLng location; // coordinates of park
	public int timezone;    // timezone offset, hours
	public int daylight;    // daylight-saving offset, hours
	/**
	 * Values above 0 select daily mode in ForecastTask.
	 */
	public int periodCount; // how many forecasts should we fetch?
	public Forecast forecast = new Forecast();
	public ForecastListener listener;
	public ForecastProvider provider;
	public ForecastTask task;

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Writes object contents into Parcel buffer for retrieval in another lifecycle
	 * 
	 * @param dest Buffer to hold Parcelable data
	 * @param flags Additional specifications about how the object should be written
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		final Bundle bundle = new Bundle();
		// Only location and the two offsets survive a parcel round trip. The forecast, listener,
		// provider and periodCount do not.
		bundle.putParcelable("location", location);
		bundle.putInt("timezone", timezone);
		bundle.putInt("daylight", daylight);
		dest.writeBundle(bundle);
	}

	public static final Parcelable.Creator<ForecastRequest> CREATOR = new ParcelCreator(0);

	public ForecastRequest() {}

	public ForecastRequest(LatLng location)
	{
		this();
		this.location = location;
	}

	/**
	 * Fetch forecast data for given location from provider
	 * 
	 * @param enableCache Do we want to store or look for cache
	 */
	public final void fetch(final boolean enableCache)
	{
		// Cancels any running task first, so at most one task per request is active.
		if (task != null && !task.isCancelled()) task.cancel();
		// drop cache entries older than five minutes
		final long time = Calendar.getInstance().getTimeInMillis(), wait = 5 * (60 * 1000);
		CacheEntry cacheData;
		// Walks backwards so removeAt never shifts an entry that has not been visited yet.
		for (int i = cache.size(); --i >= 0;) {
			cacheData = (CacheEntry) cache.valueAt(i);
			// Example: an entry five minutes and one millisecond old is dropped.
			if (cacheData.timestamp + wait < time) {
				cache.removeAt(i);
			}
		}
		// provider must be set before this, since the task builds its URL from it.
		task = new ForecastTask(this, provider, enableCache);
		task.executeOnExecutor(HttpTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
}
