/*
 * Forwards every click, whatever view was clicked, to the host's handleClick.
 */
package app.login;

import android.view.View;

public final class DelegatingClickListener implements View.OnClickListener {

    public final Restaurant host;

    public DelegatingClickListener(Restaurant host) {
        this.host = host;
    }

    @Override
    public void onClick(final View sourceView) {
        host.handleClick();
    }
}
