/*
 * Holds the views of one forecast item, looking up only the views that the given layout provides.
 * Fields for views the layout does not list stay null, so code that binds them has to check for
 * null.
 */
package app.content;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mideto.android.R;

public final class WeatherForecastHolder
        extends RecyclerView.ViewHolder {

    public final View itemView;
    public ImageView icon;
    public TextView descView;
    public TextView dateView;
    public TextView timeView;
    public TextView windView;
    public TextView gustView;
    public TextView tempView;

    public WeatherForecastHolder(View view, int layout) {
        super(view);
        itemView = view;
        // The day layout puts its second temperature view into descView. The days layout looks up
        // no child views, and any unknown layout gets only descView.
        switch (layout) {
            case R.layout.weather_forecast_day1:
                icon = itemView.findViewById(R.id.weather_forecast_icon);
                dateView = itemView.findViewById(R.id.weather_forecast_date);
                tempView = itemView.findViewById(R.id.weather_forecast_temp1);
                descView = itemView.findViewById(R.id.weather_forecast_temp2);
                break;
            case R.layout.weather_forecast_days:
                break;
            case R.layout.weather_forecast_hour:
                icon = itemView.findViewById(R.id.weather_forecast_icon);
                dateView = itemView.findViewById(R.id.weather_forecast_date);
                timeView = itemView.findViewById(R.id.weather_forecast_time);
                windView = itemView.findViewById(R.id.weather_forecast_wind);
                gustView = itemView.findViewById(R.id.weather_forecast_gust);
                descView = itemView.findViewById(R.id.weather_forecast_desc);
                tempView = itemView.findViewById(R.id.weather_forecast_temp);
                break;
            default:
                descView = itemView.findViewById(R.id.weather_forecast_desc);
                break;
        }
    }
}
