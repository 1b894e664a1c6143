/*
 * Binds a JSONArray of directory entries to list rows, filling each recycled row from one JSON
 * object and deciding, row by row, whether to start its thumbnail download at once. The adapter is
 * also meant to be the list's scroll listener. onScrollStateChanged records the scroll state that
 * getView and loadImages read. When scrolling stops and LOAD_ON_SCROLL_STOP is set, it calls
 * loadImages for the visible rows, and it passes every scroll event on to an optional second
 * listener. The Mode flags given to the constructor decide whether descriptions and featured
 * backgrounds are shown and whether thumbnails load even during scrolling.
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
import com.alvolio.patchapp.media.MediaItem;
import com.alvolio.patchapp.util.ConnectivityHelper;
import com.alvolio.patchapp.util.LoadingImageDownloader;
import com.alvolio.patchapp.view.LoadingImageView;

import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryListAdapter extends BaseAdapter implements
        AbsListView.OnScrollListener {

    private static final String LOG_TAG = "PatchApp-DirectoryListAdapter";

    /**
     * Flags combined in an EnumSet: LOAD_ALWAYS downloads thumbnails even while scrolling,
     * LOAD_ON_SCROLL_STOP loads the visible thumbnails once scrolling goes idle, SHOW_DESCRIPTION
     * shows the HTML "description", and SHOW_FEATURED highlights entries whose "featured" value is
     * present and not null.
     */
    public enum Mode {
        LOAD_ALWAYS,
        LOAD_ON_SCROLL_STOP,
        SHOW_DESCRIPTION,
        SHOW_FEATURED
    }
    private int mThumbSize;
    private JSONArray mJSONArray;
    private Context mContext;
    private LayoutInflater mInflater;
    private LoadingImageDownloader mImageDownloader;

    private OnScrollListener mAltOnScrollListener;
    /**
     * Starts at 0, which is OnScrollListener.SCROLL_STATE_IDLE, so before the first scroll event
     * getView starts every thumbnail download right away.
     */
    private int mScrollState;

    private EnumSet<Mode> mModeSet;

    /**
     * Background for rows that are not highlighted as featured; it stays 0 until
     * setDefaultBackgroundResource is called.
     */
    private int mDefaultBackgroundResource;


    public DirectoryListAdapter(Context context, JSONArray jsonArray, EnumSet<Mode> modeSet) {
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mJSONArray = jsonArray;
        mModeSet = modeSet;
        // The downloader gets the no-photo bitmap as its placeholder, plus whether LTE is active;
        // this adapter reads that LTE flag only here, at construction.
        mImageDownloader = new LoadingImageDownloader(
                ((BitmapDrawable) context.getResources().getDrawable(R.drawable.icon_nophoto)).getBitmap(),
                ConnectivityHelper.isLTENetworkActive(mContext));
        Resources r = mContext.getResources();
        // getDimension returns pixels as a float, and the cast drops the fraction.
        int px = (int) r.getDimension(R.dimen.directoryThumbSize);
        mThumbSize = px;
    }

    public void setJSONArray(JSONArray jsonArray) {
        mJSONArray = jsonArray;
    }

    public void setAltOnScrollListener(OnScrollListener l) {
        mAltOnScrollListener = l;
    }

    public void setDefaultBackgroundResource(int newResource) {
        mDefaultBackgroundResource = newResource;
    }

    @Override
    public int getCount() {
        // Needs a non-null array, because the length is read with no null check.
        return mJSONArray.length();
    }

    @Override
    public Object getItem(int position) {
        // Stays null when the position is out of range or the element is not a JSONObject; the
        // error is logged and null is returned, which getItemId checks for.
        JSONObject jsonObject = null;
        try {
            jsonObject = mJSONArray.getJSONObject(position);
        } catch (JSONException e) {
            PatchLogger.e(LOG_TAG, "Error getting item - " + e);
        }
        return jsonObject;
    }

    @Override
    public long getItemId(int position) {
        JSONObject o = (JSONObject)getItem(position);
        if(o != null) {
            try {
                // The entry's "external_id" becomes the row id, and 0 stands for a missing entry
                // or an id that cannot be read as a long.
                long external_id = o.getLong("external_id");
                return external_id;
            } catch (JSONException e) {
                PatchLogger.e(LOG_TAG, "Error getting item ID - " + e);
            }
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder viewHolder;
        // Inflates only when there is no recycled row, and keeps the found child views in the
        // view's tag so recycled rows skip findViewById.
        if (v == null) {
            v = mInflater.inflate(R.layout.directory_row, null);
            viewHolder = new ViewHolder();
            viewHolder.text = (TextView) v.findViewById(R.id.DirectoryRowTitle);
            viewHolder.categories = (TextView) v.findViewById(R.id.DirectoryRowCategories);
            viewHolder.address = (TextView) v.findViewById(R.id.DirectoryRowAddress);
            viewHolder.rating = (RatingBar) v.findViewById(R.id.DirectoryRowRating);
            viewHolder.ratingCount = (TextView) v.findViewById(R.id.DirectoryRowRatingCount);
            viewHolder.description = (TextView) v.findViewById(R.id.DirectoryRowDescription);
            viewHolder.loadingImage = (LoadingImageView) v.findViewById(R.id.directoryRowLoadingImage);
            viewHolder.loadingImage.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewHolder.image = viewHolder.loadingImage.getImageView();

            v.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder)v.getTag();
        }

        try {
            JSONObject jsonObject = mJSONArray.getJSONObject(position);
            // The bound position is stored so that loadImages can map a visible child back to its
            // JSON entry.
            viewHolder.position = position;
            viewHolder.text.setText(jsonObject.getString("name"));
            viewHolder.categories.setText(getCategoriesString(jsonObject));
            viewHolder.rating.setRating(getRating(jsonObject));
            // For example, ratings_count 12 shows "(12)". A missing count throws, which skips
            // every later step for this row.
            viewHolder.ratingCount.setText(String.format("(%d)", jsonObject.getInt("ratings_count")));
            viewHolder.address.setText(getAddress(jsonObject));
            if(mModeSet.contains(Mode.SHOW_DESCRIPTION)) {
                viewHolder.description.setText(Html.fromHtml(jsonObject.getString("description")));
                viewHolder.description.setVisibility(View.VISIBLE);
            }
            else {

                viewHolder.description.setVisibility(View.GONE);
            }

            // The highlight needs both the mode flag and a non-null "featured" value. In every
            // other case the default background is set, which clears a highlight left on a
            // recycled row.
            if(mModeSet.contains(Mode.SHOW_FEATURED) && !jsonObject.isNull("featured")) {
                v.setBackgroundResource(R.color.ListingBackground);
            }
            else {
                v.setBackgroundResource(mDefaultBackgroundResource);
            }
            boolean loaded = false;
            if(!jsonObject.isNull("thumbnail_file_id")) {
                String url = jsonObject.getString("thumbnail_url");
                // The download starts now when the list is idle, when the url is already cached,
                // or when LOAD_ALWAYS is set. Otherwise the thumbnail waits for loadImages when
                // scrolling stops. Presence is tested on "thumbnail_file_id", but the url is read
                // from "thumbnail_url".
                if(mScrollState == OnScrollListener.SCROLL_STATE_IDLE ||
                        mImageDownloader.isInCache(url) ||
                        mModeSet.contains(Mode.LOAD_ALWAYS)) {
                    loaded = true;
                    mImageDownloader.download(url, viewHolder.loadingImage);
                }
            }
            // These placeholder calls run after any download request. showImage is called only
            // when no download was started for this row.
            viewHolder.loadingImage.setImageResource(R.drawable.icon_nophoto);
            if(!loaded) viewHolder.loadingImage.showImage();
            viewHolder.image.setImageResource(R.drawable.icon_nophoto);
        } catch (Exception e) {
            // Any exception, such as a missing "name", is logged and the row is returned only
            // partly filled.
            PatchLogger.e(LOG_TAG, "Error getting View - ", e);
        }

        return v;
    }

    /**
     * Holds a row's child views and the position it was last bound to; image is the ImageView
     * inside loadingImage.
     */
    private static class ViewHolder {
        public TextView text;
        public TextView categories;
        public TextView address;
        public RatingBar rating;
        public TextView ratingCount;
        public TextView description;
        public LoadingImageView loadingImage;
        public ImageView image;
        public int position;
    }

    private float getRating(JSONObject o) {
        // "ratings_average" is read through getString and then parsed, so both a number and a
        // numeric string work. An absent, null or unparsable value gives 0.
        float rating = 0;
        try {
            if(!o.isNull("ratings_average"))
                rating = Float.parseFloat(o.getString("ratings_average"));
        } catch (Exception e) {
            PatchLogger.e(LOG_TAG, "Error getting rating - " + e);
        }
        return rating;
    }

    /**
     * Builds "street, city, state zip", and a missing zip leaves a trailing space after the state.
     * A part that is absent or holds JSON null is left out.
     */
    private String getAddress(JSONObject o) {
        StringBuffer sb = new StringBuffer();
        try {
            if(!o.isNull("address")) {
                JSONObject address = o.getJSONObject("address");
                if(!address.isNull("street")) {
                    sb.append(address.optString("street"));
                    sb.append(", ");
                }
                if(!address.isNull("city")) {
                    sb.append(address.opt("city"));
                    sb.append(", ");
                }
                if(!address.isNull("state")) {
                    sb.append(address.opt("state"));
                    sb.append(" ");
                }
                if(!address.isNull("zip"))
                    sb.append(address.opt("zip"));
            }

        } catch (JSONException e) {
            // On a JSON error, whatever text was appended before it is returned.
            PatchLogger.e(LOG_TAG, "Error getting address - " + e);
        }
        return sb.toString();
    }

    private String getThumbUrl(String id) {
        return MediaItem.getMediaUrl(mThumbSize, mThumbSize, MediaItem.ResizeMode.BIGGER, id, false);
    }


    private String getCategoriesString(JSONObject entry) {
        StringBuffer ret = new StringBuffer("");
        String result = "";
        try {
            JSONArray categories = entry.getJSONArray("categories");
            // Joins category names with ", " and then upper-cases them, so
            // [{"name":"Food"},{"name":"Bars"}] gives "FOOD, BARS". A missing array gives "", and
            // a bad second element gives "FOOD, ".
            for(int i = 0; i < categories.length(); i++) {
                ret.append(categories.getJSONObject(i).getString("name"));
                if(i + 1 < categories.length())
                    ret.append(", ");
            }
        } catch (Exception e) {
            PatchLogger.e(LOG_TAG, "Error getting categories - " + e);
        }
        result = ret.toString();

        return result.toUpperCase();
    }

    /**
     * Walks only the child rows attached right now, uses each row's ViewHolder tag to find its
     * bound position, and downloads only while the stored state is idle. Only JSONException is
     * caught inside the loop.
     */
    public void loadImages(AbsListView view) {
        for(int i = 0; i < view.getChildCount(); i++) {
            try{
                View v = view.getChildAt(i);
                if(v != null) {
                    // get the view's JSON object
                    ViewHolder viewHolder = (ViewHolder)v.getTag();
                    JSONObject jsonObject = (JSONObject) getItem(viewHolder.position);
                    if(!jsonObject.isNull("thumbnail_file_id") &&
                            mScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                        mImageDownloader.download(jsonObject.getString("thumbnail_url"), ((ViewHolder)v.getTag()).loadingImage);
                    }

                }
            } catch (JSONException e) {
                PatchLogger.e(LOG_TAG, "Error Loading Image - " + e);
            }
        }
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Scroll positions are only forwarded; the adapter itself acts on state changes alone.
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
