/*
 * Acts as one Parcelable.Creator for many model types, picking the type by the index fixed at
 * construction. newArray and createFromParcel switch on the same indices, so the array element
 * type matches the type of object built. Indices 7 and 14 hand the parcel to the type's own Parcel
 * constructor. Every other case reads a single Bundle and copies values by string key into fields
 * or constructor arguments, so the writing side must store a Bundle with identical keys and value
 * types. Any unlisted index falls to SettingOption in both methods.
 */
package app.login;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.api.model.KeyValue;
import app.api.model.Photo;
import app.api.model.PlaceMeta;
import app.api.model.Review;
import app.auth.SearchOptions;
import app.auth.SettingOption;
import app.auth3.IndexedIntMap;
import app.fenlenix.Park;
import app.fenlenix.SearchResults;
import app.data.MapPlace;
import app.menu.TripPlannerAdapter;
import app.ui.StoredItem;

public final class ParcelFactory implements Parcelable.Creator
{
	// Selects which parcelable type this creator builds
	public final int type;

	public ParcelFactory(int type)
	{
		this.type = type;
	}

	/**
	 * The size goes straight into the array creation; a negative size throws
	 * NegativeArraySizeException.
	 */
	@Override
	public final Object[] newArray(int size)
	{
		// Any index not listed, negative included, builds SettingOption arrays.
		switch (type)
		{
			case 7: return new StoredItem[size];
			case 14: return new IndexedIntMap[size];
			case 20: return new TripPlannerAdapter[size];
			case 21: return new MapPlace[size];
			case 22: return new KeyValue[size];
			case 23: return new Photo[size];
			case 24: return new PlaceMeta[size];
			case 25: return new Review[size];
			case 26: return new SearchResults[size];
			case 27: return new Park[size];
			case 28: return new SearchOptions[size];
			default: return new SettingOption[size];
		}
	}

	@Override
	public final Object createFromParcel(Parcel source)
	{
		// Any index not listed is read as a SettingOption bundle.
		switch (type)
		{
			case 7: return new StoredItem(source);
			case 14: return new IndexedIntMap(source);
			case 20:
				{
					// This class's own loader is passed so that Parcelable values inside the
					// bundle, such as the "items" list, can be rebuilt; a key absent from the
					// bundle yields null, 0 or false instead of an error.
					Bundle b = source.readBundle(ParcelFactory.class.getClassLoader());
					TripPlannerAdapter p = new TripPlannerAdapter();
					p.stops = b.getParcelableArrayList("items");
					p.roundTrip = b.getBoolean("round_trip");
					p.avoidTolls = b.getBoolean("avoid_tolls");
					p.avoidHighways = b.getBoolean("avoid_highways");
					p.avoidFerries = b.getBoolean("avoid_ferries");
					return p;
				}
				case 21:
				{
					Bundle b = source.readBundle(ParcelFactory.class.getClassLoader());
					MapPlace p = new MapPlace();
					p.position = b.getInt("position");
					p.type = b.getInt("type");
					// Keys are case-sensitive and mixed here: "position" and "type" are lowercase
					// while the rest are capitalised, and the writer's keys must match exactly.
					p.title = b.getString("Title");
					p.address = b.getString("Address");
					p.distance = b.getInt("Distance");
					p.duration = b.getInt("Duration");
					p.lat = b.getDouble("Lat");
					p.lng = b.getDouble("Lng");
					return p;
				}
				case 22:
				{
					Bundle b = source.readBundle(ParcelFactory.class.getClassLoader());
					KeyValue p = new KeyValue(b.getString("title"), b.getString("value"));
					return p;
				}
				case 23:
				{
					Bundle b = source.readBundle(ParcelFactory.class.getClassLoader());
					// The arguments are positional, so their order must follow the Photo
					// constructor's parameter order.
					Photo p = new Photo(
							b.getInt("id"),
							b.getInt("pid"),
							b.getInt("status"),
							b.getInt("helpful"),
							b.getString("num"),
							b.getString("date"),
							b.getBoolean("edit")
					);
					return p;
				}
				case 24:
				{
					Bundle b = source.readBundle(ParcelFactory.class.getClassLoader());
					PlaceMeta p = new PlaceMeta(b.getString("num"), b.getInt("pos"), b.getInt("pid"));
					// metaById is filled after construction, from the sparse array stored under
					// "meta".
					p.metaById = b.getSparseParcelableArray("meta");
					return p;
				}
				case 25:
				{
					Bundle b = source.readBundle(ParcelFactory.class.getClassLoader());
					Review p = new Review();
					p.id = b.getInt("id");
					p.user = b.getString("user");
					p.date = b.getString("date");
					p.rate = b.getInt("rate");
					p.title = b.getString("title");
					// Field and key names differ here: reviewText comes from "review" and response
					// from "reply".
					p.reviewText = b.getString("review");
					p.response = b.getString("reply");
					p.rating = b.getInt("rating");
					p.status = b.getInt("status");
					p.helpfulCount = b.getInt("helpful");
					p.edited = b.getBoolean("edit");
					return p;
				}
				case 26:
				{
					Bundle b = source.readBundle(ParcelFactory.class.getClassLoader());
					SearchResults p = new SearchResults();
					p.copiedIds = b.getIntegerArrayList("copiedIds");
					p.sortedIds = b.getIntegerArrayList("sortedIds");
					p.position = b.getInt("position");
					// sortMode is read from the key "order".
					p.sortMode = b.getInt("order");
					p.settings = b.getParcelable("options");
					return p;
				}
				case 27:
				{
					Bundle b = source.readBundle(ParcelFactory.class.getClassLoader());
					Park p = new Park();
					p.position = b.getInt("position");
					p.pkId = b.getInt("PkId");
					p.type = b.getInt("Type");
					p.status = b.getInt("Status");
					// rank is read from the key "Rank0".
					p.rank = b.getInt("Rank0");
					p.title = b.getString("Title");
					// Park reads Lat and Lng as ints, whereas MapPlace reads them as doubles; a
					// value stored as another type gives 0, because typed Bundle getters return
					// the default on a type mismatch.
					p.lat = b.getInt("Lat");
					p.lng = b.getInt("Lng");
					p.stars = b.getInt("Stars");
					p.votes = b.getInt("Votes");
					p.website = b.getString("Website");
					p.rate = b.getInt("Rate");
					p.value = b.getInt("Value");
					p.amenities = b.getLong("Amenities");
					p.city = b.getString("City");
					p.state = b.getString("State");
					p.phone = b.getString("Phone");
					p.pictures = b.getString("Pictures");
					p.street = b.getString("Street");
					p.data = b.getString("Data");
					p.tile = b.getInt("Tile");
					p.facebook = b.getString("Facebook");
					p.rAmerica = b.getString("rAmerica");
					p.elevation = b.getInt("Elevation");
					p.timeZone = b.getInt("TimeZone");
					p.daylight = b.getInt("DayLight");
					p.distance = b.getInt("Distance");
					// Like "position", this key is lowercase while the other Park keys are
					// capitalised.
					p.flags = b.getInt("flags");
					return p;
				}
				case 28:
				{
					Bundle b = source.readBundle(ParcelFactory.class.getClassLoader());
					SearchOptions p = new SearchOptions();
					p.proEnabled = b.getBoolean("pro");
					p.bounds = b.getParcelable("bounds");
					p.searchLocation = b.getParcelable("search");
					p.origin = b.getInt("origin");
					p.limit = b.getInt("limit");
					p.appearance = b.getInt("appearance");
					return p;
				}
				default:
				{
					Bundle b = source.readBundle(ParcelFactory.class.getClassLoader());
					// Unlisted indices land here and read a SettingOption from a bundle holding
					// name, title, fields, values, index, defIndex and icon.
					SettingOption p = new SettingOption(
							b.getString("name"),
							b.getString("title"),
							b.getStringArray("fields"),
							b.getIntArray("values"),
							b.getInt("index"),
							b.getInt("defIndex"),
							b.getInt("icon")
					);
					return p;
				}
		}
	}
}
