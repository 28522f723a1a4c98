/*
 * Sets the form up from the Review extra, or leaves restored views as they are, and wires a shared
 * click listener and a character counter to it. submitReview builds a Review from the fields and
 * starts a ServerRequestTask through the static lifecycle helper. The helper outlives recreation,
 * so a post that is still running keeps the new instance locked until the result comes back.
 */
package com.mideto.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.api.model.Review;
import app.auth.SettingsStore;
import app.customtabs.ResultHandler;
import app.data.AppUtils;
import app.dialog.StringListener;
import app.fenlenix.Park;
import app.menu.ReviewCharCounter;
import app.menu.ReviewClickListener;
import app.menu.ServerRequestTask;

/**
 * Writes a new review of a park, or edits the user's own one: name, title, text (counted against
 * 1000 characters), price paid and, while "ratable" is on, a star rating. Submit posts add/review;
 * on success the server's answer goes back to the detail page under "json".
 */
public class WriteReviewActivity extends AppCompatActivity implements StringListener {
    /**
     * Shared by every instance, so a running post is still known after the screen is rotated or
     * recreated.
     */
    public static final ResultHandler lifecycleHelper = new ResultHandler(1);

    public Context context;
    public SettingsStore settings;
    public Park place;
    public EditText userText, titleText, reviewText, rateText;
    public TextView charCountText;
    public CompoundButton ratableSwitch;
    public RatingBar ratingBar;
    public Button submitButton;

    /**
     * The review must not be null, because onCreate reads its fields whenever there is no saved
     * state. A new review is expected to have id 0.
     */
    public static Intent createIntent(Context context, Park place, Review review) {
        Intent intent = new Intent(context, WriteReviewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", place);
        bundle.putParcelable("review", review);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.write_review_activity);
        context = getBaseContext();
        settings = AppUtils.getSettingsStore(this);
        Bundle extras = getIntent().getExtras();
        // The park must be present, because its title and id are read without a null check.
        place = extras.getParcelable("item");
        Review review = extras.getParcelable("review");

        userText = findViewById(R.id.write_review_user);
        titleText = findViewById(R.id.write_review_title);
        reviewText = findViewById(R.id.write_review_text);
        rateText = findViewById(R.id.write_review_rate);
        charCountText = findViewById(R.id.write_review_count);
        ratableSwitch = findViewById(R.id.write_review_ratable_switch);
        ratingBar = findViewById(R.id.write_review_rating);
        submitButton = findViewById(R.id.write_review_submit);

        // One listener serves the switch, its label and the submit button, and it tells them apart
        // by the clicked view.
        ReviewClickListener clickListener = new ReviewClickListener(this);
        findViewById(R.id.write_review_ratable_text).setOnClickListener(clickListener);
        ratableSwitch.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
        reviewText.addTextChangedListener(new ReviewCharCounter(this));

        // A saved instance restores the views itself; otherwise they start from the review given.
        if (savedInstanceState == null) {
            userText.setText(review.user);
            titleText.setText(review.title);
            reviewText.setText(review.reviewText);
            // A negative price means that none was given, so the field is left empty.
            rateText.setText(review.rate >= 0 ? String.valueOf(review.rate) : "");
            // A new review (id 0) is rated by default; an edited one keeps whether it had a rating.
            ratableSwitch.setChecked(review.id == 0 || review.rating > 0);
            // The stored rating is in tenths of a star, so a rating of 45 shows as 4.5 stars.
            ratingBar.setRating(review.rating * 0.1f);
        }
        // Runs on both paths, so the rating bar's enabled state matches the switch after a restore
        // as well.
        toggleRatable();
        // The counter starts from the current text length against the 1000-character limit, for
        // example 120 and 1000, and ReviewCharCounter keeps it up to date as the user types.
        charCountText.setText(getString(R.string.combine_with_slash, reviewText.getText().length(), 1000));

        // The static helper outlives this instance, so the owner is detached in onDestroy.
        lifecycleHelper.attachOwner(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.button_write_review);
            actionBar.setSubtitle(place.title);
        }
        // A post started by an earlier instance that is still running keeps the form locked until
        // its result arrives.
        setEditable(!lifecycleHelper.isTaskRunning());
    }

    @Override
    public final void onDestroy() {
        lifecycleHelper.detachOwner();
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The rating bar can be changed only while the switch is on; submitReview sends 0 when the
     * switch is off.
     */
    public final void toggleRatable() {
        ratingBar.setEnabled(ratableSwitch.isChecked());
    }

    /**
     * With false the form is locked while a post runs, so it cannot be edited or sent again; with
     * true (after a failed post) it can be edited and sent again.
     */
    public final void setEditable(boolean editable) {
        // The user name and price fields stay editable in both states.
        submitButton.setEnabled(editable);
        reviewText.setEnabled(editable);
        titleText.setEnabled(editable);
    }

    /** "repeat", the retry action of the no-connection dialog, posts the review again. */
    @Override
    public final void onTextEntered(String input) {
        // Any other input is ignored.
        if (input.equals("repeat")) {
            submitReview();
        }
    }

    public final void submitReview() {
        // The bar's rating is sent in stars as it reads, for example 4.5, or 0 when the switch is
        // off; the other fields are sent as their current text.
        Review review = new Review(ratableSwitch.isChecked() ? ratingBar.getRating() : 0f,
                userText.getText().toString(), rateText.getText().toString(),
                titleText.getText().toString(), reviewText.getText().toString());
        // The form is locked before the task starts, so a second tap cannot send the review twice.
        setEditable(false);
        // The task runs through the static helper with code 0 and no arguments, so its result
        // comes back to whichever instance is attached at that time.
        lifecycleHelper.executeTask(new ServerRequestTask(context, settings.userId, place.pkId, review), 0, new String[0]);
    }
}
