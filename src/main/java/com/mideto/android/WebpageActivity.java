/*
 * Shows one web page in a WebView. onCreate sets up the view and the action bar, subclasses adjust
 * the flags in their own onCreate, and onPostCreate, which runs after all of onCreate, loads the
 * "url" extra only when no subclass has claimed the page. The link handler reads
 * openLinksExternally at each click, so changing it later still takes effect.
 */
package com.mideto.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.auth.SettingsStore;
import app.data.AppUtils;

/**
 * Shows one web page: the "url" extra under the "title" extra. Subclasses set their own layout
 * (with the same WebView id) and call initWebView again; one that loads its own page sets
 * customUrl. Links open in the browser unless openLinksExternally is cleared.
 */
public class WebpageActivity extends AppCompatActivity
{
	/**
	 * A reference to this instance for use by the anonymous WebViewClient.
	 */
	public WebpageActivity activity;
	public Context context;
	public SettingsStore settings;
	public WebView webView;
	public boolean customUrl;
	/**
	 * Read by the link handler on every link, not only once at setup.
	 */
	public boolean openLinksExternally = true;

	/**
	 * Builds the intent with the two extras that onCreate and onPostCreate read.
	 */
	public static Intent createIntent(Context context, String title, String url)
	{
		Intent intent = new Intent(context, WebpageActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = this;
		context = getBaseContext();
		settings = AppUtils.getSettingsStore(context);
		setContentView(R.layout.webpage_activity);
		// The WebView must exist before onPostCreate and any subclass code that uses it.
		initWebView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getIntent().getStringExtra("title"));
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// A subclass that already loaded the page (or its own) is left alone.
		if (!customUrl && webView.getUrl() == null)
			webView.loadUrl(getIntent().getStringExtra("url"));
	}

	public void initWebView()
	{
		webView = (WebView) findViewById(R.id.webpage_view);
		// JavaScript is on for every page, including those shown by subclasses that use this
		// setup.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				// Returning false lets the WebView load the link itself; returning true cancels
				// that load after handing the address to another app.
				if (!openLinksExternally)
					return false;
				AppUtils.openUri(activity, Intent.ACTION_VIEW, request.getUrl().toString());
				return true;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The Up arrow closes the screen instead of going to a parent activity.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
