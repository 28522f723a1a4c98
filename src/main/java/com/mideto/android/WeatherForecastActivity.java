/*
 * Shows a scrolling forecast for a ForecastRequest that arrives through the intent built by
 * newIntent, or from saved state after recreation. onCreate attaches a provider built from
 * settings, registers this activity as the listener, and starts a fetch. Each onForecast result
 * replaces the list rows and stops the refresh spinner. The menu opens a map page, refreshes, or
 * switches the forecast source. Switching rebuilds the provider and fetches again.
 */
package com.mideto.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.auth.SettingsStore;

import app.images.ImageFetcher;

import app.weather.Forecast;
import com.mideto.android.weather.WeatherAlert;
import app.weather.ForecastListener;
import app.weather.ForecastPeriod;
import app.weather.ForecastRequest;

import app.content.ForecastAdapter;
import app.content.ForecastRow;

import app.data.AppUtils;

public class WeatherForecastActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, ForecastListener
{
	/**
	 * One key used by newIntent, onCreate and onSaveInstanceState, so a restored request is read
	 * the same way as one passed at launch.
	 */
	private final static String BUNDLE_EXTRA_ID = "weather";

	public final WeatherForecastActivity activity = this;
	public ForecastAdapter adapter;
	public ImageFetcher imageLoader;
	public SettingsStore settings;

	public ForecastRequest weather;
	public SwipeRefreshLayout swipeRefresh;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_forecast_activity);
		Context context = getBaseContext();

		imageLoader = AppUtils.getImageLoader(activity);
		settings = AppUtils.getSettingsStore(activity);
		Bundle extras = getIntent().getExtras();
		Bundle state = (savedInstanceState == null) ? extras : savedInstanceState;

		swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.weather_forecast_swipe_refresh);
		swipeRefresh.setOnRefreshListener(this);

		int screenWidth = AppUtils.getScreenWidthDp(activity, false, false);
		adapter = new ForecastAdapter(context, imageLoader, 20.0F);
		// Rows use the wide layout on screens wider than 440 dp.
		adapter.wide = (screenWidth > 440);
		adapter.compact = false;
		// A single loading row is shown until the first onForecast replaces the list.
		adapter.items.add(new ForecastRow(R.layout.weather_forecast_status, getString(R.string.weather_loading)));

		RecyclerView list = (RecyclerView)findViewById(R.id.weather_forecast_recycler);
		list.setRecycledViewPool(ForecastAdapter.sharedPool);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter);

		// Saved state takes precedence over the launch extras, but title and subtitle always come
		// from the extras. The provider and listener are set on every creation from current
		// settings before fetching.
		weather = (ForecastRequest)state.getParcelable(BUNDLE_EXTRA_ID);
		weather.provider = settings.createWeatherProvider();
		weather.listener = this;
		weather.fetch(true);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(extras.getString("title"));
			actionBar.setSubtitle(extras.getString("subtitle"));
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.weather_menu, menu);
		return true;
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu)
	{
		// The map item is visible only when the current provider can build a URL for the location.
		menu.findItem(R.id.weather_menu_web_page).setVisible(weather.provider.buildMapUrl(weather.location) != null);

		// source values: 0 NWS, 1 OpenWeatherMap, 2 AWK
		switch (settings.provider.getSelectedValue())
		{
			case 1:
				menu.findItem(R.id.weather_menu_owm).setChecked(true);
				break;

			case 2:
				menu.findItem(R.id.weather_menu_awk).setChecked(true);
				break;

			default:
				menu.findItem(R.id.weather_menu_nws).setChecked(true);
				break;
		}

		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;

			case R.id.weather_menu_web_page:
			{
				String link = weather.provider.buildMapUrl(weather.location);

				if (link != null)
				{
					Intent intent = WebpageActivity.createIntent(this, getString(R.string.weather), link);
					startActivity(intent);
				}

				break;
			}

			// Manual refresh and swipe both call fetch(false), while creation and source changes
			// call fetch(true). The spinner is cleared in onForecast.
			case R.id.weather_menu_refresh:
				swipeRefresh.setRefreshing(true);
				weather.fetch(false);
				break;

			case R.id.weather_menu_nws:
				selectSource(0);
				item.setChecked(true);
				break;

			case R.id.weather_menu_awk:
				selectSource(2);
				item.setChecked(true);
				break;

			case R.id.weather_menu_owm:
				selectSource(1);
				item.setChecked(true);
				break;
		}

		// Handled items still fall through, so the superclass result is what is returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the choice, replaces the provider on the same request, and refetches with the spinner
	 * showing. The value matches the switch in onPrepareOptionsMenu, so the checked item survives
	 * menu rebuilds.
	 */
	public final void selectSource(int provider)
	{
		swipeRefresh.setRefreshing(true);
		settings.provider.setSelectedValue(provider);
		weather.provider = settings.createWeatherProvider();
		weather.fetch(true);
	}

	@Override
	public final void onBackPressed()
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public final void onRefresh()
	{
		weather.fetch(false);
	}

	public static Intent newIntent(Context context, String location, ForecastRequest forecast)
	{
		Intent intent = new Intent(context, WeatherForecastActivity.class);
		Bundle extras = new Bundle();

		extras.putString("title", context.getString(R.string.weather_forecast));
		extras.putString("subtitle", location);
		extras.putParcelable(BUNDLE_EXTRA_ID, forecast);
		intent.putExtras(extras);
		return intent;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState)
	{
		outState.putParcelable(BUNDLE_EXTRA_ID, weather);
		super.onSaveInstanceState(outState);
	}

	@Override
	public final void onForecast(Forecast response)
	{
		// A success lists all periods, then all alerts, then one attribution note if present. A
		// failure leaves a single status row.
		adapter.items.clear();

		if (response.isOk())
		{
			for (ForecastPeriod period : response.periods)
				adapter.items.add(new ForecastRow(R.layout.weather_forecast_hour, period));

			for (WeatherAlert alert : response.alerts)
				adapter.items.add(new ForecastRow(R.layout.weather_forecast_alert, alert));

			if (response.attribution != null)
				adapter.items.add(new ForecastRow(R.layout.weather_forecast_note, response));
		}

		else
		{
			// response.state must be a valid index into messageResIds.
			String status = adapter.context.getString(response.messageResIds[response.state]);
			adapter.items.add(new ForecastRow(R.layout.weather_forecast_status, status));
		}

		adapter.notifyDataSetChanged();
		swipeRefresh.setRefreshing(false);
	}
}
