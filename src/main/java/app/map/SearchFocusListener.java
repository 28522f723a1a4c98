/*
 * Lightens the search bar's background while it has focus and dims it when focus leaves. On losing
 * focus with fewer than four characters typed, for example "abc", the bar collapses back to its
 * icon.
 */
package app.map;

import android.view.View;

import com.mideto.android.R;

import androidx.core.content.ContextCompat;

public final class SearchFocusListener implements View.OnFocusChangeListener {

    public final BaseMapActivity activity;

    public SearchFocusListener(BaseMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {

        int color = hasFocus ? R.color.transparent_white : R.color.transparent_light_white;
        activity.searchView.setBackgroundColor(ContextCompat.getColor(activity.context, color));

        if (!hasFocus && activity.searchView.getQuery().length() < 4) {
            activity.searchView.setIconified(true);
        }
    }

}
