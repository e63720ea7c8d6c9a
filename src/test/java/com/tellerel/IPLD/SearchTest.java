/*
 * Tests keyword search and its results. Search keeps keywords that found stories, and SearchResult
 * lists stories 25 a page with a button for more. The search words are highlighted in result rows
 * and in Details, and Categories' By Date filter opens SearchResult in date mode. Static helpers
 * type and submit a search and return the started intent, read list titles, get the search params
 * out of an intent, and open SearchResult after binding TTSService; OptionsTest reuses rows.
 * Host.await waits on the Progress view, which hides when background loading ends.
 */
package com.tellerel.IPLD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.service.TTSService;
import com.tellerel.wolterskluwer_lib.ui.activity.Categories;
import com.tellerel.wolterskluwer_lib.ui.activity.Details;
import com.tellerel.wolterskluwer_lib.ui.activity.Search;
import com.tellerel.wolterskluwer_lib.ui.activity.SearchResult;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

@RunWith(IPLDTestRunner.class)
public class SearchTest {

    /** Types the words and taps the search button; the SearchResult intent, or null. */
    static Intent search(final Search s, String words) {
        ((EditText) s.findViewById(R.id.SearchContent)).setText(words);
        s.findViewById(R.id.SearchButton).performClick();
        // The result intent is started only after loading ends, so reading it any earlier would
        // find nothing.
        Host.await(() -> s.findViewById(R.id.Progress).getVisibility() == View.GONE);
        // Consumes the intent. It is null when nothing was started, as with no results or no
        // network.
        return shadowOf(s).getNextStartedActivity();
    }

    /** The titles the list shows (footer left out). */
    static List<String> rows(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.ContentList);
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read. A footer has no ListTitle, so the null check skips it.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.ListTitle);
            if (title != null) {
                rows.add(title.getText().toString());
            }
        }
        return rows;
    }

    static ArrayList<String> params(Intent results) {
        // The keywords travel as the params of a serializable SearchItem extra.
        return ((SearchResult.SearchItem) results.getSerializableExtra(SearchResult.SEARCH_ITEM_EXTRA)).getParams();
    }

    static SearchResult open(Intent results) {
        Host.bind(TTSService.class);
        return Robolectric.buildActivity(SearchResult.class, results).setup().get();
    }

    static String alert() {
        // The message of the most recent alert, where failed searches report why.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void searchOpensResultsListsTheKeywordAndRunsASavedOneAgain() {
        Host.loggedIn();
        Search s = Robolectric.buildActivity(Search.class).setup().get();
        View go = s.findViewById(R.id.SearchButton), clear = s.findViewById(R.id.ClearButton);
        // With an empty box, search is disabled and the clear button hidden.
        assertFalse(go.isEnabled());
        assertEquals(View.GONE, clear.getVisibility());

        Intent results = search(s, "trademark");
        assertTrue(go.isEnabled());
        assertEquals(View.VISIBLE, clear.getVisibility());
        assertEquals(SearchResult.class.getName(), results.getComponent().getClassName());
        assertFalse(((List<?>) results.getSerializableExtra(SearchResult.STORY_MODELS_EXTRA)).isEmpty());
        search(s, "patent court");
        // The newest keyword comes first.
        assertEquals(Arrays.asList("patent court", "trademark"), rows(s));

        clear.performClick();
        assertFalse(go.isEnabled());
        // Clearing keeps the saved list. Row 1 is the older keyword, and tapping it runs that
        // search again.
        shadowOf((ListView) s.findViewById(R.id.ContentList)).performItemClick(1);
        Host.await(() -> shadowOf(s).peekNextStartedActivity() != null);
        assertEquals("trademark", params(shadowOf(s).getNextStartedActivity()).get(0));
    }

    @Test
    public void aKeywordIsKeptOnceOnlyWhenItFindsStoriesAndEditDeletesIt() {
        Host.loggedIn();
        ActivityController<Search> c = Robolectric.buildActivity(Search.class).setup();
        Search s = c.get();
        search(s, "patent");
        search(s, "copyright");
        search(s, "patent");
        // A misspelling finds nothing: no intent starts, an alert shows, and the word is not kept.
        assertNull(search(s, "patnet"));
        assertEquals(s.getString(R.string.no_results_were_found), alert());
        c.pause().resume();
        assertEquals(Arrays.asList("copyright", "patent"), rows(s));

        Host.menu(s, R.id.edit_menu);
        ListView list = (ListView) s.findViewById(R.id.ContentList);
        shadowOf(list).populateItems();
        View row = list.getChildAt(1);
        // Edit mode hides the row's arrow.
        assertEquals(View.GONE, row.findViewById(R.id.arrow).getVisibility());
        row.findViewById(R.id.minus).performClick();
        assertTrue(row.findViewById(R.id.delete).isShown());
        row.findViewById(R.id.delete).performClick();
        assertEquals(Arrays.asList("copyright"), rows(s));
        // Reloading shows that the deletion was stored, not only removed from the view.
        c.pause().resume();
        assertEquals(Arrays.asList("copyright"), rows(s));
    }

    /** Stray blanks once gave SearchResult an empty word, whose highlighting never ended. */
    @Test
    public void strayBlanksStillShowResultsAndOfflineShowsNoNetwork() {
        Host.loggedIn();
        Search s = Robolectric.buildActivity(Search.class).setup().get();
        Intent results = search(s, " patent  court");
        // " patent  court" splits into patent and court; leading and doubled blanks add no empty
        // word.
        assertEquals(Arrays.asList("patent", "court"), params(results).subList(0, 2));
        assertFalse(params(results).contains(""));
        assertFalse(rows(open(results)).isEmpty());

        Host.online(false);
        // Offline, the search starts nothing and shows the no-connection alert.
        assertNull(search(s, "patent"));
        assertEquals(s.getString(R.string.there_is_no_internet_connection), alert());
    }

    @Test
    public void resultsComeTwentyFiveAPageAndOpenDetailsOnTheTappedOne() {
        Host.loggedIn();
        final SearchResult r = open(search(Robolectric.buildActivity(Search.class).setup().get(), "patent"));
        assertEquals(r.getString(R.string.search_result), r.getSupportActionBar().getTitle());
        View next = r.findViewById(R.id.button);
        assertEquals(25, rows(r).size());
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        Host.await(() -> r.findViewById(R.id.Progress).getVisibility() == View.GONE);
        List<String> all = rows(r);
        // The second page adds fewer than 25, so the total falls between 26 and 49 and the button
        // then hides.
        assertTrue(all.size() > 25 && all.size() < 50);
        // No story appears on both pages.
        assertEquals(all.size(), new HashSet<>(all).size());
        assertEquals(View.GONE, next.getVisibility());

        // Position 26 lies on the second page, whose first row is 25. The opened Details gets the
        // search words.
        shadowOf((ListView) r.findViewById(R.id.ContentList)).performItemClick(26);
        Intent open = shadowOf(r).getNextStartedActivity();
        assertTrue(open.getStringArrayListExtra(Details.SEARCH_KEYS_EXTRA).contains("patent"));
        Details d = Robolectric.buildActivity(Details.class, open).setup().get();
        Host.await(() -> true);
        // The tapped story's title is the one highlighted in the pager.
        assertTrue(highlightedTitles(d).contains(all.get(26)));
    }

    /** Rows show the word highlighted, on a read story's grey too; a recycled row keeps no saved icon of its former story. */
    @Test
    public void resultRowsHighlightTheWordAndShowOnlyTheirOwnSavedIcon() {
        Host.loggedIn();
        DataBaseUtils db = new DataBaseUtils(RuntimeEnvironment.getApplication());
        db.insertFavoriteArticle("50001", "Appeals", "2024-01-01 10:00:00", "<p>x</p>");
        db.insertHistory("50001", 1);
        SearchResult r = open(search(Robolectric.buildActivity(Search.class).setup().get(), "patent"));
        ListView list = (ListView) r.findViewById(R.id.ContentList);
        // A null convertView gives a fresh row. It is then passed back as the recycled view for
        // position 1.
        View row = list.getAdapter().getView(0, null, list);
        Spanned title = (Spanned) ((TextView) row.findViewById(R.id.ListTitle)).getText();
        assertEquals("patent", highlighted(row));
        // The history entry for "50001" makes row 0 a read story, shown by one foreground span.
        assertEquals(1, title.getSpans(0, title.length(), ForegroundColorSpan.class).length); // grey: read
        assertEquals(R.drawable.menu_favor_selected,
                shadowOf(((ImageView) row.findViewById(R.id.categoryItemSavedImage)).getDrawable()).getCreatedFromResId());
        row = list.getAdapter().getView(1, row, list); // recycled for a story neither saved nor read
        assertEquals("patent", highlighted(row));
        // The recycled row must clear the saved icon left by the earlier story.
        assertNull(((ImageView) row.findViewById(R.id.categoryItemSavedImage)).getDrawable());
    }

    /** The highlighted part of the row's title, in lower case. */
    static String highlighted(View row) {
        Spanned title = (Spanned) ((TextView) row.findViewById(R.id.ListTitle)).getText();
        // Assumes at least one background span, and takes the first. Lower-casing lets "Patent"
        // match.
        BackgroundColorSpan[] word = title.getSpans(0, title.length(), BackgroundColorSpan.class);
        return title.subSequence(title.getSpanStart(word[0]), title.getSpanEnd(word[0])).toString().toLowerCase();
    }

    /** Every story of the stand-in with both words: 25 on the first page, the 26th on the next, none twice. */
    @Test
    public void theNextPageOfASearchOfSeveralWordsKeepsEveryWord() {
        Host.loggedIn();
        final SearchResult r = open(search(Robolectric.buildActivity(Search.class).setup().get(), "patent court"));
        assertEquals(25, rows(r).size());
        r.findViewById(R.id.button).performClick();
        Host.await(() -> r.findViewById(R.id.Progress).getVisibility() == View.GONE);
        List<String> all = rows(r);
        // Both counts are 26: the second page adds exactly one story and repeats none.
        assertEquals(26, new HashSet<>(all).size());
        assertEquals(26, all.size());
        assertEquals("Court dismisses patent suit for lack of personal jurisdiction", all.get(25));
    }

    static List<String> highlightedTitles(Details d) {
        ViewGroup pager = (ViewGroup) d.findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            Spanned title = (Spanned) ((TextView) pager.getChildAt(i).findViewById(R.id.NewsTitle)).getText();
            // Keeps only the titles that carry any background span, that is, the highlighted ones.
            if (title.getSpans(0, title.length(), BackgroundColorSpan.class).length > 0) {
                titles.add(title.toString());
            }
        }
        return titles;
    }

    /** Categories' By Date opens SearchResult in date mode: its title, its empty text, its own paging. */
    @Test
    public void dateModeShowsItsTitleItsEmptyTextAndPages() {
        Host.loggedIn();
        // A start date two days ahead matches no stories, so the empty text shows and there is no
        // next-page button.
        SearchResult none = open(byDate(2));
        assertEquals(none.getString(R.string.filter_title_text), none.getSupportActionBar().getTitle());
        TextView empty = (TextView) none.findViewById(R.id.NoInfo);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(none.getString(R.string.you_do_not_have_any_articles_date), empty.getText().toString());
        assertEquals(View.GONE, none.findViewById(R.id.button).getVisibility());

        // Forty days back finds more than one page of stories.
        final SearchResult month = open(byDate(-40));
        assertEquals(25, rows(month).size());
        month.findViewById(R.id.button).performClick();
        Host.await(() -> month.findViewById(R.id.Progress).getVisibility() == View.GONE);
        assertTrue(rows(month).size() > 25);
        assertEquals(View.GONE, month.findViewById(R.id.button).getVisibility());
    }

    /** Picks a start date `days` from today in Categories' By Date filter and submits it. */
    static Intent byDate(int days) {
        final Categories c = Robolectric.buildActivity(Categories.class).setup().get();
        ListView list = (ListView) c.findViewById(R.id.ContentList);
        // Finds By Date by its label, so the order of the categories array does not matter.
        shadowOf(list).performItemClick(Arrays.asList(c.getResources().getStringArray(R.array.categories)).indexOf("By Date"));
        c.findViewById(R.id.startdate).performClick();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so it is passed on unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> true);
        c.findViewById(R.id.submit).performClick();
        // Waits until Categories has started its activity, then consumes and returns that intent.
        Host.await(() -> shadowOf(c).peekNextStartedActivity() != null);
        return shadowOf(c).getNextStartedActivity();
    }
}
