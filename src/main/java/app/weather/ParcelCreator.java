/*
 * Rebuilds objects from parcels. For kind 0 it restores a ForecastRequest from the Bundle that its
 * writeToParcel wrote. Only location, timezone and daylight come back, and the other fields keep
 * their defaults. Any other kind yields null.
 */
package app.weather;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable decoder; kind selects the type that is created.
 */
public final class ParcelCreator implements Parcelable.Creator
{
	public final int kind;

	@Override
	public final Object createFromParcel(final Parcel parcel)
	{
		switch (kind) {
			case 0://ForecastRequest:
				// The class loader lets the Bundle create the parcelled LatLng.
				final Bundle bundle = parcel.readBundle(ParcelCreator.class.getClassLoader());
				final ForecastRequest request = new ForecastRequest();
				request.location = bundle.getParcelable("location");
				request.timezone = bundle.getInt("timezone");
				request.daylight = bundle.getInt("daylight");
				return request;
			default:
				return null;
		}
	}

	@Override
	public final Object[] newArray(final int size)
	{
		switch (kind) {
			case 0://ForecastRequest:
				return new ForecastRequest[size];
			default:
				return null;
		}
	}

	public ParcelCreator(final int kind)
	{
		this.kind = kind;
	}
}
