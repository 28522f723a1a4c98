/*
 * Models one stop of a trip: its place in the order, its type (start/end, stopover or disabled),
 * title, address, distance and duration, and coordinates. updateMarker keeps an optional map
 * marker in step with these fields. The inner task reverse-geocodes the coordinates to fill in the
 * address and an empty title. Stops are saved to JSON and to a Parcel; neither the marker nor the
 * pending task is saved.
 */
package com.mideto.android.common;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mideto.android.util.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gather information to generate a trip.
 */
public class TravelStop implements Parcelable
{
	public static final String TAG = "TravelStop";
	/**
	 * Appended when the coordinates are moved by hand, to mark the address as possibly stale;
	 * setLatLng adds it at most once.
	 */
	public static final String UNKNOWN_ADDRESS_TAG = " (?)";

	/**
	 * Drives the letter symbol (0 is A) and the marker's z-index.
	 */
	public int position;
	public int type;
	public String Title;
	public String Address;
	public int Distance;
	public int Duration;
	public double Lat;
	public double Lng;

	// location marker
	public Marker marker;

	// loading task
	public class LoadAddressFromGeo extends AsyncTask<Void, Void, Address>
	{
		Context context;
		TravelStop stop;

		public LoadAddressFromGeo(Context context, TravelStop stop)
		{
			this.context = context;
			this.stop = stop;
		}

		@Override
		protected Address doInBackground(Void... values)
		{
			try
			{
				// Asks for at most one result. Any exception gives null, the same as an empty
				// list, so no address change happens.
				Geocoder geo = new Geocoder(this.context, Locale.US);
				List<Address> addressList = geo.getFromLocation(this.stop.Lat, this.stop.Lng, 1);
				if (addressList.size() > 0)
				{
					return addressList.get(0);
				}
			}
			catch (Exception e)
			{
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Address address)
		{
			// A cancelled task's result is dropped, so when updateAddress replaces a task only the
			// newest lookup takes effect.
			if (address != null && !isCancelled())
			{
				ArrayList<String> addressName = new ArrayList<>(2);

				// Locality comes first, then admin area. For example, "Denver" and "Colorado" give
				// the Address "Denver, Colorado" and, if the title is empty, the Title "Denver".
				// When both are null, Address becomes empty and getAddress shows "Unknown".
				if (address.getLocality() != null)
					addressName.add(address.getLocality());
				if (address.getAdminArea() != null)
					addressName.add(address.getAdminArea());

				if (this.stop.Title.isEmpty() && !addressName.isEmpty())
					this.stop.Title = addressName.get(0);

				this.stop.Address = TextUtils.join(", ", addressName);
				this.stop.updateMarker();
			}
		}

		public void run(Void... params)
		{
			// Uses executeOnExecutor with the thread pool from API level HONEYCOMB on, and plain
			// execute below it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			else
				this.execute(params);
		}
	}
	public LoadAddressFromGeo geo;

	/**
	 * Constructor for default
	 */
	public TravelStop()
	{
		this.position = 0;
		this.type = TYPE_STOPOVER;
		this.Title = "";
		this.Address = "";
		this.Distance = 0;
		this.Duration = 0;
		// Default coordinates used until a real location is set.
		this.Lat = 39.8333333;	// center on the USA
		this.Lng = -98.585522;

		this.marker = null;
		this.geo = null;
	}

	/**
	 * Constructor for station
	 */
	public TravelStop(int position, String title, String address, double lat, double lng)
	{
		this.position = position;
		this.type = TYPE_STOPOVER;
		this.Title = title;
		this.Address = address;
		this.Distance = 0;
		this.Duration = 0;
		this.Lat = lat;
		this.Lng = lng;

		this.marker = null;
		this.geo = null;

		// Overwrites the raw address assigned above with its shortened form.
		this.setAddress(address);
	}

	public boolean isChecked()
	{
		// setCheck switches only between stopover and disabled, so a start/end stop that is
		// unchecked and then checked again comes back as a stopover.
		return this.type == TYPE_STOPOVER || this.type == TYPE_STARTEND;
	}
	public void setCheck(boolean enable)
	{
		this.type = enable ? TYPE_STOPOVER : TYPE_DISABLED;
	}

	public void setLatLng(LatLng latlng)
	{
		this.Lat = latlng.latitude;
		this.Lng = latlng.longitude;
		if (!this.Address.endsWith(UNKNOWN_ADDRESS_TAG))
		{
			this.Address += UNKNOWN_ADDRESS_TAG;
		}
		this.updateMarker();
	}

	public void setAddress(String address)
	{
		this.Address = address;
		if (address != null)
		{
			// keep the two parts that precede the last one
			String[] addr = address.split(", ");
			if (addr.length >= 3)
			{
				this.Address = String.format(Locale.US, "%s, %s", addr[addr.length - 3], addr[addr.length - 2]);
			}
		}
	}

	public void updateAddress(Context context)
	{
		if (this.geo != null)
		{
			// Cancels the previous lookup so its late result cannot overwrite the newer one.
			this.geo.cancel(true);
		}
		this.geo = new LoadAddressFromGeo(context, this);
		this.geo.run();
	}

	public String getTitle()
	{
		return this.Title.isEmpty() ? "New Place" : this.Title;
	}

	public String getAddress()
	{
		return this.Address.isEmpty() ? "Unknown" : this.Address;
	}

	public LatLng getLatLng()
	{
		return new LatLng(this.Lat, this.Lng);
	}

	/**
	 * Constructor from a JSON object
	 */
	public TravelStop(JSONObject file)
	{
		// Defaults are set first. If a key is missing, reading stops there: earlier fields keep
		// the JSON values and later ones keep the defaults. For example, a missing "lat" leaves
		// both coordinates at the default center.
		this();
		try
		{
			this.position = file.getInt("position");
			this.type = file.getInt("type");
			this.Title = file.getString("title");
			this.Address = file.getString("address");
			this.Lat = file.getDouble("lat");
			this.Lng = file.getDouble("lng");
			this.Distance = file.getInt("distance");
			this.Duration = file.getInt("duration");
		}
		catch (JSONException exception)
		{
			Log.d(TAG, "JSONException:  " + exception.getMessage());
		}
	}

	/**
	 * Get the JSON object
	 */
	public JSONObject getJSON()
	{
		JSONObject file = new JSONObject();
		try
		{
			file.put("position", this.position);
			file.put("type", this.type);
			file.put("title", this.Title);
			file.put("address", this.Address);
			file.put("lat", this.Lat);
			file.put("lng", this.Lng);
			file.put("distance", this.Distance);
			file.put("duration", this.Duration);
		}
		catch (JSONException exception)
		{
			Log.d(TAG, "JSONException:  " + exception.getMessage());
		}
		return file;
	}

	/**
	 * Generate a symbol for the stop (A->Z)
	 */
	public String getSymbol()
	{
		// Position 0 gives "A", 2 gives "C", and 25 or more gives "Z". Unchecked stops show "-".
		return (this.isChecked() ? String.format("%c", 'A' + Math.min(this.position, 25)) : "-");
	}

	/**
	 * indicate this place on the google map.
	 */
	public void addMarker(GoogleMap map)
	{
		// The marker is placed at the current coordinates and can be dragged; updateMarker then
		// sets its title, snippet, z-index and colour.
		this.marker = map.addMarker(new MarkerOptions()
				.position(new LatLng(Lat, Lng))
				.draggable(true));
		this.updateMarker();
	}

	public void updateMarker()
	{
		if (this.marker != null)
		{
			// Azure for a stopover, red for start/end, yellow for anything else, including
			// disabled.
			float color = this.type == TYPE_STOPOVER ? BitmapDescriptorFactory.HUE_AZURE : (this.type == TYPE_STARTEND ? BitmapDescriptorFactory.HUE_RED : BitmapDescriptorFactory.HUE_YELLOW);
			this.marker.setPosition(new LatLng(this.Lat, this.Lng));
			this.marker.setTitle(String.format("%s (%s)", this.getTitle(), this.getSymbol()));
			this.marker.setSnippet(this.getAddress());
			this.marker.setZIndex(this.position);
			this.marker.setIcon(BitmapDescriptorFactory.defaultMarker(color));
		}
	}

	/**
	 * Describe the parcel contents
	 */
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Write to the parcel
	 */
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order must match the read order in the Parcel constructor.
		out.writeInt(this.position);
		out.writeInt(this.type);
		out.writeString(this.Title);
		out.writeString(this.Address);
		out.writeInt(this.Distance);
		out.writeInt(this.Duration);
		out.writeDouble(this.Lat);
		out.writeDouble(this.Lng);
	}
	
	/**
	 * Read from the parcel
	 */
	public TravelStop(Parcel in)
	{
		this.position = in.readInt();
		this.type = in.readInt();
		this.Title = in.readString();
		this.Address = in.readString();
		this.Distance = in.readInt();
		this.Duration = in.readInt();
		this.Lat = in.readDouble();
		this.Lng = in.readDouble();

		// The marker and the geocoding task are not parcelled and start empty.
		this.marker = null;
		this.geo = null;
	}

	// Parcel creator
	public static final Parcelable.Creator<TravelStop> CREATOR = new Parcelable.Creator<TravelStop>()
	{
		public TravelStop createFromParcel(Parcel in)
		{
			return new TravelStop(in);
		}

		public TravelStop[] newArray(int size)
		{
			return new TravelStop[size];
		}
	};

	/**
	 * Stored as "type" in JSON and in the Parcel, so the numbers must stay stable.
	 */
	public static final int TYPE_STARTEND = 1;
	public static final int TYPE_STOPOVER = 0;
	public static final int TYPE_DISABLED = -1;
}
