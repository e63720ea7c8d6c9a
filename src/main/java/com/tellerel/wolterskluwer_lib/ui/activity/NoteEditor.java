/*
 * Edits the note of one Details.mDetailPool entry, chosen by an int extra. onCreate loads the note
 * text and asks the database whether a note row exists for the entry's StoryID. That flag,
 * isNoted, decides whether Done updates or inserts and whether the Delete menu item appears. Done
 * and Delete each open and close their own DataBaseUtils and then mirror the change into the pool
 * entry, so Details sees it without reloading. The dataBaseUtils field lives from onCreate until
 * onDestroy.
 */
package com.tellerel.wolterskluwer_lib.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.modelclass.DetailModel;
import com.tellerel.wolterskluwer_lib.ui.BaseActivity;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;
import com.tellerel.wolterskluwer_lib.utils.DialogUtils;

/**
 * Note Editor for easy Editing of short notes with Option to
 * Delete,Done.Subclass of {@link BaseActivity}
 *
 */
public class NoteEditor extends BaseActivity {

	/**
	 * Intent extra key a caller uses to pass the index into Details.mDetailPool.
	 */
	public static final String NOTE_INDEX_EXTRA = "com.tellerel.wolterskluwer_lib.ui.activity.NoteEditor.NOTE_INDEX_EXTRA";
	private EditText mEditNote;
	/**
	 * Computed once in onCreate and not refreshed afterwards.
	 */
	private boolean isNoted;
	private DataBaseUtils dataBaseUtils;
	private int mIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar(R.string.notes);
		setContentView(R.layout.noteeditor);
		dataBaseUtils = new DataBaseUtils(this);
		mEditNote = (EditText) findViewById(R.id.EditNote);
		// A missing extra gives index 0, the first pool entry. The index must exist in the pool or
		// get fails.
		mIndex = getIntent().getIntExtra(NOTE_INDEX_EXTRA, 0);
		String content = Details.mDetailPool.get(mIndex).Note;
		isNoted = dataBaseUtils
				.isNotes(Details.mDetailPool.get(mIndex).StoryID);
		mEditNote.setText(content);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dataBaseUtils != null) {
			dataBaseUtils.close();
			dataBaseUtils = null;
		}
	}

	@Override
	protected String getScreenTrackedName() {
		return getResources().getString(R.string.NoteEditorScreenTrackedName);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.delete_menu) {
			deleteAction();
		} else if (item.getItemId() == R.id.done_menu) {
			doneAction();
		}
		return super.onOptionsItemSelected(item);
	}

	private void doneAction() {
		final String note = mEditNote.getText().toString();
		// Empty text with no stored note just closes the editor. Empty text with a stored note
		// updates the row to "" rather than deleting it.
		if (!note.isEmpty() || isNoted) {
			DataBaseUtils dbUtil = new DataBaseUtils(this);
			if (isNoted) {
				dbUtil.updateNotes(Details.mDetailPool.get(mIndex).StoryID,
						note);
			} else {
				dbUtil.insertNotes(Details.mDetailPool.get(mIndex).StoryID,
						Details.mDetailPool.get(mIndex).Title,
						Details.mDetailPool.get(mIndex).Date,
						Details.mDetailPool.get(mIndex).Content, note);
			}
			dbUtil.close();
			// The pool entry is changed in place, so Details shows the new note without a database
			// read.
			DetailModel dm = Details.mDetailPool.get(mIndex);
			dm.Note = note;
			Details.mDetailPool.set(mIndex, dm);
			showToast(this, R.string.notes_saved);
			finish();
		} else {
			finish();
		}
	}

	private void deleteAction() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle(getString(R.string.delete_note));

		alertDialog.setMessage(getString(R.string.undo_action));

		alertDialog.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DataBaseUtils dbUtil = new DataBaseUtils(
								getApplicationContext());
						dbUtil.deleteNotes(Details.mDetailPool.get(mIndex).StoryID);
						dbUtil.close();
						// Clears the in-memory note so the pool matches the deleted row.
						Details.mDetailPool.get(mIndex).Note="";
						onBackPressed();
					}
				});
		alertDialog.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alertDialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.note, menu);
		// Delete is offered only when a note row existed when the editor opened.
		if (!isNoted) {
			menu.removeItem(R.id.delete_menu);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return DialogUtils.BuildDialog(this, id);
	}

	
	@Override
	public boolean onSearchRequested() {
		/*
		 * This Method is called when user request a search , in turn it invoke
		 * Search activity.
		 */
		Intent intent = new Intent();
		// Opens the Search activity and then returns the base class result.
		intent.setClass(this, Search.class);
		startActivity(intent);
		return super.onSearchRequested();
	}
}
