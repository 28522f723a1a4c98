/*
 * Holds one setting in one of two modes, chosen by whether fields is null. With fields set it is a
 * choice list: index selects an entry of values, fields gives each entry's label, and setIndex or
 * setValue pass the new index through an optional change listener that may replace it. With fields
 * null, values is a raw int array used as a 64-bit long or a bitmap, and changes build a new
 * array, show old and new to the listener, then replace values. The option saves to and loads from
 * a JSON object under name and is parcelled through a Bundle.
 */
package com.mideto.android.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused", "SameParameterValue", "unchecked"})
public class OptionsValue implements Parcelable {
   private static final String GENERAL_VIOLATION = "OptionsValue Violation!";

   private int icon;
   private String title;
   private String name;
   // Null selects raw mode; otherwise there is one label per entry of values.
   private String[] fields;
   private int[] values;
   // Selected entry in list mode; in raw mode it is only passed to the listener unchanged.
   private int index;
   // Fallback for out-of-range or unmatched selections and for reset; apart from the constructors
   // that set 0, only the Parcel constructor assigns it.
   private int defInd;
   public OptionsValue next;

   interface onGettingStatusListener {
      String onGettingStatus();
   }
   private onGettingStatusListener onStatusCallback;
   public void setOnGettingStatusListener(onGettingStatusListener callback) {
      onStatusCallback = callback;
   }

   // Gets the raw request, the old and proposed index, and the old and new arrays; in list mode
   // its return becomes the index, in raw mode the return is ignored.
   interface onValueChangeListener {
      int onValueChange(int raw, int oldIndex, int newIndex, int[] oldValues, int[] newValues);
   }
   private onValueChangeListener onChangeCallback;
   public void setOnValueChangeListener(onValueChangeListener callback) {
      onChangeCallback = callback;
   }


   public OptionsValue(String optionName, int[] optionValues) {
      name = optionName;
      fields = null;
      values = optionValues;
      index = 0;
      defInd = 0;
   }

   // Stores the long as two ints, low word at 0 and high word at 1, with fields null, so the
   // option is in raw mode.
   public OptionsValue(String optionName, long optionValue) {
      this(optionName, new int[] { (int) optionValue, (int) (optionValue >> 32)} );
   }

   // Labels and values must have the same length, otherwise IllegalArgumentException.
   public OptionsValue(String optionName, String optionTitle, String[] optionFields, int[] optionValues) {
      if (optionValues.length != optionFields.length) throw new IllegalArgumentException(GENERAL_VIOLATION);
      name = optionName;
      title = optionTitle;
      fields = optionFields;
      values = optionValues;
      index = 0;
      defInd = 0;
   }

   public void setIcon(int icon) {
      this.icon = icon;
   }

   public int getIcon() {
      return this.icon;
   }

   public String getTitle() {
      return title;
   }

   public int getIndex() {
      if (fields == null) throw new IllegalArgumentException(GENERAL_VIOLATION);
      return index;
   }

   // An out-of-range selection falls back to defInd before the listener sees it, while the
   // listener still receives the original selection as raw.
   public void setIndex(int selection) {
      if (fields == null) throw new IllegalArgumentException(GENERAL_VIOLATION);

      int s = selection;
      if ((s < 0) || (s >= values.length))
         s = defInd;
      if (onChangeCallback != null)
         s = onChangeCallback.onValueChange(selection, index, s, values, values);
      index = s;
   }

   public boolean bool() {
      if (fields == null) throw new IllegalArgumentException(GENERAL_VIOLATION);
      return values[index] != 0;
   }

   public int getValue() {
      if (fields == null) throw new IllegalArgumentException(GENERAL_VIOLATION);
      return values[index];
   }

   // Picks the first entry equal to value. If no entry matches, the default index is used before
   // the listener gets its say.
   public void setValue(int value) {
      if (fields == null) throw new IllegalArgumentException(GENERAL_VIOLATION);

      int i;
      for (i=0; i<values.length; i++)
         if (value == values[i]) break;

      int s = (i < values.length) ? i : defInd;
      if (onChangeCallback != null)
         s = onChangeCallback.onValueChange(value, index, s, values, values);
      index = s;
   }

   public void setValues(int[] optionValues, String[] optionFields) {
      if (optionValues.length != optionFields.length) throw new IllegalArgumentException(GENERAL_VIOLATION);
      values = optionValues;
      fields = optionFields;
   }

   // Sets labels for the existing values, which also switches a raw option into list mode.
   public void setValues(String[] status) {
      if (values.length != status.length) throw new IllegalArgumentException(GENERAL_VIOLATION);
      fields = status;
   }

   // In raw mode the text comes from the status listener, which must already be set.
   public String getStatus() {
      return fields != null ?
            fields[index] :
            onStatusCallback.onGettingStatus();
   }

   public String[] getFields() {
      return fields;
   }

   public long getLong() {
      if (fields != null || values.length != 2) throw new IllegalArgumentException(GENERAL_VIOLATION);
      // The mask stops the low word from sign-extending: values {-1, 0} give 4294967295, not -1.
      return (((long) values[1]) << 32 | (values[0] & 0xFFFFFFFFL));
   }

   public void setLong(long val) {
      if (fields != null || values.length != 2) throw new IllegalArgumentException(GENERAL_VIOLATION);
      // Low word first, high word second, as in the long constructor
      int[] v = new int[] { (int) val, (int) (val >> 32) };
      if (onChangeCallback != null) onChangeCallback.onValueChange((int) val, index, index, values, v);
      values = v;
   }

   // pos>>5 picks the word and pos&31 the bit, so pos 37 reads bit 5 of values[1].
   public boolean testBit(int pos) {
      if (fields != null) throw new IllegalArgumentException(GENERAL_VIOLATION);
      return ((values[pos >> 5] >> (pos & 31)) & 1) == 1;

   }

   public void invBit(int pos) {
      if (fields != null) throw new IllegalArgumentException(GENERAL_VIOLATION);
      // A copy keeps the old array intact while the listener compares old and new.
      int[] v = values.clone();

      v[pos >> 5] ^= 1 << (pos & 31);
      if (onChangeCallback != null) onChangeCallback.onValueChange(pos, index, index, values, v);
      values = v;
   }

   public int[] getBitmap() {
      if (fields != null) throw new IllegalArgumentException(GENERAL_VIOLATION);
      return values;
   }

   public void setBitmap(int[] value) {
      if (fields != null) throw new IllegalArgumentException(GENERAL_VIOLATION);
      if (onChangeCallback != null) onChangeCallback.onValueChange(0, index, index, values, value);
      values = value;
   }

   // Copies index and the values array reference, so both objects share one array, and a raw-mode
   // reset on either zeroes it for both.
   public void assign(OptionsValue option) {
      index = option.index;
      values = option.values;
   }

   // List mode returns to defInd without calling the listener; raw mode zeroes every word in
   // place.
   public void reset() {
      if (fields != null)
         index = defInd;
      else
         for (int i = 0; i < values.length; i++)
            values[i] = 0;
   }

   // JSON interface
   public void save(JSONObject dict) {
      // List mode saves the selected value, not the index; raw mode saves every word as a JSON
      // array.
      try {
         if (fields != null)
            dict.put(name, getValue());
         else {
            JSONArray array = new JSONArray();

            for (int val : values)
               array.put(val);
            dict.put(name, array);
         }
      } catch (JSONException ex) {
         // Do nothing
      }
   }

   // List mode goes through setValue, so the listener runs, and a missing key silently resets to
   // defInd. Raw mode fills a copy, so a missing key or a short array leaves values unchanged;
   // extra entries are ignored.
   public void load(JSONObject dict) {
      if (fields != null) {
         try {
            setValue(dict.getInt(name));
         } catch (JSONException ex) {
            index = defInd;
         }
      } else {
         int[] tmp = values.clone();
         try {
            JSONArray array = dict.getJSONArray(name);
            for (int i = 0; i < values.length; i++) {
               tmp[i] = array.getInt(i);
            }
            values = tmp;
         } catch (JSONException ex) {
            // Do nothing, reset is caller's responsibility
         }
      }
   }

   // Parcelable interface
   private OptionsValue(String aName, String aTitle, String[] aFields, int[] aValues, int aIndex, int aDefIndex, int aIcon) {
      name = aName;
      title = aTitle;
      fields = aFields;
      values = aValues;
      index = aIndex;
      defInd = aDefIndex;
      icon = aIcon;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      // Listeners and next are not written, so a restored option has neither.
      Bundle dict = new Bundle();

      dict.putString("name", name);
      dict.putString("title", title);
      dict.putStringArray("fields", fields);
      dict.putIntArray("values", values);
      dict.putInt("index", index);
      dict.putInt("defIndex", defInd);
      dict.putInt("icon", icon);
      out.writeBundle(dict);
   }

   public static final Parcelable.Creator<OptionsValue> CREATOR = new Parcelable.Creator<OptionsValue>() {
      public OptionsValue createFromParcel(Parcel in) {
         Bundle dict = in.readBundle();
         return new OptionsValue(dict.getString("name"), dict.getString("title"),
               dict.getStringArray("fields"), dict.getIntArray("values"), dict.getInt("index"),
               dict.getInt("defIndex"), dict.getInt("icon"));
      }
      public OptionsValue[] newArray(int size) {
         return new OptionsValue[size];
      }
   };
}
