/*
 * Keeps a list of parks from a search together with their ids in the order they arrived, sorts the
 * list in place by one of several criteria through SortComparator, and labels the group a selected
 * park falls into under the current order. copiedIds is taken once at construction, and sort(0)
 * restores that order by comparing each park's index in it. sortMode and sortedIds change
 * together, and only when the requested order differs from the current one. sort(10) and getPage
 * refresh park distances from settings.resolveLocation(context), so settings and context must be
 * set before those calls.
 */
package app.fenlenix;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.mideto.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.auth.SearchOptions;
import app.data.ParkCatalog;
import app.login.ParcelFactory;

public final class SearchResults implements Parcelable {

    // Sort criteria used by SortComparator. Sort orders use the same values,
    // except that order 0 keeps the original order and order 10 sorts by distance.
    public static final int SORT_NEARBY = 0;
    public static final int SORT_AMENITY = 2;
    public static final int SORT_RANK = 3;
    public static final int SORT_RATING = 4;
    public static final int SORT_VOTES = 5;
    public static final int SORT_RATE = 6;
    public static final int SORT_NAME = 7;
    public static final int SORT_ADDRESS = 8;
    public static final int SORT_STATE = 9;
    /**
     * Used only as a comparator criterion for order 0; sort has no case for 1, so sort(1) leaves
     * the order alone and only renumbers positions.
     */
    public static final int SORT_NEARBY_REF = 1;

    /**
     * Supplies appearance, limit and resolveLocation; the no-argument constructor leaves it null,
     * so it must be assigned before sort, getPage or the default case of describeSort.
     */
    public SearchOptions settings;
    public int position;
    // Search results.
    public List items;
    // Default order of search results.
    public List copiedIds;
    // Sorted order of search results.
    public List sortedIds;
    // Current sort order.
    public int sortMode;
    // Context used to resolve the location and to load strings.
    public Context context;

    /**
     * Parcels are read back through ParcelFactory rather than a constructor in this class.
     */
    public static final Creator<SearchResults> CREATOR = new ParcelFactory(26);

    /**
     * Empty result set with null context and null options.
     */
    public SearchResults() {
        this(null, new ArrayList(0), null);
    }

    public SearchResults(final Context context, final ArrayList items) {
        this(context, items, new SearchOptions());
    }

    /**
     * The items list is kept by reference, not copied, so sorting reorders the caller's list too.
     */
    public SearchResults(final Context context, final List items, final SearchOptions options) {
        this.context = context;
        this.items = items;
        // Snapshot of pkIds in arrival order; the order 0 comparator looks up each park's index
        // here, so it must not change after construction.
        this.copiedIds = toIdList(items);

        // Default sort order keeps the original order.
        sortMode = 0;
        position = 0;
        this.settings = options;
    }

    /**
     * Writes the ids, position, sort order and options as a bundle.
     */
    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // Only ids, position, order and options are written; the items and context are not.
        Bundle map = new Bundle();
        // Bundle stores ArrayList<Integer>, so each id list is copied into one; a null list stays
        // null, as sortedIds is before any non-default sort.
        map.putIntegerArrayList("copiedIds", copiedIds != null ? new ArrayList<Integer>(copiedIds) : null);
        map.putIntegerArrayList("sortedIds", sortedIds != null ? new ArrayList<Integer>(sortedIds) : null);
        map.putInt("position", position);
        map.putInt("order", sortMode);
        map.putParcelable("options", settings);
        dest.writeBundle(map);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns a text describing where the {@code selected} park falls in the current
     * sort order, or null if {@code selected} is null.
     */
    public String describeSort(final Park selected, final ParkCatalog catalog,
            final boolean metric) {
        if (null == selected) {
            return null;
        }
        int count;
        switch (sortMode) {
            // In the default order, parks with type up to settings.appearance count as top
            // results. The name lookups index typeNameIds by type, so type must be a valid
            // index.
            case 0:
                // Parks whose type is at most settings.appearance share the top-results label; any
                // other type is named from typeNameIds.
                if (selected.type <= settings.appearance) {
                    return context.getString(R.string.sort_by_top_results);
                }
                return context.getString(ParkCatalog.typeNameIds[selected.type]);
            case SearchResults.SORT_AMENITY:
                return context.getString(ParkCatalog.typeNameIds[selected.type]);
            case SearchResults.SORT_RATE:
                String key = selected.getPriceLevel();
                return key.isEmpty() ? "Unknown rates" : key;
            case SearchResults.SORT_NAME:
                // Groups by first character, so title must not be empty.
                return selected.title.substring(0, 1);
            case SearchResults.SORT_ADDRESS:
                return selected.buildLabel(40);
            case SearchResults.SORT_STATE:
                return selected.state;
            case 10:
                String unit = metric ? "km" : "miles";
                Integer[] gauge = {10, 50, 100, 250, 500, 750, 1000};
                // Converts metres to km or miles and scales by 1.25; e.g. 20000 m metric gives
                // round(20 * 1.25) = 25.
                count = Math.round(selected.distance * (metric ? 0.001f : 0.000621371f) * 1.25f);
                if (selected.distance == 0) {
                    return "Unknown location";
                }
                // Used when the count reaches 1000 or more, giving "1000+ km" or "1000+ miles".
                String result = String.format(Locale.US, "%d+ %s", gauge[6], unit);
                int previous = 0;
                for (int i = 0; i < 7; i++) {
                    if (count < gauge[i]) {
                        // The first bucket has no lower bound: count 7 gives "up to 10 km", while
                        // 25 passes 10 and stops at 50, giving "10 - 50 km".
                        result = previous == 0
                                ? String.format(
                                        Locale.US,
                                        "up to %d %s",
                                        gauge[i],
                                        unit
                                )
                                : String.format(
                                        Locale.US,
                                        "%d - %d %s",
                                        previous,
                                        gauge[i],
                                        unit
                                );
                        break;
                    }
                    previous = gauge[i];
                }
                return result;
            case SearchResults.SORT_RATING:
                // Stars are in tenths: below 10 is unrated, and 37 passes 20, 30 and 35 and stops
                // at 40, returning "★ 3.5+"; 50 or more gives "★ 5.0".
                if (selected.stars < 10) {
                    return "not rated";
                }
                Integer[] ratings = {20, 30, 35, 40, 45, 50};
                count = 10;
                for (int i = 0; i < 6; i++) {
                    if (selected.stars < ratings[i]) {
                        return String.format(Locale.US, "\u2605 %.1f+", 0.1*count);
                    }
                    count = ratings[i];
                }
                return "\u2605 5.0";
            case SearchResults.SORT_VOTES:
                // Votes of 10 or more are grouped, 2 to 9 are shown exactly, and 0 or negative
                // counts as none.
                count = selected.votes;
                if (count >= 10) {
                    return "10+ reviews";
                }
                if (count >= 2) {
                    return String.format(Locale.US, "%d reviews", count);
                }
                if (count == 1) {
                    return "1 review";
                }
                return "no reviews";
            case SearchResults.SORT_RANK:
                return "Sorted by rank";
            // Covers any other mode, such as 1.
            default:
                return "";
        }
    }

    /**
     * Sort the currently set of results using specified order.
     */
    public void sort(final int order) {
        SortComparator comparator = null;
        switch (order) {
            // Order 0 restores the arrival order by comparing indices in copiedIds.
            case 0:
                comparator = new SortComparator(this, SearchResults.SORT_NEARBY_REF);
                break;
            case SORT_AMENITY:
                comparator = new SortComparator(this, SearchResults.SORT_AMENITY);
                break;
            case SORT_RATE:
                comparator = new SortComparator(this, SearchResults.SORT_RATE);
                break;
            case SearchResults.SORT_RANK:
                comparator = new SortComparator(this, SearchResults.SORT_RANK);
                break;
            case SearchResults.SORT_VOTES:
                comparator = new SortComparator(this, SearchResults.SORT_VOTES);
                break;
            case SearchResults.SORT_RATING:
                comparator = new SortComparator(this, SearchResults.SORT_RATING);
                break;
            case SearchResults.SORT_NAME:
                comparator = new SortComparator(this, SearchResults.SORT_NAME);
                break;
            case SearchResults.SORT_ADDRESS:
                comparator = new SortComparator(this, SearchResults.SORT_ADDRESS);
                break;
            case SearchResults.SORT_STATE:
                comparator = new SortComparator(this, SearchResults.SORT_STATE);
                break;
            // Distances are refreshed before sorting so the distance comparator sees the current
            // search location; this runs even if the order is already 10.
            case 10:
                comparator = new SortComparator(this, SearchResults.SORT_NEARBY);
                // Update distances to the current search location.
                LatLng centre = this.settings.resolveLocation(this.context);
                for (Object item : this.items) {
                    ((Park) item).updateDistance(centre);
                }
                break;
        }
        // Nothing is re-sorted when the order is unchanged, so after items change the same order
        // must not be requested again expecting a re-sort.
        if (null != comparator && sortMode != order) {
            Collections.sort(this.items, comparator);
            // The default order needs no sortedIds because copiedIds already records it.
            sortedIds = order !=0 ? toIdList(this.items) : null;
            sortMode = order;
        }
        // Items are numbered by display position only in the default order.
        int position = -1;
        // In the default order with appearance of 0 or more, parks are numbered 0, 1, 2…;
        // otherwise every position is -1.
        boolean promo = sortMode == 0 && this.settings.appearance >= 0;
        for (Object item : this.items) {
            ((Park) item).position = promo ? ++position : -1;
        }
    }

    /**
     * Returns pkIds in list order; every element must be a Park.
     */
    public static ArrayList toIdList(final List items) {
        ArrayList list = new ArrayList(items.size());
        for (Object item : items) {
            list.add(((Park) item).pkId);
        }
        return list;
    }

    /**
     * Return the subset of current results that can be displayed on a single page controlled by
     * specified options.
     * @param page - page number, starting from zero.
     * @return List of results for the page.
     */
    public List getPage(int page) {
        LatLng centre = this.settings.resolveLocation(this.context);
        // Pages start at zero; with limit 20, page 2 covers indices 40 up to min(60, size), so
        // start must not pass size.
        int start = page * this.settings.limit;
        int end = Math.min(start + this.settings.limit, this.items.size());
        // Only the page's parks get fresh distances; the rest keep older values.
        for (Object item : this.items.subList(start, end)) {
            ((Park) item).updateDistance(centre);
        }
        // The returned list is a view backed by items, so a later sort changes what it shows.
        return this.items.subList(start, end);
    }

    public void setPosition(int pos) {
        // Clamps to 0..size inclusive: with 5 items, 9 becomes 5 and -3 becomes 0.
        position = Math.max(Math.min(pos, this.items.size()), 0);
    }
}
