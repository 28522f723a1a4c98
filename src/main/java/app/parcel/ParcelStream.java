/*
 * Reads and writes keyed fields in a Parcel, where each field starts with an int size and an int
 * key. beginField back-fills the previous field's size once the next one starts, using positions
 * to find each size slot. hasKey walks forward from position toward end, skipping whole fields,
 * and never rewinds. copy makes a nested stream sharing the parcel and the three stores.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;

import app.collection.ArrayMapStore;

/** Reads and writes keyed fields of a {@link android.os.Parcel}. */
public final class ParcelStream extends ParcelBase {
	public final SparseIntArray positions = new SparseIntArray();

    public final Parcel parcel;

    /** Start and ending positions in the parcel. */
	public final int start, end;

	/** Current position. */
	public int position;

	public final String tag;

    /** Key of the field written last and key of the field read last. */
	public int lastKey = -1, currentKey = -1;

    public ParcelStream(@NonNull Parcel parcel) {
		this(parcel, parcel.dataPosition(), parcel.dataSize(),
		     "", new ArrayMapStore(), new ArrayMapStore(), new ArrayMapStore());
    }

    @Override
    public ParcelStream copy() {
    	// A stream still at its start keeps its end; otherwise its current position becomes the
    	// copy's end.
    	return new ParcelStream(parcel, parcel.dataPosition(), position == start ? end : position, 
    	                        tag + "  ", types, values, names);
    }

    @Override
    public void beginField(int key) {
    	int p;
    	// The stored size spans the previous field's header and body: a field begun at 100, with
    	// the parcel now at 140, gets 40.
    	if (lastKey >= 0) {
		    p = positions.get(lastKey);
		    int current = parcel.dataPosition();
		    parcel.setDataPosition(p);
		    parcel.writeInt(current - p);
		    parcel.setDataPosition(current);
	    }
    	lastKey = key;
	    positions.put(lastKey, parcel.dataPosition());
    	parcel.writeInt(0);
    	parcel.writeInt(key);
    }

	public ParcelStream(Parcel parcel, int start, int end, String tag, 
	                     ArrayMapStore types, ArrayMapStore values, ArrayMapStore names) {
		super(types, values, names);
		this.parcel = parcel;
		this.start = start;
		this.end = end;
		this.position = start;
		this.tag = tag;
	}

	@Override
	public boolean hasKey(int key) {
		while (position < end) {
			if (currentKey == key) {
				return true;
			}

			// Keys compare as decimal strings, so 10 counts as smaller than 9.
			if (String.valueOf(currentKey).compareTo(String.valueOf(key)) > 0) {
				return false;
			}

			// read this field's size in bytes and its key
			int p = position;
			parcel.setDataPosition(p);
			int fieldSize = parcel.readInt();
			currentKey = parcel.readInt();
			// Skipping the full size lands on the next field's header.
			position += fieldSize;
		}
		return currentKey == key;
	}
}
