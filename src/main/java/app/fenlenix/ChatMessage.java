package app.fenlenix;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message in a conversation.
 */
public final class ChatMessage {

    public final int id;
    public final int itemId;
    public final int sender;
    public final String message;
    public final String createdAt;
    public final String updatedAt;

    /**
     * getInt and getString throw when a key is missing or, for getInt, not a number, so one bad
     * message fails the whole parse.
     */
    public ChatMessage(final JSONObject data) throws JSONException {
        id = data.getInt("id");
        itemId = data.getInt("itemid");
        sender = data.getInt("sender");
        message = data.getString("message");
        createdAt = data.getString("created_at");
        updatedAt = data.getString("updated_at");
    }

    public ChatMessage(final Cursor storage) {
        // Column order: id, itemid, sender, message, created_at, updated_at.
        id = storage.getInt(0);
        itemId = storage.getInt(1);
        sender = storage.getInt(2);
        message = storage.getString(3);
        createdAt = storage.getString(4);
        updatedAt = storage.getString(5);
    }

    /**
     * Numeric fields are 0 and both timestamps empty.
     */
    public ChatMessage(final String local) {
        id = 0;
        itemId = 0;
        sender = 0;
        message = local;
        createdAt = "";
        updatedAt = "";
    }

    /**
     * Keys match both the JSON field names and the cursor column names.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("itemid", itemId);
        values.put("sender", sender);
        values.put("message", message);
        values.put("created_at", createdAt);
        values.put("updated_at", updatedAt);
        return values;
    }

    /**
     * Parse messages from a JSON response and append them to the buffer.
     *
     * @param response JSON-encoded string.
     * @param buffer List of messages to append to. This list will get cleared if error happens
     *            while parsing response.
     * @return The response's "message" value if present, null otherwise.
     */

    public static String parseMessages(final String response, final ArrayList buffer) {
        // On any parse error the buffer is cleared, including messages it held before the call.
        // Null is then returned even if "message" was present.
        try {
            JSONObject data = new JSONObject(response);
            // Parse messages if any are present.
            if (data.has("messages")) {
                JSONArray messages = data.getJSONArray("messages");
                for (int i = 0; i < messages.length(); i++) {
                    ChatMessage message = new ChatMessage(messages.getJSONObject(i));
                    buffer.add(message);
                }
            }
            if (data.has("message")) {
                return data.getString("message");
            }
        }
        catch(org.json.JSONException e) {
            // Wrong message format.
            buffer.clear();
        }
        return null;
    }
}
