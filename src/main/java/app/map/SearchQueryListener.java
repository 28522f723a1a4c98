/*
 * Submitting a query starts a SplashLoadTask with the text as its only argument. Clearing the text
 * removes the yellow search marker and blanks searchTitle, so bindViews does not restore the
 * marker. Both callbacks return true, marking the event handled.
 */
package app.map;

import android.widget.SearchView;

import app.menu.SplashLoadTask;

public final class SearchQueryListener implements SearchView.OnQueryTextListener {

    public final BaseMapActivity activity;

    public SearchQueryListener(BaseMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        new SplashLoadTask(activity, 0).execute(new String[]{query});
        return true;
    }

    @Override
    public final boolean onQueryTextChange(String query) {
        if (query.isEmpty() && activity.map != null && activity.searchMarker != null) {
            activity.searchTitle = "";
            activity.searchMarker.remove();
            activity.searchMarker = null;
        }
        return true;
    }

}
