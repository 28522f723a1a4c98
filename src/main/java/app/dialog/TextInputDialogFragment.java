/*
 * Shows a non-cancelable text prompt whose title, initial text and maximum length come from the
 * "title", "value" and "length" arguments. OK is handled by DialogActionListener, and Cancel has
 * no listener, so it just closes the dialog. onCreateDialog builds the view, and onActivityCreated
 * then asks for the soft keyboard to show with it.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.mideto.android.R;

import app.login.DialogActionListener;

/**
 * A simple {@link DialogFragment} subclass to display a dialog for text preferences.
 */
public class TextInputDialogFragment extends DialogFragment {

    public TextView titleView;
    public EditText valueInput;

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getDialog returns the dialog already built by onCreateDialog. Its window can be null,
        // hence the check.
        final Window window = getDialog().getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        // Inflate and set custom view here
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View customView = inflater.inflate(R.layout.text_input_dialog, null);

        titleView = customView.findViewById(R.id.text_input_dialog_text_title);
        valueInput = customView.findViewById(R.id.text_input_dialog_text_value);

        titleView.setText(bundle.getString("title"));
        valueInput.setText(bundle.getString("value"));

        // Set length filter to input
        InputFilter[] filters = {new InputFilter.LengthFilter(bundle.getInt("length"))};
        // The filter is set after the initial text, so a longer stored value is kept as is and
        // only later edits are capped. A missing "length" reads as 0, which blocks all typing.
        valueInput.setFilters(filters);

        // Focus the input
        valueInput.requestFocus();

        // Create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);

        // Add OK button
        builder.setPositiveButton("OK", new DialogActionListener(this));

        // Add Cancel button
        builder.setNegativeButton("Cancel", null);

        // Add CustomView
        builder.setView(customView);

        return builder.create();
    }

}
