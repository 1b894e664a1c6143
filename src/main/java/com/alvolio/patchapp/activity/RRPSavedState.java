/*
 * Parcelable snapshot of a rating-and-review form, kept so the form can be restored: star values,
 * review text, a photo bitmap with its type code and caption, and two content URIs. writeToParcel
 * and the private Parcel constructor must handle the fields in the same order, since a parcel is
 * read back by position. CREATOR is the entry point the platform uses to rebuild it.
 */
package com.alvolio.patchapp.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class RRPSavedState implements Parcelable  
{

	public static final Parcelable.Creator<RRPSavedState> CREATOR = new Parcelable.Creator<RRPSavedState>()
	{
		public RRPSavedState createFromParcel(Parcel in)
		{
			return new RRPSavedState(in);
		}

		public RRPSavedState[] newArray(int size)
		{
			return new RRPSavedState[size];
		}
	};

	private float ratingStars;
	private float reviewStars;
	private String reviewText;
	private Bitmap image;
	private int whichPhotoType;
	private String photoCaption;
	private Uri cameraUri;
	private Uri lastImageUri;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeFloat(ratingStars);
		out.writeFloat(reviewStars);
		out.writeString(reviewText);
		// Bitmap and Uri go through writeValue, which also records their type, so they may be
		// null, as may the strings. The floats and the int default to 0 when never set.
		out.writeValue(image);
		out.writeInt(whichPhotoType);
		out.writeString(photoCaption);
		out.writeValue(cameraUri);
		out.writeValue(lastImageUri);
	}

	private RRPSavedState(Parcel in)
	{
		ratingStars = in.readFloat();
		reviewStars = in.readFloat();
		reviewText = in.readString();
		// readValue is called with a null class loader; each value is read back in write order and
		// cast to its field type.
		image = (Bitmap) in.readValue(null);
		whichPhotoType = in.readInt();
		photoCaption = in.readString();
		cameraUri = (Uri) in.readValue(null);
		lastImageUri = (Uri) in.readValue(null);
	}

	//Create default state
	public RRPSavedState()
	{
	}


	public Bitmap getImage()
	{
		return image;
	}



	public void setImage(Bitmap image)
	{
		this.image = image;
	}



	public String getPhotoCaption()
	{
		return photoCaption;
	}



	public void setPhotoCaption(String photoCaption)
	{
		this.photoCaption = photoCaption;
	}



	public float getRatingStars()
	{
		return ratingStars;
	}



	public void setRatingStars(float ratingStars) {
		this.ratingStars = ratingStars;
	}



	public float getReviewStars() {
		return reviewStars;
	}



	public void setReviewStars(float reviewStars) {
		this.reviewStars = reviewStars;
	}



	public String getReviewText() {
		return reviewText;
	}



	public void setReviewText(String reviewText) {
		this.reviewText = reviewText;
	}



	public int getWhichPhotoType() {
		return whichPhotoType;
	}



	public void setWhichPhotoType(int whichPhotoType) {
		this.whichPhotoType = whichPhotoType;
	}



	public Uri getCameraUri() {
		return cameraUri;
	}



	public void setCameraUri(Uri cameraUri) {
		this.cameraUri = cameraUri;
	}



	public Uri getLastImageUri() {
		return lastImageUri;
	}



	public void setLastImageUri(Uri lastImageUri) {
		this.lastImageUri = lastImageUri;
	}


}
