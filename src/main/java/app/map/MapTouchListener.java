/*
 * Gives the my-location button press feedback: its background turns translucent gray on touch down
 * and translucent white on release. Every path returns false, so the event is never consumed and
 * the button's click and long-click listeners still fire.
 */
package app.map;

import android.view.MotionEvent;
import android.view.View;

import com.mideto.android.R;

import androidx.core.content.ContextCompat;

public final class MapTouchListener implements View.OnTouchListener {

    public final BaseMapActivity activity;

    public MapTouchListener(BaseMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setBackgroundColor(
                        ContextCompat.getColor(activity.context, R.color.transparent_gray));
                return false;

            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(
                        ContextCompat.getColor(activity.context, R.color.transparent_white));
                return false;
        }
        return false;
    }

}
