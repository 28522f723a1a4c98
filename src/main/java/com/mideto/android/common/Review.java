/*
 * Holds one review record as its fields, built from a server JSON object or as a blank draft, and
 * passed between Android components as a Parcel. The JSON constructor and the Parcel path use
 * different key names for the same fields, so each pair of reader and writer must be kept in step
 * on its own.
 */
package com.mideto.android.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Review implements Parcelable
{
	public int id;
	public String user;
	public String date;
	public String rate;
	public String title;
	public String review;
	public String reply;
	public int rating;
	public int status;
	public int helpful;
	public boolean edit;

	public Review()
	{
		id = 0;
		user = "";
		date = "";
		rate = "";
		title = "";
		review = "";
		reply = null;
		rating = 0;
		status = 0;
		helpful = 0;
		edit = true;
	}

	public Review(String user)
	{
		this();
		this.user = user;
	}

	/**
	 * Missing required keys throw JSONException. The JSON "username" and "state" keys land in user
	 * and status. A JSON null reply becomes Java null. Absent helpful gives 0 and absent edit
	 * gives false, unlike the no-arg constructor, which gives edit true.
	 */
	public Review(JSONObject file) throws JSONException
	{
		this.id = file.getInt("id");
		this.user = file.getString("username");
		this.date = file.getString("date");
		this.rate = file.getString("rate");
		this.title = file.getString("title");
		this.review = file.getString("review");
		this.reply = file.isNull("reply") ? null : file.getString("reply");
		this.rating = file.getInt("rating");
		this.status = file.getInt("state");
		this.helpful = file.has("helpful") ? file.getInt("helpful") : 0;
		this.edit = file.has("edit") && file.getBoolean("edit");
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int flags)
	{
		// Fields go into one Bundle under keys that createFromParcel reads back by the same names,
		// so renaming a key here needs the same rename there.
		Bundle bundle = new Bundle();
		bundle.putInt("id", this.id);
		bundle.putString("user", this.user);
		bundle.putString("date", this.date);
		bundle.putString("rate", this.rate);
		bundle.putString("title", this.title);
		bundle.putString("review", this.review);
		bundle.putString("reply", this.reply);
		bundle.putInt("rating", this.rating);
		bundle.putInt("status", this.status);
		bundle.putInt("helpful", this.helpful);
		bundle.putBoolean("edit", this.edit);
		out.writeBundle(bundle);
	}

	public static final Parcelable.Creator<Review> CREATOR = new Parcelable.Creator<Review>()
	{
		public Review createFromParcel(Parcel in)
		{
			Bundle bundle = in.readBundle();
			// Starts from the default values, but every field is then overwritten from the Bundle;
			// a key the Bundle lacks reads back as 0, false or null.
			Review review = new Review();
			review.id = bundle.getInt("id");
			review.user = bundle.getString("user");
			review.date = bundle.getString("date");
			review.rate = bundle.getString("rate");
			review.title = bundle.getString("title");
			review.review = bundle.getString("review");
			review.reply = bundle.getString("reply");
			review.rating = bundle.getInt("rating");
			review.status = bundle.getInt("status");
			review.helpful = bundle.getInt("helpful");
			review.edit = bundle.getBoolean("edit");
			return review;
		}

		public Review[] newArray(int size)
		{
			return new Review[size];
		}
	};
}
