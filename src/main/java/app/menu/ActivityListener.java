/*
 * Multi-role listener whose owner is cast to the activity each role expects, so a method may only
 * be called on an instance built for that role. onRefresh needs a MessengerActivity, onDataChanged
 * and onRowClick an OptionsActivity, and onMessage a PhotosViewActivity. show needs no owner; it
 * builds the vote popup and keeps it in window.
 */
package app.menu;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mideto.android.MessengerActivity;
import com.mideto.android.OptionsActivity;
import com.mideto.android.PhotosViewActivity;
import com.mideto.android.R;

import app.net.request.StatusListener;

/**
 * One listener class with a role per constructor: () the vote popup of a review or photo;
 * (MessengerActivity) its pull-to-refresh; (OptionsActivity) the filter list's row changes and
 * clicks; (PhotosViewActivity) the answer of a photo vote, which carries the photos' new votes.
 */
public final class ActivityListener implements SwipeRefreshLayout.OnRefreshListener, PlannerListener, StatusListener {
    public final Object owner;
    /**
     * The popup from the latest show call, typed as Object; null before the first call.
     */
    public Object window;

    public ActivityListener() {
        this.owner = null;
    }

    public ActivityListener(Object owner) {
        this.owner = owner;
    }

    /**
     * Shows the popup under the anchor. Helpful and not helpful always; spam, or not spam when the
     * item is already marked spam (status -1); edit only for an item the user may edit. Each
     * button carries the item as its tag and reports to the listener.
     */
    public void show(View anchor, int status, boolean edited, Object tag, View.OnClickListener listener) {
        // Inflated without a parent, since the popup window supplies its own.
        ViewGroup view = (ViewGroup) LayoutInflater.from(anchor.getContext()).inflate(R.layout.user_content_popup, null);
        int[] ids = {R.id.user_content_popup_helpful, R.id.user_content_popup_not_helpful,
                R.id.user_content_popup_spam, R.id.user_content_popup_not_spam, R.id.user_content_popup_edit};
        // Same order as ids; e.g. status -1 with edited false shows helpful, not helpful and not
        // spam.
        boolean[] shown = {true, true, status != -1, status == -1, edited};
        for (int i = 0; i < ids.length; i++) {
            View button = view.findViewById(ids[i]);
            button.setTag(tag);
            button.setOnClickListener(listener);
            button.setVisibility(shown[i] ? View.VISIBLE : View.GONE);
        }
        // The last argument makes the popup focusable, so it takes key events such as back.
        PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor);
        window = popup;
    }

    @Override
    public void onRefresh() {
        // The pull has already set the spinner, which would stop refreshMessages; the task clears it.
        new ServerCommandTask((MessengerActivity) owner, (String) null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDataChanged() {
        ((OptionsActivity) owner).onDataChanged();
    }

    @Override
    public void onRowClick(View view, long id) {
        // The filter page's only clickable row, "clear", resets the filters it shows.
        OptionsActivity activity = (OptionsActivity) owner;
        // Clicks on any other row are ignored.
        if (id == R.id.button_clear) {
            activity.settings.rateLow.reset();
            activity.settings.rateHigh.reset();
            activity.settings.rating.reset();
            activity.settings.length.reset();
            activity.settings.amenities.reset();
            // The owner is notified once, after all five filters are reset.
            activity.onDataChanged();
        }
    }

    @Override
    public void onMessage(String msg) {
        PhotosViewActivity activity = (PhotosViewActivity) owner;
        // A null answer leaves the photos and the list as they are.
        if (msg != null) {
            activity.photos.parseMeta(msg);
            activity.adapter.notifyDataSetChanged();
        }
    }
}
