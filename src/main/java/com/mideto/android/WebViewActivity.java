/*
 * Extends the plain web page screen. The page to load is chosen in onCreate from the park and the
 * extras, and setting customUrl stops the base class from loading its own "url" extra in
 * onPostCreate.
 */
package com.mideto.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import app.data.AppUtils;
import app.fenlenix.Park;
import app.menu.LongClickHandler;

/**
 * A park's web page from the detail page. Extras: "item" (Park), "title", "home" (the park's own
 * site rather than a web search for it), "browser" (a long press may open the page in the
 * browser), "subtitle" (show the park's address under the title), "bbs" (the configs' web search
 * address, to which the park's name is added; empty while configs is absent).
 */
public class WebViewActivity extends WebpageActivity
{
	public Park item;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The extras must exist and hold a Park under "item", because urlFor and the subtitle read
		// it without a null check.
		item = (Park) extras.getParcelable("item");
		customUrl = true;
		// Links stay inside the WebView instead of opening in the browser.
		openLinksExternally = false;

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && extras.getBoolean("subtitle"))
			actionBar.setSubtitle(item.buildAddress(", "));

		if (extras.getBoolean("browser"))
			webView.setOnLongClickListener(new LongClickHandler(this));
		// Passing null skips the current-page branch of urlFor, so the first page comes from the
		// extras.
		webView.loadUrl(urlFor(null));
	}

	/**
	 * The page shown in the given WebView, else the park's site (with "home", or without a search
	 * address, and a site known), else a web search for the park, else a blank page.
	 */
	public String urlFor(View view)
	{
		// A WebView that already shows a page returns that page, so a long press acts on what is
		// on screen.
		if (view instanceof WebView && ((WebView) view).getUrl() != null)
			return ((WebView) view).getUrl();
		String search = getIntent().getStringExtra("bbs");
		boolean noSearch = search == null || search.isEmpty();
		// "home" counts as true when the extra is absent. For example, with home false and a
		// search address set, a park that has its own site still gets the search.
		if ((getIntent().getBooleanExtra("home", true) || noSearch) && item.website != null && !item.website.isEmpty())
			return item.website;
		// The title and the label are joined with a space and encoded as one term added to the end
		// of the search address. Without a search address or a site the result is about:blank.
		return noSearch ? "about:blank" : search + Uri.encode(item.title + " " + item.getLabel());
	}

	public void openUrl(String url)
	{
		// The address is opened through AppUtils with ACTION_VIEW, so another app handles it
		// instead of this WebView.
		AppUtils.openUri(this, Intent.ACTION_VIEW, url);
	}
}
