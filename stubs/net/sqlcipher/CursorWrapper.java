/*
 * Stand-in for net.sqlcipher.CursorWrapper (SQLCipher for Android): hands every call on to the
 * android.database.Cursor it wraps. The database key is not applied.
 */
package net.sqlcipher;

public class CursorWrapper extends android.database.CursorWrapper implements Cursor {

	public CursorWrapper(android.database.Cursor cursor) {
		super(cursor);
	}
}
