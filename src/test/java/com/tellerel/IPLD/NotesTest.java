/*
 * Checks the saved-articles screen, Notes, which shows notes and favourites in one list, newest
 * first. A tap opens Details, and in edit mode rows are deleted until the empty text shows. Rows
 * are inserted straight through DataBaseUtils, and Notes is then opened from home's saved menu.
 * The static helpers row, title and delete populate the ListView before reading it, and each works
 * only on rows that have been laid out.
 */
package com.tellerel.IPLD;

import static com.tellerel.IPLD.DetailsTest.home;
import static com.tellerel.IPLD.DetailsTest.menu;
import static com.tellerel.IPLD.DetailsTest.next;
import static com.tellerel.IPLD.DetailsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.ui.activity.Details;
import com.tellerel.wolterskluwer_lib.ui.activity.Notes;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(IPLDTestRunner.class)
public class NotesTest {

    /**
     * Every row shares this story date, so only the adding time can decide the order.
     */
    static final String DATE = "2024-05-02 09:30:00";

    @Test
    public void notesAndFavouritesNewestFirstOpenAndDelete() throws Exception {
        home();
        DataBaseUtils db = new DataBaseUtils(RuntimeEnvironment.getApplication());
        // saved a second apart (adding_date is in seconds): a note, a favourite, then a note on an older favourite
        db.insertNotes("50002", "Fees", DATE, "<p>fees</p>", "check");
        db.insertFavoriteArticle("50005", "Reform", DATE, "<p>reform</p>");
        // 1100 ms crosses a whole-second boundary, so each group of inserts gets a later adding
        // time than the one before.
        Thread.sleep(1100);
        db.insertFavoriteArticle("50003", "Domain", DATE, "<p>domain</p>");
        Thread.sleep(1100);
        // Trace of adding times: Fees and Reform at t, Domain at t+1, Reform again at t+2.
        // Expected order is Reform, Domain, Fees.
        db.insertNotes("50005", "Reform", DATE, "<p>reform</p>", "bill");

        menu(home.get(), R.id.saved_menu);
        Notes notes = next(home.get(), Notes.class);
        ListView list = (ListView) notes.findViewById(R.id.ContentList);
        // Four inserts give three rows, because the favourite and the note for "50005" share one
        // row.
        assertEquals(3, list.getCount());
        assertEquals("Reform", title(list, 0));
        assertEquals("Domain", title(list, 1));
        assertEquals("Fees", title(list, 2));

        shadowOf(list).performItemClick(1);
        Details d = next(notes, Details.class);
        assertEquals("Domain", shown(d, R.id.NewsTitle).getText().toString());
        // Domain was saved as a favourite, so the Details it opens marks it as one.
        assertTrue(Details.mDetailPool.get(1).isFavorite);

        menu(notes, R.id.edit_menu);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.minus).getVisibility());
        delete(list);
        // Deleting the Reform row removes both its note and its favourite.
        assertFalse(db.isNotes("50005") || db.isFavorite("50005"));
        assertEquals(2, list.getCount());
        assertEquals("Domain", title(list, 0));

        // delete always takes row 0, so the loop runs until the list is empty.
        while (list.getCount() > 0) {
            delete(list);
        }
        assertEquals(View.VISIBLE, notes.findViewById(R.id.NoInfo).getVisibility());
        assertEquals(notes.getString(R.string.you_do_not_have_any_articles_containing_notes),
                ((TextView) notes.findViewById(R.id.NoInfo)).getText().toString());
    }

    static View row(ListView list, int row) {
        // Lays the rows out so getChildAt has views to return. The index is a child index, so it
        // is valid only for laid-out rows.
        shadowOf(list).populateItems();
        return list.getChildAt(row);
    }

    static String title(ListView list, int row) {
        return ((TextView) row(list, row).findViewById(R.id.ListTitle)).getText().toString();
    }

    /** Edit mode: the row's minus shows its delete button, which removes the first row. */
    static void delete(ListView list) {
        View row = row(list, 0);
        row.findViewById(R.id.minus).performClick();
        // The delete button sits in ImageLayout, which shows only after minus is tapped.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ImageLayout).getVisibility());
        row.findViewById(R.id.delete).performClick();
    }
}
