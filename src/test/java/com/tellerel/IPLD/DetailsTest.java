/*
 * Exercises Details, the story pager opened from Home: paging, text zoom, notes, email, read marks
 * and favourites. `home()` logs in, refreshes Home and stores its controller in a static field,
 * which `story()` and the read test then use, so each test calls it first. Details shows
 * `Details.mDetailPool` at the index in its intent, and `shown` finds the pager child holding that
 * story. `rank` asks `ServerUtils` for a popular list, so a sent read or email shows as the story
 * moving up. Each helper ends with an await so a step's follow-up work is done before the next
 * assertion.
 */
package com.tellerel.IPLD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.modelclass.StoryModel;
import com.tellerel.wolterskluwer_lib.ui.activity.Details;
import com.tellerel.wolterskluwer_lib.ui.activity.Home;
import com.tellerel.wolterskluwer_lib.ui.activity.NoteEditor;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;
import com.tellerel.wolterskluwer_lib.utils.ServerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(IPLDTestRunner.class)
public class DetailsTest {

    /**
     * Set by `home()` and reused by `story()` and the read test.
     */
    static ActivityController<Home> home;

    /** Behind the login: Home refreshed from the stand-in; rows 2-4 are the three Top Stories (50001, 50004, 50008). */
    static ListView home() {
        Host.loggedIn();
        home = Host.home(Home.REFRESH_ACTION);
        final ListView list = (ListView) home.get().findViewById(R.id.pull_to_refresh_listview);
        // Both conditions are needed: progress gone and more than five rows, so rows 2–4 exist.
        Host.await(() -> home.get().findViewById(R.id.Progress).getVisibility() == View.GONE && list.getCount() > 5);
        return list;
    }

    static Details story(ListView list, int row) {
        // Clicks by list position, with no row view needed.
        shadowOf(list).performItemClick(row);
        return next(home.get(), Details.class);
    }

    static <A extends Activity> A next(Activity from, Class<A> cls) {
        A a = Host.next(from, cls);
        Host.await(() -> true);
        return a;
    }

    static void menu(Activity a, int id) {
        Host.menu(a, id);
        Host.await(() -> true);
    }

    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.await(() -> true);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Host.await(() -> true);
    }

    /** The view `id` of the page the pager shows. */
    static TextView shown(Details d, int id) {
        // Missing the index extra means 0. The pager holds neighbouring pages as children too, so
        // the page is matched by its title.
        String title = Details.mDetailPool.get(d.getIntent().getIntExtra(Details.INDEX_EXTRA, 0)).Title;
        ViewGroup pager = (ViewGroup) d.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.NewsTitle)).getText().toString().equals(title)) {
                return (TextView) page.findViewById(id);
            }
        }
        // Fails if the current story's page is not among the pager's children.
        throw new AssertionError("page not shown: " + title);
    }

    /** The story's place in a popular list of the content stand-in (3002 most read, 3003 most emailed). */
    static int rank(String popular, String storyID) {
        // Asks for up to 100 stories; index 0 is the top, so a lower index after a read or email
        // means the story rose.
        List<StoryModel> list = ServerUtils.getStoriesForCategory(popular, 100);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).storyID.equals(storyID)) {
                return i;
            }
        }
        throw new AssertionError(storyID + " not in " + popular);
    }

    @Test
    public void pagerZoomNotesAndEmail() {
        final Details d = story(home(), 3);
        View prev = d.findViewById(R.id.prev), next = d.findViewById(R.id.next);
        assertEquals("Supreme Court agrees to hear patent venue dispute", shown(d, R.id.NewsTitle).getText().toString());
        // The middle story of three shows both arrows.
        assertTrue(prev.getVisibility() == View.VISIBLE && next.getVisibility() == View.VISIBLE);

        click(d, R.id.next);
        assertEquals("Jury returns record verdict in medical device patent case", shown(d, R.id.NewsTitle).getText().toString());
        // On the last story, Next is hidden.
        assertEquals(View.GONE, next.getVisibility());
        float size = shown(d, R.id.NewsContent).getTextSize();
        menu(d, R.id.zoom_in);
        assertTrue(shown(d, R.id.NewsContent).getTextSize() > size);
        menu(d, R.id.zoom_out);
        menu(d, R.id.zoom_out);
        // Two zoom-outs after one zoom-in end below the starting size.
        assertTrue(shown(d, R.id.NewsContent).getTextSize() < size);

        // Email: a mail of the story, and one email counted by the stand-in
        final int before = rank("3003", "50008");
        Intent mail = mail(d);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Jury returns record verdict"));
        // Sending the email must raise the story in the emailed list.
        Host.await(() -> rank("3003", "50008") < before);
        Host.online(false);
        // Offline, Email starts nothing and shows an alert titled `no_network`.
        menu(d, R.id.email_menu);
        assertEquals(null, shadowOf(d).getNextStartedActivity());
        assertEquals(d.getString(R.string.no_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        click(d, R.id.prev);
        click(d, R.id.prev);
        // Two steps back from the last story reach the first, where Prev is hidden.
        assertEquals("Appeals court narrows patent eligibility for software claims", shown(d, R.id.NewsTitle).getText().toString());
        assertEquals(View.GONE, prev.getVisibility());
        menu(d, R.id.notes_menu);
        // The note editor gets index 0 for the first story; -1 would mean the extra was missing.
        assertEquals(0, next(d, NoteEditor.class).getIntent().getIntExtra(NoteEditor.NOTE_INDEX_EXTRA, -1));
    }

    @Test
    public void emailEndsWithTheStorysNote() {
        Details d = story(home(), 3);
        assertFalse(mailText(d).contains("Notes:"));
        menu(d, R.id.notes_menu);
        NoteEditor editor = next(d, NoteEditor.class);
        ((EditText) editor.findViewById(R.id.EditNote)).setText("Check the glacier licence appeal deadline");
        menu(editor, R.id.done_menu);
        // The note is appended after a blank line under "Notes:".
        assertTrue(mailText(d).endsWith("\nNotes:\n\nCheck the glacier licence appeal deadline"));
    }

    /** Email pressed: the mail handed to the chooser. */
    static Intent mail(Details d) {
        menu(d, R.id.email_menu);
        // Email starts a chooser, and the mail itself rides in its `EXTRA_INTENT`.
        return shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static String mailText(Details d) {
        return mail(d).getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
    }

    @Test
    public void readsAreKeptOfflineAndSentOnline() {
        ListView list = home();
        DataBaseUtils db = new DataBaseUtils(RuntimeEnvironment.getApplication());
        final int before = rank("3002", "50008");
        Host.online(false);
        Details d = story(list, 4);
        // Row 4 opens 50008 offline, which keeps one read in the database.
        assertEquals(1, readCount(db, "50008"));
        click(d, R.id.prev);
        click(d, R.id.next);
        // Paging away and back counts a second offline read.
        assertEquals(2, readCount(db, "50008"));
        Host.online(true);
        click(d, R.id.prev);
        // A third read online sends all three.
        click(d, R.id.next);
        // the three reads went to the stand-in; the kept count starts again
        Host.await(() -> rank("3002", "50008") < before);
        // The kept count for the story starts again at 0.
        assertEquals(0, readCount(db, "50008"));

        d.finish();
        // Pausing and resuming Home lets it redraw the read marks.
        home.pause().resume();
        Host.await(() -> true);
        // Rows 4 and 3 (50008, and 50004 seen through Prev) are grey; row 2, never opened, is not.
        assertTrue(grey(list.getChildAt(4)));
        assertTrue(grey(list.getChildAt(3)));
        assertFalse(grey(list.getChildAt(2)));
    }

    static int readCount(DataBaseUtils db, String storyID) {
        Cursor c = db.getReadingCount(storyID);
        // -1 means no row for the story, which is distinct from a stored 0.
        int count = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return count;
    }

    static boolean grey(View row) {
        CharSequence title = ((TextView) row.findViewById(R.id.Story)).getText();
        // Grey means the title carries any colour span; a plain String title counts as not grey.
        return title instanceof Spanned && ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class).length > 0;
    }

    @Test
    public void favouriteAddsAndRemovesAfterConfirm() {
        ListView list = home();
        DataBaseUtils db = new DataBaseUtils(RuntimeEnvironment.getApplication());
        Details d = story(list, 2);
        menu(d, R.id.favor_menu);
        // The first press saves without asking and shows a toast.
        assertEquals(d.getString(R.string.favorites_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(db.isFavorite("50001"));

        menu(d, R.id.favor_menu);
        // The second press asks first, and Cancel keeps the favourite.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(db.isFavorite("50001"));
        d.finish();

        // opened again, the story is known as a favourite: pressing asks, OK removes
        d = story(list, 2);
        // Reopened, the story is known as a favourite, so the first press asks with the
        // `delete_favorite` title.
        menu(d, R.id.favor_menu);
        assertEquals(d.getString(R.string.delete_favorite), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(db.isFavorite("50001"));
        menu(d, R.id.favor_menu);
        // Once removed, a press saves again without asking.
        assertTrue(db.isFavorite("50001"));
    }
}
