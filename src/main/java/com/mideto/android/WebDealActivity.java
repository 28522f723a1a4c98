/*
 * A web page screen that loads a deals page for the Park passed in the intent and lets the user
 * phone that park. The page URL is built from the deal number, the park's pkId and the stored user
 * id. The call menu item shows the park's phone number. Choosing it either dials or calls
 * directly, depending on a stored setting. A direct call without CALL_PHONE permission first
 * requests it. The answer retries the call directly when granted, or falls back to the dialer with
 * a toast when denied.
 */
package com.mideto.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import app.fenlenix.Park;

import app.data.AppUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class WebDealActivity extends WebpageActivity
{
	public static final int NO_DEAL_INDEX = 0;

	public Park item;

	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webdeal_menu, menu);
		return true;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webpage_activity);

		Bundle extras = getIntent().getExtras();
		item = (Park)extras.getParcelable("item");

		initWebView();
		customUrl = true;

		// The deals URL resource takes, in order, the deal extra, the park's pkId and the user id.
		webView.loadUrl(getString(R.string.url_deals, extras.getInt("deal"), item.pkId, settings.userId));

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.deals);
        }
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(R.id.webdeal_menu_call);

		if (item != null)
			item.setTitle("  " + this.item.phone);

		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.webdeal_menu_call:
				dialPhone(settings.callButton.isFlagSet());
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	public final void dialPhone(boolean direct)
	{
		// A direct call needs CALL_PHONE. Without it the call is deferred to
		// onRequestPermissionsResult, and the dialer needs no permission.
		if (direct && (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED))
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 0);

		else
			AppUtils.openUri(activity, (direct ? Intent.ACTION_CALL : Intent.ACTION_DIAL), item.getPhoneLink());
	}

	@Override
	public final void onRequestPermissionsResult(int permissionCode, String[] permissions, int[] results)
	{
		// The request code is ignored. Any CALL_PHONE entry in the answer decides between a direct
		// call and the dialer, and a denial also shows a toast.
		for (int i = 0; i < permissions.length; i ++)
			if (Manifest.permission.CALL_PHONE.equals(permissions[i]))
			{
				if (results[i] == PackageManager.PERMISSION_GRANTED)
					dialPhone(true);

				else
				{
					dialPhone(false);
					Toast.makeText(activity, getString(R.string.no_direct_call_toast), Toast.LENGTH_LONG).show();
				}
			}
	}
}
