/*
 * A multipurpose holder whose two untyped fields take different meanings depending on the
 * constructor. Built with a size, value is an array of ExecutorTask slots and owner is the object
 * that each task receives as input. attachOwner and detachOwner push or clear that owner on every
 * stored task, and executeTask replaces a slot. As a Firebase listener, owner is a FavoritesStore
 * filled from the snapshot and value is an optional CallbackHolder. As a map holder, value is the
 * BackgroundTask that receives polylines.
 */
package app.customtabs;

import android.os.AsyncTask;

import app.callback.CallbackHolder;
import app.favorites.FavoritesStore;
import app.map.MapHolder;
import app.menu.BackgroundTask;
import app.net.request.ExecutorTask;

import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.mideto.android.DetailViewActivity;

public final class ResultHandler implements ValueEventListener, MapHolder {

    public Object value;
    public Object owner;

    public ResultHandler(Object value, Object owner) {
        this.value = value;
        this.owner = owner;
    }

    /**
     * Stores the same two fields as the two-argument constructor, but with the arguments in the
     * opposite order; the int is not stored.
     */
    public ResultHandler(Object owner, Object value, int i) {
        this.owner = owner;
        this.value = value;
    }

    /**
     * Slots start as null, and valid indexes run from 0 to size-1. The task methods below all cast
     * value to this array, so they need this constructor.
     */
    public ResultHandler(int size) {
        value = new ExecutorTask[size];
    }

    public final void attachOwner(Object owner) {
        this.owner = owner;
        for (ExecutorTask task : (ExecutorTask[]) value) {
            if (task != null) {
                task.input = owner;
            }
        }
    }

    public final void detachOwner() {
        owner = null;
        for (ExecutorTask task : (ExecutorTask[]) value) {
            if (task != null) {
                task.input = null;
            }
        }
    }

    /**
     * Any task already in the slot loses its input and is cancelled with interruption. The new
     * task then takes the slot and starts on the thread pool with the current owner.
     */
    public final void executeTask(ExecutorTask task, int index, String... params) {
        ExecutorTask old = ((ExecutorTask[]) value)[index];
        if (old != null) {
            old.input = null;
            old.cancel(true);
        }
        ((ExecutorTask[]) value)[index] = task;
        task.startOn(owner, AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Only slot 0 is checked, so a pending or finished task counts as not running.
     */
    public final boolean isTaskRunning() {
        AsyncTask task = ((ExecutorTask[]) value)[0];
        return task != null && task.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Drops the reference without cancelling the task.
     */
    public final void clearTask(int index) {
        ((ExecutorTask[]) value)[index] = null;
    }

    @Override
    public final void onDataChange(DataSnapshot dataSnapshot) {
        // The id set is cleared first so that stale ids do not survive. Keys that parse as
        // integers are kept, so a key of "12" adds 12, and all other keys are skipped.
        Iterable<DataSnapshot> fbData = dataSnapshot.child("favorites").getChildren();
        ((FavoritesStore) owner).favoriteIds.clear();
        for (DataSnapshot child : fbData) {
            try {
                ((FavoritesStore) owner).favoriteIds.add(Integer.parseInt(child.getKey()));
            } catch (NumberFormatException ex) {
                // noop
            }
        }
        // A missing username becomes an empty string.
        Object user = dataSnapshot.child("username").getValue();
        ((FavoritesStore) owner).username = user != null
                ? user.toString()
                : "";
        // When a holder was given, its target activity is marked as a favorite after every data
        // change.
        CallbackHolder holder = (CallbackHolder) value;
        if (holder != null)
            ((DetailViewActivity) holder.target).setFavorite(true);
    }

    @Override
    public final void onCancelled(DatabaseError databaseError) {
        // noop
    }

    /**
     * Built as ResultHandler(task, 4): each polyline goes to the task as one progress batch.
     */
    @Override
    public final void addPolyline(PolylineOptions options) {
        BackgroundTask.publishUpdate((BackgroundTask) value, new PolylineOptions[]{options});
    }
}
