/*
 * Stand-in for net.sqlcipher.database.SQLiteOpenHelper (SQLCipher for Android), whose native
 * library does not load on a JVM. It hands on to android.database.sqlite.SQLiteOpenHelper; the
 * password given to getWritableDatabase is not applied, so the file is not encrypted.
 */
package net.sqlcipher.database;

import android.content.Context;

import net.sqlcipher.SQLException;

public abstract class SQLiteOpenHelper {

	private final android.database.sqlite.SQLiteOpenHelper helper;
	private SQLiteDatabase database;

	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
			}
		};
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	/** The password is not applied: plain SQLite cannot encrypt. */
	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		try {
			android.database.sqlite.SQLiteDatabase db = helper.getWritableDatabase();
			if (database == null || !database.isOpen())
				database = new SQLiteDatabase(db);
			return database;
		} catch (android.database.SQLException ex) {
			throw new SQLException(ex.getMessage(), ex);
		}
	}
}
