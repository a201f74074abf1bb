/*
 * Wraps a SQLite file holding one beacons table; open must be called before any query or write,
 * and close afterwards. Rows are keyed by the beacon id the caller gives, so addBeacon inserts a
 * new id and updateBeacon rewrites every column of an existing one. disableAllBeacons sets enabled
 * to 0 on every row without deleting any. Both add and update build their row through values, so
 * the two always write the same columns.
 */
package com.fenvelia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local table of the app's beacons.
 */
public class DBBeaconsAdapter {

	private static final String TABLE = "beacons";

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public DBBeaconsAdapter(Context context) {
		// Version 1 of beacons.db; onCreate makes the table the first time the file is opened.
		helper = new SQLiteOpenHelper(context, "beacons.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE beacons (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER,"
					+ " longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public void disableAllBeacons() {
		// Rows are only flagged off; because _id is the primary key, a later addBeacon for a kept
		// id fails (insert returns -1), so updateBeacon is what turns one back on.
		db.execSQL("UPDATE beacons SET enabled = 0");
	}

	public Cursor getAllBeacons() {
		// Every column of every row, in no set order; the caller must close or drop the cursor.
		return db.query(TABLE, null, null, null, null, null, null);
	}

	public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		return db.insert(TABLE, null, values(id, enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout));
	}

	public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		// Matches by _id and returns the number of rows changed, which is 0 when the id is not
		// stored yet.
		return db.update(TABLE, values(id, enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout), "_id = ?", new String[] {String.valueOf(id)});
	}

	private static ContentValues values(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		ContentValues row = new ContentValues();
		row.put("_id", id);
		// The boolean is stored as 1 or 0 in the INTEGER column.
		row.put("enabled", enabled);
		row.put("uuid", uuid);
		row.put("major", major);
		row.put("minor", minor);
		row.put("longitude", longitude);
		row.put("latitude", latitude);
		row.put("message", message);
		row.put("redirect_url", redirectUrl);
		row.put("distance", distance);
		row.put("timeout", timeout);
		return row;
	}
}
