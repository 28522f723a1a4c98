/*
 * Parses a server update response body into public fields: an array of Park objects from "places",
 * a SparseArray of JSON objects keyed by the integer form of each "update" key, and the version,
 * state, title and message strings. getUpdateKeys reads the updates array, so it needs parseBody
 * to have seen an "update" object first.
 */
package app.api.model;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import app.fenlenix.Park;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdateResponse extends BaseResponse {
	public Park[] places;

	public SparseArray<JSONObject> updates;

	/**
	 * Each string stays null when its key is missing from the body; serverState comes from the
	 * "state" key.
	 */
	public String version, serverState, title, message;

	public Boolean finish;

    public AppUpdateResponse(String response) {
        super(response);
    }

    @Override
    public void parseBody(@NonNull JSONObject json) throws JSONException {
	    if (json.has("places")) {
		    JSONArray larr = json.getJSONArray("places");
		    places = new Park[larr.length()];
		    for (int i = 0; i < places.length; i++)
			    places[i] = new Park(larr.getJSONObject(i));
	    }

	    if (json.has("update")) {
		    JSONObject uobj = json.getJSONObject("update");
		    updates = new SparseArray<>(uobj.length());
		    Iterator<String> keys = uobj.keys();
		    while (keys.hasNext()) {
			    String key = keys.next();
			    // Integer.parseInt throws NumberFormatException for a non-numeric key such as
			    // "abc".
			    updates.append(Integer.parseInt(key), uobj.getJSONObject(key));
		    }
	    }

	    if (json.has("version")) {
	    	version = json.getString("version");
	    }

	    if (json.has("state")) {
	        serverState = json.getString("state");
	    }

	    if (json.has("title")) {
	        title = json.getString("title");
	    }

	    if (json.has("message")) {
	        message = json.getString("message");
	    }

	    // A missing "finish" counts as true, so the field is false only when the server sends
	    // false.
	    finish = json.has("finish") ? json.getBoolean("finish") : true;
    }

    public ArrayList<Integer> getUpdateKeys() {
    	ArrayList<Integer> keys = new ArrayList<>(this.updates.size());
	    // SparseArray keeps its keys sorted, so keys 7 and 3 come back as [3, 7].
	    for (int i = 0; i < this.updates.size(); i++) {
	    	keys.add(this.updates.keyAt(i));
	    }
	    return keys;
    }
}
