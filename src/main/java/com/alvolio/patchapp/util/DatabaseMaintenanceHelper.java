package com.alvolio.patchapp.util;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.alvolio.patchapp.directory.Category;
import com.alvolio.patchapp.directory.CustomField;
import com.alvolio.patchapp.directory.DirectoryJSON;
import com.alvolio.patchapp.directory.Listing;
import com.alvolio.patchapp.directory.Review;
import com.alvolio.patchapp.media.MediaItem;
import com.alvolio.patchapp.publication.Publication;

import java.sql.SQLException;

/**
 * Creates the tables of every persisted class, and rebuilds them on a version change.
 */
public class DatabaseMaintenanceHelper {

    private static final Class<?>[] TABLES = { Publication.class, Listing.class, CustomField.class, Review.class,
            MediaItem.class, DirectoryJSON.class, Category.class };

    public void createDatabase(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        for (Class<?> table : TABLES) {
            TableUtils.createTable(connectionSource, table);
        }
    }

    public void upgradeDatabase(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion)
            throws SQLException {
        for (Class<?> table : TABLES) {
            TableUtils.dropTable(connectionSource, table, true);
        }
        createDatabase(db, connectionSource);
    }
}
