/*
 * Runs a screen that creates or edits one flashcard: an HTML question and answer, an optional list
 * of up to eight multiple-choice options, and per side a picture and an audio file. onCreate reads
 * the caller's extras and preferences, binds the views, then either loads an existing card through
 * the LearnController and fills the fields (loadCard), or starts a fresh card. Every external
 * screen (pickers, camera, zoom, HTML editor) goes through one ActivityResultLauncher. The
 * requestCode field is set just before each launch, and handleActivityResult branches on it.
 * currentCard holds the media names, editingAnswer picks the side, and the multiple-choice
 * layout's tag carries the serialized options to the save paths.
 */
package de.tellalin.TellaLin_android;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import de.tellalin.TellaLin_android.cloud.LearnController;
import de.tellalin.TellaLin_android.data.FileContentProvider;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.html.RichEditor;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.media.AudioPlayer;
import de.tellalin.TellaLin_android.media.SpeechEngine;
import de.tellalin.TellaLin_android.model.Card;
import de.tellalin.TellaLin_android.settings.MemoStep6Settings2;
import de.tellalin.TellaLin_android.util.AppUtils;
import de.tellalin.tellalin_android_2.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The activity is itself the listener for all buttons, key, focus and touch events it binds, and
 * the Html.ImageGetter whose getDrawable resolves image sources against the media folder.
 */
public class MemoStep6Edit extends MemoStep6Base implements View.OnClickListener,
		View.OnKeyListener, View.OnFocusChangeListener, View.OnTouchListener,
		Html.ImageGetter {

	private static final String logTag = MemoStep6Edit.class.getSimpleName();

	private Button addPictureButton;
	private Button removePictureButton;
	private Button addAudioButton;
	private Button removeAudioButton;
	private RichEditor questionEditor;
	private RichEditor answerEditor;
	private LinearLayout mediaButtonsLayout;
	private TextView headerText;
	private LinearLayout multipleChoiceLayout;
	/**
	 * Checkbox n belongs to answerText n; a checked box marks that option as correct when the
	 * options are serialized and is set from the stored marker when they are parsed.
	 */
	private CheckBox answerCheckBox1;
	private CheckBox answerCheckBox2;
	private CheckBox answerCheckBox3;
	private CheckBox answerCheckBox4;
	private CheckBox answerCheckBox5;
	private CheckBox answerCheckBox6;
	private CheckBox answerCheckBox7;
	private CheckBox answerCheckBox8;
	/**
	 * Option texts 1 to 8; empty ones are skipped when serializing, so the stored list has no gaps
	 * and loading refills the fields from the first one on.
	 */
	private TextView answerText1;
	private TextView answerText2;
	private TextView answerText3;
	private TextView answerText4;
	private TextView answerText5;
	private TextView answerText6;
	private TextView answerText7;
	private TextView answerText8;
	private ScrollView scrollView;
	/**
	 * Page switcher used by switchToQuestionView, which acts only while it is visible.
	 */
	private ViewFlipper viewFlipper;
	private ImageView questionPictureView;
	private ImageView answerPictureView;
	private ImageView questionAudioView;
	private ImageView answerAudioView;
	private LinearLayout questionMediaLayout;
	private LinearLayout answerMediaLayout;

	/**
	 * Set to the activity itself in onCreate; used for strings, the files folder, toasts and
	 * animations.
	 */
	private Context appContext;
	private Button multipleChoiceButton;
	private Button saveButton;
	private Button deleteCardButton;
	/**
	 * True uses the system image pick intent; false uses MemoStep6FileBrowser. Set from the
	 * "internal_explorer" preference and cleared by the image error dialog's built-in option.
	 */
	private boolean useSystemImagePicker = true;
	/**
	 * Same choice for audio; handleActivityResult reads it at result time to decide whether the
	 * result holds a URI or file name and path extras.
	 */
	private boolean useSystemAudioPicker = true;
	/**
	 * Selection from loadDeckInfo. A non-empty lastReviewTime with stateA 0 puts the screen in
	 * edit-existing mode; anything else adds new cards.
	 */
	private SelectionSettings deckInfo = null;
	/**
	 * Created in onCreate with deckInfo and closed in onDestroy; it loads, creates, adds, updates
	 * and removes cards.
	 */
	private LearnController cardRepository = null;
	/**
	 * Card being edited. Its PictureIdQ/A and AudioIdQ/A hold media file names; a length of at
	 * least 32 counts as a file being set, because stored names are 32 characters plus an
	 * extension.
	 */
	private Card currentCard = null;

	/**
	 * Created lazily by initAudioPlayer; released and set to null before the question's HTML
	 * editor opens and in onDestroy.
	 */
	private AudioPlayer audioPlayer = null;

	/**
	 * Font size for option fields, derived from textZoom through AppUtils.zoomToTextSize.
	 */
	private int textSize = 16;
	/**
	 * Percentage applied to both editors; applyPreferences only acts when the stored value differs
	 * from this one.
	 */
	private int textZoom = 100;
	private boolean audioAutoplay = false;
	/**
	 * Chooses the layout: edit_dialog_flipper when true, edit_dialog otherwise.
	 */
	private boolean oneViewPerSite = false;
	/**
	 * Single launcher for all started screens; its callback forwards the current requestCode to
	 * handleActivityResult.
	 */
	private ActivityResultLauncher<Intent> activityLauncher;

	/**
	 * Set by detectMultipleChoice and loadAnswerOptions from the answer's markers; it reflects the
	 * stored answer, while the layout's visibility reflects what the user toggled.
	 */
	boolean multipleChoiceMode = false;
	private List<String> pendingQuestionFiles = null;
	private List<String> pendingAnswerFiles = null;
	/**
	 * Taken from the "fromAdministration" extra; it enables card deletion and affects button
	 * labels.
	 */
	private boolean fromAdministration = false;
	/**
	 * List position handed in by the caller and returned unchanged in the result intent; -1 when
	 * none was given.
	 */
	private int selectedItemPosition = -1;
	/**
	 * Last HTML reported by the editor's text-change listener or set through setQuestionHtml;
	 * getQuestionHtml falls back to it when the editor returns empty HTML.
	 */
	private String questionHtml = "";
	private String answerHtml = "";
	/**
	 * Makes the unsaved-changes warning appear only once; onResume resets it.
	 */
	private boolean backPressWarned = false;
	/**
	 * Code of the launch in progress: -1 none, 5 picture picker, 51 camera, 6 audio, 11 zoom, 12
	 * HTML editor. It is kept in the saved instance state so a result arriving after recreation
	 * still reaches the right branch.
	 */
	private int requestCode = -1;
	/**
	 * Position of the last ACTION_DOWN, compared with ACTION_UP in onTouch to tell a tap from a
	 * scroll.
	 */
	private float touchDownX = 0;
	private float touchDownY = 0;
	/**
	 * Side that picture and audio actions apply to: false question, true answer. The icon handlers
	 * set it before acting, and the result handler reads it later.
	 */
	private boolean editingAnswer = false;

	/**
	 * Permissions are requested first, but the checks below see the state at this moment. On a
	 * device with a camera: if the camera is granted, the camera-or-gallery
	 * dialog appears; if storage is missing otherwise, only a toast appears. In all other cases
	 * the picker opens directly.
	 */
	private void choosePictureSource() {
		// Both requests are only started here; the grant checks below still see the state from
		// before any answer.
		AppUtils.requestStoragePermission(this);
		AppUtils.requestCameraPermission(this);
		PackageManager packageManager = this.getPackageManager();
		try {
			// Only devices with a back or front camera are offered the camera choice; others fall
			// through to the picker.
			if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
					|| packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
				if (AppUtils.hasCameraPermission(this)) {
					new AlertDialog.Builder(this)
							.setTitle(this.getResources().getString(R.string.edit_msg_image_source_title))
							.setPositiveButton(this.getString(R.string.edit_msg_image_source_galery), new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialogInterface, int which) {
									dialogInterface.dismiss();
									MemoStep6Edit.this.launchImagePicker();
								}
							})
							.setNegativeButton(this.getString(R.string.edit_msg_image_source_camera), new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialogInterface, int which) {
									// Any leftover temporary image is replaced by an empty file
									// first, so a picture found at this path after the capture is
									// not one from an earlier run. The camera writes it through
									// FileContentProvider, which serves this file.
									String tmpFileName = MemoStep6Edit.this.appContext.getFilesDir().getAbsolutePath() + "/ms6tmpimg.jpg";
									File file = new File(tmpFileName);
									try {
										if (file.exists()) {
											file.delete();
										}
										file.createNewFile();
									}
									catch (Exception e) {
										AppLogger.logErrorWithTag(logTag, "Error deleting image", e);
									}
									Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
									intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.withAppendedPath(FileContentProvider.CONTENT_URI, "ms6tmpimg.jpg"));
									// Must be set before launch, because the launcher callback
									// reads the field when the result arrives.
									MemoStep6Edit.this.requestCode = 51;
									MemoStep6Edit.this.activityLauncher.launch(intent);
								}
							}).show();
					return;
				}
				// A camera device without camera permission reaches the picker only if storage
				// access is granted; otherwise it stops with a toast.
				if (!AppUtils.hasStoragePermission(this)) {
					Toast.makeText(this, "Kein Kamera- und Speicherzugriff erlaubt.", Toast.LENGTH_LONG).show();
					return;
				}
			}
			this.launchImagePicker();
		}
		catch (Exception e) {
			AppLogger.logErrorWithTag(logTag, "", e);
		}
	}

	/**
	 * Returns true when it shows the save reminder, which makes the back or up action stay on the
	 * screen. Because backPressWarned is then set, the second press within the same resume passes
	 * through.
	 */
	private boolean confirmDiscardChanges() {
		if (this.backPressWarned) {
			return false;
		}
		// Warns when the save button is enabled, or outside multiple-choice mode when a question
		// exists but the answer is empty. For example, question "<b>Hi</b>" with empty answer HTML
		// warns even though saving is disabled.
		if (this.saveButton.isEnabled() || !this.multipleChoiceMode
				&& this.questionEditor.getHtml().length() > 0
				&& this.answerEditor.getHtml().length() == 0) {
			this.backPressWarned = true;
			this.showInfoDialog(this.getString(R.string.edit_message_title), "Vergessen Sie nicht, eventuelle \u00c4nderungen oder Erg\u00e4nzungen zu speichern.");
			return true;
		}
		return false;
	}

	/**
	 * Both remove buttons start disabled and are enabled only for the side that has a media name
	 * of at least 32 characters. The side comes from focus: question editor, then visible answer
	 * editor, then a visible multiple-choice layout, which counts as the answer side.
	 */
	private void updateMediaButtons() {

		this.removePictureButton.setEnabled(false);
		this.removeAudioButton.setEnabled(false);
		if (this.currentCard == null) {
			return;
		}
		// The numeric 0 in the checks below is View.VISIBLE.
		if (this.questionEditor.hasFocus()) {
			this.removePictureButton.setEnabled(this.currentCard.Content.PictureIdQ.length() >= 32);
			this.removeAudioButton.setEnabled(this.currentCard.Content.AudioIdQ.length() >= 32);
			return;
		}
		else
			if (this.answerEditor.getVisibility() == 0 && this.answerEditor.hasFocus()) {
				this.removePictureButton.setEnabled(this.currentCard.Content.PictureIdA.length() >= 32);
				this.removeAudioButton.setEnabled(this.currentCard.Content.AudioIdA.length() >= 32);
				return;
			}
			else
				if (this.multipleChoiceLayout.getVisibility() == 0) {
					this.removePictureButton.setEnabled(this.currentCard.Content.PictureIdA.length() >= 32);
					this.removeAudioButton.setEnabled(this.currentCard.Content.AudioIdA.length() >= 32);
					return;
				}
	}

	/**
	 * Enables saving when both sides have content. The question side needs HTML, a picture or an
	 * audio file. The answer side needs HTML, a picture or an audio file, and in multiple-choice
	 * mode any non-empty option text also counts. Example: an empty question with a 36-character
	 * PictureIdQ plus option 3 "Rome" enables the button.
	 */
	private void updateSaveButton() {
		if (this.currentCard == null) {
			return;
		}
		// Uses the layout's visibility, not multipleChoiceMode, so the toggle on the
		// multiple-choice button takes effect immediately.
		if (this.multipleChoiceLayout.getVisibility() == LinearLayout.VISIBLE) {
			this.saveButton.setEnabled((this.getQuestionHtml(true).length() > 0 || this.currentCard.Content.PictureIdQ.length() >= 32 || this.currentCard.Content.AudioIdQ.length() >= 32) && (this.getAnswerHtml(true).length() > 0 || this.answerText1.getText().toString().length() > 0 || this.answerText2.getText().toString().length() > 0 || this.answerText3.getText().toString().length() > 0 || this.answerText4.getText().toString().length() > 0 || this.answerText5.getText().toString().length() > 0 || this.answerText6.getText().toString().length() > 0 || this.answerText7.getText().toString().length() > 0 || this.answerText8.getText().toString().length() > 0 || this.currentCard.Content.PictureIdA.length() >= 32 || this.currentCard.Content.AudioIdA.length() >= 32));
		}
		else {
			this.saveButton.setEnabled((this.getQuestionHtml(true).length() > 0 || this.currentCard.Content.PictureIdQ.length() >= 32 || this.currentCard.Content.AudioIdQ.length() >= 32) && (this.getAnswerHtml(true).length() > 0 || this.currentCard.Content.PictureIdA.length() >= 32 || this.currentCard.Content.AudioIdA.length() >= 32));
		}
	}

	/**
	 * Plain text of the editor, as opposed to its HTML; speakText reads it.
	 */
	private String getAnswerText() {
		return this.answerEditor.getText();
	}

	private String getQuestionText() {
		return this.questionEditor.getText();
	}

	/**
	 * Creates the player at most once, rooted at the media folder, so playAudioFile can pass just
	 * the stored file name.
	 */
	private void initAudioPlayer() {
		if (this.audioPlayer != null) {
			return;
		}
		File file = new File(GlobalData.getMediaPath(this));
		this.audioPlayer = new AudioPlayer(file.getAbsolutePath());
	}

	/**
	 * Looks up every view of the current layout and attaches this activity as listener. It runs
	 * again after applyPreferences swaps the layout, because setContentView replaces all views and
	 * the old references would point to detached views.
	 */
	private void bindViews() {
		this.multipleChoiceButton = (Button) findViewById(R.id.edit_cmdMc);
		this.saveButton = (Button) findViewById(R.id.edit_cmdSave);
		this.deleteCardButton = (Button) findViewById(R.id.edit_cmdDeleteCard);
		this.addPictureButton = (Button) findViewById(R.id.edit_cmdAddPicture);
		this.removePictureButton = (Button) findViewById(R.id.edit_cmdRemovePicture);
		this.addAudioButton = (Button) findViewById(R.id.edit_cmdAddAudio);
		this.removeAudioButton = (Button) findViewById(R.id.edit_cmdRemoveAudio);
		this.questionEditor = (RichEditor) findViewById(R.id.edit_txtQuestion);
		this.answerEditor = (RichEditor) findViewById(R.id.edit_txtAnswer);
		this.headerText = (TextView) findViewById(R.id.edit_header_text);
		this.setTitle(this.getString(R.string.select_subject_lesson));
		// On these API levels the toolbar shows the title, so the in-layout header is hidden.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			this.headerText.setVisibility(TextView.GONE);
		}
		this.mediaButtonsLayout = (LinearLayout) findViewById(R.id.edit_layout_media_buttons);
		this.multipleChoiceLayout = (LinearLayout) findViewById(R.id.edit_layout_mc);
		this.scrollView = (ScrollView) findViewById(R.id.edit_scroll_view);
		this.answerCheckBox1 = (CheckBox) findViewById(R.id.edit_chkAnswer1);
		this.answerCheckBox2 = (CheckBox) findViewById(R.id.edit_chkAnswer2);
		this.answerCheckBox3 = (CheckBox) findViewById(R.id.edit_chkAnswer3);
		this.answerCheckBox4 = (CheckBox) findViewById(R.id.edit_chkAnswer4);
		this.answerCheckBox5 = (CheckBox) findViewById(R.id.edit_chkAnswer5);
		this.answerCheckBox6 = (CheckBox) findViewById(R.id.edit_chkAnswer6);
		this.answerCheckBox7 = (CheckBox) findViewById(R.id.edit_chkAnswer7);
		this.answerCheckBox8 = (CheckBox) findViewById(R.id.edit_chkAnswer8);
		this.answerText1 = (TextView) findViewById(R.id.edit_txtAnswer1);
		this.answerText2 = (TextView) findViewById(R.id.edit_txtAnswer2);
		this.answerText3 = (TextView) findViewById(R.id.edit_txtAnswer3);
		this.answerText4 = (TextView) findViewById(R.id.edit_txtAnswer4);
		this.answerText5 = (TextView) findViewById(R.id.edit_txtAnswer5);
		this.answerText6 = (TextView) findViewById(R.id.edit_txtAnswer6);
		this.answerText7 = (TextView) findViewById(R.id.edit_txtAnswer7);
		this.answerText8 = (TextView) findViewById(R.id.edit_txtAnswer8);
		this.viewFlipper = (ViewFlipper) this.findViewById(R.id.edit_layout_switcher);
		this.questionPictureView = (ImageView) this.findViewById(R.id.edit_question_showpicture);
		this.answerPictureView = (ImageView) this.findViewById(R.id.edit_answer_showpicture);
		this.questionAudioView = (ImageView) this.findViewById(R.id.edit_question_playaudio);
		this.answerAudioView = (ImageView) this.findViewById(R.id.edit_answer_playaudio);
		this.questionPictureView.getDrawable().getIntrinsicHeight();
		this.questionMediaLayout = (LinearLayout) this.findViewById(R.id.edit_layout_question_mi);
		this.answerMediaLayout = (LinearLayout) this.findViewById(R.id.edit_layout_answer_mi);

		this.multipleChoiceButton.setOnClickListener(this);
		this.saveButton.setOnClickListener(this);
		this.deleteCardButton.setOnClickListener(this);
		this.addPictureButton.setOnClickListener(this);
		this.removePictureButton.setOnClickListener(this);
		this.addAudioButton.setOnClickListener(this);
		this.removeAudioButton.setOnClickListener(this);
		this.questionEditor.setOnKeyListener(this);
		this.answerEditor.setOnKeyListener(this);
		this.answerText1.setOnKeyListener(this);
		this.answerText2.setOnKeyListener(this);
		this.answerText3.setOnKeyListener(this);
		this.answerText4.setOnKeyListener(this);
		this.answerText5.setOnKeyListener(this);
		this.answerText6.setOnKeyListener(this);
		this.answerText7.setOnKeyListener(this);
		this.answerText8.setOnKeyListener(this);
		this.questionEditor.setOnFocusChangeListener(this);
		this.answerEditor.setOnFocusChangeListener(this);

		this.questionEditor.setOnTouchListener(this);
		this.answerEditor.setOnTouchListener(this);

		this.answerText1.setOnTouchListener(this);
		this.answerText2.setOnTouchListener(this);
		this.answerText3.setOnTouchListener(this);
		this.answerText4.setOnTouchListener(this);
		this.answerText5.setOnTouchListener(this);
		this.answerText6.setOnTouchListener(this);
		this.answerText7.setOnTouchListener(this);
		this.answerText8.setOnTouchListener(this);

		this.questionPictureView.setOnClickListener(this);
		this.answerPictureView.setOnClickListener(this);
		this.questionAudioView.setOnClickListener(this);
		this.answerAudioView.setOnClickListener(this);

		this.scrollView.setOnTouchListener(this);
		this.viewFlipper.setOnTouchListener(this);
		// Media buttons stay hidden; pictures and audio are reached through the icons in the
		// question and answer media rows.
		this.mediaButtonsLayout.setVisibility(LinearLayout.GONE);
		this.questionMediaLayout.setVisibility(LinearLayout.VISIBLE);
		this.answerMediaLayout.setVisibility(LinearLayout.VISIBLE);
		this.questionEditor.setEditorHeight(150);
		this.questionEditor.setEditorFontSize(18);
		this.questionEditor.setEditorFontColor(Color.BLACK);

		this.questionEditor.setPadding(10, 10, 10, 10);
		this.questionEditor.setPlaceholder("Hier tippen, um die Frage einzugeben...");
		// The editors do not take typed input; a tap reaches onTouch, which opens
		// MemoStep6HtmlEditor and brings the result back through request 12.
		this.questionEditor.setInputEnabled(false);
		this.questionEditor.setVerticalScrollBarEnabled(false);
		// Keeps questionHtml in step with the editor so getQuestionHtml has a value even while
		// getHtml returns empty.
		this.questionEditor.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
			@Override
			public void onTextChange(String text) {
				MemoStep6Edit.this.questionHtml = text;
			}
		});

		this.answerEditor.setEditorHeight(150);
		this.answerEditor.setEditorFontSize(18);
		this.answerEditor.setEditorFontColor(Color.BLACK);
		this.answerEditor.setPadding(10, 10, 10, 10);
		this.answerEditor.setPlaceholder("Hier tippen, um die L\u00f6sung einzugeben...");
		this.answerEditor.setInputEnabled(false);
		this.answerEditor.setVerticalScrollBarEnabled(false);
		this.answerEditor.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
			@Override
			public void onTextChange(String text) {
				MemoStep6Edit.this.answerHtml = text;
			}
		});
	}

	/**
	 * Without a picture on the current side it goes straight to choosing a source. Otherwise it
	 * shows a thumbnail dialog with show, load and delete buttons; tapping the thumbnail also
	 * opens the zoom view.
	 */
	private void showImageOptions() {
		boolean hasPicture = this.editingAnswer ? this.currentCard.Content.PictureIdA.length() >= 32 : this.currentCard.Content.PictureIdQ.length() >= 32;
		if (!hasPicture) {
			this.choosePictureSource();
			return;
		}
		try {
			View view = View.inflate(this, R.layout.image_dialog_view, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.imv_picture);
			this.showPictureThumbnail(imageView, this.editingAnswer);
			View.OnClickListener onClickListener = new View.OnClickListener() {

				public void onClick(View view) {
					MemoStep6Edit.this.openImageZoom(MemoStep6Edit.this.editingAnswer);
				}
			};
			imageView.setOnClickListener(onClickListener);
			new AlertDialog.Builder(this).setView(view).setTitle(this.getResources().getString(R.string.edit_msg_image_show_or_load_title)).setPositiveButton(this.getString(R.string.edit_msg_image_show), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.dismiss();
					MemoStep6Edit.this.openImageZoom(MemoStep6Edit.this.editingAnswer);
				}
			}).setNeutralButton(this.getString(R.string.edit_msg_image_load), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.dismiss();
					MemoStep6Edit.this.choosePictureSource();
				}
			}).setNegativeButton(this.getString(R.string.edit_msg_image_delete), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.dismiss();
					MemoStep6Edit.this.confirmDeletePicture();
				}
			}).show();
		}
		catch (Exception e) {
			AppLogger.logErrorWithTag(logTag, "", e);
		}
	}

	/**
	 * A tap while audio plays stops it; otherwise it plays the current side's file when one is
	 * set, and does nothing when none is.
	 */
	private void toggleAudioPlayback() {
		this.initAudioPlayer();
		if (this.audioPlayer != null && this.audioPlayer.isPlaying()) {
			this.audioPlayer.stop();
			return;
		}
		boolean hasAudio = this.editingAnswer ? this.currentCard.Content.AudioIdA.length() >= 32 : this.currentCard.Content.AudioIdQ.length() >= 32;
		if (hasAudio) {
			this.playAudioFile(this.editingAnswer);
		}
	}

	/**
	 * Only the stored name is cleared, and the icon is set back to the add-image drawable when the
	 * user confirms; the file in the media folder is left in place.
	 */
	private void confirmDeletePicture() {
		AlertDialog.Builder builder;
		if (!this.editingAnswer) {
			if (this.currentCard.Content.PictureIdQ.length() <= 32) {
				return;
			}
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.edit_msg_image_delete_text_question).setTitle(R.string.edit_msg_image_delete_title).setCancelable(false).setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialogInterface, int which) {
					MemoStep6Edit.this.currentCard.Content.PictureIdQ = "";
					MemoStep6Edit.this.questionPictureView.setImageResource(R.drawable.image_add);
					dialogInterface.cancel();
				}
			}).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.cancel();
				}
			});
		} else {
			if (this.currentCard.Content.PictureIdA.length() <= 32) {
				return;
			}
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.edit_msg_image_delete_text_answer).setTitle(R.string.edit_msg_image_delete_title).setCancelable(false).setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialogInterface, int which) {
					MemoStep6Edit.this.currentCard.Content.PictureIdA = "";
					MemoStep6Edit.this.answerPictureView.setImageResource(R.drawable.image_add);
					dialogInterface.cancel();
				}
			}).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.cancel();
				}
			});
		}
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		this.updateSaveButton();
		this.updateMediaButtons();
	}

	/**
	 * Opens the built-in browser filtered to the listed extensions; its result comes back as
	 * "file_name" and "file_path" extras under request code 6.
	 */
	private void launchAudioFileExplorer() {
		try {
			Intent intent = new Intent(this, MemoStep6FileBrowser.class);
			intent.putExtra("file_extension", ".mp3,.wav,.wave");
			this.requestCode = 6;
			this.activityLauncher.launch(intent);
		} catch (Exception e) {
			AppLogger.logErrorWithTag(logTag, "", e);
		}
	}

	/**
	 * Both paths use request code 5. The system picker returns a content URI that is decoded to a
	 * bitmap; the browser returns a file name and folder that are copied.
	 */
	private void launchImagePicker() {
		try {
			Intent intent;
			if (this.useSystemImagePicker) {
				intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				this.requestCode = 5;
				this.activityLauncher.launch(intent);
			}
			else {
				intent = new Intent(this, MemoStep6FileBrowser.class);
				intent.putExtra("file_extension", ".png,.jpg,.gif,.bmp,.gif");
				this.requestCode = 5;
				this.activityLauncher.launch(intent);
			}
		}
		catch (Exception e) {
			AppLogger.logErrorWithTag(logTag, "", e);
		}
	}

	/**
	 * Clears pending file lists, then rebuilds the screen from currentCard. detectMultipleChoice
	 * must run first, so the options layout is visible before parseAnswerFields fills it; clearing
	 * only works on a visible layout. A null card shows an error and leaves the fields untouched.
	 */
	private void loadCard() {
		if (this.pendingQuestionFiles != null && this.pendingQuestionFiles.size() > 0) {
			this.pendingQuestionFiles.clear();
		}
		if (this.pendingAnswerFiles != null && this.pendingAnswerFiles.size() > 0) {
			this.pendingAnswerFiles.clear();
		}
		if (this.currentCard == null) {
			this.showErrorDialog(this.getString(R.string.edit_message_title), this.getString(R.string.edit_msg_card_not_loaded_try_again));
			return;
		}
		this.detectMultipleChoice();
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		SpannableStringBuilder spannableStringBuilder2 = new SpannableStringBuilder();
		this.setQuestionHtml(this.currentCard.Content.Question);
		// Refills option texts and checkboxes from the card's answer and sets multipleChoiceMode
		// again; the answer editor only gets the answer when that mode is off.
		this.parseAnswerFields();

		if (!this.multipleChoiceMode) {
			this.setAnswerHtml(this.currentCard.Content.Answer);
		} else {
			if (this.answerText1.getVisibility() == TextView.VISIBLE) {
				this.answerText1.setTextSize(this.textSize);
			}
			if (this.answerText2.getVisibility() == TextView.VISIBLE) {
				this.answerText2.setTextSize(this.textSize);
			}
			if (this.answerText3.getVisibility() == TextView.VISIBLE) {
				this.answerText3.setTextSize(this.textSize);
			}
			if (this.answerText4.getVisibility() == TextView.VISIBLE) {
				this.answerText4.setTextSize(this.textSize);
			}
			if (this.answerText5.getVisibility() == TextView.VISIBLE) {
				this.answerText5.setTextSize(this.textSize);
			}
			if (this.answerText6.getVisibility() == TextView.VISIBLE) {
				this.answerText6.setTextSize(this.textSize);
			}
			if (this.answerText7.getVisibility() == TextView.VISIBLE) {
				this.answerText7.setTextSize(this.textSize);
			}
			if (this.answerText8.getVisibility() == TextView.VISIBLE) {
				this.answerText8.setTextSize(this.textSize);
			}
		}
		// Called last so the audio icons match the loaded card.
		this.updateMediaIcons();
	}

	/**
	 * && binds before ||, so an icon shows when an audio file is set, or when the side has text
	 * and audioAutoplay is on. Visibility 0 is VISIBLE and 4 is INVISIBLE, which keeps the icon's
	 * space in the row. Example: AudioIdQ "" with question "Hund" and autoplay off hides the
	 * question icon.
	 */
	private void updateMediaIcons() {
		boolean bl = this.currentCard.Content.AudioIdQ.length() >= 32 || this.currentCard.Content.Question.length() > 0 && this.audioAutoplay;
		boolean bl2 = this.currentCard.Content.AudioIdA.length() >= 32 || this.currentCard.Content.Answer.length() > 0 && this.audioAutoplay;

		if (bl) {
			this.questionAudioView.setVisibility(0);
		} else {
			this.questionAudioView.setVisibility(4);
		}

		if (bl2) {
			this.answerAudioView.setVisibility(0);
		} else {
			this.answerAudioView.setVisibility(4);
		}
	}

	/**
	 * Loads a bitmap from a content uri; returns null if it cannot be read.
	 */
	private Bitmap loadBitmapFromUri(ContentResolver contentResolver, Uri uri) {
		Bitmap bitmap = null;
		try {
			// Used below API 28 only; newer levels decode through ImageDecoder in
			// handleActivityResult.
			bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/*
	  This method saves a Bitmap as a Jpeg, and returns the file path
	 */
	private String saveBitmapToFile(Bitmap bitmap, String toPath) {
		int quality = 100;
		String filename = toPath;
		Bitmap bm = bitmap;
		Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;
		// The whole JPEG at quality 100 is compressed into memory first, then written in one call.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		bm.compress(outputFormat, quality, outStream);
		File saveFile = new File(filename);
		try {
			saveFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(saveFile);
			try {
				fos.write(outStream.toByteArray());
				// The media scanner is told about the new file with the JPEG mime type.
				MediaScannerConnection.scanFile(this, new String[] { saveFile.getPath() }, new String[] { "image/jpeg" }, null);
			} finally {
				fos.close();
			}
			// The caller does not use this path; it checks whether the target file exists after
			// the write.
			return saveFile.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Shows the picture of the question or the answer in the given image view.
	 */
	private void showPictureThumbnail(ImageView imageView, boolean answer) {
		try {
			String mediaPath = "";
			if (answer) {
				// Names shorter than 32 characters mean no picture, and the view keeps its current
				// drawable.
				if (this.currentCard.Content.PictureIdA.length() < 32) {
					return;
				}
				mediaPath = this.currentCard.Content.PictureIdA;
			} else {
				if (this.currentCard.Content.PictureIdQ.length() < 32) {
					return;
				}
				mediaPath = this.currentCard.Content.PictureIdQ;
			}
			// Stored names are relative; the absolute path is built from the media folder each
			// time.
			File folder = new File(GlobalData.getMediaPath(this));
			mediaPath = folder.getAbsolutePath() + "/" + mediaPath;
			File file = new File(mediaPath);
			if (!file.exists() || !file.canRead()) {
				return;
			}
			// Large files are downsampled, so a thumbnail never decodes the full-size image.
			Bitmap bitmap = this.decodeSampledBitmap(mediaPath);
			imageView.setImageDrawable(new BitmapDrawable(this.getResources(), bitmap));
		}
		catch (Exception e) {
			AppLogger.logErrorWithTag(logTag, "", e);
		}
	}

	/**
	 * true shows the save label, false the add label. Screens opened from administration and
	 * narrower than 600 pixels keep the label they already have.
	 */
	private void setSaveButtonLabel(Boolean shouldSave) {
		if (this.fromAdministration) {
			if (Resources.getSystem().getDisplayMetrics().widthPixels < 600) {
				return;
			}
		}

		if (shouldSave) {
			this.saveButton.setText(R.string.edit_cmd_save_text);
		} else {
			this.saveButton.setText(R.string.edit_cmd_add_text);
		}
	}

	/**
	 * The neutral OK button's listener does nothing beyond the dialog closing.
	 */
	private void showInfoDialog(String string, String string2) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(string).setMessage(string2).setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialogInterface, int which) {
			}
		}).create();
		alertDialog.show();
	}

	/**
	 * The options layout and the answer editor are mutually exclusive. Showing the options clears
	 * the checkboxes but not the texts; clearMultipleChoiceFields does both.
	 */
	private void setMultipleChoiceVisible(boolean visible) {
		if (visible) {
			this.multipleChoiceLayout.setVisibility(LinearLayout.VISIBLE);
			this.answerCheckBox1.setChecked(false);
			this.answerCheckBox2.setChecked(false);
			this.answerCheckBox3.setChecked(false);
			this.answerCheckBox4.setChecked(false);
			this.answerCheckBox5.setChecked(false);
			this.answerCheckBox6.setChecked(false);
			this.answerCheckBox7.setChecked(false);
			this.answerCheckBox8.setChecked(false);
			this.answerEditor.setVisibility(LinearLayout.GONE);
		} else {
			this.multipleChoiceLayout.setVisibility(LinearLayout.GONE);
			this.answerEditor.setVisibility(LinearLayout.VISIBLE);
		}
	}

	/**
	 * Fills the multiple choice fields from the answer text. Options are written as
	 * "{*# correct #*}" / "{*> wrong <*}" or, in the older format, "{# correct #}" / "{> wrong <}".
	 */
	private boolean loadAnswerOptions(String answer) {
		String text;
		// An empty argument reads the card's stored answer (parseAnswerFields); a non-empty one
		// comes from the saved instance state.
		if (answer.length() == 0) {
			text = this.currentCard.Content.Answer.trim();
		} else {
			text = answer;
		}
		this.multipleChoiceMode = false;
		boolean oldFormat;
		if (text.length() > 0) {
			// New format: the text must open with "{*#" or "{*>" and contain the matching closing
			// marker at index 3 or later.
			if (text.startsWith("{*#") && text.indexOf("#*}") >= 3 || text.startsWith("{*>") && text.indexOf("<*}") >= 3) {
				this.multipleChoiceMode = true;
			}
			// && binds before ||, so an answer starting "{>" with "<}" counts as old format even
			// when the first test already matched. oldFormat is true only when this branch fires.
			if (!this.multipleChoiceMode && text.startsWith("{#") && text.indexOf("#}") >= 2 || text.startsWith("{>") && text.indexOf("<}") >= 2) {
				this.multipleChoiceMode = true;
				oldFormat = true;
			} else {
				oldFormat = false;
			}
		} else {
			oldFormat = false;
		}
		// Removing the asterisks turns "{*# a #*}" into "{# a #}", so one parser handles both
		// formats.
		if (!oldFormat) {
			text = text.replace("{*", "{").replace("*}", "}");
		}
		// Shows or hides the options before clearing them, since clearing only touches a visible
		// layout.
		this.setMultipleChoiceVisible(this.multipleChoiceMode);
		this.clearMultipleChoiceFields();
		if (!this.multipleChoiceMode) {
			return false;
		}
		// Text before the first "{" and after the last "}" is dropped.
		String fromFirstBrace = text.substring(text.indexOf("{"));
		String options = fromFirstBrace.substring(0, fromFirstBrace.lastIndexOf("}") + 1);
		String separator;
		if (oldFormat) {
			if (options.indexOf("\\r") > 5 && options.indexOf("\\n") > 6) {
				options = options.replaceAll("\\r", "");
			}
			separator = options.indexOf("\\r") > 5 ? "[\\r]" : "[\\n]";
		} else {
			if (options.indexOf("\\r") > 5 && options.indexOf("\\n") > 6) {
				options = options.replaceAll("\\r", "");
			}
			separator = options.indexOf("\\r") > 5 ? "[}\\r{]" : "[}\\n{]";
		}
		// In the usual case the separator is a character class, so each brace and line break
		// splits. Example: "{# a #}\n{> b <}" yields "", "# a #", "", "", "> b <"; empties are
		// skipped, and the braces are added back below.
		String[] stringArray = options.split(separator);
		if (stringArray.length > 0) {
			int n = 0;
			for (int n2 = 0; n2 <= stringArray.length - 1; n2++) {
				stringArray[n2] = stringArray[n2].trim();
				if (stringArray[n2].length() <= 0) {
					continue;
				}
				// Braces are restored only for pieces longer than 3 characters; shorter ones fail
				// the marker test and are dropped.
				if (stringArray[n2].length() > 3 && !stringArray[n2].startsWith("{")) {
					stringArray[n2] = "{" + stringArray[n2];
				}
				if (stringArray[n2].length() > 3 && !stringArray[n2].endsWith("}")) {
					stringArray[n2] = stringArray[n2] + "}";
				}
				// A piece that does not start with a correct or wrong marker is not an option.
				if (!stringArray[n2].startsWith("{#") & !stringArray[n2].startsWith("{>")) {
					continue;
				}
				stringArray[n2] = stringArray[n2].trim();
				String option = stringArray[n2];
				// "{#" marks a correct option, "{>" a wrong one; all markers are stripped from the
				// text that is shown.
				boolean correct = option.startsWith("{#");
				String optionText = option.replace("{#", "").replace("#}", "").replace("{>", "").replace("<}", "").trim();
				if (optionText.length() <= 0) {
					continue;
				}
				CheckBox checkBox;
				// n counts only accepted options, so a skipped piece leaves no gap; a ninth or
				// later option hits the default and is ignored.
				switch (++n) {
					case 1:
						this.answerText1.setText(optionText);
						checkBox = this.answerCheckBox1;
						break;
					case 2:
						this.answerText2.setText(optionText);
						checkBox = this.answerCheckBox2;
						break;
					case 3:
						this.answerText3.setText(optionText);
						checkBox = this.answerCheckBox3;
						break;
					case 4:
						this.answerText4.setText(optionText);
						checkBox = this.answerCheckBox4;
						break;
					case 5:
						this.answerText5.setText(optionText);
						checkBox = this.answerCheckBox5;
						break;
					case 6:
						this.answerText6.setText(optionText);
						checkBox = this.answerCheckBox6;
						break;
					case 7:
						this.answerText7.setText(optionText);
						checkBox = this.answerCheckBox7;
						break;
					case 8:
						this.answerText8.setText(optionText);
						checkBox = this.answerCheckBox8;
						break;
					default:
						continue;
				}
				checkBox.setChecked(correct);
			}
		}
		// True means multiple-choice mode was detected, whether or not any option was filled.
		return true;
	}

	/**
	 * Decodes an image file with a sample size that keeps it at most about 1800 pixels wide and high.
	 *
	 * @param path image file
	 * @return the decoded bitmap
	 */
	private Bitmap decodeSampledBitmap(String path) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		// reading only the size of original file
		options.inSampleSize = 1;
		options.inJustDecodeBounds = true;
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(path, options);

		// decrease resolution, if greater than 1800
		if (options.outWidth > 1800 || options.outHeight > 1800) {
			// Each step checks the size after the current sample size. Example: 4000x3000 gives
			// 2000 at size 2, which is still over 1800, so size 4 gives 1000x750 and the last step
			// keeps 4.
			options.inSampleSize = 2;
		}

		if (options.outWidth / options.inSampleSize > 1800 || options.outHeight / options.inSampleSize > 1800) {
			options.inSampleSize = 4;
		}

		if (options.outWidth / options.inSampleSize > 1800 || options.outHeight / options.inSampleSize > 1800) {
			options.inSampleSize = 8;
		}

		// increase sample size for small screens
		if (options.inSampleSize > 1 && Resources.getSystem().getDisplayMetrics().widthPixels * Resources.getSystem().getDisplayMetrics().heightPixels <= 100000) {
			// On screens with at most 200000 pixels, such as 480x320 = 153600, a sample size above
			// 1 is doubled once more; the largest result is 16.
			options.inSampleSize *= 2;
		} else
		if (options.inSampleSize > 1 && Resources.getSystem().getDisplayMetrics().widthPixels * Resources.getSystem().getDisplayMetrics().heightPixels <= 200000) {
			options.inSampleSize *= 2;
		}
		// A second, real decode with the chosen sample size in ARGB_8888.
		options.inJustDecodeBounds = false;
		options.inScaled = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Prefers the editor's current HTML and falls back to answerHtml when the editor returns
	 * nothing. With raw false, the absolute media folder prefix (backslashes turned into slashes)
	 * becomes the placeholder, so src="<media folder>/x.jpg" is stored as
	 * src="###_MEDIA_FOLDER_###x.jpg"; setAnswerHtml reverses this.
	 */
	private String getAnswerHtml(boolean raw) {
		String html = "";
		if (this.answerEditor.getHtml().length() > 0) {
			html = this.answerEditor.getHtml();
		}
		else {
			html = this.answerHtml;
		}
		if (!raw) {
			html = html.replace((GlobalData.getMediaPath(this) + "/").replace("\\", "/"), "###_MEDIA_FOLDER_###");
		}

		return html;
	}

	/**
	 * Only an OK button that closes the dialog; the screen stays open unless the caller finishes
	 * it.
	 */
	private void showErrorDialog(String title, String message) {
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {}
		};
		AlertDialog alertDialog = (new AlertDialog.Builder(this)).setTitle(title).setMessage(message).setNeutralButton(R.string.button_ok, onClickListener).create();
		alertDialog.show();
	}

	/**
	 * Same lookup and placeholder replacement as getAnswerHtml, for the question editor.
	 */
	private String getQuestionHtml(boolean raw) {
		String html = "";
		if (this.questionEditor.getHtml().length() > 0) {
			html = this.questionEditor.getHtml();
		}
		else {
			html = this.questionHtml;
		}
		if (!raw) {
			html = html.replace((GlobalData.getMediaPath(this) + "/").replace("\\", "/"), "###_MEDIA_FOLDER_###");
		}

		return html;
	}

	/**
	 * Expands the placeholder to this device's media folder before the editor renders the HTML,
	 * then refreshes the save button. The refresh does nothing while currentCard is null.
	 */
	private void setAnswerHtml(String html) {
		this.answerHtml = html.replace("###_MEDIA_FOLDER_###", (GlobalData.getMediaPath(this) + "/").replace("\\", "/"));
		this.answerEditor.setHtml(this.answerHtml);
		updateSaveButton();
	}

	private void setQuestionHtml(String html) {
		this.questionHtml = html.replace("###_MEDIA_FOLDER_###", (GlobalData.getMediaPath(this) + "/").replace("\\", "/"));
		this.questionEditor.setHtml(this.questionHtml);
		updateSaveButton();
	}

	/**
	 * Does nothing without a player; the question's HTML editor releases it, and
	 * toggleAudioPlayback recreates it first. A side without an audio file falls back to
	 * speakText, which speaks only when audioAutoplay is set.
	 */
	private void playAudioFile(boolean answer) {
		try {
			if (this.audioPlayer == null) {
				return;
			}
			String mediaFileName = "";

			if (answer) {
				if (this.currentCard.Content.AudioIdA.length() < 32) {
					this.speakText(answer);
					return;
				}
				mediaFileName = this.currentCard.Content.AudioIdA;
			}
			else {
				if (this.currentCard.Content.AudioIdQ.length() < 32) {
					this.speakText(answer);
					return;
				}
				mediaFileName = this.currentCard.Content.AudioIdQ;
			}
			// The player gets the bare file name and resolves it against the media folder it was
			// created with.
			this.audioPlayer.play(mediaFileName, this.appContext);
		}
		catch (Exception e) {
			AppLogger.logErrorWithTag(logTag, "", e);
		}
	}

	/**
	 * Opens MemoStep6Image with the absolute picture path. A missing or unreadable file shows an
	 * info dialog instead. Request code 11 has no branch in handleActivityResult, so its result
	 * only triggers the common refresh.
	 */
	private void openImageZoom(boolean answer) {
		try {
			String mediaPath = "";

			if (answer) {
				if (this.currentCard.Content.PictureIdA.length() < 32) {
					return;
				}
				mediaPath = this.currentCard.Content.PictureIdA;
			}
			else {
				if (this.currentCard.Content.PictureIdQ.length() < 32) {
					return;
				}
				mediaPath = this.currentCard.Content.PictureIdQ;
			}
			File folder = new File(GlobalData.getMediaPath(this));
			mediaPath = folder.getAbsolutePath() + "/" + mediaPath;
			File file = new File(mediaPath);
			if (!file.exists() || !file.canRead()) {
				this.showInfoDialog(this.getString(R.string.edit_message_title), this.getString(R.string.edit_msg_picture_or_file_not_existing));
				return;
			}
			Intent intent = new Intent(this, MemoStep6Image.class);
			intent.putExtra("filePath", mediaPath);
			try {
				this.requestCode = 11;
				this.activityLauncher.launch(intent);
				this.overridePendingTransition(R.anim.fade_in_from_left, R.anim.fade_out_right);
			} catch (Exception e) {
				AppLogger.logErrorWithTag(logTag, "", e);
			}
		}
		catch (Exception e2) {
			AppLogger.logErrorWithTag(logTag, "", e2);
		}
	}

	/**
	 * Speaks the editor's plain text with a German SpeechEngine created for this call. shutdown
	 * runs on both the normal path and when speak throws; the rethrown error is then logged by the
	 * outer catch.
	 */
	private void speakText(boolean answer) {
		try {
			if (!this.audioAutoplay) {
				return;
			}
			String text = "";

			if (answer) {
				if (this.getAnswerText().length() < 1) {
					return;
				}
				text = this.getAnswerText();
			}
			else {
				if (this.getQuestionText().length() < 1) {
					return;
				}
				text = this.getQuestionText();
			}
			SpeechEngine speechEngine = new SpeechEngine(this, Locale.GERMAN);
			try {
				speechEngine.speak(text);
			} catch (Throwable th) {
				speechEngine.shutdown();
				throw th;
			}
			speechEngine.shutdown();
		}
		catch (Exception exception) {
			AppLogger.logErrorWithTag(logTag, "", exception);
		}
	}

	/**
	 * Adds currentCard as a new card. Content is stored with the media placeholder, the options
	 * come from collectMultipleChoiceAnswers, and Level starts at 1. On status 2 the fields are
	 * cleared and a fresh card is created so the next one can be typed. -3 shows the card-limit
	 * message, and other values show an error. Returns false for ids below 1, including when an
	 * exception is logged.
	 */
	private boolean saveNewCard() {
		boolean result = true;
		long id = 0L;
		try {
			this.currentCard.Content.Question = this.getQuestionHtml(false);
			// In multiple-choice mode, saving stops with false when no option has text.
			if (this.multipleChoiceLayout.getVisibility() == 0) {
				if (!this.collectMultipleChoiceAnswers()) {
					return false;
				}
				String string = this.multipleChoiceLayout.getTag().toString();
				this.currentCard.Content.Answer = string;
			}
			else {
				this.currentCard.Content.Answer = this.getAnswerHtml(false);
			}
			this.currentCard.Level = 1;
			// The returned long is compared as an int status below.
			id = this.cardRepository.addCard(this.currentCard, this.deckInfo.question);
			int status = (int) id;
			if (status == -3) {
				this.showInfoDialog(this.getString(R.string.edit_message_title), this.getString(R.string.edit_msg_add_no_further_cards_in_freeversion));
			}
			else if (status == 2) {
				// The cleared fields and new card let the user enter the next card without leaving
				// the screen.
				this.setQuestionHtml("");

				if (this.multipleChoiceLayout.getVisibility() == 0) {
					this.clearMultipleChoiceFields();
				}
				else {
					this.setAnswerHtml("");
				}
				this.switchToQuestionView();
				this.currentCard = this.cardRepository.createCard();
				this.updateSaveButton();
				this.questionPictureView.setImageResource(R.drawable.image_add);
				this.answerPictureView.setImageResource(R.drawable.image_add);
				this.questionAudioView.setVisibility(4);
				this.answerAudioView.setVisibility(4);
			}
			else {
				this.showInfoDialog(this.getString(R.string.edit_message_title), this.getString(R.string.edit_msg_error_in_add_card));
			}
		}
		catch (Exception e) {
			AppLogger.logErrorWithTag(logTag, "", e);
			this.showErrorDialog(this.getString(R.string.edit_errormsg_title), this.getString(R.string.edit_msg_card_not_added_try_again));
		}

		if (id < 1) {
			result = false;
		}
		return result;
	}

	/**
	 * Serializes the non-empty options in field order as "{*# text #*}" for checked and "{*> text
	 * <*}" for unchecked, each followed by the system line separator. Example: option 1 "Paris"
	 * checked and option 3 "Rome" unchecked give "{*# Paris #*}" + separator + "{*> Rome <*}" +
	 * separator. The result is stored in the layout's tag; false leaves the tag unchanged.
	 */
	private boolean collectMultipleChoiceAnswers() {
		if (this.multipleChoiceLayout.getVisibility() != 0) {
			return false;
		}
		String string = "";
		if (this.answerText1.getText().toString().trim().length() > 0) {
			StringBuilder stringBuilder = new StringBuilder().append("");
			String string2 = this.answerCheckBox1.isChecked() ? "{*# " + this.answerText1.getText().toString().trim() + " #*}" : "{*> " + this.answerText1.getText().toString().trim() + " <*}";
			string = stringBuilder.append(string2).toString() + System.getProperty("line.separator");
		}
		if (this.answerText2.getText().toString().trim().length() > 0) {
			StringBuilder stringBuilder = new StringBuilder().append(string);
			String string3 = this.answerCheckBox2.isChecked() ? "{*# " + this.answerText2.getText().toString().trim() + " #*}" : "{*> " + this.answerText2.getText().toString().trim() + " <*}";
			string = stringBuilder.append(string3).toString() + System.getProperty("line.separator");
		}
		if (this.answerText3.getText().toString().trim().length() > 0) {
			StringBuilder stringBuilder = new StringBuilder().append(string);
			String string4 = this.answerCheckBox3.isChecked() ? "{*# " + this.answerText3.getText().toString().trim() + " #*}" : "{*> " + this.answerText3.getText().toString().trim() + " <*}";
			string = stringBuilder.append(string4).toString() + System.getProperty("line.separator");
		}
		if (this.answerText4.getText().toString().trim().length() > 0) {
			StringBuilder stringBuilder = new StringBuilder().append(string);
			String string5 = this.answerCheckBox4.isChecked() ? "{*# " + this.answerText4.getText().toString().trim() + " #*}" : "{*> " + this.answerText4.getText().toString().trim() + " <*}";
			string = stringBuilder.append(string5).toString() + System.getProperty("line.separator");
		}
		if (this.answerText5.getText().toString().trim().length() > 0) {
			StringBuilder stringBuilder = new StringBuilder().append(string);
			String string6 = this.answerCheckBox5.isChecked() ? "{*# " + this.answerText5.getText().toString().trim() + " #*}" : "{*> " + this.answerText5.getText().toString().trim() + " <*}";
			string = stringBuilder.append(string6).toString() + System.getProperty("line.separator");
		}
		if (this.answerText6.getText().toString().trim().length() > 0) {
			StringBuilder stringBuilder = new StringBuilder().append(string);
			String string7 = this.answerCheckBox6.isChecked() ? "{*# " + this.answerText6.getText().toString().trim() + " #*}" : "{*> " + this.answerText6.getText().toString().trim() + " <*}";
			string = stringBuilder.append(string7).toString() + System.getProperty("line.separator");
		}
		if (this.answerText7.getText().toString().trim().length() > 0) {
			StringBuilder stringBuilder = new StringBuilder().append(string);
			String string8 = this.answerCheckBox7.isChecked() ? "{*# " + this.answerText7.getText().toString().trim() + " #*}" : "{*> " + this.answerText7.getText().toString().trim() + " <*}";
			string = stringBuilder.append(string8).toString() + System.getProperty("line.separator");
		}
		if (this.answerText8.getText().toString().trim().length() > 0) {
			StringBuilder stringBuilder = new StringBuilder().append(string);
			String string9 = this.answerCheckBox8.isChecked() ? "{*# " + this.answerText8.getText().toString().trim() + " #*}" : "{*> " + this.answerText8.getText().toString().trim() + " <*}";
			string = stringBuilder.append(string9).toString() + System.getProperty("line.separator");
		}
		// Callers read the tag only after a true return, because a false return keeps a tag from
		// an earlier call.
		if (string.length() > 0) {
			this.multipleChoiceLayout.setTag(string);
			return true;
		}
		return false;
	}

	/**
	 * Asks for confirmation, then calls the repository with the card's uId; only a return of 1
	 * counts as success. Success ends the screen with RESULT_OK, the card id, the list position
	 * and deleted = true. Failure or an exception shows an error and stays.
	 */
	private void confirmDeleteCard() {
		new AlertDialog.Builder(this)
				.setTitle(this.appContext.getString(R.string.administration_delete_card_title))
				.setMessage(this.appContext.getString(R.string.administration_delete_card))
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						boolean error;
						try {
							error = MemoStep6Edit.this.cardRepository.storeTexts(MemoStep6Edit.this.currentCard.uId) != 1;
						}
						catch (Exception e) {
							AppLogger.logErrorWithTag(logTag, "", e);
							error = true;
						}
						if (error) {
							MemoStep6Edit.this.showInfoDialog(MemoStep6Edit.this.appContext.getString(R.string.edit_errormsg_title), MemoStep6Edit.this.appContext.getString(R.string.edit_msg_error_delete_card));
						}
						else {
							Intent result = new Intent();
							result.putExtra("cardId", MemoStep6Edit.this.currentCard._id);
							result.putExtra("selectedItemPosition", MemoStep6Edit.this.selectedItemPosition);
							result.putExtra("deleted", true);
							MemoStep6Edit.this.setResult(RESULT_OK, result);
							MemoStep6Edit.this.finish();
						}
					}
				})
				.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
					}
				})
				.show();
	}

	/**
	 * An empty argument makes loadAnswerOptions read the card's stored answer.
	 */
	private boolean parseAnswerFields() {
		return this.loadAnswerOptions("");
	}

	/**
	 * Works only in the flipper layout while it is visible. If the current page is not the
	 * question page, it steps back one page with fade animations.
	 */
	private void switchToQuestionView() {
		if (this.viewFlipper.getVisibility() != 0) {
			return;
		}
		this.viewFlipper.setInAnimation(AnimationPresets.fadeIn(this.appContext));
		this.viewFlipper.setOutAnimation(AnimationPresets.fadeOut(this.appContext));
		if (this.viewFlipper.getCurrentView().getId() == R.id.edit_layout_question) {
			return;
		}
		this.viewFlipper.showPrevious();
	}

	private void loadDeckInfo()
	{
		// get current selection data
		this.deckInfo = GlobalData.loadSelection(AppUtils.getPreferences(this));
		// a caller may hand over its selection object instead
		if (this.getIntent().hasExtra("mSelectionObject")) {
			this.deckInfo = (SelectionSettings) this.getIntent().getSerializableExtra("mSelectionObject");
		}
		// Falls back to empty settings so later field reads do not see a null object; this runs in
		// onCreate and again on every resume.
		if (this.deckInfo == null) {
			this.deckInfo = new SelectionSettings();
		}
	}

	/**
	 * Reads the edit preferences and applies those that changed. text_zoom is stored as a string;
	 * a non-numeric value throws, and during onCreate that lands in its catch, which shows the
	 * error and finishes. Option checkboxes get the new size only when they are visible in
	 * multiple-choice mode.
	 */
	private void applyPreferences() {
		SharedPreferences sharedPreferences = MemoStep6Settings2.getPreferences(this);
		String text = sharedPreferences.getString("text_alignment", "left");
		if (!text.equalsIgnoreCase("center")) {
			text.equalsIgnoreCase("right");
		}
		if (Integer.parseInt(sharedPreferences.getString("text_zoom", Integer.toString(100))) != this.textZoom) {
			this.textZoom = Integer.parseInt(sharedPreferences.getString("text_zoom", Integer.toString(100)));

			this.questionEditor.setTextZoom(this.textZoom);
			this.answerEditor.setTextZoom(this.textZoom);

			this.textSize = AppUtils.zoomToTextSize(this.textZoom);
			if (this.multipleChoiceMode) {
				if (this.answerCheckBox1.getVisibility() == CheckBox.VISIBLE) {
					this.answerCheckBox1.setTextSize(this.textSize);
				}
				if (this.answerCheckBox2.getVisibility() == CheckBox.VISIBLE) {
					this.answerCheckBox2.setTextSize(this.textSize);
				}
				if (this.answerCheckBox3.getVisibility() == CheckBox.VISIBLE) {
					this.answerCheckBox3.setTextSize(this.textSize);
				}
				if (this.answerCheckBox4.getVisibility() == CheckBox.VISIBLE) {
					this.answerCheckBox4.setTextSize(this.textSize);
				}
				if (this.answerCheckBox5.getVisibility() == CheckBox.VISIBLE) {
					this.answerCheckBox5.setTextSize(this.textSize);
				}
				if (this.answerCheckBox6.getVisibility() == CheckBox.VISIBLE) {
					this.answerCheckBox6.setTextSize(this.textSize);
				}
				if (this.answerCheckBox7.getVisibility() == CheckBox.VISIBLE) {
					this.answerCheckBox7.setTextSize(this.textSize);
				}
				if (this.answerCheckBox8.getVisibility() == CheckBox.VISIBLE) {
					this.answerCheckBox8.setTextSize(this.textSize);
				}
			}
		}
		this.audioAutoplay = sharedPreferences.getBoolean("audio_autoplay", false);
		this.audioAutoplay = false;
		sharedPreferences.getBoolean("add_swapped_card", false);
		// One preference switches both image and audio picking between system intents and the
		// built-in browser.
		boolean bl = sharedPreferences.getBoolean("internal_explorer", false);
		this.useSystemImagePicker = !bl;
		this.useSystemAudioPicker = !bl;
		// The layout swap below runs only when the stored value differs from the current field.
		bl = sharedPreferences.getBoolean("edit_one_view_per_site", false);
		if (bl != this.oneViewPerSite) {
			this.oneViewPerSite = bl;
			Card card = null;
			try {
				// keep the entered content of a new card across the layout change
				if ((this.deckInfo.lastReviewTime.length() <= 0 || this.deckInfo.stateA != 0) && this.currentCard != null) {
					// Captured before setContentView, because the new views start empty. Raw HTML
					// is kept, so no placeholder round trip is needed.
					card = new Card();
					card.Content.Question = this.getQuestionHtml(true);
					if (this.multipleChoiceLayout.getVisibility() == LinearLayout.VISIBLE) {
						if (this.collectMultipleChoiceAnswers()) {
							String string = this.multipleChoiceLayout.getTag().toString();
							card.Content.Answer = string;
						}
						else {
							card.Content.Answer = this.getAnswerHtml(true);
						}
					}
					else {
						card.Content.Answer = this.getAnswerHtml(true);
					}
				}
				// setContentView replaces every view, so bindViews must follow to rebind fields
				// and listeners.
				if (this.oneViewPerSite) {
					setContentView(R.layout.edit_dialog_flipper);
				}
				else {
					setContentView(R.layout.edit_dialog);
				}
				this.bindViews();

				if (deckInfo != null) {
					setTitle(deckInfo.answer + " - " + deckInfo.tag);
					headerText.setText(deckInfo.answer + " - " + deckInfo.tag);
				}

				// In edit mode the card is reloaded from currentCard, which replaces unsaved
				// edits; in add mode the captured content is put back.
				if (this.deckInfo.lastReviewTime.length() > 0 && this.deckInfo.stateA == 0) {
					this.setSaveButtonLabel(Boolean.valueOf(true));
					this.loadCard();
				}
				else if (card != null) {
					this.setSaveButtonLabel(Boolean.valueOf(false));
					this.setQuestionHtml(card.Content.Question);
					// parseAnswerFields reads the card's answer, so the captured answer is swapped
					// in for the parse and the card's own answer is restored afterwards.
					String answer = this.currentCard.Content.Answer;
					this.currentCard.Content.Answer = card.Content.Answer;
					this.parseAnswerFields();
					this.currentCard.Content.Answer = answer;
					if (!this.multipleChoiceMode) {
						this.setAnswerHtml(card.Content.Answer);
					}
				}
				Toast.makeText(this.appContext, this.getString(R.string.edit_toast_content_deleted), Toast.LENGTH_LONG).show();
				this.updateSaveButton();
				this.updateMediaButtons();
			}
			catch (Exception e) {
				AppLogger.logErrorWithTag(logTag, "", e);
			}
		}
	}

	/**
	 * Works only while the options layout is visible; callers make it visible first.
	 */
	private void clearMultipleChoiceFields() {
		if (this.multipleChoiceLayout.getVisibility() == LinearLayout.VISIBLE) {
			this.answerText1.setText("");
			this.answerText2.setText("");
			this.answerText3.setText("");
			this.answerText4.setText("");
			this.answerText5.setText("");
			this.answerText6.setText("");
			this.answerText7.setText("");
			this.answerText8.setText("");
			this.answerCheckBox1.setChecked(false);
			this.answerCheckBox2.setChecked(false);
			this.answerCheckBox3.setChecked(false);
			this.answerCheckBox4.setChecked(false);
			this.answerCheckBox5.setChecked(false);
			this.answerCheckBox6.setChecked(false);
			this.answerCheckBox7.setChecked(false);
			this.answerCheckBox8.setChecked(false);
		}
	}

	/**
	 * Sets multipleChoiceMode with the same marker tests as loadAnswerOptions, shows the matching
	 * input and clears the options without filling them.
	 */
	private void detectMultipleChoice() {
		String string = this.currentCard.Content.Answer;
		string = string.trim();
		this.multipleChoiceMode = false;
		if (string.length() > 0) {
			if (string.startsWith("{*#") && string.indexOf("#*}") >= 3 || string.startsWith("{*>") && string.indexOf("<*}") >= 3) {
				this.multipleChoiceMode = true;
			}
			if (!this.multipleChoiceMode && string.startsWith("{#") && string.indexOf("#}") >= 2 || string.startsWith("{>") && string.indexOf("<}") >= 2) {
				this.multipleChoiceMode = true;
			}
		}
		this.setMultipleChoiceVisible(this.multipleChoiceMode);
		this.clearMultipleChoiceFields();
	}

	/**
	 * Writes the fields back into an existing card, marks it changed, stores it and ends the
	 * screen. An invalid card shows a message and stays. An exception shows an error and stays.
	 */
	private void saveCard() {
		try {
			// In multiple-choice mode, saving stops silently when all options are empty.
			if (!this.currentCard.isValid()) {
				this.showInfoDialog(this.getString(R.string.edit_message_title), this.getString(R.string.edit_msg_card_not_editable));
				return;
			}
			this.currentCard.Content.Question = this.getQuestionHtml(false);
			if (this.multipleChoiceLayout.getVisibility() == LinearLayout.VISIBLE) {
				if (!this.collectMultipleChoiceAnswers()) {
					return;
				}
				String string = this.multipleChoiceLayout.getTag().toString();
				// The stored answer is replaced only when the options differ after trimming, so an
				// unchanged answer keeps its original text, for example the older brace format.
				if (!this.currentCard.Content.Answer.trim().equals(string.trim())) {
					this.currentCard.Content.Answer = string;
				}

			}
			else {
				this.currentCard.Content.Answer = this.getAnswerHtml(false);
			}
			this.currentCard.Changed = 1;
			// The options are cleared only when the update reports at least one stored card.
			if (this.cardRepository.updateCard(this.currentCard) >= 1 && this.multipleChoiceLayout.getVisibility() == LinearLayout.VISIBLE) {
				this.clearMultipleChoiceFields();
			}
			Intent result = new Intent();
			result.putExtra("cardId", this.currentCard._id);
			result.putExtra("selectedItemPosition", this.selectedItemPosition);
			result.putExtra("deleted", false);
			// The caller gets the card id, its list position and deleted = false.
			// The screen closes whatever updateCard returned.
			this.setResult(RESULT_OK, result);

			this.finish();
		}
		catch (Exception e) {
			AppLogger.logErrorWithTag(logTag, "", e);
			showErrorDialog(this.getString(R.string.edit_errormsg_title), this.getString(R.string.edit_msg_card_not_saved_try_again));
		}
	}

	/**
	 * The system path shows a chooser for any audio content; the other path opens the built-in
	 * browser. Both use request code 6.
	 */
	private void launchAudioPicker() {
		AppUtils.requestStoragePermission(this);

		try {
			if (useSystemAudioPicker) {
				Intent intent;
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("audio/*");
				this.requestCode = 6;
				this.activityLauncher.launch(Intent.createChooser(intent, "Select Audio"));
			}
			else {
				this.launchAudioFileExplorer();
			}
		}
		catch (Exception e) {
			AppLogger.logErrorWithTag(logTag, "", e);
		}
	}

	/**
	 * Handles the results of every launch made through activityLauncher. requestCode is the value
	 * stored just before the launch: 5 picture picker, 51 camera, 6 audio, 11 image zoom, 12 html
	 * editor. After any branch, the save and media buttons and icons are refreshed and the
	 * keyboard is hidden.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AlertDialog errorDialog = null;
		// Audio result. The system picker's URI is turned into a file path through
		// MemoStep6FileBrowser.getPathFromUri; the built-in browser returns name and folder as
		// extras.
		if (requestCode == 6) {
			if (resultCode == RESULT_OK) {
				try {
					String filePath;
					String fileName;
					boolean hasSource = true;
					if (this.useSystemAudioPicker) {
						filePath = "";
						fileName = "";
						if (data.getData() != null) {
							File sourceFile = new File(MemoStep6FileBrowser.getPathFromUri(this, data.getData()));
							if (sourceFile.exists()) {
								filePath = sourceFile.getParent();
								fileName = sourceFile.getName();
							}
						}
					} else {
						fileName = data.getStringExtra("file_name");
						filePath = data.getStringExtra("file_path");
						// Both extras must be non-empty for the browser result to be used.
						hasSource = fileName.length() > 0 && filePath.length() > 0;
					}
					if (hasSource) {
						File folder = new File(GlobalData.getMediaPath(this));
						if (!folder.exists()) {
							folder.mkdir();
						}
						// A random UUID without its four dashes has 32 characters, so the trim and
						// pad branches leave it at 32. That fixed length is what the checks of at
						// least 32 characters elsewhere rely on.
						String mediaName = UUID.randomUUID().toString().replace("-", "");
						if (mediaName.length() > 32) {
							mediaName = mediaName.substring(0, 32);
						}
						else if (mediaName.length() < 32) {
							for (byte i = (byte) mediaName.length(); i < 32; i++) {
								mediaName = mediaName + "v";
							}
						}
						// The extension comes after the last dot: "song.final.wav" gives ".wav"; a
						// name without a dot gets ".mp3".
						if (fileName.contains(".")) {
							mediaName += fileName.substring(fileName.lastIndexOf("."));
						}
						else {
							mediaName += ".mp3";
						}
						String targetPath = folder.getAbsolutePath() + "/" + mediaName;
						// Copied only when no file of that name exists yet.
						if (!new File(targetPath).exists()) {
							MemoStep6FileBrowser.copyFile(filePath + "/" + fileName, targetPath);
						}
						// The previous name is kept in the Old field before the new one is
						// assigned to the current side.
						if (!this.editingAnswer) {
							this.currentCard.MediaFileQuestionOld = this.currentCard.Content.AudioIdQ;
							this.currentCard.Content.AudioIdQ = mediaName;
						} else {
							this.currentCard.MediaFileAnswerOld = this.currentCard.Content.AudioIdA;
							this.currentCard.Content.AudioIdA = mediaName;
						}
					}
				} catch (Exception e) {
					try {
						AppLogger.logErrorWithTag(logTag, "Error loading audio file", e);
						// The system-picker error offers another attempt or a switch to the
						// built-in browser; the second choice clears the flag and opens the
						// browser at once. Both dialogs are shown after the branches.
						if (this.useSystemAudioPicker) {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage("Die Datei konnte mit dem gew\u00e4hlten Explorer nicht geladen werden. M\u00f6chten Sie es mit einem anderen versuchen oder k\u00fcnftig den integrierten Explorer verwenden?")
									.setTitle("Fehler").setCancelable(false)
									.setPositiveButton("Anderer", new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialogInterface, int which) {
											dialogInterface.cancel();
										}
									}).setNegativeButton("Eigener", new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialogInterface, int which) {
											dialogInterface.cancel();
											MemoStep6Edit.this.useSystemAudioPicker = false;
											MemoStep6Edit.this.launchAudioFileExplorer();
										}
									});
							errorDialog = builder.create();
						} else {
							errorDialog = new AlertDialog.Builder(this)
									.setMessage("Die Audio-Datei konnte nicht geladen werden. Bitte versuchen Sie es erneut oder laden eine andere Datei.")
									.setTitle("Fehler").setCancelable(false)
									.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialogInterface, int which) {
											dialogInterface.cancel();
										}
									}).create();
						}
					} catch (Exception e2) {
						AppLogger.logErrorWithTag(logTag, "onActivityResult", e2);
						return;
					}
				}
			}
		} else if (requestCode == 12) {
			if (resultCode == RESULT_OK && data != null) {
				try {
					// HTML editor result: editQuestion picks the side, the returned audio name
					// replaces that side's AudioId, and the HTML goes through the setter, which
					// expands the media placeholder.
					String htmlContent = data.getStringExtra("htmlContent");
					data.getStringExtra("mediaImage");
					String mediaAudio = data.getStringExtra("mediaAudio");
					if (data.getBooleanExtra("editQuestion", false)) {
						this.currentCard.Content.AudioIdQ = mediaAudio;
						this.setQuestionHtml(htmlContent);
					} else {
						this.currentCard.Content.AudioIdA = mediaAudio;
						this.setAnswerHtml(htmlContent);
					}
				} catch (Exception e) {
					AppLogger.logErrorWithTag(logTag, "onActivityResult", e);
					return;
				}
			}
		} else if ((requestCode == 5 || requestCode == 51) && resultCode == RESULT_OK) {
			try {
				String mediaPath;
				String filePath;
				String fileName;
				Bitmap bitmap;
				boolean hasSource = true;
				// Camera: the temp file that FileContentProvider served is used when it is
				// non-empty; otherwise the bitmap comes from the intent, as the comment below
				// describes.
				if (requestCode == 51) {
					String tmpFileName = this.appContext.getFilesDir().getAbsolutePath() + "/ms6tmpimg.jpg";
					File tmpFile = new File(tmpFileName);
					if (tmpFile.length() > 0) {
						filePath = tmpFile.getParent();
						fileName = tmpFile.getName();
					} else {
						filePath = "";
						fileName = "";
					}
					// Without a written file, the camera result's bitmap is taken from the "data"
					// extra. The URI is decoded only when that extra holds no bitmap.
					bitmap = fileName.length() > 0 ? null : (Bitmap) data.getExtras().get("data");
					// With neither a file nor a "data" bitmap, the returned URI is decoded:
					// MediaStore below API 28, ImageDecoder from 28 on.
					if (bitmap == null && fileName.length() == 0 && data.getData().getPath() != null) {
						mediaPath = data.getData().getPath();
						if (mediaPath.length() > 0) {
							bitmap = Build.VERSION.SDK_INT < 28 ? loadBitmapFromUri(this.getContentResolver(), data.getData()) : ImageDecoder.decodeBitmap(ImageDecoder.createSource(this.getContentResolver(), data.getData()));
						}
					} else {
						mediaPath = "";
					}
				} else if (this.useSystemImagePicker) {
					// System picker: the URI is decoded to a bitmap. Any failure is logged and
					// leaves the bitmap null, so nothing is stored and the card is unchanged.
					data.getData();
					mediaPath = "";
					try {
						if (data.getData().getPath() == null) {
							bitmap = null;
							mediaPath = "";
						} else {
							mediaPath = data.getData().getPath();
							if (mediaPath.length() > 0) {
								bitmap = Build.VERSION.SDK_INT < 28 ? loadBitmapFromUri(this.getContentResolver(), data.getData()) : ImageDecoder.decodeBitmap(ImageDecoder.createSource(this.getContentResolver(), data.getData()));
							} else {
								bitmap = null;
							}
						}
					}
					catch (Exception e) {
						AppLogger.logErrorWithTag(logTag, "getPathFromURI", e);
						bitmap = null;
					}
					// Empty name and folder send the save below to saveBitmapToFile with a .jpg
					// name.
					filePath = "";
					fileName = "";
				} else {
					// Built-in browser: the file is copied by name, with no decoding.
					fileName = data.getStringExtra("file_name");
					filePath = data.getStringExtra("file_path");
					hasSource = fileName.length() > 0 && filePath.length() > 0;
					bitmap = null;
					mediaPath = "";
				}

				// Name building and copying follow the audio branch; pictures from the system
				// picker or camera without a file are written from the bitmap.
				if (hasSource) {
					File folder = new File(GlobalData.getMediaPath(this));
					if (!folder.exists()) {
						folder.mkdir();
					}
					String mediaName = UUID.randomUUID().toString().replace("-", "");
					if (mediaName.length() > 32) {
						mediaName = mediaName.substring(0, 32);
					}
					else if (mediaName.length() < 32) {
						for (byte i = (byte) mediaName.length(); i < 32; i++) {
							mediaName = mediaName + "v";
						}
					}
					// Camera pictures are always stored as .jpg. A file copied from the built-in
					// explorer keeps the extension of its file name; a decoded bitmap is stored as
					// .jpg.
					if (requestCode == 51) {
						mediaName += ".jpg";
					}
					else if (fileName.contains(".")) {
						mediaName += fileName.substring(fileName.lastIndexOf("."));
					}
					else {
						mediaName += ".jpg";
					}
					// copy the picture to the media folder
					String targetPath = folder.getAbsolutePath() + "/" + mediaName;
					if (!new File(targetPath).exists()) {
						if (filePath.length() > 0 && fileName.length() > 0) {
							MemoStep6FileBrowser.copyFile(filePath + "/" + fileName, targetPath);
						} else if (bitmap != null) {
							saveBitmapToFile(bitmap, targetPath);
						}
					}
					// The card is changed only when the target file now exists, so a failed copy
					// or write leaves the old picture in place.
					if (new File(targetPath).exists()) {
						if (!this.editingAnswer) {
							this.currentCard.PictureFileQuestionOld = this.currentCard.Content.PictureIdQ;
							this.currentCard.Content.PictureIdQ = mediaName;
						} else {
							this.currentCard.PictureFileAnswerOld = this.currentCard.Content.PictureIdA;
							this.currentCard.Content.PictureIdA = mediaName;
						}
					}
				}
			} catch (Exception e) {
				try {
					AppLogger.logErrorWithTag(logTag, "Error loading image", e);
					// Camera errors get an OK-only dialog, and system-picker errors offer the
					// built-in browser. Errors with the built-in browser are only logged.
					if (requestCode == 51) {
						errorDialog = new AlertDialog.Builder(this).setMessage("Das erstellte Foto konnte nicht geladen werden. Sie k\u00f6nnen das Foto separat schie\u00dfen und anschlie\u00dfend mit dem Explorer laden.").setTitle("Fehler")
								.setCancelable(false).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialogInterface, int which) {
										dialogInterface.cancel();
									}
								}).create();
					} else if (this.useSystemImagePicker) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage("Das Bild konnte mit dem gew\u00e4hlten Explorer nicht geladen werden. M\u00f6chten Sie es mit einem anderen versuchen oder k\u00fcnftig den integrierten Explorer verwenden?")
								.setTitle("Fehler").setCancelable(false).setPositiveButton("Anderer",
										new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialogInterface, int which) {
												dialogInterface.cancel();
											}
										}).setNegativeButton("Integrierter",
										new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialogInterface, int which) {
												dialogInterface.cancel();
												// Clearing the flag before reopening the source
												// choice makes launchImagePicker take the built-in
												// browser.
												MemoStep6Edit.this.useSystemImagePicker = false;
												MemoStep6Edit.this.choosePictureSource();
											}
										});
						errorDialog = builder.create();
					}
				} catch (Exception e2) {
					AppLogger.logErrorWithTag(logTag, "onActivityResult", e2);
					return;
				}
			}
		}
		// At most one error dialog is built by the branches above, and it is shown here.
		if (errorDialog != null) {
			try {
				errorDialog.show();
			} catch (Exception e) {
				AppLogger.logErrorWithTag(logTag, "onActivityResult", e);
				return;
			}
		}
		try {
			// Runs after every result, including cancelled ones and codes without a branch, such
			// as 11.
			this.updateSaveButton();
			this.updateMediaButtons();
			this.updateMediaIcons();
			// A worker thread waits 200 ms, then hides the keyboard on the UI thread, so the UI
			// thread itself never sleeps. An interrupt is logged, the flag is restored, and hiding
			// still runs.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(200);
					}
					catch (InterruptedException e)
					{
						AppLogger.logError(logTag, e);
						Thread.currentThread().interrupt();
					}
					MemoStep6Edit.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							AppUtils.hideKeyboard(MemoStep6Edit.this, MemoStep6Edit.this.scrollView);
						}
					});
				}
			}).start();
		} catch (Exception e) {
			AppLogger.logErrorWithTag(logTag, "onActivityResult", e);
		}
	}

	// Image getter for html content: loads the image from the media folder, otherwise from the source as URL.
	@Override
	public Drawable getDrawable(String source) {
		// Built but not used by the code that follows.
		String stringSource = "Source: " + source;
		try {
			File folder = new File(GlobalData.getMediaPath(this));
			File file = new File(folder, source);
			String absolutePath = file.getAbsolutePath();
			Bitmap bitmap = null;

			// A source naming an existing file in the media folder is decoded from disk.
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(absolutePath);
			}

			// If the file is missing or does not decode, the source is treated as a URL and
			// fetched on the calling thread.
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeStream((InputStream) (new URL(source)).getContent());
			}

			// A null bitmap throws here and ends in the catch, which returns the placeholder
			// picture.
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
			float scale = (float) screenWidth / (float) width;
			Matrix matrix = new Matrix();
			int boundsWidth = width;
			int boundsHeight = height;
			// shrink images that are wider than the screen
			if (scale < 1) {
				matrix.postScale(scale, scale);
				boundsHeight = (int) (height * scale);
				boundsWidth = (int) (width * scale);
			}
			// Images wider than the screen are scaled down to screen width, keeping the aspect
			// ratio; narrower ones keep their size. Example: a 2160x1440 image on a 1080-pixel
			// screen gives scale 0.5 and bounds 1080x720.
			Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
			BitmapDrawable drawable = new BitmapDrawable(this.getResources(), scaledBitmap);
			// The bounds set the size the HTML layout reserves for the image.
			drawable.setBounds(0, 0, boundsWidth, boundsHeight);
			return drawable;
		} catch (Exception e) {
			// Any failure, including a bad URL, yields the bundled picture drawable at its
			// intrinsic size.
			AppLogger.logErrorWithTag(logTag, "getDrawable() Image handling error", e);
			Drawable drawable = this.appContext.getResources().getDrawable(R.drawable.picture, this.appContext.getTheme());
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			return drawable;
		}
	}

	/**
	 * The first back press may only show the save reminder; the next one leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (this.confirmDiscardChanges()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// The cancel id is ignored here.
		if (view.getId() == R.id.edit_cmdCancel) {
			return;
		}
		// Flips between options and answer editor without clearing either, so text entered in one
		// mode survives switching back. Saving uses whichever is visible.
		if (view.getId() == R.id.edit_cmdMc) {
			if (this.multipleChoiceLayout.getVisibility() != 0) {
				this.multipleChoiceLayout.setVisibility(0);
				this.answerEditor.setVisibility(8);
			}
			else {
				this.multipleChoiceLayout.setVisibility(8);
				this.answerEditor.setVisibility(0);
			}
			this.updateSaveButton();
			return;
		}
		// Edit mode updates the card and closes the screen; add mode stores a new card and moves
		// focus back to the question for the next one.
		if (view.getId() == R.id.edit_cmdSave) {
			if (this.deckInfo.lastReviewTime.length() > 0 && this.deckInfo.stateA == 0) {
				this.saveCard();
			}
			else {
				this.saveNewCard();
				this.questionEditor.requestFocus();
			}
			return;
		}
		// Deleting is possible only for an existing card opened from administration; otherwise the
		// tap does nothing.
		if (view.getId() == R.id.edit_cmdDeleteCard) {
			if (this.deckInfo.lastReviewTime.length() > 0) {
				if (this.fromAdministration) {
					MemoStep6Edit.this.confirmDeleteCard();
				}
			}
			return;
		}
		if (view.getId() == R.id.edit_cmdAddPicture) {
			this.choosePictureSource();
			return;
		}
		if (view.getId() == R.id.edit_cmdRemovePicture) {
			this.confirmDeletePicture();
			return;
		}
		if (view.getId() == R.id.edit_cmdAddAudio) {
			this.launchAudioPicker();
			return;
		}
		// The side follows focus: the question editor, otherwise the answer editor, and nothing
		// when neither has focus. Confirming clears only the stored name.
		if (view.getId() == R.id.edit_cmdRemoveAudio) {
			if (this.questionEditor.hasFocus()) {
				if (this.currentCard.Content.AudioIdQ.length() <= 32) {
					return;
				}
				new AlertDialog.Builder(this).setMessage("Die Audiodatei vom Fragefeld l\u00f6schen?").setTitle("Audio l\u00f6schen").setCancelable(false).setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						MemoStep6Edit.this.currentCard.Content.AudioIdQ = "";
						dialogInterface.cancel();
					}
				}).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.cancel();
					}
				}).create().show();
			} else if (this.answerEditor.hasFocus()) {
				if (this.currentCard.Content.AudioIdA.length() <= 32) {
					return;
				}
				new AlertDialog.Builder(this).setMessage("Die Audiodatei vom L\u00f6sungsfeld l\u00f6schen?").setTitle("Audio l\u00f6schen").setCancelable(false).setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						MemoStep6Edit.this.currentCard.Content.AudioIdA = "";
						dialogInterface.cancel();
					}
				}).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.cancel();
					}
				}).create().show();
			}
			this.updateSaveButton();
			this.updateMediaButtons();
			return;
		}
		// The picture and audio icons set editingAnswer first, because the dialogs and the result
		// handler read it later.
		if (view.getId() == R.id.edit_question_showpicture) {
			this.editingAnswer = false;
			this.showImageOptions();
			return;
		}
		if (view.getId() == R.id.edit_answer_showpicture) {
			this.editingAnswer = true;
			this.showImageOptions();
			return;
		}
		if (view.getId() == R.id.edit_question_playaudio) {
			this.editingAnswer = false;
			this.toggleAudioPlayback();
			return;
		}
		if (view.getId() == R.id.edit_answer_playaudio) {
			this.editingAnswer = true;
			this.toggleAudioPlayback();
		}
	}

	/**
	 * Order matters: the launcher is registered before the activity starts, the layout is chosen
	 * before bindViews, and currentCard exists before updateSaveButton can act.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check from where called
		Bundle extras = this.getIntent().getExtras();
		// selectedItemPosition is read only together with fromAdministration.
		if (extras != null && extras.containsKey("fromAdministration")) {
			this.fromAdministration = extras.getBoolean("fromAdministration");
			if (extras.containsKey("selectedItemPosition")) {
				this.selectedItemPosition = extras.getInt("selectedItemPosition");
			}
		}

		// registerForActivityResult must run before the activity reaches STARTED, so it is done
		// first in onCreate.
		this.activityLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(ActivityResult activityResult) {
				// The callback passes the requestCode current when the result arrives; this is why
				// every launch sets it first.
				MemoStep6Edit.this.handleActivityResult(MemoStep6Edit.this.requestCode, activityResult.getResultCode(), activityResult.getData());
			}
		});

		// The layout preference is read here so the right layout is inflated before any view
		// lookup.
		SharedPreferences globalSettings = MemoStep6Settings2.getPreferences(this);
		this.oneViewPerSite = globalSettings.getBoolean("edit_one_view_per_site", this.oneViewPerSite);

		this.setContentView(this.oneViewPerSite ? R.layout.edit_dialog_flipper : R.layout.edit_dialog);

		if (Build.VERSION.SDK_INT >= 11) {
			Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar_child);
			this.setSupportActionBar(toolbar);
			ActionBar actionBar = this.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
			}
		}
		// Set before the calls below that use it for strings and the repository.
		this.appContext = this;
		this.loadDeckInfo();
		this.bindViews();
		// Stays disabled until updateSaveButton sees content on both sides.
		this.saveButton.setEnabled(false);
		try {
			// The delete button appears only for existing cards opened from administration.
			if (this.deckInfo.lastReviewTime.length() > 0 && this.fromAdministration) {
				this.deleteCardButton.setVisibility(View.VISIBLE);
				this.deleteCardButton.setEnabled(true);
				// On screens narrower than 500 pixels the three buttons show only icons, with text
				// cleared and negative drawable padding.
				if (Resources.getSystem().getDisplayMetrics().widthPixels < 500) {
					this.deleteCardButton.setText("");
					this.multipleChoiceButton.setText("");
					this.saveButton.setText("");
					this.deleteCardButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.document_delete, 0, 0);
					this.multipleChoiceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.multiple_choice, 0, 0);
					this.saveButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.save, 0, 0);
					this.deleteCardButton.setCompoundDrawablePadding(-32);
					this.multipleChoiceButton.setCompoundDrawablePadding(-32);
					this.saveButton.setCompoundDrawablePadding(-32);
				}
			}
			this.initAudioPlayer();
			// The repository works with the deck selection loaded above.
			this.cardRepository = new LearnController(this.appContext, this.deckInfo);
			this.applyPreferences();
			this.setTitle(this.deckInfo.tag);
			this.headerText.setText(this.deckInfo.answer + " - " + this.deckInfo.tag);
			// Edit mode loads the next card from the repository and fills the screen; add mode
			// starts a fresh card with empty editors.
			if (this.deckInfo.lastReviewTime.length() > 0 && this.deckInfo.stateA == 0) {
				this.setSaveButtonLabel(Boolean.valueOf(true));
				this.currentCard = this.cardRepository.loadNextCard();
				this.loadCard();
			} else {
				this.currentCard = this.cardRepository.createCard();
				this.setSaveButtonLabel(Boolean.valueOf(false));
				this.setQuestionHtml("");
				this.setAnswerHtml("");
			}
			// After recreation the saved editor HTML ("1", "2") and the serialized options ("3")
			// are restored. The pending requestCode is restored too, so a result arriving now
			// reaches the right branch.
			if (savedInstanceState != null) {
				this.questionEditor.setHtml(savedInstanceState.getString("1"));
				this.answerEditor.setHtml(savedInstanceState.getString("2"));
				if (savedInstanceState.containsKey("3")) {
					this.loadAnswerOptions(savedInstanceState.getString("3"));
				}
				this.requestCode = savedInstanceState.getInt("pickerRequestCode", -1);
			}
			this.updateSaveButton();
			this.updateMediaButtons();
		}
		catch (Exception e) {
			AppLogger.logErrorWithTag(logTag, "", e);
			this.showErrorDialog(this.getString(R.string.edit_errormsg_title), this.getString(R.string.edit_msg_error_during_input_restart));
			this.finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.edit_screen_menu, menu);
		return true;
	}

	/**
	 * The repository is closed and the audio player released here, and both fields are cleared.
	 */
	@Override
	public void onDestroy() {
		if (this.cardRepository != null) {
			this.cardRepository.close();
			this.cardRepository = null;
		}

		if (this.audioPlayer != null) {
			this.audioPlayer.release();
			this.audioPlayer = null;
		}

		super.onDestroy();
	}

	/**
	 * Focus decides which side the remove buttons refer to, so both button states are
	 * recalculated.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		this.updateSaveButton();
		this.updateMediaButtons();
	}

	/**
	 * Returning false lets the key still reach the view; this only refreshes the save button.
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
		this.updateSaveButton();
		return false;
	}

	/**
	 * The settings entry is hidden by onPrepareOptionsMenu. The up arrow follows the same one-time
	 * reminder as back, then finishes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.mnusettings) return false;
		if (menuItem.getItemId() != android.R.id.home) return false;
		if (this.confirmDiscardChanges()) {
			return true;
		}
		this.finish();
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.mnusettings).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each return to the screen allows one reminder again and rereads the deck selection.
	 */
	@Override
	public void onResume() {
		super.onResume();
		this.backPressWarned = false;
		this.loadDeckInfo();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putCharSequence("1", this.questionEditor.getHtml());
		savedInstanceState.putCharSequence("2", this.answerEditor.getHtml());
		savedInstanceState.putInt("pickerRequestCode", this.requestCode);
		// The options key "3" is written only when the options layout is visible and has at least
		// one option; onCreate tests for the key before parsing it.
		if (this.collectMultipleChoiceAnswers()) {
			savedInstanceState.putCharSequence("3", this.multipleChoiceLayout.getTag().toString());
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Every touch refreshes the save button. A down and up within 5 pixels on both axes counts as
	 * a tap. Example: down at (100,200) and up at (103,198) is a tap; up at (106,200) is not. A
	 * tap on the question or answer opens MemoStep6HtmlEditor with raw HTML, that side's media
	 * names and the editQuestion flag.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		this.updateSaveButton();
		if (motionEvent.getAction() == 0) {
			this.touchDownX = motionEvent.getX();
			this.touchDownY = motionEvent.getY();
		}
		else if (motionEvent.getAction() == 1) {
			float x = motionEvent.getX();
			float y = motionEvent.getY();
			// a tap without noticeable movement opens the html editor
			if (this.touchDownY + 5.0F > y && this.touchDownY - 5.0F < y
					&& this.touchDownX + 5.0F > x && this.touchDownX - 5.0F < x) {
				if (view.getId() == R.id.edit_txtQuestion || view.getId() == R.id.edit_layout_question) {
					Intent intent = new Intent(this, MemoStep6HtmlEditor.class);
					intent.putExtra("htmlContent", this.getQuestionHtml(true));
					intent.putExtra("mediaImage", this.currentCard.Content.PictureIdQ);
					intent.putExtra("mediaAudio", this.currentCard.Content.AudioIdQ);
					intent.putExtra("editQuestion", true);
					intent.putExtra("mediaPath", "");
					try {
						// The player is released only before the question editor opens;
						// toggleAudioPlayback recreates it when needed.
						if (this.audioPlayer != null)
						{
							audioPlayer.release();
							audioPlayer = null;
						}
						this.requestCode = 12;
						this.activityLauncher.launch(intent);
					} catch (Exception e) {
						AppLogger.logError(logTag, e);
					}
				} else if (view.getId() == R.id.edit_txtAnswer || view.getId() == R.id.edit_layout_answer) {
					// Same launch for the answer side, under request code 12.
					Intent intent = new Intent(this, MemoStep6HtmlEditor.class);
					intent.putExtra("htmlContent", this.getAnswerHtml(true));
					intent.putExtra("mediaImage", this.currentCard.Content.PictureIdA);
					intent.putExtra("mediaAudio", this.currentCard.Content.AudioIdA);
					intent.putExtra("editQuestion", false);
					intent.putExtra("mediaPath", "");
					try {
						this.requestCode = 12;
						this.activityLauncher.launch(intent);
					} catch (Exception e2) {
						AppLogger.logError(logTag, e2);
					}
				}
			}
		}
		// Returning false leaves scrolling and other handling of the event to the views.
		return false;
	}

}
