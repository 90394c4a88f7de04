/*
 * Keeps one-time tokens in a SQLite table named OneTimeToken, each row with a played flag that
 * starts false. insertToken adds a row, and checkDuplicate counts the rows holding a given token.
 * Each method opens the database and closes it before returning.
 */
package net.dalrivik.portal.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.util.Logger;

public class OneTimeTokenDb {
	static List<ResourceItem> tokens = new ArrayList<ResourceItem>();
	private SQLiteOpenHelper helper;

	public OneTimeTokenDb(Context context) {
		helper = new SQLiteOpenHelper(context, "oneTimeToken.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE OneTimeToken (Id INTEGER auto_increment,oneTimeToken TEXT,playedFlag INTEGER, PRIMARY KEY(Id));");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
				onCreate(db);
			}
		};
	}

	public void insertToken(long oneTimeToken) throws IOException {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("oneTimeToken", oneTimeToken);
			// Every new token starts as not played.
			values.put("playedFlag", false);

			db.insert("OneTimeToken", null, values);
		} finally {
			db.close();
		}
	}

	/**
	 * Returns -1 when more than one row holds the token and 0 otherwise. After inserting a token
	 * once the count is 1, giving 0, and a second insert makes it 2, giving -1.
	 */
	public long checkDuplicate(long oneTimeToken) {
		SQLiteDatabase db = helper.getReadableDatabase();
		long resultFlag = 0;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(
					"SELECT count(*) FROM OneTimeToken WHERE oneTimeToken = '"
							+ oneTimeToken + "'; ", null);
			cursor.moveToFirst();
			Logger.debug("cursor:=" + cursor.getInt(0));
			if (cursor.getInt(0) > 1) {
				resultFlag =  -1;
			} else {
				resultFlag = 0;
			}
		} finally {
			if (cursor != null)
				cursor.close();
			// The database is closed after every query, so the next call reopens it through the
			// helper.
			db.close();
		}
		return resultFlag;
	}
}
