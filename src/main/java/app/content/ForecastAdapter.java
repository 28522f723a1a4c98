/*
 * RecyclerView adapter that keeps a flat list of ForecastRow entries and uses each row's layout
 * resource id both as its view type and as the layout to inflate. One switch in onBindViewHolder
 * therefore picks how the value is shown. The second constructor fills the list itself from a
 * Forecast; with the first, callers add rows to items and set wide and compact before binding. Day
 * tiles and hour rows load their icons through the shared ImageFetcher, and any other layout is
 * treated as a single text row.
 */
package app.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.images.ImageFetcher;
import app.weather.Forecast;
import app.weather.ForecastPeriod;

import com.mideto.android.R;
import com.mideto.android.weather.WeatherAlert;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Forecast rows, one ForecastRow each (type = row layout): daily tiles (weather_forecast_day1) for
 * the detail page strip, hour rows (weather_forecast_hour) for the forecast screen, and one-text
 * rows for a status String, a WeatherAlert or the attribution note of a Forecast.
 */
public final class ForecastAdapter extends RecyclerView.Adapter<WeatherForecastHolder> {

    /**
     * A static pool that lists may share; since view types are layout ids, holders stay matched to
     * their layout across adapters.
     */
    public static final RecyclerView.RecycledViewPool sharedPool = new RecyclerView.RecycledViewPool();

    public final Context context;
    public final ImageFetcher imageLoader;
    public final List<ForecastRow> items = new ArrayList<>();
    /**
     * Text size for plain string rows; 0 keeps the layout's own size.
     */
    public final float textSize;
    public final View.OnClickListener clickListener;
    /**
     * wide shows the wind column of hour rows; compact, even when wide is set, hides the gust
     * column.
     */
    public boolean wide;
    public boolean compact;

    public ForecastAdapter(Context context, ImageFetcher imageLoader, float textSize) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.textSize = textSize;
        clickListener = null;
    }

    /**
     * Daily strip: one tile per period when the forecast is OK, else its state message.
     */
    public ForecastAdapter(Context context, ImageFetcher imageLoader, Forecast forecast, View.OnClickListener listener) {
        this.context = context;
        this.imageLoader = imageLoader;
        // The daily strip never overrides the text size of its status row.
        textSize = 0;
        clickListener = listener;
        compact = true;
        if (forecast.isOk())
            for (ForecastPeriod period : forecast.periods)
                items.add(new ForecastRow(R.layout.weather_forecast_day1, period));
        else
            items.add(new ForecastRow(R.layout.weather_forecast_status, context.getString(forecast.messageResIds[forecast.state])));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public WeatherForecastHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is a layout id, so it is inflated as is; the holder also gets it so it can find
        // the views of that layout.
        return new WeatherForecastHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false), viewType);
    }

    @Override
    public void onBindViewHolder(WeatherForecastHolder h, int position) {
        Object value = items.get(position).value;
        switch (items.get(position).type) {
            case R.layout.weather_forecast_day1: {
                ForecastPeriod period = (ForecastPeriod) value;
                h.dateView.setText(period.formatWeekday());
                // A day tile shows the high in tempView and the low in descView.
                h.tempView.setText(period.formatTemperature(period.highTemp));
                h.descView.setText(period.formatTemperature(period.lowTemp));
                h.itemView.setOnClickListener(clickListener);
                imageLoader.loadImage(period.iconUrl, h.icon);
                break;
            }
            case R.layout.weather_forecast_hour: {
                ForecastPeriod period = (ForecastPeriod) value;
                // The date shows on the first row of each day only.
                h.dateView.setText(period.dayIndex == 0 ? period.formatDate() : "");
                // Formatted in UTC with no shift; e.g. a timeMillis of 14:05 UTC shows "14:05"
                // with dayFirst, or "2:05pm" otherwise, the AM/PM lowercased.
                SimpleDateFormat df = new SimpleDateFormat(period.dayFirst ? "H:mm" : "h:mma", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                h.timeView.setText(df.format(new Date(period.timeMillis)).toLowerCase(Locale.US));
                // windDirection holds the direction in degrees and windGust the gust speed.
                String point = ForecastPeriod.compassPoints[(int) Math.round(period.windDirection / 45) % 8];
                // Wind that rounds to 0 leaves the cell empty instead of showing a direction.
                h.windView.setText(Math.round(period.windSpeed) > 0 ? point + "\n" + period.formatWind(period.windSpeed) : "");
                h.windView.setVisibility(wide ? View.VISIBLE : View.GONE);
                h.gustView.setText(period.formatWind(period.windGust));
                h.gustView.setVisibility(wide && !compact ? View.VISIBLE : View.GONE);
                h.descView.setText(period.condition);
                h.tempView.setText(period.formatTemperature(period.highTemp));
                imageLoader.loadImage(period.iconUrl, h.icon);
                break;
            }
            // Any other layout is a single-text row; the value's class, not the layout, decides
            // which text it gets.
            default:
                if (value instanceof WeatherAlert)
                    h.descView.setText(((WeatherAlert) value).getAlertDetails());
                else if (value instanceof Forecast) {
                    h.descView.setText(((Forecast) value).attribution);
                    // The attribution icon is drawn to the left of the text.
                    h.descView.setCompoundDrawablesWithIntrinsicBounds(((Forecast) value).attributionIcon, 0, 0, 0);
                } else {
                    h.descView.setText((String) value);
                    // Only plain string rows take the adapter's text size; alerts and attribution
                    // keep the layout size.
                    if (textSize > 0)
                        h.descView.setTextSize(textSize);
                }
        }
    }
}
