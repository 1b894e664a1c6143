package com.alvolio.patchapp.media;

import com.j256.ormlite.field.DatabaseField;
import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.displayable.Displayable;
import com.alvolio.patchapp.util.SettingsManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MediaItem class represents data for different media url's to access different size images from the server
 */
public class MediaItem {

    public static final String LOG_TAG = "PatchApp-Media";

    private final static String KEY_EXTERNAL_ID = "external_id";
    private final static String KEY_CAPTION = "caption";
    private final static String KEY_MEDIA_URL = "media_url";
    private final static String KEY_THUMB_URL = "thumb_url";
    private final static String KEY_MEDIA_TYPE = "media_type";
    private final static String KEY_VIDEO = "Video";
    private final static String KEY_PDF = "Pdf";
    private static String MEDIA_SERVER_URL = null;
    private static String MEDIA_SERVER_QA_URL = null;
    private final static String KEY_IS_FEATURED = "is_featured";

    public final static String FIELD_URL = "url";
    public final static String ARTICLE_ID_FIELD_NAME = "article_id";
    public final static String EVENT_ID_FIELD_NAME = "event_id";
    public final static String TWEET_ID_FIELD_NAME = "tweet_id";
    public final static String IS_FEATURED_FIELD_NAME = "is_featured";
    public final static String LISTING_ID_FIELD_NAME = "listing_id";
    public final static String DISPLAYABLE_ID_FIELD_NAME = "displayable_id";

    public boolean image_broken;
    public boolean thumb_image_broken;

    /**
     * Primary key; UpdateMediaTask looks up existing rows by this value before creating one.
     */
    @DatabaseField(id = true)
    private int ExternalId;

    @DatabaseField(columnName = LISTING_ID_FIELD_NAME, foreign = true)
    private Listing listing;

    // the caption for the image (may be missing)
    @DatabaseField
    private String caption;

    // the url of the thumbnail image
    @DatabaseField
    private String thumb_url;

    // the normal sized image
    @DatabaseField
    private String media_url;

    // whether this mediaitem is featured
    @DatabaseField
    private boolean is_featured;

    // a unique source string for the MediaItem
    @DatabaseField
    private String mediaSrcId;

    @DatabaseField
    private String type;

    /**
     * No-argument constructor used by ORMLite when it builds objects from database rows.
     */
    MediaItem() {
        image_broken = false;
    };


    public MediaItem(int ExternalId, Listing listing) {
        this.ExternalId = ExternalId;
        this.listing = listing;
    }

    /**
     * Each text is a percent-encoded character ("%5E" is '^', "%3E" is '>'). It is passed as a
     * format argument, not as the format string, so its percent sign is not read as a specifier.
     */
    public static enum ResizeMode {
        BIGGER("%5E"),
        NONE(""),
        SMALLER("%3E");

        private String text;
        ResizeMode(String text) {
            setText(text);
        }
        public void setText(String text) {
            this.text = text;
        }
        public String getText() {
            return text;
        }
    }

    /**
     * Creates a MediaItem from a JSONObject
     * @param mediaItemJSON JSONObject representing required elements to initialize the MediaItem
     * @param displayable the displayable the MediaItem belongs to; only Listings are supported
     * @return MediaItem with set attributes, or null if it could not be created
     */
    public static MediaItem fromJSON(JSONObject mediaItemJSON, Displayable displayable) {

        // Returns null for a null object, for a displayable that is not a Listing, or when
        // external_id is missing or not an integer.
        MediaItem mediaItem = null;
        if(mediaItemJSON != null) {
            try {
                if (displayable instanceof Listing) {
                    mediaItem = new MediaItem(mediaItemJSON.getInt(KEY_EXTERNAL_ID), (Listing) displayable);
                } else {
                    PatchLogger.e(LOG_TAG, "MediaItem:fromJSON - Unknown displayable sub-class");
                }

                if (mediaItem != null) {
                    mediaItem.ExternalId = mediaItemJSON.getInt(KEY_EXTERNAL_ID);

                    // The caption stays null when the key is missing or holds JSON null.
                    if(!mediaItemJSON.isNull(KEY_CAPTION)) {
                        mediaItem.setCaption(mediaItemJSON.getString(KEY_CAPTION));
                    }

                    // optString gives an empty string for a missing key, so the urls and type are
                    // never null after this. optBoolean defaults to false.
                    mediaItem.setMedia_url(mediaItemJSON.optString(KEY_MEDIA_URL));
                    mediaItem.setThumb_url(mediaItemJSON.optString(KEY_THUMB_URL));
                    mediaItem.setIs_featured(mediaItemJSON.optBoolean(KEY_IS_FEATURED));
                    // This must come after setThumb_url, because the source id is taken from the
                    // thumbnail url.
                    mediaItem.setMediaSrcIdFromUrl(mediaItem.getThumb_url());
                    mediaItem.setType(mediaItemJSON.optString(KEY_MEDIA_TYPE));
                }
            } catch (JSONException e) {
                PatchLogger.e(LOG_TAG, String.format("MediaItem:fromJSON - JSONException '%s'", e.getLocalizedMessage()));
                mediaItem = null;
            }
        }
        return mediaItem;
    }

    @Override
    public String toString() {
        return String.format("Id: %d - '%s' %s", getExternalId(), getCaption(), getThumb_url());
    }

    public int getExternalId() {
        return ExternalId;
    }

    public String getMedia_url() {
        return media_url;
    }

    public void setMedia_url(String media_url) {
        this.media_url = media_url;
    }

    public String getThumb_url() {
        return thumb_url;
    }

    public void setThumb_url(String thumb_url) {
        this.thumb_url = thumb_url;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setMediaSrcId(String source) {
        this.mediaSrcId = source;
    }

    public String getMediaSrcId() {
        return mediaSrcId;
    }

    public boolean isIs_featured() {
        return is_featured;
    }

    public void setIs_featured(boolean is_featured) {
        this.is_featured = is_featured;
    }

    // Generate a source identifier from the part of the url after the last "/"
    private void setMediaSrcIdFromUrl(String url) {
        // For example, "img/123.jpg" gives "123.jpg". With no slash, lastIndexOf returns -1 and
        // the whole url is kept.
        int lastSlashIndex = url.lastIndexOf("/");
        this.mediaSrcId = url.substring(lastSlashIndex+1);
    }

    /**
     * Returns the thumbnail url; the size arguments are ignored
     * @param maxSize maxSize of the image to be used
     * @param mode ResizeMode mode of the image to be used
     * @param use_density should the maxSize be effected by screen density?
     * @return String url ready to be used with an ImageLoader
     */
    public String getMediaUrl(int maxSize, ResizeMode mode, boolean use_density) {
        return getThumb_url();
    }

    /**
     * Returns the thumbnail url; the size arguments are ignored
     * @param minWidth minWidth of the image to be used
     * @param minHeight minHeight of the image to be used
     * @param mode ResizeMode mode of the image to be used
     * @param use_density should the min sizes be effected by screen density?
     * @return String url ready to be used with an ImageLoader
     */
    public String getMediaUrl(int minWidth, int minHeight, ResizeMode mode, boolean use_density) {
        return getThumb_url();
    }

    /**
     * Takes in properties and returns a formatted url string with the properties embedded into a url format
     * @param minWidth minWidth of the image to be used
     * @param minHeight minHeight of the image to be used
     * @param mode ResizeMode mode of the image to be used
     * @param imageId String id for the image to be used
     * @param use_density should the min sizes be effected by screen density?
     * @return String url ready to be used with an ImageLoader
     */
    public static String getMediaUrl(int minWidth, int minHeight, ResizeMode mode, String imageId, boolean use_density) {

        StringBuffer sb = new StringBuffer();
        // The size segment is "<width>x<height>", and a side is left out when it is not positive:
        // 100 and 0 give "100x", while 0 and 0 give "x". The product is truncated only after
        // multiplying, so 100 at density 1.5 becomes 150.
        if(minWidth > 0) {
            sb.append(use_density ? (int)(minWidth * SettingsManager.DisplayMetrics.density) : minWidth);
        }
        sb.append("x");
        if(minHeight > 0) {
            sb.append(use_density ? (int)(minHeight * SettingsManager.DisplayMetrics.density) : minHeight);
        }

        // Both base urls are read once and cached in static fields. Later changes to the settings
        // are not picked up while the fields are non-null.
        if(MEDIA_SERVER_URL == null) {
            MEDIA_SERVER_URL = SettingsManager.getMediaURLBase();
        }

        if(MEDIA_SERVER_QA_URL == null) {
            MEDIA_SERVER_QA_URL = SettingsManager.getMediaURLQABase();
        }

        // MEDIA_SERVER_URL is used as the format string and takes three arguments in order: size,
        // resize text and image id.
        return String.format(MEDIA_SERVER_URL, sb.toString(), mode.getText(), imageId);
    }

    /**
     * Takes in properties and returns a formatted url string with the properties embedded into a url format
     * @param minWidth minWidth of the image to be used
     * @param minHeight minHeight of the image to be used
     * @param mode ResizeMode mode of the image to be used
     * @param use_density should the min sizes be effected by screen density?
     * @return String url ready to be used with an ImageLoader
     */
    public String getLargeMediaUrl(int minWidth, int minHeight, ResizeMode mode, boolean use_density) {

        StringBuilder sb = new StringBuilder();

        float multiplier = 1;
        // The product is truncated after multiplying, so a density of 1.5 turns a width of 100
        // into 150, as the static getMediaUrl does.
        if(use_density) multiplier = SettingsManager.DisplayMetrics.density;

        if(minWidth > 0) {
            sb.append((int)(minWidth*multiplier));
        }
        sb.append("x");
        if(minHeight > 0) {
            sb.append((int)(minHeight*multiplier));
        }

        if(MEDIA_SERVER_URL == null) {
            MEDIA_SERVER_URL = SettingsManager.getMediaURLBase();
        }

        if(MEDIA_SERVER_QA_URL == null) {
            MEDIA_SERVER_QA_URL = SettingsManager.getMediaURLQABase();
        }

        // media hosted on the staging server is formatted against the QA base url
        String stagingMediaServer = "hss-int";
        // The full media url, not just its last segment, becomes the third format argument.
        if(getMedia_url().contains(stagingMediaServer)) {
            return String.format(MEDIA_SERVER_QA_URL, sb.toString(), mode.getText(), getMedia_url());
        } else {
            return String.format(MEDIA_SERVER_URL, sb.toString(), mode.getText(), getMedia_url());
        }
    }

    /**
     * Returns a String of the substring of the full media_url by finding the last index of "/" and taking the substring after it
     * @return The source string for this media item
     */
    public String getLargeMediaSrc() {
            // For example, "img/123.jpg" gives "123.jpg". A url without "/" is returned whole.
            return getMedia_url().substring(getMedia_url().lastIndexOf("/")+1);
    }


    public String getType() {
        return type;
    }


    public void setType(String type) {
        this.type = type;
    }

    /**
     * Is this mediaItem a video?
     * @return true if so
     */
    public boolean isVideo() {
        // This is a case-sensitive match against "Video"; a null type gives false.
        return KEY_VIDEO.equals(getType());
    }

    /**
     * Is this mediaItem a pdf?
     * @return true if so
     */
    public boolean isPdf() {
        // This is a case-sensitive match against "Pdf"; a null type gives false.
        return KEY_PDF.equals(getType());
    }

}
