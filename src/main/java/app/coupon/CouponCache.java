/*
 * Caches deals per park and the promoted parks of a page, filled by an asynchronous server
 * command. load() sends the page's ids and page number with the user's credentials. Its listener
 * parses the JSON answer, adds to the static deals map, replaces this instance's promos, sets
 * lastUpdate and then runs the callback. getDeal reads the static map at any time and filters by
 * the deal's time window.
 */
package app.coupon;

import android.content.Context;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

import app.api.model.Deal;
import app.auth.SearchOptions;
import app.callback.CallbackHolder;
import app.menu.ServerCommandTask;

/**
 * The parks' deals (coupons), shared by all instances, and the promoted parks of the page last
 * loaded, by their index in the page. load() posts the command "deals" with the page's park ids
 * as a JSON array in "data" and reads
 * {"status":"OK","deals":{"<parkId>":{Deal JSON}},"promos":{"<index>":{Park JSON,"promo":{Deal JSON}}}}.
 */
public final class CouponCache {
    /**
     * Static and keyed by park id, so deals of earlier pages stay visible to every instance; this
     * class only adds entries here or replaces them when a later answer covers the same park.
     */
    public static final SparseArray<Deal> deals = new SparseArray<>();

    public final Context context;
    public final String userId;
    /**
     * Promo park JSON keyed by the park's index in the page, replaced as a whole on each answer
     * that parses.
     */
    public final SparseArray<String> cachedPromos = new SparseArray<>();
    /**
     * Wall-clock milliseconds of the last answer that parsed fully; 0 until then.
     */
    public long lastUpdate;

    public CouponCache(Context context, String userId) {
        this.context = context;
        this.userId = userId;
    }

    /** The deal of a park while its start/end window (seconds) holds the current time, else null. */
    public Deal getDeal(int parkId) {
        Deal deal = deals.get(parkId);
        // Deal times are in seconds, so the clock is divided by 1000; both ends are inclusive,
        // e.g. start 100 and end 200 match at now 100 and at now 200.
        long now = System.currentTimeMillis() / 1000L;
        return deal != null && deal.startTime <= now && now <= deal.endTime ? deal : null;
    }

    public void load(ArrayList<Integer> ids, SearchOptions options, boolean preview, final CallbackHolder callback) {
        ServerCommandTask task = new ServerCommandTask(context, "deals", false);
        task.listener = result -> {
            // A failed request leaves both caches and lastUpdate untouched and never runs the
            // callback.
            if (result == null) return;
            try {
                JSONObject json = new JSONObject(result);
                long now = System.currentTimeMillis();
                JSONObject found = json.optJSONObject("deals");
                // A missing "deals" object gives a null iterator, so the loop ends at once.
                for (Iterator<String> keys = found != null ? found.keys() : null; keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    // A non-numeric key throws NumberFormatException, an IllegalArgumentException,
                    // which ends the parse at that point: entries already stored remain, but
                    // lastUpdate is not set and the callback does not run.
                    deals.put(Integer.parseInt(key), new Deal(found.getJSONObject(key), now));
                }
                // Reached only once the body parses and the deals are read, so a bad body keeps
                // the previous page's promos.
                cachedPromos.clear();
                JSONObject promos = json.optJSONObject("promos");
                for (Iterator<String> keys = promos != null ? promos.keys() : null; keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    // Stored as JSON text, not as parsed objects.
                    cachedPromos.put(Integer.parseInt(key), promos.getJSONObject(key).toString());
                }
                lastUpdate = now;
            } catch (JSONException | IllegalArgumentException e) {
                return;
            }
            // The callback is optional; it runs only after both caches and lastUpdate are updated.
            if (callback != null) callback.run();
        };
        task.addCredentialsWithCode(0, userId);
        // The id list is sent as a JSON array, e.g. [12,40,7].
        task.putParam(new JSONArray(ids).toString(), "data");
        task.putParam(options.pageCount, "page");
        // This is AsyncTask's shared pool, so the request can run in parallel with other tasks.
        task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }
}
