/*
 * Sends usage analytics through the Google Analytics tracker singleton. startTracking picks
 * dry-run and debug mode from the app's debuggable flag, stores the resource Configuration and
 * starts the tracker. After that, every logPageView or report call first sets three custom
 * variables (device model, OS release, orientation) and then sends one page view or event. Events
 * go out as trackEvent(category, action, label, value) with a fixed category constant and the
 * caller's strings or empty ones. startTracking must run before any logging call, because the
 * custom variable step reads the stored Configuration.
 */
package com.alvolio.patchapp.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AnalyticsManager {

    /**
     * Set in startTracking and read by setTrackerCustomVars for the orientation variable. It stays
     * null until startTracking runs, so any logging call made earlier throws NullPointerException.
     */
    private Configuration configuration;

    /**
     * Account id handed to tracker.start as its first argument.
     */
    private static final String ANALYTICS_KEY = "UA-XXXXXXXX-X";

    // custom variable scopes
    private static final int CV_SCOPE_VISITOR   = 1;
    /**
     * Scope codes follow the Analytics custom variable convention of 1 visitor, 2 session and 3
     * page. setTrackerCustomVars uses visitor scope for the device facts and page scope for
     * orientation.
     */
    private static final int CV_SCOPE_SESSION   = 2;
    private static final int CV_SCOPE_PAGE      = 3;

    // custom variables
    private static final int CV_DEVICEMODEL_SLOT  = 1;
    /**
     * The three variables sit in slots 1, 2 and 3. Setting another variable into an occupied slot
     * would replace the one already there.
     */
    private static final String CV_DEVICEMODEL_NAME  = "Device";

    private static final int CV_OSVERSION_SLOT  = 2;
    private static final String CV_OSVERSION_NAME  = "OSVersion";

    private static final int CV_ORIENTATION_SLOT  = 3;
    private static final String CV_ORIENTATION_NAME  = "Orientation";

    // SERVICE EVENT CONSTANTS
    private static final String NETWORK_SUCCESS = "NetworkSuccess";
    /**
     * Each string constant in this class is sent as an event category, so changing a value splits
     * that event's reports between the old and new names.
     */
    private static final String NETWORK_FAILURE = "NetworkFailure";
    private static final String DIRECTORY_SEARCH = "DirectorySearch";

    private static final String CATEGORY_SYNC_SUCCESS = "CategorySyncSuccess";
    private static final String CATEGORY_SYNC_FAILURE = "CategorySyncFailure";

    private static final String DATABASE_CLEANUP_SUCCESS = "DatabaseCleanupSuccess";
    private static final String DATABASE_CLEANUP_FAILURE = "DatabaseCleanupFailure";

    // LISTING EVENT CONSTANTS
    private static final String VISIT_PLACE_WEB = "PlaceViewWWW";
    private static final String VIEW_PLACE_MAP = "PlaceMap";
    private static final String VIEW_PLACE_CALL = "PlaceCall";
    private static final String VIEW_PLACE_REVIEWS = "PlaceViewReviews";
    private static final String VIEW_PLACE_OWNERMSG = "PlaceViewOwnerMsg";
    /**
     * Used by reportListingFavoriteAdd. Its removal counterpart is FAVORITE_REMOVE in the favorite
     * group below.
     */
    private static final String VIEW_PLACE_ADD_FAVORITE = "FavoriteAdd";

    // FAVORITE EVENT RELATED
    private static final String FAVORITE_CALL = "FavoriteCall";
    private static final String FAVORITE_OPEN = "FavoriteOpen";
    private static final String FAVORITE_REMOVE = "FavoriteRemove";

    // OTHER EVENT CONSTANTS
    private static final String FEATURE_PLACES_CLICK = "FeaturePlacesClick";

    private static final String FIND_PATCH_BY_ZIP = "FindAPatchWithSearchZip";
    private static final String FIND_PATCH_BY_ALPHA = "FindAPatchWithSearchTown";
    /**
     * The zip and town searches send the typed text as the action with an empty label. The
     * zero-results event also sends the origin as the label.
     */
    private static final String FIND_PATCH_NO_RESULTS = "FindAPatchZeroResults";

    private static final String USER_LOGIN = "UserLogin";
    private static final String USER_LOGIN_FAILED = "UserLoginFailed";
    private static final String USER_LOGOUT = "UserLogout";

    private static final String POST_PLACE_RATING = "PlacePostRating";
    private static final String POST_PLACE_REVIEW = "PlacePostReview";
    private static final String POST_PLACE_PHOTO = "PlacePostPhoto";
    private static final String POST_PLACE_PHOTO_WITH_CAPTION = "PlacePostPictureCaption";

    private static final String TWEET_PLACE = "PlacePostTweet";
    private static final String EMAIL_PLACE = "PlacePostEmail";
    private static final String FACEBOOK_PLACE = "PlacePostFacebook";
    private static final String FACEBOOK_PLACE_FAILED = "PlacePostFacebookFailed";

    private static final String STARTED_LEAVING_FEEDBACK = "Feedback";

    private static final String PLACE_THUMBS_ARROWS = "PlaceThumbsArrows";
    private static final String PLACE_THUMBS_SWIPE = "PlaceThumbsSwipe";

    private static final String QUICK_ACTION_DISPLAYED = "QuickActionBar";

    /**
     * Process-wide singleton from getInstance, so every AnalyticsManager shares one tracker, and
     * stopTracking on any of them stops it for all.
     */
    private GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();

    public void startTracking(Context ctx) {
        // True for debuggable builds. Such builds run in dry-run mode, so hits are not actually
        // sent, and they use a dispatch period of 1 instead of 30.
        boolean development = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        tracker.setDryRun(development);
        tracker.setDebug(development);

        // Kept so setTrackerCustomVars can read the orientation later without needing a Context.
        configuration = ctx.getResources().getConfiguration();

        // The second argument is the dispatch period in seconds: 1 in development, 30 otherwise.
        // The application context is passed so the long-lived tracker does not hold on to ctx,
        // which may be an Activity.
        tracker.start(ANALYTICS_KEY, (development ? 1 : 30), ctx.getApplicationContext());
    }

    public void stopTracking() {
        tracker.stop();
    }

    public void logPageView(String page) {
        // Custom variables are set before every hit, so each page view and event carries the
        // device and orientation values current at that moment.
        this.setTrackerCustomVars();
        tracker.trackPageView(page);
    }

    public void reportNetworkActivitySuccess(String activityServiceName, String description, int additionalValue) {
        this.setTrackerCustomVars();
        // Event fields: the category is NetworkSuccess, the action is the service name, the label
        // is the description, and the value is the caller's number.
        tracker.trackEvent(NETWORK_SUCCESS, activityServiceName, description, additionalValue);
    }

    public void reportNetworkActivityFailure(String activityServiceName, String description, int additionalValue) {
        this.setTrackerCustomVars();
        tracker.trackEvent(NETWORK_FAILURE, activityServiceName, description, additionalValue);
    }

    public void reportSearchSuccess() {
        // no-op
    }

    public void reportSearchFailure() {
        // no-op
    }

    public void reportDirectorySearch(String activityServiceName, String searchString, int resultCount) {
        this.setTrackerCustomVars();
        // resultCount travels as the event value, so a search with no results still sends an
        // event, with value 0.
        tracker.trackEvent(DIRECTORY_SEARCH, activityServiceName, searchString, resultCount);
    }

    public void reportListingWebVisit(String permanentLink, String listingName) {
        this.setTrackerCustomVars();
        // Listing events send the listing's permanent link as the action and its name as the
        // label, with the value fixed at 0.
        tracker.trackEvent(VISIT_PLACE_WEB, permanentLink, listingName, 0);
    }

    public void reportListingViewMap(String permanentLink, String listingName) {
        this.setTrackerCustomVars();
        tracker.trackEvent(VIEW_PLACE_MAP, permanentLink, listingName, 0);
    }

    public void reportListingCall(String permanentLink, String listingName) {
        this.setTrackerCustomVars();
        tracker.trackEvent(VIEW_PLACE_CALL, permanentLink, listingName, 0);
    }

    public void reportListingViewReviews(String permanentLink, String listingName) {
        this.setTrackerCustomVars();
        tracker.trackEvent(VIEW_PLACE_REVIEWS, permanentLink, listingName, 0);
    }

    public void reportListingViewOwnerMsg(String permanentLink, String listingName) {
        this.setTrackerCustomVars();
        tracker.trackEvent(VIEW_PLACE_OWNERMSG, permanentLink, listingName, 0);
    }

    public void reportListingFavoriteAdd(String permanentLink, String listingName) {
        this.setTrackerCustomVars();
        tracker.trackEvent(VIEW_PLACE_ADD_FAVORITE, permanentLink, listingName, 0);
    }

    public void reportListingFavoriteRemove(String permanentLink, String listingName) {
        this.setTrackerCustomVars();
        tracker.trackEvent(FAVORITE_REMOVE, permanentLink, listingName, 0);
    }

    public void reportFavoriteCall(String permanentLink, String listingName) {
        this.setTrackerCustomVars();
        tracker.trackEvent(FAVORITE_CALL, permanentLink, listingName, 0);
    }

    public void reportFavoriteOpen(String permanentLink, String listingName) {
        this.setTrackerCustomVars();
        tracker.trackEvent(FAVORITE_OPEN, permanentLink, listingName, 0);
    }

    public void reportFindPatchByZip(String searchText) {
        this.setTrackerCustomVars();
        // The zip and town searches differ only in category. The label here is the empty string.
        tracker.trackEvent(FIND_PATCH_BY_ZIP, searchText, "", 0);
    }

    public void reportFindPatchByAlpha(String searchText) {
        this.setTrackerCustomVars();
        tracker.trackEvent(FIND_PATCH_BY_ALPHA, searchText, "", 0);
    }

    public void reportFindPatchWithZeroResults(String searchText, String originLatLng) {
        this.setTrackerCustomVars();
        // originLatLng is passed through unchanged as the label.
        tracker.trackEvent(FIND_PATCH_NO_RESULTS, searchText, originLatLng, 0);
    }

    public void reportLoginSuccess() {
        this.setTrackerCustomVars();
        // Login, logout and login-failure events carry no details: empty action, empty label and
        // value 0.
        tracker.trackEvent(USER_LOGIN, "", "", 0);
    }

    public void reportLogout() {
        this.setTrackerCustomVars();
        tracker.trackEvent(USER_LOGOUT, "", "", 0);
    }

    public void reportLoginFailure() {
        this.setTrackerCustomVars();
        tracker.trackEvent(USER_LOGIN_FAILED, "", "", 0);
    }

    public void reportFeaturePlacesClick(String permanentLink, String listingName) {
        this.setTrackerCustomVars();
        tracker.trackEvent(FEATURE_PLACES_CLICK, permanentLink, listingName, 0);
    }

    public void reportPostRating(String permanentLink, String listingName) {
        this.setTrackerCustomVars();
        tracker.trackEvent(POST_PLACE_RATING, permanentLink, listingName, 0);
    }

    public void reportPostReview(String permanentLink, String listingName) {
        this.setTrackerCustomVars();
        tracker.trackEvent(POST_PLACE_REVIEW, permanentLink, listingName, 0);
    }

    public void reportPostPicture(String permanentLink, String listingName) {
        this.setTrackerCustomVars();
        tracker.trackEvent(POST_PLACE_PHOTO, permanentLink, listingName, 0);
    }

    public void reportPostPictureWithCaption(String permanentLink, String listingName) {
        this.setTrackerCustomVars();
        tracker.trackEvent(POST_PLACE_PHOTO_WITH_CAPTION, permanentLink, listingName, 0);
    }

    public void reportShareTweet(String permanentLink, String listingName) {
        this.setTrackerCustomVars();
        tracker.trackEvent(TWEET_PLACE, permanentLink, listingName, 0);
    }

    public void reportShareEmail(String permanentLink, String listingName) {
        this.setTrackerCustomVars();
        tracker.trackEvent(EMAIL_PLACE, permanentLink, listingName, 0);
    }

    public void reportShareFacebook(String permanentLink, String listingName) {
        this.setTrackerCustomVars();
        tracker.trackEvent(FACEBOOK_PLACE, permanentLink, listingName, 0);
    }

    public void reportShareFacebookFailed(String permanentLink, String listingName) {
        this.setTrackerCustomVars();
        tracker.trackEvent(FACEBOOK_PLACE_FAILED, permanentLink, listingName, 0);
    }

    public void reportCategorySyncSuccess(String msg) {
        this.setTrackerCustomVars();
        // The message goes in the label and the action is left empty, the same layout as the
        // cleanup events.
        tracker.trackEvent(CATEGORY_SYNC_SUCCESS, "", msg, 0);
    }

    public void reportCategorySyncFailure(String msg) {
        this.setTrackerCustomVars();
        tracker.trackEvent(CATEGORY_SYNC_FAILURE, "", msg, 0);
    }

    public void reportDatabaseCleanupSuccess() {
        this.setTrackerCustomVars();
        tracker.trackEvent(DATABASE_CLEANUP_SUCCESS, "", "", 0);
    }

    public void reportDatabaseCleanupFailure(String msg) {
        this.setTrackerCustomVars();
        tracker.trackEvent(DATABASE_CLEANUP_FAILURE, "", msg, 0);
    }

    public void reportStartedLeavingFeedback() {
        this.setTrackerCustomVars();
        tracker.trackEvent(STARTED_LEAVING_FEEDBACK, "", "", 0);
    }

    public void reportQuickActionDisplayed() {
        this.setTrackerCustomVars();
        tracker.trackEvent(QUICK_ACTION_DISPLAYED, "", "", 0);
    }

    public void reportPlaceThumbsArrows() {
        this.setTrackerCustomVars();
        tracker.trackEvent(PLACE_THUMBS_ARROWS, "", "", 0);
    }

    public void reportPlaceThumbsSwipe() {
        this.setTrackerCustomVars();
        tracker.trackEvent(PLACE_THUMBS_SWIPE, "", "", 0);
    }

    /**
     * Sets three custom variables on the shared tracker, which attaches them to the next page view
     * or event; that is why each logging method calls this first. Any orientation other than
     * portrait, including square or undefined, is reported as "landscape".
     */
    private void setTrackerCustomVars() {
        // visitor: device model
        tracker.setCustomVar(CV_DEVICEMODEL_SLOT, CV_DEVICEMODEL_NAME, Build.MODEL, CV_SCOPE_VISITOR);
        // visitor: os version
        tracker.setCustomVar(CV_OSVERSION_SLOT, CV_OSVERSION_NAME, Build.VERSION.RELEASE, CV_SCOPE_VISITOR);
        // page: screen orientation
        tracker.setCustomVar(CV_ORIENTATION_SLOT, CV_ORIENTATION_NAME, (configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape"), CV_SCOPE_PAGE);
    }
}
