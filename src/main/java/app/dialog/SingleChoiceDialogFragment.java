/*
 * Shows a cancelable single-choice list built from a SettingOption stored under "value",
 * preselecting its selectedIndex.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.auth.SettingOption;
import app.login.DialogActionListener;

public class SingleChoiceDialogFragment extends DialogFragment {
    /**
     * This field is filled from the arguments only when the dialog is created.
     */
    public SettingOption options;

    @NonNull
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState){
        Bundle bundle = getArguments();
        options = bundle.getParcelable("value");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);

        // Without choices no list can be built, so creation fails with IllegalArgumentException.
        if(options.choices != null) {
            builder.setSingleChoiceItems(options.choices, options.selectedIndex,
                    new DialogActionListener(this));
        } else {
            throw new IllegalArgumentException("OptionsValue Violation!");
        }

        builder.setTitle(options.title);

        return builder.create();
    }

}
