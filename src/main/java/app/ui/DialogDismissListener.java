/*
 * Click listener that dismisses holder.dialog, read at click time rather than at construction.
 */
package app.ui;

import android.view.View;

public final class DialogDismissListener implements View.OnClickListener {
	public final DialogHolder holder;

	public DialogDismissListener(DialogHolder holder) {
		this.holder = holder;
	}

	@Override
	public void onClick(View v) {
		holder.dialog.dismiss();
	}
}
