/*
 * Parcelable holder of an id, an index and a String-to-Integer map. The two ints are written
 * first, then the map as a Bundle of ints, and the constructor reads them back in that order.
 */
package app.auth3;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import app.login.ParcelFactory;

import java.util.HashMap;

public final class IndexedIntMap implements Parcelable {
	public static final Parcelable.Creator<IndexedIntMap> CREATOR = new ParcelFactory(14);

	public final int id;

	/**
	 * Holds -1 until a value is read from a parcel.
	 */
	public int index = -1;

	public final HashMap<String, Integer> values;

	public IndexedIntMap(@NonNull Parcel in) {
		this.id = in.readInt();
		this.index = in.readInt();

		Bundle bundle = in.readBundle(IndexedIntMap.class.getClassLoader());
		values = new HashMap<>();
		for (String key : bundle.keySet()) {
			values.put(key, bundle.getInt(key));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(@NonNull Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(index);
		Bundle bundle = new Bundle();
		for (String key : values.keySet()) {
			// Unboxes each value, so a null entry throws NullPointerException.
			bundle.putInt(key, values.get(key));
		}
		dest.writeBundle(bundle);
	}
}
