/*
 * Builds the POST parameters in the constructor, sends them in doInBackground and handles the
 * answer in onPostExecute. The mode chosen by the constructor selects the branch in both methods.
 * Work on the database and parsing of messages happens off the UI thread, and the received list
 * and message field carry the results across to the UI-thread step.
 */
package app.menu;

import android.app.Activity;
import android.content.Context;

import com.mideto.android.MainViewActivity;
import com.mideto.android.MessengerActivity;
import com.mideto.android.OptionsActivity;
import com.mideto.android.PhotosViewActivity;

import java.util.ArrayList;

import app.api.model.AppUpdateResponse;
import app.data.AppUtils;
import app.fenlenix.ChatMessage;
import app.fenlenix.MarkerManager;
import app.net.request.RequestBuilder;
import app.net.request.StatusListener;

/**
 * One server request task with a role per constructor:
 * (Context, command, ssl) posts the parameters the caller adds and hands the answer to listener
 * (photo votes, purchases); (Activity, Context) asks "get/updates" for the changes to the
 * campground database since its version and applies them; (PhotosViewActivity, ...) asks
 * "get/images" for the current votes of a place's photos; (MessengerActivity, text) sends the
 * text with "add/message", or asks "get/messages" when it is null, and keeps the new messages.
 */
public final class ServerCommandTask extends RequestBuilder {
    /**
     * 0 hands the raw body to the listener, 1 applies the database update, and 3 handles chat
     * messages; no constructor sets any other value.
     */
    public final int mode;
    public final Object owner;
    /**
     * Only the photos constructor sets this, so callers of the generic constructor must set it
     * themselves, or the answer is dropped in onPostExecute.
     */
    public StatusListener listener;
    /**
     * Filled in doInBackground by the message parser and read in onPostExecute; it is used only in
     * mode 3.
     */
    public final ArrayList<ChatMessage> received = new ArrayList<>();
    public String message;

    /**
     * Posts whatever parameters the caller adds before executing; with no owner it cannot refresh
     * a screen itself.
     */
    public ServerCommandTask(Context context, String command, boolean ssl) {
        super(context, command, ssl);
        this.mode = 0;
        this.owner = null;
    }

    public ServerCommandTask(Activity activity, Context context) {
        super(context, "get/updates", false);
        this.mode = 1;
        // The owner also serves as the Context for applying the update in doInBackground, so it
        // must be an Activity that is still usable then.
        this.owner = activity;
        MarkerManager manager = AppUtils.getParkingDataStore(context);
        addCredentialsWithCode(0, AppUtils.getSettingsStore(context).userId);
        // Sending the local database version and state lets the server answer with only the
        // changes made since then.
        putParam(manager.getPropertyIfOpen("version"), "dbversion");
        putParam(manager.getPropertyIfOpen("state"), "state");
    }

    public ServerCommandTask(PhotosViewActivity activity, Context context, String userId, int placeId) {
        super(context, "get/images", false);
        this.mode = 0;
        this.owner = activity;
        this.listener = new ActivityListener(activity);
        // The place id goes in as the credential code, so the server returns the votes for this
        // place's photos.
        addCredentialsWithCode(placeId, userId);
    }

    public ServerCommandTask(MessengerActivity activity, String text) {
        super(activity, text == null ? "get/messages" : "add/message", false);
        this.mode = 3;
        this.owner = activity;
        addCredentialsWithCode(activity.location.pkId, activity.store.userId);
        ArrayList<ChatMessage> known = activity.repository.loadMessages(activity.location.pkId);
        // "last" is the id of the final stored message, or 0 when none is stored. For example,
        // stored ids 5, 8 and 12 send 12, so only newer messages come back.
        putParam(known.isEmpty() ? 0 : known.get(known.size() - 1).id, "last");
        if (text != null) putParam(text, "message");
    }

    @Override
    public Object doInBackground(Object[] params) {
        // The request runs here on the background thread, and the body may be null when it fails.
        String body = sendPost();
        switch (mode) {
            case 1:
                AppUpdateResponse response = new AppUpdateResponse(body);
                // The update is written before onPostExecute runs, and only when the response is
                // ok, so a failed answer leaves the local database untouched.
                if (response.isOk()) AppUtils.getParkingDataStore((Context) owner).applyUpdate(response);
                return response;
            case 3:
                // On a null body the received list stays empty and the message stays null, so
                // onPostExecute only stops the refresh spinner.
                if (body == null) return null;
                // The parser adds the new messages to the received list and returns the status
                // text for the info line, which may be null.
                message = ChatMessage.parseMessages(body, received);
                MarkerManager manager = ((MessengerActivity) owner).repository;
                // Each new message is stored, so the next request's "last" value moves past it.
                for (ChatMessage m : received) manager.insertIfOpen("messages", m.toContentValues());
                return body;
            default:
                // The body may be null here, and the listener then receives null.
                return body;
        }
    }

    @Override
    public void onPostExecute(Object result) {
        switch (mode) {
            case 1:
                // In mode 1 doInBackground always returns a response object, so this cast never
                // sees a result of another type.
                AppUpdateResponse response = (AppUpdateResponse) result;
                // Screens that show the database refresh only when something changed.
                if (!response.isOk() || response.places == null && (response.updates == null || response.updates.size() == 0))
                    return;
                if (owner instanceof OptionsActivity) {
                    OptionsActivity options = (OptionsActivity) owner;
                    // The options list is rebuilt in its current mode before onDataChanged, so the
                    // screen redraws from the new data. Owners of other types get no refresh.
                    options.buildOptionsList(options.optionsMode);
                    options.onDataChanged();
                } else if (owner instanceof MainViewActivity) {
                    ((MainViewActivity) owner).onDataChanged();
                }
                return;
            case 3:
                MessengerActivity activity = (MessengerActivity) owner;
                // The spinner is stopped on every answer, including a failed one, so it never
                // stays on.
                activity.refreshLayout.setRefreshing(false);
                if (message != null) activity.infoView.setText(message);
                // Only the messages parsed from this answer are passed on, and nothing is shown
                // when the list is empty.
                if (!received.isEmpty()) activity.showMessages(received, false);
                return;
            default:
                // The body is passed on as received, and nothing happens when no listener is set.
                if (listener != null) listener.onMessage((String) result);
        }
    }
}
