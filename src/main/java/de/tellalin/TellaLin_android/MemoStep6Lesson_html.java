/*
 * Runs a flashcard lesson screen. Cards come from a LearnController built on the loaded
 * SelectionSettings, and each card's question and answer are rendered into two web views. The
 * learner's right or wrong rating goes back through answerCard, which returns the next card.
 * Answers written in a brace-marked format become up to eight shuffled check boxes that are graded
 * when the solution is shown. When the selection is shuffled, a CountDownTimer runs a slideshow
 * that alternates question and answer instead of showing the rating buttons. The dialogOpen flag,
 * shared by dialogs, playback and sub-screens, holds off slideshow steps and picture launches,
 * while pendingRequest and resultType record which sub-screen returned so that onResume and
 * handleActivityResult know whether to reload.
 */
package de.tellalin.TellaLin_android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.cloud.LearnController;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.media.AudioPlayer;
import de.tellalin.TellaLin_android.media.SpeechEngine;
import de.tellalin.TellaLin_android.model.Card;
import de.tellalin.TellaLin_android.model.CardContent;
import de.tellalin.TellaLin_android.util.AppUtils;
import de.tellalin.TellaLin_android.settings.MemoStep6Settings2;
import de.tellalin.tellalin_android.R;

import java.io.File;
import java.util.Locale;
import java.util.Random;

/**
 * Lesson screen that shows flashcards as HTML in web views, with optional
 * multiple choice answers, audio, pictures and a slideshow mode.
 */
public class MemoStep6Lesson_html extends MemoStep6Base implements View.OnClickListener, View.OnTouchListener{
	/**
	 * Loaded in onCreate. Its shuffled flag chooses between slideshow mode and rating mode, and
	 * lastReviewTime holds the uId of the shown card or is empty once the lesson has finished.
	 */
	private SelectionSettings selection = null;
	/**
	 * Source of all cards; created in onCreate, then closed and cleared in onDestroy.
	 */
	private LearnController store = null;
	/**
	 * Card on screen; null when the store has no card left, which showCard turns into the finish
	 * dialog.
	 */
	private Card currentCard = null;
	
	// buttons
	private ImageButton pauseButton;
	private ImageButton continueButton;
	private ImageButton minusButton;
	private ImageButton plusButton;	
	private ImageButton trueButton;
	private ImageButton falseButton;
	private Button editButton;
	
	// content text views
	private WebView questionView;
	private WebView answerView;
	private LinearLayout questionLayout;
	private LinearLayout answerLayout;
	private LinearLayout buttonsLayout;
	private LinearLayout slideshowButtonsLayout;
	private LinearLayout choicesLayout;
	private TextView headerView;
	private TextView todoCountView;
	private TextView levelView;
	private CheckBox choiceBox1;
	private CheckBox choiceBox2;
	private CheckBox choiceBox3;
	private CheckBox choiceBox4;
	private CheckBox choiceBox5;
	private CheckBox choiceBox6;
	private CheckBox choiceBox7;
	private CheckBox choiceBox8;
	
	// Internal object variables
	private boolean answerShown = false;
	private AudioPlayer audioPlayer = null;
	
	private boolean autoPlayAudio = false;
	private boolean autoSpeak = false;	
	/**
	 * 0 is left and also covers unknown settings, 1 is center, 2 is right; mapped from the
	 * text_alignment preference in loadSettings and applied to both layouts in showCard.
	 */
	private byte textAlignment = 0;
	private int defaultFontSize = 18;
	private boolean ttsEnabled = false;
	/**
	 * One-shot one-second delay before automatic audio or speech; it cancels and clears itself
	 * when it fires.
	 */
	private CountDownTimer flipTimer = null;
	
	private CountDownTimer slideshowTimer = null;
	/**
	 * 0 means the next tick moves to a new card and shows its question; 1 means it reveals the
	 * answer of the card already on screen.
	 */
	private byte slideshowStep = 0;
	/**
	 * Milliseconds between slideshow ticks. The default preference of 5 seconds gives 5000; plus
	 * and minus change it in 1000 ms steps, plus stops once the value reaches 1000000 and minus
	 * refuses below 2000.
	 */
	private long slideshowSpeed = 5000;
	/**
	 * Set when the speed changes, so that the restarted timer's immediate first tick does not
	 * advance the slide.
	 */
	private boolean skipNextTick = false;
	/**
	 * True while a dialog, sub-screen or audio playback is in progress; advanceSlideshow and
	 * showImage do nothing while it is set.
	 */
	private boolean dialogOpen = false;
	/**
	 * Set by stopSlideshow and cleared by startSlideshow; onResume and handleActivityResult
	 * restart the slideshow only while it is false.
	 */
	private boolean slideshowPaused = false;
	
	// Swipe gesture tracking
	private float touchStartX = 0;
	private float touchX = 0;
	
	/**
	 * Set by the loading thread or by its posted task when the session or the first card could not
	 * be loaded.
	 */
	boolean loadFailed = false;
	/**
	 * Set by parseChoices when the current answer is in choice format; showCard then grades the
	 * check boxes instead of showing the answer text.
	 */
	boolean multipleChoice = false;
	Handler mainHandler = null;
	private Context context;
	
	/**
	 * Code of the last sub-screen that returned (11 picture, 1 settings, 2 edit); any of these
	 * makes onResume keep the session instead of loading it again.
	 */
	private int resultType;
	/**
	 * Code of the sub-screen last launched. It is set just before each launch and handed to
	 * handleActivityResult as the request code, because the launcher itself carries none.
	 */
	private int pendingRequest = -1;
	private ActivityResultLauncher<Intent> intentLauncher;
	
	/**
	 * Opens the question or answer picture of the current card in the image screen. A picture id
	 * shorter than 32 characters counts as no picture, and the method returns silently; a missing
	 * or unreadable file shows a notice instead. dialogOpen is set before launching so that
	 * slideshow ticks and further swipes wait until handleActivityResult clears it; it is reset
	 * here if the launch throws.
	 */
	private void showImage (Boolean isSolution) {
		
		if (dialogOpen || currentCard == null) return;
		
		String imgSourceName = "";
		
		if (isSolution) {
			if (currentCard.Content.PictureIdA.length() < 32) {
				return;
			}
			imgSourceName = currentCard.Content.PictureIdA;
		} else {
			if (currentCard.Content.PictureIdQ.length() < 32) {
				return;
			}
			imgSourceName = currentCard.Content.PictureIdQ;
		}
		
		// The picture file is the id appended to the media directory.
		File pictureDir = new File(GlobalData.getMediaPath(this));
		String picPath = pictureDir.getAbsolutePath() + "/" + imgSourceName;
		File picFile = new File(picPath);
		if (!picFile.exists () || !picFile.canRead()) {
			showNotice(
					getString(R.string.edit_errormsg_title),
					getString(R.string.edit_msg_picture_or_file_not_existing)
					);
			return;
		}
		
		dialogOpen = true;
		Intent myIntent = new Intent(this, MemoStep6Image.class);
		myIntent.putExtra("filePath", picPath);
		
		try {
			// Store the identifier of the call we're making, so we know what to do
		    // when the call completes and we retrieve the result.
			pendingRequest = 11;
			intentLauncher.launch(myIntent);
			overridePendingTransition(R.anim.fade_in_from_left, R.anim.fade_out_right);
		} catch (Exception e) {
			dialogOpen = false;
		} 
	}
	
	/**
	 * Informational dialog whose OK only clears dialogOpen, so the lesson continues.
	 */
	private void showNotice (String title, String message) {
		
		dialogOpen = true;
		new AlertDialog.Builder(MemoStep6Lesson_html.this)
					.setTitle(title)
					.setMessage(message)
					.setNeutralButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (dialogOpen) dialogOpen = false;
								}
					})
					.create().show();
	}
	
	/**
	 * Reports the rating of the current card to the store and takes the card it returns as the
	 * next one, which is null at the end. If the store throws, currentCard keeps its old value and
	 * an error dialog is shown.
	 */
	private void moveToNextCard(boolean wrongAnswer) {
		
		try {
			currentCard = store.answerCard(currentCard,wrongAnswer);
		} catch (Exception e) {
			AppLogger.logErrorWithTag(".MemoStep6Lesson_html", "", e);
			showErrorNotice(
						getString(R.string.edit_errormsg_title),
						getString(R.string.lesson_msg_error_actualice_card_try_again));
		}
	}

	/**
	 * Sets the rating buttons for rating mode; in slideshow mode only the options menu is
	 * refreshed. correctCount 0 means no multiple choice and enables both buttons, 1 means all
	 * choices were right and enables only the true button, and any other positive value enables
	 * only the false button. Before the answer is shown, only the edit button is visible.
	 */
	private void updateButtons(boolean answerVisible, byte correctCount) {
		
		// Triggers onPrepareOptionsMenu so that the picture and audio items follow the new card
		// and answer state.
		invalidateOptionsMenu();
		if (!selection.shuffled) {
			if (answerVisible) {
				if (correctCount > 0) {
					falseButton.setVisibility(View.VISIBLE);
					trueButton.setVisibility(View.VISIBLE);
					if (correctCount != 1) {
						falseButton.setEnabled(true);
						trueButton.setEnabled(false);
					} else {
						falseButton.setEnabled(false);
						trueButton.setEnabled(true);
					}
				} else {
					falseButton.setVisibility(View.VISIBLE);
					trueButton.setVisibility(View.VISIBLE);
					falseButton.setEnabled(true);
					trueButton.setEnabled(true);
				}
				editButton.setVisibility(View.GONE);
			} else {
				falseButton.setVisibility(View.GONE);
				trueButton.setVisibility(View.GONE);
				editButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Renders the current card, with or without its solution, then starts optional audio. A null
	 * card clears lastReviewTime and opens the finish dialog, which closes the screen. For
	 * multiple choice, the solution step grades the check boxes instead of loading the answer
	 * text. The grade picks the rating buttons: all right gives 1, otherwise 2.
	 */
	private void showCard(Boolean answerVisible) {
		
		answerShown = answerVisible;
		byte correctNumber = 0;
		
		if (currentCard == null) {
			selection.lastReviewTime = "";
			showFinishNotice (getString(R.string.lesson_msg_finish), getString(R.string.lesson_flashcards_finish_learning));
			return;
		} else
		selection.lastReviewTime = currentCard.uId;
		
		// Update card level
		todoCountView.setText(String.format(getString(R.string.lesson_msg_num_cards_colon),   store.getRemainingCount()));
		levelView.setText(String.format(getString(R.string.lesson_msg_num_level_colon), currentCard.Level));
		
		switch (textAlignment) {
			case 1:
				questionLayout.setGravity(Gravity.CENTER);
				answerLayout.setGravity(Gravity.CENTER);
				break;
			case 2:
				questionLayout.setGravity(Gravity.RIGHT);
				answerLayout.setGravity(Gravity.RIGHT);
				break;
			default:
				questionLayout.setGravity(Gravity.NO_GRAVITY);
				answerLayout.setGravity(Gravity.NO_GRAVITY);
				break;
		}
		
		
		// Text that AppUtils does not judge to be HTML is wrapped in a page. Carriage returns are
		// removed and each line feed becomes a line break, so a CR LF between a and b yields a,
		// break, b.
		if (AppUtils.isHtml(currentCard.Content.Question)) {
			questionView.loadData(currentCard.Content.Question, "text/html", null);
		} else {
			String questionContent = "<html><body>" +
					currentCard.Content.Question.replaceAll("\\r", "").replaceAll("\\n", "<br />") + 
					"</body></html>";
			questionView.loadData(questionContent, "text/html", null);
		}
		questionView.setClickable(true);
		
		
		if (answerVisible) {
			if (multipleChoice) {
				// Compare choices
				Boolean result = evaluateChoices();
				if (result) {
					correctNumber = 1;

				} else {
					correctNumber = 2;
				}
			} else { 
				// Show solution
				if (AppUtils.isHtml(currentCard.Content.Answer)) {
					answerView.loadData(currentCard.Content.Answer, "text/html", null);
				} else {
					String answerContent = "<html><body>" + 
							currentCard.Content.Answer.replaceAll("\\r", "").replaceAll("\\n", "<br />" ) + 
							"</body></html>";
					answerView.loadData(answerContent, "text/html", null);
				}
				answerView.setClickable(true);
			}

		} else {
			// parseChoices also resets and hides the check boxes. It returns true only for an
			// answer in choice format, and in that case the boxes stand in for the answer view
			// until the solution is shown.
			if (parseChoices()) {
				// Choices are shown instead of the answer view
			} else {
				// Clear the answer view until the solution is shown
				answerView.loadData("", "text/html", null);
				answerView.setClickable(true);
				answerLayout.setGravity(Gravity.CENTER);
			}
		}
		
		updateButtons (answerVisible, correctNumber);

		// Play audio
		// For auto revision, wait one second
		final Boolean answerVisibleFla = answerVisible;
		// With two or fewer cards remaining the audio starts at once; otherwise it starts after a
		// one-second delay.
		if (autoPlayAudio) {
			if (store.getRemainingCount() <= 2) {
				playAudio(answerVisible);
			} else {
				// Ticks are ignored; only onFinish acts, after 1000 ms.
				flipTimer = new CountDownTimer(1000, 1000) {
					public void onTick(long millisUntilFinished) {
					}
					public void onFinish() {
						playAudio(answerVisibleFla);				
						if (flipTimer != null) {
							flipTimer.cancel();
							flipTimer = null;
						}				
					}
				}.start();
			} 
		} else if (autoSpeak) {
			// Speech uses the same one-second delay as audio.
			flipTimer = new CountDownTimer(1000, 1000) {
				public void onTick(long millisUntilFinished) {
				}
				public void onFinish() {
					speak (answerVisibleFla);
					if (flipTimer != null) {
						flipTimer.cancel();
						flipTimer = null;
					}					
				}
			}.start();
		}
	}

	/**
	 * Error dialog whose OK only clears dialogOpen, so the lesson can go on.
	 */
	private void showErrorNotice(String title, String message) {
		
		dialogOpen = true;
		new AlertDialog.Builder(MemoStep6Lesson_html.this)
			.setTitle(title)
			.setMessage(message)
			.setNeutralButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialogOpen) dialogOpen = false;
					}
				})
			.create().show();
	}
	
	/**
	 * Shows or hides all eight check boxes together with their layout, and switches the answer
	 * view to the opposite state. Showing also unchecks and enables every box and tags each one as
	 * not correct.
	 */
	private void showChoices (boolean show) {
		
		if (show) {
			choicesLayout.setVisibility(View.VISIBLE);
			choiceBox1.setVisibility(View.VISIBLE);
			choiceBox2.setVisibility(View.VISIBLE);
			choiceBox3.setVisibility(View.VISIBLE);
			choiceBox4.setVisibility(View.VISIBLE);
			choiceBox5.setVisibility(View.VISIBLE);
			choiceBox6.setVisibility(View.VISIBLE);
			choiceBox7.setVisibility(View.VISIBLE);
			choiceBox8.setVisibility(View.VISIBLE);
			choiceBox1.setEnabled(true);
			choiceBox2.setEnabled(true);
			choiceBox3.setEnabled(true);
			choiceBox4.setEnabled(true);
			choiceBox5.setEnabled(true);
			choiceBox6.setEnabled(true);
			choiceBox7.setEnabled(true);
			choiceBox8.setEnabled(true);
			choiceBox1.setTag(Boolean.valueOf(false));
			choiceBox2.setTag(Boolean.valueOf(false));
			choiceBox3.setTag(Boolean.valueOf(false));
			choiceBox4.setTag(Boolean.valueOf(false));
			choiceBox5.setTag(Boolean.valueOf(false));
			choiceBox6.setTag(Boolean.valueOf(false));
			choiceBox7.setTag(Boolean.valueOf(false));
			choiceBox8.setTag(Boolean.valueOf(false));
			choiceBox1.setChecked(false);
			choiceBox2.setChecked(false);
			choiceBox3.setChecked(false);
			choiceBox4.setChecked(false);
			choiceBox5.setChecked(false);
			choiceBox6.setChecked(false);
			choiceBox7.setChecked(false);
			choiceBox8.setChecked(false);
			
			answerView.setVisibility(View.GONE); 	
		} else { 
			choicesLayout.setVisibility(View.GONE); 
			choiceBox1.setVisibility(View.GONE); 
			choiceBox2.setVisibility(View.GONE);
			choiceBox3.setVisibility(View.GONE);
			choiceBox4.setVisibility(View.GONE);
			choiceBox5.setVisibility(View.GONE);
			choiceBox6.setVisibility(View.GONE);
			choiceBox7.setVisibility(View.GONE);
			choiceBox8.setVisibility(View.GONE);
			answerView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Error dialog whose OK closes the screen; used when the lesson cannot be set up or loaded.
	 */
	private void showFatalError (String title, String text) {
		
		dialogOpen = true;
		new AlertDialog.Builder(MemoStep6Lesson_html.this)
			.setTitle(title)
			.setMessage(text)
			.setNeutralButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish ();
					}
				})
			.create().show();
	}

	/**
	 * Plays the recorded audio of the question or the answer. An id shorter than 32 characters
	 * counts as no recording, and the method falls back to speech. dialogOpen is held only during
	 * the play call and is reset even if play throws.
	 */
	private void playAudio (boolean answerAudio) {
		
		if (audioPlayer == null || currentCard == null) return;
		
		String audioFile;
		CardContent content = currentCard.Content;
		if (answerAudio) {
			if (content.AudioIdA.length() < 32) {
				speak (answerAudio);
				return;
			}
			audioFile = currentCard.Content.AudioIdA;
		} else {
			if (content.AudioIdQ.length() < 32)	{
				speak (answerAudio);
				return;
			}
			audioFile = currentCard.Content.AudioIdQ;
		}
		dialogOpen = true;
		try {
			audioPlayer.play(audioFile, this);
		} finally {
			dialogOpen = false;
		}
	}

	/**
	 * Dialog shown when no card is left; its OK finishes the screen.
	 */
	private void showFinishNotice (String title, String message) {
		
		dialogOpen = true;
		new AlertDialog.Builder(MemoStep6Lesson_html.this)
				.setTitle(title)
				.setMessage(message)
				.setNeutralButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
					})
				.create().show();
	}
	
	/**
	 * Speaks the answer with a US English engine or the question with a German one. A fresh engine
	 * is created on each call and shut down afterwards. Nothing happens unless ttsEnabled is set,
	 * a card is shown and the chosen text is not empty.
	 */
	private void speak (boolean answerText) {
		
		if (!ttsEnabled) return;
		if (currentCard == null)  return;
		
		SpeechEngine speechEngine;
		if (answerText) {
			if (currentCard.Content.Answer.length() < 1) return;
			speechEngine = new SpeechEngine(this, Locale.US);
			try {
				speechEngine.speak(currentCard.Content.Answer);
			} finally {
				speechEngine.shutdown();
			}
		} else {
			if (currentCard.Content.Question.length() < 1) return;
			speechEngine = new SpeechEngine(this, Locale.GERMAN);
			try {
				speechEngine.speak(currentCard.Content.Question);
			} finally {
				speechEngine.shutdown();
			}
		}
	}
	
	/**
	 * When active is true, the rating buttons are shown; when false, the slideshow controls are
	 * shown with pause visible and continue hidden. Callers pass !selection.shuffled.
	 */
	private void updateSlideshowControls (boolean active) {
		
		invalidateOptionsMenu();
		if (active) {
			buttonsLayout.setVisibility(View.VISIBLE);
			slideshowButtonsLayout.setVisibility(View.GONE);
		} else {
			buttonsLayout.setVisibility(View.GONE);
			slideshowButtonsLayout.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.VISIBLE);
			continueButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Decides whether the answer is a multiple choice list and, if so, fills the check boxes in
	 * random order. Lines like {*#right#*} and {*>wrong<*} are rewritten to the plain brace form
	 * and split on braces as well as on line breaks. Lines like {#right#} and {>wrong<} are split
	 * on line breaks only. A # marker means correct and a > marker means wrong. Any other answer
	 * returns false and leaves the boxes hidden and cleared.
	 */
	private boolean parseChoices () {
		
		boolean isHtml = false;
		String pattern;
		Random rnd = new Random();
		String[] dividerPattern;
		String strToSplit;
		
		String strAnswer = currentCard.Content.Answer.trim();
		multipleChoice = false;
		// Clearing and hiding first ensures that no option text from the previous card survives.
		clearChoices();
		showChoices(false);
		
		if (strAnswer.length() > 0) {
			// The closing marker must appear after the opening one; an answer starting with {*#
			// but containing no #*} is not a choice list.
			if ((strAnswer.startsWith("{*#") && strAnswer.indexOf("#*}") >= 3) || (strAnswer.startsWith("{*>") && strAnswer.indexOf("<*}") >= 3)) {
				multipleChoice = true;
			} 
			if ((!multipleChoice) && ((strAnswer.startsWith("{#") && strAnswer.indexOf("#}") >= 2)	|| (strAnswer.startsWith("{>") && strAnswer.indexOf("<}") >= 2))) {
				isHtml = true;
				multipleChoice = true;
			}
		} else {
			isHtml = false;
		}
		
		if (!isHtml) {
			// Turns {*#x#*} into {#x#}, so the later steps handle both layouts with the same
			// markers.
			strAnswer = strAnswer.replace("{*", "{").replace("*}", "}");
		}
		
		if (!multipleChoice) return false;
		
		answerView.setVisibility(View.GONE);	
		choicesLayout.setVisibility(View.VISIBLE);
		
		// Keeps only the text from the first opening brace to the last closing brace, dropping
		// anything before or after the list.
		strToSplit = strAnswer.substring(strAnswer.indexOf("{"));
		strToSplit = strToSplit.substring(0, strToSplit.lastIndexOf("}") + 1) ;
		
		if (isHtml) {
			if (strToSplit.indexOf("\\r") > 5 && strToSplit.indexOf("\\n") > 6) {
				strToSplit = strToSplit.replaceAll("\\r", "");
			}
			if  (strToSplit.indexOf("\\r") > 5) {
				dividerPattern = strToSplit.split("\\r");
			} else {
				dividerPattern = strToSplit.split("\\n");
			}
		} else {
			if (strToSplit.indexOf("\\r") > 5 && strToSplit.indexOf("\\n") > 6) {
				strToSplit = strToSplit.replaceAll("\\r", "");
			}
			if  (strToSplit.indexOf("\\r") > 5) {
				pattern = "[}\\r{]";
			} else {
				pattern = "[}\\n{]";
			}
			dividerPattern = strToSplit.split(pattern);
		}
		// Splitting on braces strips them, so each piece longer than three characters gets them
		// back. For {#yes#} LF {>no<} split on braces and line feeds, the pieces are '', '#yes#',
		// '', '', '>no<', which become {#yes#} and {>no<}.
		if (dividerPattern.length > 0) {
			// Normalize the braces of each line
			for (int i = 0; i < dividerPattern.length; i++) {
				dividerPattern[i] = dividerPattern[i].trim();
				if (dividerPattern[i].length() > 0) {
					if (dividerPattern[i].length() > 3) {
						if (!dividerPattern[i].startsWith("{")) {
							dividerPattern[i] = "{" + dividerPattern[i];
						}
					}
					if (dividerPattern[i].length() > 3) {
						if (!dividerPattern[i].endsWith("}")) {
							dividerPattern[i] = dividerPattern[i] + "}";
						}
					}
				}
			}
			
			// Keep only valid choice lines
			int k = 0;
			// Moves valid lines to the front of the same array. A valid line must start with {# or
			// {> and be longer than four characters, so an empty option such as {##} is dropped.
			for (int i = 0; i < dividerPattern.length; i++) {
				if (dividerPattern[i] .startsWith("{#") | dividerPattern[i] .startsWith("{>")) {
					if (dividerPattern[i].length() > 4) {
						dividerPattern[k] = dividerPattern[i].trim();
						k++;
					}
				}
			}
			
			String[] pattern2 = new String[k];
			for (int i = 0; i < pattern2.length; i++) {
				pattern2[i] = dividerPattern[i];
			}
			
			// Indexes already used, one slot per check box. -1 marks a free slot, so at most eight
			// options are shown.
			int[] prevIndexAnswer = {-1, -1, -1, -1, -1, -1, -1, -1};
			int num = 0;
			int index = 0;
			int upper = pattern2.length - 1;
			
			// Each pass draws random indexes until it finds one not yet used; with eight or fewer
			// options the result is a random order of all of them. With a single option the draw
			// is skipped and index stays 0.
			for (int i = 0; i < pattern2.length; i++) {
				if (i > upper) break;
				if (i > prevIndexAnswer.length - 1) break;
				
				if (pattern2.length > 1) {
					Boolean isContained = true;
					do {
						index = rnd.nextInt(pattern2.length);
						if (index > pattern2.length - 1) {
							index = pattern2.length - 1;
						}
						isContained = (index != prevIndexAnswer[0]) 
								& (index != prevIndexAnswer[1]) 
								& (index != prevIndexAnswer[2]) 
								& (index != prevIndexAnswer[3]) 
								& (index != prevIndexAnswer[4]) 
								& (index != prevIndexAnswer[5]) 
								& (index != prevIndexAnswer[6])
								& (index != prevIndexAnswer[7]);
					} while (!isContained);
				}
				
				prevIndexAnswer[i] = index;
				if (prevIndexAnswer[i] < 0 | prevIndexAnswer[i] >= pattern2.length)
					continue;
				if (pattern2[prevIndexAnswer[i]].length() <= 0)
					continue;
				
				strToSplit = pattern2[prevIndexAnswer[i]];
				// Options starting with {# are tagged true. evaluateChoices compares this tag with
				// the checked state.
				Boolean correctAnswer = strToSplit.startsWith("{#");
				strToSplit = strToSplit.replace("{#", "").replace("#}", "").replace("{>", "").replace("<}", "");
				strToSplit = strToSplit.trim();
				if (strToSplit.length() <= 0) continue;
				
				// num counts only options that still have text after the markers are removed, so
				// boxes are filled from the first one without gaps.
				num++;
				switch (num) {
				case 1:
					choiceBox1.setVisibility(View.VISIBLE);
					choiceBox1.setEnabled(true);
					choiceBox1.setBackgroundColor(Color.WHITE);
					choiceBox1.setChecked(false);
					choiceBox1.setText(strToSplit);
					choiceBox1.setTag(correctAnswer);
					break;
				case 2:
					choiceBox2.setVisibility(View.VISIBLE);
					choiceBox2.setEnabled(true);
					choiceBox2.setBackgroundColor(Color.WHITE);
					choiceBox2.setChecked(false);
					choiceBox2.setText(strToSplit);
					choiceBox2.setTag(correctAnswer);
					break;
				case 3:
					choiceBox3.setVisibility(View.VISIBLE);
					choiceBox3.setEnabled(true);
					choiceBox3.setBackgroundColor(Color.WHITE);
					choiceBox3.setChecked(false);
					choiceBox3.setText(strToSplit);
					choiceBox3.setTag(correctAnswer);
					break;
				case 4:
					choiceBox4.setVisibility(View.VISIBLE);
					choiceBox4.setEnabled(true);
					choiceBox4.setBackgroundColor(Color.WHITE);
					choiceBox4.setChecked(false);
					choiceBox4.setText(strToSplit);
					choiceBox4.setTag(correctAnswer);
					break;
				case 5:
					choiceBox5.setVisibility(View.VISIBLE);
					choiceBox5.setEnabled(true);
					choiceBox5.setBackgroundColor(Color.WHITE);
					choiceBox5.setChecked(false);
					choiceBox5.setText(strToSplit);
					choiceBox5.setTag(correctAnswer);
					break;
				case 6:
					choiceBox6.setVisibility(View.VISIBLE);
					choiceBox6.setEnabled(true);
					choiceBox6.setBackgroundColor(Color.WHITE);
					choiceBox6.setChecked(false);
					choiceBox6.setText(strToSplit);
					choiceBox6.setTag(correctAnswer);
					break;
				case 7:
					choiceBox7.setVisibility(View.VISIBLE);
					choiceBox7.setEnabled(true);
					choiceBox7.setBackgroundColor(Color.WHITE);
					choiceBox7.setChecked(false);
					choiceBox7.setText(strToSplit);
					choiceBox7.setTag(correctAnswer);
					break;
				case 8:
					choiceBox8.setVisibility(View.VISIBLE);
					choiceBox8.setEnabled(true);
					choiceBox8.setBackgroundColor(Color.WHITE);
					choiceBox8.setChecked(false);
					choiceBox8.setText(strToSplit);
					choiceBox8.setTag(correctAnswer);
					break;
				}
			}
		}
		
		return true;
	}

	/** Continue with the next card from the store. */
	private void reloadCard() {
		
		// On failure currentCard keeps its value and an error dialog is shown.
		try {
			currentCard = store.loadNextCard();
		} catch (Exception e) {
			AppLogger.logErrorWithTag(".MemoStep6Lesson_html", "", e);
			showErrorNotice(
						getString(R.string.edit_errormsg_title),
						getString(R.string.lesson_msg_error_get_card_try_again));
		}
	}
	
	/**
	 * Reads display and playback preferences. Font sizes and slideshow speed are stored as text
	 * and parsed, so a non-numeric value throws NumberFormatException to the caller. The speed is
	 * given in seconds: the default 5 becomes 5000 ms. Text to speech is switched off here each
	 * time.
	 */
	private void loadSettings() {
		
		SharedPreferences settingsPrefs= MemoStep6Settings2.getPreferences(this);

		// Any value other than center or right, including the default left, maps to 0.
		String textAlignmentStr = settingsPrefs.getString("text_alignment", "left");
		if (textAlignmentStr.equalsIgnoreCase("center")) {
			textAlignment = 1;
		} else if (textAlignmentStr.equalsIgnoreCase("right")) {
			textAlignment = 2;
		} else {
			textAlignment = 0;
		}
		
		int newFontSizeQ = Integer.parseInt(settingsPrefs.getString("font_size_question", Integer.toString(defaultFontSize)));
		int newFontSizeA = Integer.parseInt(settingsPrefs.getString("font_size_answer", Integer.toString(defaultFontSize)));
		// Automatic audio is on only when the autoplay preference is audio, compared ignoring
		// case.
		autoPlayAudio = settingsPrefs.getString("autoplay", "none").equalsIgnoreCase("audio");
		slideshowSpeed = Long.parseLong(settingsPrefs.getString("slideshow_speed", "5")) * 1000;
		ttsEnabled = false;
	}
	
	/**
	 * Resets the colour, text and checked state of all boxes; visibility and tags are left
	 * unchanged.
	 */
	private void clearChoices () {
		
		choiceBox1.setBackgroundColor(Color.WHITE);
		choiceBox2.setBackgroundColor(Color.WHITE);
		choiceBox3.setBackgroundColor(Color.WHITE);
		choiceBox4.setBackgroundColor(Color.WHITE);
		choiceBox5.setBackgroundColor(Color.WHITE);
		choiceBox6.setBackgroundColor(Color.WHITE);
		choiceBox7.setBackgroundColor(Color.WHITE);
		choiceBox8.setBackgroundColor(Color.WHITE);
		choiceBox1.setText("");
		choiceBox2.setText("");
		choiceBox3.setText("");
		choiceBox4.setText("");
		choiceBox5.setText("");
		choiceBox6.setText("");
		choiceBox7.setText("");
		choiceBox8.setText("");
		choiceBox1.setChecked(false);
		choiceBox2.setChecked(false);
		choiceBox3.setChecked(false);
		choiceBox4.setChecked(false);
		choiceBox5.setChecked(false);
		choiceBox6.setChecked(false);
		choiceBox7.setChecked(false);
		choiceBox8.setChecked(false);
	}
	
	/**
	 * Grades the visible boxes and disables them so the choice cannot be changed afterwards. A box
	 * is right when its checked state equals its tag. Correct options turn green whether checked
	 * or not, and checked wrong options turn red. Example: options A (correct, checked) and B
	 * (wrong, checked) grade as true and false, so the result is false.
	 */
	private Boolean evaluateChoices () {
		
		// One entry per box. Hidden boxes keep true, so they do not affect the result.
		Boolean[] b = {true,true,true,true,true,true,true,true};
		int colorCorrect = Color.rgb(128, 255, 128);
		int colorWrong = Color.rgb(255, 183, 183);
		
		if (choiceBox1.getVisibility() == View.VISIBLE) {
			if ((Boolean) choiceBox1.getTag()) {
				choiceBox1.setBackgroundColor(colorCorrect);
			} else if (choiceBox1.isChecked()) {
				choiceBox1.setBackgroundColor(colorWrong);
			}
			b[0] =((Boolean) choiceBox1.getTag() && choiceBox1.isChecked())
					|| (!(Boolean) choiceBox1.getTag()&& !choiceBox1.isChecked());
			choiceBox1.setEnabled(false);
		}
		if (choiceBox2.getVisibility() == View.VISIBLE) {
			if ((Boolean) choiceBox2.getTag()) {
				choiceBox2.setBackgroundColor(colorCorrect);
			} else if (choiceBox2.isChecked()) {
				choiceBox2.setBackgroundColor(colorWrong);
			}
			b[1] = ((Boolean) choiceBox2.getTag() & choiceBox2.isChecked())
					| (!(Boolean) choiceBox2.getTag()& !choiceBox2.isChecked());
			choiceBox2.setEnabled(false);
		}
		if (choiceBox3.getVisibility() == View.VISIBLE) {
			if ((Boolean) choiceBox3.getTag()) {
				choiceBox3.setBackgroundColor(colorCorrect);
			} else if (choiceBox3.isChecked()) {
				choiceBox3.setBackgroundColor(colorWrong);
			}
			b[2] = ((Boolean) choiceBox3.getTag() & choiceBox3.isChecked())
					| (!(Boolean) choiceBox3.getTag() & !choiceBox3.isChecked());
			choiceBox3.setEnabled(false);
		}
		if (choiceBox4.getVisibility() == View.VISIBLE) {
			if ((Boolean) choiceBox4.getTag()) {
				choiceBox4.setBackgroundColor(colorCorrect);
			} else if (choiceBox4.isChecked()) {
				choiceBox4.setBackgroundColor(colorWrong); 
			}
			b[3] = ((Boolean) choiceBox4.getTag() & choiceBox4.isChecked()) 
					| (!(Boolean) choiceBox4.getTag() & !choiceBox4.isChecked());
			choiceBox4.setEnabled(false);
		}
		if (choiceBox5.getVisibility() == View.VISIBLE) {
			if ((Boolean) choiceBox5.getTag()) {
				choiceBox5.setBackgroundColor(colorCorrect);
			} else if (choiceBox5.isChecked()) {
				choiceBox5.setBackgroundColor(colorWrong); 
			}
			b[4] = ((Boolean) choiceBox5.getTag() & choiceBox5.isChecked())
					| (!(Boolean) choiceBox5.getTag() & !choiceBox5.isChecked());
			choiceBox5.setEnabled(false);
		}
		if (choiceBox6.getVisibility() == View.VISIBLE) {
			if ((Boolean) choiceBox6.getTag()) {
				choiceBox6.setBackgroundColor(colorCorrect);
			} else if (choiceBox6.isChecked()) {
				choiceBox6.setBackgroundColor(colorWrong);
			}
			b[5] = ((Boolean) choiceBox6.getTag() & choiceBox6.isChecked())
					| (!(Boolean) choiceBox6.getTag() & !choiceBox6.isChecked());
			choiceBox6.setEnabled(false);
		}
		if (choiceBox7.getVisibility() == View.VISIBLE) {
			if ((Boolean) choiceBox7.getTag()) {
				choiceBox7.setBackgroundColor(colorCorrect);
			} else if (choiceBox7.isChecked()) {
				choiceBox7.setBackgroundColor(colorWrong);
			}
			b[6] = ((Boolean) choiceBox7.getTag() & choiceBox7.isChecked())
					| (!(Boolean) choiceBox7.getTag() & !choiceBox7.isChecked());
			choiceBox7.setEnabled(false);
		}
		if (choiceBox8.getVisibility() == View.VISIBLE) {
			if ((Boolean) choiceBox8.getTag()) {
				choiceBox8.setBackgroundColor(colorCorrect);
			} else if (choiceBox8.isChecked()) {
				choiceBox8.setBackgroundColor(colorWrong);
			}
			b[7] = ((Boolean) choiceBox8.getTag() & choiceBox8.isChecked())
					| (!(Boolean) choiceBox8.getTag() & !choiceBox8.isChecked());
			choiceBox8.setEnabled(false);
		}
		
		Boolean allTrue = true;
		for (int i = 0; i < b.length; i++) {
			allTrue = allTrue & b[i];
		}
		
		return allTrue;
	}
	
	/**
	 * Starts or restarts the repeating timer; an existing timer is stopped first, so only one runs
	 * at a time. Each tick calls advanceSlideshow, except the one skipped after a speed change.
	 * The total duration grows with the remaining cards: 10 cards at 5000 ms give 10000 * 5000 * 2
	 * * 1000 = 100000000000 ms. When itemMillis * speed * 2 * 10000 is above Long.MAX_VALUE,
	 * 100000000 ms is used instead.
	 */
	private void startSlideshow () {
		
		int itemCount = store.getRemainingCount();
		
		if (slideshowTimer != null) {
			stopSlideshow();
		}
		
		//initialize with twice the number of cards
		long itemMillis = itemCount * 1000;
		long limit;
		if (itemMillis * slideshowSpeed * 2 * 10000 <= Long.MAX_VALUE) {
			limit = itemMillis * slideshowSpeed * 2 * 1000;
		} else {
			limit = 100000000L;
		}  
		slideshowTimer = new CountDownTimer(limit, slideshowSpeed) {
			public void onTick(long millisUntilFinished) {
				if (skipNextTick) {
					skipNextTick = false;
					return;
				}
				advanceSlideshow ();
			}
			public void onFinish() {
				
			}
		}.start();
		
		slideshowPaused = false;
		pauseButton.setVisibility(View.VISIBLE);
		continueButton.setVisibility(View.GONE);	
	}
	
	/**
	 * Cancels the timer and marks the slideshow paused, swapping the pause button for continue. It
	 * also runs from onDestroy, including when no timer exists.
	 */
	private void stopSlideshow () {
		
		if (slideshowTimer != null) {
			slideshowTimer.cancel();
			slideshowTimer = null;
		}
		
		slideshowPaused = true;
		pauseButton.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * One slideshow step. Step 0 rates the card as right, loads the next one and shows its
	 * question; step 1 reveals its answer. Ticks that arrive while dialogOpen is set are dropped,
	 * and the step does not change.
	 */
	private void advanceSlideshow () {
		
		if (dialogOpen) return;
		
		switch (slideshowStep) {
			case 0:
				moveToNextCard(false);
				showCard(false);
				break;
			case 1:
				showCard(true);
				break;
		}
		slideshowStep++;
		// Wraps back to 0 after the answer, so the next tick moves on to a new card.
		if (slideshowStep > 1) slideshowStep = 0;	
	}
	
	/**
	 * Called from the launcher callback with pendingRequest as the code. It clears dialogOpen and
	 * records the code in resultType. The settings case reloads preferences and then falls into
	 * the edit case, so both reload the card when the result is RESULT_OK. Afterwards the
	 * slideshow resumes unless paused; in rating mode the card is redrawn, except after the
	 * picture viewer.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Back from sub-screen, maybe reload the current card
		dialogOpen = false;
		// Identify the request that this result is for.
	    switch (requestCode) {
    	case 11:
    		// Image viewer
	    	resultType = 11;
	    	break;
	    case 1:
	    	// Settings screen, continues like the edit screen
	    	resultType = 1;
	    	loadSettings();
	    case 2:
	    	// Edit screen
	    	resultType = 2;
	    	if (resultCode == RESULT_OK) {
				reloadCard();
			} 		    			
		    break;
	    }
	    
	    updateSlideshowControls(!selection.shuffled);
		
		// Resume current slide show or reload card
		if (selection.shuffled) {
			if (slideshowPaused) {
				pauseButton.setVisibility(View.GONE);
				continueButton.setVisibility(View.VISIBLE);
			} else {
				// Step 1 makes the first tick show the answer of the card already on screen
				// instead of moving to a new card.
				slideshowStep = 1;
				startSlideshow ();
			}
		} else {
			// Show back the card status
			if (resultType != 11) showCard(answerShown);
		}
	}
	
	/**
	 * Pause stops the slideshow and returns. Continue, plus and minus act only in slideshow mode
	 * and then reach the startSlideshow call at the end, which restarts the timer at the current
	 * speed. The other views rate the card or reveal the solution and return after showCard; the
	 * edit button reveals the solution like a tap on the answer area.
	 */
	@Override
	public void onClick(View v) {

        if (v.getId() == R.id.lesson_cmdPause) {
        	if (selection.shuffled) stopSlideshow ();
        	return;
        }
    	else if (v.getId() == R.id.lesson_cmdContinue) {
    		if (!selection.shuffled) return;
    	}
        else if (v.getId() == R.id.lesson_cmdPlus)
        {
        	if (!selection.shuffled) return;
        	if (slideshowSpeed >= 1000000) return;
        	slideshowSpeed  += 1000;
        	skipNextTick = true;
        }
        else if (v.getId() == R.id.lesson_cmdMinus)
        {
        	if (!selection.shuffled) return;
        	if (slideshowSpeed < 2000) return;
        	slideshowSpeed  -= 1000;
        	skipNextTick = true;
        }
        else {
	        boolean isAnswer = true;
	        if (v.getId() == R.id.lesson_cmdEdit) {
	
	        } else if (v.getId() == R.id.lesson_cmdTrue) {
	        	// Correct answer
	            moveToNextCard(false);
	            isAnswer = false;
	
	        } else if (v.getId() == R.id.lesson_cmdFalse) {
	        	// Incorrect answer
	            moveToNextCard(true);
	            isAnswer = false;
	
	        } else if ((v.getId() == R.id.lesson_txtSolution) || (v.getId() == R.id.lesson_layout_answer)) {
	        	// Tapping the answer area shows the solution of the card
	            if (answerShown) return;
	            isAnswer = true; 
	            
	        } else {
	        	return;
	        }
	        showCard(isAnswer);
	        return;
        }
        startSlideshow();
    }	
	
	/**
	 * Wires views and listeners, then builds the audio player, the selection and the store. The
	 * result launcher is registered here because the Activity Result API requires registration
	 * before the activity starts. An exception during the setup block shows a fatal error that
	 * closes the screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lesson);
		context = this;
		intentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
		new ActivityResultCallback<ActivityResult>() {
		    @Override
		    public void onActivityResult(ActivityResult result) {
		    	// The contract returns no request code, so the code stored in pendingRequest
		    	// before the launch tells which screen answered.
		    	handleActivityResult(pendingRequest, result.getResultCode(), result.getData());
		    }
		});
		
		trueButton = (ImageButton) findViewById(R.id.lesson_cmdTrue);
		falseButton = (ImageButton) findViewById(R.id.lesson_cmdFalse);
		editButton = (Button) findViewById(R.id.lesson_cmdEdit);
        pauseButton = (ImageButton) findViewById(R.id.lesson_cmdPause);
        continueButton = (ImageButton) findViewById(R.id.lesson_cmdContinue);
        plusButton = (ImageButton) findViewById(R.id.lesson_cmdPlus);
        minusButton = (ImageButton) findViewById(R.id.lesson_cmdMinus);
        
        questionView = (WebView) findViewById(R.id.lesson_txtQuestion);
        answerView = (WebView) findViewById(R.id.lesson_txtSolution);
        questionLayout = (LinearLayout) findViewById(R.id.lesson_layout_question);
        answerLayout = (LinearLayout) findViewById(R.id.lesson_layout_answer);
        buttonsLayout = (LinearLayout) findViewById(R.id.lesson_layout_buttons);
        slideshowButtonsLayout = (LinearLayout) findViewById(R.id.lesson_layout_buttons_slideshow);
        headerView = (TextView) findViewById(R.id.lesson_header_text);
        todoCountView = (TextView) findViewById(R.id.lesson_lblNumCardsTodo);
        levelView = (TextView) findViewById(R.id.lesson_lblLevel);
        choicesLayout = (LinearLayout) findViewById(R.id.lesson_layout_mc);
        choiceBox1 = (CheckBox)findViewById(R.id.chkAnswer1);
        choiceBox2 = (CheckBox)findViewById(R.id.chkAnswer2);
        choiceBox3 = (CheckBox)findViewById(R.id.chkAnswer3);
        choiceBox4 = (CheckBox)findViewById(R.id.chkAnswer4);
        choiceBox5 = (CheckBox)findViewById(R.id.chkAnswer5);
        choiceBox6 = (CheckBox)findViewById(R.id.chkAnswer6);
        choiceBox7 = (CheckBox)findViewById(R.id.chkAnswer7);
        choiceBox8 = (CheckBox)findViewById(R.id.chkAnswer8);
        
        
        trueButton.setOnClickListener(this);
        falseButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        
		answerView.setOnClickListener(this);
        questionLayout.setOnClickListener(this);
        answerLayout.setOnClickListener(this);
        
        questionView.setOnTouchListener(this);
        answerView.setOnTouchListener(this);
        questionLayout.setOnTouchListener(this);
        answerLayout.setOnTouchListener(this);
        
        choicesLayout.setVisibility(View.GONE);
        
     		
		// Initialize
        try {
        	File pictureDir = new File(GlobalData.getMediaPath(this));
        	// The player gets the same media directory that showImage uses for pictures.
        	audioPlayer = new AudioPlayer(pictureDir.getAbsolutePath());
        	selection = AppUtils.loadSelection(this, new SelectionSettings());
        	// Needs selection to be loaded first, since it reads selection.shuffled.
        	updateButtons(false, (byte)0);
        	store = new LearnController(context, selection);
        	mainHandler = new Handler(Looper.getMainLooper());
        } catch (Exception e) {
        	AppLogger.logErrorWithTag(".MemoStep6Lesson_html", "", e);
			showFatalError(getString(R.string.edit_errormsg_title), getString(R.string.lesson_msg_error_during_lesson_try_again));
		}	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.lesson_screen_menu, menu);
	    
	    return true;
	}
	
	/**
	 * Releases the store and the audio player, stops the timer and reports RESULT_OK to the
	 * caller.
	 */
	@Override
	public void onDestroy() {
		
		if (store != null) {
			store.close();
			store = null;
		}
		
		if (audioPlayer != null) {
			audioPlayer.release();
		}
		
		stopSlideshow();
		
		setResult(RESULT_OK, new Intent());
		super.onDestroy();
	}
	
	/**
	 * Handles the menu: play or show question or answer media, open settings (request 1), or open
	 * the edit screen for the current selection (request 2). dialogOpen is set before each launch
	 * and reset here only if the launch throws; otherwise handleActivityResult clears it. The
	 * answer audio item acts only once the answer is shown, and the edit item only when
	 * lastReviewTime names a card.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.mnuplayquestion) {
			playAudio(false);
		} else if (item.getItemId() == R.id.mnuplayanswer) {
			if (answerShown) {
				playAudio(true);
			}
		} else if (item.getItemId() == R.id.mnupicturequestion) {
			showImage(false);	
		} else if (item.getItemId() == R.id.mnupictureanswer) {
			showImage(true);
		} else if(item.getItemId() == R.id.mnusettings) {
			dialogOpen = true;
			try {
				Intent intent = new Intent(this, MemoStep6Settings2.class);
				// Lets the settings screen know it was opened from a lesson.
				MemoStep6Settings2.setOpenedFromLesson(true);
				pendingRequest = 1;
				intentLauncher.launch(intent);
				return false;
			} catch (Exception e) {
				AppLogger.logErrorWithTag(".MemoStep6Lesson_html", "", e);
				showErrorNotice(
						getString(R.string.edit_errormsg_title),
						getString(R.string.lesson_msg_error_editing_settings));
			}
			dialogOpen = false;
		} else if(item.getItemId() == R.id.mnuback) {
			if (selection.lastReviewTime.length() > 0) {
				dialogOpen = true;
				Intent intent = new Intent();
				intent.setClass(this, MemoStep6Edit.class);
				intent.putExtra("mSelectionObject", selection);
				try {
					pendingRequest = 2;
					intentLauncher.launch(intent);
					return false;
				} catch (Exception e) {					
				}
				dialogOpen = false;
			}
		}
		return false;
	}
	
	@Override
	public void onPause() {
		
		// stateB 1 records that the lesson was paused once, which makes onResume keep the loaded
		// session instead of starting a new one.
		selection.stateB = 1;
		// The slideshow restarts in onResume unless it was paused by the user.
		if (slideshowTimer != null) slideshowTimer.cancel();
		super.onPause();
	}
	
	/**
	 * Items are enabled only when a card is shown and the matching media id has 32 or more
	 * characters, or the text is not empty and text to speech is on. Answer items also need the
	 * answer to be shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		boolean hasCard = currentCard != null;
		menu.findItem(R.id.mnupicturequestion).setEnabled(hasCard && currentCard.Content.PictureIdQ.length() >= 32);
		menu.findItem(R.id.mnuplayquestion).setEnabled(hasCard && (currentCard.Content.AudioIdQ.length() >= 32 	|| currentCard.Content.Question.length() > 0 && ttsEnabled));
		menu.findItem(R.id.mnupictureanswer).setEnabled(hasCard && answerShown && currentCard.Content.PictureIdA.length() >= 32);
		menu.findItem(R.id.mnuplayanswer).setEnabled(hasCard && (answerShown && (currentCard.Content.AudioIdA.length() >= 32|| currentCard.Content.Answer.length() > 0 && ttsEnabled)));
		// The edit item needs the answer to be shown and a card recorded in lastReviewTime.
		menu.findItem(R.id.mnuback).setEnabled(answerShown && selection != null && selection.lastReviewTime.length() > 0);
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * When neither a sub-screen result nor the pause flag is recorded, the session is started on a
	 * background thread, and the screen updates are posted back to the main thread through
	 * mainHandler. Otherwise the existing session is kept: the slideshow resumes at the answer
	 * step unless paused, or the card is redrawn unless the screen is returning from the picture
	 * viewer.
	 */
	@Override
	public void onResume() {
		super.onResume();
		loadFailed = false;

		if (resultType != 1 && resultType != 11 && resultType != 2 && selection.stateB != 1) {    		
			Thread loadThread = new Thread () {
				public void run () {
					// startSession runs off the main thread. A failure posts a fatal error and
					// ends the thread before any screen work.
					try {
						store.startSession(false);			
					} catch (Exception e) {
						loadFailed = true;			
						AppLogger.logErrorWithTag(".MemoStep6Lesson_html", "", e);
						mainHandler.post(new Runnable () {
							public void run () {
								showFatalError(context.getString(R.string.edit_errormsg_title), context.getString(R.string.lesson_msg_error_during_lesson_try_again));
							}
						});
					}
					
					if (loadFailed) return;
					// Views may only be changed on the main thread, so the settings, title and
					// first card are applied in a posted task.
					mainHandler.post(new Runnable () {
						public void run () {
							try {
								loadSettings();
								
								setTitle(selection.answer + " - " + selection.tag);
								headerView.setText(selection.answer + " - " + selection.tag);
								updateSlideshowControls(!selection.shuffled);
								
								if (selection.shuffled) {
									 if (!slideshowPaused) startSlideshow ();
								} else {
									// In rating mode the first card is fetched through answerCard
									// with the current card.
									moveToNextCard(false);
									showCard(answerShown);						
									if (currentCard == null) {
										showNoCardDialog();
										loadFailed = true;
										return;
									}
								}		        			
							} catch (Exception e) {
								loadFailed = true;			
								AppLogger.logErrorWithTag(".MemoStep6Lesson_html", "", e);
								showFatalError(context.getString(R.string.edit_errormsg_title), context.getString(R.string.lesson_msg_error_during_lesson_try_again));
							}
						}
					});
				}
			};
			loadThread.start();
		} else {
			updateSlideshowControls(!selection.shuffled);
			if (selection.shuffled) {
				if (!slideshowPaused) {
					slideshowStep = 1;
					startSlideshow ();
				}
			} else {
				// Show back the card status
				if (resultType != 11) showCard(answerShown);
			}
		}  
	}

	/**
	 * Turns horizontal swipes on the card areas into media actions. A move to the right of more
	 * than a third of the question view's width opens a picture: the question picture for the
	 * question view or layout, the answer picture otherwise. The same distance to the left plays
	 * the question audio or, once the answer is shown, the answer audio. Example: with a 900 px
	 * wide view, a move from x 100 to 401 passes 100 + 300 and opens the picture. Returning false
	 * lets clicks and scrolling still reach the views.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			touchStartX = event.getRawX();
			return false;
		} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
			
			touchX = event.getRawX();
			if (touchX > touchStartX + questionView.getWidth() / 3) {
				Boolean toggle = true;
				if (v.getId() == R.id.lesson_txtQuestion || v.getId() == R.id.lesson_layout_question) {
					toggle = false;
				}
				showImage(toggle);
				return false;
			} else if (touchX < touchStartX - questionView.getWidth() / 3) {
				if (v.getId() == R.id.lesson_txtQuestion || v.getId() == R.id.lesson_layout_question) {
					playAudio(false);
				} else {
					if (answerShown) playAudio(true);
				}
			} else {
				return false;
			}
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
				
		} else {
			return false;
		}
		
		// Clears the start point until the next touch down, so one long swipe triggers only once.
		touchStartX = Float.NaN;
		touchX = 0;
		
		return false;
	}
	
	/**
	 * Tells the user that no card is available; OK closes the screen.
	 */
	void showNoCardDialog() {
		dialogOpen = true;
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.lesson_no_flashcard_available_title))
			.setMessage(getString(R.string.lesson_no_flashcard_available))
			.setNeutralButton(getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
			.create().show();
	}
}
