/*
 * Lets the user manage the cards of one lesson, using a ViewFlipper that switches between a list
 * of subjects with their lessons and a detail panel listing the chosen lesson's cards. onResume
 * opens the database and builds SubjectAdapter on a worker thread, then posts it to the list
 * through the main-thread handler. A lesson click runs selectLessonOrGroup, which stores the group
 * and child positions, copies the lesson into the shared lessonSession and loads its cards on
 * another worker thread. Ticked cards, marked through the CardItem learned flag, feed the
 * activate, move-level and delete actions; each writes to the database and then calls
 * updateLessonCounts, which relies on those stored positions. Clicking a card saves the session
 * and launches the lesson screen through resultLauncher, and the flags handleSubActivityResult
 * sets decide how much the next onResume rebuilds.
 */
package de.tellalin.TellaLin_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import de.tellalin.tellalin_android.R;
import de.tellalin.TellaLin_android.data.CardItem;
import de.tellalin.TellaLin_android.data.CardListAdapter;
import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.exception.SessionException;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.Book;
import de.tellalin.TellaLin_android.model.Card;
import de.tellalin.TellaLin_android.model.CardContent;
import de.tellalin.TellaLin_android.model.Course;
import de.tellalin.TellaLin_android.model.LessonItem;
import de.tellalin.TellaLin_android.model.Subject;
import de.tellalin.TellaLin_android.settings.MemoStep6Settings2;
import de.tellalin.TellaLin_android.shop.MemoStep6Shop;
import de.tellalin.TellaLin_android.shop.RemoteConfigReader;
import de.tellalin.TellaLin_android.util.AppPrefs;
import de.tellalin.TellaLin_android.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class MemoStep6SelectLessonAdministration extends  MemoStep6Base implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, View.OnTouchListener, AdapterView.OnItemClickListener {
	
	/**
	 * Main-looper handler created in onCreate; the worker threads in selectLessonOrGroup and
	 * onResume post their view changes through it, since views may only be touched on the main
	 * thread.
	 */
	private Handler handler = null;
	/**
	 * Result of the last subject query made by SubjectAdapter; it is only read while that adapter
	 * is built.
	 */
	private TreeMap<String, Book> subjectMap = null;
	/**
	 * Lessons of the subject currently processed in the SubjectAdapter loop, replaced for each
	 * subject.
	 */
	private TreeMap<String, Course> lessonMap = null;
	/**
	 * Group and child position of the lesson whose cards are shown; both stay -1 until a lesson is
	 * picked, and updateLessonCounts does nothing while either is negative.
	 */
	private int groupPosition = -1;
	private int childPosition = -1;
	/**
	 * True from the start of a card load until its posted runnable finishes; select-all clicks are
	 * ignored meanwhile so they cannot tick a half-built list.
	 */
	private boolean busy = false;
	/**
	 * Set by handleSubActivityResult: 1 after settings, 2 after the lesson screen, 0 for other
	 * codes; when it is 1, onResume returns right after reopening the database.
	 */
	private int resultState = -1;
	/**
	 * Selection state stored in preferences. Here lastDate holds the lesson id, tag the lesson
	 * name, answer the subject name and lastResult the subject id, as written in
	 * selectLessonOrGroup.
	 */
	private SelectionSettings lessonSession = null;
	private DataAdapter cardDatabase = null;
	private String accountId = "-1";
	/**
	 * True after the lesson screen returns, so onResume refreshes counts and labels instead of
	 * rebuilding the subject list.
	 */
	private boolean returnedFromActivity = false;
	private boolean resultOk = false;
	/**
	 * Request code stored just before each launch; the ActivityResult callback passes it on,
	 * because the launcher itself gives back no request code.
	 */
	private int pendingRequest = -1;
	private float touchDownX = 0;
	private float touchDownY = 0;
	/**
	 * Horizontal travel of more than this many pixels between touch down and up counts as a swipe
	 * in onTouch.
	 */
	private int swipeDistance = 3;
	/**
	 * Vertical travel of more than this many pixels cancels the swipe, so a vertical drag does not
	 * flip panels.
	 */
	private int touchSlop = 60;
	private Context context;
	private CheckBox selectAllCheckBox;
	private ImageButton moveLevelButton;
	private ImageButton activateButton;
	private ImageButton deleteCardButton;
	private TextView subjectTextView;
	private TextView lessonTextView;
	private TextView searchTextView;
	private ExpandableListView expandableListView;
	private ExpandableListAdapter expandableAdapter;
	private ViewFlipper viewFlipper;
	private ListView cardListView;
	private ArrayAdapter<CardItem> cardAdapter = null;
	private String searchText;
	/**
	 * Reused buffer for search matches; cleared and refilled on each non-empty query.
	 */
	private List<CardItem> filteredCards = new ArrayList<CardItem>();
	/**
	 * Full card list of the current lesson, set by the loader thread; search filters from it and
	 * falls back to it when the query is empty.
	 */
	private List<CardItem> allCards = null;
	Handler mainHandler = new Handler(Looper.getMainLooper());
	private ActivityResultLauncher<Intent> resultLauncher;

	/**
	 * Writes the new level for the given cards, then mirrors it into the adapter. The level must
	 * lie between 0 and 6; any other value returns 0 without touching the database. Returns the
	 * count reported by updateCardLevels, or 0 when that call throws, in which case an error
	 * dialog is shown. cardIds and levels are parallel lists handed over as arrays.
	 */
	private int moveCardsToLevel(final List<String> cardIds, final List<Integer> levels, final int level) {
		int result = 0;

		if (level >= 0 && level <= 6) {
			try {
				try {
					result = cardDatabase.updateCardLevels(cardIds.toArray(new String[cardIds.size()]), levels.toArray(new Integer[levels.size()]), level);
				}
				catch (Exception e) {
					AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "", e);
					AlertDialog alert = new AlertDialog.Builder(context)
						.setTitle(getString(R.string.error_title_read_database))
						.setMessage(getString(R.string.error_message_read_database))
						.setPositiveButton(getString(R.string.back_menu_text), null)
						.create();
					alert.show();
					return result;
				}

				// The in-memory boxes change only when the counts could be refreshed, which also
				// needs stored lesson positions, so the list shows new levels only after a
				// successful refresh.
				if (updateLessonCounts()) {
					for (int j = 0; j < cardAdapter.getCount(); j++) {
						if (cardIds.contains(cardAdapter.getItem(j).getName())) {
							cardAdapter.getItem(j).setBox(level);
						}
					}
					// Setting the same adapter again makes the list redraw its rows with the new
					// boxes.
					cardListView.setAdapter(cardAdapter);
				}
			} catch (NumberFormatException e) {
				AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "", e);
				showMessage(context.getString(R.string.edit_errormsg_title), context.getString(R.string.lesson_msg_insert_nummber));
			}
		}
		return result;
	}

	/**
	 * Handles a click on a subject (childPosition -1) or on a lesson. For a subject it only checks
	 * for an expired subscription and returns false, so the list still expands or collapses the
	 * group. For a lesson it marks the row checked, returns false for an empty or expired lesson,
	 * and otherwise stores the positions, copies the lesson into lessonSession, starts loading its
	 * cards and returns true. override true keeps the panel where it is after loading;
	 * deleteSelectedCards and onResume pass it.
	 */
	private Boolean selectLessonOrGroup(int groupPosition, int childPosition, boolean override) {
		String message = "";
		long aboEndDate = -1;
		String sourceId = "";
		String subjectId = "";
		Boolean result = false;
		Subject subject;
		LessonItem lessonItem;
		String lessonName;

		if (childPosition < 0) {
			subject = ((Subject)expandableAdapter.getGroup(groupPosition));
			// The subject dialog appears only when the subject's own end date is positive and
			// past, it has lessons, and every lesson has a positive end date in the past; one
			// lesson still running suppresses it.
			if (subject.AboEndDate > 0) {
				if (subject.lessonItemList != null && subject.lessonItemList.size() > 0 && subject.AboEndDate < AppUtils.getCurrentTime()) {
						int epirations = 0;
						for (LessonItem item : subject.lessonItemList) {
							if (item.AboEndDate > 0 && item.AboEndDate < AppUtils.getCurrentTime()) {
								epirations++;
							}
						}
						if (epirations == subject.lessonItemList.size()) {
							aboEndDate = subject.AboEndDate;
							sourceId = subject.sourceId;
							message = "Das Abo '###' wurde gesperrt. Möchten Sie das Abo reaktivieren?";
							String toolName = subject.subjectName;
							// An end date of exactly 1 keeps the first message, which has no date
							// placeholder; any other value picks the message with %s, which
							// showRenewDialog fills with the formatted date.
							if (aboEndDate != 1)
								message = "Das Abo '###' ist am %s abgelaufen. Möchten Sie das Abo verlängern?";
							if (toolName.length() > 0)
								message = message.replace("###", toolName);
							else
								message = message.replace("'###'", "");
							// An empty lesson key is passed, so the shop lookup falls through to
							// the subject's source id.
							showRenewDialog("Abo abgelaufen", message, aboEndDate, "", sourceId);
						}
				}
			}
		}
		else if (groupPosition >= 0 && childPosition >= 0) {
			lessonItem = (LessonItem)expandableAdapter.getChild(groupPosition, childPosition);

			long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
			int aTempFlatPosition = expandableListView.getFlatListPosition(packedPosition);
			expandableListView.setItemChecked(aTempFlatPosition, true );

			// A lesson with an allCards count of 0 gets a toast and false; this check runs before
			// the expiry test, so an expired empty lesson shows no renew dialog.
			if (lessonItem.allCards == 0) {
				Toast.makeText(context, context.getString(R.string.edit_msg_no_cards_in_lesson), Toast.LENGTH_SHORT).show();
				return result;
			}
			// For an expired lesson the loop below counts how many lessons of its subject have
			// expired and notes whether all have.
			if (lessonItem != null && lessonItem.AboEndDate > 0 && lessonItem.AboEndDate < AppUtils.getCurrentTime()) {
				subject = ((Subject)expandableAdapter.getGroup(groupPosition));
				int epirations = 0;
				boolean allExpired = true;
				if (subject.lessonItemList != null && subject.lessonItemList.size() > 0) {
					for (LessonItem item : subject.lessonItemList) {
						if (item.AboEndDate > 0 && item.AboEndDate < AppUtils.getCurrentTime()) {
							epirations++;
						}
						else {
							allExpired = false;
						}
					}
				}
				aboEndDate = lessonItem.AboEndDate;
				sourceId = lessonItem.lessonSourceId;
				subjectId = subject.sourceId;
				lessonName = lessonItem.lessonName;
				message = "Das Abo '###' wurde gesperrt. Möchten Sie das Abo reaktivieren?";
				if (aboEndDate != 1)
					message = "Das Abo '###' ist am %s abgelaufen. Möchten Sie das Abo verlängern?";
				// When every lesson of the subject has expired and either more than one did or the
				// lesson name has the given prefix, the dialog speaks for the whole subject. Three
				// lessons all expired give epirations 3, so the subject's date, source id and name
				// are used; a subject with one expired lesson keeps the lesson's data unless the
				// prefix matches.
				if (allExpired && (lessonName.startsWith("Ausbildung der Ausbilder") || epirations > 1)) {
					aboEndDate = subject.AboEndDate;
					sourceId = subject.sourceId;
					lessonName = subject.subjectName;
				}
				if (lessonName.length() > 0)
					message = message.replace("###", lessonName);
				else
					message = message.replace("'###'", "");
				// The first key is the lesson source id, or the subject's after the switch above;
				// subjectId is the subject source id either way.
				showRenewDialog("Abo abgelaufen", message, aboEndDate, sourceId, subjectId);
				return result;
			}
			// Positions are stored only for a usable lesson, so later count refreshes and reloads
			// aim at the lesson on screen.
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;

            // These session fields are read later by onTouch, activateOrMoveSelected and
            // deleteSelectedCards, and are saved with the rest of the session.
            lessonSession.tag = lessonItem.lessonName;
            lessonSession.lastDate = lessonItem.lessonId;
            lessonSession.answer = lessonItem.subjectName;
            lessonSession.lastResult = lessonItem.subjectId;
            subjectTextView.setText(lessonSession.answer);
            lessonTextView.setText(lessonSession.tag);
            setTitle(lessonSession.tag);
            lessonSession.score = lessonItem.AllowedExamDuration;
            lessonSession.category = lessonItem.additionalLessonInfo;

            updateView();

            // Set before the thread starts and cleared only inside the posted runnables, on both
            // the success and the failure path.
            busy = true;
			Thread thread = new Thread() {
				public void run() {
					boolean error = true;

					try {
						// Runs off the main thread; allCards and cardAdapter are assigned here and
						// read on the main thread once the runnable below is posted.
						allCards = cardDatabase.getCardViewsForLesson(lessonSession.lastDate, 0, false, false, false, (byte)0, (byte)0, (byte)6, -1, false);
						if (allCards != null) {
							cardAdapter = new CardListAdapter((Activity) context, allCards);
						}
						error = false;
					}
					catch (Exception e) {
						AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "", e);
					}

					// On failure only the checkbox and the busy flag are reset; the list keeps
					// whatever adapter it had.
					if (error || cardAdapter == null) {
						handler.post(new Runnable() {
							public void run() {
								selectAllCheckBox.setChecked(false);
								busy = false;
							}
						});
						return;
					}
					handler.post(new Runnable() {
		        		public void run() {
		        			try {
								cardListView.setAdapter(cardAdapter);
								// Multiple-choice mode lets several card rows be ticked; blocking
								// descendant focus keeps row clicks going to onItemClick instead
								// of to child views.
								cardListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
								cardListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
								// The panel moves to the detail view only for a normal click while
								// the flipper is shown; with override, or with the flipper hidden,
								// it stays put.
								if (viewFlipper.getVisibility() != View.GONE && !override)
									showPanel(true, true);
								refreshLayout();
								selectAllCheckBox.setChecked(false);
								busy = false;
							}
							catch (Exception e) {
		        				AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "", e);
		        			}
		        		}
					});
				};
			};
			thread.start();
			result = true;
		}
		else {
			// A negative group with a non-negative child returns true without doing anything.
			result = true;
		}
		return result;
	}

	/**
	 * One-button alert; the OK listener only closes it.
	 */
	private void showMessage(String title, String message) {
		AlertDialog alert = new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int which) {
				 }
			})
		.create();
		alert.show();
	}	

	/**
	 * "Yes" opens the shop with lessonId as the first key and subjectId as the fallback key.
	 * The date is left out when the message has no %s.
	 */
	private void showRenewDialog(String title, String message, long endDate, String lessonId, String subjectId) {

		String msg = message.replace("%s", AppUtils.formatDate(endDate));
		DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openShop(lessonId, subjectId);
			}
		};
		DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		AlertDialog alert = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton(R.string.button_yes, listener1)
		.setNegativeButton(R.string.button_no, listener2)
		.create();
		alert.show();
	}

	/**
	 * Collects the ticked cards and either activates or moves them. A lesson must be set in
	 * lessonSession, otherwise a prompt is shown. Activating keeps only ticked cards in box 0 and
	 * moves them to level 1, showing the count in a toast. Moving asks for a level and passes the
	 * chosen list index straight on as the level, so entry n of the level array stands for level
	 * n.
	 */
	private void activateOrMoveSelected(boolean activate) {

		if (lessonSession.lastDate.length() < 1 || lessonSession.tag.length() < 1) {
			showMessage(context.getString(R.string.lesson_selection_msg_title), context.getString(R.string.lesson_msg_please_select_lesson));
			return;
		}
		List<String> cardIds = new ArrayList<String>();
		List<Integer> levels = new ArrayList<Integer>();
		for (int i = 0; i < cardAdapter.getCount(); i++) {
			if (cardAdapter.getItem(i).isLearned()) {
				CardItem item = cardAdapter.getItem(i);
				if (activate) {
					if (item.getBox() != 0)
						continue;
					cardIds.add(cardAdapter.getItem(i).getName());
					// levels carries each card's current box next to its id; for activation this
					// is always 0.
					levels.add(0);
				}
				else {
					cardIds.add(item.getName());
					levels.add(cardAdapter.getItem(i).getBox());
				}
			}
		}
		if (cardIds.size() > 0) {
			if (activate) {
				int result = moveCardsToLevel(cardIds, levels, 1);
				// Only a positive count shows a toast; a failed write already showed its own
				// dialog inside moveCardsToLevel.
				if (result > 0)
					Toast.makeText(this, String.format(getString(R.string.admin_card_activation_successful), result), Toast.LENGTH_SHORT).show();
			}
			else {
				new AlertDialog.Builder(this)
						.setTitle(R.string.administration_move_level_title)
						.setItems(R.array.admin_level, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Runs after the method has returned, using the captured lists;
								// picking the third entry passes level 2.
								moveCardsToLevel(cardIds, levels, which);
							}
						})
						.show();
				}
			}
	}

	/**
	 * Flips between the lesson list and the detail panel. Does nothing when the flipper is not
	 * visible or already shows the target panel, so repeated calls cannot step past it. animated
	 * false clears both animations so the switch is instant.
	 */
	private void showPanel(boolean forward, boolean animated) {

		if (viewFlipper.getVisibility() != View.VISIBLE)
			return;
		if (forward) {
			if (viewFlipper.getCurrentView().getId() == R.id.admin_select_lesson_detail)
				return;
			if (animated) {
				viewFlipper.setInAnimation(AnimationPresets.slideInFromRight());
				viewFlipper.setOutAnimation(AnimationPresets.slideOutToLeft());
			}
			else {
				viewFlipper.setInAnimation(null);
				viewFlipper.setOutAnimation(null);
			}
			viewFlipper.showNext();
		}
		else {
			if (viewFlipper.getCurrentView().getId() == R.id.admin_select_lesson_list)
				return;
			if (animated) {
				viewFlipper.setInAnimation(AnimationPresets.slideInFromLeft());
				viewFlipper.setOutAnimation(AnimationPresets.slideOutToRight());
			}
			else {
				viewFlipper.setInAnimation(null);
				viewFlipper.setOutAnimation(null);
			}
			viewFlipper.showPrevious();
		}
	}

	/**
	 * One-button dialog used when the settings screen cannot be opened.
	 */
	private void showInfoDialog(String title, String message) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		AlertDialog alert = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setNeutralButton(R.string.button_ok, listener)
		.create();
		alert.show();
	}
	
	/**
	 * Reads the shop path off the main thread, trying primaryKey and, when that yields an empty
	 * string, fallbackKey, then starts the shop screen on the UI thread with the path appended to
	 * a fixed catalog address. Keys and context are copied into the runnable in its initializer.
	 */
	private void openShop(final String primaryKey, final String fallbackKey) {
		Thread thread = new Thread(new Runnable() {
			private Context context = null;
			private String firstKey = "";
			private String secondKey = "";
			private String shopPath = "";

			{
				context = MemoStep6SelectLessonAdministration.this;
				firstKey = primaryKey;
				secondKey = fallbackKey;
			}

			@Override
			public void run() {
				shopPath = RemoteConfigReader.loadValue(firstKey, context);
				// If both keys yield empty strings, the shop opens at the bare catalog address.
				if (shopPath.length() == 0)
					shopPath = RemoteConfigReader.loadValue(secondKey, context);
				runOnUiThread(new Runnable() {

					public void run() {
						try {
							Intent intent = new Intent();
							intent.setClass(context, MemoStep6Shop.class);
							intent.putExtra("contentFile", "https://www.learnstore.example/catalog" + shopPath);
							intent.putExtra("title", context.getString(R.string.shop_title));
							// A failure to start the shop is only logged; the user sees nothing.
							startActivity(intent);
						}
						catch (Exception e) {
							AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "", e);
						}
					}
				});
			}
		});
		thread.start();
	}

	private void exitScreen() {
		finish();
	}

	/**
	 * Deletes all ticked cards of the selected lesson through softDeleteCards after a yes/no
	 * prompt; a lesson must be set in lessonSession. Only a return of 1 counts as success; any
	 * other value or an exception shows the error dialog.
	 */
	private void deleteSelectedCards() {
		try {
			if (lessonSession.lastDate.length() < 1 || lessonSession.tag.length() < 1) {
				showMessage(context.getString(R.string.lesson_selection_msg_title), context.getString(R.string.lesson_msg_please_select_lesson));
				return;
			}
			List<String> cardIds = new ArrayList<String>();
			for (int i = 0; i < cardAdapter.getCount(); i++) {
				if (cardAdapter.getItem(i).isLearned())
					cardIds.add(cardAdapter.getItem(i).getName());
			}
			if (cardIds.size() > 0) {
				new AlertDialog.Builder(this)
					.setTitle(context.getString(R.string.administration_delete_card_title))
					.setMessage(context.getString(R.string.administration_delete_card))
					.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
						 public void onClick(		DialogInterface dialog, int which) {
							boolean error = true;
							try {
								int result = cardDatabase.softDeleteCards(cardIds.toArray(new String[cardIds.size()]));
								if (1 == result) {
									error = false;
								}
							}
							catch (Exception e) {
								AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "", e);
							}
							if (error) {
								showMessage(context.getString(R.string.edit_errormsg_title), context.getString(R.string.edit_msg_error_delete_card));
							}

							// Runs even after a failed delete, so counts and list follow whatever
							// the database now holds.
							boolean result = updateLessonCounts();
							if (result) {
								cardListView.setAdapter(cardAdapter);
								// Reloading replaces cardAdapter with a fresh list from the
								// database, and override keeps the detail panel in place.
								selectLessonOrGroup(groupPosition, childPosition, true);
							}
						 }
					})
					.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { }
					})
					.show();
				}
		} catch (Exception e) {
			AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "", e);
			showMessage(context.getString(R.string.edit_errormsg_title), context.getString(R.string.edit_msg_error_delete_card));
		}
	}

	private void refreshLayout() {
	}

	private void updateView() {
		refreshLayout();
	}

	/**
	 * Rebuilds lessonSession from preferences, or starts a blank one when none is saved. The
	 * account id from AppPrefs goes into the question field, and three boolean preferences become
	 * stateC and stateD (1 or 0) and flagged. Called from onCreate and again on each full
	 * onResume, so the latest saved values replace the in-memory session.
	 */
	private void restoreSession() {
		SharedPreferences savedValues = AppUtils.getPreferences(this);
		lessonSession = GlobalData.loadSelection(savedValues);
		if (lessonSession == null)
			lessonSession = new SelectionSettings();
		
		AppPrefs appPrefs = AppPrefs.getInstance(context);
		accountId = appPrefs.getUid();
		lessonSession.question = accountId;
		
		boolean publisherApp = savedValues.getBoolean("PublisherApp", false);
		boolean noSwappedCards = savedValues.getBoolean("NoSwappedCards", false);
		boolean localStorage = savedValues.getBoolean("LocalStorage", false);
		lessonSession.stateC = (byte)(publisherApp? 1: 0);
		lessonSession.stateD = (byte)(noSwappedCards? 1: 0);
		lessonSession.flagged = localStorage;
	}
	
	/**
	 * Recounts all, due and stock cards for the stored lesson and its subject, writes them into
	 * the item text and resets the adapter so the list redraws. Returns false without changes when
	 * no adapter exists or either stored position is negative; database errors are logged and also
	 * return false. The group is expanded and the child selected again because a fresh setAdapter
	 * loses the expanded state.
	 */
	private boolean updateLessonCounts() {
		boolean result = false;
		if (expandableAdapter != null && groupPosition > -1 && childPosition > -1) {
			LessonItem lessonItem = (LessonItem)expandableAdapter.getChild(groupPosition, childPosition);
			Subject subject = ((Subject)expandableAdapter.getGroup(groupPosition));
			try {
				int lessonAllCards = cardDatabase.countCardsFiltered(lessonItem.lessonId, 0, false, false, false, false);
				int lessonDueCards = cardDatabase.countLearnableCards(lessonItem.lessonId, 0, false);
				int lessonStockCards = cardDatabase.countCardsInLesson(lessonItem.lessonId, 0, false, false, false, (byte) 0, (byte) 1, (byte) 0, false, false);
				lessonItem.lessonInfo = String.format(context.getString(R.string.select_subject_lesson_info_all) + " %d, "
						+ context.getString(R.string.select_subject_lesson_info_stock) + "%d", lessonAllCards, lessonStockCards);
				lessonItem.lessonLine3 = String.format(context.getString(R.string.select_subject_lesson_info_duedate) + " %d", lessonDueCards);

				int subjectAllCards = cardDatabase.countCardsInRange(subject.id, 0, false, false);
				int subjectDueCards = cardDatabase.countDueCards(subject.id, 0);
				int subjectStockCards = cardDatabase.countCardsInSubject(subject.id, 0, false, false, false, (byte)0, (byte)1, (byte)0);
				subject.subjectInfo = String.format(context.getString(R.string.select_subject_lesson_info_all) + " %d, "
						+ context.getString(R.string.select_subject_lesson_info_stock) + " %d", subjectAllCards, subjectStockCards);
				subject.subjectLine2 = String.format(context.getString(R.string.select_subject_lesson_info_duedate) + " %d", subjectDueCards);
				
				expandableListView.setAdapter(expandableAdapter);
				expandableListView.expandGroup(groupPosition);
				expandableListView.setSelectedChild(groupPosition, childPosition, true);
				result = true;
			} catch (SQLException e) {
				AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "", e);
			} catch (Exception e) {
				AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "", e);
			}
		}
		return result;
	}

	/**
	 * Stores the subject and lesson positions from lastInterval and reviewCount plus the whole
	 * selection; commit writes synchronously, so the values are stored before the next screen
	 * starts.
	 */
	private void saveSession() {
		SharedPreferences savedValues = AppUtils.getPreferences(this);
		SharedPreferences.Editor editor = savedValues.edit();
		editor.putInt("SelSubjectPos", lessonSession.lastInterval);
		editor.putInt("SelLessonPos", lessonSession.reviewCount);
		GlobalData.saveSelection(editor, lessonSession);
		editor.commit();
	}

	/**
	 * Called from the result callback with the code saved in pendingRequest. resultState and
	 * returnedFromActivity are reset first and then set per code for onResume. For an OK lesson
	 * result with a valid position, a flagged card is read again: if the extra reports a deletion
	 * and the database shows a delete date, its row is removed; otherwise its front and back text
	 * are refreshed from the stored content.
	 */
	public void handleSubActivityResult(int requestCode, int resultCode, Intent data) {

		returnedFromActivity = false;
		resultState = 0;
		switch (requestCode) {
		case 1: // settings
			resultState = 1;
			break;

		case 2: // lesson
			resultState = 2;
		    returnedFromActivity = true;
			if (resultCode == RESULT_OK) {
				resultOk = true;
				try {
					int selectedItemPosition = data.getIntExtra("selectedItemPosition", -1);
					if (selectedItemPosition >= 0) {
						// Only flagged cards are read again; other rows stay as they are.
						if (cardAdapter.getItem(selectedItemPosition).isFlagged()) {
							String cardId = cardAdapter.getItem(selectedItemPosition).getName();
							// onPause dropped the database reference, so it is fetched again here.
							cardDatabase = DataAdapter.getInstance(this);
							Card card = cardDatabase.getCard(cardId, true);
							boolean deleted = data.getBooleanExtra("deleted", false);
							if (deleted) {
								if (card.DeleteDate > 0) {
									cardAdapter.remove(cardAdapter.getItem(selectedItemPosition));
								}
							}
							else {
								cardAdapter.getItem(selectedItemPosition).setFront(CardContent.htmlListToText(CardContent.decodeAlternate(card.Content.Question)));
								cardAdapter.getItem(selectedItemPosition).setBack(CardContent.htmlListToText(CardContent.decodeAlternate(card.Content.Answer)));
								cardListView.setAdapter(cardAdapter);
							}
						}
					}
				} catch (Exception e) {
					AppLogger.logError("MS6SelectLessonAdmin", e);
				}
			}
			break;
		}
	}
	
	/**
	 * Routes the four controls. Select-all copies the checkbox state into every card's learned
	 * flag, which the other actions read as the selection; it does nothing while cards load or
	 * when there is no card list.
	 */
	public void onClick(View view) {
		if (view.getId() == R.id.admin_cmdActivate)
			activateOrMoveSelected(true);
		else if (view.getId() == R.id.admin_chkSelectAll) {
			if (cardAdapter == null || cardAdapter.getCount() == 0 || busy) {
		        return;
			}
			for (int i = 0; i < cardAdapter.getCount(); i++) {
				cardAdapter.getItem(i).setLearned(selectAllCheckBox.isChecked());
			}
			cardListView.setAdapter(cardAdapter);
		}
		else if (view.getId() == R.id.admin_cmdMoveLevel) {
			activateOrMoveSelected(false);
		}
		else if (view.getId() == R.id.admin_cmdDeleteCard) {
			deleteSelectedCards();
		}
	}

	/**
	 * Inflates the layout, wires the toolbar, result launcher, views and listeners, and restores
	 * the session; opening the database and building the subject list are left to onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_lesson_administration);
		
		context = this;

		if (android.os.Build.VERSION.SDK_INT >= 11) {
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_child);
			this.setSupportActionBar(toolbar);
			// Navigation on the detail panel returns to the list and clears select-all; on the
			// list it closes the screen.
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override 
				public void onClick(View v) { 
					if (viewFlipper.getVisibility() == View.VISIBLE && viewFlipper.getCurrentView().getId() == R.id.admin_select_lesson_detail) {
						showPanel(false, true);
						selectAllCheckBox.setChecked(false);
					}
					else
						exitScreen();
				} 
			});

			ActionBar actionBar = this.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
			}
		}
		// Registration happens here because the result API needs it before the activity is
		// started; the callback forwards pendingRequest as the request code.
		resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(ActivityResult result) {
				handleSubActivityResult(pendingRequest, result.getResultCode(), result.getData());
			}
		});

		restoreSession();
		MemoStep6Settings2.setSettingsChanged(false);

		selectAllCheckBox = (CheckBox)findViewById(R.id.admin_chkSelectAll);
		moveLevelButton = (ImageButton)findViewById(R.id.admin_cmdMoveLevel);
		activateButton = (ImageButton)findViewById(R.id.admin_cmdActivate);
		deleteCardButton = (ImageButton)findViewById(R.id.admin_cmdDeleteCard);
		viewFlipper = (ViewFlipper)findViewById(R.id.admin_lesson_layout_switcher);
		subjectTextView = (TextView)findViewById(R.id.admin_detail_txtSubject);
		lessonTextView = (TextView)findViewById(R.id.admin_detail_txtLesson);
		searchTextView = (TextView)findViewById(R.id.admin_txtSearch);
		cardListView = (ListView)findViewById(R.id.listview_card);

		setTitle(getString(R.string.select_subject_lesson));

		// On these versions the subject label in the list and the detail layout are hidden.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			findViewById(R.id.admin_layout_lesson_list_txtSubject).setVisibility(View.GONE);
			findViewById(R.id.admin_layout_lesson_detail).setVisibility(View.GONE);
		}
		
		selectAllCheckBox.setOnClickListener(this);
		moveLevelButton.setOnClickListener(this);
		activateButton.setOnClickListener(this);
		deleteCardButton.setOnClickListener(this);
		viewFlipper.setOnTouchListener(this);
		cardListView.setOnItemClickListener(this);
		cardListView.setOnItemSelectedListener(this);
		byte noSwappedCards = 0;
		byte publisherApp = 0;
		if (lessonSession != null) {
			noSwappedCards = lessonSession.stateD;
			publisherApp = lessonSession.stateC;
		}

		handler = new Handler(Looper.getMainLooper());
		Handler handler = new Handler(Looper.getMainLooper());

		try {
			expandableListView = (ExpandableListView) findViewById(R.id.admin_expandable_list);
			expandableListView.setGroupIndicator(null);
			// Marks the group row checked and stores its position, then lets selectLessonOrGroup
			// decide; its false return leaves expanding and collapsing to the list.
			expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					boolean result = false;
					if (groupPosition >= 0) {
						Subject subject = ((Subject)expandableAdapter.getGroup(groupPosition));
						long packedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
						int aTempFlatPosition = parent.getFlatListPosition(packedPosition);
						parent.setItemChecked(aTempFlatPosition, true);
						MemoStep6SelectLessonAdministration.this.groupPosition = groupPosition;
						result = selectLessonOrGroup(groupPosition, -1, false);
					}
					return result;
				}
			});
			expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long l) {
					boolean result = selectLessonOrGroup(groupPosition, childPosition, false);
					return result;
				}
			});
			// Filtering works only while the search field has focus and cards are loaded, matching
			// the lowercased query against the lowercased front and back of each card in allCards;
			// a query such as "haus" keeps every card containing it, and clearing the field shows
			// the full list again. Ticks live on the shared CardItem objects, so they survive the
			// new adapter.
			searchTextView.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					if (searchTextView.hasFocus() && allCards != null) {
						String searchText = s.toString().toLowerCase();
						if (searchText.length() > 0) {
							filteredCards.clear();
							for (CardItem item : allCards) {
								if (item.getFrontLower().contains(searchText) || item.getBackLower().contains(searchText))
									filteredCards.add(item);
							}
							cardAdapter = new CardListAdapter((Activity) context, filteredCards);
						}
						else
							cardAdapter = new CardListAdapter((Activity) context, allCards);
						cardListView.setAdapter(cardAdapter);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Keeps the text from before the edit in the searchText field; the filter
					// itself uses the new text.
					searchText = s.toString().toLowerCase();
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
			
			refreshLayout();

		} catch (Exception e) {
			AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "onCreate", e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.select_lesson_menu, menu);
		return true;
	}
	
	/**
	 * Overwrites the session's lesson and subject fields with -2, empty strings and -1 and saves
	 * them, so the stored selection no longer names the lesson picked here.
	 */
	@Override
	public void onDestroy() {

		busy = false;
		if (lessonSession != null) {
			lessonSession.lastDate = "-2";
			lessonSession.lastResult = "-2";
			lessonSession.answer = "";
			lessonSession.tag = "";
			lessonSession.category = "";
			lessonSession.lastInterval = -1;
			lessonSession.reviewCount = -1;

			saveSession();
		}
		if (cardDatabase != null) {
			cardDatabase = null;
		}
		super.onDestroy();
	}

	/**
	 * Opens the lesson screen. The names of all ticked cards are joined with ';' and the trailing
	 * separator cut; if the result is shorter than 32 characters, the clicked card's name is used
	 * instead. Ticks on "c1" and "c2" give "c1;c2", length 5, so only the clicked card goes into
	 * lastReviewTime. Playback options are fixed and saved, and the clicked position travels as an
	 * extra so handleSubActivityResult can find the row again.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		String cardIds = "";
		for (int i = 0; i < cardAdapter.getCount(); i++) {
			if (cardAdapter.getItem(i).isLearned()) {
				cardIds += cardAdapter.getItem(i).getName() + ";";
			}
		}
		if (cardIds.length() > 0 && cardIds.endsWith(";"))
			cardIds = cardIds.substring(0, cardIds.length() - 1);
		lessonSession.lastReviewTime = cardIds.length() < 32 ? cardAdapter.getItem(position).getName() : cardIds;

		if (lessonSession.lastReviewTime != "-1") {
			lessonSession.shuffled = false;
			lessonSession.stateA = (byte) 0;
			lessonSession.repeatCount = 1;
			lessonSession.reversed = true;
			lessonSession.flagA = false;
			lessonSession.mode = 0;
			lessonSession.flagB = false;

			saveSession();

			resultOk = false;
			Intent intent = new Intent();
			intent.setClass(MemoStep6SelectLessonAdministration.this, MemoStep6Lesson.class);
			intent.putExtra("fromAdministration", true);
			intent.putExtra("selectedItemPosition", position);
			try {			
				// Set before launch so the callback routes the result to case 2.
				pendingRequest = 2;
				resultLauncher.launch(intent);
			} catch (Exception e) {
				AppLogger.logError("MS6SelectLessonAdmin", e);
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { }

	/**
	 * A first back press on the detail panel returns to the list and is consumed; repeats and
	 * other keys go to the default handling, which closes the screen from the list.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (viewFlipper.getVisibility() == View.VISIBLE && viewFlipper.getCurrentView().getId() == R.id.admin_select_lesson_detail) {
				showPanel(false, true);
				result = true;
			}
		}
		if (!result)
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) { }
	
	/**
	 * Settings opens with request code 1, so on return onResume stops after reopening the
	 * database. Home on the detail panel goes back to the list and returns true; on the list it
	 * finishes the screen. Every other path returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent in = new Intent();
		EditText et = new EditText(this);

		int maxLengthOfEditText = 32;
		et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLengthOfEditText)});

		if (item.getItemId() == R.id.mnu_activate_cards) {
		}
		else if (item.getItemId() == R.id.mnusettings) {
			try {
				in = new Intent(this, MemoStep6Settings2.class);
				MemoStep6Settings2.setSettingsChanged(false);
				pendingRequest = 1;
				resultLauncher.launch(in);
			} catch (Exception e) {
				AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "", e);
				showInfoDialog(getString(R.string.edit_errormsg_title), getString(R.string.lesson_msg_error_editing_settings));
			}
		}
		else if (item.getItemId() == android.R.id.home) {
			if (viewFlipper.getVisibility() == View.VISIBLE && viewFlipper.getCurrentView().getId() == R.id.admin_select_lesson_detail) {
				showPanel(false, true);
				selectAllCheckBox.setChecked(false);
				return true;
			}
			else
					finish();
		}
		
		return false;
	}
	
	/**
	 * Saves the session and drops the database reference, which onResume fetches again; each step
	 * has its own try, so a failed save still releases the reference.
	 */
	@Override
	protected void onPause() {

		try {
			saveSession();
		} catch (Exception e) {
			AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "", e);
		}
		try {
			if (cardDatabase != null) {
				cardDatabase = null;
			}
		} catch (Exception e) {
			AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "", e);
		}

		super.onPause();
	}

	/**
	 * Hides the options menu while the flipper shows the list panel.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (viewFlipper.getVisibility() == View.VISIBLE && viewFlipper.getCurrentView().getId() == R.id.admin_select_lesson_list)
			return false;
		else
			return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reopens the database and, when that fails, shows an error and finishes. After settings it
	 * stops there. Otherwise it reloads the session and finishes if the account id is empty. After
	 * the lesson screen it only refreshes labels and counts; if the counts fail, it falls through
	 * to a full rebuild, which probes the database and then builds SubjectAdapter on a worker
	 * thread.
	 */
	@Override
	public void onResume() {
		super.onResume();

		try {
			if (cardDatabase != null) {
				cardDatabase = null;
			}
			cardDatabase = DataAdapter.getInstance(this);
		} catch (Exception e) {
			AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "", e);
			AlertDialog alert = new AlertDialog.Builder(context)
				.setTitle(getString(R.string.error_title_open_database))
				.setMessage(getString(R.string.error_message_open_database) + " " + e.toString())
				.setPositiveButton(getString(R.string.back_menu_text), null)
				.create();
			alert.show();
			finish();
			return;
		}

		if (resultState == 1)
			return;

		restoreSession();
		if (accountId.length() < 1) {
			AlertDialog alert = new AlertDialog.Builder(context)
				.setTitle(getString(R.string.error_title_open_database))
				.setMessage(getString(R.string.error_message_open_database))
				.setPositiveButton(getString(R.string.back_menu_text), null)
				.create();
			alert.show();
			finish();
			return;
		}
		if (returnedFromActivity) {
            subjectTextView.setText(lessonSession.answer);
            lessonTextView.setText(lessonSession.tag);
            setTitle(lessonSession.tag);
			if (updateLessonCounts()) {
				updateView();
				refreshLayout();
				// An OK lesson result while no card adapter exists reloads the stored lesson
				// without moving the panel.
				if (resultOk && cardAdapter == null) {
					selectLessonOrGroup(groupPosition, childPosition, true);
				}
				return;
			}
		}

		try {
			// Only a throw matters here; the returned count is discarded and a failure closes the
			// screen.
			cardDatabase.countLicensedCards(accountId);
		} catch (Exception e1) {
			AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "", e1);
			finish();
			return;
		}
				
		Thread thread = new Thread() {
			public void run() {
				
				boolean error = true;

				try {
					// A SessionException means the account has no subjects: error stays true, the
					// list keeps its old adapter and nothing is shown.
					expandableAdapter = new SubjectAdapter();
					error = false;
				} catch (SessionException e) {
				} catch (Exception e) {
					AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "", e);
				}

				if (!error) {
					handler.post(new Runnable() {
		        		public void run() {
		        			try {
								expandableListView.setAdapter(expandableAdapter);
								if (expandableAdapter.getGroupCount() > 0) {
									expandableListView.expandGroup(0);
									if (expandableAdapter.getChildrenCount(0) > 0 && expandableAdapter.isChildSelectable(0, 0)) {
										// The first lesson of the first group is selected
										// automatically only when the flipper is hidden; with the
										// flipper visible the user picks one.
										if (viewFlipper.getVisibility() == View.GONE)
											selectLessonOrGroup(0, 0, false );
										}
								}
								refreshLayout();
							} catch (Exception e) {
		        				AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "", e);
		        			}
		        		}
					});
				}
			};
		};
		thread.start();
	}
	
	/**
	 * Detects horizontal swipes on the flipper. ACTION_DOWN (0) records the start; on ACTION_UP
	 * (1) a vertical change beyond touchSlop is ignored, otherwise leftward travel past
	 * swipeDistance shows the detail panel when a lesson and subject are set, and rightward travel
	 * shows the list. Down at (200, 100) and up at (150, 120) give dy 20, within 60, and dx 50
	 * leftward, so forward. Returns false so the flipper still receives the events.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		if (viewFlipper.getVisibility() == View.VISIBLE) {
			if (event.getAction() == 0) {
				touchDownX = event.getX();
				touchDownY = event.getY();
			}
			else if (event.getAction() == 1) {
				float upX = event.getX();
				float upY = event.getY();
				if ((touchDownY + touchSlop < upY) || (touchDownY - touchSlop > upY))
					;
				else {
					if (touchDownX - swipeDistance > upX) {
						if (lessonSession.lastResult.length() > 0 &&
							lessonSession.lastDate.length() > 0) {
							showPanel(true, true);
						}
					}
					if (touchDownX + swipeDistance < upX) {
						showPanel(false, true);
					}
				}
			}
		}
		return false;
	}


	/**
	 * Holds all subjects of the account and their lessons, built once in the constructor from the
	 * database and exposed as arrays indexed by group and child position. onResume builds it on a
	 * worker thread, and the constructor runs count queries for every subject and lesson.
	 */
	public class SubjectAdapter extends BaseExpandableListAdapter {
		private Subject[] groups;
		private LessonItem[][] lessons;

		/**
		 * Throws SessionException when the account has no subjects, and a plain Exception when the
		 * subject query or the array building fails. Subjects and lessons with empty names are
		 * skipped, and the rest get consecutive index values in map order: books "A", "" and "B"
		 * give A index 0, B index 1 and two groups. A failed count query leaves that item's info
		 * text unset but keeps the item.
		 */
		public SubjectAdapter() throws Exception {

			List<Subject> tempGroups = new ArrayList<Subject> ();

			try {
				subjectMap = cardDatabase.getSubjectsByTitle(accountId);
			} catch (Exception e) {
				throw new Exception(e);
			}
			if (subjectMap.isEmpty()) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() { }
				});
				throw new SessionException();
			}

			int groupIndex = -1;
			try {
				Iterator<Book> subjectIterator = subjectMap.values().iterator();
				while (subjectIterator.hasNext()) {
					Book book = subjectIterator.next();
					if (book.getName().length() == 0)
	                    continue;
					Subject subject = new Subject();
					try {
						int allCards = cardDatabase.countCardsInRange(book.uId, 0, false, false);
						int dueCards = cardDatabase.countDueCards(book.uId, 0);
						int stockCards = cardDatabase.countCardsInSubject(book.uId, 0, false, false, false, (byte)0, (byte)1, (byte)0);
						subject.subjectInfo = String.format(context.getString(R.string.select_subject_lesson_info_all) + " %d, "
								+ context.getString(R.string.select_subject_lesson_info_stock) + " %d", allCards, stockCards);
						subject.subjectLine2 = String.format(context.getString(R.string.select_subject_lesson_info_duedate) + " %d", dueCards);
					} catch (SQLException e) {
						AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "", e);
					}

					groupIndex++;
					subject.index = groupIndex;
					subject.subjectName = book.getName();
					subject.id = book.uId;
					subject.sourceId = book.SourceId;
					subject.AboEndDate = book.AboEndDate;
						subject.lessonItemList = new ArrayList<LessonItem>();
						try {
							lessonMap = cardDatabase.getLessonsByParent(subject.id);
							if (!lessonMap.isEmpty()) {
								Iterator<Course> lessonIterator = lessonMap.values().iterator();
								int index = -1;
								while (lessonIterator.hasNext()) {
									Course lessonCourse = lessonIterator.next();
									if (lessonCourse.getName().length() == 0)
					                    continue;
	
									LessonItem lessonItem = new LessonItem();
									try {
										int allCards = cardDatabase.countCardsFiltered(lessonCourse.uId, 0, false, false, false, false);
										int dueCards = cardDatabase.countLearnableCards(lessonCourse.uId, 0, false);
										int stockCards = cardDatabase.countCardsInLesson(lessonCourse.uId, 0, false, false, false, (byte)0, (byte)0, (byte)0, true, false);
										lessonItem.allCards = allCards;
										lessonItem.lessonInfo = String.format(context.getString(R.string.select_subject_lesson_info_all) + " %d, "
												+ context.getString(R.string.select_subject_lesson_info_stock) + "%d", allCards, stockCards);
										lessonItem.lessonLine3 = String.format(context.getString(R.string.select_subject_lesson_info_duedate) + " %d", dueCards);
									} catch (SQLException e) {
										AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "", e);
									}
	
					                // Set even when counting failed, so the expiry checks in
					                // selectLessonOrGroup see the course's end date.
					                lessonItem.AboEndDate = lessonCourse.AboEndDate;
					                lessonItem.IsAbo = lessonCourse.IsAbo;
					                
									index++;
									lessonItem.index = index;
									lessonItem.lessonName = lessonCourse.getName();
									lessonItem.lessonId = lessonCourse.uId;
									lessonItem.lessonSourceId = lessonCourse.SourceId;
									lessonItem.subjectId = subject.id;
									lessonItem.subjectName = subject.subjectName;
									lessonItem.subjectInfo = subject.subjectInfo;
									lessonItem.SubjectSourceId = book.SourceId;
	
				                	subject.lessonItemList.add(lessonItem);
								}
							}
						}
						catch (Exception e) {
							AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "", e);
						}
	                tempGroups.add(subject);
				}
				// Each subject is placed by its index, which matches its position in tempGroups
				// because indices count only kept subjects.
				groups = new Subject[tempGroups.size()];
				lessons = new LessonItem[tempGroups.size()][];
				for (Subject subject : tempGroups) {
					// subject
					groups[subject.index] = subject;
					if (subject.lessonItemList == null || subject.lessonItemList.size() == 0) {
						lessons[subject.index] = new LessonItem[0];
						continue;
					}
					lessons[subject.index] = new LessonItem[subject.lessonItemList.size()];
					Iterator<LessonItem> lessonIterator = subject.lessonItemList.iterator();
					int lessonIndex = 0;
					while (lessonIterator.hasNext()) {
						LessonItem item = lessonIterator.next();
						// A null item leaves its slot null; getChildView skips null items.
						if (lessonIndex >= lessons[subject.index].length)
							break;
						if (item != null) {
							lessons[subject.index][lessonIndex] = item;
						}
						lessonIndex++;
					}
				}
			} catch (Exception e) {
				AppLogger.logErrorWithTag("MS6SelectLessonAdmin", "MyExpandableListAdapter", e);
				throw new Exception();
			}
		}

		public Object getChild(int groupPosition, int childPosition) {
			return lessons[groupPosition][childPosition];
		}

		/**
		 * Ids are the positions themselves, and hasStableIds reports them as stable.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.lesson_list_subitem, null);
            }

            LessonItem childItem = (LessonItem)getChild(groupPosition, childPosition);
			if (childItem != null) {
				TextView textMainText = (TextView) convertView.findViewById(R.id.lesson_main_text);
				TextView textBottomText = (TextView) convertView.findViewById(R.id.lesson_bottom_text);
				TextView textSubitemLine3 = (TextView) convertView.findViewById(R.id.lesson_subitem_line3);
				ImageView imageItemicon = (ImageView) convertView.findViewById(R.id.lesson_item_icon);

				if (textMainText != null)
					textMainText.setText(childItem.lessonName);
				if (textBottomText != null) {
					textBottomText.setText(childItem.lessonInfo);
				}
				if (textSubitemLine3 != null) {
					textSubitemLine3.setVisibility(View.VISIBLE);
					textSubitemLine3.setText(childItem.lessonLine3);
				}
			}
            return convertView;
        }

        /**
         * Number of kept lessons of the subject; 0 when its lesson query failed or returned
         * nothing.
         */
        public int getChildrenCount(int groupPosition) {
            return lessons[groupPosition].length;
        }

        public Object getGroup(int groupPosition) {
            return groups[groupPosition];
        }

        public int getGroupCount() {
            return groups.length;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Shows the subject name, its all/stock line and its due line; the icon is decoded from
         * the subject's image bytes when present, otherwise the default book drawable is used.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.subject_list_item, null);
            }

            Subject groupItem = (Subject)getGroup(groupPosition);
			if (groupItem != null) {
				TextView textMainText = (TextView) convertView.findViewById(R.id.subject_main_text);
				TextView textBottomText = (TextView) convertView.findViewById(R.id.subject_bottom_text);
				TextView textSubitemLine3 = (TextView) convertView.findViewById(R.id.subject_subitem_line3);
				ImageView imageItemicon = (ImageView) convertView.findViewById(R.id.subject_item_icon);

				if (textMainText != null)
					textMainText.setText(groupItem.subjectName);
				if (textBottomText != null) {
					textBottomText.setText(groupItem.subjectInfo);
				}
				if (textSubitemLine3 != null) {
					textSubitemLine3.setVisibility(View.VISIBLE);
					textSubitemLine3.setText(groupItem.subjectLine2);
				}
				if (imageItemicon != null) {
					if (groupItem.img != null)
						imageItemicon.setImageBitmap(BitmapFactory.decodeByteArray(groupItem.img, 0, groupItem.img.length));
					else
						imageItemicon.setImageResource(R.drawable.book);
				}
			}
            return convertView;
        }

        public boolean hasStableIds() {
            return true;
        }

        /**
         * Every lesson row is clickable; empty and expired lessons are turned away in
         * selectLessonOrGroup instead.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
	}
}
