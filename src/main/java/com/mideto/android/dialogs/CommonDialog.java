/*
 * Builds an alert with an optional icon, title, message and up to three buttons, all read from the
 * argument bundle that newInstance fills. onCreateDialog copies the chosen action code and trigger
 * button into fields. The click listener compares each click against that trigger button, and only
 * a matching click runs the action. The action can open app or location settings, finish the host
 * activity as canceled, or open app settings and end the process.
 */
package com.mideto.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class CommonDialog extends DialogFragment {
    @SuppressWarnings("unused")
    private static final String TAG = "DLG";

    /**
     * Action codes handled by the click listener; ACTION_PASS has no case there, so choosing it
     * makes the trigger button only close the dialog.
     */
    public static final int ACTION_PASS = 0;
    public static final int ACTION_FINISH_CANCELED = 3;
    public static final int ACTION_ENABLE_LOCATION = 4;
    public static final int ACTION_APP_SETTINGS = 7;
    public static final int ACTION_APP_SETTINGS_AND_EXIT = 8;

    /**
     * Set from the arguments in onCreateDialog before any click can arrive; Button holds a
     * DialogInterface button constant such as BUTTON_POSITIVE (-1).
     */
    private int Action = ACTION_PASS;
    private int Button = DialogInterface.BUTTON_POSITIVE;

    public static CommonDialog newInstance(
        String Title, String Message,
        String negButton, String netButton, String posButton,
        int Icon, int Action, int Button) {
        CommonDialog f = new CommonDialog();

        Bundle b = new Bundle();
        b.putString("Title", Title);
        b.putString("Message", Message);
        b.putString("negButton", negButton);
        b.putString("netButton", netButton);
        b.putString("posButton", posButton);
        b.putInt("Icon", Icon);
        b.putInt("Action", Action);
        b.putInt("Button", Button);
        f.setArguments(b);

        f.setCancelable(false);
        return f;
    }

    /**
     * data needs at least five entries, in the order title, message, negative, neutral, positive.
     */
    public static CommonDialog newInstance(final String[] data,
                                           int Icon, int Action, int Button) {
        return newInstance(data[0], data[1], data[2], data[3], data[4], Icon, Action, Button);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        DialogInterface.OnClickListener onclick = new dialogOnClickListener();
        String Title = getArguments().getString("Title");
        String Message = getArguments().getString("Message");

        String negButton = getArguments().getString("negButton");
        String netButton = getArguments().getString("netButton");
        String posButton = getArguments().getString("posButton");
        int Icon = getArguments().getInt("Icon");
        Action = getArguments().getInt("Action");
        Button = getArguments().getInt("Button");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (Icon != 0) builder.setIcon(Icon);
        // An empty string leaves that part out; for example, the labels "", "", "OK" give a single
        // positive button.
        if (!Title.isEmpty()) builder.setTitle(Title);
        if (!Message.isEmpty()) builder.setMessage(Message);
        if (!negButton.isEmpty()) builder.setNegativeButton(negButton, onclick);
        if (!netButton.isEmpty()) builder.setNeutralButton(netButton, onclick);
        if (!posButton.isEmpty()) builder.setPositiveButton(posButton, onclick);

        return builder.create();
    }

    private class dialogOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the clicked button's constant; clicks on any other button skip the switch
            // and the dialog just closes.
            if (Button == which) {
                switch (Action) {
                    case ACTION_APP_SETTINGS: {
                        Intent intent = new Intent(Intent.ACTION_MAIN, null);
                        intent.setAction(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        startActivity(intent);
                        break;
                    }
                    case ACTION_APP_SETTINGS_AND_EXIT: {
                        Intent intent = new Intent(Intent.ACTION_MAIN, null);
                        intent.setAction(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        startActivity(intent);
                        // Ends the process right after the settings screen is launched, so nothing
                        // after this point in the app runs.
                        System.exit(0);
                        break;
                    }
                    case ACTION_FINISH_CANCELED:
                        // Marks the host activity as canceled before finishing it, so whatever
                        // started that activity receives RESULT_CANCELED.
                        getActivity().setResult(Activity.RESULT_CANCELED);
                        getActivity().finish();
                        break;
                    case ACTION_ENABLE_LOCATION: {
                        Intent intent = new Intent(Intent.ACTION_MAIN, null);
                        intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        break;
                    }
                }
            }
        }
    }
}
