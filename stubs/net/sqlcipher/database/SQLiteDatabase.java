/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabase (SQLCipher for Android), whose native
 * library does not load on a JVM. Every call is handed on to android.database.sqlite.SQLiteDatabase;
 * the database key is not applied (PRAGMA key/rekey are ignored by plain SQLite), so the file is
 * not encrypted.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorWrapper;

public class SQLiteDatabase {

	/** Factory argument of SQLiteOpenHelper; only null is passed. */
	public interface CursorFactory {
	}

	private final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** Plain SQLite ships with the platform: there is no native library to load. */
	public static void loadLibs(Context context) {
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	public void close() {
		db.close();
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		db.execSQL(sql, bindArgs);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void beginTransactionNonExclusive() {
		db.beginTransactionNonExclusive();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public SQLiteStatement compileStatement(String sql) {
		return new SQLiteStatement(db.compileStatement(sql));
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return new CursorWrapper(db.rawQuery(sql, selectionArgs));
	}

	public Cursor query(String sql) {
		return rawQuery(sql, null);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return new CursorWrapper(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		return new CursorWrapper(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
	}
}
