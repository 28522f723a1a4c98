/*
 * Callbacks that list listeners use to report data changes and row clicks.
 */
package app.menu;

import android.view.View;

import androidx.annotation.NonNull;

public interface PlannerListener {
    void onDataChanged();
    void onRowClick(@NonNull View view, long id);
}
