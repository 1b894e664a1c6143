/*
 * Models a directory listing that ORMLite stores and that screens render as HTML. The static
 * fromJSON methods turn API JSON into a Listing with flat text fields, a joined address line, a
 * thumbnail URL and a joined category string. Custom fields and reviews live in ORMLite foreign
 * collections; custom fields are filled by updateCustomFields after the listing has been stored.
 * The HTML and map helpers build their output from these fields.
 */
package com.alvolio.patchapp.directory;

import android.text.TextUtils;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.displayable.Displayable;
import com.alvolio.patchapp.util.SettingsManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Listing extends Displayable {
	@DatabaseField(canBeNull = true)
	private String url;
	@DatabaseField(canBeNull = true)
	private String phone;
	@DatabaseField(canBeNull = true)
	private String address1;
	@DatabaseField(canBeNull = true)
	private String address2;
	@DatabaseField(canBeNull = true)
	private String accessible;
	@DatabaseField(canBeNull = true)
	private String accessDetails;
	@DatabaseField(canBeNull = true)
	private String hours;
	@DatabaseField(canBeNull = true)
	private String contactEmail;
	@DatabaseField(canBeNull = true)
	private String contactName;
	@DatabaseField(canBeNull = true)
	private String ownerMessage;
	@DatabaseField(canBeNull = true)
	private String fax;
	@DatabaseField(canBeNull = true)
	private Double longitude;
	@DatabaseField(canBeNull = true)
	private Double latitude;
	@DatabaseField(canBeNull = true)
	private String thumbnail_file_id;
	@DatabaseField(canBeNull = true)
	private float rating;
	@DatabaseField(canBeNull = true)
	private int numRatings;
	@DatabaseField(canBeNull = true)
	private String thumbnail_file_url;

	@DatabaseField(canBeNull = true)
	private String origin;

	@ForeignCollectionField()
	private ForeignCollection<CustomField> customFields;

	@ForeignCollectionField()
	private ForeignCollection<Review> reviews;
	/**
	 * distance and thumbnail_image_broken have no DatabaseField, so they exist only in memory and
	 * are not restored when a listing is reloaded.
	 */
	private Double distance;
	public boolean thumbnail_image_broken;
	
	/**
	 * useGetSet makes ORMLite go through setCreationTimestamp when it loads a row. A freshly built
	 * object still holds 0 at that point, so the stored value is accepted.
	 */
	@DatabaseField(canBeNull = false, useGetSet = true)
	private long creationTimestamp;

	/**
	 * Each element is parsed on its own. A non-object element is logged and skipped, while an
	 * object that fromJSON rejects is still added, as null.
	 */
	static public List<Listing> fromJSONArray (JSONArray listings){
		List<Listing> ret = new ArrayList<Listing>();
		for(int i=0 ; i<listings.length(); i++){
			try {
				JSONObject listing = listings.getJSONObject(i);
				Listing newList = fromJSON(listing);
				ret.add(newList);
			} catch (JSONException e) {
				PatchLogger.e("PatchApp-Displayable", "Error creating Listing object from JSON -" + e.getMessage());
				continue;
			}
		}
		return ret;
	}

	/**
	 * Returns null for null input or when any required read fails. external_id and name must be
	 * present, and every entry of categories must be an object with a name; all other fields are
	 * optional.
	 */
	static public Listing fromJSON (JSONObject listingJSON){
		Listing listing = null;
		if (listingJSON == null) {
			return listing;
		}

		try {
			listing = new Listing(listingJSON.getInt("external_id"));
			listing.setTitle(listingJSON.getString("name"));
			listing.setCreationTimestamp(System.currentTimeMillis());
			listing.setDescription(getStringFromJson(listingJSON, "description"));
			listing.setPermanentLink(getStringFromJson(listingJSON, "permanent_link"));
			JSONObject address = listingJSON.optJSONObject("address");
			if(address != null){
				// address1 takes the street, and address2 joins city, state and zip. City Town,
				// state ST and zip 12345 give "Town, ST 12345"; a state alone gives "ST ".
				if(address.opt("street") != null){
					listing.setAddress1(address.optString("street"));
				}
				StringBuffer sb = new StringBuffer();
				if(address.opt("city") != null){
					sb.append(address.opt("city"));
					sb.append(", ");
				}
				if(address.opt("state") != null){
					sb.append(address.opt("state"));
					sb.append(" ");
				}
				if(address.opt("zip") != null){
					sb.append(address.opt("zip"));
				}
				listing.setAddress2(sb.toString());
				// The coordinates become NaN rather than null when lat or lng is missing, because
				// optDouble falls back to NaN.
				listing.setLatitude(address.optDouble("lat"));
				listing.setLongitude(address.optDouble("lng"));
			}

			listing.setPhone(getStringFromJson(listingJSON, "phone"));
			listing.setAccessDetails(getStringFromJson(listingJSON,"access_details"));
			listing.setAccessible(getStringFromJson(listingJSON,"accessible"));
			listing.setHours(getStringFromJson(listingJSON,"hours"));
			listing.setContactEmail(getStringFromJson(listingJSON,"contact_email"));
			listing.setContactName(getStringFromJson(listingJSON,"contact_name"));
			listing.setOwnerMessage(getStringFromJson(listingJSON,"owner_message"));
			listing.setFax(getStringFromJson(listingJSON,"fax"));
			listing.setUrl(getStringFromJson(listingJSON,"url"));
			
			// When the JSON has no thumbnail_url but does have a file id, the URL is built from a
			// fixed CDN prefix ending in that id. When both are missing, the URL stays null.
			String thumb_id = getStringFromJson(listingJSON, "thumbnail_file_id");
			listing.setThumbnail_file_id(thumb_id);
			String thumb_url = getStringFromJson(listingJSON,"thumbnail_url");
			if(thumb_url == null && thumb_id != null){
				thumb_url = "http://cdn.example/dims-shared/dims3/APP/thumbnail/200x150/crop/150x150+25+0/http://storage.example/hss/storage/app/" + thumb_id;
			}
			listing.setThumbnail_file_url(thumb_url);

			//check if listing has rating value and number of ratings
			if (!listingJSON.isNull("ratings_average")) {
				// isNull is true for a missing key as well as for JSON null, so rating and
				// numRatings keep 0 when the server omits them.
				listing.setRating((float)listingJSON.getDouble("ratings_average"));
			}
			if (!listingJSON.isNull("ratings_count")) {
				listing.setNumRatings(listingJSON.getInt("ratings_count"));
			}

			JSONArray catsArray = listingJSON.optJSONArray("categories");
			// Names are joined with ", " and no trailing separator, so A, B, C give "A, B, C". A
			// missing or empty array leaves categories unset.
			if((catsArray != null) && (catsArray.length() > 0)) {
				String strCategories = "";
				for (int kk = 0; kk < catsArray.length(); kk++) {
					strCategories += catsArray.getJSONObject(kk).getString("name") + (kk != (catsArray.length() - 1) ? ", " : "");
				}
				listing.setCategories(strCategories);
			}
		} catch (JSONException e) {
			PatchLogger.e("PatchApp-Displayable", String.format("Listing:fromJSON - JSONException '%s'", e.getLocalizedMessage()));
			return null;
		}
		return listing;
	}

	/**
	 * The favourite flag and origin are applied only when parsing succeeds; a null result is
	 * passed through unchanged.
	 */
	static public Listing fromJSON (JSONObject listingJSON, boolean favouriteBit, String origin){
		Listing l = fromJSON(listingJSON);
		if(l != null){
			l.setFavourite(favouriteBit);
			l.setOrigin(origin);
		}
		return l;
	}

	/**
	 * Gives null for a missing key or a JSON null. Otherwise optString converts the value to text,
	 * so the number 5 becomes "5".
	 */
	private static String getStringFromJson(JSONObject json,
			String valueFieldName) {
		if (json.isNull(valueFieldName)) {
			return null;
		}
		String value = json.optString(valueFieldName);
		return value;
	}

	public Listing() {
		// for ormlite
	}

	public Listing(int externalId){
		this.externalId=externalId;
	}

	/**
	 * Each custom_fields entry becomes a CustomField bound to this listing and is added unless
	 * contains, which relies on CustomField equality, already finds it. A bad entry is skipped and
	 * the remaining entries are still processed. Adding to an ORMLite foreign collection writes
	 * the row, so getCustomFields must not be null here.
	 */
	public void updateCustomFields(final JSONObject listingJSON){
		JSONArray customFieldsJson = listingJSON.optJSONArray("custom_fields");
		if(customFieldsJson != null){
			for(int j=0; j<customFieldsJson.length(); j++){
				try {
					CustomField newCf = new CustomField(customFieldsJson.getJSONObject(j));
					newCf.setListing(this);
					if (!this.getCustomFields().contains(newCf)) {
						this.getCustomFields().add(newCf);
					}
				}
				catch (Exception e) {
					// Do nothing
				}
			}
		}
	}

	/**
	 * Puts the description into the page as it is, followed by the custom-field list, whose keys
	 * and values are HTML-encoded.
	 */
	public String getHTMLContentPage() {
		String htmlPage = "<html><head></head><body><style type=\"text/css\">body { color: black; font-family: Helvetica Neue, Helvetica, Arial, sans-serif; }div#content_header { border-bottom: 1px solid #DEDEDE;}div.asset_box { float: right; margin-top: 10px; border: 1px solid #DEDEDE; padding: 8px 4px 8px 4px;}h1.title { font-weight: bold; font-size: 1.3em; line-height: 1.1;}.user_content { font-family: Georgia, Times, Times New Roman, serif; }</style><div id=\"content_header\"><div class=\"user_content\">"
				+ this.getDescription()
				+ this.getHTMLCustomFields()
				+ "</div></body></html>";
		return htmlPage;
	}

	/**
	 * Gives a tel: link that shows the number, or an empty string when there is no phone.
	 */
	public String getHTMLPhone() {

		return (this.getPhone() != null ? String.format("<a href=\"tel:%s\">%s</a>", this.getPhone(), this.getPhone()) : "");
	}
	
	public String getGeoUrl()
	{
		// geo URI that searches for the listing's title and address
		return String.format("geo:0,0?q=%s",this.getTitle() + "," + this.getAddress());
	}

	/**
	 * Requests a square image as wide as the screen, so a 720-pixel width gives size=720x720. The
	 * %% produces the literal %7C separator placed before the marker coordinates.
	 */
	public String getGoogleMapsImageUrl() 
	{
		int screenWH = SettingsManager.DisplayMetrics.widthPixels;
		return String.format("http://maps.google.com/maps/api/staticmap?zoom=18&size=%dx%d&markers=color:green%%7C%s,%s&sensor=false",
				screenWH, screenWH, this.latitude, this.longitude);
	}

	/**
	 * Centers on the listing at zoom 12 and puts a marker at the same coordinates. The image is
	 * again square at screen width.
	 */
	public String getMapQuestImageUrl()
	{
		final String mapQuestApiKey = "YOUR_MAPQUEST_API_KEY";
		final int zoomLevel = 12;
		int screenWH = SettingsManager.DisplayMetrics.widthPixels;
		return String.format("http://www.mapquestapi.com/staticmap/v3/getmap?key=%s&center=%s,%s&zoom=%d&size=%d,%d&type=map&imagetype=jpeg&style=2k6a&xis=assets0.example/images/map/markers/map_star_dk-blue.png,1,BC,%s,%s&scalebar=false",
				mapQuestApiKey, this.latitude, this.longitude, zoomLevel, screenWH, screenWH, this.latitude, this.longitude);
	}

	/**
	 * Links the MapQuest image to the geo URI; %% produces the literal 100% width.
	 */
	public String getHTMLMap()
	{
		String res = String.format("<div><center><a href=\"%s\"><img style=\"width:100%%\" src=\"%s\"></a></center></div>", 
				this.getGeoUrl() , this.getMapQuestImageUrl());
		return res;
	}

	/**
	 * Groups values by key and joins repeats with ", ", so Cuisine=Thai and Cuisine=Vegan give one
	 * item "Cuisine: Thai, Vegan". The order of items follows the HashMap, not insertion order.
	 * With no collection the result is an empty <ul></ul>.
	 */
	public String getHTMLCustomFields() {

		Map<String,String> auxMap = new HashMap<String, String>();
		ForeignCollection<CustomField> cfList = this.getCustomFields();
		if (cfList != null) {
			CloseableIterator<CustomField> itr = cfList.closeableIterator();
			while (itr.hasNext()) {
				CustomField cf = itr.next();
				if (auxMap.containsKey(cf.getKey())) {
					String aux1 = auxMap.get(cf.getKey());
					auxMap.put(cf.getKey(), aux1 + ", " + cf.getValue());
				} else {
					auxMap.put(cf.getKey(), cf.getValue());
				}
			}
		}

		StringBuilder hml = new StringBuilder("<ul>");
		for (Map.Entry<String, String> entry : auxMap.entrySet()) {
			String key = TextUtils.htmlEncode(String.valueOf(entry.getKey()));
			String value = TextUtils.htmlEncode(String.valueOf(entry.getValue()));
			// If the key is a menu link then add it to hml as a "a href=", otherwise add it just as text
			if (entry.getKey().compareTo("Menu link") == 0 && isWebLink(entry.getValue())) {
				hml.append(String.format("<li><b>%s:&nbsp;</b><a href=\"%s\">%s</a></li>", key, value, value));
			} else {
				hml.append(String.format("<li><b>%s:&nbsp;</b>%s</li>", key, value));
			}
		}
		hml.append("</ul>");
		return hml.toString();
	}

	private static boolean isWebLink(String link) {
		if (link == null) {
			return false;
		}
		String lower = link.trim().toLowerCase(java.util.Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * Copies every review from the foreign collection into a new list. It returns null instead of
	 * a list when iteration throws SQLException.
	 */
	public List<Review> getReviewList()
	{
		List<Review> ret = null;
		try {
			CloseableIterator<Review> iterator = getReviews().closeableIterator();
			List<Review> reviewList = new ArrayList<Review>();
			while (iterator.hasNext()) {
				Review review = iterator.next();
				reviewList.add(review);
			}
			iterator.close();
			ret = reviewList;
		} catch (SQLException e) {}
		return ret;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Joins address1 and address2 with one space, as in "1 Main St Town, ST 12345".
	 */
	public String getAddress(){
		return getAddress1() + " " + getAddress2();
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address) {
		this.address1 = address;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address) {
		this.address2 = address;
	}

	public String getAccessible() {
		return accessible;
	}

	public void setAccessible(String accessible) {
		this.accessible = accessible;
	}

	public String getAccessDetails() {
		return accessDetails;
	}

	public void setAccessDetails(String accessDetails) {
		this.accessDetails = accessDetails;
	}

	public String getHours() {
		return hours;
	}

	public void setHours(String hours) {
		this.hours = hours;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getOwnerMessage() {
		return ownerMessage;
	}

	public void setOwnerMessage(String ownerMessage) {
		this.ownerMessage = ownerMessage;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public String getThumbnail_file_id() {
		return thumbnail_file_id;
	}

	public void setThumbnail_file_id(String thumbnail_file_id) {
		this.thumbnail_file_id = thumbnail_file_id;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public int getNumRatings() {
		return numRatings;
	}

	public void setNumRatings(int numRatings) {
		this.numRatings = numRatings;
	}

	public ForeignCollection<CustomField> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(ForeignCollection<CustomField> customFields) {
		this.customFields = customFields;
	}

	public ForeignCollection<Review> getReviews() {
		return reviews;
	}

	public void setReviews(ForeignCollection<Review> reviews) {
		this.reviews = reviews;
	}

	@Override
	public String getAPIString() {
		return "listings";
	}

	public Double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	/**
	 * This methods appends the new origin to the
	 * origin value. Values are appended with a comma.
	 */
	public void updateOrigin(String origin)
	{
		// Starting from null, updateOrigin("search") gives "search" and a later
		// updateOrigin("fav") gives "search,fav". Repeated values are not checked.
		if (this.origin == null) {
			this.origin = origin;
		} else {
			this.origin += "," + origin;
		}
	}

	public void setCreationTimestamp(long creationTimestamp)
	{
		// Only the first nonzero value is kept: after 1000 is set, a later call with 2000 is
		// ignored. Passing 0 leaves the timestamp unset.
		if (this.creationTimestamp != 0)
			return;

		this.creationTimestamp = creationTimestamp;
	}

	public long getCreationTimestamp()
	{
		return this.creationTimestamp;
	}
	
	public void setThumbnail_file_url(String thumbnail_file_url)
	{
		this.thumbnail_file_url = thumbnail_file_url;
	}

	public String getThumbnail_file_url() {
		return thumbnail_file_url;
	}
}
