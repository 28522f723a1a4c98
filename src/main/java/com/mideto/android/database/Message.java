package com.mideto.android.database;

import android.database.Cursor;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    public static final String TAG = "Message";

    public int id;          // the message id
    public int itemid;      // the item id
    public int sender;      // the author of the message
    public String message;  // the message text
    public String created_at;
    public String updated_at;

    public Message(String msg,int snd) {
        id = 0;
        itemid = 0;
        sender = snd;
        message = msg;
        created_at = "";
        updated_at = "";
    }

    /**
     * Columns must come in the order id, itemid, sender, message, created_at, updated_at at
     * positions 0 to 5, and the cursor must already sit on a row.
     */
    public Message(Cursor cursor) {
        id = cursor.getInt(0);
        itemid = cursor.getInt(1);
        sender = cursor.getInt(2);
        message = cursor.getString(3);
        created_at = cursor.getString(4);
        updated_at = cursor.getString(5);
    }

    /**
     * Every key is required. A missing or non-numeric field throws JSONException, which makes
     * readMessages clear the list.
     */
    public Message(JSONObject root) throws JSONException {
        id = root.getInt("id");
        itemid = root.getInt("itemid");
        sender = root.getInt("sender");
        message = root.getString("message");
        created_at = root.getString("created_at");
        updated_at = root.getString("updated_at");
    }

    /*
     Read messages.
     --------------
     This function will parse the json string to create all the messages.
     It will then add the messages to the input list.
     On a parse error the list is cleared.

    @param messages  the list of Message
    @param json_in   the json string

    @return the information message, or null if there is none
            or the json could not be parsed.
    */
    public static String readMessages(
            List<Message> messages,
            String json_in) {
        JSONObject json_obj;
        String info = null;

        try {
            json_obj = new JSONObject(json_in);

            if (json_obj.has("messages")) {
                JSONArray root =
                        json_obj.getJSONArray("messages");

                JSONObject obj;
                for (int i = 0; i < root.length(); i++) {
                    obj = root.getJSONObject(i);
                    messages.add(new Message(obj));
                }
            }

            // The singular "message" key is an info string separate from the "messages" array, and
            // either can appear without the other.
            if (json_obj.has("message")) {
                info = json_obj.getString("message");
            }
        } catch (JSONException ex) {
            Log.d(TAG, "JSONException:  " + ex.getMessage());
            // This also removes entries that were in the list before the call, not only the ones
            // added here.
            messages.clear();
        }

        return info;
    }
}
