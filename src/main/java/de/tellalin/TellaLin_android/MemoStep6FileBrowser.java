package de.tellalin.TellaLin_android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import de.tellalin.tellalin_android_2.R;

import java.io.File;
import java.net.URI;

/**
 * Opens an external picker rooted at /sdcard. It returns the chosen file as the "file_name" and
 * "file_path" extras.
 */
public class MemoStep6FileBrowser  extends MemoStep6Base
{
    /**
     * The callback passes this same field, so the request check in handlePickResult compares it
     * with itself.
     */
    int requestCode = 0;

    public void onCreate(Bundle instance)
    {
        super.onCreate(instance);
        this.setContentView(R.layout.file_browser);

        Uri uri = Uri.fromFile(new File("/sdcard"));

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setDataAndType( uri, "vnd.android.cursor.dir/*");

        intent.putExtra("explorer_title","Select a file");
        intent.putExtra("browser_title_background_color","440000AA");
        intent.putExtra("browser_title_foreground_color","FFFFFFFF");
        intent.putExtra("browser_list_background_color","00000066");
        intent.putExtra("browser_list_fontscale","120%");
        intent.putExtra("browser_list_layout","0");

        // Registration happens in onCreate because androidx only allows it before the activity is
        // started.
        ActivityResultLauncher<Intent> someActivityResultLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        handlePickResult(requestCode, result.getResultCode(), result.getData());
                    }
                });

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
            // When the pick is not OK, no result is set, so the caller receives RESULT_CANCELED.
            if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    String filePath = "";

                    if (uri == null) {
                        return;
                    }

                    String uriStr = uri.toString();
                    if (uriStr.toLowerCase().startsWith("file://")) {
                        filePath = new File(URI.create(uriStr)).getAbsolutePath();
                    }
                    else {
                        return;
                    }

                    String fileName = new File(URI.create(filePath)).getName();
                    String toUri = new File(URI.create(filePath)).getAbsolutePath();

                    Intent si = new Intent();
                    si.putExtra("file_name", fileName);
                    si.putExtra("file_path", toUri);
                    // Callers read the result under the keys "file_name" and "file_path".
                    this.setResult(RESULT_OK, si);

            }
            this.finish();
        }
    }

}
