/*
 * Lets the user add, rename and soft-delete subjects (Book records) for the current user and then
 * move on to MemoStep6Edit. onCreate only finds and wires the views; onResume opens the
 * DataAdapter, reads the user id and the stored selection, and fills the subject spinner through
 * loadSubjects. Picking a spinner entry stores that subject's uId in the shared selection, which
 * the delete and rename handlers then act on. Any failed database action shows an error dialog
 * that finishes the activity. Back and onDestroy reset the stored subject and lesson positions to
 * -1 through saveSelection.
 */
package de.tellalin.TellaLin_android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.Book;
import de.tellalin.TellaLin_android.util.AppPrefs;
import de.tellalin.TellaLin_android.util.AppUtils;
import de.tellalin.tellalin_android_2.R;

import java.util.TreeMap;

public class MemoStep6EditSubject extends MemoStep6Base implements View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnKeyListener
{
    /**
     * Holds the activity itself, set in onCreate, and is used as the context for dialogs, the
     * spinner adapter and AppPrefs.
     */
    private Context appContext;
    private Button backButton;
    private Button startButton;

    private Button addButton;
    private Button deleteButton;
    private Button renameButton;

    private EditText addNameInput;
    private EditText renameNameInput;

    private Spinner subjectSpinner;

    /**
     * Selection state loaded from preferences, with its fields reused on this screen: answer holds
     * the chosen subject's name, lastResult its uId, lastInterval the saved spinner position and
     * question the user id.
     */
    private SelectionSettings selection = null;
    private DataAdapter database = null;
    /**
     * Uid from AppPrefs. Add, delete and rename do nothing while it is empty, and onResume
     * finishes the activity if it is still empty.
     */
    private String userId = "";

    /**
     * The user's subjects keyed by title, as returned by getSubjectsByTitle. The spinner lists the
     * names of its values, and onItemSelected looks each name up again as a key.
     */
    private TreeMap<String, Book> subjects = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onClick(View target)
    {
        String msg;
        String msgTitle;

        // Add runs only when both the name field and the user id are non-empty. The name is
        // trimmed before it is stored. On success nothing further happens here; on failure the
        // error dialog closes the screen.
        if (target.getId() == R.id.cmdSubjectAdd)
        {
            if (addNameInput.getText().toString().length() > 0
                    && this.userId.length() > 0)
            {

                // ret starts at 1 (failure), so an exception from insertSubject, which is only
                // logged, still reaches the error dialog.
                int ret = 1;
                Book book = new Book();
                book.setName(addNameInput.getText().toString().trim());
                book.UserId = this.userId;
                book.updateLicence();

                try
                {
                    long result = database.insertSubject(book);
                    // insertSubject returns the new row id, so any id above 0 clears the failure flag.
                    ret = (result <= 0) ? 1 : 0; // 1 = true
                } catch (Exception error)
                {
                    AppLogger.logErrorWithTag("MemoStep6EditSubject", "", error);
                }
                if (ret == 1)
                {
                    msgTitle = this.getString(R.string.edit_errormsg_title);
                    msg = this.getString(R.string.edit_msg_error_add_subject);
                    showDialogAndFinish(msgTitle, msg);
                }
            }
        } else if (target.getId() == R.id.cmdSubjectDelete)
        {
            // Delete acts on the subject last picked in the spinner, whose uId onItemSelected
            // stored in selection.lastResult.
            if (selection.lastResult.length() > 0 && this.userId.length() > 0)
            {

                // ret starts at -1, so an exception from softDeleteSubject, which is only logged,
                // falls into the branch below.
                int ret = -1;

                try
                {
                    ret = database.softDeleteSubject(selection.lastResult);
                } catch (Exception error)
                {
                    AppLogger.logErrorWithTag("MemoStep6EditSubject", "", error);
                }
                // Any result of 1 or less opens the error dialog and finishes the activity.
                if (ret <= 1)
                {
                    msgTitle = this.getString(R.string.edit_errormsg_title);
                    msg = this
                            .getString(R.string.edit_msg_error_delete_subject);
                    showDialogAndFinish(msgTitle, msg);
                }
            }
        }
        else if (target.getId() == R.id.cmdSubjectRename)
        {
            if (selection.lastResult.length() > 0
                    && renameNameInput.getText().toString().length() > 0
                    && this.userId.length() > 0)
            {

                // The Book carries only the selected uId, the trimmed new name and the user id.
                // updateSubjectTitle must return exactly 1; any other count, or an exception,
                // leads to the error dialog.
                int ret = 1;
                Book book = new Book();
                book.uId = selection.lastResult;
                book.setName(renameNameInput.getText().toString().trim());
                book.UserId = this.userId;
                try
                {
                    long result = database.updateSubjectTitle(book);
                    ret = (result != 1) ? 1 : 0; // 1 = true
                } catch (Exception error)
                {
                    AppLogger.logErrorWithTag("MemoStep6EditSubject", "", error);
                }
                if (ret == 1)
                {
                    msgTitle = this.getString(R.string.edit_errormsg_title);
                    msg = this
                            .getString(R.string.edit_msg_error_rename_subject);
                    showDialogAndFinish(msgTitle, msg);
                }
            }
        }
        else if (target.getId() == R.id.cmdStart)
        {
            // Stores the subject and lesson positions first, then starts MemoStep6Edit with the
            // selection object in the "mSelectionObject" extra.
            this.saveSelection();

            Intent intent = new Intent();
            intent.setClass(this, MemoStep6Edit.class);
            intent.putExtra("mSelectionObject", selection);
            // A failure to start the next activity is swallowed, and this screen stays open.
            try
            {
                startActivity(intent);
            } catch (Exception e)
            {
            }
            return;
        }
        else if (target.getId() == R.id.cmdBack)
        {
            // Back stores -1 for both positions. A later onResume therefore reads -1 from
            // "SelSubjectPos", and the spinner falls back to its first subject.
            selection.lastInterval = -1;
            selection.reviewCount = -1;
            this.saveSelection();
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle instance)
    {
        super.onCreate(instance);
        this.setContentView(R.layout.edit_subject);

        this.appContext = this;

        // The selection is loaded here and again in onResume. The views below are only looked up
        // and wired; their data is filled in onResume.
        this.loadSelection();

        this.backButton = (Button) this.findViewById(R.id.cmdBack);
        this.startButton = (Button) this.findViewById(R.id.cmdStart);

        this.addButton = (Button) this.findViewById(R.id.cmdSubjectAdd);
        this.deleteButton = (Button) this.findViewById(R.id.cmdSubjectDelete);
        this.renameButton = (Button) this.findViewById(R.id.cmdSubjectRename);

        this.subjectSpinner = (Spinner) this.findViewById(R.id.cboSubjectEdit);
        this.addNameInput = (EditText) this.findViewById(R.id.txtSubjectAdd);
        this.renameNameInput = (EditText) this.findViewById(R.id.txtSubjectRename);

        this.backButton.setOnClickListener(this);
        this.startButton.setOnClickListener(this);
        this.addButton.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);
        this.renameButton.setOnClickListener(this);

        this.subjectSpinner.setOnItemSelectedListener(this);

        this.addNameInput.setOnKeyListener(this);
        this.renameNameInput.setOnKeyListener(this);

        // Add and rename stay disabled until onKey finds text in their fields. Delete is enabled
        // by the spinner selection.
        this.addButton.setEnabled(false);
        this.renameButton.setEnabled(false);
    }

    @Override
    public void onDestroy()
    {
        // Destroying the activity writes the same -1 positions as the Back button.
        selection.lastInterval = -1;
        selection.reviewCount = -1;
        this.saveSelection();

        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View target, int pos,
                               long row)
    {
        // Only the subject spinner is handled. The lookup in subjects relies on each listed name
        // being a key of that map.
        if (parent.getId() == R.id.cboSubjectEdit)
        {
            this.selection.answer = parent.getItemAtPosition(pos).toString();
            this.selection.lastResult = subjects.get(this.selection.answer).uId;
            // Delete is enabled only when the chosen subject has a non-empty uId.
            this.deleteButton.setEnabled(this.selection.lastResult.length() > 0);
        }
    }

    @Override
    public boolean onKey(View target, int keyCode, KeyEvent event)
    {
        // Runs for each key event on either name field before the field itself handles it, and
        // sets each button's state from its own field's text. Returning false lets the field still
        // process the key.
        this.addButton.setEnabled(this.addNameInput.getText().toString()
                .length() > 0);
        this.renameButton.setEnabled(this.renameNameInput.getText().toString()
                .length() > 0);

        return false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            // The database is opened on every resume. If this throws, a dialog with the exception
            // text is shown, the activity is finished and the rest of the setup is skipped.
            this.database = DataAdapter.getInstance(this);
        } catch (Exception ex)
        {
            AppLogger.logError("MemoStep6EditSubject", ex);
            new AlertDialog.Builder(appContext)
                    .setTitle(this.getString(R.string.error_title_open_database))
                    .setMessage(this.getString(
                            R.string.error_message_open_database) + " "
                            + ex.toString())
                    .setPositiveButton(this.getString(R.string.back_menu_text), null)
                    .create().show();
            this.finish();
            return;
        }

        if (selection == null)
        {
            selection = new SelectionSettings();
        }

        // Reloads the selection from preferences, replacing the object created just above.
        loadSelection();

        SharedPreferences prefs = AppUtils.getPreferences(this);
        this.userId = AppPrefs.getInstance(appContext).getUid();
        // Without a user id no subjects can be read, so the activity ends with the open-database
        // error dialog.
        if (this.userId.length() < 1)
        {
            new AlertDialog.Builder(appContext)
                    .setTitle(this.getString(R.string.error_title_open_database))
                    .setMessage(this.getString(R.string.error_message_open_database))
                    .setPositiveButton(this.getString(R.string.back_menu_text), null)
                    .create().show();
            this.finish();
            return;
        }
        // The spinner position comes from the "SelSubjectPos" preference written by saveSelection,
        // or -1 when none exists. question, lastReviewTime and stateA are set to fixed values for
        // this screen.
        this.selection.lastInterval = prefs.getInt("SelSubjectPos", -1);
        this.selection.question = this.userId;
        this.selection.lastReviewTime = "";
        this.selection.stateA = 1;

        this.loadSubjects();
        this.onSubjectsLoaded();

    }

    private void onSubjectsLoaded()
    {

    }

    /**
     * Shared by the add, delete and rename failure paths. The finish happens only when the user
     * presses OK, not when the dialog is created.
     */
    private void showDialogAndFinish(String title, String message)
    {
        // the activity is finished once the dialog button is pressed
        DialogInterface.OnClickListener dialogFinish = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                finish();
            }
        };

        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message).setNeutralButton(R.string.button_ok, dialogFinish).create().show();
    }

    private void loadSubjects()
    {
        try
        {
            // A read error shows a dialog with the exception text and finishes the activity before
            // the spinner is touched.
            this.subjects = this.database.getSubjectsByTitle(this.userId);
        } catch (Exception ex)
        {
            new AlertDialog.Builder(appContext)
                    .setTitle(this.getString(R.string.error_title_read_database))
                    .setMessage(this.getString(R.string.error_message_read_database) + " " + ex.toString())
                    .setPositiveButton(
                            getString(R.string.back_menu_text),
                            null).create().show();
            this.finish();
            return;
        }

        // Names are copied in the map's iteration order, which for a TreeMap is sorted key order,
        // so spinner position n shows the n-th title.
        if (!this.subjects.isEmpty())
        {
            String[] subjectNames = new String[this.subjects.size()];
            int count = 0;
            for (Book item : this.subjects.values())
            {
                if (count >= subjectNames.length)
                    break;
                subjectNames[count] = item.getName();
                count = count + 1;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(appContext,
                    android.R.layout.simple_spinner_item, subjectNames);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.subjectSpinner.setAdapter(adapter);

            // A saved position of 0 or more is restored; for example, 2 selects the third title. A
            // value of -1 selects the first title.
            if (selection.lastInterval >= 0)
            {
                this.subjectSpinner.setSelection(selection.lastInterval);
            }
            else
            {
                this.subjectSpinner.setSelection(0);
            }
        }
        else
        {
            // When the user has no subjects, a fixed German dialog is shown and the activity
            // finishes.
            new AlertDialog.Builder(appContext)
                    .setTitle("Keine Inhalte vorhanden")
                    .setMessage("In der Datenbank wurden keine Inhalte gefunden.")
                    .setPositiveButton("Zur\u00fcck", null)
                    .create().show();
            this.finish();
        }
    } // loadSubjects


    /**
     * Reads the user id and the stored selection from the preferences. A null result is replaced
     * by a new SelectionSettings, so later code can use selection without a null check.
     */
    private void loadSelection()
    {
        SharedPreferences prefs = AppUtils.getPreferences(this);
        this.userId = AppPrefs.getInstance(appContext).getUid();

        selection = GlobalData.loadSelection(prefs);
        if (selection == null)
        {
            selection = new SelectionSettings();
        }
    }


    /**
     * Writes only lastInterval and reviewCount, as "SelSubjectPos" and "SelLessonPos". commit
     * writes them synchronously.
     */
    private void saveSelection()
    {
        SharedPreferences prefs = AppUtils.getPreferences(this);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("SelSubjectPos", selection.lastInterval);
        editor.putInt("SelLessonPos", selection.reviewCount);
        editor.commit();
    }

}
