package com.soltefen.mobile.crawl;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

/**
 * Raising DATABASE_VERSION runs onUpgrade, which drops and recreates the table, so every stored
 * report is lost on upgrade.
 */
public class ReportDatabaseHelper extends SQLiteOpenHelper {

    public static final Logger logger = LogFactory.getLogger(ReportDatabaseHelper.class);

    // The database name
    public static final String DATABASE_NAME = "GB.db";
    // Database Version
    public static final int DATABASE_VERSION = 68;

    public static final String TABLE_REPORTS = "reports";
    public static final String COL_SESSION = "session";
    public static final String COL_COUNTER = "counter";
    public static final String COL_METADATA = "metadata";
    public static final String COL_SNAPSHOT = "snapshot";
    public static final String COL_ATTRS = "attrs";
    public static final String COL_DATE = "date";

    public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_REPORTS;

    /**
     * Session and counter form the primary key, so an event number already stored for its session
     * is rejected on insert. Date defaults to the insert time as "YYYY-MM-DD HH:MM:SS" text, which
     * sorts in time order.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_REPORTS
                                                  + " ("
                                                  + " "
                                                  + COL_SESSION
                                                  + " TEXT,"
                                                  + COL_COUNTER
                                                  + " INTEGER,"
                                                  + COL_METADATA
                                                  + " BLOB,"
                                                  + COL_ATTRS
                                                  + " TEXT,"
                                                  + COL_SNAPSHOT
                                                  + " BLOB,"
                                                  + COL_DATE
                                                  + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
                                                  + "PRIMARY KEY ( "
                                                  + COL_SESSION
                                                  + ","
                                                  + COL_COUNTER
                                                  + " ) )";

    public ReportDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * A failing statement is only logged. The table is then absent, and later queries raise their
     * own SQLException.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            logger.log('d', "On create database %s with create statement %s", DATABASE_NAME, CREATE_TABLE_SQL);
            database.execSQL(CREATE_TABLE_SQL);
        } catch (SQLException e) {
            logger.log('e', "Invalid sql statement", e);
        }
    }

    /**
     * Whatever the two versions are, all rows are discarded rather than migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            logger.log('w', "On upgrade from %d to %d", oldVersion, newVersion);
            db.execSQL(DROP_TABLE_SQL);
            onCreate(db);
        } catch (SQLException e) {
            logger.log('e', "Invalid sql statement", e);
        }
    }

}
