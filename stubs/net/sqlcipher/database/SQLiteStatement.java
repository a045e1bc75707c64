/*
 * Stand-in for net.sqlcipher.database.SQLiteStatement (SQLCipher for Android): hands on to
 * android.database.sqlite.SQLiteStatement. The database key is not applied.
 */
package net.sqlcipher.database;

public class SQLiteStatement {

	private final android.database.sqlite.SQLiteStatement statement;

	SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
		this.statement = statement;
	}

	public void bindString(int index, String value) {
		statement.bindString(index, value);
	}

	public void execute() {
		statement.execute();
	}

	public void clearBindings() {
		statement.clearBindings();
	}

	public void close() {
		statement.close();
	}
}
