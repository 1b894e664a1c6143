/*
 * Opens the app's SQLite database through OrmLite and hands schema creation and upgrades to
 * DatabaseMaintenanceHelper. It hands out lazily created, cached DAOs for the directory, media and
 * publication entities. It also writes data in bulk: raw listing rows from JSON in one
 * transaction, listings merged with their locally kept fields, and directory and category JSON
 * stored on a DirectoryJSON row. updateList and updateCategories both write the mDirectoryJSON
 * field, which must be non-null before either one runs.
 */
package com.alvolio.patchapp.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.alvolio.android.library.logging.PatchLogger;
import com.alvolio.patchapp.directory.Category;
import com.alvolio.patchapp.directory.DirectoryJSON;
import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.directory.Review;
import com.alvolio.patchapp.media.MediaItem;
import com.alvolio.patchapp.publication.Publication;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    public static final String LOG_TAG = "PatchApp- Helper";

    private static final String DATABASE_NAME = "patch.db";
    /**
     * Raising this number makes the open helper call onUpgrade with the stored and new versions on
     * the next open.
     */
    private static final int DATABASE_VERSION = 54;

    private Dao<MediaItem, Integer> mediaItemDao = null;
    private Dao<Publication, Integer> publicationDao = null;
    private Dao<Listing, Integer> listingDao = null;
    private Dao<DirectoryJSON, Integer> directoryJSONDao = null;
    private Dao<Review, Integer> reviewDao = null;
    private Dao<Category, Long> categoryDao = null;

	/**
	 * The row that updateList and updateCategories modify and write back through the DirectoryJSON
	 * DAO.
	 */
	private DirectoryJSON mDirectoryJSON;
	private int mPublicationID;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            // create database
            DatabaseMaintenanceHelper dbMaint = new DatabaseMaintenanceHelper();
            dbMaint.createDatabase(db, connectionSource);
        } catch (SQLException e) {
            PatchLogger.e(LOG_TAG, "error creating database: " + e.getMessage());
            // A creation failure is rethrown unchecked, so opening the database fails instead of
            // going on with no schema.
            throw new RuntimeException(e);
        }
    }

@Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            DatabaseMaintenanceHelper dbMaint = new DatabaseMaintenanceHelper();

            // upgrade database
            dbMaint.upgradeDatabase(db, connectionSource, oldVersion, newVersion);
        } catch (SQLException e) {
            // Upgrade errors are only logged. The helper then records the new version, so the
            // failed upgrade is not retried on the next open.
            PatchLogger.e(LOG_TAG, "error upgrading database: " + e.getMessage());
        }
    }

    /**
     * Each DAO getter builds its DAO on first use and returns that cached instance until close
     * clears the field.
     */
    public Dao<Publication, Integer> getPublicationDao() throws SQLException {
        if (publicationDao == null) {
            publicationDao = getDao(Publication.class);
        }
        return publicationDao;
    }

    public Dao<MediaItem, Integer> getMediaItemDao() throws SQLException {
        if (mediaItemDao == null) {
        	mediaItemDao = getDao(MediaItem.class);
        }
        return mediaItemDao;
    }

    public Dao<Listing, Integer> getListingDao() throws java.sql.SQLException {
        if (listingDao == null) {
        	listingDao = getDao(Listing.class);
        }
        return listingDao;
    }

	public Dao<DirectoryJSON, Integer> getDirectoryJSONDao() throws java.sql.SQLException {
		if (directoryJSONDao == null) {
			directoryJSONDao = getDao(DirectoryJSON.class);
		}
		return directoryJSONDao;
	}

    public Dao<Review, Integer> getReviewDao() throws java.sql.SQLException {
        if (reviewDao == null) {
        	reviewDao = getDao(Review.class);
        }
        return reviewDao;
    }

    public Dao<Category, Long> getCategoryDao() throws java.sql.SQLException {
		if(categoryDao == null) {
			categoryDao = getDao(Category.class);
		}
		return categoryDao;
	}

    @Override
    public void close() {
        // Clearing the cached DAOs afterwards makes the getters fetch new ones if the helper is
        // used again.
        super.close();

        publicationDao 	= null;
        mediaItemDao 	= null;
        listingDao		= null;
        categoryDao     = null;
        directoryJSONDao = null;
        reviewDao       = null;
    }

    public void insertListings(JSONArray jsonArray) {
        Date start = new Date();
        // All inserts share one transaction, which commits only if setTransactionSuccessful is
        // reached. The finally block ends the transaction either way and logs the elapsed
        // milliseconds.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            // Takes the table name from Listing's ORM configuration, so these raw inserts land in
            // the same table the Listing DAO uses.
            DatabaseTableConfig<Listing> dtc = DatabaseTableConfig.fromClass(getConnectionSource(), Listing.class);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject o  = jsonArray.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    // Only title and externalId are written. An element that is not an object or
                    // lacks either key throws JSONException; that element is skipped and the loop
                    // continues.
                    values.put("title", o.getString("title"));
                    values.put("externalId", o.getInt("external_id"));

                    // The return value of insert is not checked, so a row that fails to insert
                    // does not stop or roll back the batch.
                    db.insert(dtc.getTableName(), null, values);
                } catch (JSONException e) {
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            PatchLogger.e("BATCH", "ERROR:" + e.getMessage());
        } finally {
            db.endTransaction();
            Date end = new Date();
            PatchLogger.e("BATCH", "End:" + (end.getTime() - start.getTime()));
        }
    }

	/**
	 * ctx must be both a Context and a ListUpdatable. The array is stored with a fresh timestamp
	 * and the row is saved, and only then is the listener handed the updated object. A null array
	 * does nothing. Any exception, including one from a null mDirectoryJSON, is printed, and the
	 * listener is not called.
	 */
	public <CT extends Context & ListUpdatable> void updateList(CT ctx, JSONArray listings) {
		if(listings != null) {
			try {
				SerializableJSONArray jsonArray = new SerializableJSONArray(listings);
                mDirectoryJSON.setDirectoryJSON(jsonArray);
				mDirectoryJSON.setDirectoryLastUpdated(new Date());
				getDirectoryJSONDao().update(mDirectoryJSON);
				// notify listener the json has been updated
				((ListUpdatable) ctx).updateList(mDirectoryJSON);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each listing is saved separately. A SQLException on one is logged and the remaining listings
	 * are still processed.
	 */
	public void createOrUpdateListings(List<Listing> listings) {
		for(Listing listing : listings) {
			try {
				// The favourite flag and the origin are kept only locally, so the stored row's are kept.
				Listing stored = getListingDao().queryForSameId(listing);
				// The lookup uses the incoming listing's id. A listing with no stored row keeps
				// its own favourite and origin values.
				if (stored != null) {
					listing.setFavourite(stored.isFavourite());
					listing.setOrigin(stored.getOrigin());
				}
				// Inserts when no row has this id and updates the existing row otherwise.
				getListingDao().createOrUpdate(listing);
			} catch (SQLException e) {
				PatchLogger.e(LOG_TAG, "Error saving listing to DB - " + e.getMessage());
			}
		}
	}

	/**
	 * Unlike updateList, this method throws NullPointerException when mDirectoryJSON is null,
	 * because the set call sits outside the try. No listener is notified, and a failed save is
	 * only logged.
	 */
	public void updateCategories(JSONArray categories) {
		mDirectoryJSON.setDirectoryCategoriesJSON(new SerializableJSONArray(categories));
		try {
			getDirectoryJSONDao().update(mDirectoryJSON);
		} catch (SQLException e) {
			PatchLogger.e(LOG_TAG, "Error trying to save publication");
		}
	}

}
