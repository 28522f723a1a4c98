/*
 * Handles clicks for four kinds of dialog fragments with one listener and picks the branch from
 * the mode set by the constructor. Mode 1 handles gas values, 2 runs message actions, 3 handles a
 * single choice, and any other value edits text. Each branch reads the fragment's views or
 * arguments, hands the result to the hosting activity through the interface it is cast to, and
 * dismisses the dialog. The fragment and the mode must match, because each branch casts fragment
 * to its own type.
 */
package app.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;

import app.data.MapPlace;
import app.dialog.ActionCallbacks;
import app.dialog.FloatPairListener;
import app.dialog.GasDialogFragment;
import app.dialog.MessageDialogFragment;
import app.dialog.SingleChoiceDialogFragment;
import app.dialog.StringListener;
import app.dialog.TextInputDialogFragment;

import com.google.android.gms.maps.model.Marker;
import com.mideto.android.TripPlannerActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {

    public final DialogFragment fragment;

    /**
     * Read on every click, so changing it redirects the next click to another branch.
     */
    public int mode;

    public DialogActionListener(GasDialogFragment gasDialogFragment) {
        this(gasDialogFragment, 1);
    }

    /**
     * Mode 2 (MessageDialogFragment) is reachable only through this constructor. Any mode above
     * 3 falls to the text-input branch.
     */
    public DialogActionListener(DialogFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    public DialogActionListener(SingleChoiceDialogFragment singleChoiceDialogFragment) {
        this(singleChoiceDialogFragment, 3);
    }

    public DialogActionListener(TextInputDialogFragment textInputDialogFragment) {
        this(textInputDialogFragment, 4);
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int id) {
        switch (mode) {
            case 1:
                // Both fields must parse as floats. Empty or non-numeric text is not taken: the
                // dialog closes and the values stay as they were.
                GasDialogFragment gasDialogFragment = (GasDialogFragment) fragment;
                // Both values are parsed as arguments before onValuesChanged runs, so one bad
                // field blocks both. For example, "5.6" and "" deliver nothing.
                try {
                    ((FloatPairListener) gasDialogFragment.getActivity()).onValuesChanged(
                            Float.parseFloat(gasDialogFragment.consumptionValue.getText().toString()),
                            Float.parseFloat(gasDialogFragment.priceValue.getText().toString()));
                } catch (NumberFormatException e) {
                }
                // Runs whether or not parsing succeeded.
                gasDialogFragment.dismiss();
                break;

            case 2:
                MessageDialogFragment messageDialogFragment = (MessageDialogFragment) fragment;
                try {
                    String action = null;
                    // Maps the standard buttons to action slots: neutral to index 2, negative to 0,
                    // positive to 1. A non-negative id is a list index used directly.
                    switch (id) {
                        case DialogInterface.BUTTON_NEUTRAL:
                            action = messageDialogFragment.actions[2];
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            action = messageDialogFragment.actions[0];
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            action = messageDialogFragment.actions[1];
                            break;

                        default:
                            // A list item's index shares slots with the buttons: item 0 and the
                            // negative button both read actions[0]. An index past the array end is
                            // caught below.
                            action = messageDialogFragment.actions[id];
                            break;
                    }
                    // An action is a semicolon-separated list of commands, each a key or
                    // key=value, split at the first '='. So "a=b=c" gives key "a" and value "b=c",
                    // and "pass;finish" does nothing and then finishes the activity.
                    String[] commands = action.split(";");
                    for (String actionName : commands) {
                        int i = actionName.indexOf("=");
                        String key = (i != -1) ? actionName.substring(0, i) : actionName;
                        String value = (i != -1) ? actionName.substring(i + 1) : "";
                        switch (key) {
                            // An empty key comes from an empty action or doubled separators such
                            // as ";;", and is skipped.
                            case "":
                            case "pass":
                            case "cancel":
                                break;
                            case "url":
                                messageDialogFragment.startActivity(
                                        new Intent("android.intent.action.VIEW").setData(Uri.parse(value))
                                );
                                break;
                            case "dial":
                                messageDialogFragment.startActivity(
                                        new Intent("android.intent.action.DIAL").setData(Uri.parse(value))
                                );
                                break;
                            case "call":
                                messageDialogFragment.startActivity(
                                        new Intent("android.intent.action.CALL").setData(Uri.parse(value))
                                );
                                break;
                            case "location_source_settings":
                                messageDialogFragment.startActivity(
                                        new Intent("android.intent.action.MAIN", null).setAction("android.settings.LOCATION_SOURCE_SETTINGS")
                                );
                                break;
                            case "manage_applications_settings":
                                messageDialogFragment.startActivity(
                                        new Intent("android.intent.action.MAIN", null).setAction("android.settings.MANAGE_APPLICATIONS_SETTINGS")
                                );
                                break;
                            case "finish":
                                // The activity finishes reporting a cancelled result, and later
                                // commands still run.
                                messageDialogFragment.getActivity().setResult(Activity.RESULT_CANCELED);
                                messageDialogFragment.getActivity().finish();
                                break;
                            case "exit":
                                // Ends the process, so later commands and the dismiss are never
                                // reached.
                                System.exit(0);
                                break;
                            default:
                                // An unknown key is passed to the activity as text and its value
                                // is dropped. For example, "refresh=1" delivers "refresh".
                                StringListener stringListener = (StringListener) messageDialogFragment.getActivity();
                                if (stringListener != null) {
                                    stringListener.onTextEntered(key);
                                }
                                break;
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException | ActivityNotFoundException e) {
                }

                messageDialogFragment.dismiss();
                break;

            case 3:
                SingleChoiceDialogFragment singleChoiceDialogFragment = (SingleChoiceDialogFragment) fragment;
                // For a single-choice list, id is the index of the chosen item. It is stored
                // before the activity is notified, so it is already in place during onDataChanged.
                singleChoiceDialogFragment.options.setSelectedIndex(id);
                ActionCallbacks callbacks = (ActionCallbacks) singleChoiceDialogFragment.getActivity();
                singleChoiceDialogFragment.getArguments().getInt("id");
                callbacks.onDataChanged();
                singleChoiceDialogFragment.dismiss();
                break;

            default:
                TextInputDialogFragment textInputDialogFragment = (TextInputDialogFragment) fragment;
                String title = textInputDialogFragment.valueInput.getText().toString();
                // The "id" argument is the position of the trip item being renamed.
                int position = textInputDialogFragment.getArguments().getInt("id");
                TripPlannerActivity tripPlanner = (TripPlannerActivity) textInputDialogFragment.getActivity();
                MapPlace place = tripPlanner.trip.getItem(position);
                // If no item exists at that position, the dialog just closes.
                if (place != null) {
                    place.title = title;
                    Marker marker = place.marker;
                    if (marker != null) {
                        // The map marker gets the same title so the map matches the list.
                        marker.setTitle(title);
                    }
                    // Tells the list adapter to redraw with the new title.
                    tripPlanner.trip.notifyDataSetChanged();
                }
                textInputDialogFragment.dismiss();
                break;
        }
    }
}
