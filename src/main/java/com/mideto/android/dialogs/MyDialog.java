/*
 * Shows an alert whose buttons each carry a text action, built either from direct strings or from
 * a JSON list of alerts. getAlertBundleFromJSON picks the first alert whose id, time window,
 * conditions and remaining count allow it, and turns it into the same argument bundle that the
 * string factories make. onCreateDialog reads the labels and actions from those arguments into
 * fields. The click listener finds the action for the clicked button or list row, splits it into
 * command and value, and runs it before dismissing the dialog.
 */
package com.mideto.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
    Dialog Action
    -------------
    * an action is either "command" or "command=value"
    |--------------------------|
    "finish"
    "exit"
    "callback"
    "url" = <url>
    "dial" = <phone>
    "call" = <phone>
    "location_source_settings"
    "manage_applications_settings"
    |--------------------------|

    Dialog Strings
    --------------
    dlg[0] is the title, dlg[1] the message,
    followed by the button labels and then their actions
    (0, 1, 2 or 3 buttons).
 */
public class MyDialog extends DialogFragment
{
    @SuppressWarnings("unused")
    protected static final String TAG = "DLG";

    /**
     * Copied from the arguments in onCreateDialog and read by the click listener; the layout
     * switch there decides which array index backs which button.
     */
    protected String [] buttons;
    protected String [] actions;

    public interface OnCompleteListener {
        void onCompleteMyDialog(String action, int which);
    }

    /**
     * Returns null instead of a dialog when the JSON holds no qualifying alert or cannot be
     * parsed, so callers must check the result.
     */
    public static MyDialog newInstance(String json,
                                       int days,
                                       int build)
    {
        Bundle b = getAlertBundleFromJSON(json, days, build);
        MyDialog f = null;

        if (b != null) {
            f = new MyDialog();
            f.setArguments(b);
        }

        return f;
    }

    public static MyDialog newInstance(String title,
                                         String message,
                                         String buttons[],
                                         String actions[])
    {
        MyDialog f = new MyDialog();

        Bundle b = new Bundle();
        b.putString("title",title);
        b.putString("message",message);
        b.putStringArray("buttons",buttons);
        b.putStringArray("actions",actions);
        f.setArguments(b);

        f.setCancelable(false);
        return f;
    }

    public static MyDialog newInstance(String title,
                                       String message,
                                       String button)
    {
        // A three-entry array puts the single label in the positive slot; the two empty labels
        // produce no buttons, and the empty actions run no command.
        return newInstance(title,message,new String[] {"","",button},new String[] {"","",""});
    }

    public static MyDialog newInstance(String dialog[],
                                               String buttons[],
                                               String actions[]) {
        return newInstance(dialog[0], dialog[1], buttons, actions);
    }

    public static MyDialog newInstance(String dlg[]) {
        MyDialog f = null;

        // Only 2, 4, 6 or 8 entries are accepted; any other length leaves f null. With 6 entries
        // dlg[2] becomes the neutral and dlg[3] the negative button, and with 8 dlg[4] is added as
        // the positive one; the i-th label pairs with the i-th action.
        switch (dlg.length-2) {
            // Two entries get a plain OK button with an empty action, which only closes the
            // dialog.
            case 0: f = newInstance(
                    dlg[0],dlg[1],
                    new String [] {"","","OK"},
                    new String [] {"","",""}); break;
            case 2: f = newInstance(
                    dlg[0],dlg[1],
                    new String [] {"","",dlg[2]},
                    new String [] {"","",dlg[3]}); break;
            case 4: f = newInstance(
                    dlg[0],dlg[1],
                    new String [] {dlg[2],dlg[3]},
                    new String [] {dlg[4],dlg[5]}); break;
            case 6: f = newInstance(
                    dlg[0],dlg[1],
                    new String [] {dlg[2],dlg[3],dlg[4]},
                    new String [] {dlg[5],dlg[6],dlg[7]}); break;
        }

        return f;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        DialogInterface.OnClickListener onclick = new dialogOnClickListener();

        buttons = getArguments().getStringArray("buttons");
        actions = getArguments().getStringArray("actions");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("title"));
        builder.setCancelable(false);

        // Up to three entries become buttons (falling through), more become a list.
        switch (buttons.length) {
            // Index 2 maps to the positive, 1 to the negative and 0 to the neutral button, and the
            // listener uses the same mapping in reverse; empty labels add no button.
            case 3: if (!buttons[2].isEmpty()) builder.setPositiveButton(buttons[2], onclick);
            case 2: if (!buttons[1].isEmpty()) builder.setNegativeButton(buttons[1], onclick);
            case 1: if (!buttons[0].isEmpty()) builder.setNeutralButton (buttons[0], onclick);
            case 0: builder.setMessage(getArguments().getString("message")); break;
            // With four or more entries the labels become a list and no message is set; a row tap
            // reports its position as which.
            default:builder.setItems(buttons, onclick);
        }

        return builder.create();
    }

    class dialogOnClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            String command, value, action;

            try {
                // Button clicks arrive as negative constants and list taps as row positions
                // starting at 0, so the default case indexes actions directly.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        action = actions[2]; break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        action = actions[1]; break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        action = actions[0]; break;
                    default:
                        action = actions[which];
                }

                Log.d(TAG,String.format(Locale.US,"Dialog Action: %s", action));
                // Splits at the first '=' only, so a value may itself contain '='; "dial=tel:555"
                // gives command "dial" and value "tel:555", while "finish" gives an empty value.
                // An empty or unknown command matches no case, and the dialog just closes.
                int inx = action.indexOf("=");
                command = (inx != -1) ? action.substring(0, inx) : action;
                value   = (inx != -1) ? action.substring(inx+1)  : "";

                Intent intent;
                switch (command) {
                    case "finish":
                        getActivity().setResult(Activity.RESULT_CANCELED);
                        getActivity().finish();
                        break;
                    // Ends the process at once, so dismiss() below is never reached.
                    case "exit": System.exit(0); break;
                    // The host activity must implement OnCompleteListener; it receives the literal
                    // "callback" and the clicked button constant or row.
                    case "callback":
                        ((OnCompleteListener) getActivity()).onCompleteMyDialog(command, which);
                        break;

                    case "url":
                        intent = new Intent(Intent.ACTION_VIEW);
                        // The value is parsed as a URI exactly as written, with no scheme added.
                        intent.setData(Uri.parse(value));
                        startActivity(intent);
                        break;

                    case "dial":
                        intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(value));
                        startActivity(intent);
                        break;

                    case "call":
                        intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse(value));
                        startActivity(intent);
                        break;

                    case "manage_applications_settings":
                        intent = new Intent(Intent.ACTION_MAIN, null);
                        intent.setAction(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        startActivity(intent);
                        break;

                    case "location_source_settings":
                        intent = new Intent(Intent.ACTION_MAIN, null);
                        intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        break;
                }
            }catch(ArrayIndexOutOfBoundsException | ActivityNotFoundException ex) {
                // Catches an action array shorter than the clicked index and an intent that no
                // installed app can handle; either way, the dialog is still dismissed below.
                Log.d(TAG, ex.getMessage());
            }

            dismiss();
        }
    }

    /*
     Create a dialog bundle from a news JSON string.
     -----------------------------------------------
     This function will pull out a viable dialog bundle if one exists.
     A null value will be returned if no viable news can be found.

     Each time an alert with a count is found, its count is
     decremented in the json tree stored in the returned bundle.
     Eventually no more will show.

     @param  json_in  the json string containing one or more news blocks.
     @param  days     the day count checked by the "every" condition.
     @param  build    the build number checked by the "maxbuild" condition.

     @return a dialog bundle or Null if no news found.
    */
    public static Bundle getAlertBundleFromJSON(
                String json_in,
                int days,
                int build)
    {
        // Current time in whole seconds since the epoch; "expire" and "start" are compared in the
        // same unit and logged as days by dividing by 86400.
        final long NOW = Math.round(System.currentTimeMillis()*0.001);
        JSONObject json_obj;
        JSONObject json_alt;
        JSONArray json_alts;
        String id, msg;

        try {
            json_obj = new JSONObject(json_in);
            // A missing "alerts" array, or any JSONException later in the scan, ends the whole
            // search and returns null, even if a later alert would qualify.
            json_alts = json_obj.getJSONArray("alerts");

            for (int a = 0; a < json_alts.length(); a++) {
                json_alt = json_alts.getJSONObject(a);

                // Only the key's presence is checked; the id also names the stored count key
                // below.
                if ( !json_alt.has("id")) {
                    msg = String.format(Locale.US, "WARNING: alert[%d] id is invalid!", a);
                    Log.d(TAG, msg);
                    continue;
                }
                id = json_alt.getString("id");

                // Check for expired alerts.
                if (json_alt.has("expire")) {
                    final long DELAY = NOW - json_alt.getLong("expire");
                    // An alert whose expire time equals NOW still shows; one with expire = NOW -
                    // 172800 is skipped and logged as expired 2 days ago.
                    if (DELAY > 0) {
                        msg = String.format(Locale.US, "WARNING: %s alert expired %d days ago!", id, (DELAY / 86400L));
                        Log.d(TAG, msg);
                        continue;
                    }
                }

                // Check for alerts whose time has not come.
                if (json_alt.has("start")) {
                    final long DELAY = json_alt.getLong("start") - NOW;
                    // A start time at or before NOW passes; start = NOW + 90000 is skipped and
                    // logged as active in 1 day, since the division truncates.
                    if (DELAY > 0) {
                        msg = String.format(Locale.US, "WARNING: %s alert will be active in %d days!", id, (DELAY / 86400L));
                        Log.d(TAG, msg);
                        continue;
                    }
                }

                // Check conditions that have to be met to show
                if (json_alt.has("condition")) {
                    boolean success = true;
                    // Parts are joined by '&' and must all pass; parts without '=' are only logged
                    // and unknown commands are ignored, so neither blocks the alert.
                    for (String ccs : json_alt.getString("condition").split("&")) {
                        int inx = ccs.indexOf("=");
                        if (inx != -1) {
                            String command = ccs.substring(0, inx);
                            String value_s = ccs.substring(inx + 1);
                            int value = 0;
                            try {
                                value = Integer.parseInt(value_s);
                            } catch (NumberFormatException ex) {
                                // Not a number, value stays 0
                            }

                            switch (command) {
                                case "maxbuild":
                                    // For example, "maxbuild=120" passes for build 118 or 120 and
                                    // fails for 121; a non-numeric value turns the test into build
                                    // <= 0.
                                    success = success && (build <= value);
                                    break;

                                case "every":
                                    // every=N passes only when days % N == 1 % N; every=7 shows on
                                    // days 1, 8 and 15, and every=1 on every day.
                                    success = success && (value > 0) && (days % value == 1 % value);
                                    break;
                            }
                        } else {
                            msg = String.format(Locale.US, "WARNING: %s alert condition is invalid!", id);
                            Log.d(TAG, msg);
                        }
                    }

                    if (!success) {
                        msg = String.format(Locale.US, "WARNING: %s alert condition is false!", id);
                        Log.d(TAG, msg);
                        continue;
                    }
                }


                // Check and update count
                if (json_alt.has("count")) {
                    final String NEWS_COUNT = id + ".COUNT";
                    // The remaining count is kept on the root object under id + ".COUNT", seeded
                    // from the alert's own count the first time. With count 3, and the returned
                    // "json" fed back on each call, the alert shows three times while storing 2, 1
                    // and then 0, and is retired on the fourth call. A starting count of 0 never
                    // shows.
                    int count = json_obj.has(NEWS_COUNT)
                            ? json_obj.getInt(NEWS_COUNT)
                            : json_alt.getInt("count");

                    if (count > 0) {
                        // The decrement happens only in json_obj, which reaches the caller solely
                        // through the "json" entry of the returned bundle.
                        json_obj.put(NEWS_COUNT, count - 1);
                    } else {
                        msg = String.format(Locale.US, "WARNING: %s alert retired!", id);
                        Log.d(TAG, msg);
                        continue;
                    }
                }

                // Get the message button definitions
                List<String> buttonsArrayList = new ArrayList<>(8);
                List<String> actionsArrayList = new ArrayList<>(8);
                JSONArray buttonsJSONArray = json_alt.getJSONArray("buttons");
                JSONArray actionsJSONArray = json_alt.getJSONArray("actions");

                // Labels and actions are paired by position, and surplus entries on either side
                // are dropped; 3 labels with 2 actions give 2 buttons.
                final int N = Math.min(buttonsJSONArray.length(),actionsJSONArray.length());
                for (int b=0; b<N; b++) {
                    buttonsArrayList.add(buttonsJSONArray.getString(b));
                    actionsArrayList.add(actionsJSONArray.getString(b));
                }

                // Returns on the first alert that passes every check, so the order within "alerts"
                // sets priority.
                Bundle b = new Bundle();
                b.putString("title", json_alt.getString("title"));
                b.putString("message", json_alt.getString("message"));
                b.putStringArray("buttons", buttonsArrayList.toArray(new String [buttonsArrayList.size()]));
                b.putStringArray("actions", actionsArrayList.toArray(new String [actionsArrayList.size()]));
                // Carries the whole tree with the updated count, so the caller can pass it back in
                // on the next call.
                b.putString("json",json_obj.toString());
                return b;
            }

        } catch (JSONException exception_message) {
            Log.d(TAG,exception_message.getMessage());
        }

        return null; // No viable alert found
    }
}
