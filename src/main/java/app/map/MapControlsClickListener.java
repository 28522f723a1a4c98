package app.map;

import android.view.View;

import com.mideto.android.R;

public final class MapControlsClickListener implements View.OnClickListener {

    public final BaseMapActivity activity;

    public MapControlsClickListener(BaseMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        // One listener serves all map control views and dispatches on view id.
        switch (view.getId()) {
            case R.id.map_controls_status:
                activity.onStatusClicked();
                break;

            case R.id.map_controls_warning_text:
                activity.moveToWarning(view);
                break;

            case R.id.map_controls_warning_settings:
                activity.openWarningSettings();
                break;

            case R.id.map_controls_warning_close:
                activity.closeWarning(view);
                break;

            case R.id.map_controls_my_location:
                // The my-location button toggles. It stops following if following is active;
                // otherwise it hands off to recenterMap(), which in this class checks location
                // permission first.
                if (activity.following) {
                    activity.handleLocationRequest(BaseMapActivity.STOP_FOLLOW);
                } else {
                    activity.recenterMap();
                }
        }
    }

}
