/*
 * Shows the listings marked as favourites in a grid, with a rounded thumbnail and title for each,
 * and lets the user call, open or unfavourite one through a pop-up quick-action menu. onStart
 * reloads the favourites from the database into the list the adapter wraps. While the activity is
 * resumed, a broadcast receiver listens for thumbnail download results and flips each matching
 * listing's broken-image flag so the grid redraws. Removing a favourite writes to the database
 * first, then drops the item from the shared list and toggles between the grid and the empty-state
 * text.
 */
package com.alvolio.patchapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.devoteam.quickaction.QuickActionWindow;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.R;
import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.displayable.Displayable;
import com.alvolio.patchapp.providers.ListingThumbnailProvider;
import com.alvolio.patchapp.util.AnalyticsManager;
import com.alvolio.patchapp.util.ImageHelper;
import com.alvolio.patchapp.view.HeaderLayout;
import com.alvolio.patchapp.view.LoadingImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FavouritesGridActivity extends PatchActivity {

	public static final int THUMB_SIZE = 84;

	private GridView mFavouritesGridView;
	private TextView mNoFavoritesText;
	/**
	 * Reassigned on every onCreate; each grid's Remove handler refreshes its own adapter.
	 */
	public static DisplayableAdapter mDisplayableAdapter;
	public ArrayList<Displayable> mDisplayables;
	public static final String LOG_TAG = "PatchApp-Favourites";
	private static final int ROUND_CORNER_PIXELS = 8;

	private AnalyticsManager analyticsManager;

	/**
	 * Ignores broadcasts without a thumbnail id; the two recognised actions mark that listing's
	 * thumbnail as good or broken and trigger a redraw.
	 */
	private BroadcastReceiver imageDownloadedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String thumbmailId = intent.getStringExtra("thumbnailid");
			String action = intent.getAction();
			if (!TextUtils.isEmpty(thumbmailId)) {
				if (action.equals("com.alvolio.intent.action.LISTING_THUMB_DOWNLOAD_COMPLETE")) {
					updateAdapter(thumbmailId, true);
				} else if (action.equals("com.alvolio.intent.action.LISTING_THUMB_DOWNLOAD_FAILED")) {
					updateAdapter(thumbmailId, false);
				}
			}
		}

	};

	/**
	 * Goes through the grid's current adapter rather than the static field, so it always refreshes
	 * the adapter this activity's grid is showing.
	 */
	private void updateAdapter(String thumbnailId, boolean success) {
		((DisplayableAdapter) mFavouritesGridView.getAdapter()).updateImage(thumbnailId, success);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favourites_grid);

		analyticsManager = new AnalyticsManager();
		analyticsManager.startTracking(this);

		mFavouritesGridView = (GridView) findViewById(R.id.gridview);
		mNoFavoritesText = (TextView) findViewById(R.id.text_nofavorites);

		// mDisplayables is the same list object the adapter stores as displayables, so clearing or
		// removing from either changes both.
		mDisplayables = new ArrayList<Displayable>();
		mDisplayableAdapter = new DisplayableAdapter(this, R.layout.favorites_grid_item, mDisplayables);

		mFavouritesGridView.setAdapter(mDisplayableAdapter);

		((HeaderLayout) findViewById(R.id.header)).setBreadcrumbWithoutCategory("<b>My Favorites</b>");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		analyticsManager.stopTracking();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start, not just on create, so favourites changed elsewhere show up when
		// the user returns.
		getFavourites();

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Must stay paired with the registration in onResume; the receiver is only registered
		// while the activity is in the foreground.
		unregisterReceiver(imageDownloadedReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.alvolio.intent.action.LISTING_THUMB_DOWNLOAD_COMPLETE");
		intentFilter.addAction("com.alvolio.intent.action.LISTING_THUMB_DOWNLOAD_FAILED");
		registerReceiver(imageDownloadedReceiver, intentFilter);
	}

	/**
	 * Loads every listing whose isFavourite column is true and refills the adapter's list in
	 * place. If the query throws, listings stays null, so the list ends up empty and the
	 * no-favourites text is shown.
	 */
	private void getFavourites() {
		List<Listing> listings = null;
		try {
			Dao<Listing, Integer> listingDao = getHelper().getListingDao();
			QueryBuilder<Listing, Integer> queryBuilder = listingDao.queryBuilder();
			queryBuilder.where().eq("isFavourite", true);

			PreparedQuery<Listing> preparedQuery = queryBuilder.prepare();
			listings = listingDao.query(preparedQuery);
		} catch (SQLException e) {
			PatchLogger.e(LOG_TAG, "Database exception", e);
		} catch (Exception e) {
			PatchLogger.e(LOG_TAG, "Other exception", e);
		}

		mDisplayables.clear();
		if (listings != null)
			for (Listing listing : listings)
				mDisplayables.add(listing);
		((DisplayableAdapter) mFavouritesGridView.getAdapter()).notifyDataSetChanged();

		showGridOrNoFavsMessage(mDisplayables.size());
	}

	private void showGridOrNoFavsMessage(int favCount) {
		if (favCount == 0) {
			mFavouritesGridView.setVisibility(View.GONE);
			mNoFavoritesText.setVisibility(View.VISIBLE);
		} else {
			mNoFavoritesText.setVisibility(View.GONE);
			mFavouritesGridView.setVisibility(View.VISIBLE);
		}
	}

	private void startDialer(String permanentLink, String title, String phoneNumber) {
		analyticsManager.reportFavoriteCall(permanentLink, title);
		// Opens the dial screen with the number filled in rather than placing the call directly.
		final Intent dialerIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
		startActivity(dialerIntent);
	}

	private void startListingView(String permanentLink, String title, int externalId) {
		analyticsManager.reportFavoriteOpen(permanentLink, title);
		Intent myIntent = new Intent(FavouritesGridActivity.this, DirectoryViewActivity.class);
		Bundle bundle = new Bundle();
		// DirectoryViewActivity receives the listing's external id under the key "id".
		bundle.putInt("id", externalId);
		myIntent.putExtras(bundle);
		startActivity(myIntent);
	}

	/**
	 * The favourite flag is cleared on the in-memory listing before the update, and any
	 * SQLException reaches the caller before the toast is shown.
	 */
	private void removeListingFromFavorites(Listing listing) throws SQLException {
		analyticsManager.reportListingFavoriteRemove(listing.getPermanentLink(), listing.getTitle());
		listing.setFavourite(false);
		Dao<Listing, Integer> listingDao = getHelper().getListingDao();
		listingDao.update(listing);
		Toast.makeText(FavouritesGridActivity.this, "Favorite removed", Toast.LENGTH_SHORT).show();
	}

	private class DisplayableAdapter extends ArrayAdapter<Displayable> {
		private Context mContext;
		private LayoutInflater mInflater;
		private ArrayList<Displayable> displayables;

		/**
		 * Finds the first listing whose thumbnail file id equals the broadcast id and sets its
		 * broken flag from success; if none matches, nothing is redrawn.
		 */
		public void updateImage(String thumbnailId, boolean success) {
			Listing foundListing = null;
			for (Displayable displayable : displayables) {
				Listing listing = (Listing) displayable;
				if (listing.getThumbnail_file_id().equals(thumbnailId)) {
					foundListing = listing;
					break;
				}
			}

			if (foundListing != null) {
				if (success) {
					foundListing.thumbnail_image_broken = false;
				} else {
					foundListing.thumbnail_image_broken = true;
				}
				notifyDataSetChanged();
			}
		}

		public DisplayableAdapter(Context context, int viewResourceId, ArrayList<Displayable> displayables) {
			super(context, viewResourceId, displayables);
			mContext = context;
			mInflater = LayoutInflater.from(context);
			this.displayables = displayables;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Click listeners are set again on every call, because recycled views would otherwise
			// keep a listener bound to the listing they last showed.
			final Listing listing = (Listing) displayables.get(position);

			final int externalId = listing.getExternalId();
			final String phoneNumber = listing.getPhone();

			final int mPosition = position;
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.favorites_grid_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.grid_item_text);
				holder.icon = (LoadingImageView) convertView.findViewById(R.id.grid_item_image);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFavoriteQAMenu(v, listing, phoneNumber, externalId, mPosition);
				}

			});

			convertView.setTag(holder);

			holder.title.setText(listing.getTitle());

			// Three outcomes: no URL gives the app icon; a broken flag gives the broken-thumbnail
			// image; otherwise the provider is asked, and a null result shows the loader until a
			// download broadcast marks the listing and redraws.
			if (listing.getThumbnail_file_url() != null && listing.getThumbnail_file_url().trim().length() > 0) {
				Drawable theThumb = null;
				if (listing.thumbnail_image_broken) {
					theThumb = mContext.getResources().getDrawable(R.drawable.broken_thumbnail);
				} else {
					theThumb = getListingThumbnailFromContentProvider(listing.getThumbnail_file_url());
				}
				if (theThumb != null) {
					// Casts to BitmapDrawable, so the provider and the drawable resources are
					// expected to yield bitmaps; the copy gets corners rounded with an 8-pixel
					// radius.
					Bitmap bmpThumb = ImageHelper.getRoundedCornerBitmap(((BitmapDrawable) theThumb).getBitmap(), ROUND_CORNER_PIXELS);
					holder.icon.setImageDrawable(new BitmapDrawable(bmpThumb));
					holder.icon.showImage();
				} else {
					holder.icon.showLoader();
				}
			} else {
				holder.icon.setImageResource(R.drawable.icon);
				holder.icon.showImage();
			}

			return convertView;
		}

		/**
		 * Reads the image through the thumbnail content provider at CONTENT_URI plus "/" plus the
		 * URL. A FileNotFoundException whose message begins with "ERROR:" yields the no-photo
		 * icon; any other missing file or an undecodable stream returns null, which the caller
		 * treats as still loading.
		 */
		private Drawable getListingThumbnailFromContentProvider(String thumbnailUrl) {

			Uri uri = Uri.parse(ListingThumbnailProvider.CONTENT_URI + "/" + thumbnailUrl);
			Drawable theImage = null;
			try {
				InputStream in = getContentResolver().openInputStream(uri);
				theImage = Drawable.createFromStream(in, "src");
				in.close();
				if (theImage != null)
					return theImage;
			} catch (FileNotFoundException e) {
				if (e.getMessage().startsWith("ERROR:")) {
					theImage = mContext.getResources().getDrawable(R.drawable.icon_nophoto);
					return theImage;
				}
			} catch (IOException e) {
				PatchLogger.e(LOG_TAG, "Error closing thumbnail stream", e);
			}

			return null;
		}

		private void showFavoriteQAMenu(View v, final Listing listing, final String phoneNumber, final int externalId,
				final int mPosition) {
			// Anchors the pop-up on the tapped cell in window coordinates: a cell at (10, 200)
			// that is 84 wide and 100 high gives the rect (10, 200, 94, 300).
			int[] xy = new int[2];
			v.getLocationInWindow(xy);
			Rect rect = new Rect(xy[0], xy[1], xy[0] + v.getWidth(), xy[1] + v.getHeight());
			final QuickActionWindow qa = new QuickActionWindow(mContext, v, rect);

			qa.addItem(mContext.getResources().getDrawable(android.R.drawable.ic_menu_call), "Call",
					new View.OnClickListener() {
						public void onClick(View v) {
							startDialer(listing.getPermanentLink(), listing.getTitle(), phoneNumber);
							qa.dismiss();
						}
					});

			qa.addItem(mContext.getResources().getDrawable(android.R.drawable.ic_menu_view), "Open",
					new View.OnClickListener() {
						public void onClick(View v) {
							startListingView(listing.getPermanentLink(), listing.getTitle(), externalId);
							qa.dismiss();
						}
					});

			qa.addItem(mContext.getResources().getDrawable(android.R.drawable.ic_menu_delete), "Remove",
					new View.OnClickListener() {
						public void onClick(View v) {
							// The database update comes first; if it throws, the item stays in the
							// grid and the menu stays open.
							try {
								removeListingFromFavorites(listing);
								qa.dismiss();
								// Removes by the position captured when the cell was last bound,
								// then redraws and checks whether the list is now empty.
								displayables.remove(mPosition);
								DisplayableAdapter.this.notifyDataSetChanged();
								showGridOrNoFavsMessage(mDisplayables.size());
							} catch (SQLException e) {
								PatchLogger.e(LOG_TAG, "SQLException removing favorite from list:", e);
							}
						}
					});

			qa.show();
		}

		class ViewHolder {
			TextView title;
			LoadingImageView icon;
		}
	}

}
