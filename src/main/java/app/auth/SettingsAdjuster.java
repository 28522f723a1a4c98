/*
 * Rewrites selection changes so that related options in a SettingsStore stay consistent. The kind
 * field picks the rule: 0 switches unit-dependent lists, 1 syncs the search flags, 2 moves
 * rateHigh, and any other kind clamps oversized values. The return value becomes the calling
 * option's selectedIndex.
 */
package app.auth;

import com.mideto.android.R;

public final class SettingsAdjuster implements OptionsAdjuster
{
    public final SettingsStore settings;
    public final int kind;

    public SettingsAdjuster(SettingsStore settings, int kind)
    {
        super();
        this.kind = kind;
        this.settings = settings;
    }

    public final int adjust(int value, int selectedIndex, int[] oldValues, int[] newValues, int newIndex)
    {
        int j;
        switch(kind)
        {
        default:
            // For example, newValues {5, 10, 15} and value 20 give index 2; smaller values keep
            // newIndex.
            if(value > newValues[newValues.length - 1])
                newIndex = newValues.length - 1;
            return newIndex;

        case 2:
            // Keeps the paired rateHigh option consistent with the newly chosen value
            j = newValues[newIndex];
            // From here on, selectedIndex holds the previous selected value, and later the value
            // written to rateHigh.
            selectedIndex = oldValues[selectedIndex];
            int rateHighValue = settings.rateHigh.getSelectedValue();
            if(selectedIndex == 0)
            {
                selectedIndex = j;
                value = j;
            } else
            {
                if(j < selectedIndex)
                {
                    selectedIndex = rateHighValue;
                    value = j;
                } else
                {
                    value = selectedIndex;
                    if(j <= rateHighValue)
                    {
                        if(selectedIndex == rateHighValue)
                        {
                            selectedIndex = 0;
                            value = 0;
                        } else
                        if(j == selectedIndex)
                        {
                            selectedIndex = rateHighValue;
                            value = j + 1;
                        } else
                        if(j == rateHighValue)
                        {
                            selectedIndex = j - 1;
                        } else
                        {
                            // For example, with old value 2, rateHigh 4 and new value 3, the
                            // return stays 2 and rateHigh becomes 3.
                            selectedIndex = j;
                        }
                    } else
                    {
                        selectedIndex = j;
                    }
                }
            }
            settings.rateHigh.setSelectedValue(selectedIndex);
            // A value is returned here, and the caller stores it as the selected index.
            return value;

        case 1:
            // Turns on newly allowed search flags and clears the ones no longer allowed
            newValues[0] |= 1;
            // getValues returns search's own array, so the loop edits it in place; oldValues and
            // newValues must be at least that long.
            int[] removeList = settings.search.getValues();
            for(int k = 0; k < removeList.length; k++)
                removeList[k] = (removeList[k] | ~oldValues[k]) & newValues[k];
            SettingOption search = settings.search;
            if(search.choices != null)
                throw new IllegalArgumentException("OptionsValue Violation!");
            if(search.adjuster != null)
                search.adjuster.adjust(0, search.selectedIndex, search.values, removeList, search.selectedIndex);
            search.values = removeList;
            return newIndex;

        case 0:
            // A selected value of 0 loads the feet, miles and mph lists; any other value loads
            // metres, kilometres and km/h.
            if(newValues[newIndex] == 0)
            {
                // setChoices throws unless each new list matches the option's current values
                // length.
                settings.length.setChoices(settings.resources.getStringArray(R.array.options_max_length_ft_choice));
                settings.distance1.setChoices(settings.resources.getStringArray(R.array.options_distance_list_mi_choice));
                settings.distance2.setChoices(settings.resources.getStringArray(R.array.options_distance_detail_mi_choice));
                settings.speed.setValues(SettingsStore.speedValuesMph, settings.resources.getStringArray(R.array.options_distance_speed_mph_choice));
                settings.radius.setValues(SettingsStore.radiusValues, settings.resources.getStringArray(R.array.options_alerts_radius_mph_choice));
            } else
            {
                settings.length.setChoices(settings.resources.getStringArray(R.array.options_max_length_mt_choice));
                settings.distance1.setChoices(settings.resources.getStringArray(R.array.options_distance_list_km_choice));
                settings.distance2.setChoices(settings.resources.getStringArray(R.array.options_distance_detail_km_choice));
                settings.speed.setValues(SettingsStore.speedValuesKmh, settings.resources.getStringArray(R.array.options_distance_speed_kph_choice));
                settings.radius.setValues(SettingsStore.radiusValuesKm, settings.resources.getStringArray(R.array.options_alerts_radius_kph_choice));
            }

            return newIndex;
        }
    }
}
