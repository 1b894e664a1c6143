/*
 * Base for persisted API objects that share an id-keyed set of ORMLite columns: title,
 * description, link, categories, flags, an update time and a publication reference. getMediaArray
 * builds on getMediaList, which copies the foreign MediaItem collection into a list sorted by
 * external id. getLastCategory reads the comma-separated categories column, and isOutOfDate judges
 * lastUpdated against a 30-day window. Equality and hashing use only externalId and the runtime
 * class, matching how rows are keyed.
 */
package com.alvolio.patchapp.displayable;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.alvolio.patchapp.media.MediaItem;
import com.alvolio.patchapp.publication.Publication;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * All displayable API objects share the following:
 * 
 * </br>API String</br>External ID</br>Title</br>Description</br>Permanent Link</br>Categories</br>Media</br>
 */
public abstract class Displayable {

  @DatabaseField
  protected String title;

  /**
   * Stored as the related publication's id in an indexed column, which ORMLite names
   * publication_id by default, the name FIELD_PUBLICATION_ID holds.
   */
  @DatabaseField(canBeNull = true, index = true, foreign = true)
  protected Publication publication;

  /**
   * The server's id is also the local primary key, so a DAO lookup by external id finds the stored
   * copy directly.
   */
  @DatabaseField(id = true)
  protected int externalId;

  @DatabaseField(canBeNull = true)
  protected String description;

  @DatabaseField(canBeNull = true)
  protected String permanentLink;

  @DatabaseField(canBeNull = true)
  protected String categories;

  /**
   * A primitive boolean, so a new object holds false even though the column allows null.
   */
  @DatabaseField(canBeNull = true)
  protected boolean isFavourite;

  /**
   * Null counts as out of date in isOutOfDate.
   */
  @DatabaseField(canBeNull = true)
  protected Date lastUpdated;

  /**
   * Filled by ORMLite with the MediaItem rows that refer back to this object; getMediaList reads
   * it through a closeable iterator.
   */
  @ForeignCollectionField()
  protected ForeignCollection<MediaItem> media;

  @DatabaseField(canBeNull = true)
  protected boolean isFeatured;

  /**
   * Column names for building queries against these fields.
   */
  public static final String FIELD_EXTERNAL_ID = "externalId";
  public static final String FIELD_PUBLICATION_ID = "publication_id";
  public static final String FIELD_PUBLICATION_DATE = "PublicationDate";
  public static final String FIELD_IS_FAVOURITE = "isFavourite";

  public static final String LOG_TAG = "PatchApp-Displayable";

  public int getExternalId() {
    return externalId;
  }

  public void setExternalId(int externalId) {
    this.externalId = externalId;
  }

  public Publication getPublication() {
    return publication;
  }

  public void setPublication(Publication publication) {
    this.publication = publication;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getPermanentLink() {
    return permanentLink;
  }

  public void setPermanentLink(String permanentLink) {
    this.permanentLink = permanentLink;
  }

  public String getCategories() {
    return categories;
  }

  public void setCategories(String categories) {
    this.categories = categories;
  }

  public boolean isFavourite() {
    return isFavourite;
  }

  public void setFavourite(boolean isFavourite) {
    this.isFavourite = isFavourite;
  }

  /**
   * @return the foreign list of MediaItem objects associated with this Displayable
   */
  public ForeignCollection<MediaItem> getMedia() {
    return media;
  }

  /**
   * @return a list of MediaItem objects associated with this Displayable
   */
  public List<MediaItem> getMediaList() {
    List<MediaItem> results = null;

    try {
      CloseableIterator<MediaItem> iterator = getMedia().closeableIterator();
      List<MediaItem> mediaItems = new ArrayList<MediaItem>();
      while (iterator.hasNext()) {
        mediaItems.add(iterator.next());
      }
      // Closing releases the database cursor the iterator holds before the list is sorted.
      iterator.close();
      Collections.sort(mediaItems, new Comparator<MediaItem>() {
        @Override
        public int compare(MediaItem object1, MediaItem object2) {
          // Ascending by external id: ids 3 and 7 give 3 - 7 = -4, so 3 comes first.
          return object1.getExternalId() - object2.getExternalId();
        }
      });
      // Set only after reading and sorting succeed, so a SQLException returns null, never a
      // partial list.
      results = mediaItems;
    } catch (SQLException e) {
      // Do nothing, null is okay
    }

    return results;
  }

  /**
   * @return an array of MediaItem objects associated with this Displayable
   */
  public MediaItem[] getMediaArray() {
    // A zero-length array lets toArray allocate a MediaItem[] of exactly the list's size. A failed
    // read, whose list is null, gives no items.
    List<MediaItem> mediaList = getMediaList();
    return mediaList == null ? new MediaItem[0] : mediaList.toArray(new MediaItem[0]); // pass empty array for conversion
  }

  /**
   * Subclasses override this method to return their API string
   */
  public String getAPIString() {
    // The base class returns the empty string.
    return "";
  }

  /**
   * @return The last defined category
   * */
  public String getLastCategory() {
    String result = null;
    // A null or empty column gives null.
    if (getCategories() != null && !"".equals(getCategories())) {
      String strCategories[] = getCategories().split(",");
      // For "News,Sports,Local" this is "Local"; split drops trailing empty parts, so "a,b," gives
      // "b", and spaces are kept, so "a, b" gives " b".
      result = strCategories[strCategories.length - 1];
    }

    return result;
  }
  
  public Date getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(Date lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  public boolean isOutOfDate() {
    // The age in milliseconds is compared with MILLI_IN_MONTH; an update 31 days ago is
    // 2,678,400,000 ms, above 2,592,000,000, so it counts as out of date, while one 29 days ago
    // does not.
    return ((getLastUpdated() == null) || (MILLI_IN_MONTH < (new Date().getTime() - getLastUpdated().getTime())));
  }

  /**
   * JSON keys for reading API objects; several share the key "name" (KEY_NAME, KEY_COLUMN_NAME,
   * KEY_CATEGORY_NAME, KEY_AUTHOR_NAME).
   */
  public static final String KEY_TITLE = "title";
  public static final String KEY_CATEGORIES = "categories";
  public static final String KEY_DESCRIPTION = "description";
  public static final String KEY_URL = "url";
  public static final String KEY_PERMANENT_LINK = "permanent_link";
  public static final String KEY_THUMBNAIL_FILE_URL = "thumbnail_url";
  public static final String KEY_THUMBNAIL_FILE_ID = "thumbnail_file_id";
  public static final String KEY_EXTERNAL_ID = "external_id";
  public static final String KEY_CUSTOM_FIELDS = "custom_fields";
  public static final String KEY_NAME = "name";
  public static final String KEY_CLASS = "class";
  public static final String KEY_CONTENT = "content";
  public static final String KEY_COLUMN_NAME = "name";
  public static final String KEY_COLUMN = "column";
  public static final String KEY_CATEGORY_NAME = "name";
  public static final String KEY_LOCATION_LAT = "location_lat";
  public static final String KEY_LOCATION_LNG = "location_lng";
  public static final String KEY_CONTACT_NAME = "contact_name";
  public static final String KEY_CONTACT_EMAIL = "contact_email";
  public static final String KEY_PHONE = "phone";
  public static final String KEY_FAX = "fax";
  public static final String KEY_PUBLICATION_DATE = "publication_date";
  public static final String KEY_FEATURED = "featured";
  public static final String KEY_ADDRESS = "address";
  public static final String KEY_STREET = "street";
  public static final String KEY_CITY = "city";
  public static final String KEY_STATE = "state";
  public static final String KEY_ZIP = "zip";
  public static final String KEY_NUM_RATINGS = "ratings_count";
  public static final String KEY_RATINGS_AVG = "ratings_average";
  public static final String KEY_DURATION = "duration";
  public static final String KEY_OWNER_MESSAGE = "owner_message";
  public static final String KEY_ACCESSIBLE = "accessible";
  public static final String KEY_HOURS = "hours";
  public static final String KEY_ICAL = "ical";
  public static final String KEY_REPEAT = "repeat";
  public static final String KEY_NEXT_OCCURRENCE = "next_occurrence";
  public static final String KEY_ACCESS_DETAILS = "access_details";
  public static final String KEY_AUTHOR_USERS = "author_users";
  public static final String KEY_LATITUDE = "lat";
  public static final String KEY_LONGITUDE = "lng";
  public static final String KEY_AUTHOR_EMAIL = "email";
  public static final String KEY_AUTHOR_NAME = "name";

  /**
   * Works out to 2,592,000,000 ms, above the int maximum of 2,147,483,647, which a double holds
   * without overflow.
   */
  public final static double MILLI_IN_MONTH = 1000.0 * 60.0 * 60.0 * 24.0 * 30.0; // 30 days...
                                                                                  // 1000 miliseconds *
                                                                                  // 60 seconds * 60 minutes * 24
                                                                                  // hours
                                                                                  // * 30 days

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Depends only on externalId, so equal objects hash alike: id 5 gives 31 * 1 + 5 = 36.
    result = prime * result + externalId;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Comparing exact classes keeps two different subclasses with the same external id unequal.
    if (getClass() != obj.getClass())
      return false;
    Displayable other = (Displayable) obj;
    // Title and the other fields play no part, so a refreshed copy from the server equals its
    // stored version.
    if (externalId != other.externalId)
      return false;
    return true;
  }
}
