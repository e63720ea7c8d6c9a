/*
 * Drives the note editor from a story screen that DetailsTest's helpers open from home. The notes
 * menu opens NoteEditor, the done menu saves, and the delete menu with a confirmed dialog removes
 * the note. After each step the test checks the database row for story "50004" and also the cached
 * note in Details.mDetailPool, so the editor has to write to both. The blocks run in order against
 * one database, and each one depends on the note the block before it left.
 */
package com.tellerel.IPLD;

import static com.tellerel.IPLD.DetailsTest.answer;
import static com.tellerel.IPLD.DetailsTest.home;
import static com.tellerel.IPLD.DetailsTest.menu;
import static com.tellerel.IPLD.DetailsTest.next;
import static com.tellerel.IPLD.DetailsTest.story;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.ui.activity.Details;
import com.tellerel.wolterskluwer_lib.ui.activity.NoteEditor;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(IPLDTestRunner.class)
public class NoteEditorTest {

    @Test
    public void savesUpdatesAndDeletesANote() {
        // Built over the same Application the activities use, so it reads what the editor wrote.
        DataBaseUtils db = new DataBaseUtils(RuntimeEnvironment.getApplication());
        Details d = story(home(), 3);

        // an empty new note saves nothing
        menu(d, R.id.notes_menu);
        NoteEditor editor = next(d, NoteEditor.class);
        assertNull(editor.findViewById(R.id.delete_menu));
        menu(editor, R.id.done_menu);
        assertTrue(editor.isFinishing());
        // Done on empty text still finishes the editor, but no notes row is stored.
        assertFalse(db.isNotes("50004"));

        menu(d, R.id.notes_menu);
        editor = next(d, NoteEditor.class);
        ((EditText) editor.findViewById(R.id.EditNote)).setText("venue");
        menu(editor, R.id.done_menu);
        assertEquals(editor.getString(R.string.notes_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("venue", db.getSpecifiedNote("50004"));
        // The test expects index 1 of the pool to be the story stored as "50004". A save must
        // update this cached model as well as the database.
        assertEquals("venue", Details.mDetailPool.get(1).Note);

        menu(d, R.id.notes_menu);
        editor = next(d, NoteEditor.class);
        // Reopening preloads the stored text into the field.
        assertEquals("venue", ((EditText) editor.findViewById(R.id.EditNote)).getText().toString());
        ((EditText) editor.findViewById(R.id.EditNote)).setText("venue, foreign defendant");
        menu(editor, R.id.done_menu);
        // A second save replaces the earlier text and does not add to it.
        assertEquals("venue, foreign defendant", db.getSpecifiedNote("50004"));

        menu(d, R.id.notes_menu);
        editor = next(d, NoteEditor.class);
        assertNotNull(editor.findViewById(R.id.delete_menu));
        menu(editor, R.id.delete_menu);
        // Delete asks first; the dialog's positive button confirms, and then the editor finishes.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertFalse(db.isNotes("50004"));
        // After deletion the note reads back as the empty string, in the pool and from the
        // database alike, not as null.
        assertEquals("", Details.mDetailPool.get(1).Note);
        assertEquals("", db.getSpecifiedNote("50004"));
    }
}
