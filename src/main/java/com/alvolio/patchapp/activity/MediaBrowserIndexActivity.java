/*
 * Shows the media items of one stored listing in two linked galleries: a full-size gallery and a
 * thumbnail strip, kept on the same position through their selection listeners. Both adapters read
 * images from ListingMediaItemProvider through URIs that carry a mediatype and a trydownload flag.
 * When an image is not cached yet, the provider throws FileNotFoundException and the item is left
 * loading. A download broadcast, received only between onResume and onPause, later refreshes the
 * matching adapter or reopens the PDF. Shared state is the mediaItems list, the broken flags on
 * each item and selectedLargePosition.
 */
package com.alvolio.patchapp.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.PatchApplication;
import com.alvolio.patchapp.R;
import com.alvolio.patchapp.api.AsyncPatchRunner;
import com.alvolio.patchapp.api.CommonRequestListener;
import com.alvolio.patchapp.api.PatchAPI;
import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.media.MediaItem;
import com.alvolio.patchapp.providers.ListingMediaItemProvider;
import com.alvolio.patchapp.view.LoadingImageView;
import com.alvolio.patchapp.view.PatchImageView;
import com.alvolio.patchapp.view.PatchMediaItemGallery;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONObject;

public class MediaBrowserIndexActivity extends PatchActivity {

	private static final String LOG_TAG = "MediaBrowserIndexActivity";

	/**
	 * Size passed to getMediaUrl when building thumbnail URIs in ThumbnailImageAdapter.
	 */
	public static final int INDEX_IMAGE_SIZE = 70;

	private Listing listing;
	
	/**
	 * Backs both adapters' getCount, getItem and getView, and is the list searched by
	 * getMediaItemFromSrcId, so it must be set before either adapter is attached.
	 */
	private List<MediaItem> mediaItems;
	
	//views
	private PatchMediaItemGallery mLargeGallery;
	private PatchMediaItemGallery mThumbnailGallery;
	private View mNavToolsContainer;
	private TextView mImageCaption;
	private View mPrevArrow;
	private View mNextArrow;
	private ProgressBar mLargeLoaderProgressBar;
	
	/**
	 * updateImageAdapters turns the broadcast's mediatype into a constant by indexing values(),
	 * which follows declaration order, not intValue. The two agree only while the constants stay
	 * in the 0..3 order shown.
	 */
	public enum ImageTypes {
		IMAGE_TYPE_LARGE(0), 
		IMAGE_THUMBNAIL(1), 
		IMAGE_PDF(2), 
		IMAGE_BROKEN(3);

		public final int intValue;
		private ImageTypes(int val) {
			this.intValue = val;
		}

	}

	/**
	 * -1 matches no real position, so the first selection in the large gallery always sets the
	 * caption and arrows.
	 */
	int selectedLargePosition = -1;
	
	private BroadcastReceiver imageDownloadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String mediasrcid = intent.getStringExtra("mediasrcid");
			// A missing extra gives -1, which updateImageAdapters rejects as out of range.
			int mediaType = intent.getIntExtra("mediatype", -1);
			String action = intent.getAction();
			if (!TextUtils.isEmpty(mediasrcid)) {
				PatchLogger.d(LOG_TAG, "received broadcast message:" + mediasrcid + " of type:" + mediaType);
				if (action.equals("com.alvolio.intent.action.MEDIAITEM_DOWNLOAD_COMPLETE")) {
					updateImageAdapters(mediasrcid, mediaType, true);
				} else if (action.equals("com.alvolio.intent.action.MEDIAITEM_DOWNLOAD_FAILED")) {
					updateImageAdapters(mediasrcid, mediaType, false);
				}
			} else {
				PatchLogger.e(LOG_TAG, "received broadcast message but mediasrcid was empty!");
			}
		}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.media_browser_index);

		// from intent, get listingid
		Bundle extras = getIntent().getExtras();
		// 0 stands for "no id given", since getInt returns that default when the extra is absent.
		Integer id = getIntent().getExtras().getInt("id", 0);
		if (id == 0) {
			finish(); // no listing id, can't do anything
			return;
		}
		try {
			listing = getListing(id);
		} catch (SQLException e) {
			 PatchLogger.d(LOG_TAG, "error retrieving listing:", e);
			 finish();
			 return;
		}
		// Must come before the setAdapter calls below, because getCount on both adapters reads
		// mediaItems.
		mediaItems = listing.getMediaList();
		mLargeGallery = (PatchMediaItemGallery) findViewById(R.id.mediaBrowserGallery);
		mThumbnailGallery = (PatchMediaItemGallery) findViewById(R.id.mediaBrowserIndexGallery);

		wireupGalleryListeners();

		mNavToolsContainer = findViewById(R.id.mediaBrowserTools);
		mImageCaption = (TextView) mNavToolsContainer.findViewById(R.id.mediaBrowserCaption);
		mPrevArrow = mNavToolsContainer.findViewById(R.id.mediaBrowserPrev);
		mNextArrow = mNavToolsContainer.findViewById(R.id.mediaBrowserNext);

		mLargeLoaderProgressBar = (ProgressBar)findViewById(R.id.mediaBrowserLoader);
		
		// With fling callbacks off, the selection listeners fire once the gallery settles rather
		// than for each item passed during a fling. This keeps the two galleries from re-syncing
		// on every step.
		mLargeGallery.setCallbackDuringFling(false);
		mThumbnailGallery.setCallbackDuringFling(false);

		mLargeGallery.setAdapter(new LargeImageAdapter(MediaBrowserIndexActivity.this));
		mThumbnailGallery.setAdapter(new ThumbnailImageAdapter(MediaBrowserIndexActivity.this));
		
		int startPosition = extras.getInt("position", 0);
		// this sets it in motion
		mLargeGallery.setSelection(startPosition);
	}

	private void wireupGalleryListeners() {

		mLargeGallery.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				handleLargeGalleryItemSelected(view, position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		mLargeGallery.setOnItemClickListener(new Gallery.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleLargeGalleryItemClicked(position);
			}
		});

		mThumbnailGallery.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				handleThumbnailGalleryItemSelected(view, position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * Videos and PDFs open in external apps. Any other item toggles the navigation tools with a
	 * fade.
	 */
	private void handleLargeGalleryItemClicked(int position) {
		MediaItem item = (MediaItem) mLargeGallery.getAdapter().getItem(position);
		if (item.isVideo() == true) {
			playVideo(item);
		} else if (item.isPdf() == true) {
			openPdf(item);
		} else {
			// Captured as final for the listener. If the tools are visible, the fade-out plays and
			// they become INVISIBLE at the end; if not, the fade-in plays and they become VISIBLE
			// at the end.
			final boolean hideTools = mNavToolsContainer.getVisibility() == View.VISIBLE;
			Animation anim = null;
			if (hideTools) {
				anim = AnimationUtils.loadAnimation(MediaBrowserIndexActivity.this, R.anim.fade_out);
			} else {
				anim = AnimationUtils.loadAnimation(MediaBrowserIndexActivity.this, R.anim.fade);
			}
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					// Visibility is changed only when the animation ends, so a fade-out is seen
					// before the container disappears.
					mNavToolsContainer.setVisibility((hideTools) ? View.INVISIBLE : View.VISIBLE);
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});
			mNavToolsContainer.setAnimation(anim);
		}

	}

	/**
	 * Remembers the highlighted thumbnail so its background can be reset when another one is
	 * selected.
	 */
	private View lastSelectedThumbnailView = null;
	private void handleThumbnailGalleryItemSelected(View view, int position) {
		// Needed because the large gallery's handler also moves this strip. Once both galleries
		// sit on the same position, neither calls setSelection again, which ends the
		// back-and-forth.
		if (position != selectedLargePosition) {
			mLargeGallery.setSelection(position);
		}
		
		PatchLogger.d(LOG_TAG, String.format("thumbnail gallery has %d children", mThumbnailGallery.getChildCount()));
		if (lastSelectedThumbnailView != null) {
			lastSelectedThumbnailView.setBackgroundResource(R.drawable.mediabrowser_big_bg_unselected);
		}
		PatchLogger.d(LOG_TAG, String.format("position:%d; view %s null; thumbnailChildCount:%d", position, (view==null) ? "is" : "is not", mThumbnailGallery.getChildCount()));
		
		// When no view is passed for position 0 but the strip already has children, its first
		// child is highlighted instead.
		if (position == 0 && view == null && mThumbnailGallery.getChildCount() > 0) {
			view = mThumbnailGallery.getChildAt(0);
		}
		if (view != null) {
			view.setBackgroundResource(R.drawable.mediabrowser_big_bg_selected);
		}
		// Stored even when null, so the next call skips resetting a background.
		lastSelectedThumbnailView = view;
	}

	private void handleLargeGalleryItemSelected(View view, int position) {
		// Skips repeat callbacks for the position already shown, so the caption and arrows are not
		// rebuilt.
		if (position != selectedLargePosition) {
			MediaItem item = (MediaItem) mLargeGallery.getAdapter().getItem(position);
			setImageCaption(item);
			setImageNextPrev(position);
			selectedLargePosition = position;
			// Moves the strip only when it differs. The strip's own handler then sees an equal
			// position and does not call back.
			if (mThumbnailGallery.getSelectedItemPosition() != selectedLargePosition) {
				mThumbnailGallery.setSelection(selectedLargePosition);
			}
		}
	}

	/**
	 * With 5 items, position 0 hides the previous arrow, and position 4 hides the next arrow
	 * because 4 + 1 >= 5. With a single item, both arrows are hidden.
	 */
	private void setImageNextPrev(int position) {
		mPrevArrow.setVisibility((position <= 0) ? View.INVISIBLE : View.VISIBLE);
		mNextArrow.setVisibility((position + 1 >= mLargeGallery.getCount()) ? View.INVISIBLE : View.VISIBLE);
	}

	private void setImageCaption(MediaItem item) {
		if (!TextUtils.isEmpty(item.getCaption())) {
			mImageCaption.setText(item.getCaption());
			mImageCaption.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE, so the caption's space in the tools layout stays
			// reserved.
			mImageCaption.setVisibility(View.INVISIBLE);
		}
	}

	private void playVideo(MediaItem item) {
		final AsyncPatchRunner mRunner = new AsyncPatchRunner(new PatchAPI());
		Bundle params = new Bundle();
		params.putString("level", "video_mp4");
		String request = String.format("/videos/%d", item.getExternalId());
		mRunner.request(request, params, new CommonRequestListener(CommonRequestListener.ResponseType.JSONOBJECT) {
			@Override
			public void onComplete(JSONObject jsonObject) {
				try {
					if (!jsonObject.isNull("url")) {
						String movieUrl = jsonObject.optString("url");
						startActivity(new Intent(android.content.Intent.ACTION_VIEW).setDataAndType(Uri.parse(movieUrl), "video/*"));

					}
				} catch (Exception e) {
					PatchLogger.e(LOG_TAG, "error starting video intent:", e);
				}
			}
		});
	}

	/**
	 * Copies the PDF from the provider into the app's directory on external storage as
	 * <mediaSrcId>.pdf, then hands that file to a PDF viewer. If the provider has not cached it
	 * yet, openInputStream throws, the spinner is shown, and the IMAGE_PDF broadcast later calls
	 * this method again.
	 */
	private void openPdf(MediaItem item) {
		final int BUFFER_SIZE = 8192;
		byte[] data = new byte[BUFFER_SIZE];
		String pdfUrl = ListingMediaItemProvider.CONTENT_URI + "/" + item.getMedia_url()
				+ "?mediatype=pdf&trydownload=yes";
		try {
			final InputStream is = getContentResolver().openInputStream(Uri.parse(pdfUrl));
			// Resolves to <external storage>/Android/data/<package name>/cache/. The return value
			// of mkdirs is not checked; if the directory is missing, the FileOutputStream below
			// throws and the "Could not get PDF" toast is shown.
			File outputPath = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + "cache/");
			outputPath.mkdirs();
			File outputFile = new File(outputPath, item.getMediaSrcId() + ".pdf");

			BufferedOutputStream bos;
			try {
				bos = new BufferedOutputStream(new FileOutputStream(outputFile));
				try {
					// Copies in chunks of up to 8192 bytes until read returns -1. A 20000-byte
					// file is read as 8192, 8192 and 3616 bytes, then -1.
					int bytesRead = is.read(data, 0, BUFFER_SIZE);
					while (bytesRead > -1) {
						bos.write(data, 0, bytesRead);
						bytesRead = is.read(data, 0, BUFFER_SIZE);
					}

					bos.flush();
				} finally {
					bos.close();
				}
			} catch (FileNotFoundException e) {
				Toast.makeText(this, "Could not get PDF", Toast.LENGTH_SHORT).show();
				return;
			} finally {
				// Closes the provider stream whether the copy succeeded, hit the inner
				// FileNotFoundException, or threw an IOException that reaches the outer catch.
				is.close();
			}

			// Clears a spinner that an earlier call may have shown while the PDF was still
			// downloading.
			hideLargeLoaderProgressSpinner();
			try {
				Uri outputUri = android.net.Uri.fromFile(outputFile);
				startActivity(new Intent(android.content.Intent.ACTION_VIEW).setDataAndType(outputUri, "application/pdf"));
			} catch (ActivityNotFoundException e) {
				PatchLogger.e(LOG_TAG, "error starting pdf viewer:", e);
				Toast.makeText(this, "You dont' seem to have an app installed that can display a PDF", Toast.LENGTH_SHORT)
						.show();
			}

		} catch (FileNotFoundException e) {
			// not cached yet; the download broadcast will call back
			showLargeLoaderProgressSpinner();
		} catch (IOException e) {
			PatchLogger.e(LOG_TAG, "error copying pdf:", e);
			hideLargeLoaderProgressSpinner();
			Toast.makeText(this, "Could not get PDF", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume. Broadcasts sent while the activity is paused
		// are not received, so an image that finishes downloading then shows up only when its view
		// is rebuilt later.
		unregisterReceiver(imageDownloadedReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.alvolio.intent.action.MEDIAITEM_DOWNLOAD_COMPLETE");
		intentFilter.addAction("com.alvolio.intent.action.MEDIAITEM_DOWNLOAD_FAILED");
		registerReceiver(imageDownloadedReceiver, intentFilter);
	}

	/**
	 * A mediaType of 2 selects IMAGE_PDF, while -1 or 4 and above are logged and dropped. Large
	 * and thumbnail results update only their own adapter's broken flag. For a PDF, wasSuccessful
	 * is not consulted and openPdf simply runs again.
	 */
	private void updateImageAdapters(String mediaSrcId, int mediaType, boolean wasSuccessful) {
		ImageTypes[] imageTypes = ImageTypes.values();
		if (mediaType < 0 || mediaType >= imageTypes.length) {
			PatchLogger.e(LOG_TAG, "received broadcast message with unknown media type:" + mediaType);
			return;
		}
		ImageTypes imageType = imageTypes[mediaType];
		switch (imageType) {
			case IMAGE_TYPE_LARGE:
				((LargeImageAdapter) mLargeGallery.getAdapter()).updateImageDrawable(mediaSrcId, wasSuccessful);
				break;
			case IMAGE_THUMBNAIL:
				((ThumbnailImageAdapter) mThumbnailGallery.getAdapter()).updateImageDrawable(mediaSrcId, wasSuccessful);
				break;
			case IMAGE_PDF:
				MediaItem theItem = getMediaItemFromSrcId(mediaSrcId);
				Assert.assertNotNull("could not find pdf MediaItem " + mediaSrcId, theItem);
				openPdf(getMediaItemFromSrcId(mediaSrcId));
				break;
			default:
				break;
		}
	}

	/**
	 * Public with a single View parameter, the signature used for click handlers named in layout
	 * XML. The selection is animated, and the large gallery's listener then updates the caption,
	 * arrows and thumbnail strip.
	 */
	public void showNext(View view) {
		int position = mLargeGallery.getSelectedItemPosition() + 1;
		if (position < mLargeGallery.getCount()) {
			mLargeGallery.setSelection(position, true);
		}
	}

	public void showPrev(View view) {
		// Stays put at the first item, since position 0 gives -1, which fails the check.
		int position = mLargeGallery.getSelectedItemPosition() - 1;
		if (position >= 0) {
			mLargeGallery.setSelection(position, true);
		}
	}

	/**
	 * Adapter for the thumbnail strip. It builds a new view on each getView call and tags it with
	 * its MediaItem.
	 */
	class ThumbnailImageAdapter extends BaseAdapter {
		private Context ctx;

		ThumbnailImageAdapter(Context ctx) {
			this.ctx = ctx;
		}

		/**
		 * Records the outcome in thumb_image_broken, then notifyDataSetChanged makes the gallery
		 * call getView again. Each item then shows either the broken placeholder or the image the
		 * provider has now cached.
		 */
		public void updateImageDrawable(String mediaSrcId, boolean wasSuccessful) {
			PatchLogger.d(LOG_TAG, "we've been notified that a requested thumbnail image is now ready:" + mediaSrcId);
			MediaItem foundItem = getMediaItemFromSrcId(mediaSrcId);
			if (foundItem != null) {
				if (!wasSuccessful) {
					PatchLogger.d(LOG_TAG, "notified that thumbnail download failed");
					foundItem.thumb_image_broken = true;
				} else {
					PatchLogger.d(LOG_TAG, "notified that thumbnail download succeeded");
					foundItem.thumb_image_broken = false;
				}
				this.notifyDataSetChanged();
			} else {
				PatchLogger.e(LOG_TAG, "Ack! We were notified the image was downloaded but we couldn't fine the MediaItem in the list.");
			}
		}

		public void updateImageDrawableFailed(String mediaSrcId) {
			PatchLogger.d(LOG_TAG, "we've been notified that a requested large image download failed:" + mediaSrcId);
			MediaItem foundItem = getMediaItemFromSrcId(mediaSrcId);
			foundItem.image_broken = true;
			this.notifyDataSetChanged();
			hideLargeLoaderProgressSpinner();
		}

		public int getCount() {
			return mediaItems.size();
		}

		public Object getItem(int position) {
			return mediaItems.get(position);
		}

		/**
		 * Uses the item's external id as the adapter's row id.
		 */
		public long getItemId(int position) {
			return mediaItems.get(position).getExternalId();
		}

		/**
		 * convertView is not reused. A null drawable shows the loader, which stays until a
		 * broadcast causes this view to be rebuilt.
		 */
		public View getView(int position, View convertView, ViewGroup viewGroup) {

			LoadingImageView liv = new LoadingImageView(ctx, android.R.attr.progressBarStyleInverse);
			liv.setScaleType(ImageView.ScaleType.CENTER);
			liv.setBackgroundResource(R.drawable.mediabrowser_big_bg_unselected);

			liv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
			MediaItem theMediaItem = mediaItems.get(position);
			liv.setTag(theMediaItem);

			Drawable theImage = null;
			if (theMediaItem.thumb_image_broken) {
				theImage = ctx.getResources().getDrawable(R.drawable.broken_thumbnail);
			} else {
				theImage = getImageFromContentProvider(theMediaItem, true);
			}

			if (theImage != null) {
				liv.setImageDrawable(theImage);
				liv.showImage();
			} else {
				liv.showLoader();
			}

			return liv;
		}

		/**
		 * Returns the broken thumbnail if the item is flagged, or the decoded cached image. It
		 * returns icon_nophoto when the provider's message starts with "ERROR:". It returns null
		 * when the image is still downloading, when decoding gives nothing, or when closing the
		 * stream fails.
		 */
		private Drawable getImageFromContentProvider(MediaItem mediaItem, boolean tryDownload) {
			Uri uri = Uri.parse(ListingMediaItemProvider.CONTENT_URI + "/"
					+ mediaItem.getMediaUrl(0, INDEX_IMAGE_SIZE, MediaItem.ResizeMode.NONE, true)
					+ "?mediatype=thumb&trydownload=" + (tryDownload ? "yes" : "no"));
			Drawable theImage;
			try {
				if (mediaItem.thumb_image_broken) {
					theImage = ctx.getResources().getDrawable(R.drawable.broken_thumbnail);
					return theImage;
				}
				InputStream in = getContentResolver().openInputStream(uri);
				theImage = Drawable.createFromStream(in, "src");
				in.close();
				if (theImage != null) {
					PatchLogger.d(LOG_TAG, "content provider provided cached thumbnail image");
					return theImage;
				}
			} catch (FileNotFoundException e) {
				// The "ERROR:" prefix is how the provider's FileNotFoundException separates a hard
				// failure from an image that is only not cached yet.
				if (e.getMessage().startsWith("ERROR:")) {
					PatchLogger.e(LOG_TAG, "content provider returned error");
					theImage = ctx.getResources().getDrawable(R.drawable.icon_nophoto);
					return theImage;
				} else {
					PatchLogger.d(LOG_TAG, "content provider didn't have cached thumbnail image; we will be called back");
				}
			} catch (IOException e) {
				PatchLogger.e(LOG_TAG, "error closing image stream", e);
			}
			return null;

		}
	}

	/**
	 * Adapter for the full-size gallery. Unlike the thumbnail adapter, it also drives the shared
	 * loading spinner.
	 */
	class LargeImageAdapter extends BaseAdapter {
		private Context ctx;

		LargeImageAdapter(Context ctx) {
			this.ctx = ctx;
		}

		/**
		 * Sets image_broken from the outcome and rebuilds the views. The spinner is hidden in
		 * every case, even when no item matches the id.
		 */
		public void updateImageDrawable(String mediaSrcId, boolean wasSuccessful) {
			MediaItem foundItem = getMediaItemFromSrcId(mediaSrcId);
			if (foundItem != null) {
				if (!wasSuccessful) {
					PatchLogger.d(LOG_TAG, "notified that the mediaitem download failed");
					foundItem.image_broken = true;
				} else {
					PatchLogger.d(LOG_TAG, "notified that the mediaitem download was successful");
					foundItem.image_broken = false;
				}
				this.notifyDataSetChanged();
			} else {
				PatchLogger.e(LOG_TAG, "Ack! We were notified the image was downloaded but we couldn't fine the MediaItem in the list.");
			}

			hideLargeLoaderProgressSpinner();
		}

		public void updateImageDrawableFailed(String mediaSrcId) {
			PatchLogger.d(LOG_TAG, "we've been notified that a requested large image download failed:" + mediaSrcId);
			MediaItem foundItem = getMediaItemFromSrcId(mediaSrcId);
			foundItem.image_broken = true;
			this.notifyDataSetChanged();
			hideLargeLoaderProgressSpinner();
		}

		public int getCount() {
			return mediaItems.size();
		}

		public Object getItem(int position) {
			return mediaItems.get(position);
		}

		public long getItemId(int position) {
			return mediaItems.get(position).getExternalId();
		}

		public View getView(int position, View convertView, ViewGroup viewGroup) {

			// Hidden first, so the spinner shows only if the lookup below finds the image still
			// downloading. It therefore reflects the most recently built view.
			hideLargeLoaderProgressSpinner();
			PatchImageView piv = new PatchImageView(ctx);

			piv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));

			MediaItem theMediaItem = mediaItems.get(position);
			piv.setTag(theMediaItem);

			Drawable theImage;
			if (theMediaItem.image_broken) {
				theImage = ctx.getResources().getDrawable(R.drawable.broken_patch_image);
			} else {
				theImage = getImageFromContentProvider(theMediaItem, true);
			}

			if (theImage != null) {
				piv.setImageDrawable(theImage);
			}

			return piv;
		}

		private Drawable getImageFromContentProvider(MediaItem mediaItem, boolean tryDownload) {
			// Target size for large images, taken from the application object and passed with
			// ResizeMode.SMALLER.
			int bigSize = ((PatchApplication) getApplication()).getBigSize();
			PatchLogger.d(LOG_TAG, "bigSize=" + bigSize);
			Uri uri;
			// PDFs and videos use their ordinary media URL as the preview shown in the gallery.
			// Other items use the large-image URL.
			if (mediaItem.isPdf() == true || mediaItem.isVideo() == true) {
				uri = Uri.parse(ListingMediaItemProvider.CONTENT_URI + "/"
						+ mediaItem.getMediaUrl(0, bigSize, MediaItem.ResizeMode.SMALLER, true)
						+ "?mediatype=large&trydownload=" + (tryDownload ? "yes" : "no"));
			} else {
				uri = Uri.parse(ListingMediaItemProvider.CONTENT_URI + "/"
						+ mediaItem.getLargeMediaUrl(0, bigSize, MediaItem.ResizeMode.SMALLER, true)
						+ "?mediatype=large&trydownload=" + (tryDownload ? "yes" : "no"));
			}
			Drawable theImage;
			try {
				if (mediaItem.image_broken) {
					theImage = ctx.getResources().getDrawable(R.drawable.broken);
					return theImage;
				}
				InputStream in = getContentResolver().openInputStream(uri);
				theImage = Drawable.createFromStream(in, "src");
				in.close();
				if (theImage != null) {
					PatchLogger.d(LOG_TAG, "content provider provided cached large image");
					return theImage;
				}
			} catch (FileNotFoundException e) {
				// A provider error returns null without a placeholder and without showing the
				// spinner, so the view stays empty.
				if (e.getMessage().startsWith("ERROR:")) {
					PatchLogger.e(LOG_TAG, "content provider returned error");
					return null;
				} else {
					// The image is not cached yet, so the spinner stays up until
					// updateImageDrawable hides it after the broadcast.
					showLargeLoaderProgressSpinner();
					PatchLogger.d(LOG_TAG, "content provider didn't have cached large image; we will be called back");
				}
			} catch (IOException e) {
				PatchLogger.e(LOG_TAG, "error closing image stream", e);
			}
			return null;
		}
	}
	
	private void showLargeLoaderProgressSpinner() {
		mLargeLoaderProgressBar.setVisibility(View.VISIBLE);		
	}

	private void hideLargeLoaderProgressSpinner() {
		mLargeLoaderProgressBar.setVisibility(View.INVISIBLE);
	}

	
	private Listing getListing(int id) throws SQLException {
		return getHelper().getListingDao().queryForId(id);
   }

	/**
	 * Matches an item whose media source id or large media source id equals the given id, so one
	 * lookup serves broadcasts for every image size. The first match in list order wins, and null
	 * is returned when none match.
	 */
	private MediaItem getMediaItemFromSrcId(String mediaSrcId) {
		for (MediaItem testItem : mediaItems) {
			if (testItem.getMediaSrcId().equals(mediaSrcId)
					|| testItem.getLargeMediaSrc().equals(mediaSrcId)) {
				return testItem;
			}
		}
		return null;
	}

}
