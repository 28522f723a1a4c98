package app.menu;

import androidx.annotation.NonNull;

import app.auth.SettingOption;

/*
* Row data holding a setting option and its display properties
*/
public final class PlannerRow {
    
    // Class Members...
    public final int key;                  // Row type: layout index and getView branch
    public final String label;             // Setting-option field label
    public final int iconId;               // Icon resource, 0 for none
    public final int kind;                 // Flag bit or item id of the row
    public final SettingOption option;     // Settings option shown on this row
    
    // *****************************************************************************************************
    // Public Methods
    // *****************************************************************************************************
    public PlannerRow(int key, @NonNull String label, int iconId, int kind, @NonNull SettingOption option) {
        // Every field is final, so a row always refers to the same SettingOption. Listeners find
        // the row through the view tag and change the SettingOption through option.
        this.key = key;
        this.label = label;
        this.iconId = iconId;
        this.kind = kind;
        this.option = option;
    }
    
}   // end class PlannerRow
