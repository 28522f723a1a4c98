package com.mideto.android;

import static com.mideto.android.DetailTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.auth.SettingsStore;
import app.content.ForecastAdapter;
import app.content.ForecastRow;
import app.data.AppUtils;
import app.weather.Forecast;
import app.weather.ForecastPeriod;
import app.weather.ForecastRequest;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.LocalRouting;
import server.LocalServer;
import server.WeatherServer;

/**
 * Issue 12: the forecast screen and the detail page strip, against the weather replacements.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    static final LatLng ALBUQUERQUE = new LatLng(35.08, -106.65);
    static final LatLng PARIS = new LatLng(48.85, 2.35);

    Context context;
    SettingsStore settings;

    @Before
    public void setUp() {
        LocalServer.start();
        LocalRouting.install();
        context = RuntimeEnvironment.getApplication();
        settings = AppUtils.getSettingsStore(context);
        ForecastRequest.cache.clear();
    }

    /** Opens the screen as the drawer's weather row does, and waits for the first answer. */
    WeatherForecastActivity open(LatLng point) {
        Intent intent = WeatherForecastActivity.newIntent(context, context.getString(R.string.current_location), new ForecastRequest(point));
        WeatherForecastActivity activity = Robolectric.buildActivity(WeatherForecastActivity.class, intent).setup().get();
        String loading = context.getString(R.string.weather_loading);
        await(() -> !loading.equals(activity.adapter.items.get(0).value));
        return activity;
    }

    static List<Object> rows(ForecastAdapter adapter, int layout) {
        List<Object> values = new ArrayList<>();
        for (ForecastRow item : adapter.items)
            if (item.type == layout) values.add(item.value);
        return values;
    }

    /** The texts of the visible rows, after a layout pass. */
    static String shown(WeatherForecastActivity activity) {
        RecyclerView list = activity.findViewById(R.id.weather_forecast_recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) collect(list.getChildAt(i), text);
        return text.toString();
    }

    static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('|');
        else if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), text);
    }

    @Test
    public void forecastScreenShowsPeriodsOfTheChosenProvider() {
        settings.provider.setSelectedValue(0);
        settings.temperature.setSelectedValue(0); // Fahrenheit
        WeatherForecastActivity activity = open(ALBUQUERQUE);
        List<Object> hours = rows(activity.adapter, R.layout.weather_forecast_hour);
        // NWS 3-hour slots for seven days, each with a time, an icon and a temperature
        assertTrue(hours.size() > 40);
        ForecastPeriod first = (ForecastPeriod) hours.get(0);
        assertNotNull(first.iconUrl);
        assertTrue(first.iconUrl.startsWith("http"));
        assertEquals(1, rows(activity.adapter, R.layout.weather_forecast_note).size());
        assertEquals("Powered by National Weather Service", ((Forecast) rows(activity.adapter, R.layout.weather_forecast_note).get(0)).attribution);
        // the provider gives Celsius, the screen shows the unit of the options
        long fahrenheit = Math.round(first.highTemp * 1.8 + 32);
        assertEquals(fahrenheit + (fahrenheit < 100 ? "°" : ""), first.formatTemperature(first.highTemp));
        assertTrue(shown(activity).contains(first.formatTemperature(first.highTemp)));
    }

    @Test
    public void switchingProviderRefreshingAndTheNwsPage() {
        settings.provider.setSelectedValue(0);
        WeatherForecastActivity activity = open(ALBUQUERQUE);

        shadowOf(activity).clickMenuItem(R.id.weather_menu_web_page);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://forecast.weather.gov/MapClick.php?lon=-106.6500&lat=35.0800", page.getStringExtra("url"));

        shadowOf(activity).clickMenuItem(R.id.weather_menu_owm);
        await(() -> !activity.swipeRefresh.isRefreshing());
        assertEquals(1, settings.provider.getSelectedValue());
        assertEquals("Powered by OpenWeatherMap", ((Forecast) rows(activity.adapter, R.layout.weather_forecast_note).get(0)).attribution);
        assertEquals(40, rows(activity.adapter, R.layout.weather_forecast_hour).size());

        shadowOf(activity).clickMenuItem(R.id.weather_menu_awk);
        await(() -> !activity.swipeRefresh.isRefreshing());
        assertEquals("Weather", ((Forecast) rows(activity.adapter, R.layout.weather_forecast_note).get(0)).attribution);
        // every third of 240 hours
        assertEquals(80, rows(activity.adapter, R.layout.weather_forecast_hour).size());

        shadowOf(activity).clickMenuItem(R.id.weather_menu_refresh);
        assertTrue(activity.swipeRefresh.isRefreshing());
        await(() -> !activity.swipeRefresh.isRefreshing());
        assertEquals(80, rows(activity.adapter, R.layout.weather_forecast_hour).size());
    }

    @Test
    public void detailStripShowsTheOptionsNumberOfDays() {
        settings.provider.setSelectedValue(0);
        for (int days : new int[] {3, 5}) {
            settings.forecast.setSelectedValue(days);
            // as PlaceDetailFragment builds it from the "forecast" option
            ForecastRequest request = new ForecastRequest(ALBUQUERQUE);
            request.provider = settings.createWeatherProvider();
            request.periodCount = settings.forecast.getSelectedValue();
            Forecast[] answer = new Forecast[1];
            request.listener = fc -> answer[0] = fc;
            request.fetch(true);
            await(() -> answer[0] != null);
            View.OnClickListener listener = view -> { };
            ForecastAdapter strip = new ForecastAdapter(context, null, answer[0], listener);
            assertEquals(days, rows(strip, R.layout.weather_forecast_day1).size());
            assertEquals(days, strip.getItemCount());
        }
    }

    @Test
    public void pointOutsideTheProviderOrFailedRequestShowsTheMessage() {
        settings.provider.setSelectedValue(0);
        WeatherForecastActivity activity = open(PARIS);
        assertEquals(0, rows(activity.adapter, R.layout.weather_forecast_hour).size());
        assertEquals(context.getString(R.string.weather_invalid), activity.adapter.items.get(0).value);

        // OpenWeatherMap out of service: the request fails
        settings.provider.setSelectedValue(1);
        LocalServer.register("/api.openweathermap.org/", exchange -> LocalServer.send(exchange, 503, "text/plain", "down"));
        try {
            WeatherForecastActivity failed = open(ALBUQUERQUE);
            assertEquals(context.getString(R.string.weather_no_data), failed.adapter.items.get(0).value);
            assertTrue(shown(failed).contains(context.getString(R.string.weather_no_data)));
        } finally {
            WeatherServer.register();
        }
    }

    @Test
    public void fahrenheitAndTheMissingValue() {
        ForecastPeriod fahrenheit = new ForecastPeriod(false, false, false);
        ForecastPeriod celsius = new ForecastPeriod(true, true, true);
        assertEquals("68°", fahrenheit.formatTemperature(20));
        assertEquals("20°", celsius.formatTemperature(20));
        // NWS pads missing minima with -500, shown empty in both units
        assertEquals("", fahrenheit.formatTemperature(-500));
        assertEquals("", celsius.formatTemperature(-500));
    }

    @Test
    public void nwsHazardCodesBecomeAlertsFromTheAsset() throws Exception {
        String dwml = "<dwml><data><time-layout><layout-key>k-p3h-n2-3</layout-key>"
                + "<start-valid-time>2024-05-01T08:00:00-04:00</start-valid-time>"
                + "<start-valid-time>2024-05-01T11:00:00-04:00</start-valid-time></time-layout>"
                + "<parameters><temperature type=\"hourly\"><value>21</value><value>24</value></temperature>"
                + "<wind-speed type=\"sustained\"><value>4</value><value>5</value></wind-speed>"
                + "<wind-speed type=\"gust\"><value>9</value><value>12</value></wind-speed>"
                + "<direction type=\"wind\"><value>180</value><value>270</value></direction>"
                + "<weather><weather-conditions><value weather-type=\"rain showers\"/></weather-conditions>"
                + "<weather-conditions><value weather-type=\"rain\"/></weather-conditions></weather>"
                + "<conditions-icon><icon-link>https://forecast.weather.gov/images/wtf/shra.jpg</icon-link>"
                + "<icon-link>https://forecast.weather.gov/images/wtf/ra.jpg</icon-link></conditions-icon>"
                + "<hazards><hazard-conditions><hazard hazardCode=\"HT.Y\"/></hazard-conditions>"
                + "<hazard-conditions><hazard hazardCode=\"ZZ.Y\"/></hazard-conditions></hazards></parameters></data></dwml>";
        Forecast forecast = new app.weather.NwsProvider(context).parseForecast(dwml, 0, false);
        ForecastPeriod period = forecast.periods.get(0);
        // 08:00 at -04:00 is 12:00 UTC
        assertEquals(1714564800000L, period.timeMillis);
        assertEquals("rain showers", period.condition);
        assertEquals(context.getString(R.string.url_nws, "shra"), period.iconUrl);
        // each slot has its own wind: windDirection holds the direction, windGust the gust
        ForecastPeriod second = forecast.periods.get(1);
        assertEquals(5, second.windSpeed, 0);
        assertEquals(270, second.windDirection, 0);
        assertEquals(12, second.windGust, 0);
        assertEquals(2, forecast.alerts.size());
        assertEquals("Heat Advisory", forecast.alerts.get(0).getAlertTitle());
        assertEquals("CODE: ZZ.Y", forecast.alerts.get(1).getAlertTitle());

        // a day takes the icon of the 3-hour slot that starts it
        String days = "<dwml><data><time-layout><layout-key>k-p24h-n1-1</layout-key>"
                + "<start-valid-time>2024-05-01T08:00:00-04:00</start-valid-time></time-layout>"
                + "<time-layout><layout-key>k-p3h-n3-3</layout-key><start-valid-time>2024-05-01T05:00:00-04:00</start-valid-time>"
                + "<start-valid-time>2024-05-01T08:00:00-04:00</start-valid-time><start-valid-time>2024-05-01T11:00:00-04:00</start-valid-time></time-layout>"
                + "<parameters><temperature type=\"maximum\"><value>25</value></temperature><temperature type=\"minimum\"><value>12</value></temperature>"
                + "<conditions-icon><icon-link>https://forecast.weather.gov/images/wtf/few.jpg</icon-link>"
                + "<icon-link>https://forecast.weather.gov/images/wtf/sct.jpg</icon-link>"
                + "<icon-link>https://forecast.weather.gov/images/wtf/ra.jpg</icon-link></conditions-icon></parameters></data></dwml>";
        ForecastPeriod day = new app.weather.NwsProvider(context).parseForecast(days, 7, true).periods.get(0);
        assertEquals(context.getString(R.string.url_nws, "sct"), day.iconUrl);
        assertEquals(25, day.highTemp, 0);
    }

    @Test
    public void weatherKitAlertsComeFromTheirDataset() throws Exception {
        String json = "{\"forecastDaily\":{\"days\":[]},\"weatherAlerts\":{\"alerts\":"
                + "[{\"areaName\":\"Bernalillo County\",\"description\":\"Heat Advisory\"}]}}";
        Forecast forecast = new app.weather.WeatherProvider(null, 0).parseDailyForecast(5, json);
        assertEquals(1, forecast.alerts.size());
        assertEquals("Bernalillo County", forecast.alerts.get(0).getAlertTitle());
    }

    @Test
    public void successfulBodiesAreCachedForFiveMinutes() {
        settings.provider.setSelectedValue(2);
        open(ALBUQUERQUE);
        assertEquals(1, ForecastRequest.cache.size());
    }
}
