/*
 * Carries no data: the call only signals that a choice was made.
 */
package app.dialog;

/** The host of a SingleChoiceDialogFragment: told when the user picked a value. */
public interface ActionCallbacks {
    void onDataChanged();
}
