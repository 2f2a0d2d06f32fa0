/*
 * Opens and creates the single-table SQLite database that holds meeting users. getWritableDatabase
 * creates the file through the helper only on first use. After that it opens the file directly and
 * compares the stored version itself, running onCreate for version 0. onUpgrade has no body.
 */
package com.calvodor.multiVoice.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.calvodor.sdkbase.RKCloudLog;

import java.io.File;

/**
 * 数据库打开、创建以及升级的帮助者
 */
class MeetingDBHelper extends SQLiteOpenHelper {
	// DB定义
	private static final String TAG = MeetingDBHelper.class.getSimpleName();
	private static final String DATABASE_NAME = "rkcloud_mutlimeeting_users";
	private static final int DATABASE_VERSION = 1;

	private File dbFile = null;

	MeetingDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		dbFile = context.getDatabasePath(DATABASE_NAME);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table creation and the version stamp commit together. If either throws, the error is
		// logged and endTransaction rolls both back.
		db.beginTransaction();
		try {
			db.execSQL(MeetingUserColumns.SQL_TABLE_CREATE);
			db.setVersion(DATABASE_VERSION);
			RKCloudLog.i(TAG, "onCreate()--create table success.");
			db.setTransactionSuccessful();
		} catch (Exception e) {
			RKCloudLog.w(TAG, "onCreate()--create table error, info=" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase database = null;
		// Without the file, the superclass creates it and calls onCreate. Otherwise the database
		// is opened directly, and write-ahead logging is enabled only when the stored version
		// differed from DATABASE_VERSION.
		if (!dbFile.exists()) {
			database = super.getWritableDatabase();
		} else {
			database = SQLiteDatabase.openDatabase(dbFile.toString(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			int oldVersion = database.getVersion();
			if (oldVersion != DATABASE_VERSION) {
				RKCloudLog.i(TAG, String.format("getWritableDatabase() -- oldVersion: %d, newVersion: %d", oldVersion, DATABASE_VERSION));
				if (oldVersion == 0) {
					onCreate(database);
				} else if (oldVersion <= 1) {
					onUpgrade(database, oldVersion, DATABASE_VERSION);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					database.enableWriteAheadLogging();
				}
			}
		}
		return database;
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
