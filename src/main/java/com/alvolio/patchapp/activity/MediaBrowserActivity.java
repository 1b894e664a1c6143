/*
 * Shows a swipeable gallery of the media attached to a listing, which is looked up in the database
 * by the "id" extra, and opens it at the "position" extra. Selecting an item updates the caption
 * and the prev/next buttons in a tools overlay. Tapping an item, or calling toggleTools, shows or
 * hides that overlay. The inner adapter cycles a pool of four image views, downloading each image
 * sized to the screen's longer side. It recycles their bitmaps when the activity is destroyed.
 */
package com.alvolio.patchapp.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolio.patchapp.R;
import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.displayable.Displayable;
import com.alvolio.patchapp.media.MediaItem;
import com.alvolio.patchapp.util.ConnectivityHelper;
import com.alvolio.patchapp.util.LoadingImageDownloader;
import com.alvolio.patchapp.view.LoadingImageView;

import java.sql.SQLException;
import java.util.List;

public class MediaBrowserActivity extends PatchActivity
{
	private Gallery mGallery;
	private TextView mCaption;
	private Button mPrev;
	private Button mNext;
	private View mTools;
	private Displayable displayable;
	static ImageView iv;	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_browser);
		Bundle extras = getIntent().getExtras();		
		Integer id = extras.getInt("id");
		displayable = getListing(id);
		
		mGallery = (Gallery) findViewById(R.id.mediaBrowserGallery);
		mTools = findViewById(R.id.mediaBrowserTools);
		mCaption = (TextView)mTools.findViewById(R.id.mediaBrowserCaption);
		mPrev = (Button)mTools.findViewById(R.id.mediaBrowserPrev);
		mNext = (Button)mTools.findViewById(R.id.mediaBrowserNext);

		mGallery.setAdapter(new ImageAdapter(this, displayable));
		mGallery.setSelection(extras.getInt("position"));
		
		/*
		 * When items are selected, display the caption attached to that item
		 * (if there is one), and set the visibility of the next/prev buttons
		 */
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				MediaItem item = (MediaItem) mGallery.getAdapter().getItem(position);

				if (item.getCaption() != null) {
					mCaption.setText(item.getCaption());
					mCaption.setVisibility(View.VISIBLE);
				} else {
					mCaption.setText("");
					mCaption.setVisibility(View.INVISIBLE);
				}

				// Prev shows only after the first item and next only before the last; with 5
				// items, position 0 hides prev and position 4 hides next, because 4 + 1 < 5 is
				// false.
				mPrev.setVisibility((position > 0) ? View.VISIBLE
						: View.INVISIBLE);
				mNext.setVisibility(((position + 1) < mGallery.getCount()) ? View.VISIBLE
						: View.INVISIBLE);
			}

			public void onNothingSelected(android.widget.AdapterView<?> parent) {
			}
		});
		
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Same visibility flip as toggleTools, so tapping the picture and calling that
				// method have the same effect.
				if( mTools.getVisibility() == View.INVISIBLE ) {
					mTools.setVisibility(View.VISIBLE);
				} else {
					mTools.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * The bounds check keeps the selection inside 0..count-1, and the true argument animates the
	 * move; showPrev mirrors this at the lower end.
	 */
	public void showNext(View view) {
		int pos = mGallery.getSelectedItemPosition() + 1;
		if (pos < mGallery.getCount()) {
			mGallery.setSelection(pos, true);
		}
	}

	public void showPrev(View view) {
		int pos = mGallery.getSelectedItemPosition() - 1;
		if (pos >= 0) {
			mGallery.setSelection(pos, true);
		}
	}

	public void toggleTools(View view) {
		if( mTools.getVisibility() == View.INVISIBLE ) {
			mTools.setVisibility(View.VISIBLE);
		} else {
			mTools.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Returns null when the query throws, since the SQLException is swallowed; the long id is
	 * narrowed to int for the DAO.
	 */
	private Listing getListing(long id) {
		Listing request = null;
		try { 
			request = getHelper().getListingDao().queryForId((int) id);
		} catch (SQLException e) {/* ignore exception */}
		
		return request;
	}
	
	public class ImageAdapter extends BaseAdapter
	{
		private Context mContext;
		private LoadingImageDownloader mImageDownloader;
		private List<MediaItem> mMediaItems;
		private LoadingImageView[] mImageViews;
		private int mBigSize;

		public ImageAdapter(Context c, Displayable displayable) {
			mContext = c;
			mMediaItems = displayable.getMediaList();
			BitmapDrawable nophoto = (BitmapDrawable)c.getResources().getDrawable(R.drawable.icon_nophoto);
			mImageDownloader = new LoadingImageDownloader(nophoto.getBitmap(), ConnectivityHelper.isLTENetworkActive(c));
			// Fixed pool of four views shared by all positions; getView picks a slot by position
			// modulo the pool length.
			mImageViews = new LoadingImageView[4];
			// Request images at the larger of the two screen dimensions
			
			if (getResources().getDisplayMetrics().widthPixels > 
				getResources().getDisplayMetrics().heightPixels) {
				mBigSize = getResources().getDisplayMetrics().widthPixels;
			} else {
				mBigSize = getResources().getDisplayMetrics().heightPixels;
			}
		}

		/**
		 * Called from onDestroy: for each pooled view it recycles the drawing cache, drops the
		 * bitmap, then requests a garbage collection.
		 */
		public void freeMemory()
		{
			if( mImageViews != null ) {
				LoadingImageView imgv;
				for( int i = 0; i < mImageViews.length; i++) {
					imgv = mImageViews[i];
					if( imgv != null ) {
						ImageView v = imgv.getImageView();
						if (v.getDrawingCache() != null) {
							v.getDrawingCache().recycle();
						}
						v.setImageBitmap(null);
					}
				}
				System.gc();
			}
		}
		
		public int getCount() {
			return mMediaItems.size();
		}

		public Object getItem(int position) {
			return mMediaItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// Position 5 maps to slot 1, the same slot used by positions 1 and 9; convertView is
			// not used, the pool replaces it.
			LoadingImageView imgv = mImageViews[position % mImageViews.length];
			if (imgv == null) {
				imgv = new LoadingImageView(mContext, android.R.attr.progressBarStyleInverse);
	            imgv.setLayoutParams(new android.widget.Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	            imgv.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	            mImageViews[position % mImageViews.length] = imgv;
	            // The URL asks for the image at the screen's longer side with ResizeMode.NONE.
	            mImageDownloader.download(mMediaItems.get(position).getMediaUrl(mBigSize, MediaItem.ResizeMode.NONE, false), imgv);
	            // The tag records which position the view currently holds, and the else branch
	            // compares against it.
	            imgv.setTag(position);  
			} else {
				int tagPos = (Integer)imgv.getTag();
				// A matching tag means the view already holds this image, so it is returned
				// without a new download. Otherwise the old bitmap is released before the slot is
				// reused for the new position.
				if( tagPos != position) {
					if (imgv.getDrawingCache() != null) {
						imgv.getDrawingCache().recycle();
					} 
					imgv.setImageBitmap(null);
					System.gc();
					mImageDownloader.download(mMediaItems.get(position).getMediaUrl(mBigSize, MediaItem.ResizeMode.NONE, false), imgv);
					imgv.setTag(position);
				}
			}
			return imgv;
		}
	}
	
	public ImageAdapter getAdapter() {
		return (ImageAdapter)mGallery.getAdapter();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		System.gc();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the pooled bitmaps after the activity is torn down; getAdapter casts the
		// gallery's adapter back to ImageAdapter.
		getAdapter().freeMemory();
	}
}
