/*
 * Stand-in for net.sqlcipher.SQLException (SQLCipher for Android): the error of a failed open or
 * statement, carrying the android.database.SQLException it replaces. The key is not applied.
 */
package net.sqlcipher;

public class SQLException extends android.database.SQLException {

	public SQLException(String error, Throwable cause) {
		super(error, cause);
	}
}
