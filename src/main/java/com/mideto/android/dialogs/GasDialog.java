/*
 * Shows an edit dialog for fuel consumption and fuel price, labelled in metric or US units. When
 * OK is pressed, it hands the two parsed numbers to the host activity. newInstance stores the
 * starting values and the unit flag as arguments, and onCreateDialog fills the fields from them.
 * onActivityCreated then asks for the soft keyboard.
 */
package com.mideto.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mideto.android.R;

import java.util.Locale;

public class GasDialog extends DialogFragment {
    @SuppressWarnings("unused")
    protected static final String TAG = "DLG";

    protected TextView textFuel;
    protected TextView textPrice;
    protected EditText editFuel;
    protected EditText editPrice;

    public interface OnCompleteListener {
        void onCompleteGasDialog(float fuel, float price);
    }

    public static GasDialog newInstance(float fuel, float price, boolean metric) {
        GasDialog f = new GasDialog();

        Bundle b = new Bundle();
        b.putFloat("consumption", fuel);
        b.putFloat("price", price);
        b.putBoolean("metric", metric);
        f.setArguments(b);

        f.setCancelable(false);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateDialog has built the dialog, so getDialog() has a window here;
        // SOFT_INPUT_STATE_VISIBLE opens the keyboard on the focused fuel field.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.gas_dialog, null);
        Boolean metric = getArguments().getBoolean("metric");

        textFuel = (TextView) view.findViewById(R.id.gas_dialog_consumption_units);
        textPrice = (TextView) view.findViewById(R.id.gas_dialog_gas_price_units);
        editFuel = (EditText) view.findViewById(R.id.gas_dialog_consumption_value);
        editPrice = (EditText) view.findViewById(R.id.gas_dialog_gas_price_value);

        // Only the labels change with the unit flag; the numbers are shown and returned as given,
        // with no unit conversion.
        textFuel.setText(metric ? "km/L" : "mpg");
        textPrice.setText(metric ? "$/L" : "$/gal");
        // Locale.US keeps a dot as the decimal separator, so Float.parseFloat can read the text
        // back; for example, 23.46 shows as "23.5" and 3.1 as "3.10".
        editFuel.setText(String.format(Locale.US, "%.1f", getArguments().getFloat("consumption")));
        editPrice.setText(String.format(Locale.US, "%.2f", getArguments().getFloat("price")));
        editFuel.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false).setPositiveButton("OK", new dialogOnClickListener());
        // Cancel has no listener, so it closes the dialog without calling back.
        builder.setNegativeButton("Cancel", null);
        builder.setView(view);

        return builder.create();
    }

    private class dialogOnClickListener implements DialogInterface.OnClickListener {
        /**
         * The host activity must implement OnCompleteListener, or the cast below throws
         * ClassCastException.
         */
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // Empty or non-numeric text is not taken: the dialog closes without calling back.
            try {
                ((OnCompleteListener) getActivity())
                        .onCompleteGasDialog(
                                Float.parseFloat(editFuel.getText().toString()),
                                Float.parseFloat(editPrice.getText().toString()));
            } catch (NumberFormatException e) {
            }
            dismiss();
        }
    }
}
