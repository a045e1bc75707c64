/*
 * Edits HTML text for a question or an answer in a rich text editor, lets the user attach pictures
 * and one audio or video clip, and hands the HTML and the media file names back to the calling
 * activity. onCreate takes the start values from the intent, or from saved state after recreation,
 * loads the HTML into the editor, and wires the toolbar buttons and two spinners for font size and
 * color; every toolbar button first passes checkPremium. Every picker goes through the single
 * pickerLauncher after the requestCode field is set (5 for an image from the gallery or explorer,
 * 51 for the camera, 6 for audio). The launcher callback hands that code to handleActivityResult,
 * which copies or encodes the chosen media into the media folder under a 32-character random name.
 * The editor's decoration callback mirrors the formatting at the cursor into the button
 * backgrounds and the spinners, and finishEditing packs the editor HTML, mediaImage and mediaAudio
 * into the result intent.
 */
package de.tellalin.TellaLin_android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import de.tellalin.TellaLin_android.media.AudioPlayer;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.html.RichEditor;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.shop.MemoStep6Shop;
import de.tellalin.TellaLin_android.spinner.ColorOption;
import de.tellalin.TellaLin_android.spinner.ColorSpinnerAdapter;
import de.tellalin.TellaLin_android.util.AppUtils;
import de.tellalin.TellaLin_android.video.VideoFullScreenActivity;
import de.tellalin.tellalin_android_2.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The activity is its own touch listener for the editor and its own item-selected listener for
 * both spinners, telling them apart by view id; each toolbar button gets its own anonymous click
 * listener in onCreate.
 */
public class MemoStep6HtmlEditor extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener {
    private RichEditor richEditor;
    private Spinner colorSpinner;
    private ColorSpinnerAdapter colorAdapter;
    private Spinner fontSizeSpinner;
    /**
     * Written only by the Dexter permission callback. They start false and become true only when
     * that permission is reported as permanently denied.
     */
    private boolean cameraDenied;
    private boolean storageDenied;

    /**
     * True means the system chooser is used. The error dialogs in handleActivityResult can set
     * these to false, which switches to the built-in MemoStep6FileBrowser. They are not put into
     * the saved state, so recreating the activity resets them to true.
     */
    private boolean useDefaultImagePicker = true;
    private boolean useDefaultAudioPicker = true;
    private ActivityResultLauncher<Intent> pickerLauncher;

    private String mediaPath = "";
    /**
     * Kept current by the editor's text-change callback so that onSaveInstanceState always stores
     * the latest HTML, and it is fed back into setHtml after recreation.
     */
    private String htmlContent = "";
    /**
     * One or more stored image file names joined by "#", for example "<name1>.jpg#<name2>.png";
     * each name is at least 32 characters long because of the random prefix.
     */
    private String mediaImage = "";
    /**
     * At most one stored audio or video file name. A length of 32 or more is the rule used
     * throughout to mean "a clip is attached".
     */
    private String mediaAudio = "";
    private Boolean editQuestion = false;

    /**
     * defaultFontSize is the editor's base font size. headingFontSize is the 1..7 step shared by
     * both heading buttons and starts in the middle at 4.
     */
    private Integer defaultFontSize = 18;
    private Integer headingFontSize = 4;


    /**
     * Set to this in onCreate so the anonymous listeners and dialogs can reach the activity.
     */
    private Context context;
    /**
     * Created lazily by initAudioPlayer on the first audio action and released in onDestroy.
     */
    private AudioPlayer audioPlayer = null;
    /**
     * Which picker was started last: -1 none, 5 image from gallery or explorer, 51 camera, 6 audio
     * or video. The launcher callback carries no code of its own, so this field is the only
     * routing key, and it is saved and restored with the instance state.
     */
    private int requestCode = -1;

    /// <summary>
    /// Load image from file
    /// </summary>
    private Bitmap loadBitmap(ContentResolver contentResolver, Uri imagePath ) {
        // Used only below API 28; newer versions decode through ImageDecoder instead. An
        // IOException yields null, which the caller treats as "no bitmap", so nothing gets
        // written.
        try {
            Bitmap b = MediaStore.Images.Media.getBitmap(contentResolver, imagePath);
            return b;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /// <summary>
    /// Save image from bitmap
    /// </summary>
    private String saveBitmap(Bitmap finalBitmap, String outputFile ) {
        // The whole bitmap is first encoded as a JPEG at quality 100 into memory, and the bytes
        // are then written to disk in a single call.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
        try {
            // Create file
            File file = new File(outputFile);
            // createNewFile returns false if the file already exists, but FileOutputStream
            // truncates it anyway. The caller only gets here when the target does not exist yet.
            file.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                outputStream.write(outStream.toByteArray());
                // Registers the new JPEG with the media scanner so that gallery apps can list it;
                // no completion callback is needed.
                MediaScannerConnection.scanFile(this, new String[] { file.getPath() },
                        new String[] { "image/jpeg" }, null);

            } finally {
                // The stream is closed even when write throws. The IOException then reaches the
                // catch below, and the method returns "" instead of a path.
                outputStream.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            AppLogger.logError("MemoStep6HtmlEditor", e);
        }

        return "";
    }


    /**
     * Prepares the result intent and closes the activity.
     *
     * @param isCanceled Indicates if editing was canceled.
     */
    private void finishEditing(boolean isCanceled) {
        // The HTML is read fresh from the editor rather than from htmlContent. The extras are
        // filled for both outcomes: back press returns RESULT_OK and the up arrow returns
        // RESULT_CANCELED, so the caller decides by result code whether to keep the text and media
        // names.
        Intent resultIntent = new Intent();
        String text = richEditor.getHtml();
        resultIntent.putExtra("editQuestion", editQuestion);
        resultIntent.putExtra("htmlContent", text);
        resultIntent.putExtra("mediaImage", mediaImage);
        resultIntent.putExtra("mediaAudio", mediaAudio);
        setResult(isCanceled ? RESULT_CANCELED : RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Extracts the font size from the HTML style string.
     * Expected format: "FS=X" where X is a single digit.
     *
     * @param style HTML style string containing font size information
     * @return Integer representing the font size, or -1 if not found or invalid
     */
    private Integer parseFontSize(@NonNull String style) {
        // Reads exactly one character after "FS=". For "...FS=5;..." it returns 5, and "FS=12"
        // gives only 1. A missing marker or a non-digit gives -1; a non-digit is logged on the way
        // through the NumberFormatException.
        try {
            Integer fsIndex = TextUtils.indexOf(style, "FS=");
            // The length check makes sure one character follows the marker. For the style "FS=",
            // fsIndex is 0 and the length 3 is less than 4, so the method returns -1 instead of
            // throwing.
            if (fsIndex != -1 && style.length() >= fsIndex + 4) {
                String fontSizeStr = style.substring(fsIndex + 3, fsIndex + 4);
                return Integer.parseInt(fontSizeStr);
            }
        } catch (Exception e) {
            AppLogger.logError("MemoStep6HtmlEditor", e);
        }
        return -1;
    }

    /**
     * Extracts the color index corresponding to the RGB value in the HTML style string.
     * Expected format: "FC=RGB(r, g, b)" where r, g, and b are integers representing the RGB color.
     *
     * @param style HTML style string containing color information
     * @return Integer representing the index of the color in the color spinner, or -1 if not found or invalid
     */
    private Integer parseColorIndex(@NonNull String style) {
        // Parses the triple and looks up its exact ARGB value in the spinner adapter. For example,
        // "FC=RGB(255, 0, 0)" gives endIndex at ")", rgbValue "RGB(255, 0, 0", the parts "255",
        // "0" and "0", and Color.rgb gives opaque red, which matches index 3 in the list built in
        // onCreate. A color that is not in the list returns -1.
        try {
            Integer rgbIndex = TextUtils.indexOf(style, "FC=");
            if (rgbIndex != -1) {
                Integer endIndex = style.indexOf(")", rgbIndex);
                // indexOf returns -1 when there is no ")" after the marker, so this comparison
                // also rejects a style with no closing parenthesis.
                if ((rgbIndex + 3) < endIndex) {
                    String rgbValue = style.substring(rgbIndex + 3, endIndex).trim();
                    if (rgbValue.startsWith("RGB(")) {
                        String[] rgb = rgbValue.substring(4).split(",");
                        if (rgb.length == 3) {
                            Integer r = Integer.parseInt(rgb[0].trim());
                            Integer g = Integer.parseInt(rgb[1].trim());
                            Integer b = Integer.parseInt(rgb[2].trim());
                            Integer color = Color.rgb(r, g, b);

                            // Color.rgb always sets full alpha, so only the opaque constants added
                            // to the adapter can match, and only as exact values. A near color
                            // such as rgb(254, 0, 0) finds no entry.
                            ColorSpinnerAdapter adapter = (ColorSpinnerAdapter) colorSpinner.getAdapter();
                            for (int i = 0; i < adapter.getCount(); i++) {
                                if (color.intValue() == adapter.getItem(i).getColor()) {
                                    return i;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logError("MemoStep6HtmlEditor", e);
        }
        return -1;
    }


    /**
     * Shows a permission dialog to guide the user to the app settings.
     *
     * @param message The message to display in the dialog.
     */
    private void showPermissionDialog(String message) {
        // Cancel only closes the dialog. "Settings" opens the system app-details page for this
        // package, where the user can grant the permissions that the pickers need.
        new AlertDialog.Builder(this)
                .setTitle("Fehlende Berechtigungen")
                .setMessage(message)
                .setPositiveButton("Einstellungen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Abbruch", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Launches the audio picker intent for selecting an audio file.
     * If the default audio picker is supported, it uses the system picker;
     * otherwise, it opens the custom file explorer.
     */
    private void pickAudioFile() {
        // Needs storage permission; without it the user only gets the settings dialog. The choice
        // between the system chooser and the built-in browser follows useDefaultAudioPicker.
        try {
            if (AppUtils.hasStoragePermission(this)) {
                if (useDefaultAudioPicker) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "audio/*", "video/*" });
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    // Set right before launch because handleActivityResult routes only on this
                    // field; 6 sends the result into the audio branch.
                    requestCode = 6;
                    pickerLauncher.launch(Intent.createChooser(intent, "Select Audio/Video"));
                } else {
                    openAudioExplorer();
                }
            } else {
                showPermissionDialog("Zum Einfügen von Audio-Dateien sind bestimmte Berechtigungen erforderlich, "
                        + "welche in den Einstellungen gewährt werden können.");
            }
        } catch (Exception e) {
            AppLogger.logErrorWithTag("MemoStep6HtmlEditor", "", e);
        }
    }

    /**
     * Shows a dialog to choose between taking a new picture or selecting an image from the gallery.
     * If the device does not have a camera, it directly opens the image picker.
     */
    private void showImageSourceDialog() {
        // Offers gallery or camera when the device has either a back or a front camera; without
        // any camera, pickImage runs directly.
        PackageManager pm = getPackageManager();
        try {
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                new AlertDialog.Builder(MemoStep6HtmlEditor.this)
                        .setTitle(getResources().getString(R.string.edit_msg_image_source_title))
                        .setPositiveButton(getString(R.string.edit_msg_image_source_galery), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                                pickImage();
                            }
                        })
                        .setNegativeButton(getString(R.string.edit_msg_image_source_camera), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                // The camera path needs both camera and storage permission,
                                // because the photo is then copied or encoded into the media
                                // folder.
                                if (AppUtils.hasCameraPermission(MemoStep6HtmlEditor.this)
                                        && AppUtils.hasStoragePermission(MemoStep6HtmlEditor.this)) {
                                    // A fixed temp file in the app's external files directory.
                                    // handleActivityResult copies this file in preference to any
                                    // returned bitmap, so a leftover from an earlier capture is
                                    // deleted first to keep it from being taken as the new photo.
                                    String tmpImage = context.getExternalFilesDir(null).getAbsolutePath() + "/ms6tmpimg";
                                    File emptyImage = new File(tmpImage);
                                    try {
                                        if (emptyImage.exists())
                                            emptyImage.delete();
                                    } catch (Exception e) {
                                        AppLogger.logErrorWithTag("MemoStep6HtmlEditor", "Error deleting image", e);
                                    }

                                    // The capture intent is sent with no extras. The result
                                    // handler looks for the photo in the temp file, then in the
                                    // "data" bitmap extra, then at the returned URI.
                                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    requestCode = 51;
                                    pickerLauncher.launch(takePictureIntent);
                                } else {
                                    showPermissionDialog("Zum Einfügen von Bildern und erstellen von Fotos sind bestimmte Berechtigungen erforderlich, "
                                            + "welche in den Einstellungen gewährt werden können.");
                                }
                            }
                        })
                        .show();
            } else {
                pickImage();
            }
        } catch (Exception e) {
            AppLogger.logErrorWithTag("MemoStep6HtmlEditor", "", e);
        }
    }

    /**
     * Initializes the audioPlayer if it has not been created yet.
     * Uses the path from GlobalData and the editor context.
     */
    private void initAudioPlayer() {
        // Makes repeated calls harmless: the player is built once, on the media folder path from
        // GlobalData, and reused until onDestroy.
        if (this.audioPlayer != null)
            return;

        File ampath = new File(GlobalData.getMediaPath(this));
        this.audioPlayer = new AudioPlayer(ampath.getAbsolutePath());
    }

    /**
     * Returns true for premium users. Otherwise it shows a non-blocking dialog and returns false
     * at once, so the calling button does nothing; the order button opens the in-app shop activity
     * and the back button only closes the dialog.
     */
    private boolean checkPremium() {
        if (!GlobalData.isPremium(context)) {
            new AlertDialog.Builder(MemoStep6HtmlEditor.this)
                    .setCancelable(true)
                    .setTitle("Premium-Version erforderlich")
                    .setMessage("Zur Formatierung der Lernkarten benötigen Sie die Premium-Version von TellaLin.")
                    .setPositiveButton(R.string.button_order, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent();
                                // The shop activity receives the page to show and a title as
                                // string extras.
                                intent.setClass(getApplicationContext(), MemoStep6Shop.class);
                                intent.putExtra("contentFile", "https://shop.example/c/19/lernsoftware-lernprogramm-vokabeltrainer");
                                intent.putExtra("title", getApplicationContext().getString(R.string.shop_title));
                                startActivity(intent);
                            } catch (Exception e) {
                                AppLogger.logErrorWithTag("MemoStep6HtmlEditor", "", e);
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_back, null)
                    .create()
                    .show();

            return false;
        }
        return true;
    }

    /**
     * Shows a dialog with options to play, load, or delete an audio file.
     * If an audiofile already exists it opens an alertbox that lets the user playing them or load a new one.
     * If no file exists it directly opens the dialog to select one.
     */
    private void showAudioOptions() {
        // The player must exist before any dialog choice can reach playAudio, which returns early
        // when it is null.
        initAudioPlayer();
        // A tap while something is playing is passed to togglePlayback and the options dialog is
        // not shown.
        if ((audioPlayer != null) && audioPlayer.isPlaying()) {
            audioPlayer.togglePlayback();
            return;
        }
        // With a clip attached, the user chooses between play, load a new clip (which replaces the
        // old one) and delete; without one, the picker opens right away.
        if (mediaAudio.length() >= 32) {
            try {
                new AlertDialog.Builder(MemoStep6HtmlEditor.this)
                        .setTitle(getResources().getString(R.string.edit_msg_sound_play_or_load_title))
                        .setPositiveButton(getString(R.string.edit_msg_sound_play), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                                playAudio();
                            }
                        })
                        .setNegativeButton(getString(R.string.edit_msg_sound_load), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                                pickAudioFile();
                            }
                        })
                        .setNeutralButton(getString(R.string.edit_msg_sound_delete), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                                // A stored name is 32 characters plus an extension, for example 32
                                // + ".mp3" = 36, so deleting needs more than the bare 32
                                // characters.
                                if (mediaAudio.length() > 32) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage("Die Audiodatei wirklich löschen?")
                                            .setTitle("Audio löschen")
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Only the field and the icon are cleared; the
                                                    // copied file stays in the media folder. The result
                                                    // intent then reports an empty mediaAudio.
                                                    mediaAudio = "";
                                                    updateAudioIcon();
                                                    dialog.cancel();
                                                }
                                            })
                                            .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }
                        })
                        .show();
            } catch (Exception e) {
                AppLogger.logErrorWithTag("MemoStep6HtmlEditor", "", e);
            }
        } else {
            pickAudioFile();
        }
    }

    /**
     * Plays the selected audio file. If its extension is "mp4", "3gp", "mkv" or "webm",
     * open the video player fullscreen activity.
     * If the extension is "wav", "mp3", "m4a", "amr" or "mid", uses the audio player.
     */
    private void playAudio() {
        // Chooses the player by lower-cased extension. For "<32 chars>.MP3", getFileExtension
        // returns ".mp3" and the audio player is used; ".webm" opens the full-screen video
        // activity, and an unknown extension only shows a toast.
        try {
            if (audioPlayer == null)
                return;

            // Fewer than 32 characters means no clip is attached, and an empty extension means a
            // name without a dot; both end here silently.
            if (mediaAudio.length() < 32)
                return;

            String ext = getFileExtension(mediaAudio);
            if (ext.length() == 0)
                return;

            switch (ext) {
                case ".mp4":
                case ".mkv":
                case ".3gp":
                case ".webm":
                    // Videos are opened by absolute path, built from the player's media folder,
                    // which is the same folder the audio branch of handleActivityResult copies
                    // into.
                    String fn = audioPlayer.getMediaFolder() + "/" + mediaAudio;
                    File d = new File(fn);
                    // If the file is missing or unreadable, nothing opens and no message is shown.
                    if (d.exists() && d.canRead()) {
                        Intent intent = new Intent();
                        intent.setClass(this, VideoFullScreenActivity.class);
                        intent.putExtra("fullAudioFilePath", fn);
                        startActivity(intent);
                    }
                    break;
                case ".wav":
                case ".mp3":
                case ".m4a":
                case ".amr":
                case ".mid":
                    // Audio is passed to the player by bare file name; the player already knows
                    // its media folder.
                    audioPlayer.play(mediaAudio, context);
                    break;
                default:
                    Toast.makeText(this, "Das Dateiformat " + ext + " wird nicht erkannt.", Toast.LENGTH_LONG).show();
                    break;
            }
        } catch (Exception e) {
            AppLogger.logErrorWithTag("MemoStep6HtmlEditor", "", e);
        }
    }

    /**
     * Requests the necessary permissions for the app using Dexter.
     * It checks for the following permissions: CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE.
     * If the permissions are granted, it sets the cameraDenied and storageDenied flags to false.
     * If any permission is permanently denied, it sets the corresponding flag to true.
     * If an error occurs during the permission request, it shows a toast message.
     */
    private void requestPermissions() {
        // Asks for camera and both storage permissions in one batch each time onCreate runs, with
        // the callbacks delivered on the calling thread.
        Dexter.withActivity(this).withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // Full success clears both flags. Partial results change the flags only
                        // inside the permanently-denied branch below, so a plain one-time denial
                        // leaves them as they were.
                        if (report.areAllPermissionsGranted()) {
                            storageDenied = false;
                            cameraDenied = false;
                        }

                        // With any permanent denial, the flags are rebuilt per permission from the
                        // denied list and then the granted list. READ_EXTERNAL_STORAGE affects
                        // neither flag.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            List<PermissionDeniedResponse> listPD = report.getDeniedPermissionResponses();
                            for (PermissionDeniedResponse resp : listPD) {
                                if (resp.getPermissionName() == Manifest.permission.CAMERA) {
                                    cameraDenied = true;
                                } else if (resp.getPermissionName() == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                                    storageDenied = true;
                                }
                            }

                            List<PermissionGrantedResponse> listPG = report.getGrantedPermissionResponses();
                            for (PermissionGrantedResponse resp : listPG) {
                                if (resp.getPermissionName() == Manifest.permission.CAMERA) {
                                    cameraDenied = false;
                                } else if (resp.getPermissionName() == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                                    storageDenied = false;
                                }
                            }
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Skips any rationale UI and lets the system request go ahead.
                        token.continuePermissionRequest();
                    }
                }).withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {
                        // Any Dexter error only produces a short toast; the flags keep their
                        // values.
                        Toast.makeText(getApplicationContext(), "Es ist ein Fehler aufgetreten! ", Toast.LENGTH_SHORT).show();
                    }
                })
                .onSameThread()
                .check();
    }

    /**
     * Update audio icon depending on the status of the mediaAudio field.
     */
    private void updateAudioIcon() {
        // The same 32-character rule as elsewhere: the icon shows an attached clip or an "add"
        // state. It is called in onCreate, after a clip is loaded and after one is deleted.
        if (mediaAudio.length() >= 32) {
            ((ImageView) findViewById(R.id.action_insert_audio)).setImageResource(R.drawable.sound);
        } else {
            ((ImageView) findViewById(R.id.action_insert_audio)).setImageResource(R.drawable.sound_add);
        }

    }

    /**
     * Opens the FileExplorer activity to select an audio file.
     * The selected file path is returned to the calling activity.
     */
    private void openAudioExplorer() {
        try {
            // Started with code 6 so the result enters the audio branch. Because
            // useDefaultAudioPicker is false whenever this runs from the error dialog, that branch
            // then reads the browser's file_name and file_path extras instead of a URI.
            Intent intent =  new Intent(this, MemoStep6FileBrowser.class);
            // A comma-separated extension filter handed to the built-in browser.
            intent.putExtra("file_extension", ".mp3,.wav,.wave,.mp4");
            requestCode = 6;
            pickerLauncher.launch(intent);
        } catch (Exception e) {
            AppLogger.logErrorWithTag("MemoStep6HtmlEditor", "", e);
        }
    }

    /**
     * Opens the image picker to select an image from the gallery.
     * If the default image picker is supported, it uses the system picker;
     * otherwise, it opens the custom file explorer.
     */
    private void pickImage() {
        // Both the system chooser and the built-in browser report back under code 5. The branch
        // inside handleActivityResult then uses useDefaultImagePicker to tell a URI result from a
        // name-and-folder result.
        try {
            if (AppUtils.hasStoragePermission(MemoStep6HtmlEditor.this)) {
                Intent intent;
                if (useDefaultImagePicker) {
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    requestCode = 5;
                    pickerLauncher.launch(Intent.createChooser(intent, "Select Picture"));
                } else {
                    intent = new Intent(MemoStep6HtmlEditor.this, MemoStep6FileBrowser.class);
                    // A comma-separated extension filter for the built-in browser; it uses the
                    // same extras format as the audio explorer.
                    intent.putExtra("file_extension", ".png,.jpg,.gif,.bmp,.gif");
                    requestCode = 5;
                    pickerLauncher.launch(intent);
                }
            } else {
                showPermissionDialog("Zum Einfügen von Bildern sind bestimmte Berechtigungen erforderlich, welche in den Einstellungen gewährt werden können.");
            }
        } catch (Exception e) {
            AppLogger.logErrorWithTag("MemoStep6HtmlEditor", "", e);
        }
    }

    /**
     * Safely reads a string extra from the given intent.
     *
     * @param intent     Intent containing the extra.
     * @param extraName  Name of the extra.
     * @return           The extra string or an empty string if missing.
     */
    @NonNull
    protected String getIntentString(@NonNull Intent intent, @NonNull String extraName) {
        // A missing extra becomes "", so the string fields set from the intent in onCreate are
        // never null.
        String data = intent.getStringExtra(extraName);
        return (data != null) ? data : "";
    }

    /**
     * Extract file extension.
     *
     * @param fileName input file path with filename.
     * @return file extension starting with a point (.)
     */
    public String getFileExtension(@NonNull String fileName) {
        // Returns everything from the last dot, lower-cased: "Song.tar.MP3" gives ".mp3". The
        // index must be above 0, so a name with no dot, or one whose only dot comes first such as
        // ".mp3", gives "".
        int index = fileName.lastIndexOf(".");
        if (index > 0)
            return fileName.substring(index).toLowerCase();

        return "";
    }

    /**
     * requestCode is the value that was stored in the field when the picker was launched. Any
     * result other than RESULT_OK leaves all state unchanged. Audio replaces mediaAudio, while
     * images are appended to mediaImage and inserted into the editor.
     */
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        String path = "";

        switch (requestCode) {
            case 6:
                /// Load Audio file of video file
                if (resultCode == RESULT_OK) {
                    try {

                        String sourcePathAFile = "";
                        String sourceFileName = "";
                        // With the system chooser, the content URI is turned into a file path by
                        // the browser helper. Only when that file exists are the source folder and
                        // name set.
                        if (useDefaultAudioPicker) {
                            Uri selectedAudio = data.getData();
                            if (selectedAudio != null) {
                                String filePath = MemoStep6FileBrowser.getPathFromUri(this, selectedAudio);
                                File f = new File(filePath);
                                if (f.exists()) {
                                    sourcePathAFile = f.getParent();
                                    sourceFileName = f.getName();
                                }
                            }
                        } else {
                            // The built-in browser returns the name and the folder as separate
                            // extras; if either is empty, nothing changes.
                            sourceFileName = data.getStringExtra("file_name");
                            sourcePathAFile = data.getStringExtra("file_path");
                            if (sourceFileName.length() == 0 || sourcePathAFile.length() == 0)
                                return;
                        }

                        // mkdir creates only the last folder level, so the parent of the media
                        // path must already exist.
                        File imagePath = new File(GlobalData.getMediaPath(this));
                        if (!imagePath.exists())
                            imagePath.mkdir();

                        // A random UUID without hyphens has 32 hex characters, so the name has
                        // exactly the 32 characters that the length checks elsewhere rely on; the
                        // truncate and pad branches keep that length in any case.
                        String mediaAudioGUID = UUID.randomUUID().toString().replace("-", "");
                        if (mediaAudioGUID.length() > 32) {
                            mediaAudioGUID = mediaAudioGUID.substring(0, 32);
                        } else if (mediaAudioGUID.length() < 32) {
                            // Pad the id to 32 characters
                            for (byte i = (byte) mediaAudioGUID.length(); i < 32; i++) {
                                mediaAudioGUID += "v";
                            }
                        }
                        String mediaAudioFileName;
                        // Keeps the source extension as written. "Lied.M4A" becomes "<32
                        // chars>.M4A", which playAudio later lower-cases. A source name with no
                        // dot is stored with ".mp3".
                        if (sourceFileName.contains(".")) {
                            int contains = sourceFileName.lastIndexOf(".");
                            mediaAudioFileName = mediaAudioGUID + sourceFileName.substring(contains);
                        } else
                            mediaAudioFileName = mediaAudioGUID + ".mp3";

                        String destFile = imagePath.getAbsolutePath() + "/" + mediaAudioFileName;
                        // The copy runs only when the target does not exist yet, which is the
                        // normal case for a fresh random name.
                        if (!(new File(destFile).exists())) {
                            MemoStep6FileBrowser.copyFile(sourcePathAFile + "/" + sourceFileName, destFile);
                        }
                        /// Update audio path in local variable
                        mediaAudio = mediaAudioFileName;
                        updateAudioIcon();
                    } catch (Exception ex) {
                        try {
                            AppLogger.logErrorWithTag("MemoStep6HtmlEditor", "Error loading audio file", ex);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MemoStep6HtmlEditor.this);
                            alertDialogBuilder.setCancelable(false);

                            // The system chooser's error offers two ways on: "Anderer" only closes
                            // the dialog so the user can pick with another app, and "Eigener"
                            // switches to the built-in browser for the rest of this activity and
                            // opens it at once.
                            if (useDefaultAudioPicker) {
                                // Alert dialog custom explorer not working on their phone
                                alertDialogBuilder.setMessage("Die Datei konnte mit dem gewählten Explorer nicht geladen werden. "
                                        + "Möchten Sie es mit einem anderen versuchen oder künftig den integrierten Explorer verwenden?");
                                alertDialogBuilder.setTitle("Fehler");
                                alertDialogBuilder.setCancelable(false)
                                        .setPositiveButton("Anderer", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        })
                                        .setNegativeButton("Eigener", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                useDefaultAudioPicker = false;
                                                openAudioExplorer();
                                            }
                                        })
                                        .create()
                                        .show();
                            } else {
                                alertDialogBuilder.setMessage("Die Audio-Datei konnte nicht geladen werden."
                                                + " Bitte versuchen Sie es erneut oder laden eine andere Datei.")
                                        .setTitle("Fehler")
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        })
                                        .create()
                                        .show();
                            }
                        } catch (Exception ex2) {
                            AppLogger.logError("MemoStep6HtmlEditor", ex2);
                        }
                    }
                }
                return;

            // Camera (51) and gallery or explorer (5) results share this branch. Inside it, the
            // requestCode parameter and useDefaultImagePicker pick one of three ways to get the
            // source.
            case 51:
            case 5:

                /// Load Image file or taken by camera
                try {
                    if (resultCode == RESULT_OK) {
                        // The work goes ahead only if the result has either a "data" extra or a
                        // URI with a path. Otherwise nothing happens and no message is shown.
                        if ((data != null) && ((data.getExtras() != null && data.getExtras().get("data") != null) || (data.getData() != null && data.getData().getPath() != null))) {
                            try {
                                String sourcePathPicture = "";
                                String sourceFileName = "";
                                Bitmap imageBitmap = null;
                                if (requestCode == 51) {
                                    /// Handle new created picture from camera
                                    String fn = context.getExternalFilesDir(null).getAbsolutePath() + "/ms6tmpimg";
                                    File f = new File(fn);
                                    if (f.exists()) {
                                        sourcePathPicture = f.getParent();
                                        sourceFileName = f.getName();
                                    }

                                    // The camera may return the picture as a Bitmap in the "data"
                                    // extra.
                                    if (data.getExtras() != null && data.getExtras().get("data") != null) {
                                        imageBitmap = (Bitmap) data.getExtras().get("data");
                                    }

                                    // The URI is decoded only if no bitmap came in the extras.
                                    if (imageBitmap == null && data.getData() != null && data.getData().getPath() != null) {
                                        path = data.getData().getPath();
                                        if (path.length() > 0) {
                                            // Below API 28 the MediaStore helper decodes the URI;
                                            // from API 28 on, ImageDecoder does.
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                                imageBitmap = loadBitmap(getContentResolver(), data.getData());
                                            } else {
                                                ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), data.getData());
                                                imageBitmap = ImageDecoder.decodeBitmap(source);

                                            }
                                        }
                                    }
                                } else if (useDefaultImagePicker) {
                                    /// Handle picture loaded from storage
                                    Uri picturePath = data.getData();
                                    try {
                                        if (data.getData().getPath() != null) {

                                            path = data.getData().getPath();
                                            if (path.length() > 0) {
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                                    imageBitmap = loadBitmap(getContentResolver(), data.getData());
                                                } else {
                                                    ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), data.getData());
                                                    imageBitmap = ImageDecoder.decodeBitmap(source);
                                                }

                                            }
                                        }
                                    } catch (Exception exc) {
                                        AppLogger.logErrorWithTag("MemoStep6HtmlEditor", "getPathFromURI", exc);
                                        imageBitmap = null;
                                    }
                                } else {
                                    // The built-in browser returns the name and the folder; empty
                                    // values end the method without a message.
                                    sourceFileName = data.getStringExtra("file_name");
                                    sourcePathPicture = data.getStringExtra("file_path");
                                    if (sourceFileName.length() == 0 || sourcePathPicture.length() == 0)
                                        return;
                                }

                                // As in the audio branch, the media folder is created if it is
                                // missing, and a 32-character random name is built.
                                File imagePath = new File(GlobalData.getMediaPath(this));
                                if (!imagePath.exists())
                                    imagePath.mkdir();

                                String mediaImageGUID = UUID.randomUUID().toString().replace("-", "");
                                if (mediaImageGUID.length() > 32) {
                                    mediaImageGUID = mediaImageGUID.substring(0, 32);
                                } else if (mediaImageGUID.length() < 32) {
                                    // Pad the id to 32 characters
                                    for (byte i = (byte) mediaImageGUID.length(); i < 32; i++) {
                                        mediaImageGUID += "v";
                                    }
                                }
                                String mediaImageFileName;
                                if (requestCode == 51) {
                                    mediaImageFileName = mediaImageGUID + ".jpg";
                                } else {
                                    // A file copied from the built-in explorer keeps the extension
                                    // of its file name; a decoded bitmap is stored as ".jpg". For
                                    // the camera the name always ends in ".jpg" to match the JPEG
                                    // that saveBitmap writes.
                                    if (sourceFileName.contains(".")) {
                                        int contains = sourceFileName.lastIndexOf(".");
                                        mediaImageFileName = mediaImageGUID + sourceFileName.substring(contains);
                                    } else
                                        mediaImageFileName = mediaImageGUID + ".jpg";
                                }

                                // Every source ends up under the media folder with the random
                                // name, and the editor refers to this absolute path.
                                String outputFile = imagePath.getAbsolutePath() + "/" + mediaImageFileName;
                                if (!(new File(outputFile).exists())) {
                                    // A real file (built-in browser or camera temp file) is copied
                                    // byte for byte; only when there is none is the decoded bitmap
                                    // encoded as JPEG.
                                    if ((sourcePathPicture.length() > 0) && (sourceFileName.length() > 0)) {
                                        /// File selected from own explorer
                                        MemoStep6FileBrowser.copyFile(sourcePathPicture + "/" + sourceFileName, outputFile);
                                    } else if (imageBitmap != null) {
                                        /// Save Bitmap to file.
                                        saveBitmap(imageBitmap, outputFile);
                                    }
                                }

                                /// Add image to rich text.
                                File f2 = new File(outputFile);
                                // The image is recorded and inserted only when the file is really
                                // on disk, so a failed copy or save changes nothing.
                                if (f2.exists()) {
                                    // Every stored name is at least 32 characters, so a length of
                                    // 32 or more means there is already an entry and a "#"
                                    // separator is needed. From "" you get "A.jpg", and then
                                    // "A.jpg#B.png".
                                    if (mediaImage.length() >= 32)
                                        mediaImage += "#";

                                    mediaImage += mediaImageFileName;
                                    // Inserts an image element that points to the absolute file
                                    // path, with "[Bild]" as its alternative text.
                                    richEditor.insertImage(outputFile, "[Bild]");
                                    String html = "getHtml: " + richEditor.getHtml();
                                }

                            } catch (Exception exc2) {
                                // The camera error explains how to take the photo separately. The
                                // system-chooser error offers to switch to the built-in browser
                                // and reopens the source dialog.
                                AppLogger.logErrorWithTag("MemoStep6HtmlEditor", "Error loading image", exc2);
                                AlertDialog alert = null;
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setCancelable(false);
                                if (requestCode == 51) {
                                    alert = builder.setMessage("Das erstellte Foto konnte nicht geladen werden."
                                                    + " Sie können das Foto separat schießen und anschließend mit dem Explorer laden.")
                                            .setTitle("Fehler")
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            })
                                            .create();
                                } else if (useDefaultImagePicker) {
                                    alert = builder.setMessage("Das Bild konnte mit dem gewählten Explorer nicht geladen werden. "
                                                    + "Möchten Sie es mit einem anderen versuchen oder künftig den integrierten Explorer verwenden?")
                                            .setTitle("Fehler")
                                            .setCancelable(false)
                                            .setPositiveButton("Anderer", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            })
                                            .setNegativeButton("Integrierter", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    useDefaultImagePicker = false;
                                                    showImageSourceDialog();
                                                }
                                            })
                                            .create();
                                } else {
                                    // Errors from the built-in browser show no dialog; alert stays
                                    // null and the method returns before show.
                                    return;
                                }

                                alert.show();
                            }
                        }
                    }
                } catch (Exception e1) {
                    // Anything thrown outside the inner handlers, including while a dialog is
                    // being built, is only logged.
                    AppLogger.logError("MemoStep6HtmlEditor", e1);
                }
                return;
        }
    }

    /**
     * Back counts as confirming: the edited HTML and the media names are returned with RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        finishEditing(false);
    }

    /**
     * Required by the interface. Every button in onCreate gets its own listener, so this method
     * stays empty.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view is set first because every findViewById call below depends on it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.html_editor);
        // Registered in onCreate, as the Activity Result API requires registration before the
        // activity starts. The callback reads requestCode when the result arrives, not when the
        // picker was launched.
        pickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                handleActivityResult(requestCode, result.getResultCode(), result.getData());
            }
        });

        final View decorView = getWindow().getDecorView();
        // Measures the visible window frame on every layout pass. previousHeightDiff holds the
        // last visible height, and 0 marks the first pass, which only records it.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleDisplayFrame = new Rect();
            private int previousHeightDiff = 0;

            @Override
            public void onGlobalLayout() {
                decorView.getWindowVisibleDisplayFrame(visibleDisplayFrame);
                int visibleDisplayHeight = visibleDisplayFrame.height();
                if (previousHeightDiff != 0) {
                    int heightDiff = previousHeightDiff - visibleDisplayHeight;
                    if (heightDiff > 150) {
                        int decorViewHeight = decorView.getHeight();
                        int keyboardHeight = decorViewHeight - visibleDisplayFrame.bottom;
                    }
                }
                previousHeightDiff = visibleDisplayHeight;
            }
        });

        // The anonymous listeners and dialogs reach the activity through this field, so it is set
        // before the permission request and any listener can run.
        context = this;
        requestPermissions();

        Intent intent = getIntent();
        // Start values from the caller. Each missing string extra becomes "", and editQuestion
        // defaults to false.
        mediaPath = getIntentString(intent, "mediaPath");
        htmlContent = getIntentString(intent, "htmlContent");
        mediaImage = getIntentString(intent, "mediaImage");
        mediaAudio = getIntentString(intent, "mediaAudio");
        editQuestion = intent.getBooleanExtra("editQuestion", false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            Toolbar toolbar = findViewById(R.id.toolbar_child);
            setSupportActionBar(toolbar);
            final ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
                ab.setDisplayShowTitleEnabled(true);
            }
            // The title names whether the question side or the answer side is being edited.
            if (editQuestion)
                setTitle(getResources().getString(R.string.edit_question_label_text));
            else
                setTitle(getResources().getString(R.string.edit_answer_label_text));
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        richEditor = findViewById(R.id.html_textbox);
        int height = 200;
        // The editor gets a fixed height of 200, the default font size, black text and a
        // placeholder.
        richEditor.setEditorHeight(height);
        richEditor.setEditorFontSize(defaultFontSize);

        richEditor.setEditorFontColor(Color.BLACK);
        richEditor.setPadding(10, 10, 10, 10);
        richEditor.setPlaceholder("Text hier einfügen...");
        richEditor.setVerticalScrollBarEnabled(false);
        // onTouch always returns false, so the editor keeps its own touch handling.
        richEditor.setOnTouchListener(this);

        richEditor.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
            @Override
            public void onTextChange(String text) {
                htmlContent = text;
            }
        });
        // Once the editor page has loaded, it takes focus and the size spinner is set to index 3,
        // the entry "4"; that selection change also applies size 4 through onItemSelected.
        richEditor.setOnInitialLoadListener(new RichEditor.InitialLoadListener() {
            @Override
            public void onInitialLoad(boolean isReady) {
                richEditor.focusEditor();
                fontSizeSpinner.setSelection(3);
            }
        });
        /// Adjusting the active buttons in the toolbar depending on the markup at the current cursor position
        richEditor.setOnDecorationChangeListener(new RichEditor.OnDecorationChangeListener() {
            @Override
            public void onDecorationChange(String text, List<RichEditor.DecorationType> types) {
                // Active formats get the darker system gray, and inactive ones get the light gray
                // border color.
                Integer borderColor = Color.parseColor("#C0C0C0");
                Integer toggledColor = ContextCompat.getColor(context, android.R.color.darker_gray);
                // With no type list, every button keeps its current background.
                if (types == null) {
                    text.length();
                    return;
                }

                if (types.contains(RichEditor.DecorationType.BOLD)) {
                    findViewById(R.id.action_bold).setBackgroundColor(toggledColor);
                } else {
                    findViewById(R.id.action_bold).setBackgroundColor(borderColor);
                }
                if (types.contains(RichEditor.DecorationType.ITALIC)) {
                    findViewById(R.id.action_italic).setBackgroundColor(toggledColor);
                } else {
                    findViewById(R.id.action_italic).setBackgroundColor(borderColor);
                }
                if (types.contains(RichEditor.DecorationType.UNDERLINE)) {
                    findViewById(R.id.action_underline).setBackgroundColor(toggledColor);
                } else {
                    findViewById(R.id.action_underline).setBackgroundColor(borderColor);
                }
                if (types.contains(RichEditor.DecorationType.ORDEREDLIST)) {
                    findViewById(R.id.action_insert_numbers).setBackgroundColor(toggledColor);
                } else {
                    findViewById(R.id.action_insert_numbers).setBackgroundColor(borderColor);
                }
                if (types.contains(RichEditor.DecorationType.UN_ORDERED_LIST)) {
                    findViewById(R.id.action_insert_bullets).setBackgroundColor(toggledColor);
                } else {
                    findViewById(R.id.action_insert_bullets).setBackgroundColor(borderColor);
                }

                // Left alignment is found by searching the raw text for "JUSTIFYLEFT" anywhere,
                // not through the type list as the other alignments are.
                if (text.startsWith("JUSTIFYLEFT") || text.indexOf("JUSTIFYLEFT") > 0) {
                    findViewById(R.id.action_align_left).setBackgroundColor(toggledColor);
                } else {
                    findViewById(R.id.action_align_left).setBackgroundColor(borderColor);
                }

                if (types.contains(RichEditor.DecorationType.JUSTIFYRIGHT)) {
                    findViewById(R.id.action_align_right).setBackgroundColor(toggledColor);
                } else {
                    findViewById(R.id.action_align_right).setBackgroundColor(borderColor);
                }

                if (types.contains(RichEditor.DecorationType.JUSTIFYCENTER)) {
                    findViewById(R.id.action_align_center).setBackgroundColor(toggledColor);
                } else {
                    findViewById(R.id.action_align_center).setBackgroundColor(borderColor);
                }

                if (types.contains(RichEditor.DecorationType.STRIKETHROUGH)) {
                    findViewById(R.id.action_strikethrough).setBackgroundColor(toggledColor);
                } else {
                    findViewById(R.id.action_strikethrough).setBackgroundColor(borderColor);
                }

                // Maps a size of 1..7 to spinner position size - 1: "FS=5" selects position 4,
                // whose entry is "5". A parse result of -1 is outside the range and changes
                // nothing.
                if (types.contains(RichEditor.DecorationType.FONTSIZE)) {
                    Integer curFontSIze = parseFontSize(text);
                    if (curFontSIze > 0 && curFontSIze <= 7) {
                        Spinner spinner = (Spinner) findViewById(R.id.fontSizeSpinner);
                        spinner.setSelection(curFontSIze - 1);
                    }
                }

                // The position comes from parseColorIndex, so only colors in the spinner list move
                // the selection.
                if (types.contains(RichEditor.DecorationType.FORECOLOR)) {
                    Integer selectColorIdx = parseColorIndex(text);
                    if (selectColorIdx >= 0) {
                        Spinner spinner = (Spinner) findViewById(R.id.coloredSpinner);
                        spinner.setSelection(selectColorIdx);
                    }
                }
            }
        });

        /// Restore the state of existing objects after the screen orientation has changed.
        if (savedInstanceState != null) {
            mediaPath = savedInstanceState.getString("mediaPath");
            htmlContent = savedInstanceState.getString("htmlContent");
            mediaImage = savedInstanceState.getString("mediaImage");
            mediaAudio = savedInstanceState.getString("mediaAudio");
            editQuestion = savedInstanceState.getBoolean("editQuestion");
            requestCode = savedInstanceState.getInt("pickerRequestCode", -1);
        }
        // Loads either the caller's HTML or the HTML saved before recreation; the restore above
        // must run first.
        richEditor.setHtml(htmlContent);

        /// Wait to the specified duration, after the display has been rendered.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    AppLogger.logError("MemoStep6HtmlEditor", ex);
                    // Restores the interrupt flag. The UI update still runs after an interrupt,
                    // only without the full delay.
                    Thread.currentThread().interrupt();
                }

                // Use runOnUiThread for UI updates.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adjustEditorLayout();
                    }
                });
            }
        });

        thread.start();
        updateAudioIcon();

        // Every toolbar button below follows the same pattern: checkPremium first, then a single
        // call on the editor.
        findViewById(R.id.action_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                richEditor.undo();
            }
        });

        findViewById(R.id.action_redo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                richEditor.redo();
            }
        });
        findViewById(R.id.action_bold).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                richEditor.setBold();

            }
        });
        findViewById(R.id.action_italic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                richEditor.setItalic();
            }
        });
        findViewById(R.id.action_subscript).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                richEditor.setSubscript();
            }
        });
        findViewById(R.id.action_superscript).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                richEditor.setSuperscript();
            }
        });
        findViewById(R.id.action_strikethrough).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                richEditor.setStrikeThrough();
            }
        });
        findViewById(R.id.action_underline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                richEditor.setUnderline();
            }
        });
        findViewById(R.id.action_heading1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                // Both heading buttons move the shared headingFontSize, limited to 1..7: from 4,
                // "heading1" applies 5, and at 7 it stays 7. The counter is separate from the size
                // spinner.
                Integer prevHeadingFontSize = headingFontSize;
                headingFontSize++;
                if (headingFontSize > 7)
                    headingFontSize = 7;

                richEditor.setFontSize(headingFontSize);
            }
        });
        findViewById(R.id.action_heading2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                Integer prevHeadingFontSize = headingFontSize;
                // The counterpart of heading1: it steps down, for example from 4 to 3, and stays
                // at 1 at the bottom.
                headingFontSize--;
                if (headingFontSize < 1)
                    headingFontSize = 1;

                richEditor.setFontSize(headingFontSize);
            }
        });
        findViewById(R.id.action_txt_color).setOnClickListener(new View.OnClickListener() {
            // Each button keeps its own toggle, starting with false: the first tap applies red,
            // the next black, and so on.
            private boolean isSet = false;

            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                richEditor.setTextColor(isSet ? Color.BLACK : Color.RED);
                isSet = !isSet;
            }
        });
        findViewById(R.id.action_bg_color).setOnClickListener(new View.OnClickListener() {
            private boolean isSet = false;

            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                // Toggles the highlight between yellow and transparent, in the same pattern as the
                // text-color button.
                richEditor.setTextBackgroundColor(isSet ? Color.TRANSPARENT : Color.YELLOW);
                isSet = !isSet;
            }
        });

        findViewById(R.id.action_indent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                richEditor.setIndent();

            }
        });
        findViewById(R.id.action_outdent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                richEditor.setOutdent();
            }
        });
        findViewById(R.id.action_align_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                richEditor.setAlignLeft();
            }
        });
        findViewById(R.id.action_align_center).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                richEditor.setAlignCenter();
            }
        });
        findViewById(R.id.action_align_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                richEditor.setAlignRight();
            }
        });
        findViewById(R.id.action_insert_bullets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                richEditor.insertBullets();
            }
        });
        findViewById(R.id.action_insert_numbers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                richEditor.insertNumbers();
            }
        });
        findViewById(R.id.action_insert_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                showImageSourceDialog();
            }
        });
        findViewById(R.id.action_insert_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPremium())
                    return;

                showAudioOptions();
            }
        });

        /// Init color spinner
        colorSpinner = (Spinner) findViewById(R.id.coloredSpinner);
        // The order of this list fixes the spinner positions used by parseColorIndex: 0 black, 1
        // white, 2 blue, 3 red, 4 green, 5 yellow. Matching is by color value only, so the labels
        // play no part.
        List<ColorOption> colorOptions = new ArrayList<>();
        colorOptions.add(new ColorOption("Schwarz", Color.BLACK));
        colorOptions.add(new ColorOption("School", Color.WHITE));
        colorOptions.add(new ColorOption("satisfied", Color.BLUE));
        colorOptions.add(new ColorOption("shopping_cart", Color.RED));
        colorOptions.add(new ColorOption("whatshot", Color.GREEN));
        colorOptions.add(new ColorOption("whatshot", Color.YELLOW));

        colorAdapter = new ColorSpinnerAdapter(this,colorOptions);
        // The adapter is attached and the listener set only if the layout contains the spinner.
        if (colorSpinner != null) {
            colorSpinner.setAdapter(colorAdapter);
            colorSpinner.setOnItemSelectedListener(this);
        }

        /// Init font size spinner
        fontSizeSpinner = (Spinner) findViewById(R.id.fontSizeSpinner);
        List<String> lstFontSize = new ArrayList<>();
        // The entries "1" to "7" sit at positions 0 to 6, so position p always means size p + 1.
        for (Integer i = 1; i <= 7; i++) {
            lstFontSize.add(i.toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, lstFontSize);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (fontSizeSpinner != null) {
            fontSizeSpinner.setAdapter(adapter);
            fontSizeSpinner.setOnItemSelectedListener(this);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Releases the player's resources and drops the reference before the activity goes away.
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        try {
            // Requests a garbage collection; any exception is ignored so super.onDestroy always
            // runs.
            System.gc();
        } catch(Exception e) {}

        super.onDestroy();
    }

    /**
     * Also fires when the decoration callback or the initial-load listener changes the selection
     * with setSelection, so the same size or color is then applied to the editor again.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
        if (parent.getId() == R.id.fontSizeSpinner) {
            String selectedFontSize = parent.getItemAtPosition(position).toString();
            // If the entry cannot be parsed as a number, size 4 is applied and the error is
            // logged.
            Integer fc = 4;
            try {
                fc = Integer.parseInt(selectedFontSize);
            } catch (NumberFormatException ex) {
                AppLogger.logError("MemoStep6HtmlEditor", ex);
            }
            richEditor.setFontSize(fc);

        } else if (parent.getId() == R.id.coloredSpinner) {
            // The color comes from the spinner's selected item, whose position is the same as
            // position.
            Integer selectedColor = ((ColorOption) parent.getSelectedItem()).getColor();
            richEditor.setTextColor(selectedColor);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        ColorOption selectedItem = (ColorOption) adapterView.getSelectedItem();
        String n = "in onItemSelected: " + selectedItem.getColor();
    }

    /**
     * The up arrow returns RESULT_CANCELED, but finishEditing still puts the current HTML and
     * media names into the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishEditing(true);
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    ///<param name="savedInstanceState">Android state bundle data</param>
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the fields that onCreate reads back when savedInstanceState is not null, under
        // the same keys, including the pending picker code.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("mediaPath", mediaPath);
        savedInstanceState.putString("htmlContent", htmlContent);
        savedInstanceState.putString("mediaImage", mediaImage);
        savedInstanceState.putString("mediaAudio", mediaAudio);
        savedInstanceState.putBoolean("editQuestion", editQuestion);
        savedInstanceState.putInt("pickerRequestCode", requestCode);
    }

    /// <summary>
    /// Touch event for rich text editor
    /// </summary>
    /// <param name="v">View</param>
    /// <param name="event">Touch action data(MotionEvent)</param>
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN and ACTION_UP are picked out but do nothing; returning false lets the editor
        // handle every touch itself.
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            break;
        case MotionEvent.ACTION_UP:
            break;
        }

        return false;
    }

    /**
     * Simulates a touch on the editor at the coordinates (100, 50)
     * using the AppUtils.simulateTouch method.
     */
    public void adjustEditorLayout()
    {
        // Sends a simulated touch at (100, 50) on the editor after the delay set up in onCreate.
        AppUtils.simulateTouch(this, richEditor, 100f, 50f);
    }

}
