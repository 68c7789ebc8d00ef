/*
 * SQLiteOpenHelper for "apptronic.db" at version 1. onCreate makes the adevents table of event
 * names and URLs waiting to be sent, and the prerolls table mapping a media URL to a local file
 * path. getDb returns the writable database, which is opened on the first call.
 */
package com.velmetec.apptronic.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: ad events waiting to be sent, and the downloaded preroll media.
 */
public class DBUtil extends SQLiteOpenHelper {
	private static final String DB_NAME = "apptronic.db";
	private static final int DB_VERSION = 1;

	public DBUtil(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE adevents (EVENT_NAME TEXT, EVENT_URL TEXT)");
		// URL is the primary key, so a URL has at most one row.
		db.execSQL("CREATE TABLE prerolls (URL TEXT PRIMARY KEY, FILE TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getDb() {
		return getWritableDatabase();
	}
}
