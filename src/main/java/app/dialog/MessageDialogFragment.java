/*
 * Builds simple alert dialogs from strings. The static factories pack a title, a message and
 * parallel arrays of button labels and actions into the fragment's arguments. onCreateDialog later
 * unpacks them into an AlertDialog, and every click goes to one shared DialogActionListener. The
 * public buttons and actions fields stay unset until that point.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.login.DialogActionListener;

public class MessageDialogFragment extends DialogFragment {

    public static final int REQUEST_CODE = 0;

    public String[] buttons, actions;

    /**
     * The fragment is added through its own transaction. commitAllowingStateLoss lets this run
     * even after the host has saved its state, though the dialog may then be missing after a
     * restore.
     */
    public final void display(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    public static MessageDialogFragment ofMessage(String message) {
        return newInstance(new String[]{"OK"}, new String[]{""}, null, message);
    }

    public static MessageDialogFragment ofTitleAndMessage(String title, String message) {
        return newInstance(new String[]{"OK"}, new String[]{""}, title, message);
    }

    /**
     * Array slots are the title, the message, all labels, then all actions. Length 1 is a message
     * alone and 2 is a title and message. Lengths 4, 6 and 8 add one, two or three buttons, so 6
     * gives labels args[2..3] and actions args[4..5]. Any other length returns null.
     */
    public static MessageDialogFragment fromArray(String[] args) {
        switch (args.length) {
            case 0:
            case 3:
            case 5:
            case 7:
            default:
                return null;
            case 1:
                return ofTitleAndMessage("", args[0]);
            case 2:
                return ofTitleAndMessage(args[0], args[1]);
            case 4:
                return newInstance(new String[]{args[2]}, new String[]{args[3]}, args[0], args[1]);
            case 6:
                return newInstance(new String[]{args[2], args[3]}, new String[]{args[4], args[5]}, args[0], args[1]);
            case 8:
                return newInstance(new String[]{args[2], args[3], args[4]}, new String[]{args[5], args[6], args[7]}, args[0], args[1]);
        }
    }

    /**
     * The message slot is formatted in place, so the caller's array is changed and must hold at
     * least two entries.
     */
    public static MessageDialogFragment fromFormat(String[] args, Object... list) {
        args[1] = String.format(args[1], list);
        return fromArray(args);
    }

    public static MessageDialogFragment newInstance(String[] buttons, String[] actions, String title, String message) {

        // Null if associated arguments empty string
        if (title != null)
            if (title.isEmpty())
                title = null;
        if (message != null)
            if (message.isEmpty())
                message = null;

        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putStringArray("buttons", buttons);
        bundle.putStringArray("actions", actions);
        fragment.setArguments(bundle);

        // Stop "touch outside" cancel
        fragment.setCancelable(false);

        return fragment;
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogActionListener clickListener = new DialogActionListener(this, 2);

        Bundle bundle = getArguments();
        buttons = bundle.getStringArray("buttons");
        actions = bundle.getStringArray("actions");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(bundle.getString("title"));
        builder.setCancelable(false);

        // Up to three buttons fall through to the message; more become a list
        switch (buttons.length) {
            // Four or more labels become a list, which takes the message's place, so no message is
            // set here.
            default:
                builder.setItems(buttons, clickListener);
                break;
            // The cases fall through, so labels map from the end onto neutral, positive and
            // negative buttons. A single label, such as the OK from ofMessage, becomes the
            // negative button. An empty label skips its button.
            case 3:
                if (!buttons[2].isEmpty())
                    builder.setNeutralButton(buttons[2], clickListener);
            case 2:
                if (!buttons[1].isEmpty())
                    builder.setPositiveButton(buttons[1], clickListener);
            case 1:
                if (!buttons[0].isEmpty())
                    builder.setNegativeButton(buttons[0], clickListener);
            case 0:
                builder.setMessage(bundle.getString("message"));
        }
        return builder.create();
    }
}
