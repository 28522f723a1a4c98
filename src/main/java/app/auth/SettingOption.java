/*
 * Models one setting in one of two modes. In choice mode, choices and values are parallel arrays
 * and selectedIndex picks one entry. In flag mode, choices is null and values is a bit array. Most
 * accessors throw IllegalArgumentException when called in the wrong mode. An optional adjuster can
 * rewrite selection changes, and the option round-trips through JSON by its key and through a
 * Parcel as a Bundle.
 */
package app.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.customtabs.ResultHandler;
import app.data.ParkCatalog;
import app.login.ParcelFactory;

public final class SettingOption implements Parcelable
{
    public static final Creator<SettingOption> CREATOR = new ParcelFactory(29);

    public final String key;
    public String[] choices;
    public int[] values;
    public int selectedIndex;
    public final int defaultIndex;
    public String title;
    public int iconRes;
    public ResultHandler settingsHost;
    public OptionsAdjuster adjuster;
    public SettingOption parentOption;

    public SettingOption(String key, long value)
    {
        // Splits a 64-bit value into its low and high 32-bit words; for example, 0x100000005
        // becomes {5, 1}.
        this(new int[] {(int)value, (int)(value >> 32)}, key);
    }
    // Choice

    public SettingOption(String key, String title, String[] fields, int[] values)
    {
        this(key, title, fields, values, 0, 0, 0);
        // Checked after delegation, so a mismatched choice list still fails at construction.
        if(this.values.length != choices.length)
            throw new IllegalArgumentException("OptionsValue Violation!");
    }

    public SettingOption(String key, String title, String[] fields, int[] values, int index, int defIndex, int icon)
    {
        this.key = key;
        this.title = title;
        choices = fields;
        this.values = values;
        selectedIndex = index;
        defaultIndex = defIndex;
        iconRes = icon;
    }

    // Flags

    public SettingOption(int[] flags, String key)
    {
        this.key = key;
        // In flag mode every bit is independent and selectedIndex stays 0.
        choices = null;
        values = flags;
        selectedIndex = 0;
        defaultIndex = 0;
    }

    public final String getDisplayValue()
    {
        String s;
        // Flag mode describes the store's amenities option through settingsHost, not this option's
        // own values, so settingsHost must be set first.
        if(choices != null)
            s = choices[selectedIndex];
        else
            s = ParkCatalog.describeAmenities((Context)settingsHost.value, ((SettingsStore)settingsHost.owner).amenities.getLongValue(), "None").toLowerCase();
        return s;
    }

    public final boolean isFlagSet()
    {
        if(choices == null)
            throw new IllegalArgumentException("OptionsValue Violation!");
        else
            return values[selectedIndex] != 0;
    }

    public final int[] getValues()
    {
        if(choices != null)
        {
            throw new IllegalArgumentException("OptionsValue Violation!");
        } else
        {
            return values;
        }
    }

    public final long getLongValue()
    {
        if(choices != null || values.length != 2)
            throw new IllegalArgumentException("OptionsValue Violation!");
        // The low word is masked so its sign bit does not spread into the high word; for example,
        // {-1, 0} gives 0xFFFFFFFF, not -1.
        return (values[0] & 0xFFFFFFFFL) | ((long)values[1] << 32);
    }

    public final int getSelectedValue()
    {
        if(choices == null)
            throw new IllegalArgumentException("OptionsValue Violation!");
        else
            return values[selectedIndex];
    }

    public final void setSelectedIndex(int index)
    {
        if(choices == null)
            throw new IllegalArgumentException("OptionsValue Violation!");
        int newIndex = index;
        // An out-of-range index falls back to defaultIndex instead of failing.
        if(index < 0 || index >= values.length)
            newIndex = defaultIndex;
        // The adjuster receives the raw requested index but the already-clamped newIndex.
        if(adjuster != null)
            newIndex = adjuster.adjust(index, selectedIndex, values, values, newIndex);
        selectedIndex = newIndex;
    }

    public final void setSelectedValue(int value)
    {
        if(choices == null)
            throw new IllegalArgumentException("OptionsValue Violation!");
        int i = 0;
        // Linear search for the first entry equal to value; with values {10, 20, 30}, 20 selects
        // index 1 and 25 selects defaultIndex.
        do
        {
            if(i >= values.length)
            {
                i = defaultIndex;
                break;
            }
            if(value == values[i])
                break;
            i++;
        } while(true);
        // The adjuster receives the requested value, not an index, and its result becomes the
        // selection.
        if(adjuster != null)
            i = adjuster.adjust(value, selectedIndex, values, values, i);
        selectedIndex = i;
    }

    public final void setValues(int[] values, String[] choices)
    {
        if(values.length != choices.length)
        {
            throw new IllegalArgumentException("OptionsValue Violation!");
        } else
        {
            this.values = values;
            this.choices = choices;
            return;
        }
    }

    public final void setChoices(String[] choices)
    {
        if(values.length != choices.length)
        {
            throw new IllegalArgumentException("OptionsValue Violation!");
        } else
        {
            this.choices = choices;
            return;
        }
    }

    /**
     * Word bit >> 5 holds the bit at position bit & 31; for example, bit 37 tests bit 5 of
     * values[1].
     */
    public final boolean isBitSet(int bit)
    {
        if(choices != null)
            throw new IllegalArgumentException("OptionsValue Violation!");
        else
            return (values[bit >> 5] >> (bit & 0x1f) & 1) == 1;
    }

    public final void writeToJson(JSONObject json)
    {
        // A JSONException is swallowed and leaves the object without this key.
        try
        {
            if(choices != null)
            {
                // A choice is stored as its value, not its index, and readFromJson looks it up by
                // value, so reordering the choices keeps saved settings matching.
                json.put(key, getSelectedValue());
                return;
            }
            JSONArray jsonarray = new JSONArray();
            for(int value : values)
                jsonarray.put(value);
            json.put(key, jsonarray);
        } catch (JSONException jsonexception) { }
        return;

    }

    public final void readFromJson(JSONObject json)
    {
        if(choices != null)
        {
            try
            {
                setSelectedValue(json.getInt(key));
                return;
            } catch (JSONException jsonexception)
            {
                // A missing or non-integer entry restores the default without calling the
                // adjuster.
                selectedIndex = defaultIndex;
                return;
            }
        }
        // Values are read into a copy and committed only if every entry parses. A missing key or
        // an array shorter than values leaves the option unchanged, and extra entries are ignored.
        int[] copy = values.clone();
        JSONArray jsonarray;
        int i;
        try
        {
            jsonarray = json.getJSONArray(key);
            i = 0;
            while(i < values.length)
            {
                copy[i] = jsonarray.getInt(i);
                i++;
            }
        } catch (JSONException jsonexception1)
        {
            return;
        }
        values = copy;
        return;
    }

    public final void reset()
    {
        if(choices == null)
        {
            // Clears the existing array in place, so anyone holding it from getValues sees the
            // zeros.
            for(int i = 0; i < values.length; i++)
                values[i] = 0;
            return;
        } else
        {
            // Resetting a choice bypasses the adjuster.
            selectedIndex = defaultIndex;
            return;
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int f)
    {
        // The settingsHost, adjuster and parentOption fields are not part of the bundle.
        Bundle bundle = new Bundle();
        bundle.putString("name", key);
        bundle.putString("title", title);
        bundle.putStringArray("fields", choices);
        bundle.putIntArray("values", values);
        bundle.putInt("index", selectedIndex);
        bundle.putInt("defIndex", defaultIndex);
        bundle.putInt("icon", iconRes);
        parcel.writeBundle(bundle);
    }


}
