/*
 * Wraps its own SQLite database file, batch_details.db, which holds one batch_details table. open
 * must be called before fetchAllBatchDetails, and close once the cursor is done; each open builds
 * a new helper. Rows come back in insertion order by _id.
 */
package com.mivitra.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The academy's batches (batch_id, batch_name) in the app's SQLite database.
 */
public class BatchDetailsDbAdapter {

    public static final String DATABASE_NAME = "batch_details.db";
    public static final String TABLE_NAME = "batch_details";
    public final Context mCtx;
    public DatabaseHelper mDbHelper;
    public SQLiteDatabase mDb;

    public static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // At version 1, onCreate runs only when the database file does not exist yet, so
            // editing the CREATE statement does not change an existing database.
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, batch_id TEXT, batch_name TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public BatchDetailsDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public BatchDetailsDbAdapter open() {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    public Cursor fetchAllBatchDetails() {
        // Only batch_id and batch_name are returned; the caller owns the cursor and must close it.
        return mDb.query(TABLE_NAME, new String[]{"batch_id", "batch_name"}, null, null, null, null, "_id");
    }
}
