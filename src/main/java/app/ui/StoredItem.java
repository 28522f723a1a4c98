/*
 * Parcelable record of a name and a timestamp. The Parcel constructor reads the fields in the
 * order writeToParcel writes them, string then long. Changing one without the other corrupts
 * unparcelling. CREATOR is a ParcelFactory built with 7.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

import app.login.ParcelFactory;

public final class StoredItem implements Parcelable {
    public static final Parcelable.Creator<StoredItem> CREATOR = new ParcelFactory(7);

    public String name;
    public long timestamp;

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Leaves name null and timestamp 0.
     */
    public StoredItem() {}

    public StoredItem(Parcel parcel) {
        name = parcel.readString();
        timestamp = parcel.readLong();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeLong(timestamp);
    }
}
