/*
 * Holds one park or place record and converts it between a database row, a server JSON object, a
 * Parcel and display strings. Coordinates are kept as integer microdegrees, and the code converts
 * them to degrees only when formatting, measuring distance or building a map position. The same
 * COLUMNS order is used when reading a Cursor and when writing ContentValues, and writing also
 * adds seven packed tile keys for coarse spatial lookup. loadReviews hands the park to a
 * background ReviewTask, which fills data and loaded and reports back through listener.
 */
package app.fenlenix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mideto.android.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.login.ParcelFactory;

final public class Park implements Parcelable
{
    /**
     * Column names in storage order; each index constant below is a position in this array, so a
     * Cursor passed to the row constructor must be queried with this exact projection.
     */
    static public final String[] COLUMNS =
    {
        "id",
        "type",
        "status",
        "rank0",
        "lat", "lng",
        "stars",
        "votes",
        "rate",
        "value",
        "flags",
        "amenities",
        "title",
        "phone",
        "state",
        "city",
        "street",
        "pictures",
        "data",
        "tile0", "tile1", "tile2", "tile3", "tile4", "tile5", "tile6"
    };

    /**
     * Cursor index of the primary key column.
     */
    static private final int KEY = 0;

    /**
     * Cursor and COLUMNS positions; TILE is the first of seven consecutive tile columns, tile0
     * through tile6.
     */
    static private final int TYPE      =  1,
                             STATUS    =  2,
                             RANK      =  3,
                             LAT       =  4,
                             LNG       =  5,
                             STARS     =  6,
                             VOTES     =  7,
                             RATE      =  8,
                             VALUE     =  9,
                             FLAGS     = 10,
                             AMENITIES = 11,
                             TITLE     = 12,
                             PHONE     = 13,
                             STATE     = 14,
                             CITY      = 15,
                             STREET    = 16,
                             PICTURES  = 17,
                             DATA      = 18,
                             TILE      = 19;

    /**
     * Highest zoom shift used for the packed tile keys, giving seven keys for zooms 0..6.
     */
    private static final int MAX_TILE_ZOOM = 6;

    public String    facebook;
    public String    phone;

    // auxiliary
    public String rAmerica;
    public long amenities;

    // values ×10^6
    public int lat;
    public int lng;

    public int type;
    public int    flags          = 100663296; // default flag bits

    /**
     * Primary key; it is also used for review requests and image URLs.
     */
    public int pkId     = 0;
    public int status;
    public int stars;
    public int votes;
    public int rank;
    public int rate = -1, value;

    /**
     * Position and map marker are runtime-only; they are copied by the copy constructor but never
     * stored in a row.
     */
    public int position           = -1;
    public Marker marker          = null;
    public String website         = null;
    public String title;
    public String city;
    public String state;
    public String street;
    public String pictures;
    public String data            = null;

    public int elevation          = 0;
    public int timeZone           = 0;
    public int daylight           = 0;
    public int distance           = 0;  // distance from a given location in meters

    /**
     * Set to false when a ReviewTask is created and to true only after a remote review response
     * parses successfully.
     */
    public boolean loaded         = false;

    public String promoJson;

    // tile hint
    public int tile;

    // review task- one at a time
    public ReviewTask reviewTask;

    // receives review results
    public PlaceCallbacks listener;

    public Park()
    {
    }

    /**
     * Fields missing from the JSON keep their field defaults, for example rate stays -1.
     */
    public Park(JSONObject result) throws JSONException
    {
        readJson(result);
    }

    /**
     * Reads columns by fixed index rather than by name, so the cursor's column order must match
     * COLUMNS.
     */
    public Park(Cursor row)
    {
        this();

        pkId      = row.getInt(KEY);
        type      = row.getInt(TYPE);
        status    = row.getInt(STATUS);
        rank      = row.getInt(RANK);
        lat       = row.getInt(LAT);
        lng       = row.getInt(LNG);
        stars     = row.getInt(STARS);
        votes     = row.getInt(VOTES);
        rate      = row.getInt(RATE);
        value     = row.getInt(VALUE);
        flags     = row.getInt(FLAGS);
        amenities = row.getLong(AMENITIES);
        title     = row.getString(TITLE);
        phone     = row.getString(PHONE);
        state     = row.getString(STATE);
        city      = row.getString(CITY);
        street    = row.getString(STREET);
        pictures  = row.getString(PICTURES);
        data      = row.getString(DATA);
        // Only tile0, the zoom-0 key, is read back into tile; the other tile columns are
        // write-only here.
        tile      = row.getInt(TILE);
    }

    // copy constructor
    @SuppressWarnings("CopyConstructorMissesField")
    public Park(Park park)
    {
        // Copies stored and detail fields; loaded, listener, reviewTask and promoJson are left at
        // their defaults.
        pkId      = park.pkId;
        type      = park.type;
        status    = park.status;
        rank      = park.rank;
        lat       = park.lat;
        lng       = park.lng;
        stars     = park.stars;
        votes     = park.votes;
        rate      = park.rate;
        value     = park.value;
        flags     = park.flags;
        amenities = park.amenities;
        title     = park.title;
        phone     = park.phone;
        state     = park.state;
        city      = park.city;
        street    = park.street;
        pictures  = park.pictures;
        data      = park.data;
        tile      = park.tile;

        elevation = park.elevation;
        timeZone  = park.timeZone;
        daylight  = park.daylight;
        website   = park.website;
        facebook  = park.facebook;
        rAmerica  = park.rAmerica;

        distance  = park.distance;

        position = park.position;
        // The Marker reference is shared, not duplicated, so both copies point at the same map
        // marker.
        marker   = park.marker;

        // transient: loaded listener reviewTask
    }

    /**
     * Builds one insert or update row; the tile columns are derived from lat and lng instead of
     * being copied from the tile field.
     */
    public ContentValues toContentValues()
    {
        ContentValues cv = new ContentValues();

        cv.put(COLUMNS[KEY],       pkId);
        cv.put(COLUMNS[TYPE],      type);
        cv.put(COLUMNS[STATUS],    status);
        cv.put(COLUMNS[RANK],      rank);
        cv.put(COLUMNS[LAT],       lat);
        cv.put(COLUMNS[LNG],       lng);
        cv.put(COLUMNS[STARS],     stars);
        cv.put(COLUMNS[VOTES],     votes);
        cv.put(COLUMNS[RATE],      rate);
        cv.put(COLUMNS[VALUE],     value);
        cv.put(COLUMNS[FLAGS],     flags);
        cv.put(COLUMNS[AMENITIES], amenities);
        cv.put(COLUMNS[TITLE],     title);
        cv.put(COLUMNS[PHONE],     phone);
        cv.put(COLUMNS[STATE],     state);
        cv.put(COLUMNS[CITY],      city);
        cv.put(COLUMNS[STREET],    street);
        cv.put(COLUMNS[PICTURES],  pictures);
        cv.put(COLUMNS[DATA],      data);

        // Example: lat 40000000 and lng -105000000 give y90 130 and x180 75, so zoom 0 stores 130
        // + 75*256 = 19330 and zoom 1 stores 65 + 37*256 = 9537.
        for (int zoom = 0; zoom <= MAX_TILE_ZOOM; zoom++)
        {
            // pack number in 0-180 range to prevent triggering sign +/- check
            int x180 = (int) (lng * 1E-6 + 180);
            int y90  = (int) (lat * 1E-6 + 90);

            // Each zoom level halves both grid coordinates, so nearby parks share keys at higher
            // zooms; y90 is at most 180 and fits in the low 8 bits.
            x180 >>= zoom;
            y90  >>= zoom;

            // pack y90+256*x180
            cv.put(COLUMNS[TILE + zoom], (y90 + (x180 << 8))); // multiply by 256 via shift
        }
        return cv;
    }

    /**
     * Uses the first two characters of pictures as the image id, so "ab12" gives "ab", and a
     * shorter string gives an empty URL.
     */
    public String getImageUrl(Context context)
    {
        String imageID = null;
        try
        {
            imageID = pictures.substring(0, 2);
        }
        catch (StringIndexOutOfBoundsException e)
        {
            // too short: no image
        }
        // The URL is produced by the url_images string resource formatted with pkId and the image
        // id.
        return (imageID == null) ? "" : context.getString(R.string.url_images, pkId, imageID);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes every field into a single Bundle under string keys, so the reading side has to use
     * these same key names; marker, loaded, promoJson, reviewTask and listener are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        Bundle bundle = new Bundle();

        // listener excluded
        // loader excluded

        bundle.putInt("position", position);

        bundle.putInt("PkId", pkId);
        bundle.putInt("Type", type);
        bundle.putInt("Status", status);
        bundle.putInt("Rank0", rank);

        bundle.putString("Title", title);

        bundle.putInt("Lat", lat);
        bundle.putInt("Lng", lng);
        bundle.putInt("Stars", stars);
        bundle.putInt("Votes", votes);
        bundle.putString("Website", website);

        bundle.putInt("Rate", rate);
        bundle.putInt("Value", value);
        bundle.putLong("Amenities", amenities);

        bundle.putString("City", city);
        bundle.putString("State", state);
        bundle.putString("Phone", phone);

        bundle.putString("Pictures", pictures);
        bundle.putString("Street", street);

        bundle.putString("Data", data);
        bundle.putInt("Tile", tile);

        bundle.putString("Facebook", facebook);
        bundle.putString("rAmerica", rAmerica);

        bundle.putInt("Elevation", elevation);
        bundle.putInt("TimeZone", timeZone);
        bundle.putInt("DayLight", daylight);
        bundle.putInt("Distance", distance);
        bundle.putInt("flags", this.flags);

        dest.writeBundle(bundle);
    }

    /**
     * Creates Park instances when a Parcel is read back.
     */
    public static final Parcelable.Creator<Park> CREATOR = new ParcelFactory(27);

    /**
     * Status 1 gives full opacity, any status above 1 gives 0.5, and zero or negative gives 0.3.
     */
    public float getStatusAlpha()
    {
        return (status == 1) ?    1.00f:
               (status >  1) ?    0.50f:
                                  0.30f;
    }

    public String getLabel()
    {
        return buildLabel(128);
    }

    /**
     * With an empty street the result is only the city and state label.
     */
    public String buildAddress(String separator)
    {
        return (street.length() > 0) ? street + separator + getLabel() : getLabel();
    }

    /**
     * The city gets whatever width is left after the state, but never less than 8; with truncate
     * 128 and state "Colorado", a city longer than 120 is cut to 119 characters plus "... ".
     */
    public String buildLabel(int truncate)
    {
        final int MIN_CITY = 8;
        int width = Math.max(truncate - state.length(), MIN_CITY);

        return ((city.length() > width) ? (city.substring(0, width - 1) + "... ") : city) + ", " + state;
    }

    /**
     * Elevation is taken as feet; 9000 gives "9,000 ft", or round(9000 * 0.3048) = 2743, giving
     * "2,743 m".
     */
    public String formatElevation(boolean isMeters)
    {
        final String US = "ft";
        final String SI = "m";

        long elevFeet   = elevation;
        long elevMeters = Math.round(elevFeet * 0.3048);

        return isMeters ? ((elevMeters < 1000) ? String.format(Locale.US, "%d %s",
                         elevMeters, SI) : String.format(Locale.US, "%d,%03d %s",
                         elevMeters / 1000, elevMeters % 1000, SI))
                        :
                         ((elevFeet   < 1000) ? String.format(Locale.US, "%d %s",
                           elevFeet,   US) : String.format(Locale.US, "%d,%03d %s",
                         elevFeet   / 1000, elevFeet   % 1000, US));
    }

    /**
     * Converts microdegrees to degrees, for example 40000000 to 40.0.
     */
    public LatLng getLatLng()
    {
        final double E6 = 1.0 / 1E6;
        return new LatLng(lat * E6, lng * E6);
    }

    /**
     * The accurate form is degrees, minutes and seconds with a hemisphere letter; otherwise it is
     * signed decimal degrees to four places.
     */
    public String formatLatitude(boolean accurate)
    {
        return accurate ?
            formatCoordinate(lat, (lat > 0) ? "N" : "S") :
            String.format(Locale.US, "%.4f", lat * 1E-6);
    }

    public String formatLongitude(boolean accurate)
    {
        return accurate ?
            formatCoordinate(lng, (lng > 0) ? "E" : "W") :
            String.format(Locale.US, "%.4f", lng * 1E-6);
    }

    /**
     * An empty phone gives an empty link rather than a bare "tel:".
     */
    public String getPhoneLink()
    {
        return phone.isEmpty() ? "" : String.format("tel:%s", phone);
    }

    /**
     * Example indexes: rate -1 gives (9)/10 = 0 and an empty string, 0 gives 1 and "¢", 10 gives
     * "$", 25 gives "$$", and 50 or more gives index 6, "$$$$$".
     */
    public String getPriceLevel()
    {
        final String COST = "$";
        final String[] legend = { "", "¢", COST, COST + COST, COST + COST + COST, COST + COST + COST + COST, COST + COST + COST + COST + COST };

        // price is 0..50 displays as 5 buckets of $, $$.. $$$$$
        //           0,1..10,..20,..30,..40,..50

        // rate clamped for -1 as undetermined

        return legend[Math.max(Math.min((rate + 10) / 10, 6), 0)];
    }

    /**
     * stars is stored as tenths of a star and clamped to 0..50, so 43 gives "4.3" and 70 gives
     * "5.0".
     */
    public String getRatingText()
    {
        final int MAX_STARS = 5;
        final double SCALE  = 1 / 10.0;

        double level = Math.max(0, Math.min(MAX_STARS * 10, stars));

        return String.format(Locale.US, "%.1f", (level * SCALE));
    }

    public String getReviewCountText()
    {
        return (votes == 0) ? "None" : (votes == 1) ? "1 Review" : (votes + " Reviews");
    }

    /**
     * Starts a new ReviewTask unless the current one is RUNNING, so repeated calls while a load is
     * in progress are ignored; a finished or never-started task is replaced.
     */
    public void loadReviews(Context context, String userId, String cachedJson, String responseJson)
    {
        AsyncTask.Status state = (reviewTask == null) ? AsyncTask.Status.FINISHED : reviewTask.getStatus();
        if(state != AsyncTask.Status.RUNNING)
        {
            reviewTask = new ReviewTask(this, context, userId, cachedJson, responseJson);
            reviewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }


    /**
     * Stores the straight-line distance in meters from latLng to the park, rounded to the nearest
     * meter, or 0 when latLng is null.
     */
    public void updateDistance(LatLng latLng)
    {
        int distance;
        if(latLng != null)
        {
            Location target = new Location("");
            Location center = new Location("");

            target.setLatitude(latLng.latitude);
            target.setLongitude(latLng.longitude);

            center.setLatitude(lat * 1E-6);
            center.setLongitude(lng * 1E-6);

            distance = Math.round(target.distanceTo(center));
        }
        else
        {
            distance = 0;
        }
        this.distance = distance;
    }

    ////
    public void readJson(JSONObject result) throws JSONException
    {
        // An object with no keys returns null names and leaves every field unchanged.
        JSONArray names = result.names();
        if (names == null)
        {
            return;
        }

        // Only known keys are applied and any other key is ignored, so a partial object updates
        // just the fields it contains.
        for (int i = 0; i < names.length(); i++)
        {
            String name = names.getString(i);
            switch (name)
            {
                case "id":
                    pkId = result.getInt(name);
                    break;

                case "title":
                    title = result.getString(name);
                    break;

                case "type":
                    type = result.getInt(name);
                    break;

                case "status":
                    status = result.getInt(name);
                    break;

                case "rank0":
                    rank = result.getInt(name);
                    break;

                case "lat":
                    lat = result.getInt(name);
                    break;

                case "lng":
                    lng = result.getInt(name);
                    break;

                case "stars":
                    stars = result.getInt(name);
                    break;

                case "votes":
                    votes = result.getInt(name);
                    break;

                case "website":
                    website = result.getString(name);
                    // An empty website string is stored as null so later code can test a single
                    // value for absence.
                    if (website.isEmpty()) website = null;
                    break;

                case "rate":
                    rate = result.getInt(name);
                    break;

                case "value":
                    value = result.getInt(name);
                    break;

                case "amenities":
                    // amenities is read through its string form into a 64-bit long; a value that
                    // is not numeric throws NumberFormatException.
                    amenities = Long.parseLong(result.getString(name));
                    break;

                case "city":
                    city = result.getString(name);
                    break;

                case "state":
                    state = result.getString(name);
                    break;

                case "phone":
                    phone = result.getString(name);
                    break;

                case "pictures":
                    pictures = result.getString(name);
                    break;

                case "street":
                    street = result.getString(name);
                    break;

                case "facebook":
                    facebook = result.getString(name);
                    if (facebook.isEmpty()) facebook = null;
                    break;

                case "ramerica":
                    rAmerica = result.getString(name);
                    if (rAmerica.isEmpty()) rAmerica = null;
                    break;

                case "flags":
                    flags = result.getInt(name);
                    break;

                case "elevation":
                    elevation = result.getInt(name);
                    break;

                case "timezone":
                    timeZone = result.getInt(name);
                    break;

                case "daylight":
                    daylight = result.getInt(name);
                    break;
            }
        }
    }

    /* static */

    static public String formatCoordinate(int muDegree, String suffix)
    {
        // Example: 39739200 gives 39.7392, so 39 degrees, floor(2384.352) % 60 = 44 minutes and
        // floor(143061.12) % 60 = 21 seconds, shown as 39°44'21" with the suffix.
        double angle = Math.abs(muDegree * 1E-6);

        int degree = (int) angle;
        int minute = ((int) Math.floor(angle * 60)) % 60;
        int second = ((int) Math.floor(angle * 3600)) % 60;

        return String.format(Locale.US, "%d°%02d'%02d\" %s", degree, minute, second, suffix);
    }
}
