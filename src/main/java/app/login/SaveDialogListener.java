/*
 * Keeps the values captured when a save dialog is built and, on a click, passes them with the
 * owner to Restaurant.save. The click id is ignored, so every button wired to this listener
 * triggers the same save.
 */
package app.login;

import android.content.DialogInterface;

import app.core.UserCache;

import java.util.Date;

public final class SaveDialogListener implements DialogInterface.OnClickListener {

    public final String label;
    public final UserCache item;
    public final String note;
    public final Date startDate;
    public final Date endDate;
    public final Restaurant owner;

    public SaveDialogListener(Restaurant owner, String label, UserCache item, String note, Date startDate, Date endDate) {
        this.owner = owner;
        this.label = label;
        this.item = item;
        this.note = note;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int id) {
        Restaurant.save(owner, label, item, note, startDate, endDate);
    }
}
