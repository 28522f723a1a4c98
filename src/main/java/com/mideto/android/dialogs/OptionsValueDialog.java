/*
 * Shows the options of an OptionsValue as a single-choice list with the current option checked. It
 * reports the tapped choice to the host activity together with the id given to newInstance, so one
 * host can tell several such dialogs apart.
 */
package com.mideto.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.mideto.android.common.OptionsValue;

public class OptionsValueDialog extends DialogFragment {
    @SuppressWarnings("unused")
    protected static final String TAG = "DLG";

    public interface onCompleteListener {
        void onCompleteOptionsValueDialog(OptionsValue value, int fragmentId);
    }

    /**
     * The value travels as a Parcelable argument and is read back in onCreateDialog.
     */
    public static OptionsValueDialog newInstance(OptionsValue value, int id) {
        OptionsValueDialog f = new OptionsValueDialog();

        Bundle b = new Bundle();
        b.putParcelable("value",value);
        b.putInt("id", id);
        f.setArguments(b);

        return f;
    }

    protected OptionsValue value;

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        DialogInterface.OnClickListener onclick = new dialogOnClickListener();

        // Recall the value so it can be edited.
        value = getArguments().getParcelable("value");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Back or an outside tap closes the dialog without any callback.
        builder.setCancelable(true);
        builder.setSingleChoiceItems(value.getFields(),value.getIndex(),onclick);
        builder.setTitle(value.getTitle());

        return builder.create();
    }


    private class dialogOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Tapping a row reports at once, with no OK step; the host must implement
            // onCompleteListener, or the cast below fails.
            value.setIndex(which);
            ((onCompleteListener) getActivity()).onCompleteOptionsValueDialog(value,getArguments().getInt("id"));
            dismiss();
        }
    }

}
