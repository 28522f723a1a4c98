/*
 * Applies the same elevation of 20 pixels to a popup window or to any view, using calls available
 * from API 21.
 */
package app.compat;

import android.view.View;
import android.widget.PopupWindow;

/** Elevation set-up that needs API 21 (the same 20 the profile screen gives its tab bar). */
public final class PopupCompat {

    public static void configurePopup(PopupWindow popup) {
        popup.setElevation(20);
    }

    public static void setElevationCompat(View view) {
        view.setElevation(20);
    }
}
