/*
 * Runs the pro-version purchase screen: it shows a web page from the "url" extra above two
 * buttons, and it keeps a BillingManager connection for the purchase. An int state picks the text
 * and visibility of the buttons, and the same state picks what a tap on the first button does.
 * showState applies a state on the UI thread. postState hands the new state to the UI thread as a
 * StateUpdateTask. The state is saved and restored under "state", so a recreated activity shows
 * the same buttons before billing reconnects.
 */
package com.mideto.android;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.auth.SettingsStore;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import app.billing.BillingManager;

import app.menu.BillingCallback;
import app.menu.StateUpdateTask;

import app.data.AppUtils;

public class ProVersionActivity extends WebpageActivity {

    /**
     * Button states used by showState and onClickButton1. 0 is also the default when no state was
     * saved.
     */
    public static final int STATE_CONNECTING = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_ERROR = 2;
    private static final int STATE_PROCESSING = 3;
    private static final int STATE_PURCHASED = 4;
    private static final int STATE_SKU_NOT_FOUND = 5;

    public BillingManager billing;
    public SettingsStore session;

    /**
     * Last state stored by showState. onClickButton1 branches on it and onSaveInstanceState
     * persists it.
     */
    public int state;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before showState runs. showState finds both buttons by id, and if
        // either is missing it changes nothing, not even this.state.
        setContentView(R.layout.pro_version_activity);

        session = AppUtils.getSettingsStore(getBaseContext());

        state = savedInstanceState != null
                ? savedInstanceState.getInt("state", 0)
                : 0;
        showState(state);

        initWebView();
        openLinksExternally = false;

        final Bundle extras = getIntent().getExtras();
        // The starting intent must carry an extras bundle, because "url" here and "title" below
        // are read from it without a null check.
        webView.loadUrl(extras.getString("url"));

        // The manager holds two BillingCallback objects bound to this activity: one passed to the
        // constructor and one in callbackTarget. Both are set before connect is called.
        billing = new BillingManager(getBaseContext(),
                new BillingCallback(this, 0));
        billing.callbackTarget = new BillingCallback(this, 1);
        billing.connect(3);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(extras.getString("title"));
        }
    }

    public void onClickButton1(final View v) {
        // Only the error, SKU-not-found and ready states react to a tap. Connecting, processing
        // and purchased taps do nothing, so a second tap while a purchase is launching starts no
        // second flow.
        switch (state) {
            case STATE_SKU_NOT_FOUND:
            case STATE_ERROR: {
                billing.connect(1);
                break;
            }
            case STATE_READY: {
                boolean accepted = false;
                // Example: a tap in state 1 first switches to 3. If the list holds no pro SKU, or
                // launchBillingFlow does not return OK, accepted stays false and the screen falls
                // to state 2, so a further tap reconnects.
                showState(STATE_PROCESSING);
                final SkuDetails details = BillingManager.findProSkuDetails(billing.skuDetailsList);
                if (details != null) {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(details)
                            .build();
                    final BillingResult result = billing.billingClient.launchBillingFlow(this, flowParams);
                    accepted = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    if (!accepted) {
                        result.getDebugMessage();
                    }
                }
                if (!accepted) {
                    showState(STATE_ERROR);
                }
                break;
            }
        }

    }

    /**
     * In the ready state this second button carries the restore label. It shows the connecting
     * text and runs the same connect(1) as a retry.
     */
    public void onClickButton2(final View v) {
        showState(STATE_CONNECTING);
        billing.connect(1);
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        outState.putInt("state", state);
        super.onSaveInstanceState(outState);
    }

    /**
     * STATE_PROCESSING has no case here, so the buttons keep their current look while this.state
     * still becomes 3.
     */
    public final void showState(final int state) {
        final TextView button1 = (TextView)findViewById(R.id.pro_version_button1);
        final TextView button2 = (TextView)findViewById(R.id.pro_version_button2);
        if (button1 != null && button2 != null) {
            switch (state) {
                case STATE_CONNECTING: {
                    button1.setText(R.string.pro_version_connecting);
                    button1.setVisibility(View.VISIBLE);
                    button2.setVisibility(View.GONE);
                    break;
                }
                case STATE_READY: {
                    button1.setText(R.string.pro_version_purchase);
                    button2.setText(R.string.pro_version_restore);
                    button1.setVisibility(View.VISIBLE);
                    button2.setVisibility(View.VISIBLE);
                    break;
                }
                case STATE_PURCHASED: {
                    button1.setText(R.string.pro_version_purchased);
                    button1.setVisibility(View.VISIBLE);
                    button2.setVisibility(View.GONE);
                    break;
                }
                case STATE_ERROR: {
                    button1.setText(R.string.pro_version_no_connection);
                    button1.setVisibility(View.VISIBLE);
                    button2.setVisibility(View.GONE);
                    break;
                }
                case STATE_SKU_NOT_FOUND: {
                    button1.setText(R.string.pro_version_sku_not_found);
                    button1.setVisibility(View.VISIBLE);
                    button2.setVisibility(View.GONE);
                    break;
                }
            }
            this.state = state;
        }
    }

    /**
     * Callers that are not on the UI thread use this, because showState touches views.
     */
    public final void postState(final int state) {
        runOnUiThread(new StateUpdateTask(this, state));
    }

}
