/*
 * Serves one fixed JPEG-named file in the app's private files directory to other apps through
 * content URIs. onCreate makes sure the file exists, openFile returns a descriptor to it for any
 * URI, and getType labels a URI by its extension. Insert, query, update and delete are no-ops.
 */
package de.tellalin.TellaLin_android.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import de.tellalin.TellaLin_android.log.AppLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class FileContentProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://de.tellalin.TellaLin_android/");

	/**
	 * Maps URI suffixes to MIME types for getType. Matching is case-sensitive, so a URI ending in
	 * ".JPG" finds no entry.
	 */
	private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();

	static {
		MIME_TYPES.put(".jpg", "image/jpeg");
		MIME_TYPES.put(".jpeg", "image/jpeg");
	}

	@Override
	public boolean onCreate() {
		boolean result = false;
		try {
			// Creating an empty file at startup lets openFile succeed before anything has been
			// written into it. Failures are logged and make onCreate return false.
			File tmp = new File(getContext().getFilesDir(), "ms6tmpimg.jpg");
			if (!tmp.exists()) {
				tmp.createNewFile();
			}
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
			result = true;
		} catch (Exception e) {
			AppLogger.logErrorWithTag(FileContentProvider.class.getSimpleName(), "", e);
		}
		return result;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The URI path is ignored. Every URI opens the same file, in the requested mode.
		File tmp = new File(getContext().getFilesDir(), "ms6tmpimg.jpg");
		if (!tmp.exists()) {
			throw new FileNotFoundException(uri.getPath());
		}
		// parseMode turns strings such as "r", "w" or "rw" into open flags, so a caller opening
		// with "w" writes into the one shared file.
		return ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		String url = uri.toString();
		for (String type : MIME_TYPES.keySet()) {
			if (url.endsWith(type)) {
				return MIME_TYPES.get(type);
			}
		}
		return null;
	}

	/**
	 * These four operations return zero rows or null and never touch the file.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
