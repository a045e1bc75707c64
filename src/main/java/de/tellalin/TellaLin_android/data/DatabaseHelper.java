/*
 * Wraps a SQLCipher encrypted database behind a handle that is opened on first use, with helpers
 * for single statements, inserts, updates, deletes, queries and transactional batches. Every
 * operation goes through getDatabase, which calls open when the handle is null or closed. open
 * first tries the key from StringCipher.getKeyPrefix, and for the demo database or after a failed
 * open uses a key derived from a fixed seed, then rekeys to the user key when one is loaded. Most
 * methods log failures and return a marker value such as 0, -1, -2 or null instead of throwing.
 */
package de.tellalin.TellaLin_android.data;

import android.content.ContentValues;
import android.content.Context;

import de.tellalin.TellaLin_android.crypto.StringCipher;
import de.tellalin.TellaLin_android.log.AppLogger;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class DatabaseHelper {
	/**
	 * Null until first use and set back to null by close, which makes the next getDatabase call
	 * reopen.
	 */
	private SQLiteDatabase _db = null;

	private SqlCipherHelper _dbcHelper = null;
	/**
	 * An empty value means the key has not been loaded yet; open calls loadDatabaseKey in that
	 * case.
	 */
	private String _databaseKey = "";
	private boolean _isDemo = false;
	private String _encryptedKey = "";
	private Context _context;

	public DatabaseHelper(Context context, String databaseName) {
		_context = context;

		_dbcHelper = new SqlCipherHelper(_context, databaseName, null, 1);

		// A demo database is recognised only by this substring of its name; it skips the user-key
		// path in open and is never rekeyed.
		_isDemo = databaseName.contains("demo-653-4ad7-4f6c-87b6-b900fd044eea");
	}

	/**
	 * Can still return null when open fails. Callers without their own null check end up in their
	 * catch block, because calling a method on null throws inside their try.
	 */
	private SQLiteDatabase getDatabase() {
		if (_db == null || !_db.isOpen()) {
			try {
				open();
			} catch (Exception ex) {
				AppLogger.logErrorWithTag("DbcHelper",
						"Not able to open database", ex);
			}
		}

		return _db;
	}

	/**
	 * Returns 1 on success, and 0 when there is no database or the statement throws.
	 */
	public int execSql(String sSql) {
		SQLiteDatabase db = getDatabase();
		if (db == null)
			return 0;

		try {
			db.execSQL(sSql);
		} catch (Exception ex) {
			AppLogger.logErrorWithTag("DbcHelper", "Command error", ex);
			return 0;
		}
		return 1;
	}

	public int update(String sTable, ContentValues values, String sWhere,
			String[] casWhere) {
		SQLiteDatabase db = getDatabase();
		try {
			return db.update(sTable, values, sWhere, casWhere);
		} catch (Exception ex) {
			AppLogger.logErrorWithTag("DbcHelper", "Query list items error",
					ex);
			return -1;
		}
	}

	public int delete(String sTable, String sWhere, String[] casWhere) {
		SQLiteDatabase db = getDatabase();
		try {
			return db.delete(sTable, sWhere, casWhere);
		} catch (Exception ex) {
			AppLogger.logErrorWithTag("DbcHelper", "Query list items error",
					ex);
			return -1;
		}
	}

	/**
	 * Runs all commands in one transaction. Empty strings are skipped and not counted, so ["A",
	 * "", "B"] returns 2. If any command throws, setTransactionSuccessful is never reached and
	 * endTransaction rolls back the whole batch, giving -1; with no database it returns -2.
	 */
	public int executeBatch(String[] casCommand) {
		SQLiteDatabase db = getDatabase();

		if (db == null)
			return -2;

		int nCounter = 0;
		db.beginTransaction();
		try {
			for (int i = 0; i < casCommand.length; i++) {
				if (casCommand[i].length() > 0) {
					db.execSQL(casCommand[i]);
					nCounter++;
				}
			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			AppLogger.logErrorWithTag("DbcHelper", "Query list items error", ex);
			return -1;
		} finally {
			db.endTransaction();
		}
		return nCounter;
	}

	/**
	 * Each command at index i is compiled and bound with sBindValues[i] as its single parameter,
	 * so the value array must be at least as long as the command array. Null or empty commands are
	 * skipped. Any failure rolls back all statements and returns -1.
	 */
	public int executeBoundBatch(String[] casCommand, String[] sBindValues) {
		SQLiteDatabase db = getDatabase();
		SQLiteStatement sqlStmt = null;

		if (db == null)
			return -1;

		int nCounter = 0;
		db.beginTransactionNonExclusive();
		try {
			for (int i = 0; i < casCommand.length; i++) {
				if (casCommand[i] != null && casCommand[i].length() > 0) {
					sqlStmt = db.compileStatement(casCommand[i]);
					try {
						sqlStmt.bindString(1, sBindValues[i]);
						sqlStmt.execute();
						sqlStmt.clearBindings();
					} finally {
						// Closing in finally frees the compiled statement even when binding or
						// execution throws.
						sqlStmt.close();
					}
					nCounter++;
				}
			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			AppLogger.logErrorWithTag("DbcHelper", "Query list items error", ex);
			return -1;
		} finally {
			db.endTransaction();
		}
		return nCounter;
	}

	/**
	 * Deletes from two tables with the same arguments and commits only when both row counts match.
	 * With 3 and 3 deleted it returns 6. With 3 and 2 the early return skips
	 * setTransactionSuccessful, so endTransaction undoes both deletes and -1 is returned.
	 */
	public int deleteMatched(String[] tables, String[] whereClauses,
			String[] whereArgs) {
		int returnValue = -1;
		SQLiteDatabase db = getDatabase();

		if (db == null)
			return returnValue;

		db.beginTransaction();
		try {
			int rows1 = db.delete(tables[0], whereClauses[0], whereArgs);
			int rows2 = db.delete(tables[1], whereClauses[1], whereArgs);

			if (rows1 != rows2)
				return returnValue;

			returnValue = rows1 + rows2;
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			AppLogger.logErrorWithTag("DbcHelper", "Query list items error", ex);
			return -1;
		} finally {
			db.endTransaction();
		}
		return returnValue;
	}

	public long insert(String sTable, ContentValues oValues) {
		SQLiteDatabase db = getDatabase();
		try {

			return db.insert(sTable, null, oValues);

		} catch (Exception ex) {
			AppLogger.logErrorWithTag("DbcHelper", "Query list items error",
					ex);
			return -1;
		}
	}

	/**
	 * Pairs tables and values by index inside one transaction. Empty ContentValues are skipped,
	 * and only inserts that return a row id above 0 are counted. An exception anywhere rolls back
	 * the batch and returns -1.
	 */
	public long insertBatch(String[] sTables, ContentValues[] oValues) {
		int nCounter = 0;
		SQLiteDatabase db = getDatabase();
		if (db == null)
			return -1;
		db.beginTransaction();
		try {
			long rows = 0;
			for (int i = 0; i < sTables.length; i++) {
				if (oValues[i].size() > 0) {
					rows = db.insert(sTables[i], null, oValues[i]);
					if (rows > 0)
						nCounter++;
				}
			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			AppLogger.logErrorWithTag("DbcHelper", "Query list items error", ex);
			return -1;
		} finally {
			db.endTransaction();
		}
		return nCounter;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor rawQuery(String sQuery, String[] casArgs) {
		SQLiteDatabase db = getDatabase();

		if (db == null)
			return null;
		try {
			return db.rawQuery(sQuery, casArgs);

		} catch (Exception ex) {
			AppLogger.logErrorWithTag("DbcHelper", "Query list items error",
					ex);
			return null;
		}
	}

	public Cursor query(String table, String[] columns, String where,
			String[] whereArgs, String orderBy) {
		SQLiteDatabase db = getDatabase();
		try {

			return db.query(table, columns, where, whereArgs, null, null,
					orderBy, null);

		} catch (Exception ex) {
			AppLogger.logErrorWithTag("DbcHelper", "Query list items error",
					ex);
			return null;
		}
	}

	public void close() {
		if (_db != null && _db.isOpen()) {
			_db.close();
			_db = null;
		}
	}

	public int execSqlWithArgs(String sSql, String[] args) {
		SQLiteDatabase db = getDatabase();
		if (db == null)
			return 0;
		try {
			db.execSQL(sSql, args);
		} catch (Exception ex) {
			AppLogger.logErrorWithTag("DbcHelper", "Query list items error",
					ex);
			return 0;
		}
		return 1;
	}

	/**
	 * The counted column is tabCard._id, so the table argument must contain or join tabCard.
	 * Returns -1 when the query or the read fails.
	 */
	public long countRows(String table, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = getDatabase();

		try {

			Cursor c = db.query(table, new String[] { "count(tabCard._id)" },
					whereClause, whereArgs, null, null, null);
			try {
				c.moveToFirst();
				return c.getLong(0);
			} finally {
				// Closed in finally so the cursor is released even when moveToFirst or getLong
				// throws.
				c.close();
			}

		} catch (Exception ex) {
			AppLogger.logErrorWithTag("DbcHelper", "Query list items error",
					ex);
			return -1;
		}
	}

	/**
	 * The user key is tried first. The fallback below runs for the demo database, or after a
	 * SQLException with the user key.
	 */
	public void open() {
		if (!_isDemo) {
			if (_databaseKey == null || _databaseKey.length() == 0) {
				loadDatabaseKey();
			}

			try {
				_db = _dbcHelper.getWritableDatabase(_databaseKey);
				_db.query("PRAGMA key = '" + _databaseKey + "'").close();

				return;
			} catch (SQLException sqlex) {
				if (!_isDemo)
					AppLogger.logErrorWithTag("DbcHelper", "openDb", sqlex);
			}
		}
		// Builds the fallback key from a fixed seed through StringCipher and opens with it; any
		// failure here is only logged, leaving _db as it was.
		try {
			_encryptedKey = StringCipher.makeHashKey(_context,
					"ui6ql78q324la9sd");
			_encryptedKey = StringCipher.decodeActivationCode(_encryptedKey);

			_db = _dbcHelper.getWritableDatabase(_encryptedKey);
			_db.query("PRAGMA key = '" + _encryptedKey + "'").close();

			// Switch the database from the fallback key to the user key
			if (!_isDemo) {
				if (_databaseKey != null && _databaseKey.length() > 0)
					rekey(_databaseKey);
			}

		} catch (Exception exOH) {

			AppLogger.logErrorWithTag("DbcHelper", "openDb", exOH);

		}
	}

	public void rekey(String key) throws Exception {
		if (_isDemo || key == null || key.length() == 0)
			return;

		if (_db == null || !_db.isOpen())
			return;

		try {
			_db.query("PRAGMA rekey = '" + key + "'");

		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

	/**
	 * A null prefix is turned into an empty string, so open will try to load the key again on its
	 * next call.
	 */
	public void loadDatabaseKey() {
		try {
			_databaseKey = StringCipher.getKeyPrefix(_context);
			if (_databaseKey == null)
				_databaseKey = "";

			if (_databaseKey != null && _databaseKey.length() > 0) {
			}

		} catch (Exception ex) {
			AppLogger.logErrorWithTag("DbcHelper", "", ex);
		}
	}
}
