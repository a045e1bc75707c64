/*
 * Runs a screen where the user picks a subject or lesson from an expandable list, sets card counts
 * and filters, and starts a learn, train or exam session. onResume builds a LessonListAdapter on a
 * background thread and posts it to the list through the main-thread handler. Picking a lesson
 * copies its ids and names into the shared SelectionSettings `state`; refreshLessonState then
 * recounts cards for the selected tab and direction and updates the seek bar, labels and buttons.
 * Sessions and settings are launched through resultLauncher, and `state` is saved to
 * SharedPreferences on pause and destroy.
 */
package de.tellalin.TellaLin_android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.tabs.TabLayout;

import de.tellalin.tellalin_android.R;
import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.Book;
import de.tellalin.TellaLin_android.model.Course;
import de.tellalin.TellaLin_android.model.LessonItem;
import de.tellalin.TellaLin_android.model.LevelCounts;
import de.tellalin.TellaLin_android.model.Subject;
import de.tellalin.TellaLin_android.settings.MemoStep6Settings2;
import de.tellalin.TellaLin_android.shop.MemoStep6Shop;
import de.tellalin.TellaLin_android.shop.RemoteConfigReader;
import de.tellalin.TellaLin_android.util.AppPrefs;
import de.tellalin.TellaLin_android.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class MemoStep6SelectLessonSingle2 extends MemoStep6Base implements View.OnClickListener, AdapterView.OnItemSelectedListener,
		SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
	/**
	 * Expandable-list adapter whose groups are subjects and whose children are the lessons of each
	 * subject, all read once from the database when it is constructed. The list it backs changes
	 * only when a new adapter is built or the Subject and LessonItem objects it holds are edited
	 * and the adapter is set again.
	 */
	public class LessonListAdapter extends BaseExpandableListAdapter {
		/**
		 * Subjects in display order; groups[k].index == k for every entry, because the constructor
		 * places each subject at its own index.
		 */
		private Subject[] groups;
		/**
		 * One array per group, holding that subject's lessons in list order; a subject with no
		 * lessons gets an empty array, never null.
		 */
		private LessonItem[][] lessonItems;

		/**
		 * Meant to run off the UI thread, since onResume calls it inside a new Thread. It throws
		 * when the user has no subjects or when building the arrays fails, and the caller reads
		 * any throw as a failed load and keeps the old adapter.
		 */
		public LessonListAdapter() throws Exception {
			List<Subject> data = new ArrayList<>();
			try {
				subjectMap = database.getSubjectsByTitle(userKey);
			} catch (Exception e) {
				throw new Exception(e);
			}
			// With no subjects the user gets a message, posted to the UI thread because this code
			// runs on a worker thread, and the throw that follows stops the caller from installing
			// an empty adapter.
			if (subjectMap.isEmpty()) {
				// Der Konstruktor läuft im Hintergrund-Thread, der Dialog muss im UI-Thread angezeigt werden
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(context).setTitle(context.getString(R.string.lesson_selection_msg_title)).setMessage(context.getString(R.string.lesson_msg_no_content_available))
								.setPositiveButton(context.getString(R.string.cmd_back_text), null).create().show();
					}
				});
				throw new Exception();
			}
			try {
				// i starts at -1 and is pre-incremented only for subjects that are kept, so
				// blank-named books use up no index. Books "A", "", "B" get indices 0 and 1, which
				// keeps the arrays below free of gaps.
				int i = -1;
				for (Book b : subjectMap.values()) {
					if (b.getName().length() == 0) {
						continue;
					}
					Subject subject = new Subject();
					try {
						// A failed count is only logged; the subject is still listed, and its
						// subjectInfo and subjectLine2 stay unset.
						int numAll = database.countCardsInRange(b.uId, 0, false, false);
						int numDue = database.countDueCards(b.uId, 0);
						int numStockpile = database.countCardsInSubject(b.uId, 0, false, false, false, (byte)0, (byte)1, (byte)0);
						// Two-part summary: for 40 cards with 12 in stock this gives the all-cards
						// label, " 40, ", the stock label and " 12".
						subject.subjectInfo = String.format(context.getString(R.string.select_subject_lesson_info_all) + " %d, " + context.getString(R.string.select_subject_lesson_info_stock)
								+ " %d", numAll, numStockpile);
						subject.subjectLine2 = String.format(context.getString(R.string.select_subject_lesson_info_duedate) + " %d", numDue);
					} catch (SQLException sqle) {
						AppLogger.logErrorWithTag("MemoStep6SelectLesson", "", sqle);
					}

					subject.index = ++i;
					subject.subjectName = b.getName();
					subject.id = b.uId;
					subject.sourceId = b.SourceId;
					subject.AboEndDate = b.AboEndDate;
					subject.lessonItemList = new ArrayList<>();
					// Lessons are read per subject into the shared lessonMap field, which is
					// overwritten on each pass, and each lesson's j index restarts at -1 just as
					// the subject index does. A failure here is logged and the subject is kept
					// with whatever lessons were added before the error.
					try {
						// Lektionen zum aktuellen Fach laden
						lessonMap = database.getLessonsByParent(subject.id);
						if (!lessonMap.isEmpty()) {
							int j = -1;
							for (Course c : lessonMap.values()) {
								if (c.getName().length() == 0) {
									continue;
								}
								LessonItem lesson = new LessonItem();
								try {
									int numAll = database.countCardsFiltered(c.uId, 0, false, false, false, false);
									int numDue = database.countLearnableCards(c.uId, 0, false);
									int numStockpile = database.countCardsInLesson(c.uId, 0, false, false, false, (byte)0, (byte)0, (byte)0, true, false);
									// allCards is what selectItem later checks to tell an empty
									// lesson from one it can select; if the counts throw it keeps
									// the LessonItem default.
									lesson.allCards = numAll;
									lesson.lessonInfo = String.format(context.getString(R.string.select_subject_lesson_info_all) + " %d, "
											+ context.getString(R.string.select_subject_lesson_info_stock) + "%d", numAll, numStockpile);
									lesson.lessonLine3 = String.format(context.getString(R.string.select_subject_lesson_info_duedate) + " %d", numDue);
									// True when every card of the lesson is still in stock, for
									// example 25 of 25.
									lesson.onlyStockCards = numAll == numStockpile;
								} catch (SQLException sqle) {
									AppLogger.logErrorWithTag("MemoStep6SelectLesson", "", sqle);
								}
								lesson.AboEndDate = c.AboEndDate;
								lesson.IsAbo = c.IsAbo;
								lesson.index = ++j;
								lesson.lessonName = c.getName();
								lesson.lessonId = c.uId;
								lesson.additionalLessonInfo = c.LessonInfo;
								lesson.lessonSourceId = c.SourceId;
								// Each lesson carries its parent's id, name, info line and source
								// id, so the selection code can fill `state` from the child alone.
								lesson.subjectId = subject.id;
								lesson.subjectName = subject.subjectName;
								lesson.subjectInfo = subject.subjectInfo;
								lesson.SubjectSourceId = b.SourceId;
								subject.lessonItemList.add(lesson);
							}
						}
					} catch (Exception e) {
						AppLogger.logErrorWithTag("MemoStep6SelectLesson", "", e);
					}
					data.add(subject);
				}
				// Arrays füllen
				groups = new Subject[data.size()];
				// Both arrays are sized by the kept subjects and filled by each subject's index,
				// which runs from 0 to size-1 without gaps.
				lessonItems = new LessonItem[data.size()][];
				for (Subject subj : data) {
					groups[subj.index] = subj;
					if (subj.lessonItemList == null || subj.lessonItemList.size() == 0) {
						lessonItems[subj.index] = new LessonItem[0];
						continue;
					}
					lessonItems[subj.index] = new LessonItem[subj.lessonItemList.size()];
					// i is reused here as the child counter, and the length check stops writes
					// past the array sized from the same list.
					i = 0;
					for (LessonItem ld : subj.lessonItemList) {
						if (i >= lessonItems[subj.index].length) {
							break;
						}
						if (ld != null) {
							lessonItems[subj.index][i] = ld;
						}
						i++;
					}
				}
			} catch (Exception e) {
				AppLogger.logErrorWithTag("MemoStep6SelectLesson", "MyExpandableListAdapter", e);
				// Any failure while building is logged and rethrown as a plain Exception, so the
				// caller sees only that loading failed.
				throw new Exception();
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Out-of-range positions return null instead of throwing; getChildView and the
			// selection code check for null.
			if (lessonItems.length <= groupPosition)
				return null;
			if (lessonItems[groupPosition].length <= childPosition)
				return null;
			return lessonItems[groupPosition][childPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child and group ids are just their positions within the list.
			return childPosition;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// A recycled row is reused as is, and only its texts are replaced; a new row is
			// inflated only when none is handed in.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.lesson_list_subitem, null);
			}
			LessonItem child = (LessonItem)getChild(groupPosition, childPosition);
			if (child != null) {
				TextView tvMainText = (TextView)convertView.findViewById(R.id.lesson_main_text);
				TextView tvBottomText = (TextView)convertView.findViewById(R.id.lesson_bottom_text);
				TextView tvLine3Text = (TextView)convertView.findViewById(R.id.lesson_subitem_line3);
				ImageView ivIcon = (ImageView)convertView.findViewById(R.id.lesson_item_icon);
				if (tvMainText != null) {
					tvMainText.setText(child.lessonName);
				}
				if (tvBottomText != null) {
					tvBottomText.setText(child.lessonInfo);
				}
				if (tvLine3Text != null) {
					tvLine3Text.setVisibility(View.VISIBLE);
					tvLine3Text.setText(child.lessonLine3);
				}
			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A group position past the end gives -1 rather than a count.
			if (lessonItems.length <= groupPosition)
				return -1;
			return lessonItems[groupPosition].length;
		}

		@Override
		public Object getGroup(int groupPosition) {
			if (groups.length <= groupPosition)
				return null;
			return groups[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return groups.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.subject_list_item, null);
			}
			// Subject rows show name, all and stock counts, and due count; the icon is decoded
			// from the subject's img bytes when present, otherwise the default book drawable is
			// used.
			Subject group = (Subject)getGroup(groupPosition);
			if (group != null) {
				TextView tvMainText = (TextView)convertView.findViewById(R.id.subject_main_text);
				TextView tvBottomText = (TextView)convertView.findViewById(R.id.subject_bottom_text);
				TextView tvLine3Text = (TextView)convertView.findViewById(R.id.subject_subitem_line3);
				ImageView ivIcon = (ImageView)convertView.findViewById(R.id.subject_item_icon);

				if (tvMainText != null) {
					tvMainText.setText(group.subjectName);
				}
				if (tvBottomText != null) {
					tvBottomText.setText(group.subjectInfo);
				}
				if (tvLine3Text != null) {
					tvLine3Text.setVisibility(View.VISIBLE);
					tvLine3Text.setText(group.subjectLine2);
				}
				if (ivIcon != null) {
					if (group.img != null) {
						ivIcon.setImageBitmap(BitmapFactory.decodeByteArray(group.img, 0, group.img.length));
					}
					else {
						ivIcon.setImageResource(R.drawable.book);
					}
				}
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}
	}

	/**
	 * The one dialog id that showProgressDialog knows; any other id shows nothing.
	 */
	private final int DIALOG_PROGRESS = 20;

	/**
	 * Registered in onCreate, because the Activity Result API needs registration before the
	 * activity reaches STARTED.
	 */
	private ActivityResultLauncher<Intent> resultLauncher = null;

	private Button backButton = null;
	private Button startButton = null;
	private Button settingsButton = null;
	private Button directionButton = null;

	private ImageView incCardsButton = null;
	private ImageView decCardsButton = null;
	private SeekBar cardCountSeekBar = null;
	private TextView numCardsLabel = null;
	private TextView stockCountLabel = null;
	private TextView setCountLabel = null;
	private CheckBox favouriteCheck = null;
	private ImageView favouriteIcon = null;
	private CheckBox timeLimitCheck = null;
	private CheckBox fromStockCheck = null;

	private Spinner levelSpinner = null;
	private CheckBox cardsFromLevelCheck = null;

	private LinearLayout directionLine = null;
	private LinearLayout directionLayout = null;
	private TextView statLevel0Text = null;
	private TextView statLevel1Text = null;
	private TextView statLevel2Text = null;
	private TextView statLevel3Text = null;
	private TextView statLevel4Text = null;
	private TextView statLevel5Text = null;
	private TextView statLevel6Text = null;

	private TableLayout examTable = null;
	private TextView trainModeLabel = null;
	private TextView noActiveTrainCardsLabel = null;
	private TextView noActiveExamCardsLabel = null;
	private TableLayout examMessageTable = null;

	private Toast toast = null;
	private Context context = null;
	/**
	 * Records which launch returned last: 1 for settings, 3 for a session, 0 otherwise. A value of
	 * 1 makes onResume return early without rebuilding the list.
	 */
	private int activityResultState = 0;
	private ExpandableListAdapter lessonListAdapter = null;
	private ExpandableListView lessonList = null;
	private Handler handler = null;
	private LinearLayout learnTabView = null;
	private ViewFlipper viewFlipper = null;
	private LinearLayout trainTabView = null;
	private LinearLayout examTabView = null;
	private TabLayout tabLayout = null;
	private TreeMap<String, Book> subjectMap = null;
	private TreeMap<String, Course> lessonMap = null;

	/**
	 * Positions of the selected lesson in the list, or -1 when only a subject or nothing is
	 * selected; onResume restores the selection only when both are at least 0.
	 */
	private int selectedGroupPos = -1;
	private int selectedChildPos = -1;
	/**
	 * Set while the code moves the seek bar itself, so onProgressChanged skips those events and
	 * leaves cardsToLearn unchanged.
	 */
	private boolean skipOnChange = false;
	/**
	 * Selection shared with the session screen through GlobalData. This class stores the lesson id
	 * in lastDate, the lesson name in tag, the subject name in answer, the subject id in
	 * lastResult, the exam duration in score, the lesson info in category and the chosen card
	 * count in repeatCount.
	 */
	private SelectionSettings state = null;
	private DataAdapter database = null;
	private String userKey = "";
	/**
	 * Set after a session returns, so the next onResume takes the restore path instead of
	 * reloading everything.
	 */
	private boolean reloadNeeded = false;
	private int stockCardCount = 0;
	private int dueCardCount = 0;
	/**
	 * Stays -1 until refreshLessonState has counted a lesson; stockCardCount and dueCardCount hold
	 * that lesson's stock and due counts for the current mode.
	 */
	private long totalCardCount = -1;
	private int cardsToLearn = 20;
	/**
	 * Either 1 or 2; the direction button toggles it, and it is passed to every per-direction
	 * count and to activateNewCards.
	 */
	private int direction = 1;
	/**
	 * Licensed card count for the user, checked against 1500 before a session starts when the app
	 * is not premium.
	 */
	private long cardLimit = 0;
	private String selectedSubjectSourceId = "";
	/**
	 * From the launching intent's "sId" and "selIndex" extras; when both are set, the list opens
	 * on that group instead of group 0.
	 */
	private int selectedIndex = -1;
	/**
	 * Set just before each resultLauncher.launch call, because the result callback carries no
	 * request code of its own.
	 */
	private int requestCode = -1;

	private float moveX = 0;
	private float moveY = 0;
	/**
	 * Swipe thresholds in pixels: more than 3 px sideways counts as a swipe, but more than 60 px
	 * vertical movement cancels it.
	 */
	private int deltaX = 3;
	private int deltaY = 60;
	private AlertDialog progressDialog = null;

	/**
	 * Handles a click on a group (childPosition < 0) or on a child. The return value tells the
	 * list whether the click was consumed. Group clicks always return false, so the list still
	 * expands or collapses the group, while a lesson that is selected returns true.
	 */
	private Boolean selectItem(int groupPosition, int childPosition) {
		Boolean retval = false;
		if (childPosition < 0) {
			Subject selectedGroup = (Subject)lessonListAdapter.getGroup(groupPosition);
			// For a subject whose end date is set and already past, np counts expired lessons and
			// ix counts all lessons. The dialog appears only when every lesson has expired, for
			// example np = ix = 3.
			if (selectedGroup.AboEndDate > 0) {
				String msg = "Das Abo '###' ist am %s abgelaufen. Möchten Sie das Abo verlängern?";
				String target = selectedGroup.subjectName;
				String sId = selectedGroup.sourceId;

				if (selectedGroup.lessonItemList != null && selectedGroup.lessonItemList.size() > 0) {
					String token = "";
					long aboEndDate = selectedGroup.AboEndDate;
					if (aboEndDate < AppUtils.getCurrentTime()) {
						int np = 0;
						int ix = 0;
						for (LessonItem d : selectedGroup.lessonItemList) {
							aboEndDate = d.AboEndDate;
							if (aboEndDate > 0 && aboEndDate < AppUtils.getCurrentTime()) {
								np++;
								ix++;
							} else {
								ix++;
							}
						}
						if (np == ix) {
							// An end date of exactly 1 drops the " am %s" part, so the message
							// carries no date.
							if (selectedGroup.AboEndDate == 1) {
								msg = msg.replace(" am %s", "");
							}
							if (target.length() > 0) {
								msg = msg.replace("###", target);
							} else {
								msg = msg.replace("'###'", "");
							}
							showAboExpiredDialog("Abo abgelaufen", msg, selectedGroup.AboEndDate, token, sId);
						}
					}
				}
			}

			// The subject is selected even when the expiry dialog was shown: lesson fields are
			// cleared, so the start and activate buttons stay disabled.
			applySelection(null, selectedGroup.subjectName, selectedGroup.id);

		} else {
			if (groupPosition >= 0 && childPosition >= 0) {
				LessonItem lesson = (LessonItem)lessonListAdapter.getChild(groupPosition, childPosition);
				// The child is marked checked at its flat list position before any check, so empty
				// or expired lessons also look selected.
				int index = lessonList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
				lessonList.setItemChecked(index, true);

				// A lesson with no cards is only stored in `state` when the ViewFlipper is GONE,
				// and then with an empty tag, which keeps the start button disabled; in every case
				// a toast explains that there are no cards.
				if (lesson.allCards == 0) {
					if (viewFlipper.getVisibility() == View.GONE) {
						applySelection(lesson, "", "");
					}
					toast.setText(context.getString(R.string.edit_msg_no_cards_in_lesson));
					toast.show();
				} else {
					// An expired lesson is not selected at all; the user is offered the shop
					// instead.
					if (lesson != null && lesson.AboEndDate > 0 && lesson.AboEndDate < AppUtils.getCurrentTime()) {
						// Das ausgewählte Abo ist abgelaufen
						Subject selectedGroup = (Subject)lessonListAdapter.getGroup(groupPosition);
						String msg = "Das Abo '###' ist am %s abgelaufen. Möchten Sie das Abo verlängern?";
						long aboEndDate = lesson.AboEndDate;
						boolean allExpired = true;
						int np = 0;
						if (selectedGroup.lessonItemList != null && selectedGroup.lessonItemList.size() > 0) {
							for (LessonItem d : selectedGroup.lessonItemList) {
								if (d.AboEndDate > 0 && d.AboEndDate < AppUtils.getCurrentTime()) {
									np++;
								} else {
									allExpired = false;
								}
							}
						}
						String target = lesson.lessonName;
						if (aboEndDate == 1) {
							msg = msg.replace(" am %s", "");
						}
						String sId = selectedGroup.sourceId;
						// The message names the whole subject, with the subject's date, when all
						// of its lessons have expired and either the lesson name starts with that
						// prefix or more than one lesson has expired. With three expired lessons,
						// np = 3 and the subject is named; with one expired lesson among current
						// ones, the lesson is named.
						if (allExpired && (target.startsWith("Ausbildung der Ausbilder") || np > 1)) {
							aboEndDate = selectedGroup.AboEndDate;
							target = selectedGroup.subjectName;
						}
						if (target.length() > 0) {
							msg = msg.replace("###", target);
						} else {
							msg = msg.replace("'###'", "");
						}
						showAboExpiredDialog("Abo abgelaufen", msg, aboEndDate, "", sId);

					} else {
						// Stores the lesson and recounts first, then switches to the detail view,
						// so that view shows the new counts; updateButtonStates then uses the new
						// repeatCount.
						applyLessonSelection(groupPosition, childPosition, lesson);
						if (viewFlipper.getVisibility() != View.GONE) {
							flipLessonView(true, true);
						}
						updateButtonStates();

						// With no due cards, an active favourite or level filter is the likely
						// cause, so the toast suggests turning it off.
						if (dueCardCount == 0 && (favouriteCheck.isChecked() || cardsFromLevelCheck.isChecked())) {
							toast.setText("Zusatz-Optionen 'Favoriten' etc. deaktivieren!");
							toast.show();
						}
						retval = true;
					}
				}
			} else {
				retval = true;
			}
		}
		return retval;
	}

	/**
	 * Fills `state` from the lesson and refreshes the title, card counts and level statistics, in
	 * that order, since refreshLessonState and showStatistics both read the lesson id just stored.
	 */
	private void applyLessonSelection(int groupPosition, int childPosition, LessonItem lesson) {
		// Clearing the from-stock box first keeps the previous lesson's choice from filtering the
		// new lesson's count.
		if (fromStockCheck.isChecked()) {
			fromStockCheck.setChecked(false);
		}

		selectedGroupPos = groupPosition;
		selectedChildPos = childPosition;

		state.lastDate = lesson.lessonId;
		state.tag = lesson.lessonName;
		state.answer = lesson.subjectName;
		state.lastResult = lesson.subjectId;

		setTitle(state.tag);
		state.score = lesson.AllowedExamDuration;
		state.category = lesson.additionalLessonInfo;
		refreshLessonState();
		showStatistics(state.lastDate);
	}

	/**
	 * Shows only the view of the chosen tab (0 learn, 1 train, 2 exam) and recounts, because
	 * refreshLessonState reads the selected tab position as the learn mode.
	 */
	private void onTabShown(TabLayout.Tab tab) {
		String tabNumberStr = String.valueOf(tab.getPosition());
		switch (tab.getPosition()) {
			case 0:
				learnTabView.setVisibility(View.VISIBLE);
				if (trainTabView.getVisibility() != View.GONE) {
					trainTabView.setVisibility(View.GONE);
				}
				if (examTabView.getVisibility() != View.GONE) {
					examTabView.setVisibility(View.GONE);
				}
				break;
			case 1:
				trainTabView.setVisibility(View.VISIBLE);
				if (learnTabView.getVisibility() != View.GONE) {
					learnTabView.setVisibility(View.GONE);
				}
				if (examTabView.getVisibility() != View.GONE) {
					examTabView.setVisibility(View.GONE);
				}
				break;
			case 2:
				examTabView.setVisibility(View.VISIBLE);
				if (learnTabView.getVisibility() != View.GONE) {
					learnTabView.setVisibility(View.GONE);
				}
				if (trainTabView.getVisibility() != View.GONE) {
					trainTabView.setVisibility(View.GONE);
				}
				break;
		}

		try {
			refreshLessonState();
			// In train mode the toast appears only when nothing is due, some cards are in stock
			// and not all are, for example 50 total, 10 stock, 0 due; with 10 of 10 in stock the
			// label in refreshLessonState explains the case instead.
			if (tab.getPosition() == 1 && dueCardCount == 0 && stockCardCount > 0 && stockCardCount != totalCardCount) {
				toast.setText(context.getString(R.string.edit_msg_no_due_cards_in_lesson));
				toast.show();
			}
		} catch (Exception e) {
			AppLogger.logErrorWithTag("MemoStep6SelectLesson", "", e);
		}
	}

	/**
	 * Selects a subject (selectedChild null) or an empty lesson without making it ready to start:
	 * tag is always cleared and positions are reset to -1, so updateButtonStates disables start
	 * and onResume will not restore this selection.
	 */
	private void applySelection(LessonItem selectedChild, String selectedSubjectName, String selectedSubjectId) {

		selectedGroupPos = -1;
		selectedChildPos = -1;
		state.tag = "";

		if (selectedChild != null) {
			state.lastDate = selectedChild.lessonId;
			state.answer = selectedChild.subjectName;
			state.lastResult = selectedChild.subjectId;
			state.score = selectedChild.AllowedExamDuration;
			state.category = selectedChild.additionalLessonInfo;
		} else {
			state.lastDate = "";
			state.answer = selectedSubjectName;
			state.lastResult = selectedSubjectId;
			state.score = 0;
			state.category = "";
			// With no lesson id, refreshLessonState skips its queries and would leave the old due
			// count in place, so it is cleared here.
			dueCardCount = 0;
		}

		setTitle(state.tag);
		refreshLessonState();
		showStatistics(state.lastDate);
	}

	/**
	 * Fills the seven level labels from LevelCounts for the given lesson id, or with zeros.
	 */
	private void showStatistics(String lesson) {
		// Statistik anzeigen
		LevelCounts levelCounts = null;
		// Ids shorter than 32 characters, including the empty id of a subject-only selection, are
		// not queried and show all zeros.
		if (lesson.length() >= 32) {
			levelCounts = database.getLevelCounts(lesson);
		}
		if (levelCounts != null) {
			statLevel0Text.setText(String.format("%d", levelCounts.Level0));
			statLevel1Text.setText(String.format("%d", levelCounts.Level1));
			statLevel2Text.setText(String.format("%d", levelCounts.Level2));
			statLevel3Text.setText(String.format("%d", levelCounts.Level3));
			statLevel4Text.setText(String.format("%d", levelCounts.Level4));
			statLevel5Text.setText(String.format("%d", levelCounts.Level5));
			statLevel6Text.setText(String.format("%d", levelCounts.Level6));
		} else {
			statLevel0Text.setText(String.format("%d", 0));
			statLevel1Text.setText(String.format("%d", 0));
			statLevel2Text.setText(String.format("%d", 0));
			statLevel3Text.setText(String.format("%d", 0));
			statLevel4Text.setText(String.format("%d", 0));
			statLevel5Text.setText(String.format("%d", 0));
			statLevel6Text.setText(String.format("%d", 0));
		}
	}

	// Zeigt einen Alert-Dialog mit Text an, der Benutzer muss dann immer OK klicken, um den Dialog zu schließen
	private void showMessageDialog(String title, String text) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(text).setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}

	/**
	 * text may hold at most one %s for the formatted date. Once " am %s" has been removed,
	 * the date is left out. param1 is a lookup token and param2 the subject's
	 * source id.
	 */
	private void showAboExpiredDialog(String title, String text, long aboEndDate, final String param1, final String param2) {

		String dateFormatted = AppUtils.formatDate(aboEndDate);
		String msg = text.replace("%s", dateFormatted);
		// Yes opens the shop with the lookup token and source id; No only closes the dialog.
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openShop(param1, param2);
			}
		}).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}

	/**
	 * Moves between the list view and the lesson detail view, with slide animations or none.
	 */
	private void flipLessonView(boolean nextView, boolean withAnimation) {
		// Does nothing unless the flipper is VISIBLE, so layouts where it is GONE or INVISIBLE are
		// never flipped.
		if (viewFlipper.getVisibility() != View.VISIBLE) {
			return;
		}
		if (nextView) {
			// showNext and showPrevious step through the children in a cycle, so without these
			// checks a call on the target view would move away from it again.
			if (viewFlipper.getCurrentView().getId() == R.id.layout_select_lesson_detail) {
				// Schon in der Detailansicht
				return;
			}
			if (withAnimation) {
				viewFlipper.setInAnimation(AnimationPresets.slideInFromRight());
				viewFlipper.setOutAnimation(AnimationPresets.slideOutToLeft());
			} else {
				viewFlipper.setInAnimation(null);
				viewFlipper.setOutAnimation(null);
			}
			viewFlipper.showNext();
		} else {
			if (viewFlipper.getCurrentView().getId() == R.id.layout_select_lesson_list) {
				// Schon in der Listenansicht
				return;
			}
			if (withAnimation) {
				viewFlipper.setInAnimation(AnimationPresets.slideInFromLeft());
				viewFlipper.setOutAnimation(AnimationPresets.slideOutToRight());
			} else {
				viewFlipper.setInAnimation(null);
				viewFlipper.setOutAnimation(null);
			}
			viewFlipper.showPrevious();
		}
	}

	private void showInfoDialog(String title, String text) {
		final DialogInterface.OnClickListener selListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		};
		new AlertDialog.Builder(this).setTitle(title).setMessage(text).setNeutralButton(R.string.button_ok, selListener).create().show();
	}

	/**
	 * Runs the lookup on a new thread and opens the shop screen on the UI thread with the
	 * looked-up value appended to the shop address.
	 */
	private void openShop(final String param1, final String param2) {
		new Thread(new Runnable() {
			private Context ctx = null;
			private String token1 = "";
			private String answer = "";
			private String token2 = "";
			{
				this.ctx = (Context)MemoStep6SelectLessonSingle2.this;
				this.token1 = param1;
				this.token2 = param2;
			}

			public void run() {
				// param1 is tried first only when it is not empty; an empty answer falls back to
				// param2. When both are empty, the base shop address is used as is.
				if (token1.length() > 0) {
					answer = RemoteConfigReader.loadValue(token1, ctx);
				}
				if (answer.length() == 0) {
					answer = RemoteConfigReader.loadValue(token2, ctx);
				}
				MemoStep6SelectLessonSingle2.this.runOnUiThread(new Runnable() {
					public void run() {
						try {
							Intent myIntent = new Intent();
							myIntent.setClass(ctx, MemoStep6Shop.class);
							myIntent.putExtra("contentFile", "https://www.coursestore.example/shop" + answer);
							myIntent.putExtra("title", ctx.getString(R.string.shop_title));
							MemoStep6SelectLessonSingle2.this.startActivity(myIntent);
						} catch (Exception e) {
							AppLogger.logErrorWithTag("MemoStep6SelectLesson", "", e);
						}
					}
				});
			}
		}).start();
	}

	// Karten aktivieren
	private void activateCards(int numberOfCards) {
		// Needs both a lesson id and a lesson name in `state`, which only a real lesson selection
		// provides.
		if (state.lastDate.length() < 1 || state.tag.length() < 1) {
			showMessageDialog(context.getString(R.string.lesson_selection_msg_title), context.getString(R.string.lesson_msg_please_select_lesson));
		} else {
			try {
				// The count is capped at the stock: with 12 in stock, asking for 20 activates 12
				// and asking for 5 activates 5.
				int nc = stockCardCount;
				if (numberOfCards <= stockCardCount) {
					nc = numberOfCards;
				}
				database.activateNewCards(state.lastDate, nc, direction);
				cardsToLearn = nc;
				if (lessonListAdapter != null) {
					// After activation the selected lesson's and subject's summary lines are
					// recounted, and the adapter is set again so the list redraws them. The group
					// is re-expanded and the child reselected, because setting the adapter drops
					// both.
					if (selectedGroupPos > -1 && selectedChildPos > -1) {
						LessonItem lessonItem = (LessonItem)lessonListAdapter.getChild(selectedGroupPos, selectedChildPos);
						Subject subject = (Subject)lessonListAdapter.getGroup(selectedGroupPos);
						try {
							int numAll = database.countCardsFiltered(lessonItem.lessonId, 0, false, false, false, false);
							int numDue = database.countLearnableCards(lessonItem.lessonId, 0, false);
							int numStockpile = database.countCardsInLesson(lessonItem.lessonId, 0, false, false, false, (byte)0, (byte)1, (byte)0, false, false);
							lessonItem.lessonInfo = String.format(context.getString(R.string.select_subject_lesson_info_all) + " %d, " + context.getString(R.string.select_subject_lesson_info_stock)
									+ "%d", numAll, numStockpile);
							lessonItem.lessonLine3 = String.format(context.getString(R.string.select_subject_lesson_info_duedate) + " %d", numDue);

							numAll = database.countCardsInRange(subject.id, 0, false, false);
							numDue = database.countDueCards(subject.id, 0);
							numStockpile = database.countCardsInSubject(subject.id, 0, false, false, false, (byte)0, (byte)1, (byte)0);
							subject.subjectInfo = String.format(context.getString(R.string.select_subject_lesson_info_all) + " %d, " + context.getString(R.string.select_subject_lesson_info_stock)
									+ " %d", numAll, numStockpile);
							subject.subjectLine2 = String.format(context.getString(R.string.select_subject_lesson_info_duedate) + " %d", numDue);
							lessonList.setAdapter(lessonListAdapter);
							lessonList.expandGroup(selectedGroupPos);
							lessonList.setSelectedChild(selectedGroupPos, selectedChildPos, true);
							showStatistics(state.lastDate);
						} catch (SQLException e) {
							AppLogger.logErrorWithTag("MemoStep6SelectLesson", "", e);
						} catch (Exception e) {
							AppLogger.logErrorWithTag("MemoStep6SelectLesson", "", e);
						}
					}
				}
				// Recounting here sets cardsToLearn to the new due count, replacing the value set
				// above.
				refreshLessonState();
			} catch (Exception e) {
				new AlertDialog.Builder(context).setTitle(getString(R.string.error_title_read_database))
						.setMessage(getString(R.string.error_message_read_database) + " " + e.toString()).setPositiveButton(getString(R.string.back_menu_text), null).create().show();
			}
		}
	}

	/**
	 * The dialogId argument is not read; any failure during dismissal is ignored so the caller
	 * keeps running.
	 */
	private void dismissProgressDialog(int dialogId) {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			// Fehler beim Schließen werden ignoriert
		}
	}

	/**
	 * Asks how many stock cards to activate, suggesting 20. Empty input does nothing, and text
	 * that is not a valid int, for example a number over 2147483647, shows an error dialog
	 * instead.
	 */
	private void showActivateCardsDialog() {
		final EditText input = new EditText(this);
		/*
		 * Steuerung der Eingabe v. Zeichen (InputFilter)
		 */
		InputFilter[] FilterArray = new InputFilter[1];
		// Die max. Anzahl der erlaubten Zeichen muss dem cast nach InputFilter.LengthFilter übergeben werden
		FilterArray[0] = new InputFilter.LengthFilter(32);
		input.setFilters(FilterArray);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setSingleLine();
		input.setText("20");
		input.setPadding(60, 20, 60, 20);

		new AlertDialog.Builder(this).setTitle(context.getString(R.string.lesson_msg_num_cards))
				.setMessage(context.getString(R.string.lesson_msg_suggestion_of_cards)).setView(input).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString().trim();

						try {
							if (value.length() > 0) {
								int cardNum = Integer.parseInt(value);
								activateCards(cardNum);
							}
						} catch (NumberFormatException e) {
							AppLogger.logErrorWithTag("MemoStep6SelectLesson", "", e);
							showMessageDialog(context.getString(R.string.edit_errormsg_title), context.getString(R.string.lesson_msg_insert_nummber));
						}
						if (dueCardCount == 0) {
							if (state.shuffled) {
							}
						}
					}
				}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (dueCardCount == 0) {
							if (state.shuffled) {
							}
						}
					}
				}).show();
	}

	private void closeScreen() {
		finish();
	}

	// Aktiviert bzw. deaktiviert Buttons dieses Formulars
	private void updateButtonStates() {
		if (state != null) {
			// Start needs a subject, a lesson name and at least one card set to learn. The button
			// called backButton opens the activation dialog and also needs stock cards and both
			// ids.
			startButton.setEnabled(state.answer.length() > 0 && state.tag.length() > 0 && state.repeatCount > 0);
			backButton.setEnabled(stockCardCount > 0 && state.lastResult.length() > 0 && state.answer.length() > 0 && state.lastDate.length() > 0 && state.tag.length() > 0);

		} else {
			startButton.setEnabled(false);
			backButton.setEnabled(false);
		}
	}

	// Aktualisiert Kartenanzahlen und Anzeige für die gewählte Lektion und den gewählten Modus
	private void refreshLessonState() {
		// Counts are reset first, so a lesson that cannot be counted shows -1 total and 0 stock
		// instead of the last lesson's values.
		totalCardCount = -1;
		stockCardCount = 0;
		int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

		int learnMode = tabLayout.getSelectedTabPosition();
		String learnModeText = "The value learnmode is set to: " + learnMode;
		boolean favouriteChecked = favouriteCheck.isChecked();
		state.sessionCount = -1;
		state.selected = false;
		// The tab sets the mode flags: shuffled for learn (0), reversed for exam (2), neither for
		// train (1). The time limit applies only in exam mode.
		state.flagA = timeLimitCheck.isChecked() && learnMode == 2;
		state.shuffled = learnMode == 0;
		state.reversed = learnMode == 2;
		state.mode = (byte)direction;
		state.flagB = favouriteChecked;
		boolean enabled = true;
		cardsFromLevelCheck.setEnabled(enabled);
		levelSpinner.setEnabled(enabled);
		favouriteCheck.setEnabled(enabled);
		favouriteIcon.setEnabled(enabled);
		byte toLevel = 6;
		byte fromLevel = 0;
		// With the level filter on, the spinner text must parse as a byte and becomes the upper
		// level, with the lower level fixed at 2: choosing "4" counts levels 2 to 4 and stores 4
		// in sessionCount. Without the filter the range is 0 to 6.
		if (cardsFromLevelCheck.isChecked()) {
			String selectedLevel = levelSpinner.getAdapter().getItem(levelSpinner.getSelectedItemPosition()).toString();
			toLevel = Byte.parseByte(selectedLevel);
			state.sessionCount = toLevel;
			fromLevel = 2;
		}

		// Status-Eigenschaften und Labels
		try {
			// With no lesson id nothing is queried, and dueCardCount keeps its previous value.
			if (state.lastDate.length() > 0) {
				totalCardCount = database.countCardsInLesson(state.lastDate, direction, false, false, false, (byte)0, (byte)0, (byte)0, false, false);
				stockCardCount = database.countCardsFiltered(state.lastDate, direction, true, false, true, false);

				if (learnMode == 0) {
					// Taking cards from stock is offered only when some cards are outside stock:
					// with 30 of 30 in stock the box is disabled.
					fromStockCheck.setEnabled(totalCardCount - stockCardCount > 0);
					dueCardCount = database.countCardsInLesson(state.lastDate, direction, false, fromStockCheck.isChecked(), false, (byte)0, fromLevel, toLevel, false, favouriteChecked);
					// When from-stock is checked but every card is in stock and none are due, the
					// box is unchecked and the method returns before the seek bar and labels are
					// updated.
					if (fromStockCheck.isChecked() && stockCardCount > 0 && totalCardCount == stockCardCount && dueCardCount == 0) {
						fromStockCheck.setChecked(false);
						return;
					} else {
						state.selected = fromStockCheck.isChecked();
					}
				} else if (learnMode == 1) {
					dueCardCount = database.countCardsDue(state.lastDate, direction, true, true, false, (byte)0, fromLevel, toLevel, false, favouriteChecked);
				} else if (learnMode == 2) {
					dueCardCount = database.countCardsInLesson(state.lastDate, direction, false, true, false, (byte)0, fromLevel, toLevel, false, favouriteChecked);
				}
			}
		} catch (Exception e) {
			AppLogger.logErrorWithTag("MemoStep6SelectLesson", "", e);
		}

		// The session size defaults to every due card; the user can lower it on the seek bar.
		cardsToLearn = dueCardCount;
		state.repeatCount = cardsToLearn;
		// setMax and the reset to 0 run with skipOnChange set, so they do not rewrite
		// cardsToLearn. The reset also makes the final setProgress an actual change, so
		// onProgressChanged runs with events enabled to clamp the value and update the label.
		skipOnChange = true;
		cardCountSeekBar.setMax(dueCardCount);
		cardCountSeekBar.setProgress(0);
		skipOnChange = false;
		cardCountSeekBar.setProgress(cardsToLearn);

		// The hint about inactive cards is built only for a counted lesson with cards; its first
		// sentence depends on whether all cards are still in stock.
		if (totalCardCount > 0) {
			String text = "";
			if (stockCardCount == totalCardCount) {
				text = "In dieser Lektion befinden sich %1$s noch keine Lernkarten im Abfrageprozess.\r\n"
						+ "Wechseln Sie zum Modus 'Lernen', um zuerst neue Lernkarten aus dem Vorratsspeicher für den Abfrageprozess zu aktivieren.\n";
			} else {
				text = "In dieser Lektion befinden sich %1$s heute keine Lernkarten im Abfrageprozess.\r\n"
						+ "Wechseln Sie zum Modus 'Lernen', um weitere Lernkarten aus dem Vorratsspeicher für den Abfrageprozess zu aktivieren.\n";
			}
			text = text + "Sie können auch mit der Schaltfläche 'Aktivieren' neue Lernkarten aus dem Vorratsspeicher für den Abfrageprozess aktivieren. ";
			String space = "";
			// %1$s is filled with either the filter wording or nothing, so the hint says the cards
			// are missing "with these filter settings" only when a filter is active.
			if (favouriteCheck.isChecked() || cardsFromLevelCheck.isChecked()) {
				space = "mit diesen Filtereinstellungen ";
			}
			switch (learnMode) {
				case 0: {
					if (fromStockCheck.isChecked()) {
					} else {
					}
					break;
				}
				case 1: {
					noActiveTrainCardsLabel.setText(String.format(text, space));
					// The no-active-cards hint and the normal train label never show together: the
					// hint needs no due cards and some stock, the label takes the other cases.
					// With neither due nor stock cards, a toast also appears.
					noActiveTrainCardsLabel.setVisibility(dueCardCount < 1 && stockCardCount > 0 ? View.VISIBLE : View.GONE);
					trainModeLabel.setVisibility(dueCardCount >= 1 || stockCardCount <= 0 ? View.VISIBLE : View.GONE);
					if (dueCardCount < 1 && stockCardCount == 0) {
						toast.setText("Heute sind in dieser Lektion keine Lernkarten zu trainieren.");
						toast.show();
					}
					break;
				}
				case 2: {
					noActiveExamCardsLabel.setText(String.format(text, space));
					// The exam tab switches between its message table and its exam table on the
					// same conditions as the train tab.
					examMessageTable.setVisibility(dueCardCount < 1 && stockCardCount > 0 ? View.VISIBLE : View.GONE);
					examTable.setVisibility(dueCardCount >= 1 || stockCardCount <= 0 ? View.VISIBLE : View.GONE);
				}
			}
		}

		// The count label text depends on the mode; learn mode with from-stock checked uses the
		// exam wording.
		if (learnMode == 0) {
			if (fromStockCheck.isChecked()) {
				numCardsLabel.setText(String.format(context.getString(R.string.lesson_msg_num_due_cards_exam), dueCardCount));
			} else {
				numCardsLabel.setText(String.format(context.getString(R.string.lesson_msg_num_due_cards_learn), dueCardCount));
			}
		} else if (learnMode == 1) {
			numCardsLabel.setText(String.format(context.getString(R.string.lesson_msg_num_due_cards_train), dueCardCount));
		} else {
			numCardsLabel.setText(String.format(context.getString(R.string.lesson_msg_num_due_cards_exam), dueCardCount));
		}
		stockCountLabel.setText(String.format(context.getString(R.string.lesson_msg_num_in_stockpile), stockCardCount));
		setCountLabel.setText(String.format(context.getString(R.string.lesson_label_num_cards_set), cardsToLearn));
		updateButtonStates();
	}

	/**
	 * Loads `state` only once per activity instance, so later calls from onResume keep the
	 * selection in memory.
	 */
	private void loadState() {
		SharedPreferences pref = AppUtils.getPreferences(this);
		if (state != null) {
			return;
		}

		state = GlobalData.loadSelection(pref);
		if (state == null) {
			state = new SelectionSettings();
		}
		// The user id is copied into state.question; onResume closes the screen when it is empty.
		userKey = AppPrefs.getInstance(context).getUid();
		state.question = userKey;

		// Preference flags are copied into `state`: PublisherApp to stateC, NoSwappedCards to
		// stateD (which hides the direction controls in onCreate), LocalStorage to flagged and
		// onlyOneLevelBack to hidden.
		boolean boolValue = pref.getBoolean("PublisherApp", false);
		byte c = (byte)(boolValue ? 1 : 0);
		boolValue = pref.getBoolean("NoSwappedCards", false);
		byte d = (byte)(boolValue ? 1 : 0);
		boolValue = pref.getBoolean("LocalStorage", false);
		state.stateC = c;
		state.stateD = d;
		state.flagged = boolValue;
		state.hidden = pref.getBoolean("onlyOneLevelBack", false);
		// Defaults to 20 when the preference was never stored.
		state.dailyLimit = pref.getInt("numCardsAutoActivate", 20);
	}

	private void loadSettings() {
		MemoStep6Settings2.getPreferences(this).getBoolean("advice_msg", true);
	}

	/**
	 * Asks for the exam duration, stored in state.score, which the start button requires when the
	 * time limit is on.
	 */
	private void showExamDurationDialog() {
		final EditText input = new EditText(this);
		/*
		 * Steuerung der Eingabe v. Zeichen (InputFilter)
		 */
		InputFilter[] FilterArray = new InputFilter[1];
		// Die max. Anzahl der erlaubten Zeichen muss dem cast nach InputFilter.LengthFilter übergeben werden
		FilterArray[0] = new InputFilter.LengthFilter(32);
		input.setFilters(FilterArray);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setSingleLine();
		new AlertDialog.Builder(this).setTitle(context.getString(R.string.lesson_msg_exam_duration_cards))
				.setMessage(context.getString(R.string.lesson_msg_suggestion_exam_duration_cards)).setView(input).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()

				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString().trim();

						try {
							// Empty input leaves the current duration unchanged; text that is not
							// a valid int shows an error instead.
							if (value.length() > 0) {
								int seconds = Integer.parseInt(value);
								state.score = seconds;
							}
						} catch (NumberFormatException e) {
							AppLogger.logErrorWithTag("MemoStep6SelectLesson", "", e);
							showMessageDialog(context.getString(R.string.edit_errormsg_title), context.getString(R.string.lesson_msg_insert_nummber));
						}
					}
				}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				}).show();
	}

	/**
	 * Writes the two position fields and the whole selection to SharedPreferences.
	 */
	private void saveState() {
		SharedPreferences pref = AppUtils.getPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("SelSubjectPos", state.lastInterval);
		editor.putInt("SelLessonPos", state.reviewCount);
		GlobalData.saveSelection(editor, state);
		// commit writes at once, so the session screen, started right after saveState, reads the
		// new selection.
		editor.commit();
	}

	/**
	 * Runs when a launched screen returns, before onResume, so the flags set here decide what
	 * onResume does.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		reloadNeeded = false;

		if (database == null) {
			database = DataAdapter.getInstance(this);
		}
		// Restoring the seek bar with skipOnChange off lets onProgressChanged clamp cardsToLearn
		// against the due count again.
		cardCountSeekBar.setMax(dueCardCount);
		cardCountSeekBar.setProgress(cardsToLearn);

		activityResultState = 0;
		switch (requestCode) {
			// After settings, activityResultState 1 makes onResume skip loading state and
			// rebuilding the list.
			case 1:
				// Settings
				activityResultState = 1;
				break;

			// After a session the counts have changed, so the lesson is recounted here, and
			// reloadNeeded sends onResume down its restore path.
			case 3:
				// Learning Session
				activityResultState = 3;
				reloadNeeded = true;
				refreshLessonState();
				showStatistics(state.lastDate);
				updateButtonStates();
				break;

		}
	}

	@SuppressWarnings("deprecation")
	protected void showProgressDialog(int dialogId) {
		// The dialog cannot be cancelled, so the user waits until the load thread dismisses it.
		switch (dialogId) {
			case DIALOG_PROGRESS:
				progressDialog = new AlertDialog.Builder(this).setView(R.layout.progress_dialog).setTitle(context.getString(R.string.lesson_msg_please_wait))
						.setMessage(context.getString(R.string.lesson_msg_subjects_will_be_loaded)).setCancelable(false).show();
				break;
		}
	}

	/**
	 * Handles the screen's buttons and check boxes. The direction button and the filter boxes
	 * recount first; they end at the options toast only when, after recounting, no cards are due
	 * with that setting on, while every other branch returns before it.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tbDirection) {
			// Toggles between 1 and 2.
			direction = (direction == 1) ? 2 : 1;
			refreshLessonState();
			if (dueCardCount >= 1) {
				return;
			}
		} else if (v.getId() == R.id.cmdIncNumCards) {
			// The step buttons keep the seek bar between 1 and its maximum; the minus button never
			// goes below 1.
			if (cardCountSeekBar.getProgress() >= cardCountSeekBar.getMax()) {
				return;
			}
			cardCountSeekBar.incrementProgressBy(1);
			return;
		} else if (v.getId() == R.id.cmdDecNumCards) {
			if (cardCountSeekBar.getProgress() <= 1) {
				return;
			}
			cardCountSeekBar.incrementProgressBy(-1);
			return;
		} else if (v.getId() == R.id.select_lesson_chkFromStock) {
			refreshLessonState();
			return;
		} else if (v.getId() == R.id.select_lesson_chk_favourite) {
			refreshLessonState();
			if (dueCardCount >= 1 || !favouriteCheck.isChecked()) {
				return;
			}
		} else if (v.getId() == R.id.select_lesson_chkwithtimelimit) {
			refreshLessonState();
			// With cards due or the box cleared, checking the time limit asks for a duration when
			// none is set yet; with nothing due and the box checked, the options toast appears
			// instead.
			if (dueCardCount >= 1 || !timeLimitCheck.isChecked()) {
				if (timeLimitCheck.isChecked()) {
					if (state.score == 0) {
						showExamDurationDialog();
					}
				}
				return;
			}
		} else if (v.getId() == R.id.select_lesson_chk_cards_from_level) {
			refreshLessonState();
			if (dueCardCount >= 1 || !cardsFromLevelCheck.isChecked()) {
				return;
			}
		} else if (v.getId() == R.id.lesson_select_cmdStart) {
			// Free users cannot start once the licensed card count is over 1500.
			if (!GlobalData.isPremium(context)) {
				if (cardLimit > 1500) {
					showMessageDialog(getString(R.string.main_msg_free_version), String.format(getString(R.string.main_msg_num_allowed_cards_exceeded), 1500));
					return;
				}
			}
			if (timeLimitCheck.isChecked()) {
				if (state.score == 0) {
					showExamDurationDialog();
					return;
				}
			}
			// State is saved before launch, since the session screen reads the selection from
			// preferences.
			state.stateA = 0;
			saveState();

			Intent myIntent = new Intent();
			myIntent.setClass(this, MemoStep6Lesson.class);
			try {
				// requestCode must be set before launch, because the result callback reads it to
				// pass it on to handleActivityResult.
				requestCode = 3;
				resultLauncher.launch(myIntent);
			} catch (Exception e) {

			}
			return;
		} else if (v.getId() == R.id.lesson_select_cmdBack) {
			showActivateCardsDialog();
			return;
		} else if (v.getId() == R.id.lesson_select_cmdSettings) {
			try {
				Intent myIntent = new Intent();
				myIntent = new Intent(this, MemoStep6Settings2.class);
				// The settings screen learns the orientation through a static setter before it is
				// started.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					MemoStep6Settings2.setLandscapeMode(true);
				} else {
					MemoStep6Settings2.setLandscapeMode(false);
				}
				requestCode = 1;
				resultLauncher.launch(myIntent);
			} catch (Exception e) {
				AppLogger.logErrorWithTag("MemoStep6SelectLesson", "", e);
				showInfoDialog(getString(R.string.edit_errormsg_title), getString(R.string.lesson_msg_error_editing_settings));
			}
			return;
		} else {
			return;
		}

		toast.setText(context.getString(R.string.select_lesson_toast_options));
		toast.show();
	}

	@SuppressWarnings("unused")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_lesson_single2);
		Bundle extras = getIntent().getExtras();
		// selIndex defaults to 0 when the extras have no such key.
		if (extras != null) {
			selectedSubjectSourceId = extras.getString("sId");
			selectedIndex = extras.getInt("selIndex");
		}

		context = this;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// The up button first returns from the detail view to the list and only closes the
			// screen when the list is showing.
			final ImageButton upButton = (ImageButton)findViewById(R.id.ibBack);
			upButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (viewFlipper.getVisibility() == View.VISIBLE && viewFlipper.getCurrentView().getId() == R.id.layout_select_lesson_detail) {
						flipLessonView(false, true);
					} else {
						closeScreen();
					}
				}
			});
		}

		// Every result is passed to handleActivityResult with the requestCode of the last launch.
		resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(ActivityResult result) {
				handleActivityResult(requestCode, result.getResultCode(), result.getData());
			}
		});

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			final ImageButton upButton = (ImageButton)findViewById(R.id.ibBack);
			upButton.setImageResource(R.drawable.nav_back_white);
		}

		// State is loaded before the views are wired, because onTabShown below already reads it
		// through refreshLessonState.
		loadState();
		MemoStep6Settings2.setLandscapeMode(false);

		learnTabView = (LinearLayout)findViewById(R.id.tabLearn);
		trainTabView = (LinearLayout)findViewById(R.id.tabTrain);
		examTabView = (LinearLayout)findViewById(R.id.tabExam);
		tabLayout = (TabLayout)findViewById(R.id.tabSelectLesson);

		TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				onTabShown(tab);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				for (int i = 0; i < tab.view.getChildCount(); i++) {
					View tabViewChild = tab.view.getChildAt(i);
					if (tabViewChild instanceof TextView) {
						((TextView)tabViewChild).setTypeface(null, Typeface.NORMAL);
					}
				}
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		};

		// Add tab selected listener
		tabLayout.addOnTabSelectedListener(listener);

		backButton = (Button)findViewById(R.id.lesson_select_cmdBack);
		startButton = (Button)findViewById(R.id.lesson_select_cmdStart);
		settingsButton = (Button)findViewById(R.id.lesson_select_cmdSettings);

		viewFlipper = (ViewFlipper)findViewById(R.id.select_lesson_layout_switcher);

		String toolbarTitle = getString(R.string.select_subject_lesson);
		setTitle(toolbarTitle);

		directionButton = (Button)findViewById(R.id.tbDirection);
		numCardsLabel = (TextView)findViewById(R.id.lblNumCards);
		stockCountLabel = (TextView)findViewById(R.id.lblNumCardsStock);
		cardCountSeekBar = (SeekBar)findViewById(R.id.seekNumCardsToLearn);
		incCardsButton = (ImageView)findViewById(R.id.cmdIncNumCards);
		decCardsButton = (ImageView)findViewById(R.id.cmdDecNumCards);
		setCountLabel = (TextView)findViewById(R.id.lblNumCardsSet);
		favouriteCheck = (CheckBox)findViewById(R.id.select_lesson_chk_favourite);
		favouriteIcon = (ImageView)findViewById(R.id.select_lesson_favourite_checked);
		timeLimitCheck = (CheckBox)findViewById(R.id.select_lesson_chkwithtimelimit);
		fromStockCheck = (CheckBox)findViewById(R.id.select_lesson_chkFromStock);

		cardsFromLevelCheck = (CheckBox)findViewById(R.id.select_lesson_chk_cards_from_level);
		levelSpinner = (Spinner)findViewById(R.id.cboSelectLessonLevel);
		levelSpinner.setOnItemSelectedListener(this);

		directionLine = (LinearLayout)findViewById(R.id.line_tbDirection);
		directionLayout = (LinearLayout)findViewById(R.id.layout_tbDirection);
		statLevel0Text = (TextView)findViewById(R.id.stat_level_0);
		statLevel1Text = (TextView)findViewById(R.id.stat_level_1);
		statLevel2Text = (TextView)findViewById(R.id.stat_level_2);
		statLevel3Text = (TextView)findViewById(R.id.stat_level_3);
		statLevel4Text = (TextView)findViewById(R.id.stat_level_4);
		statLevel5Text = (TextView)findViewById(R.id.stat_level_5);
		statLevel6Text = (TextView)findViewById(R.id.stat_level_6);

		trainModeLabel = (TextView)findViewById(R.id.lblTrainMode);
		noActiveTrainCardsLabel = (TextView)findViewById(R.id.lblNoActiveCardsForTrainingInSelection);
		examTable = (TableLayout)findViewById(R.id.tableLayoutExam);
		noActiveExamCardsLabel = (TextView)findViewById(R.id.lblNoActiveCardsForTestInSelection);
		examMessageTable = (TableLayout)findViewById(R.id.tableLayoutExamMessage);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.opt_level, R.layout.spinner_small);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		levelSpinner.setAdapter(adapter);

		backButton.setOnClickListener(this);
		startButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);

		directionButton.setOnClickListener(this);
		fromStockCheck.setOnClickListener(this);
		cardsFromLevelCheck.setOnClickListener(this);
		cardCountSeekBar.setOnSeekBarChangeListener(this);
		incCardsButton.setOnClickListener(this);
		decCardsButton.setOnClickListener(this);
		favouriteCheck.setOnClickListener(this);

		timeLimitCheck.setOnClickListener(this);
		viewFlipper.setOnTouchListener(this);

		if (state != null) {
			// stateD, taken from the NoSwappedCards preference, hides both direction controls.
			if (state.stateD != 0) {
				directionLine.setVisibility(View.GONE);
				directionLayout.setVisibility(View.GONE);
			}
			boolean b = state.stateC != 0;
		}

		// Showing the learn tab at start also performs the first recount.
		onTabShown(tabLayout.getTabAt(0));

		try {
			lessonList = (ExpandableListView)findViewById(R.id.lesson_expandable_list);
			lessonList.setGroupIndicator(null);
			// Group clicks record the group position and delegate to selectItem, which returns
			// false so the list still expands or collapses the group.
			lessonList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					Boolean retval = false;
					if (groupPosition >= 0) {
						int index = parent.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
						parent.setItemChecked(index, true);
						selectedGroupPos = groupPosition;
						retval = selectItem(groupPosition, -1);
						return retval;
					}
					return retval;
				}
			});

			lessonList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				// Wird ausgelöst, wenn ein Kind selektiert wird
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, final int childPosition, long id) {
					return selectItem(groupPosition, childPosition);
				}
			});

			updateButtonStates();
		} catch (Exception ex) {
			AppLogger.logErrorWithTag("MemoStep6SelectLesson", "onCreate", ex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.select_lesson_menu, menu);
		return true;
	}

	/**
	 * Clears the selection and both positions, then saves, so the next time the screen opens
	 * nothing is selected.
	 */
	@Override
	public void onDestroy() {
		if (state != null) {
			state.lastDate = "";
			state.lastResult = "";
			state.answer = "";
			state.tag = "";
			state.category = "";
			state.lastInterval = -1;
			state.reviewCount = -1;
			saveState();
		}
		try {
			dismissProgressDialog(DIALOG_PROGRESS);
		} catch (Exception e) {
		}
		if (database != null) {
			database = null;
		}
		super.onDestroy();
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View v, int id, long p4) {
		// Only the level spinner is registered with this listener here, so a level change leads to
		// a recount.
		if (adapterView.getId() == R.id.tbDirection || adapterView.getId() == R.id.cboSelectLessonLevel) {
			refreshLessonState();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on the detail view returns to the list instead of closing; a repeat count of 0
		// ignores the repeats a held key sends.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && viewFlipper.getVisibility() == View.VISIBLE
				&& viewFlipper.getCurrentView().getId() == R.id.layout_select_lesson_detail) {
			flipLessonView(false, true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent myIntent = new Intent();
		final EditText edCategory = new EditText(this);
		/*
		 * Steuerung der Eingabe v. Zeichen (InputFilter)
		 */
		InputFilter[] FilterArray = new InputFilter[1];
		// Die max. Anzahl der erlaubten Zeichen muss dem cast nach InputFilter.LengthFilter übergeben werden
		FilterArray[0] = new InputFilter.LengthFilter(32);
		edCategory.setFilters(FilterArray);

		// The menu offers card activation, settings (always opened in portrait mode) and home,
		// which flips back from the detail view or closes the screen.
		if (item.getItemId() == R.id.mnu_activate_cards) {
			showActivateCardsDialog();
		} else if (item.getItemId() == R.id.mnusettings) {
			try {
				myIntent = new Intent(this, MemoStep6Settings2.class);
				MemoStep6Settings2.setLandscapeMode(false);
				requestCode = 1;
				resultLauncher.launch(myIntent);
			} catch (Exception e) {
				AppLogger.logErrorWithTag("MemoStep6SelectLesson", "", e);
				showInfoDialog(getString(R.string.edit_errormsg_title), getString(R.string.lesson_msg_error_editing_settings));
			}
			return false;

		} else if (item.getItemId() == android.R.id.home) {
			if (viewFlipper.getVisibility() == View.VISIBLE && viewFlipper.getCurrentView().getId() == R.id.layout_select_lesson_detail) {
				flipLessonView(false, true);
				return true;
			} else {
				finish();
			}
		}
		return false;
	}

	@Override
	protected void onPause() {
		try {
			saveState();
		} catch (Exception e) {
			AppLogger.logErrorWithTag("MemoStep6SelectLesson", "", e);
		}
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// While the list view is showing, no menu is shown.
		if (viewFlipper.getVisibility() == View.VISIBLE && viewFlipper.getCurrentView().getId() == R.id.layout_select_lesson_list) {
			// Bei Anzeige der Listenansicht werden keine Optionen angezeigt
			return false;
		} else {

			return super.onPrepareOptionsMenu(menu);
		}
	}

	/**
	 * Clamps the chosen count to a valid session size: with 15 due, 0 becomes 1 and 20 becomes 15;
	 * with nothing due it stays 0. The clamped value goes to the label and state.repeatCount,
	 * while the seek bar keeps the raw position.
	 */
	@Override
	public void onProgressChanged(SeekBar seekControl, int value, boolean fromTouch) {
		if (skipOnChange) {
			return;
		}
		try {
			cardsToLearn = value;
			if (cardsToLearn < 1) {
				if (dueCardCount > 0) {
					cardsToLearn = 1;
				} else {
					cardsToLearn = 0;
				}
			}
			if (cardsToLearn > dueCardCount) {
				cardsToLearn = dueCardCount;
			}
			// skipOnChange stays set while the label and state are updated, so any progress event
			// raised meanwhile is ignored.
			skipOnChange = true;
			setCountLabel.setText(String.format(context.getString(R.string.lesson_label_num_cards_set), cardsToLearn));
			if (state != null) {
				state.repeatCount = cardsToLearn;
			}
		} catch (Exception ex) {
			AppLogger.logErrorWithTag("MemoStep6SelectLesson", "", ex);
			showInfoDialog(getString(R.string.edit_errormsg_title), getString(R.string.lesson_msg_error_editing_settings));
		}

		skipOnChange = false;
	}

	/**
	 * Three paths follow: return early after settings, restore the last selection after a session,
	 * or rebuild the whole list on a background thread.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// A new handler and toast are made on every resume; the load thread posts to this handler,
		// and the selection code shows this toast.
		handler = new Handler(Looper.getMainLooper());
		toast = Toast.makeText(getApplicationContext(), null, Toast.LENGTH_LONG);
		try {
			// The database is opened again on every resume; if this fails, an error dialog is
			// shown and the screen closes.
			if (database != null) {
				database = null;
			}
			database = DataAdapter.getInstance(this);
		} catch (Exception e) {
			new AlertDialog.Builder(context).setTitle(getString(R.string.error_title_open_database))
					.setMessage(getString(R.string.error_message_open_database) + " " + e.toString()).setPositiveButton(getString(R.string.back_menu_text), null).create().show();
			finish();
			return;
		}
		loadSettings();
		if (activityResultState == 1) {
			return;
		}
		loadState();
		if (userKey.length() < 1) {
			new AlertDialog.Builder(context).setTitle(getString(R.string.error_title_open_database)).setMessage(getString(R.string.error_message_open_database))
					.setPositiveButton(getString(R.string.back_menu_text), null).create().show();
			finish();
			return;
		}

		// Restore applies after a session, or when a lesson is still selected with both positions
		// set. If reloadNeeded is set but no lesson position is known, the list is rebuilt in full
		// instead.
		if (reloadNeeded || state != null && state.lastDate.length() > 0 && state.tag.length() > 0 && selectedGroupPos > -1 && selectedChildPos > -1) {
			setTitle(state.tag);
			TabLayout.Tab tab = tabLayout.getTabAt(0);
			// The tab view is chosen from the saved mode flags: shuffled for learn, reversed for
			// exam, otherwise train.
			if (state.shuffled) {
				tab = tabLayout.getTabAt(0);
			} else if (state.reversed) {
				tab = tabLayout.getTabAt(2);
			} else {
				tab = tabLayout.getTabAt(1);
			}
			onTabShown(tab);

			// Check boxes are restored from `state`; a positive sessionCount means the level
			// filter was on.
			favouriteCheck.setChecked(state.flagB);
			fromStockCheck.setChecked(state.selected);
			timeLimitCheck.setChecked(state.flagA);
			cardsFromLevelCheck.setChecked(state.sessionCount > 0);
			// The selected lesson's and subject's summary lines are recounted, and the adapter is
			// set again so the list shows them, then the group is re-expanded and the child
			// reselected and checked.
			if (lessonListAdapter != null && selectedGroupPos > -1 && selectedChildPos > -1) {
				LessonItem lessonItem = (LessonItem)lessonListAdapter.getChild(selectedGroupPos, selectedChildPos);
				if (lessonItem == null)
					return;

				Subject subject = (Subject)lessonListAdapter.getGroup(selectedGroupPos);
				try {
					int numAll = database.countCardsFiltered(lessonItem.lessonId, 0, false, false, false, false);
					int numDue = database.countLearnableCards(lessonItem.lessonId, 0, false);
					int numStockpile = database.countCardsInLesson(lessonItem.lessonId, 0, false, false, false, (byte)0, (byte)1, (byte)0, false, false);
					lessonItem.lessonInfo = String.format(context.getString(R.string.select_subject_lesson_info_all) + " %d, " + context.getString(R.string.select_subject_lesson_info_stock)
							+ "%d", numAll, numStockpile);
					lessonItem.lessonLine3 = String.format(context.getString(R.string.select_subject_lesson_info_duedate) + " %d", numDue);

					numAll = database.countCardsInRange(subject.id, 0, false, false);
					numDue = database.countDueCards(subject.id, 0);
					numStockpile = database.countCardsInSubject(subject.id, 0, false, false, false, (byte)0, (byte)1, (byte)0);
					subject.subjectInfo = String.format(context.getString(R.string.select_subject_lesson_info_all) + " %d, " + context.getString(R.string.select_subject_lesson_info_stock)
							+ " %d", numAll, numStockpile);
					subject.subjectLine2 = String.format(context.getString(R.string.select_subject_lesson_info_duedate) + " %d", numDue);
					lessonList.setAdapter(lessonListAdapter);
					lessonList.expandGroup(selectedGroupPos);
					lessonList.setSelectedChild(selectedGroupPos, selectedChildPos, true);
					int index = lessonList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(selectedGroupPos, selectedChildPos));
					lessonList.setItemChecked(index, true);
				} catch (SQLException e) {
					AppLogger.logErrorWithTag("MemoStep6SelectLesson", "", e);
				} catch (Exception e) {
					AppLogger.logErrorWithTag("MemoStep6SelectLesson", "", e);
				}

				// Level statistics are refreshed only in train mode.
				refreshLessonState();
				if (state.reversed || state.shuffled) {
				} else {
					// Statistik anzeigen
					showStatistics(state.lastDate);
				}
				updateButtonStates();
				return;
			}
		}

		// If the licensed card count cannot be read, the screen closes, because the start button's
		// limit check depends on it.
		try {
			cardLimit = database.countLicensedCards(userKey);
		} catch (Exception e) {
			AppLogger.logErrorWithTag("MemoStep6SelectLesson", "", e);
			finish();
			return;
		}
		// Lese Fächer und Lektionen
		showProgressDialog(DIALOG_PROGRESS);
		// The list view is shown at once, without animation, while the list loads.
		flipLessonView(false, false);

		new Thread() {
			@Override
			public void run() {
				// retval true means the load failed; it becomes false only when the adapter was
				// built, and only then is it installed on the UI thread.
				boolean retval = true;
				try {
					// Nimmt Daten aus den Tables mit bestimmten values
					lessonListAdapter = new LessonListAdapter();
					retval = false;
				} catch (Exception ex) {
					AppLogger.logErrorWithTag("MemoStep6SelectLesson", "LessonListAdapter", ex);
				}

				if (!retval) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								lessonList.setAdapter(lessonListAdapter);
								if (lessonListAdapter.getGroupCount() > 0) {
									// When the intent named a subject, that group is expanded,
									// otherwise group 0. In a layout where the flipper is GONE,
									// the first lesson of that group is also selected at once.
									if (selectedSubjectSourceId.length() > 0 && selectedIndex > -1) {
										lessonList.expandGroup(selectedIndex);
										if (lessonListAdapter.getChildrenCount(selectedIndex) > 0 && lessonListAdapter.isChildSelectable(selectedIndex, 0)) {
											if (viewFlipper.getVisibility() == View.GONE) {
												selectItem(selectedIndex, 0);
											}
										}
									} else {
										lessonList.expandGroup(0);
										if (lessonListAdapter.getChildrenCount(0) > 0 && lessonListAdapter.isChildSelectable(0, 0)) {
											if (viewFlipper.getVisibility() == View.GONE) {
												selectItem(0, 0);
											}
										}
									}
								}
								// When the flipper is visible, the first lesson of the group named
								// by the intent is selected only if the list has row views.
								if (selectedSubjectSourceId.length() > 0 && selectedIndex > -1) {
									if (lessonList.getCount() > 0) {
										lessonList.expandGroup(selectedIndex);
										if (lessonList.getChildCount() > 0) {
											lessonList.setSelectedChild(selectedIndex, 0, true);
											if (viewFlipper.getVisibility() == View.VISIBLE) {
												selectItem(selectedIndex, 0);
											}
										}
									}
								}
								updateButtonStates();
							} catch (Exception ex) {
								AppLogger.logErrorWithTag("MemoStep6SelectLesson", "", ex);
							}
						}
					});

				}
				// The progress dialog is dismissed whether or not loading succeeded.
				dismissProgressDialog(DIALOG_PROGRESS);
			}
		}.start();
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
	}

	/**
	 * Detects horizontal swipes on the flipper from the ACTION_DOWN and ACTION_UP positions. Down
	 * at (100, 200) and up at (40, 230) moves 30 px vertically, under 60, and 60 px left, over 3,
	 * so it flips to the detail view. It always returns false, so other handling of the touch goes
	 * on.
	 */
	@Override
	public boolean onTouch(View touchedView, MotionEvent event) {
		if (viewFlipper.getVisibility() == View.VISIBLE) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				moveX = event.getX();
				moveY = event.getY();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				float newX = event.getX();
				float newY = event.getY();

				if (moveY + deltaY < newY || moveY - deltaY > newY) {
					return false;
				}

				// A left swipe opens the detail view only when a subject id and a lesson id are
				// selected.
				if ((moveX) - deltaX > newX) {
					// Swipe left (next)
					if (state.lastResult.length() > 0 && state.lastDate.length() > 0) {
						flipLessonView(true, true);
					}
				}

				if ((moveX) + deltaX < newX) {
					// Swipe right (previous)
					flipLessonView(false, true);
				}
			}
		}
		return false;
	}

	/**
	 * Titles go to the tvTitle text view in the layout rather than to the window title.
	 */
	@Override
	public void setTitle(CharSequence title) {
		final TextView tv = (TextView)findViewById(R.id.tvTitle);
		tv.setText(title);
	}
}
