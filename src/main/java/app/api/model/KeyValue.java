/*
 * Immutable title and value pair, used for one entry of a place's info object; it is written to a
 * parcel as a Bundle under "title" and "value" and read back through CREATOR.
 */
package app.api.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.login.ParcelFactory;

public final class KeyValue implements Parcelable {
    public KeyValue(String key, String value) {
        this.title = key;
        this.value = value;
    }

    public final String title;
    public final String value;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final Bundle b = new Bundle();
        b.putString("title", this.title);
        b.putString("value", this.value);
        dest.writeBundle(b);
    }

    public static final Creator<KeyValue> CREATOR = new ParcelFactory(22);
}
