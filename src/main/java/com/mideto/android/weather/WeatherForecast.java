/*
 * Fetches a weather forecast for one location from one of three providers, parses it into
 * WeatherState entries and draws them as a row of day cells, an alert banner and a provider credit
 * inside a LinearLayout supplied by the caller. A small state machine in setState drives the flow.
 * run resumes from the current state, and INITIAL or REQUEST shows a loading message and launches
 * AsyncWeatherTask. That task downloads the body in the background, stores it when it finishes and
 * then either renders it (LOADED) or only marks it loaded (READY). Only the raw response and the
 * state survive parcelling, so a restored instance can redraw without a new download once its
 * settings are set again.
 */
package com.mideto.android.weather;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.mideto.android.R;
import com.mideto.android.common.Common;
import com.mideto.android.util.AsyncTask;
import com.mideto.android.util.ImageFetcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WeatherForecast implements Parcelable {

    /**
     * Asked once a download finishes and was not cancelled; returning true renders the result
     * straight away, while returning false keeps it stored and marked loaded so that a later run
     * draws it.
     */
    public interface onWeatherForecastListener {
        public boolean onPostExecute();
    }

    protected static final String TAG = "WeatherForecast";

    public static final int WEATHER_PROVIDER_NWS = 0;
    public static final int WEATHER_PROVIDER_OWM = 1;
    public static final int WEATHER_PROVIDER_FIO = 2;

    /**
     * setState stores only INITIAL, LOADING, FAILURE, INVALID and LOADED in state; REQUEST asks
     * for a fresh fetch, and READY is turned into LOADED without drawing.
     */
    protected static final int FORECAST_STATE_INITIAL = 0;
    protected static final int FORECAST_STATE_REQUEST = 1;
    protected static final int FORECAST_STATE_LOADING = 2;
    protected static final int FORECAST_STATE_FAILURE = 3;
    protected static final int FORECAST_STATE_INVALID = 4;
    protected static final int FORECAST_STATE_LOADED = 5;
    protected static final int FORECAST_STATE_READY = 6;

    protected boolean metric = false;
    protected boolean glance = true;
    protected int provider = WEATHER_PROVIDER_NWS;
    protected String apikey = null;
    /**
     * Number of forecast entries requested from the parsers for every provider; it is also the
     * initial capacity of the list built in setState.
     */
    protected int items = 3;
    /**
     * Current step of the flow; run resumes from it, so an instance set to LOADED by setProvider
     * or by a parcel renders its stored response without fetching.
     */
    protected int state = FORECAST_STATE_INITIAL;
    /**
     * Hour offsets used by adjustTimeWithTimeZone; a timezone of 0 makes it fall back to the
     * device zone instead.
     */
    protected int timezone = 0;
    protected int daylight = 0;
    protected double lat;
    protected double lng;
    /**
     * Raw body of the last successful request, or null when there is none or the request failed.
     */
    protected String response = null;
    protected String copyright;

    protected Context context;
    protected LinearLayout layout;
    protected ImageFetcher mImageFetcher;
    /**
     * Read by WeatherForecastDetailed to decide whether the wind column fits.
     */
    protected double width = 0;
    protected AsyncWeatherTask asyncTask;
    protected onWeatherForecastListener callback;

    /**
     * Keeps the listener, then re-enters setState with the current state; setUserInterface must
     * have been called first, because the loading, failure and invalid steps read strings from the
     * context it sets.
     */
    public void run(onWeatherForecastListener callback) {
        this.callback = callback;
        setState(state);
    }

    public int getProvider() {
        return provider;
    }

    public String getResponse() {
        return response;
    }

    public void setAPIKey(String apikey) {
        this.apikey = apikey;
    }

    public void setTimeZone(int timezone, int daylight) {
        this.timezone = timezone;
        this.daylight = daylight;
    }

    //--- Data ---------------------------------------------
    public void setProvider(int provider, String response) {
        // A non-null response is taken only for NWS and FIO: it becomes the stored body and the
        // state jumps to LOADED, so the next run parses it instead of fetching. For OWM, or with a
        // null response, only the provider changes.
        this.provider = provider;
        if (response == null)
            return;

        if (provider == WEATHER_PROVIDER_NWS || provider == WEATHER_PROVIDER_FIO) {
            this.response = response;
            state = FORECAST_STATE_LOADED;
        }
    }

    /**
     * location is dereferenced, so it must not be null.
     */
    public void setData(boolean metric, LatLng location) {
        this.metric = metric;
        this.lat = location.latitude;
        this.lng = location.longitude;
    }

    /**
     * glance reaches only the OWM and FIO request builders, while items limits the entries parsed
     * for all three providers.
     */
    public void setWeatherForecastItems(boolean glance, int items) {
        this.glance =glance;
        this.items = items;
    }

    /**
     * Returns null for a provider value outside the three constants.
     */
    public String getWebPage() {
        String url = null;
        switch (provider) {
            case WEATHER_PROVIDER_NWS:
                url = NationalWeatherService.getWebPage(lat, lng);
                break;
            case WEATHER_PROVIDER_OWM:
                url = OpenWeatherMap.getWebPage(lat, lng);
                break;
            case WEATHER_PROVIDER_FIO:
                url = ForecastIO.getWebPage(lat, lng);
                break;
            default:
                break;
        }
        return url;
    }

    /**
     * Blocking network call, made from AsyncWeatherTask's background step; returns null when the
     * provider is unknown or requestForecast yields nothing.
     */
    protected String getForecastResponse() {
        String url = null;
        switch(provider) {
            case WEATHER_PROVIDER_NWS:
                url = NationalWeatherService.getRequest(lat, lng, metric);
                break;
            case WEATHER_PROVIDER_OWM:
                url = OpenWeatherMap.getRequest(lat, lng, glance, items, metric, apikey);
                break;
            case WEATHER_PROVIDER_FIO:
                url = ForecastIO.getRequest(lat, lng, glance, items, metric, apikey);
                break;
            default:
                break;
        }
        Log.d(TAG, "Forecast URL: " + url);
        return url == null ? null : WeatherForecast.requestForecast(url);
    }

    protected void getForecastValues(String response, List<WeatherState> daily, List<WeatherAlert> alerts) {
        switch(provider) {
            case WEATHER_PROVIDER_NWS:
                copyright = NationalWeatherService.PROVIDER_INFO;
                NationalWeatherService nws = new NationalWeatherService(response);
                nws.setAlertsList(context.getResources().getStringArray(R.array.nws_alerts));
                nws.getDailyForecast(items, metric, daily, alerts);
                adjustTimeWithTimeZone(daily);
                break;
            case WEATHER_PROVIDER_OWM:
                copyright = OpenWeatherMap.PROVIDER_INFO;
                OpenWeatherMap.getDailyForecast(response, items, metric, daily, alerts);
                adjustTimeWithTimeZone(daily);
                break;
            case WEATHER_PROVIDER_FIO:
                copyright = ForecastIO.PROVIDER_INFO;
                ForecastIO.getDailyForecast(response, items, metric, daily, alerts);
                adjustTimeWithTimeZone(daily);
                break;
            default:
                break;
        }
    }

    /**
     * Adds a zone offset in milliseconds to each entry's time, so WeatherState, which formats in
     * UTC, shows local wall time. With timezone -5 and daylight 1 the offset is (-5 + 1) * 3600000
     * = -14400000. A timezone of 0 uses the device's raw offset, which leaves out daylight saving.
     */
    protected void adjustTimeWithTimeZone(List<WeatherState> list) {
        int offset;
        if (timezone == 0)
            offset = Calendar.getInstance().getTimeZone().getRawOffset();
        else
            offset = (timezone + daylight) * 3600000;
        Log.d(TAG, "TimeZone = " + timezone + " DayLight = " + daylight + " Offset = " + offset);
        for (WeatherState item : list) {
            item.time += offset;
        }
    }

    //--- Request --------------------------------------------
    public static String requestForecast(String url)
    {
        // Returns the body only for an HTTP 200 answer; any other status gives null, and so does
        // an IOException, which is logged.
        HttpClient client = new DefaultHttpClient();
        HttpResponse response;
        String forecast = null;
        try {
            HttpGet get = new HttpGet(url);
            response= client.execute(get);
            if (response.getStatusLine().getStatusCode() == 200)
                forecast = EntityUtils.toString(response.getEntity());
        } catch (IOException err) {
            Log.d(TAG, "**** IOException: " + err.getMessage());
        }
        return forecast;
    }

    //--- Display -------------------------------------------
    public void setUserInterface(double width, LinearLayout layout, ImageFetcher mImageFetcher) {
        // The context comes from the layout and is needed by the parsing and drawing steps, so
        // call this before run or reload.
        this.context = layout.getContext();
        this.layout = layout;
        this.width = width;
        this.mImageFetcher = mImageFetcher;
    }

    /**
     * Also true after READY, since that step records LOADED without drawing anything.
     */
    public boolean isLoaded() {
        return state == FORECAST_STATE_LOADED;
    }

    public void reload() {
        // Cancels the previous download first; a cancelled task leaves response untouched when it
        // finishes.
        if (asyncTask != null && !asyncTask.isCancelled()) {
            asyncTask.cancel(true);
            Log.d(TAG, "Weather Forecast Task Canceled!");
        }
        setState(FORECAST_STATE_REQUEST);
    }

    /**
     * Dispatches on the requested step rather than the current one, and some cases chain by
     * calling setState again: REQUEST goes to LOADING before the task starts, and LOADED falls
     * through to FAILURE or INVALID.
     */
    protected void setState(int value) {
        switch (value) {
            case FORECAST_STATE_READY:
                state = FORECAST_STATE_LOADED;
                break;
            case FORECAST_STATE_LOADED:
                // A null body means the download failed or got a non-200 status, and is shown as
                // the no-data message.
                if (response != null) {
                    ArrayList<WeatherState> daily = new ArrayList<WeatherState>(items);
                    ArrayList<WeatherAlert> alerts = new ArrayList<WeatherAlert>();
                    getForecastValues(response, daily, alerts);
                    // A body that parses to no entries is reported as invalid rather than drawn
                    // empty.
                    if (daily.size() > 0) {
                        addWeatherForecast(daily, alerts);
                        state = FORECAST_STATE_LOADED;
                    } else
                        setState(FORECAST_STATE_INVALID);
                } else
                    setState(FORECAST_STATE_FAILURE);
                break;
            case FORECAST_STATE_INITIAL:
            case FORECAST_STATE_REQUEST:
                // The loading message goes up before the task starts, so it is on screen while the
                // download runs.
                setState(FORECAST_STATE_LOADING);
                asyncTask = new AsyncWeatherTask();
                asyncTask.run();
                break;
            case FORECAST_STATE_LOADING:
                addWeatherForecastStatus(context.getString(R.string.weather_loading));
                state = FORECAST_STATE_LOADING;
                break;
            case FORECAST_STATE_FAILURE:
                addWeatherForecastStatus(context.getString(R.string.weather_no_data));
                state = FORECAST_STATE_FAILURE;
                break;
            case FORECAST_STATE_INVALID:
                addWeatherForecastStatus(context.getString(R.string.weather_invalid));
                state = FORECAST_STATE_INVALID;
                break;
            default:
                break;
        }
    }

    protected void addWeatherForecast(List<WeatherState> daily, List<WeatherAlert> alerts) {
        if (layout != null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Day cells sit side by side in this horizontal row, which is added first; alert and
            // credit lines follow below it in the vertical layout.
            final LinearLayout llDays = new LinearLayout(context);
            llDays.setOrientation(LinearLayout.HORIZONTAL);

            // Clears the loading message or an earlier forecast before redrawing.
            layout.removeAllViews();
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(llDays);
            for (WeatherState item : daily) {
                View child = mInflater.inflate(R.layout.detail_view_forecast, null);
                ImageView imgIcon = (ImageView) child.findViewById(R.id.detail_view_forecast_icon);
                TextView txtDate = (TextView) child.findViewById(R.id.detail_view_forecast_date);
                TextView txtTemp1 = (TextView) child.findViewById(R.id.detail_view_forecast_temp1);
                TextView txtTemp2 = (TextView) child.findViewById(R.id.detail_view_forecast_temp2);
                txtDate.setText(item.getWeekDay());
                txtTemp1.setText(item.getTemp1());
                txtTemp2.setText(item.getTemp2());
                if (mImageFetcher != null) {
                    mImageFetcher.loadImage(item.icon, imgIcon);
                }
                // Zero width with weight 1 gives each day an equal share of the row, so three
                // items take a third each.
                llDays.addView(child, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            }
            // All alert titles share one banner, joined with "; ".
            if (alerts.size() > 0) {
                List<String> msg = new ArrayList<String>();
                for (WeatherAlert alert : alerts) {
                    msg.add(alert.getAlertTitle());
                }
                addAlert(TextUtils.join("; ", msg));
            }
            // The provider credit set by getForecastValues goes last, right-aligned in grey
            // italics.
            if (copyright != null) {
                TextView text = new TextView(context);
                text.setText(copyright);
                text.setTextColor(Color.GRAY);
                text.setTypeface(null, Typeface.ITALIC);
                text.setGravity(Gravity.END);
                layout.addView(text);
            }
        }
    }

    /**
     * Replaces everything in the layout with one centred message, and does nothing when either the
     * layout or the message is null.
     */
    protected void addWeatherForecastStatus(String msg) {
        if (layout != null && msg != null) {
            int padding = Common.dpToPx(10);
            TextView text = new TextView(context);
            text.setPadding(padding, padding, padding, padding);
            text.setText(msg);
            text.setTextColor(Color.BLACK);
            text.setGravity(Gravity.CENTER);

            layout.removeAllViews();
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(text);
        }
    }
    /**
     * Appends a full-width red banner below what is already in the layout; it does not check
     * layout itself, so it is only called from inside a non-null layout branch.
     */
    protected void addAlert(String msg) {
        int padding = Common.dpToPx(10);
        int offset = Common.dpToPx(3);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // 3 dp above and below keep the banner apart from the neighbouring rows.
        params.setMargins(0, offset, 0,  offset);
        TextView text = new TextView(context);
        text.setLayoutParams(params);
        text.setPadding(padding, padding, padding, padding);
        text.setText(msg);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(Color.RED);
        text.setTypeface(null, Typeface.BOLD);
        text.setGravity(Gravity.CENTER);
        layout.addView(text);
    }

    //--- Asynchronous Task ---------------------------------
    public class AsyncWeatherTask extends AsyncTask<Void,Void,String> {
        @Override
        protected String doInBackground(Void... params) {
            // Runs on the worker thread. onPostExecute stores the result for setState, unless the
            // task was cancelled.
            return getForecastResponse();
        }

        @Override
        protected void onPostExecute(String result) {
            // A cancelled task leaves the stored response alone.
            if (!isCancelled())
                response = result;
            // Renders now only when the task was not cancelled and a listener exists and returns
            // true; otherwise READY records the state as loaded without touching the layout.
            if (!isCancelled() && callback != null && callback.onPostExecute()) {
                setState(FORECAST_STATE_LOADED);
            } else
                setState(FORECAST_STATE_READY);
        }

        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                execute();
        }
    }

    //--- Parcelable -----------------------------------------
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only state and response are written, inside one Bundle; provider, location, units and
        // the interface must be set again after restore, before run.
        Bundle data = new Bundle();
        data.putInt("WeatherForecastState", state);
        data.putString("WeatherForecastResponse", response);
        out.writeBundle(data);
    }

    /**
     * Rebuilds an instance from that Bundle; with a saved LOADED state, run draws the saved body
     * without fetching.
     */
    public static final Parcelable.Creator<WeatherForecast> CREATOR
            = new Parcelable.Creator<WeatherForecast>() {
        @Override
        public WeatherForecast createFromParcel(Parcel in) {
            Bundle data = in.readBundle();
            WeatherForecast forecast = new WeatherForecast();
            forecast.state = data.getInt("WeatherForecastState");
            forecast.response =  data.getString("WeatherForecastResponse");
            return forecast;
        }
        @Override
        public WeatherForecast[] newArray(int size) {
            return new WeatherForecast[size];
        }
    };
}
