/*
 * Lists the current user's subjects and their lessons in an expandable list, and lets the user
 * add, edit and delete them. The list model is built on a worker thread from the database and
 * attached on the main thread through a Handler. Group, child and context-menu clicks record the
 * current subject and lesson in the shared SelectionSettings object, which is saved to preferences
 * before another screen opens. Clicking a lesson opens the card editor, and onResume decides from
 * the result whether to refresh one row or reload everything.
 */
package de.tellalin.TellaLin_android;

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
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.Book;
import de.tellalin.TellaLin_android.model.Course;
import de.tellalin.TellaLin_android.model.LessonItem;
import de.tellalin.TellaLin_android.model.Subject;
import de.tellalin.TellaLin_android.util.AppPrefs;
import de.tellalin.TellaLin_android.util.AppUtils;
import de.tellalin.tellalin_android_2.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class MemoStep6SelectInputMT extends MemoStep6Base implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private AlertDialog progressDialog;
	private Handler handler;
	private Context context;
	/**
	 * Shared selection record: lastResult holds the subject id, answer the subject name, tag the
	 * lesson name, lastDate the lesson id, and lastInterval/reviewCount the stored subject and
	 * lesson list positions.
	 */
	private SelectionSettings state=null;
	private DataAdapter database=null;
	private String userId="";
	/**
	 * Both maps are reassigned by the adapter constructor while the list is rebuilt, and are read
	 * only there.
	 */
	private TreeMap<String, Book> subjects;
	private TreeMap<String, Course> lessons;
	private ExpandableListView expandableList;
	private ExpandableListAdapter expandableAdapter;
	private boolean returnedFromEdit = false;
	/**
	 * Positions in the current adapter, with -1 meaning nothing is chosen; addLesson and the
	 * edit-return path in onResume need these to match the adapter that is attached.
	 */
	private int selectedGroupPos=-1;
	private int selectedChildPos=-1;
	private boolean subjectAdded;
	private String pendingSelection;
	/**
	 * Read by the result callback when the launched screen returns, so it must be set before each
	 * launch.
	 */
	private int pendingRequestCode = -1;
	private ActivityResultLauncher<Intent> addLessonLauncher;

	/**
	 * The OK button's listener does nothing, so the dialog only closes.
	 */
	private void showMessage(String title, String msg) {
		AlertDialog.Builder builder;
		AlertDialog alertDialog;
		Context mContext = this;
		String txtmessage=msg;
		builder = new AlertDialog.Builder(mContext);
		alertDialog = builder.setTitle(title)
		.setMessage(txtmessage)
		.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    }
		})
		.create();
		alertDialog.show();
	}

	/**
	 * Builds a single-line name prompt of up to 32 characters; true adds a subject, false adds a
	 * lesson to the subject whose id is in state.lastResult. Input is trimmed and empty input is
	 * ignored.
	 */
	private void showAddDialog(boolean bSubject) {
		final boolean isSubject = bSubject;
		final EditText txtname = new EditText(this);
		Book subject;
		// Used both to limit input through LengthFilter and to fill the %d-style limit in the
		// dialog message.
		final Integer maxchars = 32;
		InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxchars);
        txtname.setFilters(FilterArray);
		txtname.setInputType(InputType.TYPE_CLASS_TEXT);
		txtname.setSingleLine();
		AlertDialog.Builder inputAlertDialog;
		if (isSubject){
			inputAlertDialog = new AlertDialog.Builder(this).setTitle(this.context.getString(R.string.edit_subject_add))
					.setMessage(String.format(this.context.getString(R.string.edit_msg_max_chars), maxchars))
					.setView(txtname)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String subjectname = txtname.getText().toString().trim();
							if ((subjectname.length() > 0)) {
								if (addSubject(subjectname)) {
									subjectAdded = true;
								}
							}
						}
					});
			inputAlertDialog.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Canceled.
						}
					});
			inputAlertDialog.show();
		}
		else {
			subject=null;
			try {
				// A lookup failure is only logged; subject then stays null and no dialog appears.
				subject = database.getSubject(state.lastResult);
			} catch (Exception e) {
				AppLogger.logErrorMessage("MemoStep6SelectInputMT","",e);
			}
			if (subject==null){
				return;
			}
			// When isValid reports false the subject may not take own lessons, so a fixed notice
			// replaces the prompt.
			if (!subject.isValid()){
				showMessage(this.context.getString(R.string.edit_lesson_add), "In einem Fach mit Verlagsinhalte können keine eigenen Lektionen hinzugefügt werden. Bitte erzeugen Sie dafür ein separates Fach.");
				return;
			}
			inputAlertDialog = new AlertDialog.Builder(this).setTitle(this.context.getString(R.string.edit_lesson_add))
					.setMessage(String.format(this.context.getString(R.string.edit_msg_max_chars), maxchars))
					.setView(txtname)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String lessonname = txtname.getText().toString().trim();
							if ((lessonname.length() > 0)) {
								addLesson(lessonname);
							}
						}
					});
			inputAlertDialog.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Canceled.
						}
					});
			inputAlertDialog.show();
		}
	}

	/**
	 * Rebuilds the whole adapter off the main thread and then reselects a row by name: a lesson
	 * inside the group at selectedGroupPos when isLesson is true, otherwise a subject group. An
	 * empty selectName only reloads.
	 */
	private void reloadList(final boolean isLesson, final String selectName) {
		final boolean selectLesson=isLesson;
		showProgress(20);
		Thread thread = new Thread() {
			@Override
			public void run() {
				boolean failed=false;
				try {
					// The constructor runs the database queries, which is why it is built on this
					// worker thread.
					expandableAdapter = new SubjectLessonAdapter();
				}
				catch (Exception e) {
					failed = true;
				}
				if (!failed) {
					// Views may only be touched on the main thread, so attaching the adapter and
					// selecting rows is posted to the main-looper handler.
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								int ix;
								int ixselected = -1;
								expandableList.setAdapter(expandableAdapter);
								// Example: selectName "Unit 3", isLesson true, selectedGroupPos 1
								// whose children are "Unit 1" and "Unit 3": the loop finds ix 1,
								// expands group 1 and selects child 1.
								if (selectName.length() > 0) {
									if (selectLesson) {
										if (selectedGroupPos>=0){
											for (ix = 0; ix < expandableAdapter.getChildrenCount(selectedGroupPos); ix++) {
												if (((LessonItem) expandableAdapter.getChild(selectedGroupPos, ix)).lessonName.equals(selectName)) {
													ixselected=ix;
													expandableList.expandGroup(selectedGroupPos);
													expandableList.setSelectedChild(selectedGroupPos, ixselected, true);
													break;
												}
											}
										}
									} else
										for (ix = 0; ix < expandableAdapter.getGroupCount(); ix++) {
											if (((Subject) expandableAdapter.getGroup(ix)).subjectName.equals(selectName)){
												expandableList.setSelectedGroup(ix);
											}
										}
								}
								onListUpdated();
							}
							catch (Exception e) {
								AppLogger.logErrorWithTag("MemoStep6SelectInputMT","",e);
							}
						}
					});
				}
				// Runs right after posting, so the progress dialog can close before the posted
				// work has attached the list.
				dismissProgress(20);
			}
		};
		thread.start();
	}

	/**
	 * Inserts a lesson under the subject in state.lastResult and returns true only when
	 * insertLesson gives a non-zero id. A name already present among the selected group's children
	 * shows a notice and returns false.
	 */
	private boolean addLesson(String lessonName) {
		boolean alreadyExists = false;
		long lessonId = 0;
		Course lesson = null;
		// If the name, the user id or the subject id is empty, the method returns false without
		// any message.
		if (lessonName.length() > 0 && userId.length() > 0 && state.lastResult.length() > 0) {
			// Without an adapter or a selected group, lessonId stays 0 and the generic add-lesson
			// error below is shown.
			if (expandableAdapter != null && selectedGroupPos > -1) {
				int ix = 0;
				try {
					for (ix = 0; ix < expandableAdapter.getChildrenCount(selectedGroupPos); ix++) {
						if (((LessonItem) expandableAdapter.getChild(selectedGroupPos, ix)).lessonName.equals(lessonName)) {
							alreadyExists = true;
							String message = String.format(this.getString(R.string.edit_msg_lesson_already_exists), lessonName);
							showMessage(this.getString(R.string.edit_message_title_lesson), message);
							break;
						}
					}
					if (alreadyExists){
						return false;
					}
					lesson = new Course();
					lesson.setName(lessonName);
					lesson.ParentId = state.lastResult;
					lesson.updateLicence();
					lessonId = database.insertLesson(lesson);
					// On success the list is rebuilt and the new lesson is selected inside the
					// same group.
					if (lessonId != 0) {
						this.reloadList(true,lessonName);
					}
				}
				catch (Exception e) {
					AppLogger.logErrorWithTag("MemoStep6SelectInputMT","",e);
					lessonId = 0;
				}
			}
			if (lessonId == 0) {
				showMessage(this.getString(R.string.edit_errormsg_title), this.getString(R.string.edit_msg_error_add_lesson));
			}
		}
		return !(lessonId == 0);
	}

	/**
	 * Inserts a subject for userId after checking that no group already has the same name; an id
	 * of zero or below counts as failure and shows an error. Returns true only when the insert
	 * succeeded.
	 */
	private boolean addSubject(String subjectName) {
		boolean failed = false;
		boolean alreadyExists = false;
		long subjectId = 0;
		Book subject = null;
		if (subjectName.length() > 0 && userId.length() > 0) {
			if (expandableAdapter != null) {
				int ix = 0;
				try {
					for (ix = 0; ix < expandableAdapter.getGroupCount(); ix++) {
						if (((Subject) expandableAdapter.getGroup(ix)).subjectName.equals(subjectName)) {
							alreadyExists = true;
							String message = String.format(this.getString(R.string.edit_msg_subject_already_exists), subjectName);
							showMessage(this.getString(R.string.edit_message_title_subject), message);
							break;
						}
					}
					if (alreadyExists) return false;
					subject = new Book();
					subject.setName(subjectName);
					subject.UserId = userId;
					subject.updateLicence();
					subjectId = database.insertSubject(subject);
					// On success the reload selects the new subject by its name.
					if (subjectId <= 0L) failed = true;
					if (!failed) reloadList(false,subjectName);
				}
				catch (Exception e) {
					AppLogger.logErrorWithTag("MemoStep6SelectInputMT","",e);
					failed = true;
				}
			}
			else failed = true;
			if (failed) showMessage(this.getString(R.string.edit_errormsg_title), this.getString(R.string.edit_msg_error_add_subject));
		}
		else failed = true;
		return !failed;
	}

	/**
	 * The id argument is ignored; any showing progress dialog is closed and exceptions from
	 * dismiss are swallowed.
	 */
	private void dismissProgress(int id) {
			try {
				if ((progressDialog != null) && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			catch (Exception e) {
			}
	}

	/**
	 * Asks before soft-deleting the lesson in state.lastDate; it needs both a lesson name in
	 * state.tag and a subject id in state.lastResult, otherwise nothing happens.
	 */
	private void confirmDeleteLesson() {
		AlertDialog.Builder builder;
		AlertDialog alertDialog;
		if ((state.tag.length() > 0) && (state.lastResult.length() > 0)) {
			String txt = "Die Lektion '" + state.tag + "' wirklich löschen?";
			builder = new AlertDialog.Builder(this).setTitle(context.getString(R.string.select_edit_delete_lesson)).setMessage(txt)
					.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									boolean failed = true;
									try {
										// Success is counted only when softDeleteLesson returns 2
										// or more; any smaller value or an exception shows the
										// delete error.
										long r = database.softDeleteLesson(state.lastDate);
										if (r >= 2L){
											failed = false;
										}
									}
									catch (Exception e) {
										AppLogger.logErrorWithTag("MemoStep6SelectInputMT","",e);
									}
									if(failed) showMessage(context.getString(R.string.edit_errormsg_title), context.getString(R.string.edit_msg_error_delete_lesson));
									// The list is reloaded whether or not the delete worked,
									// reselecting the subject named in state.answer.
									reloadList(false,state.answer);
								}
							});
			builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Canceled.
						}
					});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * Asks before soft-deleting the subject in state.lastResult; both its name and id must be
	 * non-empty.
	 */
	private void confirmDeleteSubject() {
		AlertDialog.Builder builder;
		AlertDialog alertDialog;
		if ((state.answer.length() > 0) && (state.lastResult.length() > 0)) {
			String txt = "Das Fach '" + state.answer + "' wirklich löschen?";
			builder = new AlertDialog.Builder(this).setTitle(context.getString(R.string.select_edit_delete_subject)).setMessage(txt)
					.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									boolean failed = true;
									try {
										long r = database.softDeleteSubject(state.lastResult);
										// Here the threshold for success is 3 or more.
										if (r >= 3) failed=false;
									}
									catch (Exception e) {
										AppLogger.logErrorWithTag("MemoStep6SelectInputMT","",e);
									}
									if(failed) showMessage(context.getString(R.string.edit_errormsg_title), context.getString(R.string.edit_msg_error_delete_subject));
									// Reloads without a selection, since the deleted subject
									// should no longer be listed.
									reloadList(false,"");
								}
							});
			builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Canceled.
						}
					});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	private void onListUpdated() {
	}

	/**
	 * Reads the selection and the flags from preferences into state and reads the user id from
	 * AppPrefs.
	 */
	private void loadState() {
		SharedPreferences settings;
		settings = AppUtils.getPreferences(this);
		// Once state exists the method returns at once, so later calls such as the one in onResume
		// leave state and userId as they are.
		if (state != null) {
			return;
		}
		state = GlobalData.loadSelection(settings);
		if (state == null) {
			state = new SelectionSettings();
		}
		AppPrefs appPrefs = AppPrefs.getInstance(context);
		userId = appPrefs.getUid();
		// The user id is copied into state.question so that it is saved along with the selection.
		state.question=userId;
		state.lastInterval=settings.getInt("SelSubjectPos", -1);
		state.reviewCount=settings.getInt("SelLessonPos", -1);
		state.lastReviewTime="";
		state.stateA=(byte)1;
		// Each of the three boolean preferences is stored in state, the first two as byte 1 or 0
		// and the last as a boolean.
		boolean PublisherSubjects = settings.getBoolean("PublisherApp", false);
		boolean UndoSwapCards = settings.getBoolean("NoSwappedCards", false);
		boolean SeparateCollections = settings.getBoolean("LocalStorage", false);
		state.stateC=(byte)(PublisherSubjects ? 1 : 0);
		state.stateD=(byte)(UndoSwapCards ? 1 : 0);
		state.flagged=SeparateCollections;
	}

	/**
	 * Stores the two positions under their own keys and the rest through GlobalData.saveSelection,
	 * all in one editor.
	 */
	private void saveState() {
		SharedPreferences.Editor editor = AppUtils.getPreferences(this).edit();
		editor.putInt("SelSubjectPos", state.lastInterval);
		editor.putInt("SelLessonPos", state.reviewCount);
		GlobalData.saveSelection(editor, state);
		// commit writes synchronously, so the data is on disk before a launched screen reads it.
		editor.commit();
	}

	@Override
	public void onClick(View v) {
		boolean issubject = false;
		// The add-subject case falls through on purpose: it sets issubject and then shares the
		// showAddDialog call with the add-lesson case.
		switch (v.getId()) {
		case R.id.input_add_subject:
			issubject = true;
		case R.id.input_add_lesson:
			showAddDialog(issubject);
			break;
		}
	}
	/**
	 * Sets up the toolbar, the result launcher, the button listeners and the list's click
	 * handlers. The database is not opened here but in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_input_list);
		context = this;
		// On these versions the subject heading view is hidden.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar_child);
			setSupportActionBar(myToolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
			}
			findViewById(R.id.input_layout_lesson_list_txtSubject).setVisibility(View.GONE);
		}
		// The launcher is registered in onCreate because the Activity Result API requires
		// registration before the activity starts; the callback passes the code stored in
		// pendingRequestCode.
		addLessonLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				result -> onEditResult(pendingRequestCode, result.getResultCode(), result.getData()));
		findViewById(R.id.input_add_subject).setOnClickListener(this);
		findViewById(R.id.input_add_lesson).setOnClickListener(this);
		loadState();
		this.setTitle(this.getString(R.string.select_subject_lesson));
		handler = new Handler(Looper.getMainLooper());
		try {
			expandableList = (ExpandableListView) findViewById(R.id.input_expandable_list);
			expandableList.setGroupIndicator(null);
			registerForContextMenu(expandableList);
			// Choosing a subject clears the lesson part of the selection, stores the subject name
			// and id, and enables add-lesson only when both are non-empty.
			expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					if (groupPosition >= 0) {
						Subject subjectItem = ((Subject) expandableAdapter.getGroup(groupPosition));
						parent.setItemChecked(parent.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition)), true);
						selectedChildPos = -1;
						state.tag = "";
						state.lastDate = "";
						selectedGroupPos = groupPosition;
						state.answer = subjectItem.subjectName;
						state.lastResult = subjectItem.id;
						pendingSelection = "";
						findViewById(R.id.input_add_lesson).setEnabled(state.lastResult.length() > 0 && state.answer.length() > 0);
					}
					// Returning false lets the list still expand or collapse the group as usual.
					return false;
				}
			});
			// Choosing a lesson opens the card editor for it unless it holds unlicensed cards, in
			// which case a fixed notice is shown and nothing is stored.
			expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					if (groupPosition >= 0 && childPosition >= 0) {
						LessonItem lesson = ((LessonItem) expandableAdapter.getChild(groupPosition, childPosition));
						parent.setItemChecked(parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)), true);
						String lessonId = lesson.lessonId;
						// Any count above zero blocks the editor, so only lessons with none can be
						// opened.
						int quantity = database.countUnlicensedCards(lessonId);
						if (quantity > 0) {
							showMessage("Lernkarten hinzufügen", "In eine Lektion mit Verlagsinhalte können keine eigenen Lernkarten hinzugefügt werden. Bitte erzeugen Sie dafür ein separates Fach.");
							return true;
						}
						selectedGroupPos = groupPosition;
						selectedChildPos = childPosition;
						state.tag = lesson.lessonName;
						state.lastDate = lesson.lessonId;
						state.answer = lesson.subjectName;
						state.lastResult = lesson.subjectId;
						saveState();
						Intent intent = new Intent();
						intent.setClass(context, MemoStep6Edit.class);
						try {
							// Code 4 makes onEditResult set returnedFromEdit, so onResume
							// refreshes only this row's counts instead of reloading.
							pendingRequestCode = 4;
							addLessonLauncher.launch(intent);
						}
						catch (Exception e) {
							AppLogger.logError("MemoStep6SelectInputMT",e);
						}
						// True tells the list that the click was handled.
						return true;
					}
					return false;
				}
			});
			expandableList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
		catch (Exception e) {
			AppLogger.logErrorWithTag("MemoStep6SelectInputMT","",e);
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.select_input_menu, menu);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.select_input_menu, menu);
		return true;
	}
	/**
	 * First updates the selection from the long-pressed row, exactly as a click would, then runs
	 * the chosen action on it. Any other packed position type returns true without doing anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		LessonItem lesson;
		Subject group;
		long packedPosition;
		int packedType;
		ExpandableListView.ExpandableListContextMenuInfo info;
		info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		packedPosition = info.packedPosition;
		packedType = ExpandableListView.getPackedPositionType(packedPosition);
		if (packedType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
			int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
			if (groupPosition >= 0 && childPosition >= 0) {
				lesson=((LessonItem) expandableAdapter.getChild(groupPosition, childPosition));
				selectedGroupPos=groupPosition;
				selectedChildPos=childPosition;
				state.tag = lesson.lessonName;
				state.lastDate = lesson.lessonId;
				state.answer = lesson.subjectName;
				state.lastResult = lesson.subjectId;
			}
		}
		else if (packedType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
			if (groupPosition >= 0) {
				group=((Subject) expandableAdapter.getGroup(groupPosition));
				selectedChildPos = -1;
				state.tag = "";
				state.lastDate = "";
				selectedGroupPos = groupPosition;
				state.answer = group.subjectName;
				state.lastResult = group.id;
			}
		}
		else
			return true;
		// The actions below read state, so they depend on the selection set just above.
		if (item.getItemId() == R.id.mnuaddsubject) {
			showAddDialog(true);
		}
		else if (item.getItemId() == R.id.mnuaddlesson) {
			showAddDialog(false);
		}
		else if (item.getItemId() == R.id.mnueditsubject) {
			editSubject();
		}
		else if (item.getItemId() == R.id.mnudeletesubject) {
			confirmDeleteSubject();
		}
		else if (item.getItemId() == R.id.mnudeletelesson) {
			confirmDeleteLesson();
		}
		else if(item.getItemId() == R.id.mnuback){
			finish();
		}
		return false;
	}
	/**
	 * Resets both stored positions to -1 and saves, so the next visit starts with no position
	 * selected.
	 */
	@Override
	public void onDestroy() {
		try {
			dismissProgress(20);
		}
		catch (Exception e) {
			AppLogger.logError("MemoStep6SelectInputMT",e);
		}
		state.lastInterval = -1;
		state.reviewCount = -1;
		this.saveState();
		if (database != null){
			database = null;
		}
		super.onDestroy();
	}
	/** The subject editor preselects the subject at the stored list position. */
	private void editSubject() {
		state.lastInterval = selectedGroupPos;
		saveState();
		// Any code but 4 clears returnedFromEdit, so the list is rebuilt with the edited names.
		pendingRequestCode = 5;
		addLessonLauncher.launch(new Intent(context, MemoStep6EditSubject.class));
	}
	/**
	 * The result code and data are ignored; only the request code matters.
	 */
	public void onEditResult(int requestCode, int resultCode, Intent data) {
		returnedFromEdit=false;
		switch (requestCode) {
		case 4:
			// returning from MemoStep6Edit
			returnedFromEdit = true;
		}
	}
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mnuaddsubject) {
			showAddDialog(true);
		}
		else if (item.getItemId() == R.id.mnuaddlesson) {
			showAddDialog(false);
		}
		else if (item.getItemId() == R.id.mnueditsubject) {
			editSubject();
		}
		else if (item.getItemId() == R.id.mnudeletesubject) {
			confirmDeleteSubject();
		}
		else if (item.getItemId() == R.id.mnudeletelesson) {
			confirmDeleteLesson();
		}
		else if (item.getItemId() == android.R.id.home){
			this.finish();
		}
		return false;
	}
	/**
	 * Subject actions need a subject id and name, lesson actions need a lesson id and name; adding
	 * a subject is always enabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.mnuaddsubject).setEnabled(true);
		menu.findItem(R.id.mnueditsubject).setEnabled(state.lastResult.length() > 0 && state.answer.length() > 0);
		menu.findItem(R.id.mnudeletesubject).setEnabled(state.lastResult.length() > 0 && state.answer.length() > 0);
		menu.findItem(R.id.mnuaddlesson).setEnabled(state.lastResult.length() > 0 && state.answer.length() > 0);
		menu.findItem(R.id.mnueditlesson).setEnabled(state.lastDate.length() > 0 && state.tag.length() > 0);
		menu.findItem(R.id.mnudeletelesson).setEnabled(state.lastDate.length() > 0 && state.tag.length() > 0);
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Reopens the database, then either updates the counts of the lesson just edited or reloads
	 * the whole list. If the database can't be opened or no user id is known, a non-cancellable
	 * dialog finishes the activity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LessonItem lesson;
		Subject group;
		AlertDialog.Builder builder;
		try {
			if (database != null){
				database = null;
			}
			// The instance is fetched again on each resume, so the list build and the click
			// handlers use this reference.
			database = DataAdapter.getInstance(MemoStep6SelectInputMT.this);
		} catch (Exception e) {
			AppLogger.logError("MemoStep6SelectInputMT",e);
			builder = new AlertDialog.Builder(context).setTitle(getString(R.string.error_title_open_database))
				.setMessage(getString(R.string.error_message_open_database) + " " + e.toString());
			builder.setCancelable(false).setPositiveButton(getString(R.string.back_menu_text), (dialog, which) -> finish()).create().show();
			return;
		}
		loadState();
		if (userId.length()<1) {
			builder = new AlertDialog.Builder(context).setTitle(getString(R.string.error_title_open_database))
					.setMessage(getString(R.string.error_message_open_database));
			builder.setCancelable(false).setPositiveButton(getString(R.string.back_menu_text), (dialog, which) -> finish()).create().show();
			return;
		}
		else {
			String pendingLessonName = state.tag;
			// This path is taken only after returning from the card editor with a known group and
			// child; every other return rebuilds the list.
			if (returnedFromEdit && expandableAdapter!=null && selectedGroupPos>-1 && selectedChildPos>-1) {
					lesson=((LessonItem) expandableAdapter.getChild(selectedGroupPos, selectedChildPos));
					group=((Subject) expandableAdapter.getGroup(selectedGroupPos));
					int quantity;
					String info;
					try {
						// Both counts are recomputed and written into the existing row objects;
						// setting the adapter again makes the list redraw them.
						quantity = database.countCardsFiltered(lesson.lessonId,0,false,false,false,false);
						info = context.getString(R.string.select_subject_lesson_info_all);
						lesson.lessonInfo=String.format(info + " %d", quantity);
						quantity = database.countCardsInRange(group.id,0,false,false);
						info = context.getString(R.string.select_subject_lesson_info_all);
						group.subjectInfo=String.format(info + " %d", quantity);
						expandableList.setAdapter(expandableAdapter);
						expandableList.expandGroup(selectedGroupPos);
						expandableList.setSelectedChild(selectedGroupPos, selectedChildPos, true);
					} catch (SQLException e) {
						AppLogger.logErrorWithTag("MemoStep6SelectInputMT", "", e);
					} catch (Exception e) {
						AppLogger.logErrorWithTag("MemoStep6SelectInputMT", "", e);
					}
					this.onListUpdated();
			}
			else {
				this.reloadList(false,"");
			}
		}
	}

	/**
	 * Only id 20 builds a dialog, and it can't be cancelled, so it stays until dismissProgress
	 * closes it.
	 */
	protected void showProgress(int id) {
		if (id == 20) {
			progressDialog = new AlertDialog.Builder(this).setView(R.layout.progress_dialog).setTitle(context.getString(R.string.lesson_msg_please_wait))
					.setMessage(context.getString(R.string.lesson_msg_subjects_will_be_loaded)).setCancelable(false).show();
		}
	}
	/**
	 * Holds subjects as groups and their lessons as children in arrays indexed by list position,
	 * built once in the constructor from the database.
	 */
	public class SubjectLessonAdapter extends BaseExpandableListAdapter {
		private Subject[] groups;
		private LessonItem[][] children;

		/**
		 * Reads the user's subjects, skips those with empty names, and for each one counts cards
		 * and loads its lessons, then copies the collected lists into the arrays.
		 */
		public SubjectLessonAdapter() {
			Iterator<Book> subjectItr;
			Book subject;
			Iterator<Course> lessonItr;
			Course lesson;
			int quantity;
			Subject subjectiItem;
			List<Subject> subjectiList;
			// group indices start at 0
			int six = -1;
			try {
				// If this read fails, an error dialog is shown and the constructor returns without
				// filling the arrays.
				subjects = database.getSubjectsByTitle(userId);
				subjectiList = new ArrayList<Subject>();
			}
			catch (Exception e) {
				AppLogger.logError("MemoStep6SelectInputMT",e);
				new AlertDialog.Builder(context).setTitle(getString(R.string.error_title_read_database))
						.setMessage(getString(R.string.error_message_read_database) + " " + e.toString())
						.setPositiveButton(getString(R.string.back_menu_text), null).create().show();
				return;
			}
			try {
				subjectItr = subjects.values().iterator();
				while (subjectItr.hasNext()) {
					subject = (Book) subjectItr.next();
					// Subjects with empty names are skipped before the index is incremented, so
					// indices stay dense: subjects "A", "" and "C" get 0 and 1.
					if (subject.getName().length() == 0) continue;
					subjectiItem = new Subject();
					six++;
					subjectiItem.index=six;
					subjectiItem.subjectName=subject.getName();
					subjectiItem.id=subject.uId;
					subjectiItem.sourceId=subject.SourceId;
					subjectiItem.AboEndDate = subject.AboEndDate;
					quantity = 0;
					try {
						quantity = database.countCardsInRange(subject.uId, 0, false, false);
						// The info text is the resource string plus the count; when counting
						// throws SQLException the info stays unset.
						subjectiItem.subjectInfo = String.format(context.getString(R.string.select_subject_lesson_info_all) + " %d", quantity);
					}
					catch (SQLException e) {
						AppLogger.logErrorWithTag("MemoStep6SelectInputMT", "", e);
					}
					subjectiItem.lessonItemList = new ArrayList<LessonItem>();
					int lix = -1;
					try {
						// A failure while reading lessons is logged and the subject is still added
						// with the lessons collected so far.
						lessons = database.getLessonsByParent(subjectiItem.id);
						if (!lessons.isEmpty()) {
							lessonItr = lessons.values().iterator();
							while (lessonItr.hasNext()) {
								lesson = (Course) lessonItr.next();
								if (lesson.getName().length() == 0) continue;
								int q = 0;
								LessonItem lessonItem = new LessonItem();
								try {
									q = database.countCardsFiltered(lesson.uId, 0, false, false, false, false);
									lessonItem.lessonInfo = String.format(context.getString(R.string.select_subject_lesson_info_all) + " %d", q);
								}
								catch (SQLException e) {
									AppLogger.logErrorWithTag("MemoStep6SelectInputMT", "", e);
								}
								lessonItem.AboEndDate = lesson.AboEndDate;
								lessonItem.IsAbo = lesson.IsAbo;
								lix++;
								lessonItem.index = lix;
								lessonItem.lessonName = lesson.getName();
								lessonItem.lessonId = lesson.uId;
								lessonItem.lessonSourceId = lesson.SourceId;
								lessonItem.subjectId = subjectiItem.id;
								lessonItem.index=subjectiItem.index;
								lessonItem.subjectName=subjectiItem.subjectName;
								lessonItem.subjectInfo=subjectiItem.subjectInfo;
								// Each lesson copies its subject's name, id and info so that a
								// click on it can fill the subject part of the selection.
								lessonItem.SubjectSourceId=subject.SourceId;
								subjectiItem.lessonItemList.add(lessonItem);
							}
						}
					}
					catch (Exception e) {
						AppLogger.logErrorWithTag("MemoStep6SelectInputMT","",e);
					}
					subjectiList.add(subjectiItem);
				}
				// Both arrays are sized by the kept subjects only, so every group slot is filled.
				groups = new Subject[subjectiList.size()];
				children = new LessonItem[subjectiList.size()][];
				// Each subject is stored at its own index, which matches its place in subjectiList
				// because the indices were given in the same order.
				for (Subject s : subjectiList){
					groups[s.index] = s;
					if (s.lessonItemList==null || s.lessonItemList.size()==0){
						children[s.index] = new LessonItem[0];
					}
					else {
						children[s.index] = new LessonItem[s.lessonItemList.size()];
						int jx=0;
						for (LessonItem li:s.lessonItemList){
							// Null entries are skipped, leaving that slot null; getChildView then
							// leaves the recycled view unchanged.
							if (jx<children[s.index].length) {
								if (li != null){
									children[s.index][jx] = li;
								}
							}
							else {
								break;
							}
							jx++;
						}
					}
				}
			}
			catch (Exception e) {
				AppLogger.logErrorWithTag("MemoStep6SelectInputMT","",e);
			}
		}
		
		/**
		 * No range check is made; callers must pass positions that exist in the current arrays.
		 */
		public Object getChild(int groupPosition, int childPosition) {
			return children[groupPosition][childPosition];
		}
		/**
		 * Ids are the positions themselves, so a rebuilt adapter reports the same ids for the same
		 * positions.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			TextView txtMainText;
			TextView txtBottomText;
			ImageView imgView;
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.lesson_list_subitem, null);
			}
			LessonItem lessonItem = (LessonItem) getChild(groupPosition, childPosition);
			if (lessonItem != null) {
				txtMainText = (TextView) v.findViewById(R.id.lesson_main_text);
				txtBottomText = (TextView) v.findViewById(R.id.lesson_bottom_text);
				imgView = (ImageView) v.findViewById(R.id.lesson_item_icon);
				if (txtMainText != null) txtMainText.setText(lessonItem.lessonName);
				if (txtBottomText != null) txtBottomText.setText(lessonItem.lessonInfo);
			}
			return v;
		}
		public int getChildrenCount(int groupPosition) {
			return children[groupPosition].length;
		}
		@Override
		public Object getGroup(int groupPosition) {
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
			TextView txtMainText;
			TextView txtBottomText;
			ImageView imgView;
			View v = convertView;
			if (v == null) {
		        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        v = vi.inflate(R.layout.subject_list_item, null);
			}
			Subject subjectItem = (Subject) getGroup(groupPosition);
			if (subjectItem != null) {
				txtMainText = (TextView) v.findViewById(R.id.subject_main_text);
				txtBottomText = (TextView) v.findViewById(R.id.subject_bottom_text);
				imgView = (ImageView) v.findViewById(R.id.subject_item_icon);
				if (txtMainText != null) {
					txtMainText.setText(subjectItem.subjectName);
				}
				if (txtBottomText != null) {
					txtBottomText.setText(subjectItem.subjectInfo);
				}
				// A stored image byte array is decoded as a bitmap; otherwise the default book
				// drawable is shown.
				if (imgView != null) {
					if (subjectItem.img != null) {
						imgView.setImageBitmap(BitmapFactory.decodeByteArray(subjectItem.img, 0, subjectItem.img.length));
					}
					else {
						imgView.setImageResource(R.drawable.book);
					}
				}
			}
			return v;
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
}
