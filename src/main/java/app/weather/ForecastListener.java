package app.weather;

/**
 * called by ForecastTask when remote data has been obtained
 */
public interface ForecastListener
{
	/**
	 * Also called after failures; fc's state says which outcome occurred.
	 */
	void onForecast(Forecast fc);
}
