/*
 * Turns on nested scrolling for a ListView, so a scrolling parent can share its scroll gestures.
 */
package app.compat;

import android.widget.ListView;

/** List view set-up that needs API 21. */
public final class ViewCompatHelper {

    /** The docked result list scrolls inside its parent. */
    public static void configureListView(ListView listView) {
        listView.setNestedScrollingEnabled(true);
    }
}
