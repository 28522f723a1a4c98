/*
 * Variant of WeatherForecast that asks the providers for hourly entries and draws one full-width
 * row per hour instead of a row of day cells. It reuses the base fetch, state machine and timezone
 * shifting, and overrides only parsing, drawing and parcelling. Rows are tinted by weekday, the
 * date label appears only where the tint changes, and each alert gets its own banner with full
 * details.
 */
package com.mideto.android.weather;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mideto.android.R;

import java.util.List;

public class WeatherForecastDetailed extends WeatherForecast {

    private static final String TAG = "WeatherForecastDetailed";

    //--- Display -------------------------------------------
    @Override
    protected void getForecastValues(String response, List<WeatherState> hourly, List<WeatherAlert> alerts) {
        // Same as the base parser, except that each provider's hourly method fills the list;
        // entries are still capped by items and shifted by adjustTimeWithTimeZone.
        switch(provider) {
            case WEATHER_PROVIDER_NWS:
                copyright = NationalWeatherService.PROVIDER_INFO;
                NationalWeatherService nws = new NationalWeatherService(response);
                nws.setAlertsList(context.getResources().getStringArray(R.array.nws_alerts));
                nws.getHourlyForecast(items, metric, hourly, alerts);
                adjustTimeWithTimeZone(hourly);
                break;
            case WEATHER_PROVIDER_OWM:
                copyright = OpenWeatherMap.PROVIDER_INFO;
                OpenWeatherMap.getHourlyForecast(response, items, metric, hourly, alerts);
                adjustTimeWithTimeZone(hourly);
                break;
            case WEATHER_PROVIDER_FIO:
                copyright = ForecastIO.PROVIDER_INFO;
                ForecastIO.getHourlyForecast(response, items, metric, hourly, alerts);
                adjustTimeWithTimeZone(hourly);
                break;
            default:
                break;
        }
    }

    @Override
    protected void addWeatherForecast(List<WeatherState> hourly, List<WeatherAlert> alerts) {
        if (layout != null) {
            // Starts at LTGRAY, which no weekday tint equals, so the first row always shows its
            // date.
            int previous = Color.LTGRAY;
            boolean showWind = width > 440;  // wind column only on wide layouts
            boolean showGust = false;

            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout.removeAllViews();
            layout.setOrientation(LinearLayout.VERTICAL);
            for (WeatherState item : hourly) {
                View child = mInflater.inflate(R.layout.weather_forecast_item, null);
                ImageView imgIcon = (ImageView) child.findViewById(R.id.weather_forecast_icon);
                TextView txtDate = (TextView) child.findViewById(R.id.weather_forecast_date);
                TextView txtTime = (TextView) child.findViewById(R.id.weather_forecast_time);
                TextView txtWind = (TextView) child.findViewById(R.id.weather_forecast_wind);
                TextView txtGust = (TextView) child.findViewById(R.id.weather_forecast_gust);
                TextView txtDesc = (TextView) child.findViewById(R.id.weather_forecast_desc);
                TextView txtTemp = (TextView) child.findViewById(R.id.weather_forecast_temp);
                int color;
                // getWeekDay formats with Locale.US, so these English abbreviations match.
                // Neighbouring weekdays always get different tints: Mon/Wed/Fri share one grey,
                // Tue/Thu a darker grey, and the weekend days are bluish. The date rule below
                // relies on this.
                switch (item.getWeekDay()) {
                    case "Sun":
                        color = Color.rgb(230, 230, 255);
                        break;
                    case "Mon":
                    case "Wed":
                    case "Fri":
                        color = Color.rgb(230, 230, 230);
                        break;
                    case "Tue":
                    case "Thu":
                        color = Color.rgb(218, 218, 218);
                        break;
                    case "Sat":
                        color = Color.rgb(230, 243, 255);
                        break;
                    default:
                        color = Color.LTGRAY;
                        break;
                }
                child.setBackgroundColor(color);
                // show the date only on the first row of each day
                txtDate.setText(color != previous ? item.getDate() : "");
                // previous is updated only after the date choice, so the next row compares against
                // this row's tint.
                previous = color;
                txtTime.setText(item.getTime());
                txtWind.setText(item.getWindSpeedAndDirection());
                // The wind text is filled on every row but shown only when showWind holds; GONE
                // also frees the space it would take.
                txtWind.setVisibility(showWind ? View.VISIBLE : View.GONE);
                txtGust.setText(item.getGustSpeed());
                txtGust.setVisibility(showGust ? View.VISIBLE : View.GONE);
                txtDesc.setText(item.desc);
                txtTemp.setText(item.getTemp1());
                if (mImageFetcher != null) {
                    mImageFetcher.loadImage(item.icon, imgIcon);
                }
                layout.addView(child);
            }

            // Unlike the base class, each alert gets its own banner with full details rather than
            // one shared line of titles.
            for (WeatherAlert alert : alerts) {
                addAlert(alert.getAlertDetails());
            }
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

    //--- Parcelable -----------------------------------------
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the same two values as the base class; it is overridden together with CREATOR so
        // that unparcelling yields this subclass.
        Bundle data = new Bundle();
        data.putInt("WeatherForecastState", state);
        data.putString("WeatherForecastResponse", response);
        out.writeBundle(data);
    }

    /**
     * Creates a WeatherForecastDetailed, so the restored object keeps hourly parsing and drawing.
     */
    public static final Parcelable.Creator<WeatherForecastDetailed> CREATOR
            = new Parcelable.Creator<WeatherForecastDetailed>() {
        @Override
        public WeatherForecastDetailed createFromParcel(Parcel in) {
            Bundle data = in.readBundle();
            WeatherForecastDetailed forecast = new WeatherForecastDetailed();
            forecast.state = data.getInt("WeatherForecastState");
            forecast.response =  data.getString("WeatherForecastResponse");
            return forecast;
        }
        @Override
        public WeatherForecastDetailed[] newArray(int size) {
            return new WeatherForecastDetailed[size];
        }
    };
}
