/*
 * Runs a refresh on the target it holds, either directly as a Runnable or when a request reports
 * back through onMessage, and picks the refresh by its numeric type code. The target's class must
 * match the type, since run() casts it without checking.
 */
package app.callback;

import app.menu.PlaceDetailFragment;
import app.menu.PlaceListAdapter;
import app.net.request.StatusListener;

/**
 * A completion callback: run() tells target that the work it waited for is done. type 27: a
 * review vote was sent (PlaceDetailFragment reloads the reviews), 29: the page's deals arrived
 * (PlaceListAdapter rebuilds its rows). Other types (26, the favorites of DetailViewActivity)
 * only carry their target.
 */
public final class CallbackHolder implements Runnable, StatusListener {
    public final Object target;
    public final int type;

    public CallbackHolder(Object target, int type) {
        this.target = target;
        this.type = type;
    }

    /** The answer of the request waited for; only its arrival counts. */
    @Override
    public void onMessage(String msg) {
        // The message is never read, so any answer, even a null one, triggers the same refresh.
        run();
    }

    @Override
    public void run() {
        switch (type) {
            case 27:
                // A target of the wrong class for type 27 throws ClassCastException here.
                PlaceDetailFragment fragment = (PlaceDetailFragment) target;
                // A fragment with no place yet has nothing to reload, so the completion is
                // dropped.
                if (fragment.place != null) fragment.place.loadReviews(fragment.context, fragment.prefs.userId, null, null);
                break;
            case 29:
                ((PlaceListAdapter) target).rebuildRows();
                break;
        }
    }
}
