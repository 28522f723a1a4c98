/*
 * Fetches per-park deal data (price text and coupons) from the server and fills a price view and a
 * coupon view in POI windows. The JSON cache and the pending list are static, so every agent
 * shares them. Each agent keeps its own utc snapshot, taken at construction and at each update,
 * and all freshness checks use that snapshot. update sends only ids that are neither
 * cached-and-fresh nor in flight. The response handler stamps entries and clears pending. setDeals
 * shows cached data, or falls back to the item's own Extra JSON when there is no cache entry or it
 * is too old.
 */
package com.mideto.android.common;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.mideto.android.database.itemdata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*

    Агент по извлечению информации об акциях и предоставлению её в POI-окна.

    В запросе передаётся список parkId
    В ответ приходит информация об акциях по каждому parkId

    {
        "<parkId>": {
            "p": "...",                 price text
            "id": 1,                    coupon id
            "c": -8424050               text color
            "b": -256                   background color
            "i": "...",                 text shown in preview mode
            "t": "...",                 text shown otherwise
            "s": 1511727600,            start time
            "e": 1514578800             end time
        },
        ...
    }

    TTL = 5 мин, удаление из кэша через 10 мин.
    На сервер отправляются только park_ids, которых нет в кэше или данные по которым устарели
    и которые ещё не ожидают ответа ("pending").

*/


public class DealAgent {
    protected Context context;
    protected static final String TAG = "DealAgent";
    protected static final long EVICTION_TIME = 600;    // remove from cache if not updated during this time
    protected static final long EXPIRATION_TIME = 300;  // expire time
    /**
     * Keyed by park id as a string; each value is the server's deal object plus a "utc" stamp
     * added when the response arrives.
     */
    static protected JSONObject cache = null;
    /**
     * Ids with a request in flight; update skips them so the same id is never requested twice at
     * once.
     */
    static protected ArrayList<Integer> pending = null;
    protected Boolean preview;
    /**
     * Time in whole seconds, refreshed only by the constructor and update; all time checks read
     * this value rather than the clock.
     */
    protected Long utc;


    public DealAgent(Context c) {
        context = c;
        preview = true;
        if (cache == null) cache = new JSONObject();
        if (pending == null) pending = new ArrayList<Integer>();
        setTimestamp();
    }

    private void setTimestamp() {
        utc = System.currentTimeMillis()/1000L; // in seconds
    }

    public void setPreview(Boolean p) {
        preview = p;
    }

    /**
     * Example: with utc 1000, borderTime is 700. A cached entry stamped 750 is skipped, while one
     * stamped 650 is requested again.
     */
    public void update(List<Integer> ids, onPostExecuteListener callback) {
        setTimestamp();
        Long borderTime = utc - EXPIRATION_TIME;
        ArrayList<Integer> listUpdate = new ArrayList<>();
        try {
            for (Integer i : ids) {
                if (pending.contains(i)) continue;
                String PkId = String.valueOf(i);
                if (cache.has(PkId) && cache.getJSONObject(PkId).getLong("utc") >= borderTime) continue;
                listUpdate.add(i);
                pending.add(i);
            }
        } catch (JSONException e) {
            Log.d(TAG, "JSONException:  " + e.getMessage());
        }
        if (listUpdate.size() > 0) new RequestUpdate(listUpdate, callback).execute();
    }

    private class RequestUpdate extends ServerAccess {
        private List<Integer> items;
        private onPostExecuteListener callback;

        RequestUpdate(List<Integer> list, onPostExecuteListener callback) {
            // Posts the id list as a JSON array string in the "data" parameter of a "deals" call.
            super(context, "deals", false, null);
            items = list;
            this.callback = callback;
            setIds(Common.getUserId(context), "0");
            addParam("data", new JSONArray(list).toString());
        }

        /**
         * A null result caches nothing and skips the callback, but the finally-style loop still
         * clears pending, so the same ids can be requested on the next update.
         */
        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject info = new JSONObject(result);
                    Iterator<String> keys = info.keys();
                    while (keys.hasNext()) {
                        String PkId = keys.next();
                        JSONObject obj = info.getJSONObject(PkId);
                        // The stamp is the agent's current utc, so later update and setDeals calls
                        // judge entry age from it.
                        obj.put("utc", utc);
                        cache.put(PkId, obj);
                    }
                    if (callback != null) callback.onPostExecute();
                } catch (JSONException e) {
                    Log.d(TAG, "JSONException:  " + e.getMessage());
                }
            }
            // i is an Integer, so List.remove(Object) removes the value; an int here would remove
            // by position instead.
            for (Integer i : items) pending.remove(i);
        }
    }

    public interface onPostExecuteListener {
        public void onPostExecute();
    }

    public boolean setPrice(TextView v, JSONObject obj) throws JSONException {
        if (!obj.has("p")) return false;
        v.setText(obj.getString("p"));
        return true;
    }


    /**
     * Hides the coupon view and restores its default colours, so nothing from a previous park
     * stays on screen when setCoupon finds nothing to show.
     */
    public void clsCoupon(TextView v) {
        v.setVisibility(View.GONE);
        v.setTextColor(0xFFFFFFFF);
        v.setBackgroundColor(0xF030C000);
    }

    /**
     * Shows a coupon only if it has text for the current mode and utc lies within its optional
     * start and end times. For example, with utc 1000 and "s" 1200 it returns false and leaves the
     * view hidden. A missing "id" throws JSONException.
     */
    public boolean setCoupon(TextView v, JSONObject obj) throws JSONException {
        if (!obj.has(preview ? "i" : "t")) return false;
        if (obj.has("s") && utc < obj.getLong("s")) return false; // start time
        if (obj.has("e") && utc > obj.getLong("e")) return false; // end time
        v.setTag(obj.getInt("id"));
        v.setText(obj.getString(preview ? "i" : "t"));
        if (obj.has("c")) v.setTextColor(obj.getInt("c"));
        if (obj.has("b")) v.setBackgroundColor(obj.getInt("b"));
        v.setVisibility(View.VISIBLE); // show
        return true;
    }

    /**
     * str holds a JSON object whose "c" array lists coupons; the first one that passes the checks
     * is shown.
     */
    public boolean setCoupon(TextView v, String str) throws JSONException {
        if (str == null || str.isEmpty()) return false;
        JSONArray arr = new JSONObject(str).getJSONArray("c");
        for (int i = 0; i < arr.length(); i++)
            if (setCoupon(v, arr.getJSONObject(i))) return true;
        return false;
    }


    /**
     * Price and coupon come from the cache when an entry exists and is no older than 600 seconds.
     * An entry between 300 and 600 seconds old is still shown while update refetches it.
     */
    public void setDeals(TextView p, TextView c, itemdata info) {
        clsCoupon(c);
        try {
            String key = String.valueOf(info.PkId);
            // check cache, remove if needed
            JSONObject obj = (cache != null && cache.has(key)) ? cache.getJSONObject(key) : null;
            // Example: with utc 2000, an entry stamped 1300 is older than the 1400 limit, so it is
            // removed and the item's Extra is used instead.
            if (obj != null && obj.getLong("utc") < utc - EVICTION_TIME) {
                cache.remove(key);
                obj = null;
            }
            if (obj != null) { // from cache
                setPrice(p, obj);
                setCoupon(c, obj);
            } else { // from Extra
                // Only the coupon view is filled here; the price view is left as it was.
                setCoupon(c, info.Extra);
            }
        } catch (JSONException e) {
            Log.d(TAG, "JSONException:  " + e.getMessage());
        }

    }

}
