/*
 * Binds a List of Listing objects to the same directory row layout, with the same scroll-driven
 * thumbnail loading as DirectoryListAdapter. It adds a distance line and cancels a row's pending
 * thumbnail download when a recycled row is bound to a listing with a different title.
 * onScrollStateChanged stores the scroll state that getView and loadImages read, runs loadImages
 * when scrolling stops with LOAD_ON_SCROLL_STOP set, and forwards events to an optional second
 * listener. A null list is treated as empty by getCount and getItem.
 */
package com.alvolio.patchapp.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.R;
import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.media.MediaItem;
import com.alvolio.patchapp.util.ConnectivityHelper;
import com.alvolio.patchapp.util.LoadingImageDownloader;
import com.alvolio.patchapp.view.LoadingImageView;

import java.text.DecimalFormat;
import java.util.EnumSet;
import java.util.List;

public class ListingAdapter extends BaseAdapter implements
        AbsListView.OnScrollListener {

    private static final String LOG_TAG = "PatchApp-ListingAdapter";
    /**
     * Flags combined in an EnumSet; the LOAD_ALWAYS, LOAD_ON_SCROLL_STOP and SHOW_DESCRIPTION
     * flags act as in DirectoryListAdapter.
     */
    public enum Mode {
        LOAD_ALWAYS,
        LOAD_ON_SCROLL_STOP,
        SHOW_DESCRIPTION,
        SHOW_FEATURED
    }
    private int mThumbSize;
    private List<Listing> mListings;
    private Context mContext;
    private LayoutInflater mInflater;
    private LoadingImageDownloader mImageDownloader;

    private OnScrollListener mAltOnScrollListener;
    /**
     * Idle at first, so rows bound before any scroll event start their downloads at once.
     */
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

    private EnumSet<Mode> mModeSet;
    /**
     * Gives at most two decimals with no trailing zeros, so 3.456 becomes "3.46 Miles" and 2.0
     * becomes "2 Miles".
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("#.##");



    public ListingAdapter(Context context, List<Listing> listings, EnumSet<Mode> modeSet) {
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListings = listings;
        mModeSet = modeSet;
        // Placeholder bitmap and LTE flag, read once here, as in DirectoryListAdapter.
        mImageDownloader = new LoadingImageDownloader(
                ((BitmapDrawable) context.getResources().getDrawable(R.drawable.icon_nophoto)).getBitmap(),
                ConnectivityHelper.isLTENetworkActive(mContext));
        Resources r = mContext.getResources();
        int px = (int) r.getDimension(R.dimen.directoryThumbSize);
        mThumbSize = px;
    }

    public void setListings(List<Listing> listings) {
        mListings = listings;
    }
    public void setAltOnScrollListener(OnScrollListener l) {
        mAltOnScrollListener = l;
    }

    @Override
    public int getCount() {
        return mListings == null ? 0 : mListings.size();
    }

    @Override
    public Object getItem(int position) {
        Listing listing = null;
        try {
            // Any exception, such as an out-of-range position or a null list, leaves null as the
            // result.
            listing = mListings.get(position);
        } catch (Exception e) {
            // do nothing
        }
        return listing;
    }

    @Override
    public long getItemId(int position) {
        Listing o = (Listing)getItem(position);
        // A missing listing gives id 0.
        return o != null ? o.getExternalId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Read outside the try block, so a bad position throws to the caller instead of being
        // logged.
        Listing listing = mListings.get(position);
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.directory_row, null);
            viewHolder = new ViewHolder();
            viewHolder.text = (TextView) convertView.findViewById(R.id.DirectoryRowTitle);
            viewHolder.categories = (TextView) convertView.findViewById(R.id.DirectoryRowCategories);
            viewHolder.address = (TextView) convertView.findViewById(R.id.DirectoryRowAddress);
            viewHolder.rating = (RatingBar) convertView.findViewById(R.id.DirectoryRowRating);
            viewHolder.ratingCount = (TextView) convertView.findViewById(R.id.DirectoryRowRatingCount);
            viewHolder.description = (TextView) convertView.findViewById(R.id.DirectoryRowDescription);
            viewHolder.distance = (TextView) convertView.findViewById(R.id.DirectoryRowDistance);
            viewHolder.loadingImage = (LoadingImageView) convertView.findViewById(R.id.directoryRowLoadingImage);
            viewHolder.loadingImage.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The placeholder is set once at inflation; recycled rows keep their current image
            // until the steps below change it.
            viewHolder.loadingImage.getImageView().setImageResource(R.drawable.icon_nophoto);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        try {
            viewHolder.position = position;
            // If this is a different listing, cancel the pending download
            if (viewHolder.text != null && !viewHolder.text.getText().equals(listing.getTitle())) {
                LoadingImageDownloader.cancelPotentialDownload(null, viewHolder.loadingImage);
            }

            viewHolder.text.setText(listing.getTitle());
            // getCategories is upper-cased here, just as DirectoryListAdapter upper-cases its
            // joined names.
            viewHolder.categories.setText(listing.getCategories().toUpperCase());
            viewHolder.rating.setRating(listing.getRating());
            viewHolder.ratingCount.setText(String.format("(%d)", listing.getNumRatings()));
            viewHolder.address.setText(listing.getAddress());
            if(mModeSet.contains(Mode.SHOW_DESCRIPTION)) {
                viewHolder.description.setText(Html.fromHtml(listing.getDescription()));
                viewHolder.description.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.description.setVisibility(View.GONE);
            }
            // A null distance hides the line, so a recycled row never shows an earlier listing's
            // distance.
            if (listing.getDistance() != null) {
                viewHolder.distance.setText(String.format("%s Miles", mDecimalFormat.format(listing.getDistance())));
                viewHolder.distance.setVisibility(View.VISIBLE);
            } else {
                viewHolder.distance.setVisibility(View.GONE);
            }

            boolean loaded = false;
            if(listing.getThumbnail_file_url() != null) {
                String url = listing.getThumbnail_file_url();
                // Same rule as DirectoryListAdapter: idle, already cached, or LOAD_ALWAYS.
                if(mScrollState == OnScrollListener.SCROLL_STATE_IDLE ||
                        mImageDownloader.isInCache(url) ||
                        mModeSet.contains(Mode.LOAD_ALWAYS)) {
                    loaded = true;
                    mImageDownloader.download(url, viewHolder.loadingImage);
                }
            }
            // Unlike DirectoryListAdapter, the placeholder is reset only when no download was
            // started.
            if(!loaded) {
                viewHolder.loadingImage.showImage();
                viewHolder.loadingImage.getImageView().setImageResource(R.drawable.icon_nophoto);
            }

        } catch (Exception e) {
            // Logged, and the row is returned with whatever fields were set before the failure.
            PatchLogger.e(LOG_TAG, "Error getting View - " + e);
        }

        return convertView;
    }

    /**
     * Holds a row's child views, the loading image and the position it was last bound to.
     */
    private static class ViewHolder {
        public TextView text;
        public TextView categories;
        public TextView address;
        public RatingBar rating;
        public TextView ratingCount;
        public TextView description;
        public TextView distance;
        public LoadingImageView loadingImage;
        public int position;
    }

    private String getThumbUrl(String id) {
        return MediaItem.getMediaUrl(mThumbSize, mThumbSize, MediaItem.ResizeMode.BIGGER, id, false);
    }

    public void loadImages(AbsListView view) {
        for(int i = 0; i < view.getChildCount(); i++) {
            View v = view.getChildAt(i);
            // Children that are TextView instances are skipped, so only the other children are
            // treated as carrying a ViewHolder tag.
            if(v != null && !(v instanceof TextView)) {
                // get the view's listing object
                ViewHolder viewHolder = (ViewHolder)v.getTag();
                Listing listing = (Listing) getItem(viewHolder.position);
                // getItem can return null, so the listing is checked before its thumbnail url is
                // read.
                if(listing != null &&
                        listing.getThumbnail_file_url() != null &&
                        mScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    mImageDownloader.download(listing.getThumbnail_file_url(), ((ViewHolder)v.getTag()).loadingImage);
                }
            }

        }
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if(mAltOnScrollListener != null) {
            mAltOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The state is stored before loadImages runs, because loadImages downloads only when it
        // reads idle.
        mScrollState = scrollState;
        if(mScrollState == OnScrollListener.SCROLL_STATE_IDLE &&
                mModeSet.contains(Mode.LOAD_ON_SCROLL_STOP)) {
            loadImages(view);
        }
        if(mAltOnScrollListener != null) {
            mAltOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }
}
