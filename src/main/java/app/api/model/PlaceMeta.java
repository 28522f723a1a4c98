/*
 * Place entry holding a string of two-character codes plus optional photo metadata. getCount and
 * getCodeAt read codes as consecutive pairs, and parseMeta fills metaById with Photos keyed by the
 * hash of their number. The parcel form stores meta, codes, position and placeId in a Bundle.
 */
package app.api.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

import app.login.ParcelFactory;

public final class PlaceMeta implements Parcelable {

    public final int placeId;
    public int position;
    public final String codes;
    public SparseArray metaById;
    public Review review;

    public PlaceMeta(String numbers, int position, int placeId) {
        this.codes = numbers;
        this.placeId = placeId;
        this.position = position;
    }

    public PlaceMeta(String numbers, int placeId, Review review) {
        this.codes = numbers;
        this.placeId = placeId;
        this.review = review;
    }

    public final int getCount() {
        // An odd trailing character is not counted: length 5 gives 2.
        return this.codes != null ? this.codes.length() >> 1 : 0;
    }

    public final String getCodeAt(int index) {
        index = index << 1;
        // Index 1 maps to characters 2 and 3. With length 5, index 2 starts at 4, which is past
        // length minus 2, so it returns null.
        return this.codes == null || index < 0 || index > this.codes.length() - 2 ? null : this.codes.substring(index, index + 2);
    }

    public final void parseMeta(String json) {
        if (json == null) {
            this.metaById = null;
            return;
        }

        SparseArray meta = new SparseArray();
        try {
            for (Photo photo : Photo.parseList(new JSONObject(json))) {
                // Numbers with equal hash codes share one slot, and the later photo replaces the
                // earlier.
                meta.put(photo.number.hashCode(), photo);
            }
        }
        catch (JSONException e) {
            // A parse failure leaves metaById null, the same as null input.
            meta = null;
        }
        this.metaById = meta;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        final Bundle b = new Bundle();
        b.putSparseParcelableArray("meta", this.metaById);
        b.putString("num", this.codes);
        b.putInt("pos", this.position);
        b.putInt("pid", this.placeId);
        dest.writeBundle(b);
    }

    public static final Creator<PlaceMeta> CREATOR = new ParcelFactory(24);
}
