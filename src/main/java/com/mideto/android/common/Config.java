/*
 * Supplies the app's map and list lookup data: category tables for point-of-interest types and
 * amenities, a per-type amenity mask, and marker icons and text chosen by type, rank and zoom. The
 * constructor builds one MarkerInfo per shown row of options_poi, and getMarkerInfo picks among
 * them. getMarkerBitmapDesc and getMarkerOptions turn that pick into map marker icons. When bitmap
 * caching is on, each MarkerInfo keeps its decoded Bitmap between calls, and many slots share one
 * object. The static helpers turn stored ratings, amenity bit sets and two-character image ids
 * into drawables, display strings and URLs.
 */
package com.mideto.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mideto.android.R;
import com.mideto.android.database.itemdata;

/**
 * Holds one marker choice for each type id plus a ranked set for the RV park type, so a map layer
 * can ask for an icon without knowing the tables.
 */
public class Config {
    protected Context context;
    /**
     * When true, getMarkerBitmapDesc decodes and keeps each icon's Bitmap; when false it builds
     * descriptors straight from resources.
     */
    protected boolean BitmapCacheEnabled;
    protected MarkerInfo defMarker;
    protected MarkerInfo altMarker;
    protected MarkerInfo dotMarker;
    /**
     * Ranked RV park markers: the item at position index in a list of total gets topMarker[index]
     * while index < total, at most 20 of them.
     */
    protected MarkerInfo[] topMarker;
    /**
     * Indexed by type id, TOTAL_TYPE_IDS slots; slots for ids that no options_poi row names hold
     * the shared defMarker object.
     */
    protected MarkerInfo[] cmnMarker;

    /**
     * GR rows are never stored by addCommonMarkers, because its id check needs id >= 0.
     */
    static final public int GR = -1; // group header

    static final public int RVPARK_TYPE_ID = 0;

    /**
     * Each row is {type id, string resource, drawable resource}; row order sets the grouping, so
     * ids need not be sequential, and a GR row opens each group with marker_none as its icon.
     */
    static final public int[][] options_poi = {

            { GR, R.string.header_comm_parks,    R.drawable.marker_none },
            { RVPARK_TYPE_ID, R.string.rvpark,   R.drawable.marker_rvpark },
            { 1,  R.string.koa,                  R.drawable.marker_koa},
            { 2,  R.string.jellystone,           R.drawable.marker_jellystone},
            { 3,  R.string.thousand_trails,      R.drawable.marker_1000trails},
            { 13, R.string.moose_lodge,          R.drawable.marker_moose },
            { 14, R.string.elks_lodge,           R.drawable.marker_elks },
            { 4,  R.string.adult,                R.drawable.marker_55},
            { GR, R.string.header_govt_parks,    R.drawable.marker_none },
            { 12, R.string.national_parks,       R.drawable.marker_nps },
            { 11, R.string.usforest,             R.drawable.marker_usforest },
            { 5,  R.string.state_parks,          R.drawable.marker_public_park},
            { 6,  R.string.public_lands,         R.drawable.marker_public_lands},
            { 7,  R.string.city_park,            R.drawable.marker_city_park},
            { 8,  R.string.military,             R.drawable.marker_military},
            { 9,  R.string.army_corps,           R.drawable.marker_army_corps},
            { 10, R.string.fairgrounds,          R.drawable.marker_fairgrounds },
            { GR, R.string.header_grocery_stores,R.drawable.marker_none },
            { 32, R.string.walmart_sc,           R.drawable.marker_walmart},
            { 33, R.string.walmart_nm,           R.drawable.marker_walmart},
            { 34, R.string.costco,               R.drawable.marker_costco},
            { 35, R.string.sams_club,            R.drawable.marker_sams_club},
            { 36, R.string.camping_world,        R.drawable.marker_camping_world},
            { 37, R.string.cracker_barrel,       R.drawable.marker_cracker_barrel},
            { GR, R.string.header_sports_stores, R.drawable.marker_none},
            { 38, R.string.gander_mountain,      R.drawable.marker_gander_mtn},
            { 39, R.string.cabelas,              R.drawable.marker_cabelas},
            { 40, R.string.rei,                  R.drawable.marker_rei},
            { 41, R.string.big5,                 R.drawable.marker_big5},
            { 42, R.string.dicks,                R.drawable.marker_dicks},
            { 43, R.string.bass_pro,             R.drawable.marker_basspro},
            { GR, R.string.header_areas,         R.drawable.marker_none },
            { 64, R.string.rest_area,            R.drawable.marker_rest_area},
            { 65, R.string.rvdump,               R.drawable.marker_rvdump },
            { 66, R.string.casino,               R.drawable.marker_casino },
            { 67, R.string.clearance,            R.drawable.marker_clearance },
            { GR, R.string.header_gas,            R.drawable.marker_none },
            { 68, R.string.gas_pilot,            R.drawable.marker_pilot},
            { 69, R.string.gas_ta,               R.drawable.marker_ta },
            { 70, R.string.gas_petro,            R.drawable.marker_petro},
            { 71, R.string.gas_lovers,           R.drawable.marker_lovers},
            { 72, R.string.gas_ambest,           R.drawable.marker_ambest},
            { 73, R.string.gas_others,           R.drawable.marker_gas},

    };

    /**
     * Same three-column layout as options_poi, but the first column is a bit position in an
     * amenity long; getAmenities tests each row's id in that long, so ids must stay within 0..63
     * to fit a 64-bit value.
     */
    static final public int[][] options_amn = {

            { GR, R.string.amenity_group_essential,     R.drawable.marker_none },
            { 2,  R.string.water,                       R.drawable.marker_none },
            { 3,  R.string.electric,                    R.drawable.marker_none },
            { 4,  R.string.fiftyamp,                    R.drawable.marker_none },
            { 5,  R.string.sewer,                       R.drawable.marker_none },
            { GR, R.string.amenity_group_important,     R.drawable.marker_none },
            { 6,  R.string.wifi,                        R.drawable.marker_none },
            { 17, R.string.laundry,                     R.drawable.marker_none },
            { 18, R.string.showers,                     R.drawable.marker_none },
            { 11, R.string.picnic_tables,               R.drawable.marker_none },
            { GR, R.string.amenity_group_special,       R.drawable.marker_none },
            { 8,  R.string.petsallowed,                 R.drawable.marker_none },
            { 14, R.string.dump_station,                R.drawable.marker_none },
            { 10, R.string.handicap,                    R.drawable.marker_none },
            { 9,  R.string.tents,                       R.drawable.marker_none },
            { GR, R.string.amenity_group_entertainment, R.drawable.marker_none },
            { 15, R.string.cabletv,                     R.drawable.marker_none },
            { 7,  R.string.pool,                        R.drawable.marker_none },
            { 20, R.string.fishing,                     R.drawable.marker_none },
            { 21, R.string.campfire,                    R.drawable.marker_none },
            { 30, R.string.grill,                       R.drawable.marker_none },
            { 22, R.string.playground,                  R.drawable.marker_none },
            { 23, R.string.restaurant,                  R.drawable.marker_none },
            { 24, R.string.boat_launch,                 R.drawable.marker_none },
            { GR, R.string.amenity_group_parking,       R.drawable.marker_none },
            { 0,  R.string.overnight_parking,           R.drawable.marker_none },
            { 1,  R.string.no_overnight_parking,        R.drawable.marker_none },
            { 29, R.string.rv_parking,                  R.drawable.marker_none },
            { GR, R.string.amenity_group_misc,          R.drawable.marker_none },
            { 12, R.string.restroom,                    R.drawable.marker_none },
            { 13, R.string.public_phone,                R.drawable.marker_none },
            { 16, R.string.vending,                     R.drawable.marker_none },
            { 19, R.string.propane,                     R.drawable.marker_none },
            { 25, R.string.trailer_drop,                R.drawable.marker_none },
            { 26, R.string.travel_store,                R.drawable.marker_none },
            { 27, R.string.scales,                      R.drawable.marker_none },
            { 28, R.string.rvs_welcome,                 R.drawable.marker_none },
            { GR, R.string.amenity_group_undefined,     R.drawable.marker_none },
            { 31, R.string.amenity31,                   R.drawable.marker_none },
            { 32, R.string.amenity32,                   R.drawable.marker_none },
            { 33, R.string.amenity33,                   R.drawable.marker_none },
            { 34, R.string.amenity34,                   R.drawable.marker_none },
            { 35, R.string.amenity35,                   R.drawable.marker_none },
            { 36, R.string.amenity36,                   R.drawable.marker_none },
            { 37, R.string.amenity37,                   R.drawable.marker_none },
            { 38, R.string.amenity38,                   R.drawable.marker_none },
            { 39, R.string.amenity39,                   R.drawable.marker_none },
            { 40, R.string.amenity40,                   R.drawable.marker_none },
            { 41, R.string.amenity41,                   R.drawable.marker_none },
            { 42, R.string.amenity42,                   R.drawable.marker_none },
            { 43, R.string.amenity43,                   R.drawable.marker_none },
            { 44, R.string.amenity44,                   R.drawable.marker_none },
            { 45, R.string.amenity45,                   R.drawable.marker_none },
            { 46, R.string.amenity46,                   R.drawable.marker_none },
            { 47, R.string.amenity47,                   R.drawable.marker_none },
            { 48, R.string.amenity48,                   R.drawable.marker_none },
            { 49, R.string.amenity49,                   R.drawable.marker_none },
            { 50, R.string.amenity50,                   R.drawable.marker_none },
            { 51, R.string.amenity51,                   R.drawable.marker_none },
            { 52, R.string.amenity52,                   R.drawable.marker_none },
            { 53, R.string.amenity53,                   R.drawable.marker_none },
            { 54, R.string.amenity54,                   R.drawable.marker_none },
            { 55, R.string.amenity55,                   R.drawable.marker_none },
            { 56, R.string.amenity56,                   R.drawable.marker_none },
            { 57, R.string.amenity57,                   R.drawable.marker_none },
            { 58, R.string.amenity58,                   R.drawable.marker_none },
            { 59, R.string.amenity59,                   R.drawable.marker_none },
            { 60, R.string.amenity60,                   R.drawable.marker_none },
            { 61, R.string.amenity61,                   R.drawable.marker_none },
            { 62, R.string.amenity62,                   R.drawable.marker_none },
            { 63, R.string.amenity63,                   R.drawable.marker_none },

    };


    /**
     * Same value as ConfigMask entry 0, the rvpark type.
     */
    static final public long RVPARKS_AMENITIES =  33554428L;

    /**
     * Size of cmnMarker; it is larger than ConfigMask, so marker lookups accept ids 74..95 while
     * getConfigMaskByType returns 0 for them.
     */
    static final public int TOTAL_TYPE_IDS = 96;
    /**
     * Long.MAX_VALUE: every bit except the sign bit is set, so all 63 usable positions count as
     * enabled.
     */
    static final public long ALL_ITEMS_ENABLED = 0x7FFFFFFFFFFFFFFFL;

    // Amenity bit mask per type id
    static final private long[] ConfigMask = {
            33554428L,      //  0 rvpark
            33480700L,      //  1 koa
            16702460L,      //  2 jellystone
            33480700L,      //  3 thousand_trails
            3071996L,       //  4 adult
            33480700L,      //  5 state_parks
            24533820L,      //  6 public_lands
            25092092L,      //  7 city_park
            22469628L,      //  8 military
            24533948L,      //  9 army_corps
            2547580L,       // 10 fairgrounds
            33554428L,      // 11 usforest
            33554428L,      // 12 national_parks
            6576956L,       // 13 moose_lodge
            24533820L,      // 14 elks_lodge
            0L,             // 15
            0L,             // 16
            0L,             // 17
            0L,             // 18
            0L,             // 19
            0L,             // 20
            0L,             // 21
            0L,             // 22
            0L,             // 23
            0L,             // 24
            0L,             // 25
            0L,             // 26
            0L,             // 27
            0L,             // 28
            0L,             // 29
            0L,             // 30
            0L,             // 31
            3L,             // 32 walmart_sc
            3L,             // 33 walmart_nm
            0L,             // 34 costco
            0L,             // 35 sams_club
            50111L,         // 36 camping_world
            3L,             // 37 cracker_barrel
            0L,             // 38 gander_mountain
            50047L,         // 39 cabelas
            0L,             // 40 rei
            0L,             // 41 big5
            0L,             // 42 dicks
            0L,             // 43 bass_pro
            0L,             // 44
            0L,             // 45
            0L,             // 46
            0L,             // 47
            0L,             // 48
            0L,             // 49
            0L,             // 50
            0L,             // 51
            0L,             // 52
            0L,             // 53
            0L,             // 54
            0L,             // 55
            0L,             // 56
            0L,             // 57
            0L,             // 58
            0L,             // 59
            0L,             // 60
            0L,             // 61
            0L,             // 62
            0L,             // 63
            12680517L,      // 64 rest_area
            4341764L,       // 65 rvdump
            33546237L,      // 66 casino
            0L,             // 67 clearance
            1049514317L,    // 68 gas_pilot
            1049514048L,    // 69 gas_ta
            1049514048L,    // 70 gas_petro
            1049514048L,    // 71 gas_lovers
            1049514048L,    // 72 gas_ambest
            1049514048L,    // 73 gas_others
    };

    /**
     * 20 MiB, written as 20*1024*1024 = 20971520 bytes.
     */
    static final public int SPACE_FOR_DATABASE = 20*1024*1024;

    static final public float MEMP_CACHE_SIZE = 0.25f;
    /**
     * 10 MiB, the same byte count as DISK_CACHE_SIZE.
     */
    static final public int SPACE_FOR_IMGCACHE = 1024*1024*10;

    static final public int MB = 1024*1024;
    static final public int DISK_CACHE_SIZE = 10 * MB;
    static final public String IMAGE_CACHE_DIR = "images";

    /**
     * Drawables for ranks 1 to 20; the constructor reads exactly 20 entries from it into
     * topMarker, so the two lengths must match.
     */
    static final private int[] RvparkMarker = {
            R.drawable.marker_rvpark01,
            R.drawable.marker_rvpark02,
            R.drawable.marker_rvpark03,
            R.drawable.marker_rvpark04,
            R.drawable.marker_rvpark05,
            R.drawable.marker_rvpark06,
            R.drawable.marker_rvpark07,
            R.drawable.marker_rvpark08,
            R.drawable.marker_rvpark09,
            R.drawable.marker_rvpark10,
            R.drawable.marker_rvpark11,
            R.drawable.marker_rvpark12,
            R.drawable.marker_rvpark13,
            R.drawable.marker_rvpark14,
            R.drawable.marker_rvpark15,
            R.drawable.marker_rvpark16,
            R.drawable.marker_rvpark17,
            R.drawable.marker_rvpark18,
            R.drawable.marker_rvpark19,
            R.drawable.marker_rvpark20,
    };

    /**
     * Twenty-one drawables indexed 0..20 by getStarsRating; low indexes repeat stars_00, and
     * indexes 4..9 step in pairs.
     */
    static final private int[] StarsRating = {
            R.drawable.stars_00,
            R.drawable.stars_00,
            R.drawable.stars_00,
            R.drawable.stars_00,
            R.drawable.stars_10,
            R.drawable.stars_10,
            R.drawable.stars_15,
            R.drawable.stars_15,
            R.drawable.stars_20,
            R.drawable.stars_20,
            R.drawable.stars_25,
            R.drawable.stars_27,
            R.drawable.stars_30,
            R.drawable.stars_33,
            R.drawable.stars_35,
            R.drawable.stars_37,
            R.drawable.stars_40,
            R.drawable.stars_43,
            R.drawable.stars_45,
            R.drawable.stars_47,
            R.drawable.stars_50,
    };

    /**
     * Inner class that pairs an icon and a label resource; bitmap stays null until
     * getMarkerBitmapDesc decodes it with caching on.
     */
    class MarkerInfo {
        Bitmap bitmap = null;
        int iconId;
        int textId;
        public MarkerInfo(int i, int t) { iconId = i; textId = t; }
    }

    /**
     * Builds all marker objects up front: fixed RV park markers, the 20 ranked ones, and a 96-slot
     * table filled with defMarker and then overwritten by the options_poi rows. Caching starts
     * off.
     */
    public Config(Context c) {
        context = c;
        BitmapCacheEnabled = false;
        defMarker = new MarkerInfo(R.drawable.marker_rvpark, R.string.rvpark);
        altMarker = new MarkerInfo(R.drawable.marker_rvpark_x, R.string.rvpark);
        dotMarker = new MarkerInfo(R.drawable.marker_rvparkxx, R.string.rvpark);
        topMarker = new MarkerInfo[20];
        for (int i = 0; i < topMarker.length; i++)
            topMarker[i] = new MarkerInfo(RvparkMarker[i], R.string.rvpark);
        cmnMarker = new MarkerInfo[Config.TOTAL_TYPE_IDS];
        // Filling every slot first means an id with no options_poi row still gets defMarker, never
        // null.
        for (int i = 0; i < cmnMarker.length; i++)
            cmnMarker[i] = defMarker;
        // This also stores a fresh MarkerInfo for id 0 (RVPARK_TYPE_ID), which getMarkerInfo
        // returns when zoom is -1.
        addCommonMarkers(options_poi);
    }

    /**
     * Stores a new MarkerInfo for each row whose id lies in 0..95, skipping GR headers; a later
     * row with the same id replaces an earlier one, and each call replaces any Bitmap cached for
     * those ids.
     */
    public void addCommonMarkers(int[][] opt) {
        for (int i = 0; i < opt.length; i++) {
            int id = opt[i][0];
            if (id >= 0 && id < cmnMarker.length) {
                MarkerInfo info = new MarkerInfo(opt[i][2], opt[i][1]);
                cmnMarker[id] = info;
            }
        }
    }

    public void setBitmapCacheEnabled(Boolean enabled) {
        BitmapCacheEnabled = enabled;
    }

    /**
     * For the RV park type with a real zoom, a ranked list (total > 0) gives topMarker[index] for
     * index < total and dotMarker past it; an unranked one (total == 0) gives dotMarker above zoom
     * 1 and altMarker otherwise. All other cases use cmnMarker[id].
     */
    private MarkerInfo getMarkerInfo(int id, int index, int total, int zoom) {
        try {
            if (id == RVPARK_TYPE_ID && zoom != -1) {
                if (total == 0)
                    return (zoom > 1) ? dotMarker : altMarker;
                return (index < total) ? topMarker[index] : dotMarker;
            } else
                return cmnMarker[id];
        } catch (ArrayIndexOutOfBoundsException e) {
            return defMarker;
        }
    }

    /**
     * With caching on, the first call for a MarkerInfo decodes its icon and later calls reuse that
     * Bitmap. Since many cmnMarker slots point to defMarker, they share one Bitmap. With caching
     * off, any kept Bitmap is dropped.
     */
    public BitmapDescriptor getMarkerBitmapDesc(int id, int index, int total, int zoom) {
        MarkerInfo info = getMarkerInfo(id, index, total, zoom);
        if (BitmapCacheEnabled) {
            if (info.bitmap == null) info.bitmap = BitmapFactory.decodeResource(context.getResources(), info.iconId);
            return BitmapDescriptorFactory.fromBitmap(info.bitmap);
        } else {
            info.bitmap = null;
            return BitmapDescriptorFactory.fromResource(info.iconId);
        }
    }

    /**
     * Item coordinates are integers in millionths of a degree, so a Lat of 37774900 becomes
     * 37.7749.
     */
    public MarkerOptions getMarkerOptions(itemdata item, int index, int total, int zoom) {
        // RV parks keep their rank: zIndex 100-index gives rank 0 the value 100 and rank 19 the
        // value 81, so better ranks draw above worse ones.
        if (item.Type == RVPARK_TYPE_ID)
            return new MarkerOptions()
                    .position(new LatLng(item.Lat*1e-6, item.Lng*1e-6))
                    .icon(getMarkerBitmapDesc(item.Type, index, total, zoom))
                    .zIndex(100-index);
        else
            return new MarkerOptions()
                    .position(new LatLng(item.Lat*1e-6, item.Lng*1e-6))
                    .icon(getMarkerBitmapDesc(item.Type, 0, total, zoom))
                    .anchor(0.5f, 0.5f).alpha(item.getAlpha());
    }

    /**
     * Uses the same choice as getMarkerBitmapDesc, so list views can show the same icon and label
     * that the map shows.
     */
    public int getMarkerIconResId(int id, int index, int total, int zoom) {
        return getMarkerInfo(id, index, total, zoom).iconId;
    }

    public int getMarkerTextResId(int id, int index, int total, int zoom) {
        return getMarkerInfo(id, index, total, zoom).textId;
    }

    /**
     * Scales a 0..50 rating onto the 21-entry StarsRating table and clamps it. For example, 37
     * gives round(14.8) = 15, which is stars_37, while 60 gives 24, clamped to 20.
     */
    public static int getStarsRating(int param) {
        int i = (int)Math.round(param/50.0*20.0);
        i = Math.max(0, Math.min(20, i));
        return StarsRating[i];
    }

    /**
     * Walks options_amn in display order and appends the localised name of every row whose id bit
     * Common.testBit finds in amenities. The delimiter goes only between names; noInfo is returned
     * when nothing matched.
     */
    public static String getAmenities(Context context, long amenities, String delimiter, String noInfo) {
        String str = "";
        String dlm = "";
        for (int i = 0; i < options_amn.length; i++)
            if (Common.testBit(amenities, options_amn[i][0])) {
                str += dlm + context.getString(options_amn[i][1]);
                dlm = delimiter;
            }

        return (str.isEmpty()) ? noInfo : str;
    }

    @Nullable
    public static String getImageId(int index, String str) {
        // Image ids are packed two characters each, so index n covers characters 2n up to 2n+2.
        // For example, index 1 of "a1b2c3" is "b2".
        int i = index << 1;
        int j = (index << 1) + 2;
        String r = null;
        // An index past the end, or a negative one, makes substring throw, and the method then
        // returns null; with "a1b2c3", index 3 asks for 6..8.
        try { r = str.substring(i, j); } catch (StringIndexOutOfBoundsException e) {}
        return r;
    }

    public static String getImageUrl(Context context, int park_id, int index, String str) {
        String pic_id = getImageId(index, str);
        // An empty string means the item has no image at that index; otherwise url_images is
        // formatted with the park id and the two-character id.
        return (pic_id == null) ? "" : context.getString(R.string.url_images, park_id, pic_id);
    }

    /**
     * Ids outside 0..73 get 0, as do the listed ids whose table entry is 0.
     */
    public static long getConfigMaskByType(int id) {
        return (id >= 0 && id < ConfigMask.length) ? ConfigMask[id] : 0;
    }

}
