package app.menu;

import androidx.annotation.NonNull;

import app.auth.SettingOption;

/*
* Row data holding a setting option and its display properties
*/
public final class PlannerRow {
    
    // Class Members...
    public final int key;                  // Item's identifier
    public final String label;             // Setting-option field label
    public final int position;             // Row's position
    public final int kind;                 // Control type
    public final SettingOption location;   // Settings option shown on this row
    
    // *****************************************************************************************************
    // Public Methods
    // *****************************************************************************************************
    public PlannerRow(int id, @NonNull String name, int pos, int type, @NonNull SettingOption item) {
        // Every field is final, so a row always refers to the same SettingOption. Listeners find
        // the row through the view tag and change the option through location.
        key = id;
        label = name;
        position = pos;
        kind = type;
        location = item;
    }
    
}   // end class PlannerRow
