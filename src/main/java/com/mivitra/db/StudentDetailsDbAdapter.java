/*
 * Keeps students in their own SQLite file, student_details.db, in a table whose columns are
 * exactly COLUMNS, all TEXT, plus an autoincrement _id. The same array builds the table, is the
 * projection of both queries and drives the labels of the registration form PDF, so adding a name
 * there changes all three. Both queries filter on student_status and order by _id. open must come
 * before them, and close after their cursors are done.
 */
package com.mivitra.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The academy's students in the app's SQLite database, with the student_* columns that the
 * academy server sends.
 */
public class StudentDetailsDbAdapter {

    public static final String DATABASE_NAME = "student_details.db";
    public static final String TABLE_NAME = "student_details";
    public static final String[] COLUMNS = {"student_id", "student_roll_number", "student_name",
            "student_guardian_name", "student_mobile", "student_mobile_2", "student_address", "student_gender",
            "student_batch_id", "student_batch_name", "student_fees_type", "student_fees",
            "student_fees_installments", "student_start_date", "student_end_date", "student_dob",
            "student_class_subject", "student_school_college", "student_status", "student_field1",
            "student_field2", "student_field3", "student_added_datetime"};
    public final Context mCtx;
    public DatabaseHelper mDbHelper;
    public SQLiteDatabase mDb;

    public static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + String.join(" TEXT, ", COLUMNS) + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public StudentDetailsDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public StudentDetailsDbAdapter open() {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    public Cursor fetchAllStudentDetails(String status) {
        // The status is bound as a parameter and matched exactly under SQLite's default
        // case-sensitive comparison, so active does not match ACTIVE.
        return mDb.query(TABLE_NAME, COLUMNS, "student_status = ?", new String[]{status}, null, null, "_id");
    }

    /**
     * Both conditions must hold; a student in the batch with another status is left out.
     */
    public Cursor fetchAllStudentBatchId(String batchId, String status) {
        return mDb.query(TABLE_NAME, COLUMNS, "student_batch_id = ? AND student_status = ?",
                new String[]{batchId, status}, null, null, "_id");
    }
}
