/*
 * Holds static lookup tables that turn numeric map types and amenity bit numbers into string and
 * drawable resource ids, plus helpers built on them. typeTable and amenityTable list rows in
 * display-group order, with -1 rows as group headers, and amenityBits gives each map type a 64-bit
 * amenity mask. Constructing a ParkCatalog once fills the shared typeNameIds and markerIconIds
 * arrays from typeTable, and pickMarkerIcon reads markerIconIds, so construction must come first.
 * describeAmenities turns a mask into a comma-separated list of names, and starIcon maps a score
 * to a star drawable.
 */
package app.data;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.mideto.android.R;

import java.util.Arrays;


/**
 * Has no instance state: every field is static, and the constructor only initializes the shared
 * per-type arrays. The masks in amenityBits use the bit numbers from column 0 of amenityTable, so
 * bit 2 of a mask stands for the R.string.water row.
 */
public final class ParkCatalog {

    // Each row: { mapType, staticNameResId, markerIconResId }.
    // Rows with mapType -1 are group headers (name only).
    public static final int typeTable[][] = new int[][] {
        { -1, R.string.header_comm_parks,     R.drawable.marker_none       },
        {  0, R.string.rvpark,                R.drawable.marker_rv         },
        {  1, R.string.koa,                   R.drawable.marker_koa        },
        {  2, R.string.jellystone,            R.drawable.marker_jellystone },
        {  3, R.string.thousand_trails,       R.drawable.marker_1000trails },
        { 13, R.string.moose_lodge,           R.drawable.marker_moose      },
        { 14, R.string.elks_lodge,            R.drawable.marker_elks       },
        {  4, R.string.adult,                 R.drawable.marker_55         },
        { -1, R.string.header_govt_parks,     R.drawable.marker_none       },
        { 12, R.string.national_parks,        R.drawable.marker_nps        },
        { 11, R.string.usforest,              R.drawable.marker_usforest   },
        {  5, R.string.state_parks,           R.drawable.marker_public_park },
        {  6, R.string.public_lands,          R.drawable.marker_public_lands },
        {  7, R.string.city_park,             R.drawable.marker_city_park  },
        {  8, R.string.military,              R.drawable.marker_military   },
        {  9, R.string.army_corps,            R.drawable.marker_army_corps },
        { 10, R.string.fairgrounds,           R.drawable.marker_fairgrounds },
        { -1, R.string.header_grocery_stores, R.drawable.marker_none       },
        { 32, R.string.walmart_sc,            R.drawable.marker_walmart    },
        { 33, R.string.walmart_nm,            R.drawable.marker_walmart    },
        { 34, R.string.costco,                R.drawable.marker_costco     },
        { 35, R.string.sams_club,             R.drawable.marker_sams_club  },
        { 36, R.string.camping_world,         R.drawable.marker_camping_world },
        { 37, R.string.cracker_barrel,        R.drawable.marker_cracker_barrel },
        { -1, R.string.header_sports_stores,  R.drawable.marker_none       },
        { 38, R.string.gander_mountain,       R.drawable.marker_gander_mtn },
        { 39, R.string.cabelas,               R.drawable.marker_cabelas    },
        { 40, R.string.rei,                   R.drawable.marker_rei        },
        { 41, R.string.big5,                  R.drawable.marker_big5       },
        { 42, R.string.dicks,                 R.drawable.marker_dicks      },
        { 43, R.string.bass_pro,              R.drawable.marker_basspro    },
        { -1, R.string.header_areas,          R.drawable.marker_none       },
        { 64, R.string.rest_area,             R.drawable.marker_rest_area  },
        { 65, R.string.rvdump,                R.drawable.marker_rvdump     },
        { 66, R.string.casino,                R.drawable.marker_casino     },
        { 67, R.string.clearance,             R.drawable.marker_clearance  },
        { -1, R.string.header_gas,            R.drawable.marker_none       },
        { 68, R.string.gas_pilot,             R.drawable.marker_pilot      },
        { 69, R.string.gas_ta,                R.drawable.marker_ta         },
        { 70, R.string.gas_petro,             R.drawable.marker_petro      },
        { 71, R.string.gas_lovers,            R.drawable.marker_lovers     },
        { 72, R.string.gas_ambest,            R.drawable.marker_ambest     },
        { 73, R.string.gas_others,            R.drawable.marker_gas        },
    };

    // Amenity definitions: { bitIndex, staticNameResId, iconResId }.
    public static final int amenityTable[][] = new int[][] {
        { -1, R.string.amenity_group_essential,     R.drawable.marker_none },
        {  2, R.string.water,                       R.drawable.marker_none },
        {  3, R.string.electric,                    R.drawable.marker_none },
        {  4, R.string.fiftyamp,                    R.drawable.marker_none },
        {  5, R.string.sewer,                       R.drawable.marker_none },
        { -1, R.string.amenity_group_important,     R.drawable.marker_none },
        {  6, R.string.wifi,                        R.drawable.marker_none },
        { 17, R.string.laundry,                     R.drawable.marker_none },
        { 18, R.string.showers,                     R.drawable.marker_none },
        { 11, R.string.picnic_tables,               R.drawable.marker_none },
        { -1, R.string.amenity_group_special,       R.drawable.marker_none },
        {  8, R.string.petsallowed,                 R.drawable.marker_none },
        { 14, R.string.dump_station,                R.drawable.marker_none },
        { 10, R.string.handicap,                    R.drawable.marker_none },
        {  9, R.string.tents,                       R.drawable.marker_none },
        { -1, R.string.amenity_group_entertainment, R.drawable.marker_none },
        { 15, R.string.cabletv,                     R.drawable.marker_none },
        {  7, R.string.pool,                        R.drawable.marker_none },
        { 20, R.string.fishing,                     R.drawable.marker_none },
        { 21, R.string.campfire,                    R.drawable.marker_none },
        { 30, R.string.grill,                       R.drawable.marker_none },
        { 22, R.string.playground,                  R.drawable.marker_none },
        { 23, R.string.restaurant,                  R.drawable.marker_none },
        { 24, R.string.boat_launch,                 R.drawable.marker_none },
        { -1, R.string.amenity_group_parking,       R.drawable.marker_none },
        {  0, R.string.overnight_parking,           R.drawable.marker_none },
        {  1, R.string.no_overnight_parking,        R.drawable.marker_none },
        { 29, R.string.rv_parking,                  R.drawable.marker_none },
        { -1, R.string.amenity_group_misc,          R.drawable.marker_none },
        { 12, R.string.restroom,                    R.drawable.marker_none },
        { 13, R.string.public_phone,                R.drawable.marker_none },
        { 16, R.string.vending,                     R.drawable.marker_none },
        { 19, R.string.propane,                     R.drawable.marker_none },
        { 25, R.string.trailer_drop,                R.drawable.marker_none },
        { 26, R.string.travel_store,                R.drawable.marker_none },
        { 27, R.string.scales,                      R.drawable.marker_none },
        { 28, R.string.rvs_welcome,                 R.drawable.marker_none },
        { -1, R.string.amenity_group_undefined,     R.drawable.marker_none },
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

    // RV park marker icons indexed by rank (0-19).
    public static final int rvMarkerIcons[] = new int[] {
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

    // Star rating icons indexed by round(rating/50*20) clamped to 0-20.
    public static final int starIcons[] = new int[] {
        R.drawable.stars_00, R.drawable.stars_00, R.drawable.stars_00, R.drawable.stars_00, R.drawable.stars_10, R.drawable.stars_10,
        R.drawable.stars_15, R.drawable.stars_15, R.drawable.stars_20, R.drawable.stars_20, R.drawable.stars_25, R.drawable.stars_27,
        R.drawable.stars_30, R.drawable.stars_33, R.drawable.stars_35, R.drawable.stars_37, R.drawable.stars_40, R.drawable.stars_43,
        R.drawable.stars_45, R.drawable.stars_47, R.drawable.stars_50
    };

    /**
     * Holds the name string id for each map type in 96 slots indexed by type number. It stays null
     * until the first ParkCatalog is constructed.
     */
    public static int typeNameIds[];
    /**
     * Holds the marker drawable id for each map type, with the same indexing and lifetime as
     * typeNameIds. pickMarkerIcon reads it for unranked types.
     */
    public static int markerIconIds[];

    // Amenity bitmasks indexed by map type (0-73).
    public static final long amenityBits[] = new long[] {
        0x01FFFFFCL,            // Type 0 - RV Park
        0x01FEDFFCL,            // Type 1 - KOA
        0x00FEDBFCL,            // Type 2 - Jellystone
        0x01FEDFFCL,            // Type 3 - 1000 Trails
        0x002EDFFCL,            // Type 4 - Adult Communities
        0x01FEDFFCL,            // Type 5 - State Parks
        0x01765B3CL,            // Type 6 - Public Lands
        0x017EDFFCL,            // Type 7 - City Park
        0x0156DBFCL,            // Type 8 - Military
        0x01765BBCL,            // Type 9 - Army Corps
        0x0026DF7CL,            // Type 10 - Fairgrounds
        0x01FFFFFCL,            // Type 11 - U.S. Forest
        0x01FFFFFCL,            // Type 12 - National Parks
        0x00645B3CL,            // Type 13 - Moose Lodges
        0x01765B3CL,            // Type 14 - Elks Lodges
        0x00,                   // Type 15
        0x00,                   // Type 16
        0x00,                   // Type 17
        0x00,                   // Type 18
        0x00,                   // Type 19
        0x00,                   // Type 20
        0x00,                   // Type 21
        0x00,                   // Type 22
        0x00,                   // Type 23
        0x00,                   // Type 24
        0x00,                   // Type 25
        0x00,                   // Type 26
        0x00,                   // Type 27
        0x00,                   // Type 28
        0x00,                   // Type 29
        0x00,                   // Type 30
        0x00,                   // Type 31
        0x03,                   // Type 32 - Walmart SC
        0x03,                   // Type 33 - Walmart NM
        0x00,                   // Type 34 - Costco
        0x00,                   // Type 35 - Sam's Club
        0xC3BF,                 // Type 36 - Camping World
        0x03,                   // Type 37 - Cracker Barrel
        0x00,                   // Type 38 - Gander Mountain
        0xC37F,                 // Type 39 - Cabelas
        0x00,                   // Type 40 - REI
        0x00,                   // Type 41 - Big 5
        0x00,                   // Type 42 - Dick's
        0x00,                   // Type 43 - Bass Pro
        0x00,                   // Type 44
        0x00,                   // Type 45
        0x00,                   // Type 46
        0x00,                   // Type 47
        0x00,                   // Type 48
        0x00,                   // Type 49
        0x00,                   // Type 50
        0x00,                   // Type 51
        0x00,                   // Type 52
        0x00,                   // Type 53
        0x00,                   // Type 54
        0x00,                   // Type 55
        0x00,                   // Type 56
        0x00,                   // Type 57
        0x00,                   // Type 58
        0x00,                   // Type 59
        0x00,                   // Type 60
        0x00,                   // Type 61
        0x00,                   // Type 62
        0x00,                   // Type 63
        0x00C17D45L,            // Type 64 - Rest Area
        0x00424004L,            // Type 65 - RV Dump Station
        0x01FFDFFDL,            // Type 66 - Casinos
        0x00,                   // Type 67 - Clearance
        0x3E8E514DL,            // Type 68 - Gas Pilot
        0x3E8E5040L,            // Type 69 - Gas TA
        0x3E8E5040L,            // Type 70 - Gas Petro
        0x3E8E5040L,            // Type 71 - Gas Lovers
        0x3E8E5040L,            // Type 72 - Gas Ambest
        0x3E8E5040L,            // Type 73 - Other Gas
    };

    /**
     * Builds the two per-type arrays only on the first construction; later instances find them
     * non-null and do nothing.
     */
    public ParkCatalog() {
        // Because both arrays are checked, a null in either one rebuilds both from scratch.
        if (typeNameIds == null || markerIconIds == null) {
            // The 96 slots cover every type number in typeTable, the largest being 73. Numbers
            // with no row keep the defaults.
            typeNameIds = new int[96];
            markerIconIds = new int[96];
            // Default to RV Park
            Arrays.fill(typeNameIds, R.string.rvpark);
            // Any type number with no typeTable row, such as 20 or 50, keeps the RV park name and
            // marker_rv.
            Arrays.fill(markerIconIds, R.drawable.marker_rv);
            // Rows are applied in table order, so if a type number appeared twice the later row
            // would win. Each type number in typeTable appears in just one row.
            for (int i = 0, n = typeTable.length; i < n; i++) {
                int row[] = typeTable[i];
                // Skips header rows (-1) and any number outside the arrays, which would otherwise
                // throw.
                if (row[0] >= 0 && row[0] < 96) {
                    // The row {34, costco, marker_costco} sets typeNameIds[34] to R.string.costco
                    // and markerIconIds[34] to R.drawable.marker_costco.
                    typeNameIds[row[0]] = row[1];
                    markerIconIds[row[0]] = row[2];
                }
            }
        }
    }

    /**
     * The range check stops unknown or negative types from throwing, since amenityBits has 74
     * entries for types 0-73. Type 0's mask 0x01FFFFFC sets bits 2 through 24, so it lists water
     * through boat launch but not the parking bits 0, 1 and 29 or grill at bit 30.
     */
    public static long getAmenityBits(int mapType) {
        // Type 32 gives 0x03 (bits 0 and 1, the two overnight-parking rows). Type 80 or -1 gives
        // 0, which makes describeAmenities return its fallback.
        return (mapType >= 0 && mapType < amenityBits.length) ? amenityBits[mapType] : 0;
    }

    /**
     * Walks amenityTable in row order, not bit order, so names come out grouped as in the table.
     * Bits 0xC0 (bits 6 and 7) give the wifi name before the pool name, because the wifi row comes
     * earlier. Every bit from 0 to 63 has a row, so any non-zero mask names at least one amenity.
     */
    public static String describeAmenities(Context context, long bits, String fallback) {
        if (bits == 0) return fallback;
        String list = "";
        // sep starts empty, so the first name has no leading comma; it becomes ", " after the
        // first match.
        String sep = "";
        // n counts every row, the -1 header rows included.
        for (int i = 0, n = amenityTable.length; i < n; i++) {
            // Header rows hold -1 and are not skipped. Java uses only the low six bits of a long
            // shift count, so -1 shifts by 63, and a header name is added only when bit 63 is set.
            if (((bits >> amenityTable[i][0]) & 1) == 1) {
                // A new string is built on each match. The names come from the given Context's
                // resources, so they follow its locale.
                list = new StringBuilder(list).append(sep).append(context.getString(amenityTable[i][1])).toString();
                sep = ", ";
            }
        }
        // Also returns the fallback when nothing was appended.
        return list.isEmpty() ? fallback : list;
    }

    /**
     * Types at or below maxRankedType with a known distance (-1 means unknown) get a rank-numbered
     * RV icon. Rank 0 gives marker_rvpark01, and rank 20 or more gives marker_rvparkxx. Other types
     * use markerIconIds. A negative rank or a type outside 0-95 throws, and the catch turns that
     * into a generic icon. Requires a ParkCatalog to have been constructed first.
     */
    public static BitmapDescriptor pickMarkerIcon(int mapType, int rank, int maxRankedType, int distance) {
        // id holds the chosen drawable, and the same fromResource call wraps it whichever branch
        // picked it.
        int id;
        try {
            // The test uses <=, so a negative mapType with a known distance also takes the ranked
            // path. maxRankedType 0, mapType 0, distance 1200 and rank 4 give rvMarkerIcons[4],
            // which is marker_rvpark05.
            if (mapType <= maxRankedType && distance != -1) {
                // Ranks 0-19 index rvMarkerIcons directly, with rank 19 giving marker_rvpark20.
                // Every rank from 20 up shares one icon.
                id = rank < 20 ? rvMarkerIcons[rank] : R.drawable.marker_rvparkxx;
            } else {
                // mapType 34 with maxRankedType 0 gives marker_costco. An unlisted type such as 20
                // gives the marker_rv default.
                id = markerIconIds[mapType];
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
            // Repeats the branch test, so a failed ranked lookup falls back to marker_rvpark and a
            // failed type lookup to marker_rv. Only index errors are caught here.
            id = (mapType <= maxRankedType && distance != -1) ? R.drawable.marker_rvpark : R.drawable.marker_rv;
        }
        return BitmapDescriptorFactory.fromResource(id);
    }

    public static int starIcon(int score) {
        // The cast to double is needed because with int division any score below 50 would give 0.
        // Score 37 gives 14.8, which rounds to 15, or stars_37.
        int idx = (int) Math.round((double) score / 50 * 20);
        // Clamping keeps out-of-range scores inside the 21-entry array: 60 gives 24, clamped to 20
        // (stars_50), and -5 gives -2, clamped to 0 (stars_00). Indices 0-3 all map to stars_00.
        return starIcons[Math.max(0, Math.min(20, idx))];
    }
}
