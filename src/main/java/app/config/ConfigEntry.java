/*
 * Parses a JSON object of named entries into ConfigEntry records kept in the shared static entries
 * set.
 */
package app.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class ConfigEntry {
    public static final HashSet<ConfigEntry> entries = new HashSet<>();

    public final String key;
    public final List values;
    public final String value;

    public ConfigEntry(String key, String value, List values) {
        this.key = key;
        this.values = values;
        this.value = value;
    }

    /**
     * For {"a":{"k":"x,y","v":"1"}} this adds key "a", value "1" and values [x, y]; keys whose
     * value is not an object, or whose k is missing or empty, are skipped.
     */
    public static void parseEntries(JSONObject json){
        final Iterator<String> it = json.keys();
        while(it.hasNext()){
            final String key = it.next();
            final JSONObject obj = json.optJSONObject(key);
            if(null==obj) continue;
            final String vKeys = obj.optString("k");
            final String value = obj.optString("v");
            if(vKeys.isEmpty()) continue;
            entries.add(new ConfigEntry(key, value, Arrays.asList(vKeys.split(","))));
        }
    }
}
