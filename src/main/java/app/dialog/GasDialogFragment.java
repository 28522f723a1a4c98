package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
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

import java.util.Locale;

/**
 * A simple {@link DialogFragment} subclass to display a dialog for gas consumption/price preferences.
 */
public class GasDialogFragment extends DialogFragment {

    /**
     * These four views are assigned only in onCreateDialog and stay null before it runs.
     */
    public TextView consumptionUnits;
    public TextView priceUnits;
    public EditText consumptionValue;
    public EditText priceValue;

    /**
     * Use this factory method to create a new instance of {@link GasDialogFragment}
     * A new instance of fragment GasDialogFragment.
     *
     * @param value1 A float value for fuel consumption.
     * @param value2 A float value for fuel price.
     * @param metric A boolean value indicating if the value for consumption units is metric.
     * @return GasDialogFragment A new instance of fragment GasDialogFragment.
     */
    public static GasDialogFragment newInstance(float value1, float value2, boolean metric) {
        // The keys "consumption", "price" and "metric" must match the ones onCreateDialog reads
        // back.
        GasDialogFragment fragment = new GasDialogFragment();
        Bundle args = new Bundle();

        args.putFloat("consumption", value1);
        args.putFloat("price", value2);
        args.putBoolean("metric", metric);
        fragment.setArguments(args);

        // The fragment flag keeps back press and outside touches from dismissing the dialog, so
        // only OK or Cancel close it.
        fragment.setCancelable(false);

        return fragment;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog exists by now because onCreateDialog has run, so the keyboard can open with
        // it already focused on consumption.
        final Window window = getDialog().getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate and set custom view here
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View customView = inflater.inflate(R.layout.gas_dialog, null);

        boolean isMetric = getArguments().getBoolean("metric");

        consumptionUnits = customView.findViewById(R.id.gas_dialog_consumption_units);
        priceUnits = customView.findViewById(R.id.gas_dialog_gas_price_units);
        consumptionValue = customView.findViewById(R.id.gas_dialog_consumption_value);
        priceValue = customView.findViewById(R.id.gas_dialog_gas_price_value);

        // Initial values for dialog
        consumptionUnits.setText(isMetric ? "km/L" : "mpg");
        // Only the labels change with the flag; the stored values are shown as given, never
        // converted.
        priceUnits.setText(isMetric ? "$/L" : "$/gal");
        // Locale.US always uses a dot, e.g. 23.456 shows "23.5" and price 3.499 shows "3.50",
        // whatever the device locale.
        consumptionValue.setText(String.format(Locale.US,
                "%.1f", getArguments().getFloat("consumption")));
        priceValue.setText(String.format(Locale.US, "%.2f", getArguments().getFloat("price")));

        // Focus the consumption input
        consumptionValue.requestFocus();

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
