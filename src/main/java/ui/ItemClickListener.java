/*
 * Routes list-row taps for one of two screens, and which constructor was used decides the path:
 * exactly one of the two fields is non-null. On the picker, a tap either flips the tapped row's
 * switch or finishes the picker at once with the row id. On the options screen, a row bound to a
 * SettingOption opens a SingleChoiceDialogFragment keyed by list position. Rows with no option are
 * dispatched on the adapter item id to start screens, show a dialog, open a mail chooser or make a
 * location request.
 */
package ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.mideto.android.OptionsActivity;
import com.mideto.android.ProVersionActivity;
import com.mideto.android.R;
import com.mideto.android.SelectTypeActivity;
import com.mideto.android.WebpageActivity;

import app.auth.SettingOption;
import app.data.AppUtils;
import app.dialog.MessageDialogFragment;
import app.dialog.SingleChoiceDialogFragment;
import app.menu.PlannerRow;

/**
 * Row clicks of the options screen and of the type/amenity picker (SelectTypeActivity). On the
 * options screen a value row opens its single-choice dialog (the choice comes back through
 * ActionCallbacks); the other rows act on their id (the adapter's item id is the row's kind), as
 * the same rows of the main drawer do.
 */
public final class ItemClickListener implements AdapterView.OnItemClickListener
{
	/**
	 * Non-null only when built for the options screen; onItemClick reads its adapter, settings and
	 * fragment manager.
	 */
	public final OptionsActivity activity;
	/**
	 * Non-null only when built for the picker; onItemClick checks it first, so the picker branch
	 * always wins.
	 */
	public final SelectTypeActivity picker;

	public ItemClickListener(OptionsActivity activity)
	{
		this.activity = activity;
		this.picker = null;
	}

	public ItemClickListener(SelectTypeActivity picker)
	{
		this.activity = null;
		this.picker = picker;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The type and amenity picker: a type row returns its type, an amenity row toggles.
		if (picker != null)
		{
			// In choice mode the tap only flips the switch inside the tapped row and the picker
			// stays open; otherwise the row id is returned at once with a null second argument.
			if (picker.choiceMode)
				((CompoundButton) view.findViewById(R.id.item_switch)).toggle();
			else
				picker.finishWithResult(id, null);
			return;
		}
		// Every row of the options adapter is expected to be a PlannerRow; any other item type
		// would throw ClassCastException here.
		SettingOption value = ((PlannerRow) activity.adapter.getItem(position)).option;
		// Rows bound to an option: a value row opens its dialog; switches and filters act by
		// themselves. Only plain rows (no option) act on their id.
		if (value != null)
		{
			// Returning here also keeps bound rows out of the id switch below, even when their id
			// would match one of its cases.
			if (value.choices == null)
				return;
			SingleChoiceDialogFragment dialog = new SingleChoiceDialogFragment();
			Bundle args = new Bundle();
			args.putParcelable("value", value);
			// The list position, not the item id, travels with the dialog, so the chosen value can
			// be matched back to this row.
			args.putInt("id", position);
			dialog.setArguments(args);
			dialog.show(activity.getSupportFragmentManager(), "OptionsValueDialog");
			return;
		}
		// Read once before the switch because both the FAQ and the pro URLs format it in, after
		// the device type.
		String std = activity.settings.prime.getDisplayValue();
		// The long id is narrowed to int; an id that matches no case falls through and nothing
		// happens.
		switch ((int) id)
		{
		case 3:
			activity.startActivity(OptionsActivity.newIntent(activity, 3));
			break;
		case R.id.button_weather:
			activity.handleLocationRequest(5010);
			break;
		case R.id.button_weather_attribution:
			MessageDialogFragment.ofTitleAndMessage(activity.getString(R.string.weather_attribution),
					activity.settings.createWeatherProvider().getAttribution()).display(activity.getSupportFragmentManager(), "Attribution");
			break;
		case R.id.button_faq:
			activity.startActivity(WebpageActivity.createIntent(activity, activity.getString(R.string.faq),
					activity.getString(R.string.url_faq, AppUtils.getDeviceType(activity), std)));
			break;
		case R.id.button_privacy:
			activity.startActivity(WebpageActivity.createIntent(activity, activity.getString(R.string.privacy),
					activity.getString(R.string.url_privacy_policy)));
			break;
		case R.id.button_pro:
		{
			Intent intent = new Intent(activity, ProVersionActivity.class);
			intent.putExtra("title", activity.getString(R.string.pro));
			intent.putExtra("url", activity.getString(R.string.url_pro, AppUtils.getDeviceType(activity), std));
			activity.startActivity(intent);
			break;
		}
		case R.id.button_feedback:
		{
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@feedback.example"));
			intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_feedback));
			intent.putExtra(Intent.EXTRA_TEXT, "");
			activity.startActivity(Intent.createChooser(intent, null));
			break;
		}
		case R.id.button_update:
			// The update row reuses the activity's text-entry handling with a fixed command word.
			activity.onTextEntered("update");
			break;
		}
	}
}
