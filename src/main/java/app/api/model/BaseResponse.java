/*
 * Holds the outcome of one JSON reply and turns it into display text. parseResponse keeps the raw
 * text and sets state. It is 2 for null or empty input and 3 when the JSON or a subclass's
 * parseBody fails. Otherwise it is 0, after the top-level status and message are read and
 * parseBody is called, which subclasses override to fill their own fields. state indexes both
 * STATUS_NAMES and messageResIds, so each subclass installs four resource ids of its own.
 */
package app.api.model;

import android.content.Context;

import com.mideto.android.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.HttpHelper;

public class BaseResponse extends HttpHelper {
    public static final String[] STATUS_NAMES = {
            "SUCCESS", "LOADING", "NO_CONNECTION", "PARSING_ERROR"
    };
    public String status;
    public String rawJson;
    public String message;
    public long updatedAt;
    public int state;
    public int[] messageResIds;

    public BaseResponse() {
        this.state = 0;
        this.messageResIds = new int[] {
            R.string.status_success, R.string.status_loading,
            R.string.status_no_data, R.string.status_invalid
        };
    }

    /**
     * Preference order: the server message after a good parse, then a dictionary entry keyed by
     * the server status or the state's name (state 3 looks up "PARSING_ERROR"), then the state's
     * resource. For state 0 that last step is the status text, falling back to messageResIds[0].
     */
    public final String resolveMessage(Context context, HashMap dictionary) {
        if (this.state == 0 && this.message != null) {
            return this.message;
        }

        if (dictionary != null) {
            final String status = this.state == 0 && this.status != null ? this.status : STATUS_NAMES[this.state];
            final String value = (String)dictionary.get(status);
            if (value != null) return value;
        }

        return this.state != 0 ?
                context.getString(this.messageResIds[this.state]) :
                this.status != null && !this.status.isEmpty() ?
                        this.status :
                        context.getString(this.messageResIds[0]);
    }

    public BaseResponse(String json) {
        this();
        this.parseResponse(json);
    }

    public final String getStatusMessage(Context context) {
        return this.isOk() ? context.getString(this.messageResIds[this.state]) : null;
    }

    public final boolean isOk() {
        return this.state == 0 && "OK".equals(this.status);
    }

    public final String getUpdatedText(Context context) {
        return this.updatedAt != 0
                ? context.getString(R.string.profile_updated, DateFormat.getDateTimeInstance().format(new Date(this.updatedAt)))
                : null;
    }

    public final void parseResponse(String json) {
        this.rawJson = json;

        if (json == null || json.isEmpty()) {
            this.state = 2;
            return;
        }

        try {
            final JSONObject jsonObj = new JSONObject(json);
            this.status = jsonObj.has("status") ? jsonObj.getString("status") : null;
            this.message = jsonObj.has("message") ? jsonObj.getString("message") : null;
            // A throw from parseBody leaves state 3 with any fields it already set; on success,
            // state 0 overwrites whatever parseBody put in state.
            this.parseBody(jsonObj);
            this.state = 0;
        } catch (JSONException | IllegalArgumentException e) {
            this.state = 3;
        }
    }

    /**
     * Takes over another response's outcome (state, status and message), as when a cached
     * result is shown with the error of the failed refresh.
     */
    public final void combineErrors(BaseResponse other) {
        this.state = other.state;
        this.status = other.status;
        this.message = other.message;
    }

    public void parseBody(JSONObject json) throws JSONException { }
}
