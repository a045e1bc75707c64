/*
 * Full-screen picture viewer. onCreate builds the path list from the "images" extra or the single
 * "filePath", sets up the toolbar's up button, and draws the entry at imageIndex through
 * showImageAt. When "filePath" is given, onCreate then decodes that file itself and shrinks wide
 * pictures toward 800 px; an exception there ends in a dialog that finishes the activity. onTouch
 * turns horizontal swipes into index steps and calls showImageAt, which clamps the index to the
 * list and slides the decoded image in from the right.
 */
package de.tellalin.TellaLin_android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.tellalin_android_2.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows one picture from the "filePath" extra and lets the user swipe through the "images" list,
 * starting at the "position" extra.
 */
public class MemoStep6Image extends MemoStep6Base implements View.OnClickListener,
        View.OnTouchListener {
    /**
     * The activity itself, used for the resources of the scaled BitmapDrawable.
     */
    private Context context;

    private String filePath = "";

    private ArrayList<String> imagePaths = null;
    /**
     * The index starts at the "position" extra, the first entry of the "images" list by default.
     */
    private Integer imageIndex = 0;

    private ImageView imageView;
    /**
     * X positions of the last touch down and up, which onTouch compares to detect a swipe.
     */
    private float touchDownX;
    private float touchUpX;

    @Override
    public void onClick(View target) {


    }

    @Override
    public boolean onTouch(View target, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                this.touchDownX = event.getX();
                break;
            } // btnDown

            case MotionEvent.ACTION_UP: {
                this.touchUpX = event.getX();
                // a horizontal swipe switches to the previous or next image
                if (Math.abs(this.touchUpX - this.touchDownX) > 150.0f) {

                    // A finger that ends further right goes back one image; a swipe to the left
                    // goes forward. For example, down at 400 and up at 100 is a 300 px left swipe
                    // and advances; movements of 150 px or less change nothing.
                    if (this.touchUpX > this.touchDownX) {
                        this.imageIndex = this.imageIndex - 1;
                    } else {
                        this.imageIndex = this.imageIndex + 1;
                    }

                    this.showImageAt();

                }
            } // btnUp
            // ACTION_UP has no break and falls through to default, which only breaks.
            default:
                break;
        }// switch

        // Returning false lets the ImageView's own touch handling, including the click listener,
        // still run, so later events such as ACTION_UP keep arriving.
        return false;
    }

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        this.setContentView(R.layout.image_cont);

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // Missing keys fall back to "" and position 0, while "images" may remain null.
            filePath = extras.getString("filePath", "");
            imagePaths = extras.getStringArrayList("images");
            imageIndex = extras.getInt("position", 0);
        }
        // A single picture from "filePath" is a list of one.
        if (imagePaths == null) {
            imagePaths = new ArrayList<String>();
            if (filePath.length() > 0)
                imagePaths.add(filePath);
        }

        // The toolbar becomes the action bar with an up arrow, which onOptionsItemSelected
        // handles.
        if (Build.VERSION.SDK_INT >= 11) {
            Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar_child);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
            }
        }

        this.context = this;

        this.imageView = (ImageView) this.findViewById(R.id.mageView);

        this.imageView.setOnClickListener(this);
        this.imageView.setOnTouchListener(this);

        // showImageAt draws the entry at imageIndex first; the code below may then replace it with
        // the "filePath" picture.
        this.showImageAt();

        if (filePath.length() == 0)
            return;

        try {
            File f = new File(filePath);

            if (!f.exists() || !f.canRead()) {
                this.closeImage();
            }

             // options
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass with inJustDecodeBounds reads only the size into outWidth and
            // outHeight, without allocating pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, opts);
            if (opts.outWidth > 800)
            {
                int width = opts.outWidth;
                int height = opts.outHeight;


                // Determine how much to scale down the image
                int targetW = 800;
                int photoW = width;
                int photoH = height;
                int scaleFactor = 1;
                // Halves while half the width is still above 800. Width 3000 gives photoW 1500 and
                // scaleFactor 2, and scalef 800/1500 ≈ 0.53 then brings the 1500 px bitmap down to
                // 800 px. Width 1000 keeps scaleFactor 1 with scalef 0.8.
                while (photoW / 2 > targetW)
                {
                    photoW /= 2;
                    photoH /= 2;
                    scaleFactor *= 2;
                }
                float scalef = 800f / (float)photoW;

                opts.inJustDecodeBounds = false;
                // inSampleSize makes the decoder read a reduced bitmap, which lowers memory use
                // before the exact matrix scale below.
                opts.inSampleSize = scaleFactor;
                opts.inScaled = true;
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

                Bitmap bitmap =
                     BitmapFactory.decodeFile(filePath, opts);

                Matrix matrix = new Matrix();
                matrix.postScale(scalef, scalef);

                // createBitmap applies the scale matrix with filtering, giving a bitmap about 800
                // px wide.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);

                BitmapDrawable bmpdrawable = new BitmapDrawable(context.getResources(), bitmap);

                this.imageView.setImageDrawable(bmpdrawable);
            }
            else
            {
                // Pictures up to 800 px wide are not decoded here; the path string is handed to
                // the ImageView as a Uri.
                Uri mImageUri = Uri.parse(filePath);
                this.imageView.setImageURI(mImageUri);
            }
        } catch (Exception ex) {
            AppLogger.logErrorWithTag("MemoStep6Image", ex.getMessage(), ex);
            AppLogger.logErrorWithTag("MemoStep6Image", "", ex);
            this.showDialogAndFinish(
                    this.getString(R.string.edit_errormsg_title),
                    this.getString(R.string.edit_msg_error_loading_picture_try_again)
            );
        }
    }

    /**
     * Used when decoding the "filePath" picture throws. The finish happens only when the user
     * presses OK.
     */
    private void showDialogAndFinish(String title, String message) {
        // the activity is finished once the dialog button is pressed
        DialogInterface.OnClickListener dialogFinish = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        };

        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message).setNeutralButton(R.string.button_ok, dialogFinish).create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            System.gc();
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    /**
     * Up/home finishes the activity; false is returned for every item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                this.finish();
                break;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }


    private void closeImage() {
        this.finish();
    }

    private void showImageAt() {
        // Clamps to the list: an index past the end is set back to the last index, and one below 0
        // is set to 0. Each case shows a toast and skips redrawing. With an empty list the first
        // check sets the index to -1.
        if (this.imageIndex > this.imagePaths.size() - 1) {
            this.imageIndex = this.imagePaths.size() - 1;

            Toast.makeText(this, "Letztes Bild erreicht", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        if (this.imageIndex < 0) {
            this.imageIndex = 0;
            Toast.makeText(this, "Erstes Bild erreicht", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // Slide-in from the right: the image starts 50 px short of the full screen width and moves
        // to 0 over 100 ms, for both swipe directions.
        float width = Resources.getSystem().getDisplayMetrics().widthPixels;
        float height = 0;
        TranslateAnimation anim = new TranslateAnimation(width - 50, 0.0f, height, 0.0f);
        anim.setDuration(100);
        anim.setRepeatCount(0); // animation repeat count
        anim.setRepeatMode(0); // animation repeat mode

        File mImageFile = new File(this.imagePaths.get(this.imageIndex));
        // A path with no file behind it leaves the current picture in place.
        if (mImageFile.exists()) {

            // Decodes with power-of-two subsampling toward 800 px width, like the load in onCreate.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mImageFile.getAbsolutePath(), opts);
            int scaleFactor = 1;
            // Same halving as in onCreate but without the matrix step. Width 3000 gives
            // scaleFactor 2 and a bitmap about 1500 px wide, while 1600 or less stays at 1.
            while (opts.outWidth / scaleFactor / 2 > 800) {
                scaleFactor *= 2;
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = scaleFactor;
            Bitmap bitmap = BitmapFactory.decodeFile(mImageFile.getAbsolutePath(), opts);
            this.imageView.setImageBitmap(bitmap);
            this.imageView.startAnimation(anim);

        }


    }

} // MemoStep6Image class
