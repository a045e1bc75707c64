/*
 * Starts an ACTION_GET_CONTENT picker for openable documents and turns the picked Uri into a file
 * path for the caller. The callback registered in onCreate passes the result to handlePickResult.
 * That method resolves a path, either directly for file Uris or through getPathFromUri, then
 * returns name and folder with RESULT_OK and finishes. getPathFromUri copies content into the
 * cache folder when the provider exposes no readable file. The picker is launched only on a fresh
 * start, not after a state restore.
 */
package de.tellalin.TellaLin_android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import de.tellalin.tellalin_android_2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;

/**
 * The app's own file explorer: opens a picker for the file types in the "file_extension" extra
 * (a comma list such as ".mp3,.wav"). It returns the chosen file as the "file_name" and
 * "file_path" (its folder) extras.
 */
public class MemoStep6FileBrowser  extends MemoStep6Base
{
    /**
     * Never reassigned, so the check in handlePickResult always matches the 0 that the callback
     * passes.
     */
    int requestCode = 0;

    public void onCreate(Bundle instance)
    {
        super.onCreate(instance);
        this.setContentView(R.layout.file_browser);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, getMimeTypes(getIntent().getStringExtra("file_extension")));

        // Title, color and layout settings are passed as plain extras to whichever picker handles
        // the intent.
        intent.putExtra("explorer_title","Select a file");
        intent.putExtra("browser_title_background_color","440000AA");
        intent.putExtra("browser_title_foreground_color","FFFFFFFF");
        intent.putExtra("browser_list_background_color","00000066");
        intent.putExtra("browser_list_fontscale","120%");
        intent.putExtra("browser_list_layout","0");

        // registerForActivityResult has to be called while the activity is being created. The
        // callback ignores any request code of its own and passes the requestCode field.
        ActivityResultLauncher<Intent> someActivityResultLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        handlePickResult(requestCode, result.getResultCode(), result.getData());
                    }
                });

        // Launching only when there is no saved state keeps a recreated activity from opening a
        // second picker.
        if (instance == null)
            someActivityResultLauncher.launch(intent);
    }

    void handlePickResult(
            final int requestCode,
            int resultCode, // -1 if ok
            Intent data
    )
    {
        if( requestCode == this.requestCode )
        {
            // Any result other than RESULT_OK sets no result and just finishes.
            if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    String filePath = "";

                    // A missing Uri or an empty resolved path ends the activity without setting a
                    // result.
                    if (uri == null) {
                        this.finish();
                        return;
                    }

                    String uriStr = uri.toString();
                    if (uriStr.toLowerCase().startsWith("file://")) {
                        filePath = new File(URI.create(uriStr)).getAbsolutePath();
                    }
                    else {
                        filePath = getPathFromUri(this, uri);
                    }
                    if (filePath.isEmpty()) {
                        this.finish();
                        return;
                    }

                    // The caller gets the name and the folder separately; for example,
                    // /sdcard/a/b.mp3 gives "b.mp3" and "/sdcard/a".
                    String fileName = new File(filePath).getName();
                    String toUri = new File(filePath).getParent();

                    Intent si = new Intent();
                    si.putExtra("file_name", fileName);
                    si.putExtra("file_path", toUri);
                    this.setResult(RESULT_OK, si);

            }
            this.finish();
        }
    }

    /**
     * The MIME types of a comma list of extensions, e.g. ".png,.jpg" gives image/png and image/jpeg.
     * Without a list every type may be picked.
     */
    private static String[] getMimeTypes(String extensions) {
        ArrayList<String> types = new ArrayList<String>();
        if (extensions != null) {
            // Each extension is trimmed, stripped of every dot and lowercased before the lookup,
            // so " .MP3" becomes "mp3". Unknown extensions and repeated types are dropped.
            for (String extension : extensions.split(",")) {
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.trim().replace(".", "").toLowerCase());
                if (type != null && !types.contains(type))
                    types.add(type);
            }
        }
        // If no known type was found, the wildcard keeps every file selectable.
        if (types.size() == 0)
            types.add("*/*");
        return types.toArray(new String[0]);
    }

    /**
     * The file path of a picked Uri. A content Uri whose provider names no readable file is copied
     * into the cache folder and that copy's path is returned; "" when it cannot be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();

        String path = null;
        String name = null;
        // The provider is queried once. The DATA column gives a file path when offered, and
        // DISPLAY_NAME gives the name for a copy. A failing query is treated as having no path.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (column >= 0)
                    path = cursor.getString(column);
                column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0)
                    name = cursor.getString(column);
            }
        } catch (Exception e) {
            path = null;
        }
        // The provider's path is used only if that file can be read.
        if (path != null && new File(path).canRead())
            return path;

        if (name == null)
            name = uri.getLastPathSegment();
        // getName keeps only the last component of the display name or last path segment. Without
        // any name the copy is called "file", and an existing copy of the same name is
        // overwritten.
        File copy = new File(context.getCacheDir(), new File(name == null ? "file" : name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null)
                return "";
            copyStream(in, out);
        } catch (Exception e) {
            return "";
        }
        return copy.getAbsolutePath();
    }

    /**
     * Copies the file at source to target; an existing target is overwritten.
     */
    public static void copyFile(String source, String target) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            copyStream(in, out);
        }
    }

    /**
     * Copies in 8192-byte chunks until read reports the end of the stream. Closing the streams is
     * left to the callers' try-with-resources.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

}
