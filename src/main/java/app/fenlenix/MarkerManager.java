/*
 * Keeps a bundled SQLite catalog of parks and draws them as markers on a Google map: setMap reads
 * the camera and visible region into degree bounds, one-degree tile ranges and a detail level, and
 * then calls refreshVisibleTiles. That method draws the types up to maxRankedType as a ranked set
 * limited to markerLimit (refreshMarkers), and the types above it tile by tile (loadTileRange).
 * Tile and type bookkeeping lives in loadedTiles, markersByType and rankedParks, and these must
 * stay consistent with the markers on the map. Option changes are only recorded by setOptions and
 * take effect when applyPendingChanges runs. Any query needs the database opened first by
 * openDatabase, and openDatabase only succeeds once the file has been created, for example by
 * copyDatabaseFromAssets.
 */
package app.fenlenix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.model.AppUpdateResponse;
import app.auth.SearchOptions;
import app.auth.SettingsStore;
import app.data.ParkCatalog;
import sorting.DistanceComparator;

public final class MarkerManager
{
    public ProgressListener progressListener;
    public final ParkCatalog parkCatalog;
    public final Context context;
    public final String dataDir;
    public final String databasePath;
    public SQLiteDatabase database;
    /**
     * Null until setMap gets a non-null map; the marker-drawing paths dereference it.
     */
    public GoogleMap map;
    public boolean lowDetail;
    public int maxRankedType;
    public int markerLimit;
    public int baseZoom;
    /**
     * Visible bounds in degrees. West is forced to -180 when the view crosses the antimeridian,
     * and these bounds are multiplied by 1e6 to compare with the integer microdegree lat/lng
     * columns.
     */
    public double south;
    public double west;
    public double north;
    public double east;
    public boolean optionsChanged;
    /**
     * Filter thresholds read by buildFilterClause; a value of zero (or a zero amenities mask)
     * leaves that filter out.
     */
    public int minRate;
    public int maxRate;
    public int minStars;
    public int minValue;
    public int minVotes;
    public long amenities;
    public int filterExemptType;
    /**
     * 96 visibility bits, one per marker type, 32 per int; read by shownTypesInRange.
     */
    public int[] typeMask;
    public int valueThreshold;
    /**
     * Inclusive tile ranges in whole degrees offset to be non-negative: latitude + 90 in 0..180,
     * longitude + 180 in 0..360.
     */
    public int minLatTile;
    public int minLngTile;
    public int maxLatTile;
    public int maxLngTile;
    /**
     * Ranges 0..3. A lower value shows more types (see the table in refreshVisibleTiles);
     * previousDetailLevel holds the level the current markers were drawn for.
     */
    public int detailLevel;
    public int previousDetailLevel;
    public ArrayList<Park> rankedParks;
    /**
     * One list per type 0..95 of parks drawn tile by tile; each entry holds its live Marker, so
     * removing an entry must also remove its marker.
     */
    public final ArrayList<LinkedList<Park>> markersByType;
    /**
     * Tile keys already queried for the per-tile types, so loadTileRange does not draw them twice.
     */
    public final ArrayList<Integer> loadedTiles;
    /**
     * The last list built by collectCandidates or reorderPlaces; findById searches it first.
     */
    public ArrayList<Park> candidates;
    
    public MarkerManager(final Context context) {
        this.context = context;
        this.dataDir = context.getApplicationInfo().dataDir;
        this.databasePath = this.dataDir + "/database.sqlite";
        this.database = null;
        this.parkCatalog = new ParkCatalog();
        this.rankedParks = new ArrayList<Park>();
        this.markersByType = new ArrayList<LinkedList<Park>>();
        this.loadedTiles = new ArrayList<Integer>();
        this.candidates = new ArrayList<Park>();
        this.lowDetail = false;
        this.maxRankedType = 0;
        this.markerLimit = 40;
        this.baseZoom = 11;
        this.minRate = 0;
        this.maxRate = 0;
        this.minStars = 0;
        this.minValue = 0;
        this.minVotes = 0;
        this.amenities = 0L;
        this.filterExemptType = 96;
        this.optionsChanged = false;
        this.detailLevel = 3;
        this.previousDetailLevel = 3;
        this.map = null;
        // Integer.MAX_VALUE sets bits 0..30 of each word, so types 31, 63 and 95 start hidden and
        // every other type starts shown.
        this.typeMask = new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE };
        this.valueThreshold = 0;
        for (int i = 0; i < 96; ++i) {
            this.markersByType.add(new LinkedList<Park>());
        }
    }
    
    /**
     * Draws the parks whose type is in [from, to) and shown by typeMask. With reloadLoaded it
     * covers every tile already loaded, which is used when a lower detail level adds types to
     * tiles on screen. Otherwise it covers only view tiles not loaded yet and records them in
     * loadedTiles. Markers are centred, use rank 0 for their icon and are kept in markersByType.
     */
    public final void loadTileRange(final int from, final int to, final boolean reloadLoaded) {
        if (from >= to) {
            return;
        }
        final ArrayList<Integer> types = this.shownTypesInRange(from, to);
        ArrayList<Integer> tiles;
        if (reloadLoaded) {
            tiles = this.loadedTiles;
        }
        else {
            final ArrayList<Integer> newTiles = new ArrayList<Integer>();
            // Example: south -33.9 and west 151.2 give lat cell 56 and lng cell 331, so the key is
            // 331*256 + 56 = 84792.
            for (int lat = this.minLatTile; lat <= this.maxLatTile; ++lat) {
                for (int lng = this.minLngTile; lng <= this.maxLngTile; ++lng) {
                    // tile key: longitude cell in the high bits, latitude cell in the low byte
                    final int tile = lng << 8 | lat;
                    if (!this.loadedTiles.contains(tile)) {
                        this.loadedTiles.add(tile);
                        newTiles.add(tile);
                    }
                }
            }
            tiles = newTiles;
        }
        if (tiles.isEmpty() || types.isEmpty()) {
            return;
        }
        // Per-tile loading always matches the finest tile column, tile0.
        final String format = String.format(Locale.US, "tile%d in (%s) and type in (%s)", 0, TextUtils.join(",", tiles), TextUtils.join(",", types));
        final Cursor query = this.database.query("fenlenix", null, format + this.buildFilterClause(), null, null, null, null, null);
        while (query.moveToNext()) {
            final Park park = new Park(query);
            boolean visible;
            // A type-67 park is hidden only when valueThreshold is positive and the park's value
            // exceeds it; every other park is drawn.
            if (park.type != 67 || this.valueThreshold <= 0 || this.valueThreshold >= park.value) {
                visible = true;
            }
            else {
                visible = false;
            }
            if (visible) {
                park.marker = this.map.addMarker(new MarkerOptions().position(new LatLng(park.lat * 1.0E-6, park.lng * 1.0E-6)).icon(ParkCatalog.pickMarkerIcon(park.type, 0, this.maxRankedType, this.detailLevel)).anchor(0.5f, 0.5f).alpha(park.getStatusAlpha()));
                this.markersByType.get(park.type).add(park);
            }
        }
        query.close();
    }
    
    /**
     * Rebuilds the ranked markers for the current view. It asks the database for the top
     * markerLimit parks by rank0 and stars inside a slightly trimmed box, reuses existing markers
     * by pkId, creates new ones and removes markers that fell out of the ranking. The park whose
     * info window is open stays listed even if it dropped out.
     */
    public final void refreshMarkers() {
        final int size = this.rankedParks.size();
        // pkId to Marker for the previous ranking. Entries are deleted as they are reused, so
        // whatever remains at the end is removed from the map.
        final SparseArray<Marker> sparseArray = new SparseArray<Marker>(size);
        // Trims 3% of the smaller view span: once from the west, east and north edges and once
        // more from the north, so markers anchored at their bottom edge stay inside the view. For
        // a 1.0 by 2.0 degree view the margin is 0.03 and north drops by 0.06.
        final double margin = Math.min(this.north - this.south, this.east - this.west) * 0.03;
        int minLat = this.minLatTile;
        int maxLat = this.maxLatTile;
        int minLng = this.minLngTile;
        int maxLng = this.maxLngTile;
        int level = 0;
        // coarsen the tile grid, up to six levels, while the view spans several cells each way
        while (maxLng - minLng > 1 && maxLat - minLat > 1 && level < 6) {
            minLat >>= 1;
            maxLat >>= 1;
            minLng >>= 1;
            maxLng >>= 1;
            ++level;
        }
        final ArrayList<Integer> tiles = new ArrayList<Integer>();
        for (int lat = minLat; lat <= maxLat; ++lat) {
            for (int lng = minLng; lng <= maxLng; ++lng) {
                // Coarse keys are built the same way, with the halved lng cell shifted by 8 over
                // the halved lat cell.
                tiles.add(lng << 8 | lat);
            }
        }
        final ArrayList<Integer> types = this.shownTypesInRange(0, this.maxRankedType + 1);
        final int count = this.rankedParks.size();
        Park shownPark = null;
        for (int i = 0; i < count; ++i) {
            sparseArray.put(this.rankedParks.get(i).pkId, this.rankedParks.get(i).marker);
            // Remembers the first ranked park with an open info window, so the window can survive
            // the marker changes below.
            if (shownPark == null && this.rankedParks.get(i).marker.isInfoWindowShown()) {
                shownPark = this.rankedParks.get(i);
            }
        }
        final ArrayList<Park> ranked = new ArrayList<Park>(this.markerLimit + 1);
        int rank = 0;
        if (!tiles.isEmpty() && !types.isEmpty()) {
            final String format = String.format(Locale.US, "tile%d in (%s) and type in (%s) and (lat between ? and ?) and (lng between ? and ?)", level, TextUtils.join(",", tiles), TextUtils.join(",", types));
            final Cursor query = this.database.query("fenlenix", null, format + this.buildFilterClause(), new String[] { String.valueOf((int)(this.south * 1000000.0)), String.valueOf((int)((this.north - margin * 2.0) * 1000000.0)), String.valueOf((int)((this.west + margin) * 1000000.0)), String.valueOf((int)((this.east - margin) * 1000000.0)) }, null, null, "rank0 desc, stars desc", String.valueOf(this.markerLimit));
            while (query.moveToNext()) {
                final Park park = new Park(query);
                park.marker = sparseArray.get(park.pkId);
                if (park.marker == null) {
                    // New markers get a z-index of 100 - rank, so better-ranked markers draw above
                    // the rest.
                    park.marker = this.map.addMarker(new MarkerOptions().position(new LatLng(park.lat * 1.0E-6, park.lng * 1.0E-6)).icon(ParkCatalog.pickMarkerIcon(park.type, rank, this.maxRankedType, this.detailLevel)).zIndex(100 - rank));
                    ranked.add(park);
                }
                else {
                    ranked.add(park);
                    park.marker.setIcon(ParkCatalog.pickMarkerIcon(park.type, rank, this.maxRankedType, this.detailLevel));
                    park.marker.setZIndex(100 - rank);
                    // Updating the icon of the reused marker can hide its info window, so it is
                    // shown again here.
                    if (shownPark != null && shownPark.marker.equals(park.marker)) {
                        shownPark.marker.showInfoWindow();
                    }
                    sparseArray.delete(park.pkId);
                }
                park.marker.setAlpha(park.getStatusAlpha());
                final Marker marker = park.marker;
                float anchor;
                // The top 20 ranks are anchored at the bottom centre like pins; lower ranks are
                // centred on the point.
                if (rank < 20) {
                    anchor = 1.0f;
                }
                else {
                    anchor = 0.5f;
                }
                marker.setAnchor(0.5f, anchor);
                ++rank;
            }
            query.close();
        }
        // The open-window park was not ranked again and its marker was not reused, so it is kept
        // with an icon for the next rank and stays off the removal list. The ranked list can
        // therefore hold markerLimit + 1 entries.
        if (shownPark != null && sparseArray.get(shownPark.pkId) != null) {
            ranked.add(shownPark);
            shownPark.marker.setIcon(ParkCatalog.pickMarkerIcon(shownPark.type, rank, this.maxRankedType, this.detailLevel));
            shownPark.marker.showInfoWindow();
            sparseArray.delete(shownPark.pkId);
        }
        this.rankedParks = ranked;
        final int remaining = sparseArray.size();
        for (int i = 0; i < remaining; ++i) {
            sparseArray.valueAt(i).remove();
        }
    }
    
    /**
     * Closes the open handle before deleting the file. Failures are ignored, and a later
     * openDatabase reopens only if the file exists again.
     */
    public final void deleteDatabase() {
        final File file = new File(this.databasePath);
        try {
            if (this.database != null && this.database.isOpen()) {
                this.database.close();
            }
        }
        catch (SQLiteException ex) {
        }
        try {
            if (file.exists()) {
                file.delete();
            }
        }
        catch (SecurityException ex2) {
            ex2.getMessage();
        }
    }
    
    /**
     * Returns a fragment that starts with " and ", to be appended to a WHERE clause. Status -1 and
     * positive statuses always pass and status 0 never does. Example: minStars 3 and minVotes 10
     * with the default exemption give " and status>=-1 and status<>0 and ((stars>=3 and votes>=10)
     * or type >= 96)".
     */
    public final String buildFilterClause() {
        final ArrayList<String> list = new ArrayList<String>(5);
        if (this.minRate > 0) {
            list.add(String.format(Locale.US, "rate>=%d", this.minRate));
        }
        if (this.maxRate > 0) {
            list.add(String.format(Locale.US, "rate<%d", this.maxRate));
        }
        if (this.minStars > 0) {
            list.add(String.format(Locale.US, "stars>=%d", this.minStars));
        }
        if (this.minValue > 0) {
            // A value of 0 always passes the minimum-value filter.
            list.add(String.format(Locale.US, "(value=0 or value>=%d)", this.minValue));
        }
        if (this.minVotes > 0) {
            list.add(String.format(Locale.US, "votes>=%d", this.minVotes));
        }
        if (this.amenities != 0L) {
            // Requires every bit of the amenities mask to be set on the row, not just any one of
            // them.
            list.add(String.format(Locale.US, "(amenities & %d)=%d", this.amenities, this.amenities));
        }
        String join = TextUtils.join(" and ", list);
        if (!join.isEmpty()) {
            // Types at or above filterExemptType skip the user filters; with the default 96 the
            // filters apply to types 0..95.
            join = String.format(Locale.US, " and ((%s) or type >= %d)", join, this.filterExemptType);
        }
        return " and status>=-1 and status<>0" + join;
    }
    
    /**
     * Builds and stores the list of places for the view. A park with status <= 0 gives a list of
     * just that park. A park of type 32 or higher gives the in-view parks of its type sorted by
     * DistanceComparator. Otherwise it gives the ranked parks with positive status in rank order,
     * followed by the in-view per-tile parks of types maxRankedType+1..31, each type sorted
     * separately.
     */
    public final ArrayList collectCandidates(final Park park) {
        ArrayList<Park> list;
        if (park != null && park.status <= 0) {
            list = new ArrayList<Park>(Collections.singletonList(park));
        }
        else {
            if (park != null && park.type >= 32) {
                list = this.filterAndSort(this.markersByType.get(park.type));
                this.candidates = list;
                return list;
            }
            list = new ArrayList<Park>(256);
            for (final Park visible : this.rankedParks) {
                if (visible.status > 0) {
                    list.add(visible);
                }
            }
            for (int type = this.maxRankedType + 1; type < 32; ++type) {
                list.addAll(this.filterAndSort(this.markersByType.get(type)));
            }
        }
        this.candidates = list;
        return list;
    }
    
    /**
     * Reorders candidates to match the given id order and returns a copy. If an id is not among
     * the candidates, indexOf gives -1 and get(-1) throws, so the whole list is loaded again from
     * the database and ids with no row are dropped.
     */
    public final ArrayList reorderPlaces(final List<Integer> list) {
        final ArrayList<Integer> idList = SearchResults.toIdList(this.candidates);
        if (!list.equals(idList)) {
            final ArrayList<Park> reordered = new ArrayList<Park>(list.size());
            try {
                final Iterator<Integer> iterator = list.iterator();
                while (iterator.hasNext()) {
                    reordered.add(this.candidates.get(idList.indexOf(iterator.next())));
                }
                this.candidates = reordered;
            }
            catch (IndexOutOfBoundsException ex) {
                final ArrayList<Park> loaded = new ArrayList<Park>(list.size());
                for (final Park park : this.loadByIds(list)) {
                    if (park != null) {
                        loaded.add(park);
                    }
                }
                this.candidates = loaded;
            }
        }
        return new ArrayList<Park>(this.candidates);
    }
    
    /**
     * Returns the messages whose itemid is i, in ascending id order. The list is empty when the
     * database cannot be opened or a query error occurs.
     */
    public final ArrayList loadMessages(int i) {
        final String[] array = { "id", "itemid", "sender", "message", "created_at", "updated_at" };
        final ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
        if (this.openDatabase()) {
            try {
                final Cursor query = this.database.query("messages", array, "itemid=?", new String[] { String.valueOf(i) }, null, null, "id asc");
                if (query.moveToFirst()) {
                    do {
                        list.add(new ChatMessage(query));
                    } while (query.moveToNext());
                }
                query.close();
            }
            catch (SQLiteException ex) {
                list.clear();
            }
        }
        return list;
    }
    
    public final ArrayList<Integer> shownTypesInRange(final int from, final int to) {
        final ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = from; i < to; ++i) {
            // Type i is stored in word i >> 5 at bit i & 31; for example, type 40 is bit 8 of
            // typeMask[1].
            if ((this.typeMask[i >> 5] >> (i & 0x1F) & 0x1) == 0x1) {
                list.add(i);
            }
        }
        return list;
    }
    
    /**
     * Returns true only when the file exists and a read-write handle is open. An existing open
     * handle is reused, and a missing file or an open failure gives false.
     */
    public final boolean openDatabase() {
        boolean opened = false;
        if (new File(this.databasePath).exists()) {
            try {
                if (this.database == null || !this.database.isOpen()) {
                    this.database = SQLiteDatabase.openDatabase(this.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
                }
                opened = true;
            }
            catch (SQLiteException ex) {
            }
        }
        return opened;
    }
    
    /**
     * Applies options recorded by setOptions by dropping every marker and all tile bookkeeping.
     * previousDetailLevel is set equal to detailLevel so refreshVisibleTiles adds and removes no
     * type range, and it then reloads everything because loadedTiles is empty.
     */
    public final void applyPendingChanges() {
        if (this.optionsChanged) {
            this.optionsChanged = false;
            this.clearMarkers();
            this.removeMarkers(0, 96);
            this.loadedTiles.clear();
            this.previousDetailLevel = this.detailLevel;
            if (this.map != null) {
                this.refreshVisibleTiles();
            }
        }
    }
    
    /**
     * Writes server changes in one transaction. Full places replace their rows; updates are merged
     * as JSON into the rows already stored, and ids with no row are skipped. The state and version
     * properties are written only when updates is present. On a caught exception
     * setTransactionSuccessful is skipped, so endTransaction rolls back every write.
     */
    public final void applyUpdate(final AppUpdateResponse appUpdateResponse) {
        if (!this.openDatabase()) {
            return;
        }
        this.database.beginTransaction();
        try {
            if (appUpdateResponse.places != null) {
                final Park[] places = appUpdateResponse.places;
                for (int length = places.length, i = 0; i < length; ++i) {
                    final Park park = places[i];
                    // CONFLICT_REPLACE overwrites an existing row with the same key.
                    this.database.insertWithOnConflict("fenlenix", null, park.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            if (appUpdateResponse.updates != null) {
                for (final Park park2 : this.loadByIds(appUpdateResponse.getUpdateKeys())) {
                    if (park2 != null) {
                        final JSONObject jsonObject = (JSONObject)appUpdateResponse.updates.get(park2.pkId);
                        park2.readJson(jsonObject);
                        this.database.insertWithOnConflict("fenlenix", null, park2.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                if (appUpdateResponse.serverState != null) {
                    final ContentValues contentValues = new ContentValues();
                    contentValues.put("key", "state");
                    contentValues.put("value", appUpdateResponse.serverState);
                    this.database.insertWithOnConflict("properties", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
                if (appUpdateResponse.version != null) {
                    final ContentValues contentValues2 = new ContentValues();
                    contentValues2.put("key", "version");
                    contentValues2.put("value", appUpdateResponse.version);
                    this.database.insertWithOnConflict("properties", null, contentValues2, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            this.database.setTransactionSuccessful();
        }
        catch (SQLiteException | JSONException | IllegalStateException ex2) {
            ex2.getMessage();
        }
        finally {
            this.database.endTransaction();
        }
    }
    
    /**
     * Reads the camera after the map moves and derives the bounds, tile ranges and detail level,
     * then redraws. A null map, camera or region changes nothing, except that a non-null map is
     * still stored first.
     */
    public final void setMap(final GoogleMap map) {
        if (map == null) {
            return;
        }
        this.map = map;
        final CameraPosition cameraPosition = map.getCameraPosition();
        final VisibleRegion visibleRegion = this.map.getProjection().getVisibleRegion();
        if (cameraPosition == null || visibleRegion == null) {
            return;
        }
        this.candidates.clear();
        // nearLeft is the south-west corner and farRight the north-east corner of the visible
        // region.
        this.south = visibleRegion.nearLeft.latitude;
        this.west = visibleRegion.nearLeft.longitude;
        this.north = visibleRegion.farRight.latitude;
        this.east = visibleRegion.farRight.longitude;
        // the view crosses the antimeridian
        if (this.west > this.east) {
            this.west = -180.0;
        }
        this.minLatTile = (int)(this.south + 90.0);
        this.maxLatTile = (int)(this.north + 90.0);
        this.minLngTile = (int)(this.west + 180.0);
        this.maxLngTile = (int)(this.east + 180.0);
        // The level is baseZoom - zoom - 0.001, truncated and clamped to 0..3. With baseZoom 11:
        // zoom 9.5 gives 1, zoom 11 gives 0, zoom 12 clamps -1 up to 0, and zoom 7 gives 3.
        final int level = Math.min(Math.max(this.detailLevel = (int)(this.baseZoom - cameraPosition.zoom - 0.001f), 0), 3);
        this.detailLevel = level;
        // In low-detail mode any level above 0 becomes 3.
        this.detailLevel = (!this.lowDetail || level <= 0) ? level : 3;
        this.refreshVisibleTiles();
    }
    
    public final void reportProgress(final float progress) {
        if (this.progressListener != null) {
            // Scales by 12.5 and caps at 100, so an input of 4 reports 50 and any input of 8 or
            // more reports 100.
            this.progressListener.reportProgress(Math.min(Math.round(progress * 12.5f), 100));
        }
    }
    
    /**
     * Searches the ranked markers first and then every per-type list by Marker equality; returns
     * null when no park owns the marker.
     */
    public final Park findCampground(final Marker marker) {
        for (int i = 0; i < this.rankedParks.size(); ++i) {
            if (marker.equals(this.rankedParks.get(i).marker)) {
                return this.rankedParks.get(i);
            }
        }
        for (int j = 0; j < 96; ++j) {
            for (final Park park : this.markersByType.get(j)) {
                if (marker.equals(park.marker)) {
                    return park;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the first column of the first row, or 0 when there are no rows; the database must
     * already be open.
     */
    public final int queryIntValue(final String table, final String column) {
        int value = 0;
        final Cursor query = this.database.query(table, new String[] { column }, null, null, null, null, null);
        if (query.moveToNext()) {
            value = query.getInt(0);
        }
        query.close();
        return value;
    }
    
    /**
     * Checks in-memory lists before the database. The result is null when no row has the id or the
     * database cannot be opened.
     */
    public final Park findById(final int id) {
        for (final Park park : this.candidates) {
            if (park.pkId == id) {
                return park;
            }
        }
        for (final Park park2 : this.rankedParks) {
            if (park2.pkId == id) {
                return park2;
            }
        }
        for (final List<Park> list : this.markersByType) {
            for (final Park park3 : list) {
                if (park3.pkId == id) {
                    return park3;
                }
            }
        }
        return this.loadByIds(Collections.singletonList(id))[0];
    }
    
    /**
     * Keeps parks inside the current bounds in microdegrees that have positive status, then sorts
     * them with DistanceComparator.
     */
    public final ArrayList<Park> filterAndSort(final List<Park> list) {
        final ArrayList<Park> filtered = new ArrayList<Park>();
        final int minLat = (int)(this.south * 1000000.0);
        final int maxLat = (int)(this.north * 1000000.0);
        final int minLng = (int)(this.west * 1000000.0);
        final int maxLng = (int)(this.east * 1000000.0);
        for (final Park park : list) {
            if (minLat <= park.lat && park.lat <= maxLat && minLng <= park.lng && park.lng <= maxLng && park.status > 0) {
                filtered.add(park);
            }
        }
        Collections.sort(filtered, new DistanceComparator(this, 1));
        return filtered;
    }
    
    /**
     * Gives 0 when the database is missing or the query fails.
     */
    public final int queryMaxId(final String s) {
        try {
            if (this.openDatabase()) {
                return this.queryIntValue(s, "max(id)");
            }
        }
        catch (SQLiteException ex) {
        }
        return 0;
    }
    
    /**
     * The bounds are null when no map is set, and the marker position is null when no marker is
     * given.
     */
    public final SearchOptions buildRequest(final SettingsStore settingsStore, final Marker marker) {
        LatLngBounds latLngBounds;
        if (this.map == null) {
            latLngBounds = null;
        }
        else {
            latLngBounds = this.map.getProjection().getVisibleRegion().latLngBounds;
        }
        return new SearchOptions(settingsStore.prime.isFlagSet(), latLngBounds, (marker == null) ? null : marker.getPosition(), settingsStore.origin.getSelectedValue(), this.maxRankedType);
    }
    
    /**
     * The result lines up with the input order and holds null for ids with no row. Example: [7, 3]
     * with only 3 stored gives [null, park3]. Because indexOf finds the first match, a repeated id
     * fills only its first slot.
     */
    public final Park[] loadByIds(final List<Integer> list) {
        final Park[] array = new Park[list.size()];
        if (this.openDatabase()) {
            try {
                final Cursor query = this.database.query("fenlenix", null, String.format(Locale.US, "id in (%s)", TextUtils.join(",", list)), null, null, null, null);
                while (query.moveToNext()) {
                    final Park park = new Park(query);
                    final int index = list.indexOf(park.pkId);
                    if (index != -1) {
                        array[index] = park;
                    }
                }
                query.close();
            }
            catch (SQLiteException ex) {
            }
        }
        return array;
    }
    
    /**
     * Returns null when the key is absent; the database must already be open.
     */
    public final String getProperty(final String s) {
        final Cursor query = this.database.query("properties", new String[] { "value" }, "key=?", new String[] { s }, null, null, null, "1");
        String string = null;
        if (query.moveToNext()) {
            string = query.getString(0);
        }
        query.close();
        return string;
    }
    
    public final String getPropertyIfOpen(final String s) {
        try {
            if (this.openDatabase()) {
                return this.getProperty(s);
            }
        }
        catch (SQLiteException ex) {
        }
        return null;
    }
    
    /**
     * Only records a change; nothing is redrawn until applyPendingChanges runs.
     */
    public final void setOptions(final int markerLimit, final int baseZoom, final int maxRankedType, final boolean lowDetail) {
        if (this.lowDetail != lowDetail || this.markerLimit != markerLimit || this.baseZoom != baseZoom || this.maxRankedType != maxRankedType) {
            this.lowDetail = lowDetail;
            this.markerLimit = markerLimit;
            this.baseZoom = baseZoom;
            this.maxRankedType = maxRankedType;
            this.optionsChanged = true;
        }
    }
    
    /**
     * Inserts or replaces the row. It does nothing when the database file is missing and ignores
     * SQL errors.
     */
    public final void insertIfOpen(final String s, final ContentValues contentValues) {
        try {
            if (this.openDatabase()) {
                this.database.insertWithOnConflict(s, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
        catch (SQLiteException ex) {
        }
    }
    
    /**
     * Brings the markers in line with the view and detail level. It drops tiles that left the
     * view, adds or removes the type range between the old and new levels on loaded tiles, redraws
     * the ranked set, and then loads the per-tile types for new tiles. Example: maxRankedType 5
     * and a change from level 3 to level 1 moves from 6 to 32 types, so types 6..31 are loaded on
     * old tiles and then on new ones.
     */
    public final void refreshVisibleTiles() {
        // number of marker types shown per detail level
        final int[] array = { 96, 32, Math.max(this.maxRankedType, 0) + 1, this.maxRankedType + 1 };
        final int typeCount = array[this.detailLevel];
        final int previousTypeCount = array[this.previousDetailLevel];
        if (!this.openDatabase()) {
            return;
        }
        try {
            this.removeOutOfViewTiles();
            if (this.detailLevel < this.previousDetailLevel) {
                // Zooming in lowers the level, so the newly shown types must be added to tiles
                // that are already loaded.
                this.loadTileRange(previousTypeCount, typeCount, true);
            }
            else if (this.detailLevel > this.previousDetailLevel) {
                // Zooming out raises the level, so types beyond the new count are dropped.
                this.removeMarkers(typeCount, previousTypeCount);
            }
            if (this.maxRankedType < 0) {
                this.clearMarkers();
            }
            else {
                this.refreshMarkers();
            }
            this.loadTileRange(this.maxRankedType + 1, typeCount, false);
            this.previousDetailLevel = this.detailLevel;
        }
        catch (SQLiteException ex) {
        }
    }
    
    /**
     * Decodes each loaded key back into its lat and lng cells, forgets keys outside the current
     * ranges, and removes the markers of parks whose tile matches a dropped key.
     */
    public final void removeOutOfViewTiles() {
        final ArrayList<Integer> list = new ArrayList<Integer>(this.loadedTiles.size());
        final Iterator<Integer> iterator = this.loadedTiles.iterator();
        while (iterator.hasNext()) {
            final int tile = iterator.next();
            final int lat = tile & 0xFF;
            final int lng = tile >> 8;
            if (this.minLatTile > lat || lat > this.maxLatTile || this.minLngTile > lng || lng > this.maxLngTile) {
                list.add(tile);
                iterator.remove();
            }
        }
        for (int j = 0; j < 96; ++j) {
            final Iterator<Park> iterator3 = this.markersByType.get(j).iterator();
            while (iterator3.hasNext()) {
                final Park park = iterator3.next();
                if (list.contains(park.tile)) {
                    park.marker.remove();
                    iterator3.remove();
                }
            }
        }
    }
    
    /**
     * Removes every per-tile marker of types in [from, to) and empties those lists.
     */
    public final void removeMarkers(final int from, final int to) {
        for (int i = from; i < to; ++i) {
            final Iterator<Park> iterator = this.markersByType.get(i).iterator();
            while (iterator.hasNext()) {
                iterator.next().marker.remove();
                iterator.remove();
            }
        }
    }
    
    public final void clearMarkers() {
        final Iterator<Park> iterator = this.rankedParks.iterator();
        while (iterator.hasNext()) {
            iterator.next().marker.remove();
        }
        // The capacity allows for markerLimit ranked parks plus the kept info-window park.
        this.rankedParks = new ArrayList<Park>(this.markerLimit + 1);
    }
    
    /**
     * Creates the data directory and streams the bundled asset into databasePath in 64 KiB chunks.
     * IOExceptions propagate to the caller, and both streams are closed in finally.
     */
    public final void copyDatabaseFromAssets() throws IOException {
        final File file = new File(this.dataDir);
        final String path = this.databasePath;
        final byte[] array = new byte[65536];
        InputStream inputStream = null;
        OutputStream output = null;
        try {
            file.mkdirs();
            inputStream = this.context.getAssets().open("database");
            output = new FileOutputStream(path);
            while (true) {
                final int read = inputStream.read(array);
                // read returns -1 at end of stream, which ends the copy.
                if (read <= 0) {
                    break;
                }
                // the bundled database is stored XOR-masked
                for (int i = 0; i < read; ++i) {
                    array[i] ^= 0x5B;
                }
                output.write(array, 0, read);
            }
            output.flush();
        }
        finally {
            if (output != null) {
                output.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
}
