/*
 * Maps one API review to an ORMLite row keyed by the review's external id and tied to its Listing
 * through a required, indexed foreign column. fromJSON returns null when no listing is given or
 * when id or review text is missing. It treats rating and user as optional blocks, but once a
 * block is present its inner fields are required.
 */
package com.alvolio.patchapp.directory;

import com.j256.ormlite.field.DatabaseField;
import com.alvolio.android.library.logging.PatchLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class Review {
	private static final String KEY_RATING = "rating";
	private static final String KEY_USER = "user";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_NAME = "name";
	private static final String KEY_ID = "id";
	private static final String KEY_RATING_VALUE = "value";
	private static final String KEY_REVIEW = "review";

	/**
	 * ORMLite names a foreign column after the field plus _id, so this constant matches the
	 * listing column used in queries.
	 */
	public static final String LISTING_ID_FIELD_NAME = "listing_id";
	public static final String LOG_TAG = "PatchApp-Review";

	@DatabaseField(id = true)
	private int externalId;

	@DatabaseField
	private String text;

	@DatabaseField
	private String userName;

	@DatabaseField
	private String userEmail;

	@DatabaseField
	private int ratingValue;
	

	@DatabaseField(foreign = true, canBeNull = false, index = true)
	private Listing listing;

	static public Review fromJSON (JSONObject reviewJSON, Listing listing){

		Review r = null;
		if (listing == null) {
			return r;
		}

		try {
			r = new Review();
			r.setListing(listing);
			r.setExternalId(reviewJSON.getInt(KEY_ID));
			r.setText(reviewJSON.getString(KEY_REVIEW));
			JSONObject rating = reviewJSON.optJSONObject(KEY_RATING);
			// A rating object without value, or a user object without name or email, fails the
			// whole review instead of leaving those fields empty. ratingValue stays 0 when there
			// is no rating.
			if(rating != null){
				r.setRatingValue(rating.getInt(KEY_RATING_VALUE));
			}
			JSONObject user = reviewJSON.optJSONObject(KEY_USER);
			if(user != null){
				r.setUserName(user.getString(KEY_NAME));
				r.setUserEmail(user.getString(KEY_EMAIL));
			}
		} catch (JSONException e) {
			PatchLogger.e(LOG_TAG, String.format("Review:fromJSON - JSONException '%s'", e.getLocalizedMessage()));
			return null;
		}
		return r;
	}

	public int getExternalId() {
		return externalId;
	}

	public void setExternalId(int externalId) {
		this.externalId = externalId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public int getRatingValue() {
		return ratingValue;
	}

	public void setRatingValue(int rating) {
		this.ratingValue = rating;
	}

	public Listing getListing() {
		return listing;
	}

	public void setListing(Listing listing) {
		this.listing = listing;
	}
}
