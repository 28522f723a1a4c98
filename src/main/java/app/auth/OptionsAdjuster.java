/*
 * Contract for recomputing a setting option's selected index when its value or flag arrays change.
 */
package app.auth;

/**
 * Adjusts a SettingOption when its selection or flag words change; returns the index to select.
 */
public interface OptionsAdjuster
{
    int adjust(int value, int selectedIndex, int[] oldValues, int[] newValues, int newIndex);
}
