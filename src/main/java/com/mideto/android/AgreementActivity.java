/*
 * A screen started for a result. Each of its exits goes through close, so the caller always
 * receives an explicit result code when it ends.
 */
package com.mideto.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The photo upload terms. "I agree" returns RESULT_OK, which UploadActivity records in the
 * agreement setting; "Decline" and Back return RESULT_CANCELED.
 */
public class AgreementActivity extends AppCompatActivity
{
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agreement_activity);
		setTitle(R.string.agreement_title);
		// Accept and decline differ only in the result code they pass to close.
		findViewById(R.id.agreement_accept).setOnClickListener(view -> close(Activity.RESULT_OK));
		findViewById(R.id.agreement_decline).setOnClickListener(view -> close(Activity.RESULT_CANCELED));
	}

	/**
	 * Back is routed through close as well, so it ends the screen with RESULT_CANCELED just like
	 * the decline button.
	 */
	@Override
	public final void onBackPressed()
	{
		close(Activity.RESULT_CANCELED);
	}

	public final void close(int result)
	{
		// The result is set before finish, so it is the code the caller receives when the screen
		// ends.
		setResult(result);
		finish();
	}

	/**
	 * The intent carries no extras, because the screen needs no input.
	 */
	public static Intent newIntent(Context context)
	{
		return new Intent(context, AgreementActivity.class);
	}
}
