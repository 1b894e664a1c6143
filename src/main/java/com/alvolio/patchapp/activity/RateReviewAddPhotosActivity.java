package com.alvolio.patchapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.alvolio.patchapp.R;
import com.alvolio.patchapp.comment.UploadPictureTask;
import com.alvolio.patchapp.session.SessionManager;
import com.alvolio.patchapp.util.AnalyticsManager;
import com.alvolio.patchapp.util.ExtendedAsyncListener;
import com.alvolio.patchapp.util.ExtendedAsyncTask;
import com.alvolio.patchapp.util.SettingsManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Rates, reviews or adds a photo to one listing, on three tabs; the "request" extra (1024 rate,
 * 1025 review, 1026 photos) picks the tab that opens. Posting needs the session cookie.
 */
public class RateReviewAddPhotosActivity extends Activity implements ExtendedAsyncListener {

	public static final int REQUEST_RATE = 1024;
	public static final int REQUEST_REVIEW = 1025;
	public static final int REQUEST_PHOTOS = 1026;

	private static final int PICK_CAMERA = 1;
	private static final int PICK_GALLERY = 2;
	private static final String SAVED_STATE = "rrp_state";

	private int externalId;
	private String title;
	private String permanentLink;
	private int postedRequest;

	private RatingBar rateBar;
	private RatingBar reviewBar;
	private EditText reviewText;
	private EditText caption;
	private ImageButton photoView;
	private RRPSavedState state;
	private AnalyticsManager analyticsManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_review_addphotos_layout);

		analyticsManager = new AnalyticsManager();
		analyticsManager.startTracking(this);

		Intent intent = getIntent();
		externalId = intent.getIntExtra("external_id", 0);
		title = intent.getStringExtra("title");
		permanentLink = "/listings/" + externalId;
		((TextView) findViewById(R.id.directoryTitle)).setText(title);
		((TextView) findViewById(R.id.directoryCategories)).setText(intent.getStringExtra("categories"));
		((TextView) findViewById(R.id.directoryAddress)).setText(intent.getStringExtra("address"));

		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		addTab(tabHost, R.string.rate, R.drawable.rrp_tab_rate_bg, R.id.rrp_rate_container);
		addTab(tabHost, R.string.review, R.drawable.rrp_tab_review_bg, R.id.rrp_review_scroller);
		addTab(tabHost, R.string.add_photos, R.drawable.rrp_tab_addphotos_bg, R.id.rrp_addphotos_scroller);
		tabHost.setCurrentTab(intent.getIntExtra("request", REQUEST_RATE) - REQUEST_RATE);

		rateBar = (RatingBar) findViewById(R.id.rrp_rateit_ratingbar);
		reviewBar = (RatingBar) findViewById(R.id.rrp_review_ratingbar);
		reviewText = (EditText) findViewById(R.id.rrp_review_text);
		caption = (EditText) findViewById(R.id.rrp_addphotos_caption);
		photoView = (ImageButton) findViewById(R.id.photo_upload);

		state = savedInstanceState != null ? (RRPSavedState) savedInstanceState.getParcelable(SAVED_STATE) : null;
		if (state == null) {
			state = new RRPSavedState();
		}
		rateBar.setRating(state.getRatingStars());
		reviewBar.setRating(state.getReviewStars());
		reviewText.setText(state.getReviewText());
		caption.setText(state.getPhotoCaption());
		if (state.getImage() != null) {
			photoView.setImageBitmap(state.getImage());
		}

		View.OnClickListener back = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.rrp_rateit_back).setOnClickListener(back);
		findViewById(R.id.rrp_review_back).setOnClickListener(back);
		findViewById(R.id.rrp_addphotos_back).setOnClickListener(back);

		findViewById(R.id.rrp_rateit_clear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rateBar.setRating(0);
			}
		});
		findViewById(R.id.rrp_review_clear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reviewBar.setRating(0);
				reviewText.setText("");
			}
		});
		findViewById(R.id.rrp_addphotos_clear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				state.setImage(null);
				photoView.setImageResource(R.drawable.imgfield_upload_off);
				caption.setText("");
			}
		});

		findViewById(R.id.rrp_rateit_post).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				post(REQUEST_RATE, "ratings", "value=" + (int) rateBar.getRating());
			}
		});
		findViewById(R.id.rrp_review_post).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				post(REQUEST_REVIEW, "reviews", "review=" + URLEncoder.encode(reviewText.getText().toString())
						+ "&rating=" + (int) reviewBar.getRating());
			}
		});
		findViewById(R.id.rrp_addphotos_post).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				postedRequest = REQUEST_PHOTOS;
				new UploadPictureTask(RateReviewAddPhotosActivity.this, externalId, "listings",
						caption.getText().toString(), state.getImage()).execute();
			}
		});

		findViewById(R.id.photo_shoot).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri cameraUri = Uri.fromFile(new File(getExternalCacheDir(), "rrp_camera.jpg"));
				state.setCameraUri(cameraUri);
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri),
						PICK_CAMERA);
			}
		});
		photoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_GALLERY);
			}
		});
	}

	private void addTab(TabHost tabHost, int label, int image, int content) {
		View indicator = LayoutInflater.from(this).inflate(R.layout.rrp_tabindicator, null);
		((ImageView) indicator.findViewById(R.id.rrp_tab_image)).setImageResource(image);
		((TextView) indicator.findViewById(R.id.rrp_tab_text)).setText(label);
		tabHost.addTab(tabHost.newTabSpec(getString(label)).setIndicator(indicator).setContent(content));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		Uri uri = requestCode == PICK_CAMERA ? state.getCameraUri() : data.getData();
		state.setLastImageUri(uri);
		state.setWhichPhotoType(requestCode);
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			state.setImage(bitmap);
			photoView.setImageBitmap(bitmap);
		} catch (Exception e) {
			Toast.makeText(this, R.string.bitmap_download_failed, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		state.setRatingStars(rateBar.getRating());
		state.setReviewStars(reviewBar.getRating());
		state.setReviewText(reviewText.getText().toString());
		state.setPhotoCaption(caption.getText().toString());
		outState.putParcelable(SAVED_STATE, state);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		analyticsManager.stopTracking();
	}

	private void post(int request, String resource, String data) {
		postedRequest = request;
		new PostTask(this, resource, data).execute();
	}

	public void before() {
	}

	/**
	 * A successful post (result 1) is reported and closes the screen.
	 */
	public void after(Object result) {
		if (!Integer.valueOf(1).equals(result)) {
			return;
		}
		if (postedRequest == REQUEST_RATE) {
			analyticsManager.reportPostRating(permanentLink, title);
		} else if (postedRequest == REQUEST_REVIEW) {
			analyticsManager.reportPostReview(permanentLink, title);
		} else if (TextUtils.isEmpty(caption.getText())) {
			analyticsManager.reportPostPicture(permanentLink, title);
		} else {
			analyticsManager.reportPostPictureWithCaption(permanentLink, title);
		}
		finish();
	}

	public void handleError(Exception e) {
		Toast.makeText(this, R.string.no_route_to_server, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Posts a form to {api_host}/listings/{id}/{resource} with the session cookie. Results as
	 * UploadPictureTask's: 1 posted, 4 not logged in, -1 failed.
	 */
	private class PostTask extends ExtendedAsyncTask<String, Void, Integer> {

		private final String resource;
		private final String data;

		PostTask(Context context, String resource, String data) {
			super(context);
			this.resource = resource;
			this.data = data;
		}

		@Override
		protected Integer doCheckedInBackground(Context context, String... params) throws Exception {
			String cookie = SessionManager.getCookie();
			if (TextUtils.isEmpty(cookie)) {
				return SessionManager.USER_NOT_LOGGED;
			}
			URL url = new URL(String.format("%s/listings/%d/%s", SettingsManager.getPatchAPIServer(), externalId, resource));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				connection.setDoOutput(true);
				connection.setRequestProperty("Cookie", cookie);
				OutputStream out = connection.getOutputStream();
				out.write(data.getBytes("UTF-8"));
				out.close();
				return connection.getResponseCode() / 100 == 2 ? 1 : -1;
			} finally {
				connection.disconnect();
			}
		}

		@Override
		protected void after(Context context, Integer result) {
			int message = result == 1 ? R.string.upload_completed
					: result == SessionManager.USER_NOT_LOGGED ? R.string.user_not_logged : R.string.no_route_to_server;
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			RateReviewAddPhotosActivity.this.after(result);
		}

		@Override
		protected void handleError(Context context, Exception e) {
			RateReviewAddPhotosActivity.this.handleError(e);
		}
	}
}
