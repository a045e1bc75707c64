/*
 * Runs a flashcard lesson screen: it pulls cards from a LearnController session and shows question
 * and answer in two RichEditor views. It grades free-text, multiple-choice and allocation answers
 * and drives either manual learning, a timed slideshow or a timed self test. Start-up is ordered:
 * onCreate builds the views and the session, both editors must report their initial load, then
 * initLesson runs session.startSession on a background thread and posts onCardReady back to the
 * main thread. Every card display goes through updateCardView, which on the question side turns
 * the answer markup into checkboxes or spinners and on the answer side grades them. Shared flags
 * such as answerShown, stepState, paused, timerIdle and dialogShowing tie the CountDownTimer
 * callbacks to user actions and dialogs.
 */
package de.tellalin.TellaLin_android;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import de.tellalin.TellaLin_android.cloud.LearnController;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.html.RichEditor;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.media.AudioPlayer;
import de.tellalin.TellaLin_android.media.SpeechEngine;
import de.tellalin.TellaLin_android.model.Card;
import de.tellalin.TellaLin_android.settings.MemoStep6Settings2;
import de.tellalin.TellaLin_android.util.AppUtils;
import de.tellalin.TellaLin_android.video.VideoFullScreenActivity;
import de.tellalin.tellalin_android.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.xml.sax.XMLReader;

public class MemoStep6Lesson extends MemoStep6Base implements View.OnClickListener, View.OnTouchListener, Html.TagHandler, Html.ImageGetter, AdapterView.OnItemSelectedListener {
	/**
	 * Lesson selection, read from storage in onCreate and read again after the editor returns. Its
	 * lastReviewTime holds the uId of the card on screen, or "-1" once no card is active. shuffled
	 * switches the screen into slideshow mode, and stateB is 1 after onPause so that initLesson
	 * resumes instead of restarting.
	 */
	private SelectionSettings lessonInfo = null;
	/**
	 * Session that supplies cards, counts and timing. It is built in onCreate and closed and set
	 * to null in onDestroy.
	 */
	private LearnController session = null;
	/**
	 * Card on screen. It becomes null when the session hands back no card, which updateCardView
	 * turns into the end-of-lesson result dialog.
	 */
	private Card currentCard = null;

	/**
	 * Text-to-speech wrapper. It is null when its construction failed or after onDestroy, and
	 * applyPreferences only enables text autoplay when it exists.
	 */
	SpeechEngine speechEngine;
	/**
	 * True while the answer side is shown. Only updateCardView assigns it, from its argument, so
	 * every reveal or hide runs through that method.
	 */
	private boolean answerShown = false;

	private AudioPlayer audioPlayer = null;

	/**
	 * Audio and text autoplay both come from the single "autoplay" preference, so at most one of
	 * these two is true.
	 */
	private boolean audioAutoplay = false;
	private boolean autoplayText = false;
	private boolean speakOnTap = false;
	/**
	 * Text size in sp derived from textZoom by AppUtils.zoomToTextSize. It is applied to checkbox
	 * labels, allocation spinner rows and the additional-info dialog.
	 */
	private int textSizeSp = 16;
	/**
	 * Zoom percent last pushed to the editors. applyPreferences only pushes the stored value when
	 * it differs from this one, so with the default of 100 the editors keep their own zoom.
	 */
	private int textZoom = 100;
	private boolean showTextForAudio = false;
	private boolean onePerView = false;
	/**
	 * Preference for showing the free-text input field outside slideshow mode; a self test shows
	 * the field regardless of it.
	 */
	private boolean withAnswerInput = false;
	private boolean headerHidden = false;
	/**
	 * When true, grading a multiple-choice or allocation card shows a toast saying correct, partly
	 * correct or incorrect.
	 */
	private boolean answerFeedback = false;
	/**
	 * One-shot one-second delay before audio or speech autoplay after a card side is shown; it is
	 * replaced on every display.
	 */
	private CountDownTimer delayTimer = null;
	/**
	 * Repeating one-second ticker. It advances session time and, while a slideshow runs, counts
	 * down examTimeLeft and triggers advanceStep. It is only created when null, so cancelTickTimer
	 * must run before a fresh timer can be built.
	 */
	private CountDownTimer examTickTimer = null;
	/**
	 * Countdown for a timed self test. updateCardView starts it once; it is stopped by
	 * showExamResult, by its own onFinish and by onDestroy.
	 */
	private CountDownTimer examLimitTimer = null;
	/**
	 * Next automatic slideshow action: 0 loads the next card and 1 reveals the answer of the
	 * current one. advanceStep toggles it after each automatic step.
	 */
	private byte stepState = 0;
	/**
	 * True while session start runs on the loader thread and until the first card is shown;
	 * resetCardView skips its flip animation in the meantime.
	 */
	private boolean loadingCard = false;
	/**
	 * Milliseconds each slideshow step stays on screen. The "slideshow_speed" preference is in
	 * seconds, so "4" gives 4000. The plus and minus buttons move it in 1000 ms steps; plus acts
	 * only below 1000000 and minus only from 2000 up.
	 */
	private long slideshowDelay = 4000;
	/**
	 * Set after a speed change so that the next tick passes without counting down, which gives the
	 * restarted step a full first second.
	 */
	private boolean skipTick = false;
	/**
	 * While true, the slideshow's automatic advanceStep does nothing, so an open dialog, editor or
	 * image viewer holds the current step. The dialogs set it; their OK buttons or
	 * handleActivityResult clear it.
	 */
	private boolean dialogShowing = false;
	/**
	 * When true, ticks of examTickTimer return at once. cancelTickTimer and the end of the lesson
	 * set it; startTicker and onCardReady clear it. handleActivityResult and initLesson restart
	 * the ticker only while it is false.
	 */
	private boolean timerIdle = true;
	/**
	 * Slideshow pause state. It starts true and onCardReady sets it again, so a slideshow waits
	 * for the Continue button before counting down.
	 */
	private boolean paused = true;
	/**
	 * Set when session start or the first display throws; a true value keeps the loader thread
	 * from posting onCardReady.
	 */
	private boolean loadFailed = false;
	/**
	 * Card-type flags. updateCardView clears both on every question-side display, the two setup
	 * methods set them from the answer text, and the grading and restore branches read them.
	 */
	private boolean isMultipleChoice = false;
	private boolean isAllocation = false;
	/**
	 * Set to true in onCreate. While it is true, flipView returns at once, question and answer are
	 * laid out together, and the phone-only branches that test the ViewFlipper are passed over.
	 */
	private boolean isTabletLayout = false;
	/**
	 * Self-test mode, taken from session.isCyclic(). Answers are recorded per card, browsed with
	 * previous and next, and summed up in showExamResult.
	 */
	private boolean isSelfTest = false;
	/**
	 * Intent extra for browsing cards without grading or timing. It brings exam-style previous and
	 * next buttons, answer-side display and swipe navigation.
	 */
	private boolean fromAdministration = false;
	/**
	 * Intent extra handed on unchanged to the card editor.
	 */
	private int selectedItemPosition = -1;
	/**
	 * Returned to the caller in onDestroy; replaced by the editor's result data when the editor
	 * comes back with RESULT_OK.
	 */
	private Intent resultIntent = new Intent();

	/**
	 * Text of the last correct multiple-choice option. It is spoken instead of the solution
	 * editor's text, and setupMultipleChoice fills it only while text autoplay is on.
	 */
	private String speechText = "";
	/**
	 * Last HTML given to each editor, after media-folder substitution. The getters fall back to
	 * these while an editor still returns empty HTML.
	 */
	private String questionHtml = "";
	private String solutionHtml = "";
	/**
	 * Initial-load flags of the two editors. The lesson starts once both are true: from the load
	 * listeners on first start, from onResume after that.
	 */
	private Boolean questionLoaded = false;
	private Boolean solutionLoaded = false;
	/**
	 * Pointer position at ACTION_DOWN, compared with the ACTION_UP position in onTouch to tell a
	 * tap from a swipe.
	 */
	private float touchDownX = 0;
	private float touchDownY = 0;

	/**
	 * Milliseconds left in the current slideshow step. It is reset to slideshowDelay on each step
	 * and whenever startTicker runs during a slideshow.
	 */
	private long examTimeLeft = 0;
	/**
	 * True while the ticker holds the end of a step because speech is still running; ticks then
	 * return early until the engine stops speaking.
	 */
	private boolean speechWaiting = false;

	/**
	 * Main-thread handler that the loader thread in initLesson uses to post dialogs and
	 * onCardReady.
	 */
	Handler uiHandler = null;

	private ActivityResultLauncher<Intent> resultLauncher;
	/**
	 * Code of the screen launched last: 2 for the editor, 11 for the image viewer. The launcher
	 * callback carries no request code, so handleActivityResult branches on this value. It has to
	 * be set before each launch.
	 */
	private int pendingRequest = -1;

	private RichEditor questionEditor;
	private RichEditor solutionEditor;
	private ImageView answerPicture;
	private ImageView questionPicture;
	private LinearLayout questionLayout;
	private LinearLayout answerLayout;

	private LinearLayout questionMediaLayout;
	private LinearLayout answerMediaLayout;
	/**
	 * Container for the allocation slots. Its tag carries the solution HTML built by
	 * setupAllocation or restored from a saved answer.
	 */
	private LinearLayout allocLayout;
	/**
	 * One spinner per letter slot, a to h. Each tag holds the correct content text for its slot,
	 * or an empty string when the slot has none.
	 */
	private Spinner allocSpinner1,allocSpinner2,allocSpinner3,allocSpinner4,allocSpinner5,allocSpinner6,allocSpinner7,allocSpinner8;
	/**
	 * Container for the multiple-choice boxes; its tag carries the solution HTML built by
	 * setupMultipleChoice.
	 */
	private LinearLayout mcLayout;

	/**
	 * Letter images beside the spinners: blue while open, green or red after grading. In
	 * administration mode each tag holds the index of the correct item in the spinner list.
	 */
	private ImageView allocImage1,allocImage2,allocImage3,allocImage4,allocImage5,allocImage6,allocImage7,allocImage8;

	private LinearLayout inputAnswerLayout;

	/**
	 * Up to eight option boxes. Each tag is a Boolean telling whether that option is correct;
	 * resetMcViews sets it to false so the Boolean casts in the checks hold.
	 */
	private CheckBox checkAnswer1, checkAnswer2, checkAnswer3, checkAnswer4, checkAnswer5, checkAnswer6, checkAnswer7, checkAnswer8;

	private ImageButton trueButton;
	private ImageButton falseButton;
	private Button editButton;
	private Button enterAnswerButton;
	private ImageButton pauseButton;
	private ImageButton continueButton;
	private ImageButton plusButton;
	private ImageButton minusButton;
	private ImageButton flipButton;
	private ImageButton flipExamButton;

	/**
	 * Header line used before Honeycomb; from Honeycomb on the action bar carries the title and
	 * this view is hidden.
	 */
	private TextView headerText;

	private TextView cardsTodoLabel;
	private TextView levelLabel;
	private TextView examTimeLabel;
	private TextView answerInput;
	/**
	 * Its text is compared with "landscape-600" to choose between the separator layouts with and
	 * without a line, and to keep the level label visible while a slideshow runs.
	 */
	private TextView orientationLabel;


	private Context context;


	private ImageView questionAudioButton;
	private ImageView answerAudioButton;
	private ImageView questionFlipButton;
	private ImageView addInfoButton;
	private ImageView correctIndicator;
	private ImageView editCardButton;

	private CheckBox favoriteCheck;

	private LinearLayout buttonsLayout;
	private LinearLayout slideshowButtonsLayout;
	private LinearLayout solutionLineLayout;
	private LinearLayout answerAllocLineLayout;
	private LinearLayout solutionNoLineLayout;
	private LinearLayout answerAllocNoLineLayout;
	private LinearLayout examButtonsLayout;

	private Button prevButton;
	private Button nextButton;
	private ImageButton learningPrevButton;
	private ImageButton learningNextButton;

	private ScrollView scrollAll;
	private ScrollView solutionScroll;

	/**
	 * Two-page flipper holding the question and answer layouts. flipView only moves it when it is
	 * visible and the tablet layout is off.
	 */
	private ViewFlipper cardFlipper;
	/**
	 * Last request code handled, 2 or 11. Either value makes initLesson resume the screen instead
	 * of starting the session again.
	 */
	private int resultType;

	/**
	 * A duration in seconds as hh:mm:ss, whatever the device's time zone.
	 */
	private static String formatHours(long seconds) {
		// Worked example: 3725 seconds gives 3725/3600 = 1 hour, (3725 % 3600)/60 = 2 minutes and
		// 3725 % 60 = 5 seconds, so "01:02:05". Hours do not wrap, so 90000 gives "25:00:00".
		return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
	}

	/**
	 * Opens the card editor for the card on screen. Nothing happens when lastReviewTime is "-1",
	 * meaning no card is active. A card that reports itself invalid is refused with an info dialog
	 * and the method returns true; in every other case it returns false.
	 */
	private boolean isEditAllowed(){
		if (!"-1".equals(lessonInfo.lastReviewTime)){
			if (currentCard != null && !currentCard.isValid()){
				showInfoDialog("Info",getString(R.string.lesson_publisher_content_not_editable));
				return true;
			}
			// Holds the slideshow on this card while the editor is open. The hold is cleared if
			// the launch throws, or later by handleActivityResult outside administration mode and
			// self test.
			dialogShowing = true;
			// Persists the selection with stateA cleared before leaving the screen;
			// handleActivityResult reads it again when the editor returns.
			lessonInfo.stateA = 0;
			AppUtils.saveSelection(this, lessonInfo);
			stopAudio();

			Intent intent = new Intent();
			intent.setClass(this, MemoStep6Edit.class);
			intent.putExtra("fromAdministration", fromAdministration);
			intent.putExtra("selectedItemPosition", selectedItemPosition);
			try {
				// Set before the launch because the result callback routes on it.
				pendingRequest = 2;
				resultLauncher.launch(intent);

			} catch (Exception ex) {
				dialogShowing = false;
			}
		}
		return false;
	}

	/**
	 * Runs on the main thread once session.startSession has finished on the loader thread. It
	 * first shows the button bar for the mode, then prepares timers and navigation, then shows the
	 * first card. Any exception marks the lesson as failed and opens a dialog that finishes the
	 * activity.
	 */
	private void onCardReady() {
		try {
			applyMode();
			if(!isSelfTest){
				// Outside a self test the slideshow starts paused with the stopped controls, and
				// timerIdle is cleared so the ticker counts from now on.
				paused = true;
				setPlaybackControls(false);
				timerIdle = false;
				// Administration mode shows the previous and next bar instead of the grading
				// buttons and hides the answer input. On the phone layout it uses the exam flip
				// button.
				if (fromAdministration){
					buttonsLayout.setVisibility(View.GONE);
					if(!this.isTabletLayout) {
						examButtonsLayout.setVisibility(View.VISIBLE);
						flipExamButton.setVisibility(View.VISIBLE);
						prevButton.setVisibility(View.GONE);
						nextButton.setVisibility(View.GONE);
					} else {
						flipExamButton.setVisibility(View.GONE);
					}
					inputAnswerLayout.setVisibility(View.GONE);
					// With one card or none there is nothing to browse, so both arrows are hidden;
					// otherwise their enabled state follows the card position.
					if(session.getCards().size() <= 1){
						prevButton.setVisibility(View.GONE);
						nextButton.setVisibility(View.GONE);
					} else {
						updateNavButtons();
					}
				} else {
					// paused is true at this point, so the ticker only advances session time; the
					// slideshow countdown starts with the Continue button.
					startTicker();
				}
			} else {
				// A self test is timed by examLimitTimer instead, so the one-second ticker is
				// stopped and the slideshow controls are hidden.
				cancelTickTimer();
				setPlaybackControls(false);
			}
			// In slideshow mode the first step goes through advanceStep with stepState 0. That
			// loads the first card and arms the answer reveal for the next timeout.
			if (lessonInfo.shuffled) {
				advanceStep(false);
			} else {
				loadCard(false);
				// On a fresh start answerShown is still false, so this normally shows the question
				// side; the tablet administration view then also shows the answer at once.
				displayCard(answerShown);
				if(fromAdministration && isTabletLayout) {
					displayCard(true);
				}
				// A null card right after loading means the session returned nothing; the dialog
				// closes the screen on OK.
				if (currentCard==null) {
					showNoCardDialog();
					loadFailed = true;					
				}
			}

		} catch (Exception e) {
			loadFailed = true;
			AppLogger.logErrorWithTag("MemoStep6Lesson", "", e);
			showFinishDialog(context.getString(R.string.edit_errormsg_title), context.getString(R.string.lesson_msg_error_during_lesson_try_again));
			
		}
	}

	private void flipCard(boolean flipToAnswer) {
		flipView(flipToAnswer, true, false);
	}
	private void displayCard(Boolean questionLoaded) {
		updateCardView(questionLoaded, false);
	}

	private void nextExamCard() {
		// Moves to the next card in administration browsing. resetCardView reruns the
		// question-side setup for the new card, so the type flags already describe it when the
		// branch below picks how to restore the saved input. The card is then shown with its
		// answer.
		try {			
			currentCard = session.nextCard(null);
			updateNavButtons();
			resetCardView();
			// Allocation-only cards rebuild their spinners, multiple-choice-only cards rebuild
			// their boxes, and the remaining cards refill the free-text field.
			if (!isMultipleChoice || isAllocation) {
				if (isAllocation && !isMultipleChoice) {
					restoreAllocAnswer();
				} else {
					answerInput.setText(currentCard.InputAnswer);
				}
			} else {
				restoreMcAnswer();
			}
			displayCard(true);
			
		} catch (Exception e) {
			AppLogger.logErrorWithTag("MemoStep6Lesson", "", e);
		}
	}

	/**
	 * Builds and shows the self-test summary. Each answered card is counted by its ExamResult: 1
	 * is right, 2 partly right, -1 not counted, and any other value wrong.
	 */
	private void showExamResult() {
		String message = "";
		int rightCount = 0;
		int wrongCount = 0;
		int partialCount = 0;

		// The index is reset to the first card and the exam countdown stopped before counting, so
		// that the timer cannot raise a timeout dialog over the result.
		session.setIndex(0);			
		cancelLimitTimer();
		
		try {
			for (int i = 0; i < session.getCurrentCardCount(); i++) {
				Card loopCard = session.getCurrentCard(i);
				// A card the session cannot supply is reported with a short toast and skipped.
				if (loopCard == null) {
					Toast.makeText(context, "no card", Toast.LENGTH_SHORT).show();
					continue;
				}
				switch (loopCard.ExamResult){
				case -1: 
					break;
				case 1: 
					rightCount++;
					break;
				case 2: 
					partialCount++;
					break;
				default: 
					wrongCount++;
					break;
				}
			}

			// Score in percent of all exam cards, in integer arithmetic. 7 right of 10 gives 70
			// and the positive message; 6 of 10 gives exactly 60, which is not above 60 and keeps
			// the negative one. A card count of 0 makes the division throw, and the catch below
			// only logs it.
			int result = rightCount * 100 / session.getCardCount();
			session.syncTime();
			long totalSeconds = session.getTimeUsed();
			final long timeRemaining = session.getTimeRemaining();

			message = String.format(getString(R.string.lesson_info_exam_result_negaiv) + "\r\n", result);
			if (result > 60){
				message = String.format(getString(R.string.lesson_info_exam_result_positiv) + "\r\n", result);
			}

			// The left column holds the labels and the right column the matching values, line by
			// line. The label for remaining time is added only when time is left, matching the
			// extra value line added further down.
			String rightMessage = getString(R.string.lesson_exam_result_left1);
			String wrongMessage = timeRemaining > 0 ? rightMessage + getString(R.string.lesson_exam_result_left2) : rightMessage;
			// One value per line: right, partly right, wrong, then the total card count.
			String questionsMessage = String.format("%d", rightCount) + "\r\n";
			questionsMessage += String.format("%d",partialCount) + "\r\n";
			questionsMessage += String.format("%d", wrongCount) + "\r\n";
			questionsMessage += String.format("%d", session.getCardCount()) + "\r\n";

			// totalSeconds is in seconds. Below 3600 s it is multiplied by 1000 for the %t
			// conversions. Above 3600 s the hour is shown as well.
			if (totalSeconds > 3600){
				rightMessage = questionsMessage + formatHours(totalSeconds) + "";
			} else {
				// Example: 125 s becomes 125000 ms, which %tM and %tS render as minute 02 and
				// second 05, giving "02:05".
				rightMessage = questionsMessage + String.format("%tM", totalSeconds * 1000) + ":" + String.format("%tS", totalSeconds * 1000) + "";
			}
			
			if (timeRemaining> 0){
				if (timeRemaining > 3600){
					// Remaining exam time uses the same two formats as the time used.
					rightMessage = rightMessage + "\r\n" + formatHours(timeRemaining);					
				} else {
					rightMessage = rightMessage + "\r\n" + String.format("%tM", timeRemaining * 1000) + ":" + String.format("%tS", timeRemaining * 1000);
				}
			}
			

			View dialogView = View.inflate(this, R.layout.lesson_exam_result, null);

			TextView txtInfo = (TextView) dialogView.findViewById(R.id.exam_result_info);
			TextView txtLeft = (TextView) dialogView.findViewById(R.id.exam_result_txtLeft);
			TextView txtRight = (TextView) dialogView.findViewById(R.id.exam_result_txtRight);
			
			txtInfo.setText(message);
			txtLeft.setText(wrongMessage);
			txtRight.setText(rightMessage);

			new AlertDialog.Builder(this)
			.setView(dialogView)
			.setTitle(getString(R.string.lesson_prompt_exam_result))
			.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// OK rewinds the index to -1 and simulates a Next click. submitAnswer then
					// calls session.nextIndex() and, with the session in review, loads the card it
					// lands on and restores its answers.
					session.setIndex(-1);	
					nextButton.performClick();
				}

			}).show();
		} catch (Exception ex) {
			AppLogger.logErrorWithTag("MemoStep6Lesson", "", ex);
		}
	}

	/**
	 * Called from the exam countdown's onFinish.
	 */
	private void showExamTimeout() {
		String message = getString(R.string.lesson_msg_exam_result_timeout);

		// With no card answered there is nothing to grade; OK then only marks the lesson as having
		// no active card.
		if (session.getCurrentCardCount() < 1)  {
			message = getString(R.string.lesson_msg_exam_result_timeout_nocards);
		}
		
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.lesson_prompt_exam_result_timeout))
		.setMessage(message)
		.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (session.getCurrentCardCount() < 1)  {
					lessonInfo.lastReviewTime = "-1";
				} else {
					// Otherwise the card on screen is saved without moving on, review is switched
					// on, the remaining time is cleared, and the result dialog is built from the
					// saved ExamResult values.
					submitAnswer(true);
					session.setReviewing(true);
					session.expireTime();
					showExamResult();
				}
			}
		}).create();
		dialog.show();
	}

	/**
	 * Stops the exam countdown and drops the reference so that updateCardView may start a new one.
	 * Does nothing when no countdown runs.
	 */
	private void cancelLimitTimer() {
		if (examLimitTimer != null) {
			examLimitTimer.cancel();
			examLimitTimer = null;
		}
	}
	/**
	 * Stops the one-second ticker and drops it, so startTicker builds a new one next time. It also
	 * marks the timer idle, so handleActivityResult and initLesson do not restart it.
	 */
	private void cancelTickTimer() {
		if (examTickTimer != null) examTickTimer.cancel();
		examTickTimer = null;
		timerIdle = true;
	}

	/**
	 * Steps back one card, but only while the session is in review; otherwise the button does
	 * nothing here. The saved answer is restored the same way as in nextExamCard.
	 */
	private void prevCard() {
		try {
			if (session.isReviewing()) {
				session.moveToPrevious();				
				loadCard(false);
				resetCardView();
				if (!isMultipleChoice || isAllocation) {
					if (isAllocation && !isMultipleChoice) {
						restoreAllocAnswer();
					} else {
						answerInput.setText(currentCard.InputAnswer);
					}
				} else {
					restoreMcAnswer();
				}
				displayCard(true);
			}
			
		} catch (Exception e) {
			AppLogger.logErrorWithTag("MemoStep6Lesson", "", e);
		}
	}

	/**
	 * Administration counterpart of nextExamCard, stepping back with session.previousCard.
	 */
	private void prevExamCard() {
		try {
			currentCard = session.previousCard(null);
			updateNavButtons();
			resetCardView();
			if (!isMultipleChoice || isAllocation) {
				if (isAllocation && !isMultipleChoice) {
					restoreAllocAnswer();
				} else {
					answerInput.setText(currentCard.InputAnswer);
				}
			} else {
				restoreMcAnswer();
			}
			displayCard(true);
			
		} catch (Exception e) {
			AppLogger.logErrorWithTag("MemoStep6Lesson", "", e);
		}
	}

	/**
	 * Grades the allocation spinners and colours their letter images. Returns 1 when every slot is
	 * right, 2 when some but not all are right, and 0 when none is; hidden slots count as right.
	 * In administration mode nothing is graded: the correct choices are filled in and 0 is
	 * returned.
	 */
	private byte checkAllocAnswers() {

		if (fromAdministration){
			// The image tag holds the correct item's index as an Integer from setupAllocation; an
			// empty-string tag marks a slot without one and is skipped.
			if (allocSpinner1.getVisibility() == VISIBLE && allocImage1.getTag().toString().length()>0){
				allocSpinner1.setSelection(Integer.parseInt(allocImage1.getTag().toString()), true);
				allocImage1.setImageDrawable(getResources().getDrawable(R.drawable.character_green_a, context.getTheme()));
				allocSpinner1.setEnabled(false);
			}
			if (allocSpinner2.getVisibility() == VISIBLE && allocImage2.getTag().toString().length()>0){
				allocSpinner2.setSelection(Integer.parseInt(allocImage2.getTag().toString()), true);
				allocImage2.setImageDrawable(getResources().getDrawable(R.drawable.character_green_b, context.getTheme()));
				allocSpinner2.setEnabled(false);
			}
			if (allocSpinner3.getVisibility() == VISIBLE && allocImage3.getTag().toString().length()>0){
				allocSpinner3.setSelection(Integer.parseInt(allocImage3.getTag().toString()), true);
				allocImage3.setImageDrawable(getResources().getDrawable(R.drawable.character_green_c, context.getTheme()));
				allocSpinner3.setEnabled(false);
			}
			if (allocSpinner4.getVisibility() == VISIBLE && allocImage4.getTag().toString().length()>0){
				allocSpinner4.setSelection(Integer.parseInt(allocImage4.getTag().toString()), true);
				allocImage4.setImageDrawable(getResources().getDrawable(R.drawable.character_green_d, context.getTheme()));
				allocSpinner4.setEnabled(false);
			}
			if (allocSpinner5.getVisibility() == VISIBLE && allocImage5.getTag().toString().length()>0){
				allocSpinner5.setSelection(Integer.parseInt(allocImage5.getTag().toString()), true);
				allocImage5.setImageDrawable(getResources().getDrawable(R.drawable.character_green_e, context.getTheme()));
				allocSpinner5.setEnabled(false);
			}
			if (allocSpinner6.getVisibility() == VISIBLE && allocImage6.getTag().toString().length()>0){
				allocSpinner6.setSelection(Integer.parseInt(allocImage6.getTag().toString()), true);
				allocImage6.setImageDrawable(getResources().getDrawable(R.drawable.character_green_f, context.getTheme()));
				allocSpinner6.setEnabled(false);
			}
			if (allocSpinner7.getVisibility() == VISIBLE && allocImage7.getTag().toString().length()>0){
				allocSpinner7.setSelection(Integer.parseInt(allocImage7.getTag().toString()), true);
				allocImage7.setImageDrawable(getResources().getDrawable(R.drawable.character_green_g, context.getTheme()));
				allocSpinner7.setEnabled(false);
			}
			if (allocSpinner8.getVisibility() == VISIBLE && allocImage8.getTag().toString().length()>0){
				allocSpinner8.setSelection(Integer.parseInt(allocImage8.getTag().toString()), true);
				allocImage8.setImageDrawable(getResources().getDrawable(R.drawable.character_green_h, context.getTheme()));
				allocSpinner8.setEnabled(false);
			}
			// While browsing, the filled-in spinners act as the solution, so the separate solution
			// text stays hidden.
			solutionEditor.setVisibility(GONE);
			solutionLineLayout.setVisibility(GONE);
			solutionNoLineLayout.setVisibility(GONE);
			return 0;
		}

		boolean anyCorrect = false;
		boolean a = true;
		boolean b = true;
		boolean c = true;
		boolean d = true;
		boolean e = true;
		boolean f = true;
		boolean g = true;
		boolean h = true;

		int greenColor = Color.rgb(128,255,128);
		int redColor = Color.rgb(255,183,183);		

		// Per slot the tag holds the correct text. A match turns the letter green; a mismatch
		// turns it red only when the slot has a correct text, and otherwise the blue letter stays.
		// The spinner is then disabled so the graded choice cannot change.
		if (allocSpinner1.getVisibility() == VISIBLE){
			if (allocSpinner1.getTag().toString().equals(allocSpinner1.getSelectedItem().toString())) {
				allocImage1.setImageDrawable(getResources().getDrawable(R.drawable.character_green_a, context.getTheme()));				
			} else if (allocSpinner1.getTag().toString().length()>0) {
				allocImage1.setImageDrawable(getResources().getDrawable(R.drawable.character_red_a, context.getTheme()));
			}
			// A slot counts as right when the chosen text equals the tag, or when both are empty;
			// anyCorrect only records actual matches.
			a = allocSpinner1.getTag().toString().equals(allocSpinner1.getSelectedItem().toString()) || allocSpinner1.getVisibility() != VISIBLE || (allocSpinner1.getTag().toString().length() == 0 && allocSpinner1.getSelectedItem().toString().length() == 0);					
			anyCorrect = anyCorrect || (allocSpinner1.getVisibility() == VISIBLE && allocSpinner1.getTag().toString().equals(allocSpinner1.getSelectedItem().toString()));
			allocSpinner1.setEnabled(false);
		}
		if (allocSpinner2.getVisibility() == VISIBLE){
			if (allocSpinner2.getTag().toString().equals(allocSpinner2.getSelectedItem().toString())) {
				allocImage2.setImageDrawable(getResources().getDrawable(R.drawable.character_green_b, context.getTheme()));				
			} else if (allocSpinner2.getTag().toString().length()>0) {
				allocImage2.setImageDrawable(getResources().getDrawable(R.drawable.character_red_b, context.getTheme()));
			}
			b = allocSpinner2.getTag().toString().equals(allocSpinner2.getSelectedItem().toString()) || allocSpinner2.getVisibility() != VISIBLE || (allocSpinner2.getTag().toString().length() == 0 && allocSpinner2.getSelectedItem().toString().length() == 0);					
			anyCorrect = anyCorrect || (allocSpinner2.getVisibility() == VISIBLE && allocSpinner2.getTag().toString().equals(allocSpinner2.getSelectedItem().toString()));
			allocSpinner2.setEnabled(false);
		}
		if (allocSpinner3.getVisibility() == VISIBLE){
			if (allocSpinner3.getTag().toString().equals(allocSpinner3.getSelectedItem().toString())) {
				allocImage3.setImageDrawable(getResources().getDrawable(R.drawable.character_green_c, context.getTheme()));				
			} else if (allocSpinner3.getTag().toString().length()>0) {
				allocImage3.setImageDrawable(getResources().getDrawable(R.drawable.character_red_c, context.getTheme()));
			}
			c = allocSpinner3.getTag().toString().equals(allocSpinner3.getSelectedItem().toString()) || allocSpinner3.getVisibility() != VISIBLE || (allocSpinner3.getTag().toString().length() == 0 && allocSpinner3.getSelectedItem().toString().length() == 0);					
			anyCorrect = anyCorrect || (allocSpinner3.getVisibility() == VISIBLE && allocSpinner3.getTag().toString().equals(allocSpinner3.getSelectedItem().toString()));
			allocSpinner3.setEnabled(false);
		}
		if (allocSpinner4.getVisibility() == VISIBLE){
			if (allocSpinner4.getTag().toString().equals(allocSpinner4.getSelectedItem().toString())) {
				allocImage4.setImageDrawable(getResources().getDrawable(R.drawable.character_green_d, context.getTheme()));				
			} else if (allocSpinner4.getTag().toString().length()>0) {
				allocImage4.setImageDrawable(getResources().getDrawable(R.drawable.character_red_d, context.getTheme()));
			}
			d = allocSpinner4.getTag().toString().equals(allocSpinner4.getSelectedItem().toString()) || allocSpinner4.getVisibility() != VISIBLE || (allocSpinner4.getTag().toString().length() == 0 && allocSpinner4.getSelectedItem().toString().length() == 0);					
			anyCorrect = anyCorrect || (allocSpinner4.getVisibility() == VISIBLE && allocSpinner4.getTag().toString().equals(allocSpinner4.getSelectedItem().toString()));
			allocSpinner4.setEnabled(false);
		}
		if (allocSpinner5.getVisibility() == VISIBLE){
			if (allocSpinner5.getTag().toString().equals(allocSpinner5.getSelectedItem().toString())) {
				allocImage5.setImageDrawable(getResources().getDrawable(R.drawable.character_green_e, context.getTheme()));				
			} else if (allocSpinner5.getTag().toString().length()>0) {
				allocImage5.setImageDrawable(getResources().getDrawable(R.drawable.character_red_e, context.getTheme()));
			}
			e = allocSpinner5.getTag().toString().equals(allocSpinner5.getSelectedItem().toString()) || allocSpinner5.getVisibility() != VISIBLE || (allocSpinner5.getTag().toString().length() == 0 && allocSpinner5.getSelectedItem().toString().length() == 0);					
			anyCorrect = anyCorrect || (allocSpinner5.getVisibility() == VISIBLE && allocSpinner5.getTag().toString().equals(allocSpinner5.getSelectedItem().toString()));
			allocSpinner5.setEnabled(false);
		}
		if (allocSpinner6.getVisibility() == VISIBLE){
			if (allocSpinner6.getTag().toString().equals(allocSpinner6.getSelectedItem().toString())) {
				allocImage6.setImageDrawable(getResources().getDrawable(R.drawable.character_green_f, context.getTheme()));				
			} else if (allocSpinner6.getTag().toString().length()>0) {
				allocImage6.setImageDrawable(getResources().getDrawable(R.drawable.character_red_f, context.getTheme()));
			}
			f = allocSpinner6.getTag().toString().equals(allocSpinner6.getSelectedItem().toString()) || allocSpinner6.getVisibility() != VISIBLE || (allocSpinner6.getTag().toString().length() == 0 && allocSpinner6.getSelectedItem().toString().length() == 0);					
			anyCorrect = anyCorrect || (allocSpinner6.getVisibility() == VISIBLE && allocSpinner6.getTag().toString().equals(allocSpinner6.getSelectedItem().toString()));
			allocSpinner6.setEnabled(false);
		}
		if (allocSpinner7.getVisibility() == VISIBLE){
			if (allocSpinner7.getTag().toString().equals(allocSpinner7.getSelectedItem().toString())) {
				allocImage7.setImageDrawable(getResources().getDrawable(R.drawable.character_green_g, context.getTheme()));				
			} else if (allocSpinner7.getTag().toString().length()>0) {
				allocImage7.setImageDrawable(getResources().getDrawable(R.drawable.character_red_g, context.getTheme()));
			}
			g = allocSpinner7.getTag().toString().equals(allocSpinner7.getSelectedItem().toString()) || allocSpinner7.getVisibility() != VISIBLE || (allocSpinner7.getTag().toString().length() == 0 && allocSpinner7.getSelectedItem().toString().length() == 0);					
			anyCorrect = anyCorrect || (allocSpinner7.getVisibility() == VISIBLE && allocSpinner7.getTag().toString().equals(allocSpinner7.getSelectedItem().toString()));
			allocSpinner7.setEnabled(false);
		}
		if (allocSpinner8.getVisibility() == VISIBLE){
			if (allocSpinner8.getTag().toString().equals(allocSpinner8.getSelectedItem().toString())) {
				allocImage8.setImageDrawable(getResources().getDrawable(R.drawable.character_green_h, context.getTheme()));				
			} else if (allocSpinner8.getTag().toString().length()>0) {
				allocImage8.setImageDrawable(getResources().getDrawable(R.drawable.character_red_h, context.getTheme()));
			}
			h = allocSpinner8.getTag().toString().equals(allocSpinner8.getSelectedItem().toString()) || allocSpinner8.getVisibility() != VISIBLE || (allocSpinner8.getTag().toString().length() == 0 && allocSpinner8.getSelectedItem().toString().length() == 0);					
			anyCorrect = anyCorrect || (allocSpinner8.getVisibility() == VISIBLE && allocSpinner8.getTag().toString().equals(allocSpinner8.getSelectedItem().toString()));
			allocSpinner8.setEnabled(false);
		}

		// The solution text built in setupAllocation is shown below the slots. In slideshow mode
		// on the phone layout, or with the "landscape-600" marker, the separator without a line is
		// used.
		solutionEditor.setVisibility(VISIBLE);
		LinearLayout lineLayout = solutionLineLayout;
		if (lessonInfo.shuffled) {
			if (!this.isTabletLayout || orientationLabel.getText().toString().equals("landscape-600")) {
				lineLayout = solutionNoLineLayout;
			}
		}
		lineLayout.setVisibility(VISIBLE);
		setSolutionHtml(this.allocLayout.getTag().toString());

		// Example: three visible slots with two matches give anyCorrect true and allCorrect false,
		// so 2 is returned; three matches give 1, and no match gives 0.
		boolean allCorrect = a && b && c && d && e && f && g && h;

		if (anyCorrect && !allCorrect){
			return 2;
		}
		if (allCorrect){
			return 1;			
		}
		return 0;
	}
	/**
	 * Grades the visible option boxes and colours them. A box is right when its checked state
	 * equals its tag, so leaving a wrong option unchecked also counts as right. The return codes
	 * are those of checkAllocAnswers.
	 */
	private byte checkMcAnswers() {

		boolean a = true;
		boolean b = true;
		boolean c = true;
		boolean d = true;
		boolean e = true;
		boolean f = true;
		boolean g = true;
		boolean h = true;

		boolean anyCorrect = false;
		int greenColor = Color.rgb(128,255,128);
		int redColor = Color.rgb(255,183,183);

		if (checkAnswer1.getVisibility() == VISIBLE){
			// Correct options turn green whether checked or not, and wrongly checked ones turn
			// red, so the colours show the whole solution.
			if ((Boolean)checkAnswer1.getTag()){
				this.checkAnswer1.setBackgroundColor(greenColor);
			} else if (checkAnswer1.isChecked()){
				this.checkAnswer1.setBackgroundColor(redColor);
			}
			// Non-short-circuit operators on booleans: (tag & checked) | (!tag & !checked) is true
			// exactly when tag equals checked. anyCorrect only counts correct options that were
			// checked.
			a = ((Boolean)checkAnswer1.getTag()) & checkAnswer1.isChecked() | (!(Boolean)checkAnswer1.getTag() & !checkAnswer1.isChecked());
			anyCorrect = anyCorrect || (((Boolean)checkAnswer1.getTag()) & checkAnswer1.isChecked());	
			checkAnswer1.setEnabled(false);
		}

		if (checkAnswer2.getVisibility() == VISIBLE){
			if ((Boolean)checkAnswer2.getTag()){
				this.checkAnswer2.setBackgroundColor(greenColor);
			} else if (checkAnswer2.isChecked()){
				this.checkAnswer2.setBackgroundColor(redColor);
			}
			b = ((Boolean)checkAnswer2.getTag()) & checkAnswer2.isChecked() | (!(Boolean)checkAnswer2.getTag() & !checkAnswer2.isChecked());
			anyCorrect = anyCorrect || (((Boolean)checkAnswer2.getTag()) & checkAnswer2.isChecked());	
			checkAnswer2.setEnabled(false);
		}

		if (checkAnswer3.getVisibility() == VISIBLE){
			if ((Boolean)checkAnswer3.getTag()){
				this.checkAnswer3.setBackgroundColor(greenColor);
			} else if (checkAnswer3.isChecked()){
				this.checkAnswer3.setBackgroundColor(redColor);
			}
			c = ((Boolean)checkAnswer3.getTag()) & checkAnswer3.isChecked() | (!(Boolean)checkAnswer3.getTag() & !checkAnswer3.isChecked());
			anyCorrect = anyCorrect || (((Boolean)checkAnswer3.getTag()) & checkAnswer3.isChecked());	
			checkAnswer3.setEnabled(false);
		}

		if (checkAnswer4.getVisibility() == VISIBLE){
			if ((Boolean)checkAnswer4.getTag()){
				this.checkAnswer4.setBackgroundColor(greenColor);
			} else if (checkAnswer4.isChecked()){
				this.checkAnswer4.setBackgroundColor(redColor);
			}
			d = ((Boolean)checkAnswer4.getTag()) & checkAnswer4.isChecked() | (!(Boolean)checkAnswer4.getTag() & !checkAnswer4.isChecked());
			anyCorrect = anyCorrect || (((Boolean)checkAnswer4.getTag()) & checkAnswer4.isChecked());	
			checkAnswer4.setEnabled(false);
		}

		if (checkAnswer5.getVisibility() == VISIBLE){
			if ((Boolean)checkAnswer5.getTag()){
				this.checkAnswer5.setBackgroundColor(greenColor);
			} else if (checkAnswer5.isChecked()){
				this.checkAnswer5.setBackgroundColor(redColor);
			}
			e = ((Boolean)checkAnswer5.getTag()) & checkAnswer5.isChecked() | (!(Boolean)checkAnswer5.getTag() & !checkAnswer5.isChecked());
			anyCorrect = anyCorrect || (((Boolean)checkAnswer5.getTag()) & checkAnswer5.isChecked());	
			checkAnswer5.setEnabled(false);
		}

		if (checkAnswer6.getVisibility() == VISIBLE){
			if ((Boolean)checkAnswer6.getTag()){
				this.checkAnswer6.setBackgroundColor(greenColor);
			} else if (checkAnswer6.isChecked()){
				this.checkAnswer6.setBackgroundColor(redColor);
			}
			f = ((Boolean)checkAnswer6.getTag()) & checkAnswer6.isChecked() | (!(Boolean)checkAnswer6.getTag() & !checkAnswer6.isChecked());
			anyCorrect = anyCorrect || (((Boolean)checkAnswer6.getTag()) & checkAnswer6.isChecked());	
			checkAnswer6.setEnabled(false);
		}

		if (checkAnswer7.getVisibility() == VISIBLE){
			if ((Boolean)checkAnswer7.getTag()){
				this.checkAnswer7.setBackgroundColor(greenColor);
			} else if (checkAnswer7.isChecked()){
				this.checkAnswer7.setBackgroundColor(redColor);
			}
			g = ((Boolean)checkAnswer7.getTag()) & checkAnswer7.isChecked() | (!(Boolean)checkAnswer7.getTag() & !checkAnswer7.isChecked());
			anyCorrect = anyCorrect || (((Boolean)checkAnswer7.getTag()) & checkAnswer7.isChecked());	
			checkAnswer7.setEnabled(false);
		}

		if (checkAnswer8.getVisibility() == VISIBLE){
			if ((Boolean)checkAnswer8.getTag()){
				this.checkAnswer8.setBackgroundColor(greenColor);
			} else if (checkAnswer8.isChecked()){
				this.checkAnswer8.setBackgroundColor(redColor);
			}
			h = ((Boolean)checkAnswer8.getTag()) & checkAnswer8.isChecked() | (!(Boolean)checkAnswer8.getTag() & !checkAnswer8.isChecked());
			anyCorrect = anyCorrect || (((Boolean)checkAnswer8.getTag()) & checkAnswer8.isChecked());	
			checkAnswer8.setEnabled(false);
		}

		// Boxes are only built outside slideshow mode, so only in a slideshow does the solution
		// list go into the solution editor.
		if (lessonInfo.shuffled) {
			solutionEditor.setVisibility(VISIBLE);
			LinearLayout lineLayout = solutionLineLayout;
			if (!this.isTabletLayout || orientationLabel.getText().toString().equals("landscape-600")) {
				lineLayout = solutionNoLineLayout;
			}
			lineLayout.setVisibility(VISIBLE);
			setSolutionHtml(this.mcLayout.getTag().toString());
		}

		// Example: options A and B correct, C wrong. Checking A and C gives a true, b false, c
		// false and anyCorrect true, so 2 is returned.
		boolean allCorrect = a && b && c && d && e && f && g && h;
		if (anyCorrect && !allCorrect){
			return 2;
		}
		if (allCorrect){
			return 1;			
		}
		return 0;
	}

	/**
	 * Starts or refreshes the one-second ticker. While a slideshow runs, the step countdown is
	 * reset to a full step and the running controls are shown. An existing ticker is reused, so
	 * calling this again only restarts the step.
	 */
	private void startTicker(){
		// The default length of about 100 million seconds keeps the ticker alive for the life of
		// the screen; a running slideshow sizes it from the remaining cards instead.
		long sesLength = 100000000000L;
		int cardCount = session.getRemainingCount();
		if (lessonInfo.shuffled && !paused) {
			long cardMillis = cardCount * 1000;
			// Example: 10 remaining cards and a 4000 ms step give cardMillis 10000 and a length of
			// 1000 × 10000 × 4000 × 2 = 80,000,000,000 ms. The comparison with Long.MAX_VALUE
			// decides whether this value replaces the default.
			if (cardMillis * slideshowDelay * 2 * 10000 <= Long.MAX_VALUE) {
				sesLength = 1000 * (cardMillis * slideshowDelay * 2);
			}
			setPlaybackControls(true);
			examTimeLeft = slideshowDelay;
			// Steps longer than an hour are labelled hh:mm:ss; shorter ones pass the millisecond
			// value to %tM and %tS for mm:ss.
			if (slideshowDelay > 3600000){
				examTimeLabel.setText(getString(R.string.lesson_label_exam_time_left) + " " + formatHours(examTimeLeft / 1000));		
			} else {
				examTimeLabel.setText(getString(R.string.lesson_label_exam_time_left) + " " + String.format("%tM", examTimeLeft) + ":" + String.format("%tS", examTimeLeft));
			}
		}
		// Clears any speech hold left from an earlier step.
		this.speechWaiting = false;
		if (examTickTimer == null) {
			examTickTimer = new CountDownTimer(sesLength, 1000) {

				@Override
				public void onFinish() {

				}

				@Override
				public void onTick(long sl) {
					// Idle ticks return at once. While text autoplay waits for speech at the end
					// of a step, the whole tick is skipped, session time included.
					if (timerIdle) return;
					if (autoplayText && speechWaiting && speechEngine.isSpeaking()) {
						return;
					}
					// Session time advances once per counted tick, also while the slideshow is
					// paused.
					MemoStep6Lesson.this.session.tickTime();
					if (MemoStep6Lesson.this.lessonInfo.shuffled && !MemoStep6Lesson.this.paused)
					{
						// After a speed change, one tick passes without counting down.
						if (MemoStep6Lesson.this.skipTick)
						{
							MemoStep6Lesson.this.skipTick = false;
						}
						else
						{
							// Example with a 4000 ms step: the ticks leave 3000, 2000 and 1000 ms,
							// and at 1000 ms or less running speech holds the step. The tick that
							// reaches 0 resets the countdown to 4000 and calls advanceStep, and
							// the label then shows the full step again.
							if (examTimeLeft > 0) examTimeLeft = examTimeLeft - 1000;
							if (examTimeLeft <= 1000) {
								if (autoplayText && speechEngine != null && speechEngine.isSpeaking()) {
									speechWaiting = true;
									return;
								}
							}							

							if (examTimeLeft <= 0) {
								speechWaiting = false;
								examTimeLeft = slideshowDelay;
								MemoStep6Lesson.this.advanceStep(false);
							}
							if (slideshowDelay > 3600000){
								MemoStep6Lesson.this.examTimeLabel.setText(getString(R.string.lesson_label_exam_time_left) + " " + formatHours(examTimeLeft / 1000));		
							} else {
								MemoStep6Lesson.this.examTimeLabel.setText(getString(R.string.lesson_label_exam_time_left) + " " + String.format("%tM", examTimeLeft) + ":" + String.format("%tS", examTimeLeft));
							}
						}
					}
				}
			}.start();
		}
		// Cleared even while paused, so the ticker keeps counting session time.
		timerIdle = false;
		if (lessonInfo.shuffled && !paused) {
			this.pauseButton.setVisibility(View.VISIBLE);
			this.plusButton.setVisibility(View.VISIBLE);
			this.minusButton.setVisibility(View.VISIBLE);
			this.continueButton.setVisibility(View.GONE);
			this.learningNextButton.setVisibility(View.GONE);				
		}
	}

	/**
	 * Sets the grading and reveal buttons of normal mode; in slideshow mode it only refreshes the
	 * options menu. answerState is 0 for free text, or the code updateCardView derives from the
	 * check: 1 for all right, 2 otherwise.
	 */
	private void updateControls(boolean answerShown, byte answerState) {
		invalidateOptionsMenu();

		if (!lessonInfo.shuffled) {
			if (answerShown) {
				// Graded cards enable only the matching button: all right enables True and
				// anything else enables False, so the user confirms the computed result.
				if (answerState > 0){
					this.falseButton.setVisibility(VISIBLE);
					this.trueButton.setVisibility(VISIBLE);
					this.flipButton.setVisibility(GONE);
					if(!this.isTabletLayout && this.cardFlipper.getVisibility() == VISIBLE) this.flipButton.setVisibility(VISIBLE);

					if (answerState == 1) {
						this.falseButton.setEnabled(false);
						this.trueButton.setEnabled(true);
					} else {
						this.falseButton.setEnabled(true);
						this.trueButton.setEnabled(false);
					}
				} else {
					// Free-text answers are graded by the user, so both buttons are enabled.
					this.falseButton.setVisibility(VISIBLE);
					this.trueButton.setVisibility(VISIBLE);
					if(!this.isTabletLayout && this.cardFlipper.getVisibility() == VISIBLE) {
						this.flipButton.setVisibility(VISIBLE);
					} else {
						this.flipButton.setVisibility(GONE);						
					}
					this.falseButton.setEnabled(true);
					this.trueButton.setEnabled(true);
				}
				this.editButton.setVisibility(GONE);
				this.enterAnswerButton.setVisibility(GONE);
			} else {
				// Question side: the grading buttons are hidden. On the phone layout, a
				// multiple-choice or allocation card still on its question page gets the
				// enter-answer button with a list or combo icon. Otherwise the show-solution
				// button appears, with the short label on the answer page.
				this.falseButton.setVisibility(GONE);
				this.trueButton.setVisibility(GONE);
				this.flipButton.setVisibility(GONE);
				this.editButton.setVisibility(GONE);
				this.enterAnswerButton.setVisibility(GONE);
				if (!this.isTabletLayout && (isMultipleChoice || isAllocation) && this.cardFlipper.getVisibility() == VISIBLE && this.cardFlipper.getCurrentView().getId() == R.id.lesson_layout_question) {
					Drawable buttonDrawable = getResources().getDrawable(isMultipleChoice ? R.drawable.mc_list : R.drawable.combo_box, context.getTheme());
					this.enterAnswerButton.setCompoundDrawablesWithIntrinsicBounds(buttonDrawable, null, null, null);					
					this.enterAnswerButton.setVisibility(VISIBLE);		
				} else {
					this.editButton.setVisibility(VISIBLE);
					this.editButton.setText(getString(R.string.lesson_show_solution));	
					if (!this.isTabletLayout && (isMultipleChoice || isAllocation) && this.cardFlipper.getVisibility() == VISIBLE && this.cardFlipper.getCurrentView().getId() == R.id.lesson_layout_answer) {
						this.flipButton.setVisibility(VISIBLE);
						this.editButton.setText(getString(R.string.lesson_show_solution_short));	
					}
				}
			}
			// The tablet layout shows both sides together, so the flip button is hidden there.
			if(this.isTabletLayout){
				this.flipButton.setVisibility(GONE);				
			}
		}
	}

	/**
	 * Switches between the running slideshow controls (pause, speed buttons, step countdown) and
	 * the stopped ones (continue, manual next, level label). While running, the level label stays
	 * visible only with the "landscape-600" marker.
	 */
	private void setPlaybackControls(boolean playing){
		if (playing) {
			this.pauseButton.setVisibility(View.VISIBLE);
			this.plusButton.setVisibility(View.VISIBLE);
			this.minusButton.setVisibility(View.VISIBLE);
			this.continueButton.setVisibility(View.GONE);
			this.learningNextButton.setVisibility(View.GONE);				
			this.examTimeLabel.setVisibility(View.VISIBLE);
			if (!this.orientationLabel.getText().toString().equals("landscape-600")) {
				this.levelLabel.setVisibility(View.GONE);
			}
		} else {
			this.pauseButton.setVisibility(View.GONE);
			this.plusButton.setVisibility(View.GONE);
			this.minusButton.setVisibility(View.GONE);
			this.continueButton.setVisibility(View.VISIBLE);
			this.learningNextButton.setVisibility(View.VISIBLE);
			this.examTimeLabel.setVisibility(View.GONE);
			this.levelLabel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the lesson preferences and applies them to the views and flags used by the display and
	 * timer code.
	 */
	private void applyPreferences(boolean alreadyApplied) {

		SharedPreferences settings = MemoStep6Settings2.getPreferences(this);
		String textAlignment = settings.getString("text_alignment", "left");
		if (!textAlignment.equalsIgnoreCase("center")) {
			textAlignment.equalsIgnoreCase("right");
		}

		// Zoom is applied again only when the stored value differs from the current one, and then
		// also to the visible multiple-choice labels.
		if (Integer.parseInt(settings.getString("text_zoom", Integer.toString(100))) != this.textZoom) {

			this.textZoom = Integer.parseInt(settings.getString("text_zoom", Integer.toString(100)));
			this.questionEditor.setTextZoom(this.textZoom);
			this.solutionEditor.setTextZoom(this.textZoom);

			this.textSizeSp  = AppUtils.zoomToTextSize(this.textZoom);

			if (this.isMultipleChoice && !this.isAllocation) {

				if (this.checkAnswer1.getVisibility() == VISIBLE) this.checkAnswer1.setTextSize(this.textSizeSp);
				if (this.checkAnswer2.getVisibility() == VISIBLE) this.checkAnswer2.setTextSize(this.textSizeSp);
				if (this.checkAnswer3.getVisibility() == VISIBLE) this.checkAnswer3.setTextSize(this.textSizeSp);
				if (this.checkAnswer4.getVisibility() == VISIBLE) this.checkAnswer4.setTextSize(this.textSizeSp);
				if (this.checkAnswer5.getVisibility() == VISIBLE) this.checkAnswer5.setTextSize(this.textSizeSp);
				if (this.checkAnswer6.getVisibility() == VISIBLE) this.checkAnswer6.setTextSize(this.textSizeSp);
				if (this.checkAnswer7.getVisibility() == VISIBLE) this.checkAnswer7.setTextSize(this.textSizeSp);
				if (this.checkAnswer8.getVisibility() == VISIBLE) this.checkAnswer8.setTextSize(this.textSizeSp);
			}
		}

		// Text autoplay is only accepted when a speech engine exists; any other value turns both
		// autoplay modes off.
		String autoplay = settings.getString("autoplay", "none");
		if (autoplay.equalsIgnoreCase("audio")) {

			this.audioAutoplay = true;
			this.autoplayText = false;

		} else if (autoplay.equalsIgnoreCase("text") && this.speechEngine != null) {

			this.audioAutoplay = false;
			this.autoplayText = true;

		} else {
			this.audioAutoplay = false;
			this.autoplayText = false;
		}
		// Stored in seconds and kept in milliseconds: "4" gives 4000. A value that is not a whole
		// number makes parseLong throw out of this method.
		slideshowDelay = Long.parseLong(settings.getString("slideshow_speed", "4")) * 1000;


		showTextForAudio = false;

		headerHidden = settings.getBoolean("without_header", false);

		// From Honeycomb on the header is the action bar; older versions use the header text view.
		if (headerHidden) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) actionBar.hide();
			} else {
				this.headerText.setVisibility(View.GONE);
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) actionBar.show();
			} else {
				this.headerText.setVisibility(View.VISIBLE);
			}
		}

		this.answerFeedback = settings.getBoolean("answer_feedback", false);

		// Without feedback the correctness indicator is hidden.
		if (!this.answerFeedback) {
			this.correctIndicator.setVisibility(View.GONE);
		}

		this.withAnswerInput = settings.getBoolean("with_answer_input", true);

		// Outside administration mode the free-text field shows either in a self test or, with the
		// preference on, for plain free-text cards outside slideshow mode.
		if (!fromAdministration && ((this.withAnswerInput && !lessonInfo.shuffled && !this.isMultipleChoice && !this.isAllocation) || isSelfTest)) {
			this.inputAnswerLayout.setVisibility(VISIBLE);
		} else {
			this.inputAnswerLayout.setVisibility(GONE);
		}
	}
	/**
	 * Returns true only when it actually stopped playback, which lets playAudio treat a second tap
	 * as stop. Errors count as not stopped.
	 */
	private boolean stopAudio() {
		try {
			if(audioPlayer != null && audioPlayer.isPlaying())  {
				audioPlayer.stop();
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Slideshow takes precedence over self test: shuffled gives 1, otherwise a self test gives 2,
	 * and anything else gives 0.
	 */
	private void applyMode() {
		byte mode = (byte)(lessonInfo.shuffled ? 1 : (isSelfTest ? 2 : 0));
		showModeLayout(mode);
	}

	/**
	 * Replaces currentCard with the next one. In a self test under review the session's selected
	 * card is taken; otherwise the current card and the last flag go to session.answerCard, and
	 * its result becomes the current card. The False button passes true and every other caller
	 * passes false. An error keeps the old card and shows an error dialog.
	 */
	private void loadCard(boolean last) {
		try {
			if (isSelfTest){
				if (session.isReviewing()){
					currentCard = session.getSelectedCard();
				} else {
					currentCard = session.answerCard(currentCard, last);
					// A hidden exam bar means the mode layout has not yet been applied for this
					// self test.
					if (this.examButtonsLayout.getVisibility() != View.VISIBLE){
						applyMode();
					}
				}
				updateNavButtons();
			} else {
				currentCard = session.answerCard(currentCard, last);
			}
		} catch (Exception e) {
			AppLogger.logErrorWithTag("MemoStep6Lesson", "", e);
			showDialog(getString(R.string.edit_errormsg_title), getString(R.string.lesson_msg_error_actualice_card_try_again));
		}
	}

	/**
	 * Fetches the card again after the editor has saved changes.
	 */
	private void reloadCard() {
		try {
			currentCard = session.loadNextCard();
		} catch (Exception e) {
			AppLogger.logErrorWithTag("MemoStep6Lesson", "", e);
			showDialog(getString(R.string.edit_errormsg_title), getString(R.string.lesson_msg_error_get_card_try_again));
		}
	}

	/**
	 * Shows one button bar: mode 0 normal, 1 slideshow (with pause or continue depending on
	 * paused), or 2 self test. In administration mode the bar set by onCardReady is kept.
	 */
	private void showModeLayout(byte mode) {
		if (fromAdministration)  return;
		invalidateOptionsMenu();
		buttonsLayout.setVisibility(GONE);
		slideshowButtonsLayout.setVisibility(GONE);
		this.pauseButton.setVisibility(GONE);
		this.continueButton.setVisibility(GONE);
		examButtonsLayout.setVisibility(GONE);

		switch(mode) {
		case 0:
			this.buttonsLayout.setVisibility(VISIBLE);
			break;
		case 1:
			slideshowButtonsLayout.setVisibility(VISIBLE);
			if (paused) {
				this.continueButton.setVisibility(View.VISIBLE);			
			} else {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			examButtonsLayout.setVisibility(VISIBLE);
			break;
		}
	}
	/**
	 * Speaks the question, or with answer true the solution. Multiple-choice cards speak
	 * speechText, the correct option. An unsupported language opens the voice-data installer, and
	 * any error is dropped.
	 */
	private void speakText(boolean answer)
	{
		if(speechEngine == null)  {
			return;
		}
		try {
			if (answer) {
				// Operator precedence groups this as (not multiple choice and empty solution) or
				// (multiple choice and empty speechText).
				if (!this.isMultipleChoice && this.solutionEditor.getText().toString().length() < 1 || this.isMultipleChoice && this.speechText.length() < 1) {
					return; 					
				} else {
					int retValue;
					if (this.isMultipleChoice) {
						retValue = speechEngine.speak(this.speechText);
					} else {
						retValue = speechEngine.speak(this.solutionEditor.getText().toString());						
					}

					if (retValue == TextToSpeech.LANG_NOT_SUPPORTED) {
						openTtsInstall();
					} 
				}
			} else {
				if (this.questionEditor.getText().length() < 1) {
					return; 					
				} else {
					int retValue;
					retValue = speechEngine.speak(this.questionEditor.getText());						

					if (retValue == TextToSpeech.LANG_NOT_SUPPORTED) {
						openTtsInstall();
					} 
				}
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Uses the standard intent action for installing text-to-speech voice data. If no app handles
	 * it, startActivity throws and the catch in speakText absorbs it.
	 */
	private void openTtsInstall() {

		Intent intent = new Intent();
		intent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
		startActivity(intent);
	}


	/**
	 * Stores the allocation answer on the card and in the session for later review. InputAnswer
	 * becomes "ALLOC;" plus the chosen positions of the visible spinners joined by ";". TempMCTag
	 * holds the correct texts, each followed by "##", and then the solution HTML. TempMCContent
	 * holds all items of spinner 1 joined by "##", and ExamResult uses the codes of
	 * checkAllocAnswers.
	 */
	private void saveAllocAnswer() {
		String answer = "ALLOC;";
		String content = "";
		String mctag = "";
		boolean anyCorrect = false;
		boolean a = true;
		boolean b = true;
		boolean c = true;
		boolean d = true;
		boolean e = true;
		boolean f = true;
		boolean g = true;
		boolean h = true;



		// All spinners share one adapter, so the items of spinner 1 describe every slot. The list
		// starts with "-", so there is always a trailing "##" to cut.
		for (int i = 0; i < allocSpinner1.getCount();i++){
			content = content + allocSpinner1.getItemAtPosition(i).toString() + "##";
		}
		content = content.substring(0,content.length()-2);


		if (allocSpinner1.getVisibility() == VISIBLE){
			a = allocSpinner1.getTag().toString().equals(allocSpinner1.getSelectedItem().toString()) || allocSpinner1.getVisibility() != VISIBLE || (allocSpinner1.getTag().toString().length() == 0 && allocSpinner1.getSelectedItem().toString().length() == 0);					
			anyCorrect = anyCorrect || (allocSpinner1.getVisibility() == VISIBLE && allocSpinner1.getTag().toString().equals(allocSpinner1.getSelectedItem().toString()));
			// The first slot assigns rather than appends, which starts both strings fresh.
			answer = "ALLOC;" + allocSpinner1.getSelectedItemPosition() + ";";
			mctag = allocSpinner1.getTag().toString() + "##";						
		}
		if (allocSpinner2.getVisibility() == VISIBLE){
			b = allocSpinner2.getTag().toString().equals(allocSpinner2.getSelectedItem().toString()) || allocSpinner2.getVisibility() != VISIBLE || (allocSpinner2.getTag().toString().length() == 0 && allocSpinner2.getSelectedItem().toString().length() == 0);					
			anyCorrect = anyCorrect || (allocSpinner2.getVisibility() == VISIBLE && allocSpinner2.getTag().toString().equals(allocSpinner2.getSelectedItem().toString()));
			answer = answer + allocSpinner2.getSelectedItemPosition() + ";";
			mctag = mctag + allocSpinner2.getTag().toString() + "##";						
		}
		if (allocSpinner3.getVisibility() == VISIBLE){
			c = allocSpinner3.getTag().toString().equals(allocSpinner3.getSelectedItem().toString()) || allocSpinner3.getVisibility() != VISIBLE || (allocSpinner3.getTag().toString().length() == 0 && allocSpinner3.getSelectedItem().toString().length() == 0);					
			anyCorrect = anyCorrect || (allocSpinner3.getVisibility() == VISIBLE && allocSpinner3.getTag().toString().equals(allocSpinner3.getSelectedItem().toString()));
			answer = answer + allocSpinner3.getSelectedItemPosition() + ";";
			mctag = mctag + allocSpinner3.getTag().toString() + "##";						
		}
		if (allocSpinner4.getVisibility() == VISIBLE){
			d = allocSpinner4.getTag().toString().equals(allocSpinner4.getSelectedItem().toString()) || allocSpinner4.getVisibility() != VISIBLE || (allocSpinner4.getTag().toString().length() == 0 && allocSpinner4.getSelectedItem().toString().length() == 0);					
			anyCorrect = anyCorrect || (allocSpinner4.getVisibility() == VISIBLE && allocSpinner4.getTag().toString().equals(allocSpinner4.getSelectedItem().toString()));
			answer = answer + allocSpinner4.getSelectedItemPosition() + ";";
			mctag = mctag + allocSpinner4.getTag().toString() + "##";						
		}
		if (allocSpinner5.getVisibility() == VISIBLE){
			e = allocSpinner5.getTag().toString().equals(allocSpinner5.getSelectedItem().toString()) || allocSpinner5.getVisibility() != VISIBLE || (allocSpinner5.getTag().toString().length() == 0 && allocSpinner5.getSelectedItem().toString().length() == 0);					
			anyCorrect = anyCorrect || (allocSpinner5.getVisibility() == VISIBLE && allocSpinner5.getTag().toString().equals(allocSpinner5.getSelectedItem().toString()));
			answer = answer + allocSpinner5.getSelectedItemPosition() + ";";
			mctag = mctag + allocSpinner5.getTag().toString() + "##";						
		}
		if (allocSpinner6.getVisibility() == VISIBLE){
			f = allocSpinner6.getTag().toString().equals(allocSpinner6.getSelectedItem().toString()) || allocSpinner6.getVisibility() != VISIBLE || (allocSpinner6.getTag().toString().length() == 0 && allocSpinner6.getSelectedItem().toString().length() == 0);					
			anyCorrect = anyCorrect || (allocSpinner6.getVisibility() == VISIBLE && allocSpinner6.getTag().toString().equals(allocSpinner6.getSelectedItem().toString()));
			answer = answer + allocSpinner6.getSelectedItemPosition() + ";";
			mctag = mctag + allocSpinner6.getTag().toString() + "##";						
		}
		if (allocSpinner7.getVisibility() == VISIBLE){
			g = allocSpinner7.getTag().toString().equals(allocSpinner7.getSelectedItem().toString()) || allocSpinner7.getVisibility() != VISIBLE || (allocSpinner7.getTag().toString().length() == 0 && allocSpinner7.getSelectedItem().toString().length() == 0);					
			anyCorrect = anyCorrect || (allocSpinner7.getVisibility() == VISIBLE && allocSpinner7.getTag().toString().equals(allocSpinner7.getSelectedItem().toString()));
			answer = answer + allocSpinner7.getSelectedItemPosition() + ";";
			mctag = mctag + allocSpinner7.getTag().toString() + "##";						
		}
		if (allocSpinner8.getVisibility() == VISIBLE){
			h = allocSpinner8.getTag().toString().equals(allocSpinner8.getSelectedItem().toString()) || allocSpinner8.getVisibility() != VISIBLE || (allocSpinner8.getTag().toString().length() == 0 && allocSpinner8.getSelectedItem().toString().length() == 0);					
			anyCorrect = anyCorrect || (allocSpinner8.getVisibility() == VISIBLE && allocSpinner8.getTag().toString().equals(allocSpinner8.getSelectedItem().toString()));
			answer = answer + allocSpinner8.getSelectedItemPosition() + ";";
			mctag = mctag + allocSpinner8.getTag().toString() + "##";						
		}

		mctag = mctag + this.allocLayout.getTag().toString();

		// Drops the trailing ";". Example: two visible slots set to items 2 and 0 give
		// "ALLOC;2;0".
		answer = answer.substring(0, answer.length() - 1);

		boolean allCorrect = a && b && c && d && e && f && g && h;

		int answerResult = 0;
		if (anyCorrect && !allCorrect){
			answerResult = 2;
		} else if (allCorrect){
			answerResult = 1;			
		}

		this.currentCard.InputAnswer  = answer;
		this.currentCard.TempMCTag  = mctag;
		this.currentCard.ExamResult  = answerResult;
		this.currentCard.TempMCContent  = content;

		this.session.setInputAnswer(answer);
		this.session.setTempMcTag(mctag);
		this.session.setExamResult(answerResult);
		this.session.setTempMcContent(content);

	}

	/**
	 * Multiple-choice counterpart of saveAllocAnswer. Example with three visible boxes, the first
	 * and third checked and only the first correct: InputAnswer is "MC;1;0;1", TempMCTag is
	 * "1;0;0", and TempMCContent holds the three labels joined by "##". Unlike checkMcAnswers, it
	 * records only 1 (all boxes right) or 0, not 2.
	 */
	private void saveMcAnswer(){
		String answer = "MC;";
		String mctag = "";
		String content = "";
		boolean a = true;
		boolean b = true;
		boolean c = true;
		boolean d = true;
		boolean e = true;
		boolean f = true;
		boolean g = true;
		boolean h = true;

		if (this.checkAnswer1.getVisibility() == VISIBLE){
			a = ((Boolean)checkAnswer1.getTag()) & this.checkAnswer1.isChecked() | (!(Boolean)checkAnswer1.getTag() & !this.checkAnswer1.isChecked());

			content = checkAnswer1.getText() + "##";
			answer = answer + (checkAnswer1.isChecked() ? "1;" : "0;");
			mctag = (((Boolean)checkAnswer1.getTag()) ? "1;" : "0;");
		}
		if (this.checkAnswer2.getVisibility() == VISIBLE){
			b = ((Boolean)checkAnswer2.getTag()) & this.checkAnswer2.isChecked() | (!(Boolean)checkAnswer2.getTag() & !this.checkAnswer2.isChecked());

			content = content + checkAnswer2.getText() + "##";
			answer = answer + (checkAnswer2.isChecked() ? "1;" : "0;");
			mctag = mctag + (((Boolean)checkAnswer2.getTag()) ? "1;" : "0;");
		}
		if (this.checkAnswer3.getVisibility() == VISIBLE){
			c = ((Boolean)checkAnswer3.getTag()) & this.checkAnswer3.isChecked() | (!(Boolean)checkAnswer3.getTag() & !this.checkAnswer3.isChecked());

			content = content + checkAnswer3.getText() + "##";
			answer = answer + (checkAnswer3.isChecked() ? "1;" : "0;");
			mctag = mctag + (((Boolean)checkAnswer3.getTag()) ? "1;" : "0;");
		}
		if (this.checkAnswer4.getVisibility() == VISIBLE){
			d = ((Boolean)checkAnswer4.getTag()) & this.checkAnswer4.isChecked() | (!(Boolean)checkAnswer4.getTag() & !this.checkAnswer4.isChecked());

			content = content + checkAnswer4.getText() + "##";
			answer = answer + (checkAnswer4.isChecked() ? "1;" : "0;");
			mctag = mctag + (((Boolean)checkAnswer4.getTag()) ? "1;" : "0;");
		}
		if (this.checkAnswer5.getVisibility() == VISIBLE){
			e = ((Boolean)checkAnswer5.getTag()) & this.checkAnswer5.isChecked() | (!(Boolean)checkAnswer5.getTag() & !this.checkAnswer5.isChecked());

			content = content + checkAnswer5.getText() + "##";
			answer = answer + (checkAnswer5.isChecked() ? "1;" : "0;");
			mctag = mctag + (((Boolean)checkAnswer5.getTag()) ? "1;" : "0;");
		}
		if (this.checkAnswer6.getVisibility() == VISIBLE){
			f = ((Boolean)checkAnswer6.getTag()) & this.checkAnswer6.isChecked() | (!(Boolean)checkAnswer6.getTag() & !this.checkAnswer6.isChecked());

			content = content + checkAnswer6.getText() + "##";
			answer = answer + (checkAnswer6.isChecked() ? "1;" : "0;");
			mctag = mctag + (((Boolean)checkAnswer6.getTag()) ? "1;" : "0;");
		}
		if (this.checkAnswer7.getVisibility() == VISIBLE){
			g = ((Boolean)checkAnswer7.getTag()) & this.checkAnswer7.isChecked() | (!(Boolean)checkAnswer7.getTag() & !this.checkAnswer7.isChecked());

			content = content + checkAnswer7.getText() + "##";
			answer = answer + (checkAnswer7.isChecked() ? "1;" : "0;");
			mctag = mctag + (((Boolean)checkAnswer7.getTag()) ? "1;" : "0;");
		}
		if (this.checkAnswer8.getVisibility() == VISIBLE){
			h = ((Boolean)checkAnswer8.getTag()) & this.checkAnswer8.isChecked() | (!(Boolean)checkAnswer8.getTag() & !this.checkAnswer8.isChecked());

			content = content + checkAnswer8.getText() + "##";
			answer = answer + (checkAnswer8.isChecked() ? "1;" : "0;");
			mctag = mctag + (((Boolean)checkAnswer8.getTag()) ? "1;" : "0;");
		}

		// Each string ends with one separator to remove; at least one visible box is assumed.
		mctag = mctag.substring(0, mctag.length() - 1);
		content = content.substring(0, content.length() - 2);
		answer = answer.substring(0, answer.length() - 1);

		int answerResult = 0;
		if ((a && b && c && d && e && f && g && h)){
			answerResult = 1;			
		}

		this.currentCard.InputAnswer  = answer;
		this.currentCard.TempMCTag  = mctag;
		this.currentCard.ExamResult  = answerResult;
		this.currentCard.TempMCContent  = content;

		this.session.setInputAnswer(answer);
		this.session.setTempMcTag(mctag);
		this.session.setExamResult(answerResult);
		this.session.setTempMcContent(content);

	}

	/**
	 * Rebuilds the allocation slots from a string written by saveAllocAnswer, so that review shows
	 * the spinners as answered. Example: "ALLOC;2;0" sets slot a to item 2 and slot b to item 0. A
	 * card whose InputAnswer lacks the prefix is left unchanged.
	 */
	private void restoreAllocAnswer(){
		String answer = currentCard.InputAnswer;
		String tags[];
		String content[];
		String positions[];

		if (answer.startsWith("ALLOC;")) {
			answer = answer.substring(6);
			positions = answer.split(";");
			content = currentCard.TempMCContent.split("##");
			tags = currentCard.TempMCTag.split("##");

			// Tags, adapters and visibility are cleared first so that no slot of the previous card
			// remains.
			resetAllocViews();
			hideAllocViews();

			List<String> spinnerArray = new ArrayList<String>();
			for (int i = 0; i < content.length; i++) {
				spinnerArray.add(content[i]);
			}

			// A plain platform adapter is used here, so review rows do not get the zoom-based text
			// size that setupAllocation applies.
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);                
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// When there is one tag per slot plus the trailing solution HTML, the last element is
			// restored as the solution tag that checkAllocAnswers shows.
			if (tags.length - 1 == positions.length) {
				this.allocLayout.setTag(tags[tags.length -1]) ;
			}

			allocLayout.setVisibility(VISIBLE);

			for (int i = 0; i < positions.length;i++){
				switch (i){
				case 0:
					allocSpinner1.setVisibility(VISIBLE);
					allocImage1.setVisibility(VISIBLE);
					allocSpinner1.setEnabled(true);
					allocSpinner1.setAdapter(spinnerArrayAdapter);
					allocImage1.setImageDrawable(getResources().getDrawable(R.drawable.character_blue_a, context.getTheme()));	
					allocSpinner1.setSelection(Integer.parseInt(positions[i]), true);
					allocSpinner1.setTag(tags[i]);
					break;
				case 1:
					allocSpinner2.setVisibility(VISIBLE);
					allocImage2.setVisibility(VISIBLE);
					allocSpinner2.setEnabled(true);
					allocSpinner2.setAdapter(spinnerArrayAdapter);
					allocImage2.setImageDrawable(getResources().getDrawable(R.drawable.character_blue_b, context.getTheme()));
					allocSpinner2.setSelection(Integer.parseInt(positions[i]), true);
					allocSpinner2.setTag(tags[i]);
					break;
				case 2:
					allocSpinner3.setVisibility(VISIBLE);
					allocImage3.setVisibility(VISIBLE);
					allocSpinner3.setEnabled(true);
					allocSpinner3.setAdapter(spinnerArrayAdapter);
					allocImage3.setImageDrawable(getResources().getDrawable(R.drawable.character_blue_c, context.getTheme()));	
					allocSpinner3.setSelection(Integer.parseInt(positions[i]), true);
					allocSpinner3.setTag(tags[i]);
					break;
				case 3:
					allocSpinner4.setVisibility(VISIBLE);
					allocImage4.setVisibility(VISIBLE);
					allocSpinner4.setEnabled(true);
					allocSpinner4.setAdapter(spinnerArrayAdapter);
					allocImage4.setImageDrawable(getResources().getDrawable(R.drawable.character_blue_d, context.getTheme()));
					allocSpinner4.setSelection(Integer.parseInt(positions[i]), true);
					allocSpinner4.setTag(tags[i]);
					break;
				case 4:
					allocSpinner5.setVisibility(VISIBLE);
					allocImage5.setVisibility(VISIBLE);
					allocSpinner5.setEnabled(true);
					allocSpinner5.setAdapter(spinnerArrayAdapter);
					allocImage5.setImageDrawable(getResources().getDrawable(R.drawable.character_blue_e, context.getTheme()));	
					allocSpinner5.setSelection(Integer.parseInt(positions[i]), true);
					allocSpinner5.setTag(tags[i]);
					break;
				case 5:
					allocSpinner6.setVisibility(VISIBLE);
					allocImage6.setVisibility(VISIBLE);
					allocSpinner6.setEnabled(true);
					allocSpinner6.setAdapter(spinnerArrayAdapter);
					allocImage6.setImageDrawable(getResources().getDrawable(R.drawable.character_blue_f, context.getTheme()));
					allocSpinner6.setSelection(Integer.parseInt(positions[i]), true);
					allocSpinner6.setTag(tags[i]);
					break;
				case 6:
					allocSpinner7.setVisibility(VISIBLE);
					allocImage7.setVisibility(VISIBLE);
					allocSpinner7.setEnabled(true);
					allocSpinner7.setAdapter(spinnerArrayAdapter);
					allocImage7.setImageDrawable(getResources().getDrawable(R.drawable.character_blue_g, context.getTheme()));	
					allocSpinner7.setSelection(Integer.parseInt(positions[i]), true);
					allocSpinner7.setTag(tags[i]);
					break;
				case 7:
					allocSpinner8.setVisibility(VISIBLE);
					allocImage8.setVisibility(VISIBLE);
					allocSpinner8.setEnabled(true);
					allocSpinner8.setAdapter(spinnerArrayAdapter);
					allocImage8.setImageDrawable(getResources().getDrawable(R.drawable.character_blue_h, context.getTheme()));
					allocSpinner8.setSelection(Integer.parseInt(positions[i]), true);
					allocSpinner8.setTag(tags[i]);
					break;
				}
			}
		}
	}

	/**
	 * Detects an allocation answer, one that starts with "<{" and contains "}>" from index 3 on,
	 * and lays out one spinner per letter slot a to h. For other answers it only clears
	 * isAllocation and returns false. In a self test under review it stops after clearing the
	 * slots and leaves them to restoreAllocAnswer.
	 */
	private boolean setupAllocation(){
		String answer = currentCard.Content.Answer.trim(), solution = "";
		String allocText;
		String content;
		String[] lines;
		String[] alternatives;
		Random rand;
		int[] chars;
		String allocChar;
		int z = 0;

		this.isAllocation  = false;

		if (answer.length() > 0){
			if (answer.startsWith("<{") && answer.indexOf("}>") >= 3){
				this.isAllocation  = true;
			}
		}

		if (!this.isAllocation){
			return false;
		} else {
			// Slots are hidden only for a fresh card; under review they stay visible for the
			// restored values.
			if (!session.isReviewing()) hideAllocViews();
			resetAllocViews();
			if (!lessonInfo.shuffled) {
				allocLayout.setVisibility(View.VISIBLE);
				LinearLayout lineLayout = answerAllocLineLayout;
				if (!this.isTabletLayout || orientationLabel.getText().toString().equals("landscape-600")) {
					lineLayout = answerAllocNoLineLayout;
				}
				lineLayout.setVisibility(View.VISIBLE);
			}
			if (lessonInfo.shuffled && !session.isReviewing()){
				LinearLayout lineLayout = solutionLineLayout;
				if (!this.isTabletLayout || orientationLabel.getText().toString().equals("landscape-600")) {
					lineLayout = solutionNoLineLayout;
				}
				lineLayout.setVisibility(View.VISIBLE);
			} else {
				if (!session.isCyclic() || session.isReviewing()) {
					solutionLineLayout.setVisibility(View.VISIBLE);
				}
			}

			// Cleared before parsing so that a card without a usable solution leaves no old text
			// behind.
			allocLayout.setTag("");

			if (session.isCyclic()) {
				if (session.isReviewing()) {
					if (this.isAllocation){
						return true;
					}
				}
			}

			// Cuts the text from the first "<" through the last ">" and removes literal backslash
			// escapes of line breaks between entries. It then splits on every angle bracket; the
			// loop below puts the brackets back on each piece.
			allocText = answer.substring(answer.indexOf("<"));
			allocText = allocText.substring(0, allocText.lastIndexOf(">")+1);


			allocText = allocText.replace(">\\r\\n<", "><");
			allocText = allocText.replace(">\\n<", "><");
			allocText = allocText.replace(">\\r<", "><");
			lines = allocText.split("[><]");

			if (lines.length > 0){
				rand = new Random();
				chars = new int[8];
				for (int i = 0; i < 8; i++){
					chars[i] = -1;
				}
				// Compaction: pieces that start with "<{" and are longer than 4 characters are
				// moved to the front of the array, with z counting them; alternatives then copies
				// those z entries.
				for (int i = 0; i < lines.length; i++){
					lines[i] = lines[i].trim();
					if (lines[i].length() > 0) {
						if (lines[i].length() > 3 && !lines[i].startsWith("<")) {
							lines[i] = "<" + lines[i];
						}
						if (lines[i].length() > 3 && !lines[i].endsWith(">")) {
							lines[i] += ">";
						}
						if (lines[i].startsWith("<{")&& lines[i].length() > 4){
							lines[z] = lines[i].trim();
							z++;
						}

					}
				}
				alternatives = new String[z];
				for (int i = 0; i < alternatives.length; i++){
					alternatives[i] = lines[i];
				}				
				// Item 0 of every spinner is "-", the choice for nothing selected, so
				// setSelection(0) later leaves each slot unanswered.
				List<String> spinnerArray = new ArrayList<String>();
				spinnerArray.add("-");
				int rValue = 0;
				// Uses at most eight entries. In each, the letter is the character after "<{", and
				// the content is the text between the first three and the last three characters.
				// With more than one entry a solution line is added and, outside slideshow mode, a
				// random unused index is drawn. The entry at that index, not entry i, fills the
				// spinner list and the slot named by its own letter, which shuffles the item
				// order.
				for (int i = 0; i < alternatives.length; i++){	
					if (i > chars.length -1) break;
					if (alternatives.length > 1) {
						allocChar = alternatives[i].trim();
						if (allocChar.length() < 6) continue;
						content = allocChar.substring(3, allocChar.length() - 3); 
						content = content.trim();						
						allocChar = "<b>" + allocChar.substring(2, 3) + "</b>";
						solution = solution + allocChar.toUpperCase() + "&nbsp=&nbsp " + content + "<br/>";				
						if (lessonInfo.shuffled) continue;
						// Redraws until the index is not yet in chars. At step i at most i indices
						// are taken, fewer than alternatives.length, so the loop ends.
						do {
							rValue = rand.nextInt(alternatives.length);
							if (rValue > alternatives.length - 1) {
							    rValue = alternatives.length - 1;	
							}
						} while (!(rValue != chars[0] & rValue != chars[1] & rValue != chars[2] & rValue != chars[3]  & rValue != chars[4]  & rValue != chars[5]  & rValue != chars[6]  & rValue != chars[7]));
					}
					chars[i] = rValue;
					if (chars[i] < 0 | chars[i] >= alternatives.length) continue;
					if (alternatives[chars[i]].length() > 0){
						allocChar = alternatives[chars[i]];
						allocChar = allocChar.substring(2, 3).toLowerCase();
						content = alternatives[chars[i]];
						content = content.substring(3, content.length() - 3); 
						content = content.trim();
						int iAlloc = 0;
						if (content.length() > 0){
							// Duplicate contents are listed once, while the slot tag keeps the
							// correct text either way. In administration mode the image tag
							// records the item's list index for checkAllocAnswers.
							if (!spinnerArray.contains(content)) spinnerArray.add(content);
							if (this.fromAdministration) iAlloc = spinnerArray.indexOf(content);
							if (allocChar.equals("a")) {
								allocImage1.setVisibility(VISIBLE);
								allocSpinner1.setVisibility(VISIBLE);
								allocSpinner1.setEnabled(true);
								allocSpinner1.setTag(content);
								if (this.fromAdministration) allocImage1.setTag(iAlloc);
							} else if (allocChar.equals("b")){
								allocImage2.setVisibility(VISIBLE);
								allocSpinner2.setVisibility(VISIBLE);
								allocSpinner2.setEnabled(true);
								allocSpinner2.setTag(content);
								if (this.fromAdministration) allocImage2.setTag(iAlloc);
							} else if (allocChar.equals("c")){
								allocImage3.setVisibility(VISIBLE);
								allocSpinner3.setVisibility(VISIBLE);
								allocSpinner3.setEnabled(true);
								allocSpinner3.setTag(content);
								if (this.fromAdministration) allocImage3.setTag(iAlloc);
							} else if (allocChar.equals("d")){
								allocImage4.setVisibility(VISIBLE);
								allocSpinner4.setVisibility(VISIBLE);
								allocSpinner4.setEnabled(true);
								allocSpinner4.setTag(content);
								if (this.fromAdministration) allocImage4.setTag(iAlloc);
							} else if (allocChar.equals("e")){
								allocImage5.setVisibility(VISIBLE);
								allocSpinner5.setVisibility(VISIBLE);
								allocSpinner5.setEnabled(true);
								allocSpinner5.setTag(content);
								if (this.fromAdministration) allocImage5.setTag(iAlloc);
							} else if (allocChar.equals("f")){
								allocImage6.setVisibility(VISIBLE);
								allocSpinner6.setVisibility(VISIBLE);
								allocSpinner6.setEnabled(true);
								allocSpinner6.setTag(content);
								if (this.fromAdministration) allocImage6.setTag(iAlloc);
							} else if (allocChar.equals("g")){
								allocImage7.setVisibility(VISIBLE);
								allocSpinner7.setVisibility(VISIBLE);
								allocSpinner7.setEnabled(true);
								allocSpinner7.setTag(content);
								if (this.fromAdministration) allocImage7.setTag(iAlloc);
							} else if (allocChar.equals("h")){
								allocImage8.setVisibility(VISIBLE);
								allocSpinner8.setVisibility(VISIBLE);
								allocSpinner8.setEnabled(true);
								allocSpinner8.setTag(content);
								if (this.fromAdministration) allocImage8.setTag(iAlloc);
							}
						}
					}
				}
				// Solution HTML kept on the layout tag for checkAllocAnswers and saveAllocAnswer.
				this.allocLayout.setTag("<html><body>" + solution + "</body></html>");			
				// Adapter that sets each row's text size from textSizeSp, so the rows follow the
				// zoom preference.
				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.multiline_spinner_dropdown_item, spinnerArray) {										
					@Override
					public View getDropDownView(int position, View convertView, ViewGroup parent) {
						View mView = super.getDropDownView(position, convertView, parent);
						TextView mTextView = (TextView) mView;
						mTextView.setTextSize(textSizeSp);
						return mView;
					}


					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						TextView textView = (TextView) view;
						textView.setTextSize(textSizeSp);

						return view;
					}


				};				
				spinnerArrayAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item_selection);

				allocSpinner1.setBackgroundResource(0);
				allocSpinner2.setBackgroundResource(0);
				allocSpinner3.setBackgroundResource(0);
				allocSpinner4.setBackgroundResource(0);
				allocSpinner5.setBackgroundResource(0);
				allocSpinner6.setBackgroundResource(0);
				allocSpinner7.setBackgroundResource(0);
				allocSpinner8.setBackgroundResource(0);

				// All eight spinners share this adapter and start on "-"; hidden slots get it as
				// well.
				allocSpinner1.setAdapter(spinnerArrayAdapter);
				allocSpinner2.setAdapter(spinnerArrayAdapter);
				allocSpinner3.setAdapter(spinnerArrayAdapter);
				allocSpinner4.setAdapter(spinnerArrayAdapter);
				allocSpinner5.setAdapter(spinnerArrayAdapter);
				allocSpinner6.setAdapter(spinnerArrayAdapter);
				allocSpinner7.setAdapter(spinnerArrayAdapter);
				allocSpinner8.setAdapter(spinnerArrayAdapter);

				allocSpinner1.setSelection(0);
				allocSpinner2.setSelection(0);
				allocSpinner3.setSelection(0);
				allocSpinner4.setSelection(0);
				allocSpinner5.setSelection(0);
				allocSpinner6.setSelection(0);
				allocSpinner7.setSelection(0);
				allocSpinner8.setSelection(0);

			}
			return true;
		}
	}

	/**
	 * Detects a multiple-choice answer and builds shuffled option boxes. Correct options are
	 * marked "{#...#}" and wrong ones "{>...<}"; the variants with "{*" and "*}" are reduced to
	 * these. For other answers it returns false after resetting the boxes and speechText.
	 */
	private boolean setupMultipleChoice(){
		String answer = currentCard.Content.Answer.trim();
		boolean lineMode;

		this.isMultipleChoice = false;
		this.speechText = "";
		resetMcViews();

		if (answer.length() > 0){
			// Brace form: the answer starts with "{*#" or "{*>" and has its closing marker from
			// index 3 on.
			if (answer.startsWith("{*#") && answer.indexOf("#*}") >= 3 || answer.startsWith("{*>") && answer.indexOf("<*}") >= 3){
				this.isMultipleChoice = true;
			}
			// Line form: the answer starts with "{#" (when not already in brace form) or "{>",
			// with its closing marker from index 2 on. Because of operator precedence, the "{>"
			// test does not depend on the first condition.
			if (!this.isMultipleChoice && answer.startsWith("{#") && answer.indexOf("#}") >= 2 || answer.startsWith("{>") && answer.indexOf("<}") >= 2){
				this.isMultipleChoice = true;
				lineMode = true;
			} else {
				lineMode = false;
			}
		} else {
			lineMode = false;
		}

		// Outside line form the star markers are dropped, so both forms use the same "{#" and "{>"
		// prefixes below.
		if (!lineMode) {
			answer = answer.replace("{*", "{").replace("*}", "}");
		}

		if (!this.isMultipleChoice){
			return false;
		}
		hideMcChecks();
		LinearLayout lineLayout;
		if (!lessonInfo.shuffled) {
			mcLayout.setVisibility(VISIBLE);
			// Separator choice as elsewhere: the variant with a line only on the tablet layout
			// without the "landscape-600" marker.
			lineLayout = this.isTabletLayout && !orientationLabel.getText().toString().equals("landscape-600") ? answerAllocLineLayout : answerAllocNoLineLayout;
		} else {
			lineLayout = this.isTabletLayout && !orientationLabel.getText().toString().equals("landscape-600") ? solutionLineLayout : solutionNoLineLayout;
		}
		lineLayout.setVisibility(VISIBLE);
		mcLayout.setTag("");

		// Takes the text from the first "{" through the last "}", with literal backslash escapes
		// of line breaks between options removed.
		String mcText = answer.substring(answer.indexOf("{"));
		mcText = mcText.substring(0, mcText.lastIndexOf("}") + 1);
		mcText = mcText.replace("}\\r\\n{", "}{");
		mcText = mcText.replace("}\\n{", "}{");
		mcText = mcText.replace("}\\r{", "}{");

		// The separator is a regular expression: in line form it matches a carriage return or a
		// line feed, in brace form any single brace.
		String separator;
		if (lineMode) {
			separator = "\\r";
			if (mcText.indexOf("\\r") > 5 && mcText.indexOf("\\n") > 6) {
				mcText = mcText.replaceAll("\\r", "");
			}
			if (mcText.indexOf("\\r") <= 5) {
				separator = "\\n";
			}
		} else {
			separator = "[}{]";
		}
		// Example in brace form: "{#Paris#}{>Rome<}" splits into "#Paris#" and ">Rome<" among
		// empty pieces, and the loop restores them to "{#Paris#}" and "{>Rome<}".
		String[] lines = mcText.split(separator);

		if (lines.length > 0){
			Random rand = new Random();
			int[] chars = {-1, -1, -1, -1, -1, -1, -1, -1};
			int z = 0;
			for (int i = 0; i < lines.length; i++){
				lines[i] = lines[i].trim();
				if (lines[i].length() > 0) {
					if (lines[i].length() > 3 && !lines[i].startsWith("{")) {
						lines[i] = "{" + lines[i];
					}
					if (lines[i].length() > 3 && !lines[i].endsWith("}")) {
						lines[i] += "}";
					}
					if ((lines[i].startsWith("{#") || lines[i].startsWith("{>")) && lines[i].length() > 4){
						lines[z] = lines[i].trim();
						z++;
					}
				}
			}
			String[] alternatives = new String[z];
			for (int i = 0; i < alternatives.length; i++){
				alternatives[i] = lines[i];
			}
			String solution = "";
			int checkIndex = 0;
			int rValue = 0;
			// Options are placed in random order by the same rejection draw as in setupAllocation,
			// at most eight of them; a single option stays at index 0.
			for (int i = 0; i < alternatives.length && i <= chars.length - 1; i++){
				if (alternatives.length > 1) {
					do {
						rValue = rand.nextInt(alternatives.length);
						if (rValue > alternatives.length - 1) {
							rValue = alternatives.length - 1;
						}
					} while (!(rValue != chars[0] & rValue != chars[1] & rValue != chars[2] & rValue != chars[3]  & rValue != chars[4]  & rValue != chars[5]  & rValue != chars[6]  & rValue != chars[7]));
				}
				chars[i] = rValue;
				if (chars[i] < 0 | chars[i] >= alternatives.length) continue;
				if (alternatives[chars[i]].length() > 0){
					String text = alternatives[chars[i]];
					// The "{#" prefix marks a correct option. After the markers are stripped,
					// "{#Paris#}" becomes "Paris" with tag true.
					boolean correct = text.startsWith("{#");
					text = text.replace("{#", "").replace("#}", "").replace("{>", "").replace("<}", "").trim();
					if (correct) {
						// Each correct option is added to the bullet list shown as the solution,
						// and speechText ends up holding the last correct option.
						solution = solution + "<b>&#149;</b>&nbsp&nbsp " + text + "<br/>";
						if (this.autoplayText) this.speechText = text;
					}
					// Boxes are only filled outside slideshow mode. checkIndex counts the filled
					// boxes, so options with empty text leave no gap.
					if (!lessonInfo.shuffled && text.length() > 0) {
						CheckBox checkBox;
						switch (++checkIndex) {
						case 1:
							checkBox = checkAnswer1;
							break;
						case 2:
							checkBox = checkAnswer2;
							break;
						case 3:
							checkBox = checkAnswer3;
							break;
						case 4:
							checkBox = checkAnswer4;
							break;
						case 5:
							checkBox = checkAnswer5;
							break;
						case 6:
							checkBox = checkAnswer6;
							break;
						case 7:
							checkBox = checkAnswer7;
							break;
						case 8:
							checkBox = checkAnswer8;
							break;
						default:
							continue;
						}
						checkBox.setVisibility(VISIBLE);
						checkBox.setEnabled(true);
						checkBox.setBackgroundColor(Color.WHITE);
						checkBox.setChecked(false);
						checkBox.setText(text);
						checkBox.setTag(correct);
					}
				}
			}
			this.mcLayout.setTag("<html><body>" + solution + "</body></html>");
		}
		return true;
	}

	/**
	 * Restores the boxes saved by saveMcAnswer in their saved order, over the freshly shuffled
	 * ones from setupMultipleChoice. Example: "MC;1;0" with tag "1;0" checks box 1 and marks it
	 * correct, and leaves box 2 unchecked and wrong. Answers without the "MC;" prefix are left as
	 * they are.
	 */
	private void restoreMcAnswer(){
		String answer = currentCard.InputAnswer;
		String tags[];
		String content[];
		String positions[];

		if (answer.startsWith("MC;")) {
			answer = answer.substring(3);
			positions = answer.split(";");
			content = currentCard.TempMCContent.split("##");
			tags = currentCard.TempMCTag.split(";");

			for (int i = 0; i < positions.length;i++){
				switch (i){
				case 0:
					checkAnswer1.setVisibility(VISIBLE);
					checkAnswer1.setEnabled(true);
					this.checkAnswer1.setBackgroundColor(Color.WHITE);
					checkAnswer1.setChecked(positions[i].equals("1") ? true : false);
					checkAnswer1.setText(content[i]);
					checkAnswer1.setTag(tags[i].equals("1") ? true : false);
					break;
				case 1:
					checkAnswer2.setVisibility(VISIBLE);
					checkAnswer2.setEnabled(true);
					this.checkAnswer2.setBackgroundColor(Color.WHITE);
					checkAnswer2.setChecked(positions[i].equals("1") ? true : false);
					checkAnswer2.setText(content[i]);
					checkAnswer2.setTag(tags[i].equals("1") ? true : false);
					break;
				case 2:
					checkAnswer3.setVisibility(VISIBLE);
					checkAnswer3.setEnabled(true);
					this.checkAnswer3.setBackgroundColor(Color.WHITE);
					checkAnswer3.setChecked(positions[i].equals("1") ? true : false);
					checkAnswer3.setText(content[i]);
					checkAnswer3.setTag(tags[i].equals("1") ? true : false);
					break;
				case 3:
					checkAnswer4.setVisibility(VISIBLE);
					checkAnswer4.setEnabled(true);
					this.checkAnswer4.setBackgroundColor(Color.WHITE);
					checkAnswer4.setChecked(positions[i].equals("1") ? true : false);
					checkAnswer4.setText(content[i]);
					checkAnswer4.setTag(tags[i].equals("1") ? true : false);
					break;
				case 4:
					checkAnswer5.setVisibility(VISIBLE);
					checkAnswer5.setEnabled(true);
					this.checkAnswer5.setBackgroundColor(Color.WHITE);
					checkAnswer5.setChecked(positions[i].equals("1") ? true : false);
					checkAnswer5.setText(content[i]);
					checkAnswer5.setTag(tags[i].equals("1") ? true : false);
					break;
				case 5:
					checkAnswer6.setVisibility(VISIBLE);
					checkAnswer6.setEnabled(true);
					this.checkAnswer6.setBackgroundColor(Color.WHITE);
					checkAnswer6.setChecked(positions[i].equals("1") ? true : false);
					checkAnswer6.setText(content[i]);
					checkAnswer6.setTag(tags[i].equals("1") ? true : false);
					break;
				case 6:
					checkAnswer7.setVisibility(VISIBLE);
					checkAnswer7.setEnabled(true);
					this.checkAnswer7.setBackgroundColor(Color.WHITE);
					checkAnswer7.setChecked(positions[i].equals("1") ? true : false);
					checkAnswer7.setText(content[i]);
					checkAnswer7.setTag(tags[i].equals("1") ? true : false);
					break;
				case 7:
					checkAnswer8.setVisibility(VISIBLE);
					checkAnswer8.setEnabled(true);
					this.checkAnswer8.setBackgroundColor(Color.WHITE);
					checkAnswer8.setChecked(positions[i].equals("1") ? true : false);
					checkAnswer8.setText(content[i]);
					checkAnswer8.setTag(tags[i].equals("1") ? true : false);
					break;
				}
			}
		}
	}

	/**
	 * Shows HTML in the solution editor after replacing the media-folder placeholder with the
	 * media path, using forward slashes and a trailing slash. The placeholder has two spellings,
	 * and only the first one found is replaced. The HTML is set at once and then again from the
	 * editor's message queue.
	 */
	private void setSolutionHtml( String html) {
		String search = "### MEDIA FOLDER ###";
		if (html.contains(search)) {
			String replace = (GlobalData.getMediaPath(this) +"/").replace("\\", "/");
			html = html.replace(search, replace);
		} else {

			search = "###_MEDIA_FOLDER_###";
			if (html.contains(search)) {
				String replace = (GlobalData.getMediaPath(this) +"/").replace("\\", "/");
				html = html.replace(search, replace);
			}
		}

		this.solutionHtml = html;
		final String nearFinalHTML = html;

		this.solutionEditor.setHtml(html);		
		this.solutionEditor.post(new Runnable()
		{
			@Override
			public void run()
			{
				MemoStep6Lesson.this.solutionEditor.setHtml(nearFinalHTML);
			}
		});
	}

	/**
	 * Question counterpart of setSolutionHtml; the second setHtml is posted through a main-looper
	 * Handler.
	 */
	private void setQuestionHtml( String html) {
		String search = "### MEDIA FOLDER ###";
		if (html.contains(search)) {
			String replace = (GlobalData.getMediaPath(this) +"/").replace("\\", "/");
			html = html.replace(search, replace);
		} else {

			search = "###_MEDIA_FOLDER_###";
			if (html.contains(search)) {
				String replace = (GlobalData.getMediaPath(this) +"/").replace("\\", "/");
				html = html.replace(search, replace);
			}
		}

		this.questionHtml = html;
		final String nearFinalHTML = html;

		this.questionEditor.setHtml(html);		
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				MemoStep6Lesson.this.questionEditor.setHtml(nearFinalHTML);
			}
		});
	}

	private void refreshPreferences() {
		applyPreferences(false);
	}


	/**
	 * Returns the solution HTML from the editor when it has any, otherwise the stored copy. With
	 * completePath false, the media path is turned back into the "###_MEDIA_FOLDER_###"
	 * placeholder; the spaced spelling is not produced.
	 */
	private String getSolutionHtml(boolean completePath) {
		if (solutionEditor.getHtml().length() > 0) {
			if (completePath) {
				return solutionEditor.getHtml();
			} else {
				return solutionEditor.getHtml().replace((GlobalData.getMediaPath(this) +"/").replace("\\", "/"), "###_MEDIA_FOLDER_###");
			}
		} else {
			if (completePath) {
				return this.solutionHtml;
			} else {
				return this.solutionHtml.replace((GlobalData.getMediaPath(this) +"/").replace("\\", "/"), "###_MEDIA_FOLDER_###");
			}
		}		
	}

	/**
	 * Question counterpart of getSolutionHtml, with the same fallback and placeholder handling.
	 */
	private String getQuestionHtml(boolean completePath) {
		if (questionEditor.getHtml().length() > 0) {
			if (completePath) {
				return questionEditor.getHtml();
			} else {
				return questionEditor.getHtml().replace((GlobalData.getMediaPath(this) +"/").replace("\\", "/"), "###_MEDIA_FOLDER_###");
			}
		} else {
			if (completePath) {
				return this.questionHtml;
			} else {
				return this.questionHtml.replace((GlobalData.getMediaPath(this) +"/").replace("\\", "/"), "###_MEDIA_FOLDER_###");
			}
		}		
	}


	/**
	 * Html.TagHandler helper for strike tags. An opening tag leaves a zero-length marker span at
	 * the current end. The closing tag finds the latest marker, removes it, and strikes through
	 * from its start to the current end. Example: "a<s>bc</s>" marks position 1 and strikes
	 * positions 1 to 3.
	 */
	private void setStrikethrough(boolean open, Editable text) {

		int len = text.length();
		if (open) {
			text.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
		} else {
			Object object = findStrikeSpan(text, StrikethroughSpan.class);
			int where = text.getSpanStart(object);

			text.removeSpan(object);

			// An empty tag pair gets no span.
			if (where != len) {
				text.setSpan(new StrikethroughSpan(), where, len,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * Searches backward from the last span for one still flagged SPAN_MARK_MARK, so the most
	 * recent open tag is closed first; returns null when there is none.
	 */
	private Object findStrikeSpan(Editable text, Class<StrikethroughSpan> kind) {
		Object[] objs = text.getSpans(0, text.length(), kind);
		if (objs.length == 0) return null;
		for (int i = objs.length; i > 0; i--) {
			if (text.getSpanFlags(objs[i - 1]) == Spannable.SPAN_MARK_MARK)
			{
				return objs[i - 1];
			}
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the launch extras, registers the result launcher, loads the selection, and
		// inflates and binds the layout. It then builds the audio player, the session and the
		// speech engine. Errors in either block end in a dialog that finishes the activity. The
		// lesson itself starts later, once both editors report their initial load.
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("fromAdministration"))
			{
				fromAdministration = extras.getBoolean("fromAdministration");
			}
			selectedItemPosition = extras.getInt("selectedItemPosition", -1);
		}
		// AndroidX requires this registration before the activity is started. Every result is
		// handed to handleActivityResult with the code stored in pendingRequest.
		resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(ActivityResult result) {
				handleActivityResult(pendingRequest, result.getResultCode(), result.getData());
			}
		});		
		this.lessonInfo = AppUtils.loadSelection(this, this.lessonInfo);
		// stateB 0 marks a fresh start; onPause sets it to 1, and initLesson then resumes instead
		// of restarting.
		lessonInfo.stateB = 0;
		try {
			this.onePerView = MemoStep6Settings2.getPreferences(this).getBoolean("lesson_one_view_per_site", this.onePerView);

			MemoStep6Settings2.setOpenedFromLesson(true);

			setContentView(R.layout.lesson);
			// Fixed to the tablet layout, so both card sides are shown together and flipView does
			// nothing.
			this.isTabletLayout = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_child);
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(true);
					actionBar.setDisplayShowHomeEnabled(true);
					actionBar.setDisplayShowTitleEnabled(true);
				}
			}
			this.context = this;
			this.bindViews();
		} catch (Exception e) {
			AppLogger.logErrorWithTag("MemoStep6Lesson", "", e);
			showFinishDialog(getString(R.string.edit_errormsg_title), getString(R.string.lesson_msg_error_during_lesson_try_again));
		}

		try {
			this.falseButton.setVisibility(View.GONE);
			this.trueButton.setVisibility(View.GONE);
			this.flipButton.setVisibility(View.GONE);
			this.editButton.setVisibility(View.GONE);
			this.enterAnswerButton.setVisibility(View.GONE);

			File audioDir = new File(GlobalData.getMediaPath(this));				
			this.audioPlayer = new AudioPlayer(audioDir.getAbsolutePath());


			this.session = new LearnController(this.context, this.lessonInfo);
			// Administration mode becomes the session's ignored flag, and review is switched on
			// before the session starts.
			session.setIgnored(fromAdministration);
			session.setReviewing(true);
			// A cyclic session is treated as a self test throughout this screen.
			this.isSelfTest = this.session.isCyclic();
			uiHandler =new Handler(Looper.getMainLooper());
			// A failing speech engine is not fatal: the field stays null, and text autoplay and
			// speaking are skipped.
			try {
				Locale locDE = Locale.GERMANY;
				this.speechEngine = new SpeechEngine(this.context, locDE);				
			} catch (Exception e) {
				AppLogger.logErrorWithTag("MemoStep6Lesson", "", e);
				this.speechEngine = null;
			}
		} catch (Exception e) {
			AppLogger.logErrorWithTag("MemoStep6Lesson", "", e);
			showFinishDialog(getString(R.string.edit_errormsg_title), getString(R.string.lesson_msg_error_during_lesson_try_again));
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.lesson_screen_menu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		// Teardown order: learning is ended and the exam countdown stopped while the session is
		// still open, then the session is closed, the audio player freed, the ticker stopped and
		// speech shut down. A null speech engine makes shutdown throw, which is ignored. The
		// result intent is set last.
		if (session != null) session.endLearning();
		cancelLimitTimer();
		if (session != null) {
			session.close();
			session = null;
		}
		if (audioPlayer != null) {
			audioPlayer.release();
		}
		cancelTickTimer();
		try {
			speechEngine.shutdown();
		} catch (Exception ex) {

		}
		this.speechEngine = null;
		setResult(RESULT_OK, resultIntent);
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Settings is not handled here; the edit item (mnuback) opens the card editor, and Home
		// closes the screen.
		if (item.getItemId() == R.id.mnusettings) {
			return false;
		} else if (item.getItemId() == R.id.mnuback) {
			if (isEditAllowed()) return false;
		} else 	if (item.getItemId() == android.R.id.home) {
			finish(); // close this activity
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		// Marks an interruption so that the next initLesson resumes the current card instead of
		// starting the session again.
		lessonInfo.stateB = 1;
		super.onPause();
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// prevent editing as long as the answer isn't shown
		menu.findItem(R.id.mnusettings).setVisible(false);

		// The edit item is enabled in administration mode, or once the answer is shown with an
		// active card and a solution other than the placeholder text. A disabled icon is drawn at
		// alpha 130 of 255.
		MenuItem itm = menu.findItem(R.id.mnuback);
		boolean enable = false;		

		if (fromAdministration) {
			enable = true;
		} else if (this.answerShown) {
			if (lessonInfo != null) {
				enable = lessonInfo.lastReviewTime.length() > 0 && !solutionEditor.getText().equals(getString(R.string.lesson_solution));
			}
		}

		itm.setEnabled(enable);		

		enable = menu.findItem(R.id.mnuback).isEnabled();
		menu.findItem(R.id.mnuback).getIcon().setAlpha(enable ? 255 : 130);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		// On first start the editors are not loaded yet, and their load listeners start the
		// lesson. After that, onResume calls initLesson, which takes its resume path.
		super.onResume();

		if (this.questionLoaded && this.solutionLoaded){
			initLesson();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		String html;
		ArrayList<String> picsources;
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			this.touchDownX = event.getX();
			this.touchDownY = event.getY();
		} else if(event.getAction() == MotionEvent.ACTION_UP){
			float touchUpX = event.getX();
			float touchUpY = event.getY();

			if (this.touchDownY + 5 > touchUpY & this.touchDownY - 5 < touchUpY & this.touchDownX + 5 > touchUpX & this.touchDownX - 5 < touchUpX){
				if (v.getId() == R.id.lesson_txtQuestion || v.getId() == R.id.lesson_layout_question ) {

					html = this.getQuestionHtml(true);
					if (html.toUpperCase().contains("<IMG")){
						picsources = session.extractImageSources(html);
						if (picsources.size()> 0) {
							openImageViewer(picsources);
						} 
					}
					return false;
				}
				if (v.getId() == R.id.lesson_txtSolution || v.getId() == R.id.lesson_layout_answer ) {
					html = this.getSolutionHtml(true);
					if (html.toUpperCase().contains("<IMG")){
						picsources = session.extractImageSources(html);
						if (picsources.size()> 0) {
							openImageViewer(picsources);
						} 
					}
					return false;
				}
				return false;
			}
			if (fromAdministration){
				// Example: down at (100, 200) and up at (40, 230) is 60 px to the left with 30 px
				// vertical drift, so the next card is shown.
				if (this.touchDownX - 40 > touchUpX && this.touchDownY + 100 > touchUpY & this.touchDownY - 100 < touchUpY) {
					nextExamCard();
					return false;
				}
				if (this.touchDownX + 40 < touchUpX && this.touchDownY + 100 > touchUpY & this.touchDownY - 100 < touchUpY) {
					prevExamCard();
				}				
			}
			return false;
		}
		return false;
	}


	/**
	 * Handles returns from the editor (2) and the image viewer (11). A saved edit forwards the
	 * editor's data to the caller, reloads the selection and the card, and shows the answer. After
	 * that, outside administration mode, the mode bar is applied again; outside a self test the
	 * dialog hold is also lifted and a running ticker restarted.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2){
			this.resultType = 2;
			lessonInfo = AppUtils.loadSelection(this, lessonInfo);
			if (resultCode == RESULT_OK){	
				// Edit's extras (selectedItemPosition, deleted) are handed on to the caller.
				if (data != null) resultIntent = data;
				setResult(RESULT_OK, resultIntent);
				this.questionMediaLayout.setVisibility(GONE);
				this.answerMediaLayout.setVisibility(GONE);
				reloadCard();
				displayCard(true);
			}
		} else if (requestCode == 11){
			this.resultType = 11;
		}		
		if(this.fromAdministration) return;
		applyMode();
		
		if(!isSelfTest){
			dialogShowing = false;
			if(!timerIdle){
				// stepState 1 makes the next automatic step reveal the answer of the card now on
				// screen, and startTicker restarts the step countdown.
				stepState = 1;
				startTicker();
			} else {
				setPlaybackControls(false);			
			}
		}
	}

	/**
	 * Starts or resumes the lesson. After an activity result or onPause it only restores the
	 * controls (and in a self test redraws the card), without touching the session. Otherwise it
	 * applies the preferences, sets the titles, and runs session.startSession on a new thread,
	 * which posts onCardReady to the main thread on success. Returns false only on the
	 * administration resume path.
	 */
	private boolean initLesson() {

		loadFailed = false;

		if (this.resultType == 1 || this.resultType == 11 || this.resultType == 2 || lessonInfo.stateB == 1) {
			if (fromAdministration) return false;
			applyMode();
			if(!isSelfTest){
				if(!timerIdle){
					stepState = 1;
					startTicker();
				} else {
					setPlaybackControls(false);
				}
			} else if(this.resultType == 1 || this.resultType == 2 || lessonInfo.stateB == 1) {
				// displayCard(false) resets answerShown, so the flag is saved first. The question
				// side is rebuilt, and the answer side is graded again if it was shown.
				boolean state = this.answerShown;
				displayCard(false);
				this.answerShown = state;
				displayCard(this.answerShown);
			}
			return true;
		}

		// From here on the code handles a fresh start.
		refreshPreferences();

		// set card header
		setTitle(lessonInfo.tag);		
		headerText.setText(lessonInfo.answer + " - " +lessonInfo.tag);


		new Thread() {
			@Override
			public void run() {
				try {
					// Keeps resetCardView from animating while the session loads; updateCardView
					// clears the flag again.
					MemoStep6Lesson.this.loadingCard = true;
					session.startSession(fromAdministration);
				} catch (Exception e) {
					loadFailed = true;
					AppLogger.logErrorWithTag("MemoStep6Lesson", "",  e);
					uiHandler.post(new Runnable() {
						@Override
						public void run(){
							showFinishDialog(context.getString(R.string.edit_errormsg_title), context.getString(R.string.lesson_msg_error_during_lesson_try_again));
						}
					});
				}				
				// loadFailed is written and read on this thread, so onCardReady is posted only
				// after a successful start.
				if (!loadFailed) {
					uiHandler.post(new Runnable() {
						@Override
						public void run(){
							onCardReady();
						}
					});
				}
			}
		}.start();

		return true;
	}

	private void resetCardView() {
		// Prepares the view for a new card. Unless no card is loaded or loading is still running,
		// it jumps to the answer page without animation and then animates back to the question
		// page with a zoom. It then clears the input and redraws the question side, with movement
		// off because the flip has already happened.
		if (this.currentCard != null & !this.loadingCard) {
			this.flipView(true, false, false);
			this.flipView(false, true, true);
		}
		this.answerInput.setText("");
		updateCardView(false, true);
	}	

	private void updateNavButtons(){
		// Sets the enabled state of previous and next. Administration mode compares the card
		// position with all cards. Otherwise the index is compared with a count: the answered
		// cards while reviewing, or all cards while testing.
		int flipVisibility = VISIBLE;
		if (session != null && session.getCardCount() > 0) {
			if (this.fromAdministration && this.prevButton.getVisibility() == VISIBLE) {
				// Example with 5 cards: position 0 allows only next, position 4 only previous, and
				// positions in between allow both.
				if (session.getCardPosition() == 0) {
					this.prevButton.setEnabled(false);
					this.nextButton.setEnabled(session.getCards().size() > 1);
				} else if (session.getCardPosition() > 0 && session.getCardPosition() >= session.getCards().size() - 1) {
					this.prevButton.setEnabled(session.getCards().size() > 1);
					this.nextButton.setEnabled(false);
				} else {
					this.prevButton.setEnabled(session.getCards().size() > 1);
					this.nextButton.setEnabled(session.getCards().size() > 1);
				}
				return;
			}
			// while reviewing only the answered cards are counted
			int count = session.isReviewing() ? session.getCurrentCardCount() : session.getCardCount();
			// Examples with count 5 under review: index 0 enables next only, 2 enables both, 4
			// enables previous only. While testing, indexes 0 to 4 enable next only, and 5 or more
			// disable both. A negative index reaches the branch that disables both.
			if (session.getIndex() == 0) {
				this.prevButton.setEnabled(false);
				this.nextButton.setEnabled(!(session.isReviewing() && count <= 1));
			} else if (session.getIndex() > 0 && session.getIndex() < count - 1) {
				this.prevButton.setEnabled(session.isReviewing());
				this.nextButton.setEnabled(true);
			} else if (session.getIndex() > count - 1 && !session.isReviewing()) {
				this.prevButton.setEnabled(session.isReviewing());
				this.nextButton.setEnabled(false);
			} else if (session.getIndex() < count - 1) {
				this.prevButton.setEnabled(false);
				this.nextButton.setEnabled(false);
			} else {
				this.prevButton.setEnabled(session.isReviewing());
				this.nextButton.setEnabled(!session.isReviewing());
			}
		} else {
			this.prevButton.setEnabled(false);
			this.nextButton.setEnabled(false);
		}
		// The exam flip button is visible on the phone layout while reviewing, and in slideshow
		// mode.
		if (!(!this.isTabletLayout && session.isReviewing() || lessonInfo.shuffled)) {
			flipVisibility = GONE;
		}
		this.flipExamButton.setVisibility(flipVisibility);
	}

	/** updates UI with current card **/
	private void updateCardView(final Boolean questionLoaded, boolean preventMovement) {		
		// Central display routine. It flips the card if needed, starts the exam countdown, and
		// handles the end of the lesson. It fills the labels and the question, then grades the
		// answer side or prepares the question side, and finally sets the controls, media buttons,
		// autoplay and scrolling. An argument of true shows the answer side.
		if (!this.session.isReviewing() & this.currentCard != null & !preventMovement) {
			if (questionLoaded && this.answerShown != questionLoaded) {
				flipCard(true);
			} else {
				if (this.answerShown != questionLoaded) flipCard(questionLoaded);
			}
		}
		// A self test that is neither timed out nor under review starts its countdown on its first
		// display; the null check keeps later displays from adding more timers.
		if(this.session.isCyclic() && !session.isTesting() && !session.isReviewing()){
			if(this.examLimitTimer == null) startExamCountdown(this.session.getTimeLimit());
		}
		this.answerShown = questionLoaded;
		// Hiding the answer also hides both media bars and stops the audio of the previous side.
		if (!this.answerShown) {
			this.questionMediaLayout.setVisibility(GONE);
			this.answerMediaLayout.setVisibility(GONE);

			if (audioPlayer != null && audioPlayer.isPlaying()) {
				audioPlayer.stop();
			}

		}

		// No card left ends the lesson. The selection is marked inactive, the ticker idles, and
		// the result dialog appears in slideshow (0), reversed (2) or training (1) form.
		if (this.currentCard == null) {
			if(this.loadingCard) this.loadingCard = false;
			lessonInfo.lastReviewTime = "-1";
			timerIdle = true;
			if (lessonInfo.shuffled) {
				showResultDialog((byte)0);
			} else if(lessonInfo.reversed){
				showResultDialog((byte)2);
			} else {
				showResultDialog((byte)1);
			}
			return;
		}
		if (this.scrollAll.getVisibility() != View.VISIBLE) {
			this.scrollAll.setVisibility(View.VISIBLE);
		}

		// Recorded so that the editor launch and the options menu know which card is active.
		lessonInfo.lastReviewTime = currentCard.uId;

		// Counter label: administration mode shows the position and the remaining cards, self-test
		// review shows the index among the answered cards, and otherwise the number of cards still
		// to do.
		if(this.fromAdministration){
			cardsTodoLabel.setText(String.format(getString(R.string.lesson_msg_num_cards_exam1), session.getCardPosition()+1) + " " + String.format(getString(R.string.lesson_msg_num_cards_exam2), session.getRemainingCount()));
		} else if(isSelfTest && session.isReviewing()) {
			cardsTodoLabel.setText(String.format(getString(R.string.lesson_msg_num_cards_exam1), session.getIndex()+1)  + " " + String.format(getString(R.string.lesson_msg_num_cards_exam2), session.getCurrentCardCount()));
		} else {
			cardsTodoLabel.setText(String.format(getString(R.string.lesson_msg_num_cards_colon), session.getRemainingCount()));
		}		
		levelLabel.setText(String.format(getString(R.string.lesson_msg_num_level_colon), currentCard.Level));		
		favoriteCheck.setChecked(currentCard.Bookmark != 0);


		setQuestionHtml(currentCard.Content.Question);

		// The first display after loading clears loadingCard, so later resets animate.
		if(this.loadingCard) {
			loadingCard = false;
			int counter = 0;
			while (counter < 100){
				counter ++;
			}
		}



		int result;

		// Answer side. The grading result becomes the button state for updateControls: a check
		// returning 1 gives 1, any other check result gives 2, and free text gives 0. Example: a
		// multiple-choice card with nothing right returns 0 from checkMcAnswers, which becomes 2,
		// so only False is enabled.
		if (questionLoaded) {
			byte checkResult = -1;

			if (this.isMultipleChoice && !this.isAllocation) {

				if (!lessonInfo.shuffled) {
					this.answerAllocLineLayout.setVisibility(View.GONE);
					this.answerAllocNoLineLayout.setVisibility(View.GONE);
					LinearLayout lineLayout = this.solutionLineLayout;
					if (!this.isTabletLayout || orientationLabel.getText().toString().equals("landscape-600")) {
						lineLayout = this.solutionNoLineLayout;
					}
					lineLayout.setVisibility(View.VISIBLE);
				}

				checkResult = checkMcAnswers();

				if (checkResult == 1) {
					result = 1;
				} else {
					result = 2;
				}

			} else if (!this.isMultipleChoice && this.isAllocation){

				checkResult = checkAllocAnswers();

				if (checkResult == 1) {
					result = 1;
				} else {
					result = 2;
				}

			} else {
				// Free text: the input is locked once the solution is revealed.
				if (this.inputAnswerLayout.getVisibility() != View.GONE && this.answerInput.getVisibility() != View.GONE){
					this.answerInput.setEnabled(false);
				}

				solutionEditor.setVisibility(VISIBLE);
				LinearLayout lineLayout = this.solutionLineLayout;
				if (!this.isTabletLayout || orientationLabel.getText().toString().equals("landscape-600")) {
					lineLayout = this.solutionNoLineLayout;
				}
				lineLayout.setVisibility(VISIBLE);
				setSolutionHtml(currentCard.Content.Answer);
				this.solutionEditor.setClickable(true);
				result = 0;
			}
			
			// Feedback toast for multiple-choice and allocation cards outside administration mode,
			// shown in normal mode or under review. Check results other than 1 and 2 give the
			// incorrect message.
			if (!fromAdministration && this.answerFeedback && ((this.isMultipleChoice || this.isAllocation))) {
				if (!lessonInfo.shuffled || session.isReviewing()) {					
					String message = getString(R.string.lesson_result_toast_info_incorrect);
					if (checkResult == 1) {
						message = getString(R.string.lesson_result_toast_info_correct);
					} else if (checkResult == 2) {
						message = getString(R.string.lesson_result_toast_info_partialcorrect);
					}
					Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		} else {

			// Question side: clears the solution and the type flags and hides every answer widget.
			// The answer text then decides the card type: multiple choice is tested first, then
			// allocation, and otherwise free text.
			setSolutionHtml("");
			this.isAllocation = false;
			this.isMultipleChoice = false;
			this.scrollAll.scrollTo(0, 0);
			this.mcLayout.setVisibility(GONE);
			this.inputAnswerLayout.setVisibility(View.GONE);
			this.allocLayout.setVisibility(GONE);
			
			this.solutionEditor.setVisibility(GONE);
			this.solutionLineLayout.setVisibility(GONE);
			this.answerAllocLineLayout.setVisibility(GONE);
			this.answerAllocNoLineLayout.setVisibility(GONE);
			this.solutionNoLineLayout.setVisibility(GONE);
			this.answerAllocNoLineLayout.setVisibility(GONE);
			setupMultipleChoice();

			if (!this.isMultipleChoice) {
				this.setupAllocation();
				if (!this.isAllocation) {
					// The free-text input appears under the same rule as in applyPreferences, and
					// it is only enabled again while still empty.
					if (!fromAdministration && (this.withAnswerInput && !lessonInfo.shuffled || isSelfTest)) {
						this.inputAnswerLayout.setVisibility(View.VISIBLE);
						if (!this.answerShown && this.answerInput.getText().length() == 0) {												
							this.answerInput.setEnabled(true);
						}
					} else {					
						this.answerInput.setText("");
					}
					setSolutionHtml("");
					LinearLayout lineLayout = this.solutionLineLayout;
					if (!this.isTabletLayout || orientationLabel.getText().toString().equals("landscape-600")) {
						lineLayout = this.solutionNoLineLayout;
					}
					lineLayout.setVisibility(View.VISIBLE);
					this.solutionEditor.setClickable(true);
				}
			}
			result = 0;
		}

		// The info button shows when the card's additional info or the lesson category has visible
		// text once the HTML is stripped. INVISIBLE keeps its space in the row.
		if (currentCard.Content.AdditionalInfo.trim().length() > 0 && HtmlCompat.fromHtml(currentCard.Content.AdditionalInfo.trim(), 0).toString().trim().length() > 0 || this.lessonInfo.category.trim().length() > 0 && HtmlCompat.fromHtml(this.lessonInfo.category, 0).toString().trim().length() > 0) {
			addInfoButton.setVisibility(View.VISIBLE);
		} else {
			addInfoButton.setVisibility(View.INVISIBLE);
		}

		if (!questionLoaded) {
			if (this.isMultipleChoice && !this.isAllocation) {

				if (this.checkAnswer1.getVisibility() == VISIBLE) this.checkAnswer1.setTextSize(this.textSizeSp);
				if (this.checkAnswer2.getVisibility() == VISIBLE) this.checkAnswer2.setTextSize(this.textSizeSp);
				if (this.checkAnswer3.getVisibility() == VISIBLE) this.checkAnswer3.setTextSize(this.textSizeSp);
				if (this.checkAnswer4.getVisibility() == VISIBLE) this.checkAnswer4.setTextSize(this.textSizeSp);
				if (this.checkAnswer5.getVisibility() == VISIBLE) this.checkAnswer5.setTextSize(this.textSizeSp);
				if (this.checkAnswer6.getVisibility() == VISIBLE) this.checkAnswer6.setTextSize(this.textSizeSp);
				if (this.checkAnswer7.getVisibility() == VISIBLE) this.checkAnswer7.setTextSize(this.textSizeSp);
				if (this.checkAnswer8.getVisibility() == VISIBLE) this.checkAnswer8.setTextSize(this.textSizeSp);
			}
		}

		// Self tests use previous and next instead of the grading buttons.
		if (!isSelfTest) {
			updateControls(questionLoaded, (byte)result);
		} else {
			updateNavButtons();
		}
		updateMediaVisibility();

		// Audio autoplay waits one second while more than two cards remain and plays at once
		// otherwise; speech always waits one second. The delay timer clears its own reference when
		// it finishes.
		if (audioAutoplay) {
			if (session.getRemainingCount() > 2){
				delayTimer = new CountDownTimer(1000, 1000) {

					@Override
					public void onFinish() {
						playAudio(questionLoaded);
						if (MemoStep6Lesson.this.delayTimer != null) {
							MemoStep6Lesson.this.delayTimer.cancel();
							MemoStep6Lesson.this.delayTimer = null;
						}						
					}

					@Override
					public void onTick(long millisUntilFinished) {

					}
				}.start();
			} else {
				playAudio(questionLoaded);
			}
		} else if (autoplayText) {
			delayTimer = new CountDownTimer(1000, 1000) {

				@Override
				public void onFinish() {
					speakText(questionLoaded);
					if (MemoStep6Lesson.this.delayTimer != null) {
						MemoStep6Lesson.this.delayTimer.cancel();
						MemoStep6Lesson.this.delayTimer = null;
					}						
				}

				@Override
				public void onTick(long millisUntilFinished) {

				}
			}.start();
		}

		// On the tablet layout the revealed answer lies below the question, so outside review the
		// scroll view is moved to the bottom after layout.
		if (questionLoaded && !this.fromAdministration && this.isTabletLayout && !orientationLabel.getText().toString().equals("landscape-600")) {
			if (!this.session.isReviewing()) {				
				this.scrollAll.post(new Runnable() {
					@Override
					public void run() {
						MemoStep6Lesson.this.scrollAll.scrollTo(0, MemoStep6Lesson.this.scrollAll.getBottom());
					}
				});
			}
		}
	}

	private void updateMediaVisibility() {
		// Shows the media bars and audio buttons. A picture or audio id of at least 32 characters
		// counts as present, and answer media are considered only while the answer is shown. Bars
		// are only made visible here; updateCardView hides them for the question side.
		boolean showAudioQ = false;
		boolean showViewQ  = false;
		boolean showAudioA = false;
		boolean showViewA  = false;

		if (this.currentCard.Content.PictureIdQ.length() >= 32) showViewQ = true;

		if (this.currentCard.Content.AudioIdQ.length() >= 32 || this.currentCard.Content.Question.length() > 0 & this.showTextForAudio) showAudioQ = true;

		if (this.answerShown) {

			if (this.currentCard.Content.PictureIdA.length() >= 32) showViewA = true;
			if (this.currentCard.Content.AudioIdA.length() >= 32 || this.currentCard.Content.Answer.length() > 0 & this.showTextForAudio) showAudioA = true;
		}


		if (showViewQ || showAudioQ) {
			this.questionMediaLayout.setVisibility(VISIBLE);
			this.questionAudioButton.setVisibility(showAudioQ ? VISIBLE : GONE);
		}

		if (showViewA || showAudioA) {
			this.answerMediaLayout.setVisibility(VISIBLE);
			this.answerAudioButton.setVisibility(showAudioA ? VISIBLE : GONE);
		}
	}

	private void showAdditionalInfo(String lessonInfo, String cardInfo) {

		// Dialog showing the lesson category and the card's additional info. The parameter
		// lessonInfo is the category text and shadows the field, so the field is reached through
		// this. Empty sections are hidden, and HTML is rendered with newlines removed.
		View dialogView = View.inflate(this, R.layout.additional_info, null);

		TextView txtLessonInfo = (TextView) dialogView.findViewById(R.id.txt_lesson_info);
		TextView txtAddInfo = (TextView) dialogView.findViewById(R.id.txt_additional_info);
		LinearLayout linLessonInfo = (LinearLayout) dialogView.findViewById(R.id.lesson_layout_line_lessoninfo);
		LinearLayout linInfo = (LinearLayout) dialogView.findViewById(R.id.lesson_layout_line_cardinfo);

		if (lessonInfo.length() > 0) {
			if (AppUtils.isHtml(lessonInfo)){
				SpannableStringBuilder spannable = new SpannableStringBuilder();
				spannable.append(HtmlCompat.fromHtml(lessonInfo.replace("\n", ""), 0));
				txtLessonInfo.setText(spannable);
			} else {
				txtLessonInfo.setText(lessonInfo);
			}
			txtLessonInfo.setTextSize(this.textSizeSp);
		} else {
			txtLessonInfo.setVisibility(View.GONE);
			linLessonInfo.setVisibility(View.GONE);
		}

		if (cardInfo.length() > 0) {
			if (AppUtils.isHtml(cardInfo)){
				SpannableStringBuilder spannable = new SpannableStringBuilder();
				spannable.append(HtmlCompat.fromHtml(cardInfo.replace("\n", ""), 0));
				txtAddInfo.setText(spannable);
			} else {
				txtAddInfo.setText(cardInfo);
			}
			txtAddInfo.setTextSize(this.textSizeSp);
		} else {
			txtAddInfo.setVisibility(View.GONE);
			linInfo.setVisibility(View.GONE);
		}

		// In slideshow mode the dialog holds the current step until OK.
		if (this.lessonInfo.shuffled) this.dialogShowing = true;
		new AlertDialog.Builder(this)
		.setView(dialogView)
		.setTitle(getString(R.string.lesson_title_additional_info))
		.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if (MemoStep6Lesson.this.dialogShowing) {
					MemoStep6Lesson.this.dialogShowing = false; 
				}
			}

		}).show();
	}

	private void openImageViewer(ArrayList<String> picsources) {
		// Opens the image viewer on the first of the given sources. In slideshow mode it is
		// refused while another dialog holds the step; otherwise it sets that hold, which
		// handleActivityResult lifts. session.reset() is called before leaving.
		if (this.dialogShowing && this.lessonInfo.shuffled) return;
		if (picsources.size() == 0 ) return;

		if (this.lessonInfo.shuffled) this.dialogShowing = true;
		this.session.reset();

		Intent intent = new Intent(MemoStep6Lesson.this, MemoStep6Image.class);
		intent.putStringArrayListExtra("images", picsources);
		intent.putExtra("position", 0);

		try {
			pendingRequest = 11;
			resultLauncher.launch(intent);
		} catch (Exception ex) {
			this.dialogShowing = false;
		}
	}

	private void showDialog(String title, String message) {
		// Notice dialog that holds the slideshow until OK.
		this.dialogShowing = true;
		DialogInterface.OnClickListener listener = null;
		listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (MemoStep6Lesson.this.dialogShowing) {
					MemoStep6Lesson.this.dialogShowing = false;
				}
			}
		};
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setNeutralButton(R.string.button_ok, listener).create();
		dialog.show();
	}

	private void showInfoDialog(String title, String message) {
		// Same behaviour as showDialog; used for the not-editable notice.
		this.dialogShowing = true;
		DialogInterface.OnClickListener listener = null;
		listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (MemoStep6Lesson.this.dialogShowing) {
					MemoStep6Lesson.this.dialogShowing = false;
				}
			}
		};
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setNeutralButton(R.string.button_ok, listener).create();
		dialog.show();
	}

	void showNoCardDialog() {
		// Dialog whose OK closes the activity, used when the session returned no card.
		this.dialogShowing = true;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};

		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.lesson_no_flashcard_available_title))
				.setMessage(getString(R.string.lesson_no_flashcard_available))
				.setNeutralButton(getString(R.string.button_ok), listener).create();
		dialog.show();
	}
	private void showFinishDialog(String title, String message) {
		// Error dialog whose OK closes the activity.
		this.dialogShowing = true;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};

		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title)
				.setMessage(message)
				.setNeutralButton(R.string.button_ok, listener).create();
		dialog.show();
	}

	private void showResultDialog(byte mode) {

		// End-of-lesson summary. Mode 0 (slideshow) lists only the learned count; modes 1 and 2
		// also list right and wrong counts. Time used is formatted as in showExamResult, and OK
		// closes the activity.
		try {
			String title = ""; 
			String headerText = "";
			String leftText = "";
			String rightText = "";
			String messageText = "";

			session.syncTime();
			long totalSeconds = session.getTimeUsed();

			switch(mode) {
			case 0:
				title = context.getString(R.string.lesson_prompt_learn_result);
				headerText =  context.getString(R.string.lesson_flashcards_finish_learning);
				leftText = getString(R.string.lesson_learn_result_left);
				messageText = "";
				break;
			case 1:	
				title = context.getString(R.string.lesson_prompt_training_result);
				headerText = context.getString(R.string.lesson_flashcards_finish_training);				
				leftText = getString(R.string.lesson_training_result_left);
				messageText = String.format("%d", session.getRightCount()) + "\r\n";
				messageText += String.format("%d", session.getWrongCount()) + "\r\n";
				break;
			case 2:
				title = context.getString(R.string.lesson_prompt_test_result);
				headerText = context.getString(R.string.lesson_flashcards_finish_exam);
				leftText = getString(R.string.lesson_test_result_left);
				messageText = String.format("%d", session.getRightCount()) + "\r\n";
				messageText += String.format("%d", session.getWrongCount()) + "\r\n";
				break;
			}	

			messageText += String.format("%d", session.getLearnedCount()) + "\r\n";


			if (totalSeconds > 3600){
				rightText = messageText + formatHours(totalSeconds) + "";
			} else {
				rightText = messageText + String.format("%tM", totalSeconds * 1000) + ":" + String.format("%tS", totalSeconds * 1000) + "";
			}

			View dialogView = View.inflate(this, R.layout.lesson_exam_result, null);

			TextView txtInfo = (TextView) dialogView.findViewById(R.id.exam_result_info);
			TextView txtLeft = (TextView) dialogView.findViewById(R.id.exam_result_txtLeft);
			TextView txtRight = (TextView) dialogView.findViewById(R.id.exam_result_txtRight);
			TextView txtHeader = (TextView) dialogView.findViewById(R.id.exam_result_header);
			txtHeader.setText("");
			txtHeader.setVisibility(View.GONE);
			txtInfo.setText(headerText);			
			txtLeft.setText(leftText);
			txtRight.setText(rightText);

			new AlertDialog.Builder(this)
			.setView(dialogView)
			.setTitle(title)
			.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					finish();										
				}

			}).show();

		} catch (Exception ex) {
			AppLogger.logErrorWithTag("MemoStep6Lesson", "", ex);
		}
	}
	
	private void playAudio(boolean answerAudio){
		String audioFileName;
		// Plays the question or answer media of the current card, and a tap while audio plays only
		// stops it. An id shorter than 32 characters means no media. Audio extensions go to the
		// audio player; video extensions open the full-screen player when the file in the media
		// folder is readable; any other extension shows a toast naming it.
		if (audioPlayer == null)  {
			return;
		}		
		if (stopAudio())  {
			return;
		}
		if (answerAudio) {
			if (this.currentCard.Content.AudioIdA.length() < 32) {
				return;
			} else {
				audioFileName = this.currentCard.Content.AudioIdA;
			}
		} else {
			if (this.currentCard.Content.AudioIdQ.length() < 32) {
				return;
			} else {
				audioFileName = this.currentCard.Content.AudioIdQ;
			}
		}

		// Holds the slideshow while playback starts; the finally block lifts the hold when this
		// method returns.
		dialogShowing = true; 

		try {
			String fileExtension = getFileExtension(audioFileName);
			if (fileExtension.length() == 0 ) return;
			String audioFilePath;

			// Extensions are compared in lower case, as getFileExtension returns them.
			switch (fileExtension) {
			case ".wav": 
			case ".mp3": 
			case ".m4a": 
			case ".amr": 
			case ".mid": 
				audioPlayer.play(audioFileName, this);
				break;
			case ".mp4": 
			case ".mkv": 
			case ".3gp": 
			case ".webm":
				audioFilePath = audioPlayer.getMediaFolder() +"/" + audioFileName;						
				File file = new File(audioFilePath);
				if (file.exists() && file.canRead()) {
					Intent intent = new Intent();
					intent.setClass(this, VideoFullScreenActivity.class);
					intent.putExtra("fullAudioFilePath", audioFilePath);
					startActivity(intent);
				}
				break;
			default:
				Toast.makeText(this, "Das Dateiformat " + fileExtension + " wird nicht erkannt.", Toast.LENGTH_LONG).show();
				break;
			}	
		} catch (Exception e) {
			AppLogger.logErrorWithTag("MemoStep6Lesson", "Error in playing file: " + audioFileName, e);
		} finally {
			dialogShowing = false; 
		}

	}

	public String getFileExtension(String fName){
		// Returns the lower-case extension including the dot, or an empty string when there is no
		// dot after the first character: "Clip.MP4" gives ".mp4", while ".mp3" and "clip" give "".
		int sepPos = fName.lastIndexOf(".");
		return sepPos > 0 ? fName.substring(sepPos).toLowerCase() : "";
	}
	
	private void startExamCountdown(final long examCountdownLengthInMiliSeconds) {
		// The limit is multiplied by 1000, so it is in seconds: 1800 runs half an hour and is
		// shown as mm:ss, while 5400 is over 3600 and is shown as hh:mm:ss. Each tick also
		// advances session time, which the one-second ticker no longer does in a self test. On
		// finish the session is marked as testing, which keeps updateCardView from starting
		// another countdown, and the timeout dialog opens.
		examTimeLabel.setVisibility(VISIBLE);
		levelLabel.setVisibility(GONE);

		examLimitTimer = new CountDownTimer(examCountdownLengthInMiliSeconds * 1000, 1000) {

			@Override
			public void onFinish() {
				MemoStep6Lesson.this.session.setTesting(true);
				if (examLimitTimer != null) {
					examLimitTimer.cancel();
					examLimitTimer = null;
				}
				showExamTimeout();
			}

			@Override
			public void onTick(long millisUntilFinished) {
				MemoStep6Lesson.this.session.tickTime();
				if (examCountdownLengthInMiliSeconds > 3600){
					examTimeLabel.setText(getString(R.string.lesson_label_exam_time_left) + " " + formatHours(millisUntilFinished / 1000));		
				} else {
					examTimeLabel.setText(getString(R.string.lesson_label_exam_time_left) + " " + String.format("%tM", millisUntilFinished) + ":" + String.format("%tS", millisUntilFinished));					
				}
			}
		}.start();
	}


	@Override
	public Drawable getDrawable(String source) {
		// Html.ImageGetter that loads an image named in HTML from the media folder. A missing file
		// whose name starts with "HtmlPic" gets the placeholder picture, and any other missing
		// file is tried as a URL. Images wider than the screen are scaled down with their aspect
		// ratio kept. Any error, a null bitmap included, is logged and the placeholder returned.
		try {
			File mediaFile = new File(GlobalData.getMediaPath(this));
			File imageFile = new File(mediaFile, source);
			String fullUrl  = imageFile.getAbsolutePath();

			Bitmap img = null;
			if (imageFile.exists()) {
				img = BitmapFactory.decodeFile(fullUrl);
			} 

			if (img == null) {
				if (source.startsWith("HtmlPic")) {
					//Loads the default image.
					Drawable drawable = context.getResources().getDrawable(R.drawable.picture, context.getTheme());
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					return drawable;
				}
			}



			if (img == null) {
				// try-with-resources closes the URL stream after decoding.
				try (InputStream in = (InputStream) new URL(source).getContent()) {
					img = BitmapFactory.decodeStream(in);
				}
			}

			int imageWidth = img.getWidth();
			int imageHeight = img.getHeight();

			// Gets the size of the screen
			int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
			// Gets the scale
			float scaleFactor = (float) screenWidth / (float) imageWidth;

			Matrix matrix = new Matrix();

			int newHeight = imageHeight;
			int newWidth = imageWidth;	

			// scales the image down to the screen width if it is wider
			if (scaleFactor < 1) {
				matrix.postScale(scaleFactor, scaleFactor);
				newHeight = (int) (imageHeight * scaleFactor);
				newWidth = (int) (imageWidth * scaleFactor);
			}

			// Example: a 2160 × 1000 image on a 1080 px wide screen gets factor 0.5 and bounds of
			// 1080 × 500; a narrower image keeps its size under the identity matrix.
			img = Bitmap.createBitmap(img, 0, 0, imageWidth, imageHeight, matrix, true);
			BitmapDrawable d = new BitmapDrawable(context.getResources(), img);	
			d.setBounds(0, 0, newWidth, newHeight);
			return d;
		} catch (Exception e) {
			AppLogger.logErrorWithTag("MemoStep6Lesson", "getDrawable() Image handling error", e);
			Drawable drawable = context.getResources().getDrawable(R.drawable.picture, context.getTheme());
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			return drawable;
		} 
	}

	@Override
	public void handleTag(boolean b, String tag, Editable text, XMLReader arg3) {
		// Html.TagHandler hook: b is true for the opening tag, and <strike> in any case or <s>
		// becomes strikethrough.
		if (tag.equalsIgnoreCase("strike") || tag.equals("s")) {
			setStrikethrough(b, text);
		}
	}

	@Override
	public void onClick(View v) {

		// Single click dispatcher for every button and tappable view of the screen, chosen by view
		// id.
		if (v.getId() == R.id.lesson_cmdPause) {
			// The slideshow controls only act in slideshow mode. Pause only changes paused and the
			// controls; the ticker keeps running but stops counting down, because onTick checks
			// paused.
			if (lessonInfo.shuffled) {
				paused = true;
				setPlaybackControls(false);
			}
		} else if (v.getId() == R.id.lesson_cmdContinue) {
			if (lessonInfo.shuffled) {
				paused = false;
				startTicker();
			} else {
				return;
			}
		} else if (v.getId() == R.id.lesson_cmdPlus) {
			// The speed buttons change the step by one second and restart the countdown with a
			// full step.
			if (lessonInfo.shuffled && slideshowDelay < 1000000) {
				slideshowDelay += 1000;
				skipTick = true;
				startTicker();
			} else {
				return;
			}
		} else if (v.getId() == R.id.lesson_cmdMinus) {
			if (lessonInfo.shuffled && slideshowDelay >= 2000) {
				slideshowDelay -= 1000;
				skipTick = true;
				startTicker();
			} else {
				return;
			}
		} else if (v.getId() == R.id.lesson_learning_cmdNext) {
			try {
				advanceStep(true);
			} catch (Exception e) {
				AppLogger.logErrorWithTag("MemoStep6Lesson", "", e);
				showDialog(getString(R.string.edit_errormsg_title), getString(R.string.lesson_msg_error_actualice_card_try_again));
			}
			return;
		} else if (v.getId() == R.id.lesson_cmdEdit) {
			displayCard(true);
		} else if (v.getId() == R.id.lesson_cmdEnterAnswer) {
			// Enter answer reveals and grades on the tablet layout; on the phone layout it flips a
			// multiple-choice or allocation card to its answer page.
			if (this.isTabletLayout) {
				displayCard(true);
			} else if ((this.isMultipleChoice || this.isAllocation) && this.cardFlipper.getVisibility() == VISIBLE && this.cardFlipper.getCurrentView().getId() == R.id.lesson_layout_question) {
				flipCard(true);
			}
			updateControls(this.answerShown, (byte) 0);
		} else if (v.getId() == R.id.lesson_cmdTrue) {
			// True and False: in a self test they record ExamResult 1 or 0 and, for free-text
			// cards, move on by simulating Next. Otherwise the current card goes to the session
			// through loadCard, with last false for True and true for False, and the next card is
			// shown.
			if (isSelfTest){
				this.session.setExamResult(1);
				applyMode();
				updateNavButtons();
				if (!this.isMultipleChoice && !this.isAllocation) nextButton.performClick();
			} else {
				loadCard(false);
				resetCardView();
			}
		} else if (v.getId() == R.id.lesson_cmdFalse) {
			if (isSelfTest) {
				this.session.setExamResult(0);
				applyMode();
				updateNavButtons();
				if (!this.isMultipleChoice && !this.isAllocation) nextButton.performClick();
			} else {
				loadCard(true);
				resetCardView();
			}
		} else if (v.getId() == R.id.lesson_txtQuestion || v.getId() == R.id.lesson_layout_question) {
			if (this.speakOnTap) speakText(false);
		} else if (v.getId() == R.id.lesson_txtSolution || v.getId() == R.id.lesson_layout_answer) {
			// A tap on the solution reveals the answer while it is hidden and the editor still
			// holds the placeholder text.
			if (this.answerShown || !this.solutionEditor.getText().equals(context.getString(R.string.lesson_solution))) {
				if (this.speakOnTap) speakText(true);
			} else {
				displayCard(true);
			}
		} else if (v.getId() == R.id.lesson_question_showpicture || v.getId() == R.id.lesson_answer_showpicture ) {
			return;
		} else if (v.getId() == R.id.lesson_question_playaudio) {
			playAudio(false);
		} else if (v.getId() == R.id.lesson_answer_playaudio) {
			playAudio(true);
		} else if (v.getId() == R.id.lesson_cmdFlipp || v.getId() == R.id.lesson_cmdFlippExam) {
			// Flipping works only on the phone layout with a visible flipper. From the answer page
			// it returns to the question. From the question page it shows the answer page, and in
			// administration mode with the answer still hidden it also reveals and grades.
			if (this.isTabletLayout) return;
			if (this.cardFlipper.getVisibility() != View.VISIBLE) return;
			if (this.cardFlipper.getCurrentView().getId() != R.id.lesson_layout_question) {
				flipCard(false);
			} else {
				if (this.answerShown) {
					flipCard(true);
				} else {
					if (!this.fromAdministration) {
						flipCard(true);
					} else {
						if ((this.isMultipleChoice || this.isAllocation) && this.cardFlipper.getVisibility() == VISIBLE && this.cardFlipper.getCurrentView().getId() == R.id.lesson_layout_question) {
							flipCard(true);
						}
						displayCard(true);
					}
				}
			}
		} else if (v.getId() == R.id.lesson_question_add_info) {
			if (currentCard == null) return;
			if (this.lessonInfo.category.trim().length() == 0 && currentCard.Content.AdditionalInfo.trim().length() == 0) return;
			showAdditionalInfo(this.lessonInfo.category, currentCard.Content.AdditionalInfo);
		} else if (v.getId() == R.id.lesson_edit_card) {
			isEditAllowed();
		} else if (v.getId() == R.id.lesson_question_favorite) {

			// The card's bookmark changes only if the session saved it.
			if (session.saveSession(favoriteCheck.isChecked(), currentCard.uId)) {
				currentCard.Bookmark = favoriteCheck.isChecked() ? (byte) 1 : (byte) 0;
			} 
			return;
		} else if (v.getId() == R.id.lesson_cmdNext) {
			// In administration mode Next and Previous browse; otherwise Next submits the answer
			// and Previous steps back through the review.
			if(fromAdministration) {
				nextExamCard();
			} else {
				submitAnswer(false);
			}
		} else if (v.getId() == R.id.lesson_cmdPrev) {
			if(fromAdministration) {
				prevExamCard();
			} else {
				prevCard();
			}
		} else if (v.getId() == R.id.lesson_img_alloc_1) {
			// Tapping a letter image opens its spinner, unless grading has disabled it.
			if (!allocSpinner1.isEnabled()) return;
			allocSpinner1.performClick();
		} else if (v.getId() == R.id.lesson_img_alloc_2) {
			if (!allocSpinner2.isEnabled()) return;
			allocSpinner2.performClick();
		} else if (v.getId() == R.id.lesson_img_alloc_3) {
			if (!allocSpinner3.isEnabled()) return;
			allocSpinner3.performClick();
		} else if (v.getId() == R.id.lesson_img_alloc_4) {
			if (!allocSpinner4.isEnabled()) return;
			allocSpinner4.performClick();
		} else if (v.getId() == R.id.lesson_img_alloc_5) {
			if (!allocSpinner5.isEnabled()) return;
			allocSpinner5.performClick();
		} else if (v.getId() == R.id.lesson_img_alloc_6) {
			if (!allocSpinner6.isEnabled()) return;
			allocSpinner6.performClick();
		} else if (v.getId() == R.id.lesson_img_alloc_7) {
			if (!allocSpinner7.isEnabled()) return;
			allocSpinner7.performClick();
		} else if (v.getId() == R.id.lesson_img_alloc_8) {
			if (!allocSpinner8.isEnabled()) return;
			allocSpinner8.performClick();
		}
	}
	private void submitAnswer(boolean temporary){
		// Handles Next in the normal and self-test flow. While testing with the answer hidden, the
		// answer is recorded first: on the phone, multiple-choice and allocation cards flip to
		// their answer page before they can be saved, and free text is compared with the solution.
		// With temporary true the method stops after recording, as the exam timeout needs;
		// otherwise it advances the session index.
		try {
			if (!session.isReviewing() && !this.answerShown) {
				if (this.isMultipleChoice && !this.isAllocation) {
					if(!this.isTabletLayout && this.cardFlipper.getVisibility() == VISIBLE && this.cardFlipper.getCurrentView().getId() == R.id.lesson_layout_question){
						flipCard(true);
						flipExamButton.setVisibility(VISIBLE);		
						return;
					} else {
						saveMcAnswer();						
					}			
				} else if (!this.isMultipleChoice && this.isAllocation) {
					if(!this.isTabletLayout && this.cardFlipper.getVisibility() == VISIBLE && this.cardFlipper.getCurrentView().getId() == R.id.lesson_layout_question){
						flipCard(true);
						flipExamButton.setVisibility(VISIBLE);		
						return;
					} else {
						saveAllocAnswer();						
					}			

				} else {
					// Free text is compared as plain text: the solution HTML is rendered into the
					// editor just long enough to read its text, then both sides are trimmed and
					// compared case-sensitively. Example: the input "paris" against the solution
					// "Paris" is wrong.
					this.currentCard.InputAnswer  = this.answerInput.getText().toString();
					boolean alreadyVisible = this.solutionEditor.getVisibility() == VISIBLE;
					if (!alreadyVisible) this.solutionEditor.setVisibility(VISIBLE);
					setSolutionHtml("");
					setSolutionHtml(currentCard.Content.Answer);
					boolean correctAnswer = this.solutionEditor.getText().toString().trim().length() > 0 
							&& this.answerInput.getText().toString().trim().length() > 0
							&& this.solutionEditor.getText().toString().trim().equals(this.answerInput.getText().toString().trim());
					setSolutionHtml("");
					if (!alreadyVisible) this.solutionEditor.setVisibility(INVISIBLE);
					// A wrong answer is not recorded here. The solution is revealed with the
					// normal grading buttons, and the method returns without moving on.
					if (!correctAnswer) {						
	                    displayCard(true);
	                    showModeLayout((byte) 0);
						updateControls(true, (byte)0);
						return;	
					}
					this.session.setExamResult(correctAnswer ? 1 : 0);
				}				
			} 
			if(temporary) return;
			// If moving the index switched the session into review, the exam is over and the
			// result dialog opens. If it was already in review, the next answered card is loaded
			// with its saved answer and shown graded. Otherwise the next card is loaded fresh.
			boolean showResultShown = session.isReviewing();
			session.nextIndex();
			if (!showResultShown && session.isReviewing()){
				showExamResult();							
			} else if (session.isReviewing()){
				loadCard(false);				
				resetCardView();
				if (!this.isMultipleChoice || this.isAllocation) {
					if (this.isAllocation && !this.isMultipleChoice) {
						restoreAllocAnswer();
					} else {
						this.answerInput.setText(currentCard.InputAnswer);
					}
				} else {
					restoreMcAnswer();
				}
				displayCard(true);
			} else {
				loadCard(false);
				resetCardView();
			}

		} catch (Exception e) {
			AppLogger.logErrorWithTag("MemoStep6Lesson", "", e);
		}
	}
	private void advanceStep(boolean fromButton) {

		// Advances the slideshow one step, from the manual next button or from the ticker.
		// Manually, a hidden answer is revealed; a shown answer first brings the flipper to the
		// answer page, and only the next press loads a new card. Automatically, it does nothing
		// while a dialog holds the step; otherwise it runs stepState and toggles it.
		if (fromButton) {
			boolean answerShown = true;
			if (!this.answerShown) {
				this.stepState = 1;									
			} else {
				if(this.cardFlipper.getVisibility() == VISIBLE && this.cardFlipper.getCurrentView().getId() != R.id.lesson_layout_answer){
					flipCard(true);
					return;
				} else {					
					this.stepState = 0;
				}
			}

			switch (this.stepState) {
			case 0:
				loadCard(false);
				resetCardView();
				break;
			case 1:
				displayCard(answerShown);
				flipCard(true);
				break;
			}

		} else {
			if (this.dialogShowing) return;
			switch (this.stepState) {
			case 0:
				loadCard(false);
				resetCardView();
				break;
			case 1:
				boolean answerShown = true;
				displayCard(answerShown);
				flipCard(true);
				break;
			}

			// Example: starting at 0, a timeout loads a card and sets 1; the next timeout reveals
			// its answer and wraps back to 0.
			this.stepState++;

			if (this.stepState > 1) {
				this.stepState = 0;
			}			
		}


	}

	private void flipView(boolean displayAnswer, boolean flip, boolean fade) {
		// Moves the two-page flipper to the answer page (displayAnswer true) or to the question
		// page, only if it is not there already. flip false jumps without animation, and fade
		// selects the zoom entrance used by resetCardView. Does nothing on the tablet layout or
		// while the flipper is hidden.
		if (this.isTabletLayout)  return;
		if (this.cardFlipper.getVisibility() == View.VISIBLE) {
			if (displayAnswer) {
				if (this.cardFlipper.getCurrentView().getId() != R.id.lesson_layout_answer) {
					if (flip) {
						this.cardFlipper.setInAnimation(AnimationPresets.slideInFromRight());
						this.cardFlipper.setOutAnimation(AnimationPresets.slideOutToLeft());
					} else {
						this.cardFlipper.setInAnimation(null);
						this.cardFlipper.setOutAnimation(null);
					}			
					cardFlipper.showNext();
				}
			} else {
				if (this.cardFlipper.getCurrentView().getId() != R.id.lesson_layout_question) {
					if (flip) {
						if (fade) {
							this.cardFlipper.setInAnimation(AnimationPresets.zoomOut(this));
							this.cardFlipper.setOutAnimation(AnimationPresets.slideOutToLeft());
						} else {
							this.cardFlipper.setInAnimation(AnimationPresets.slideInFromLeft());
							this.cardFlipper.setOutAnimation(AnimationPresets.slideOutToRight());
						}
					} else {
						this.cardFlipper.setInAnimation(null);
						this.cardFlipper.setOutAnimation(null);
					}
					cardFlipper.showPrevious();
				}
			} 
		}
	}
	private void hideAllocViews() {
		// Hides the allocation layout and all eight slots; setupAllocation and restoreAllocAnswer
		// show the ones in use.
		allocLayout.setVisibility(GONE);
		allocSpinner1.setVisibility(GONE);		
		allocSpinner2.setVisibility(GONE);		
		allocSpinner3.setVisibility(GONE);		
		allocSpinner4.setVisibility(GONE);		
		allocSpinner5.setVisibility(GONE);		
		allocSpinner6.setVisibility(GONE);		
		allocSpinner7.setVisibility(GONE);		
		allocSpinner8.setVisibility(GONE);		
		allocImage1.setVisibility(GONE);
		allocImage2.setVisibility(GONE);
		allocImage3.setVisibility(GONE);
		allocImage4.setVisibility(GONE);
		allocImage5.setVisibility(GONE);
		allocImage6.setVisibility(GONE);
		allocImage7.setVisibility(GONE);
		allocImage8.setVisibility(GONE);
	}

	private void resetAllocViews() {
		// Clears every slot: empty tags, which the checks read as no correct text, no adapter, and
		// blue letters.
		allocSpinner1.setTag("");		
		allocSpinner2.setTag("");		
		allocSpinner3.setTag("");		
		allocSpinner4.setTag("");		
		allocSpinner5.setTag("");		
		allocSpinner6.setTag("");		
		allocSpinner7.setTag("");		
		allocSpinner8.setTag("");
		
		allocImage1.setTag("");
		allocImage2.setTag("");
		allocImage3.setTag("");
		allocImage4.setTag("");
		allocImage5.setTag("");
		allocImage6.setTag("");
		allocImage7.setTag("");
		allocImage8.setTag("");		

		allocSpinner1.setAdapter(null);		
		allocSpinner2.setAdapter(null);		
		allocSpinner3.setAdapter(null);		
		allocSpinner4.setAdapter(null);		
		allocSpinner5.setAdapter(null);		
		allocSpinner6.setAdapter(null);		
		allocSpinner7.setAdapter(null);		
		allocSpinner8.setAdapter(null);

		allocImage1.setImageDrawable(getResources().getDrawable(R.drawable.character_blue_a, context.getTheme()));
		allocImage2.setImageDrawable(getResources().getDrawable(R.drawable.character_blue_b, context.getTheme()));
		allocImage3.setImageDrawable(getResources().getDrawable(R.drawable.character_blue_c, context.getTheme()));
		allocImage4.setImageDrawable(getResources().getDrawable(R.drawable.character_blue_d, context.getTheme()));
		allocImage5.setImageDrawable(getResources().getDrawable(R.drawable.character_blue_e, context.getTheme()));
		allocImage6.setImageDrawable(getResources().getDrawable(R.drawable.character_blue_f, context.getTheme()));
		allocImage7.setImageDrawable(getResources().getDrawable(R.drawable.character_blue_g, context.getTheme()));
		allocImage8.setImageDrawable(getResources().getDrawable(R.drawable.character_blue_h, context.getTheme()));
	}

	private void resetMcViews() {
		// Resets the option boxes to white, empty and unchecked, with Boolean false tags that the
		// casts in the checks rely on.
		this.checkAnswer1.setBackgroundColor(Color.WHITE);
		this.checkAnswer2.setBackgroundColor(Color.WHITE);
		this.checkAnswer3.setBackgroundColor(Color.WHITE);
		this.checkAnswer4.setBackgroundColor(Color.WHITE);
		this.checkAnswer5.setBackgroundColor(Color.WHITE);
		this.checkAnswer6.setBackgroundColor(Color.WHITE);
		this.checkAnswer7.setBackgroundColor(Color.WHITE);
		this.checkAnswer8.setBackgroundColor(Color.WHITE);

		this.checkAnswer1.setText("");
		this.checkAnswer2.setText("");
		this.checkAnswer3.setText("");
		this.checkAnswer4.setText("");
		this.checkAnswer5.setText("");
		this.checkAnswer6.setText("");
		this.checkAnswer7.setText("");
		this.checkAnswer8.setText("");

		this.checkAnswer1.setTag(false);
		this.checkAnswer2.setTag(false);
		this.checkAnswer3.setTag(false);
		this.checkAnswer4.setTag(false);
		this.checkAnswer5.setTag(false);
		this.checkAnswer6.setTag(false);
		this.checkAnswer7.setTag(false);
		this.checkAnswer8.setTag(false);
		
		this.checkAnswer1.setChecked(false);
		this.checkAnswer2.setChecked(false);
		this.checkAnswer3.setChecked(false);
		this.checkAnswer4.setChecked(false);
		this.checkAnswer5.setChecked(false);
		this.checkAnswer6.setChecked(false);
		this.checkAnswer7.setChecked(false);
		this.checkAnswer8.setChecked(false);
		
	}

	private void hideMcChecks() {
		// Hides the option layout and every box; setupMultipleChoice shows the ones it fills.
		this.mcLayout.setVisibility(GONE);
		checkAnswer1.setVisibility(GONE);
		checkAnswer2.setVisibility(GONE);
		checkAnswer3.setVisibility(GONE);
		checkAnswer4.setVisibility(GONE);
		checkAnswer5.setVisibility(GONE);
		checkAnswer6.setVisibility(GONE);
		checkAnswer7.setVisibility(GONE);
		checkAnswer8.setVisibility(GONE);
	}


	/**
	 * Spinner choices are read when grading and saving, so selection events need no handling.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}


	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	private void bindViews()
	{
		// Looks up all views and attaches this activity as click, touch and item listener. It sets
		// initial visibility and labels and configures both editors as read-only displays whose
		// load listeners start the lesson.
		this.orientationLabel = (TextView) findViewById(R.id.lesson_text_orientation);
		this.trueButton = (ImageButton) findViewById(R.id.lesson_cmdTrue);
		this.falseButton = (ImageButton) findViewById(R.id.lesson_cmdFalse);
		this.editButton = (Button) findViewById(R.id.lesson_cmdEdit);
		this.enterAnswerButton = (Button) findViewById(R.id.lesson_cmdEnterAnswer);
		this.pauseButton = (ImageButton) findViewById(R.id.lesson_cmdPause);
		this.continueButton = (ImageButton) findViewById(R.id.lesson_cmdContinue);
		this.plusButton = (ImageButton) findViewById(R.id.lesson_cmdPlus);
		this.minusButton = (ImageButton) findViewById(R.id.lesson_cmdMinus);
		this.flipButton = (ImageButton) findViewById(R.id.lesson_cmdFlipp);
		this.flipExamButton = (ImageButton) findViewById(R.id.lesson_cmdFlippExam);
		this.questionLayout = (LinearLayout) findViewById(R.id.lesson_layout_question);
		this.answerLayout = (LinearLayout) findViewById(R.id.lesson_layout_answer);
		this.buttonsLayout = (LinearLayout) findViewById(R.id.lesson_layout_buttons);
		this.slideshowButtonsLayout = (LinearLayout) findViewById(R.id.lesson_layout_buttons_slideshow);
		this.answerAllocLineLayout = (LinearLayout) findViewById(R.id.lesson_layout_line_answer_alloc);
		this.solutionLineLayout = (LinearLayout) findViewById(R.id.lesson_layout_line_solution);
		this.answerAllocNoLineLayout = (LinearLayout) findViewById(R.id.lesson_layout_line_answer_alloc_without_line);
		this.solutionNoLineLayout = (LinearLayout) findViewById(R.id.lesson_layout_line_solution_without_line);
		this.headerText = (TextView) findViewById(R.id.lesson_header_text);
		this.setTitle(getString(R.string.select_subject_lesson));
		// Before Honeycomb the header text view stands in for the action bar title.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.headerText.setVisibility(View.GONE);
		}
		this.cardsTodoLabel = (TextView) findViewById(R.id.lesson_lblNumCardsTodo);
		this.levelLabel = (TextView) findViewById(R.id.lesson_lblLevel);
		this.examTimeLabel = (TextView) findViewById(R.id.lesson_lblExamTime);

		this.questionEditor = (RichEditor) findViewById(R.id.lesson_txtQuestion);
		this.solutionEditor = (RichEditor) findViewById(R.id.lesson_txtSolution);
		this.mcLayout = (LinearLayout) findViewById(R.id.lesson_layout_mc);
		this.checkAnswer1 = (CheckBox) findViewById(R.id.chkAnswer1);
		this.checkAnswer2 = (CheckBox) findViewById(R.id.chkAnswer2);
		this.checkAnswer3 = (CheckBox) findViewById(R.id.chkAnswer3);
		this.checkAnswer4 = (CheckBox) findViewById(R.id.chkAnswer4);
		this.checkAnswer5 = (CheckBox) findViewById(R.id.chkAnswer5);
		this.checkAnswer6 = (CheckBox) findViewById(R.id.chkAnswer6);
		this.checkAnswer7 = (CheckBox) findViewById(R.id.chkAnswer7);
		this.checkAnswer8 = (CheckBox) findViewById(R.id.chkAnswer8);

		this.questionPicture = (ImageView) findViewById(R.id.lesson_question_showpicture);
		this.answerPicture = (ImageView) findViewById(R.id.lesson_answer_showpicture);
		this.questionAudioButton = (ImageView) findViewById(R.id.lesson_question_playaudio);
		this.answerAudioButton = (ImageView) findViewById(R.id.lesson_answer_playaudio);

		this.questionFlipButton = (ImageView) findViewById(R.id.lesson_question_flipcard);
		this.addInfoButton = (ImageView) findViewById(R.id.lesson_question_add_info);
		this.correctIndicator = (ImageView) findViewById(R.id.lesson_question_correct_indicator);

		this.editCardButton = (ImageView) findViewById(R.id.lesson_edit_card);

		this.questionMediaLayout = (LinearLayout) findViewById(R.id.lesson_layout_question_mi);
		this.answerMediaLayout   = (LinearLayout) findViewById(R.id.lesson_layout_answer_mi);
		this.cardFlipper = (ViewFlipper) findViewById(R.id.lesson_layout_switcher);

		this.scrollAll = (ScrollView) findViewById(R.id.lesson_scroll_all);
		this.solutionScroll = (ScrollView) findViewById(R.id.lesson_scroll_solution);

		this.favoriteCheck = (CheckBox) findViewById(R.id.lesson_question_favorite);

		this.examButtonsLayout = (LinearLayout) findViewById(R.id.lesson_layout_buttons_exam);
		this.prevButton = (Button) findViewById(R.id.lesson_cmdPrev);
		this.nextButton = (Button) findViewById(R.id.lesson_cmdNext);
		this.learningPrevButton = (ImageButton) findViewById(R.id.lesson_learning_cmdPrev);
		this.learningNextButton = (ImageButton) findViewById(R.id.lesson_learning_cmdNext);
		this.inputAnswerLayout = (LinearLayout) findViewById(R.id.lesson_layout_input_answer);
		this.answerInput = (TextView) findViewById(R.id.lesson_txtAnswerInput);
		this.allocLayout = (LinearLayout) findViewById(R.id.lesson_layout_alloc);
		this.allocImage1 = (ImageView) findViewById(R.id.lesson_img_alloc_1);
		this.allocImage2 = (ImageView) findViewById(R.id.lesson_img_alloc_2);
		this.allocImage3 = (ImageView) findViewById(R.id.lesson_img_alloc_3);
		this.allocImage4 = (ImageView) findViewById(R.id.lesson_img_alloc_4);
		this.allocImage5 = (ImageView) findViewById(R.id.lesson_img_alloc_5);
		this.allocImage6 = (ImageView) findViewById(R.id.lesson_img_alloc_6);
		this.allocImage7 = (ImageView) findViewById(R.id.lesson_img_alloc_7);
		this.allocImage8 = (ImageView) findViewById(R.id.lesson_img_alloc_8);
		this.allocSpinner1 = (Spinner) findViewById(R.id.lesson_cboAnswer1);
		this.allocSpinner2 = (Spinner) findViewById(R.id.lesson_cboAnswer2);
		this.allocSpinner3 = (Spinner) findViewById(R.id.lesson_cboAnswer3);
		this.allocSpinner4 = (Spinner) findViewById(R.id.lesson_cboAnswer4);
		this.allocSpinner5 = (Spinner) findViewById(R.id.lesson_cboAnswer5);
		this.allocSpinner6 = (Spinner) findViewById(R.id.lesson_cboAnswer6);
		this.allocSpinner7 = (Spinner) findViewById(R.id.lesson_cboAnswer7);
		this.allocSpinner8 = (Spinner) findViewById(R.id.lesson_cboAnswer8);

		this.trueButton.setOnClickListener(this);
		this.falseButton.setOnClickListener(this);
		this.editButton.setOnClickListener(this);
		this.enterAnswerButton.setOnClickListener(this);
		this.pauseButton.setOnClickListener(this);
		this.continueButton.setOnClickListener(this);
		this.plusButton.setOnClickListener(this);
		this.minusButton.setOnClickListener(this);
		this.flipButton.setOnClickListener(this);
		this.flipExamButton.setOnClickListener(this);
		this.solutionEditor.setOnClickListener(this);
		this.questionLayout.setOnClickListener(this);
		this.answerLayout.setOnClickListener(this);
		this.inputAnswerLayout.setOnClickListener(this);
		this.questionPicture.setOnClickListener(this);
		this.answerPicture.setOnClickListener(this);
		this.questionAudioButton.setOnClickListener(this);
		this.answerAudioButton.setOnClickListener(this);
		this.questionFlipButton.setOnClickListener(this);
		this.addInfoButton.setOnClickListener(this);
		questionEditor.setOnTouchListener(this);
		solutionEditor.setOnTouchListener(this);
		answerInput.setOnTouchListener(this);
		answerInput.setVisibility(View.VISIBLE);
		checkAnswer1.setOnTouchListener(this);
		checkAnswer2.setOnTouchListener(this);
		checkAnswer3.setOnTouchListener(this);
		checkAnswer4.setOnTouchListener(this);
		checkAnswer5.setOnTouchListener(this);
		checkAnswer6.setOnTouchListener(this);
		checkAnswer7.setOnTouchListener(this);
		checkAnswer8.setOnTouchListener(this);

		this.questionLayout.setOnTouchListener(this);
		this.answerLayout.setOnTouchListener(this);

		this.inputAnswerLayout.setOnTouchListener(this);
		this.mcLayout.setOnTouchListener(this);
		this.mcLayout.setVisibility(GONE);
		this.allocLayout.setOnTouchListener(this);
		this.allocLayout.setVisibility(GONE);
		this.questionMediaLayout.setVisibility(GONE);
		this.answerMediaLayout.setVisibility(GONE);
		this.cardFlipper.setOnTouchListener(this);
		this.scrollAll.setOnTouchListener(this);
		this.solutionScroll.setOnTouchListener(this);
		this.favoriteCheck.setOnClickListener(this);
		this.editCardButton.setOnClickListener(this);

		// Administration mode shows the previous and next bar from the start.
		if (this.fromAdministration){
			this.examButtonsLayout.setVisibility(VISIBLE);
		} else {
			this.examButtonsLayout.setVisibility(GONE);
		}
		this.prevButton.setOnClickListener(this);
		this.nextButton.setOnClickListener(this);
		this.learningPrevButton.setOnClickListener(this);
		this.learningNextButton.setOnClickListener(this);

		this.answerInput.setOnClickListener(this);

		this.allocSpinner1.setOnItemSelectedListener(this);
		this.allocSpinner2.setOnItemSelectedListener(this);
		this.allocSpinner3.setOnItemSelectedListener(this);
		this.allocSpinner4.setOnItemSelectedListener(this);
		this.allocSpinner5.setOnItemSelectedListener(this);
		this.allocSpinner6.setOnItemSelectedListener(this);
		this.allocSpinner7.setOnItemSelectedListener(this);
		this.allocSpinner8.setOnItemSelectedListener(this);


		this.allocImage1.setOnClickListener(this);
		this.allocImage2.setOnClickListener(this);
		this.allocImage3.setOnClickListener(this);
		this.allocImage4.setOnClickListener(this);
		this.allocImage5.setOnClickListener(this);
		this.allocImage6.setOnClickListener(this);
		this.allocImage7.setOnClickListener(this);
		this.allocImage8.setOnClickListener(this);

		cardsTodoLabel.setText(String.format(getString(R.string.lesson_msg_num_cards_colon),0));
		levelLabel.setText(String.format(getString(R.string.lesson_msg_num_level_colon),0));
		this.slideshowButtonsLayout.setVisibility(View.GONE);
		this.examTimeLabel.setVisibility(View.GONE);
		this.flipButton.setTag(false);
		this.answerInput.setVisibility(View.VISIBLE);


		// Both editors are display-only: input is off, height and font are fixed, and there is no
		// vertical scroll bar. The question placeholder shows until content arrives.
		this.questionEditor.setEditorHeight(150);
		this.questionEditor.setEditorFontSize(18);
		this.questionEditor.setEditorFontColor(Color.BLACK);
		this.questionEditor.setPadding(10, 10, 10, 10);
		this.questionEditor.setPlaceholder("Bitte etwas warten oder die Abfrage nochmal starten.");
		this.questionEditor.setInputEnabled(false);
		this.questionEditor.setVerticalScrollBarEnabled(false);

		this.solutionEditor.setEditorHeight(150);
		this.solutionEditor.setEditorFontSize(18);
		this.solutionEditor.setEditorFontColor(Color.BLACK);
		this.solutionEditor.setPadding(10, 10, 10, 10);
		this.solutionEditor.setInputEnabled(false);
		this.solutionEditor.setVerticalScrollBarEnabled(false);

		// the lesson starts once both editors have finished their initial load
		this.questionEditor.setOnInitialLoadListener(new RichEditor.InitialLoadListener(){
			@Override
			public void onInitialLoad(boolean isReady) {
				MemoStep6Lesson.this.questionLoaded = isReady;
				if (questionLoaded && solutionLoaded){
					initLesson();
				}
			}
		});

		this.solutionEditor.setOnInitialLoadListener(new RichEditor.InitialLoadListener(){
			@Override
			public void onInitialLoad(boolean isReady) {
				MemoStep6Lesson.this.solutionLoaded = isReady;
				if (questionLoaded && solutionLoaded){
					initLesson();
				}
			}
		});
	}

}
