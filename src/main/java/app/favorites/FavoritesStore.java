/*
 * Local mirror of one user's favorites node in the Realtime Database. The constructor starts a
 * single read, whose result goes to a ResultHandler given the callback holder and this store.
 * addFavorite updates the local list and writes to the database at once, without waiting for that
 * read.
 */
package app.favorites;

import app.callback.CallbackHolder;
import app.customtabs.ResultHandler;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;

/**
 * The favorites and the user name of one user (a Firebase uid, or the device key when signed out),
 * kept in the Realtime Database under "devices/<id>". The node is read once when the store is made;
 * until then the lists are empty.
 */
public final class FavoritesStore {

    public final ArrayList<Integer> favoriteIds = new ArrayList<>();
    public String username = "";
    public final DatabaseReference reference;

    public FavoritesStore(String id, CallbackHolder holder) {
        reference = FirebaseDatabase.getInstance().getReference("devices/" + id);
        // A single-value listener reads the node once and does not follow later remote changes.
        reference.addListenerForSingleValueEvent(new ResultHandler(holder, this));
    }

    /**
     * The stored value is the time of the add; adding an existing favorite refreshes that time
     * without duplicating the id locally.
     */
    public void addFavorite(Integer id) {
        if (!favoriteIds.contains(id)) {
            favoriteIds.add(id);
        }
        // The key is the id as text, e.g. id 42 writes to "devices/<id>/favorites/42".
        reference.child("favorites").child(Integer.toString(id)).setValue(System.currentTimeMillis());
    }
}
