/*
 * Drives the category screens under Robolectric: each test marks the app as logged in, refreshes
 * Home, picks Categories from its menu and then taps rows by their visible text. `rows` and `text`
 * flatten each adapter row into one string, and `tap` and `more` turn such text or a section
 * number back into an adapter position. By Date runs as an overlay on Categories whose submit
 * starts SearchResult with the found stories serialized in the intent, so tests read both the
 * extras and the built screen. Popular shares the static `GlobalCache.PopularPool` across screens
 * and tests, so tests reset it to start as a fresh run, and `Host.online` switches the network off
 * and on.
 */
package com.tellerel.IPLD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.constants.GlobalCache;
import com.tellerel.wolterskluwer_lib.modelclass.StoryModel;
import com.tellerel.wolterskluwer_lib.ui.activity.Categories;
import com.tellerel.wolterskluwer_lib.ui.activity.CategoryDetail;
import com.tellerel.wolterskluwer_lib.ui.activity.CategoryList;
import com.tellerel.wolterskluwer_lib.ui.activity.Details;
import com.tellerel.wolterskluwer_lib.ui.activity.Home;
import com.tellerel.wolterskluwer_lib.ui.activity.Popular;
import com.tellerel.wolterskluwer_lib.ui.activity.SearchResult;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;
import com.tellerel.wolterskluwer_lib.utils.ServerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Categories, By Date, CategoryDetail, CategoryList and Popular, run through the app's screens behind the login. */
@RunWith(IPLDTestRunner.class)
@Config(qualifiers = "w480dp-h1400dp")
public class CategoriesTest {

    /**
     * Gives `DataBaseUtils` the context it needs to open the app's database, so tests can seed
     * stored stories and check them.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** Home visited first, as after a login; then the Categories choice of its menu. */
    Categories categories() {
        // Sets the logged-in state before Home is created, so Home opens its content instead of
        // the login.
        Host.loggedIn();
        Home home = Host.home(Home.REFRESH_ACTION).get();
        ListView list = (ListView) home.findViewById(R.id.pull_to_refresh_listview);
        // The menu is only used once the refresh has filled the list past two rows.
        Host.await(() -> list.getAdapter().getCount() > 2);
        Host.menu(home, R.id.categories_menu);
        return Host.next(home, Categories.class);
    }

    /**
     * Screens put their list under one of two ids, so the pull-to-refresh id is tried first and
     * `ContentList` second; if neither exists, the cast of null returns null.
     */
    static ListView list(Activity a) {
        View v = a.findViewById(R.id.pull_to_refresh_listview);
        return (ListView) (v != null ? v : a.findViewById(R.id.ContentList));
    }

    /** The text each row of the list shows. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // Header positions come first in the adapter and are skipped. Each row is built fresh with
        // a null convertView, so no recycled state leaks in. With one header and a count of 7,
        // positions 1 to 6 give six strings.
        for (int i = list.getHeaderViewsCount(); i < a.getCount(); i++) out.add(text(a.getView(i, null, list)));
        return out;
    }

    static String text(View v) {
        // This check comes before the TextView test, so a hidden TextView also reads as empty and
        // gone parts of a row add nothing.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        // Children are joined depth-first with no separator, so a row holding "A" and then "B"
        // reads "AB". A view that is neither a TextView nor a ViewGroup gives "".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** All the text the screen shows, action bar included. */
    static String shown(Activity a) {
        // The decor view also holds the action bar, so `contains` on this text also checks a
        // screen's title.
        return text(a.getWindow().getDecorView());
    }

    static void tap(ListView list, String row) {
        // When the same text appears twice, `lastIndexOf` picks the later row. The index counts
        // rows without headers, so the header count is added back to get the adapter position.
        int pos = rows(list).lastIndexOf(row);
        assertTrue(row, pos >= 0);
        pos += list.getHeaderViewsCount();
        // The clicked view is built fresh from the adapter, and the item id passed on is always 0.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
    }

    static CategoryList loaded(CategoryList screen) {
        // The adapter is checked for null first because it may be set only after the load starts,
        // and `Progress` turning GONE marks the end of the load.
        Host.await(() -> list(screen).getAdapter() != null && screen.findViewById(R.id.Progress).getVisibility() == View.GONE);
        return screen;
    }

    // ---- jobs

    @Test
    public void categoriesListsSixAndOpensEach() {
        Categories cat = categories();
        ListView list = list(cat);
        // Fixes the six entries and their order, which the later taps rely on.
        assertEquals(List.of("Top Stories", "By Date", "By Topics", "By Jurisdictions", "By Document Type", "Popular"), rows(list));

        // Each tap below goes to the same Categories list, because opening a screen does not
        // destroy Categories.
        tap(list, "Top Stories");
        CategoryList top = loaded(Host.next(cat, CategoryList.class));
        // The tapped entry hands its topic to CategoryList through the `topicID` extra.
        assertEquals("1001", top.getIntent().getStringExtra("topicID"));
        assertTrue(shown(top).contains("Top Stories"));
        assertTrue(rows(list(top)).size() > 3);
        assertTrue(rows(list(top)).contains("Supreme Court agrees to hear patent venue dispute"));

        tap(list, "By Topics");
        // By Topics and By Document Type both open CategoryDetail, and each shows only its own
        // group.
        assertEquals(List.of("Top Story", "Patents", "Trademarks", "Copyright", "Licensing", "Trade Secrets"), rows(list(Host.next(cat, CategoryDetail.class))));
        tap(list, "By Document Type");
        assertEquals(List.of("Court Decisions", "Legislation", "Agency Guidance"), rows(list(Host.next(cat, CategoryDetail.class))));
        tap(list, "Popular");
        Host.next(cat, Popular.class);
    }

    /** Taps a date field and sets its picker to today plus the given days. */
    static void pick(Categories cat, int field, int days) {
        // Clicking a date field opens a DatePickerDialog, which is then taken as the latest
        // dialog.
        cat.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        // Negative days go back: an offset of -3 from the 2nd of January gives the 30th of
        // December of the year before, because `Calendar.add` rolls the month and year.
        c.add(Calendar.DATE, days);
        // `Calendar.MONTH` is 0-based, as `updateDate` expects, so no adjustment is needed.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dismiss keeps a second `pick` from finding this same dialog.
        Host.await(() -> !picker.isShowing());
    }

    static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        // Uses the same offset arithmetic as `pick`, so the result matches the date set there and
        // the first ten characters of a story's `pubDate`.
        return DAY.format(c.getTime());
    }

    /**
     * `Locale.US` keeps the digits and form fixed whatever the default locale is.
     */
    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /** Opens the By Date overlay, picks the days (null leaves a field empty) and submits. */
    static Categories byDate(Categories cat, Integer start, Integer end) {
        ListView list = list(cat);
        // By Date opens an overlay on Categories itself, under `R.id.root`, and does not start a
        // new screen.
        tap(list, "By Date");
        if (start != null) pick(cat, R.id.startdate, start);
        if (end != null) pick(cat, R.id.enddate, end);
        cat.findViewById(R.id.submit).performClick();
        // Submitting is treated as done once the overlay is gone or no date picker is the latest
        // dialog.
        Host.await(() -> cat.findViewById(R.id.root) == null || !(ShadowDialog.getLatestDialog() instanceof DatePickerDialog));
        return cat;
    }

    @SuppressWarnings("unchecked")
    static List<StoryModel> stories(Intent intent) {
        // The stories travel as one Serializable list, so the cast is unchecked.
        return (List<StoryModel>) intent.getSerializableExtra(SearchResult.STORY_MODELS_EXTRA);
    }

    @Test
    public void byDateShowsTheStoriesOfTheRange() {
        // The range runs from three days ago to yesterday.
        Categories cat = byDate(categories(), -3, -1);
        Intent intent = shadowOf(cat).getNextStartedActivity();
        // The started intent is built into its own SearchResult, so the same stories can be
        // checked in the extras and on screen.
        SearchResult result = Robolectric.buildActivity(SearchResult.class, intent).setup().get();
        assertTrue(shown(result).contains("Search by Date"));
        List<String> titles = new ArrayList<>(), days = new ArrayList<>();
        for (StoryModel s : stories(intent)) {
            titles.add(s.storyTitle);
            // The first ten characters of `pubDate` are the yyyy-MM-dd date, in the same form
            // `day` produces.
            days.add(s.pubDate.substring(0, 10));
        }
        assertTrue(titles.size() > 2);
        // The screen lists the intent's stories first and in the same order; `subList` allows rows
        // after them.
        assertEquals(titles, rows(list(result)).subList(0, titles.size()));
        String first = day(-3), last = day(-1);
        // ISO dates compare as strings in date order, so these two comparisons check that each day
        // lies inside both bounds, inclusive.
        for (String day : days) assertTrue(day, day.compareTo(first) >= 0 && day.compareTo(last) <= 0);
        // Stories on both the first and the last day prove that the range includes both ends.
        assertTrue(days.contains(first));
        assertTrue(days.contains(last));
    }

    @Test
    public void categoryDetailListsTheTopicsOfItsTypeAndOpensOne() {
        Categories cat = categories();
        tap(list(cat), "By Jurisdictions");
        CategoryDetail detail = Host.next(cat, CategoryDetail.class);
        assertTrue(shown(detail).contains("By Jurisdiction"));
        assertEquals(List.of("United States", "European Union", "Asia Pacific"), rows(list(detail)));
        tap(list(detail), "European Union");
        // The intent is only captured here and then built through a controller, so a later
        // `newIntent` can reach the same live screen.
        Intent eu = Host.started(detail, CategoryList.class);
        ActivityController<CategoryList> screen = Robolectric.buildActivity(CategoryList.class, eu).setup();
        CategoryList topic = loaded(screen.get());
        assertTrue(shown(topic).contains("European Union"));
        // Only the European Union stories are listed, in this order.
        assertEquals(List.of("Unified Patent Court issues first injunction against cloud provider",
                "European Commission consults on patent licensing rules"), rows(list(topic)));
        // opened again from on top of itself (singleTop) for another topic: that topic's stories
        screen.newIntent(new Intent(eu).putExtra("topicID", "2001").putExtra("topic", "United States"));
        List<String> us = rows(list(loaded(topic)));
        assertFalse(us.isEmpty());
        assertFalse(us.contains("European Commission consults on patent licensing rules"));
    }

    static View row(ListView list, String title) {
        // Takes the first row with this title, unlike `tap`, and builds a fresh view of it.
        int pos = rows(list).indexOf(title);
        assertTrue(title, pos >= 0);
        return list.getAdapter().getView(pos, null, list);
    }

    @Test
    public void categoryListShowsATopicsStoriesAndOpensOne() {
        Categories cat = categories();
        tap(list(cat), "By Topics");
        CategoryDetail topics = Host.next(cat, CategoryDetail.class);
        tap(list(topics), "Patents");
        Intent patents = shadowOf(topics).getNextStartedActivity();
        // The controller is kept so this screen can be stopped and then restarted around the visit
        // to Details.
        ActivityController<CategoryList> back = Robolectric.buildActivity(CategoryList.class, patents).setup();
        CategoryList screen = loaded(back.get());
        List<String> stories = rows(list(screen));
        // Patents lists eight stories, newest title first.
        assertEquals(8, stories.size());
        assertEquals("Patent office raises fees for continuation filings", stories.get(0));

        String read = "Design patent damages limited to article of manufacture";
        tap(list(screen), read);
        // Stops the list as Android does when Details covers it, so `restart().resume()` later
        // makes it reread its stored state.
        back.pause().stop();
        Details details = Host.next(screen, Details.class);
        Host.await(() -> shown(details).contains("A new ruling limits design patent profits"));
        // The favourite menu marks the opened story as saved.
        Host.menu(details, R.id.favor_menu);
        back.restart().resume();
        Host.await(() -> true);
        View row = row(list(screen), read);
        // A read story's title carries exactly one colour span over its first nine characters.
        assertEquals(1, ((Spanned) ((TextView) row.findViewById(R.id.ListTitle)).getText()).getSpans(0, 9, ForegroundColorSpan.class).length);
        ImageView saved = (ImageView) row.findViewById(R.id.categoryItemSavedImage);
        assertEquals(R.drawable.menu_favor_selected, shadowOf(saved.getDrawable()).getCreatedFromResId());
        // The used row is passed as convertView for position 0. This checks that the adapter
        // clears the span and the saved icon when it reuses a view for an unread, unsaved story.
        row = list(screen).getAdapter().getView(0, row, list(screen)); // that row recycled for the first story
        assertEquals(0, ((Spanned) ((TextView) row.findViewById(R.id.ListTitle)).getText()).getSpans(0, 9, ForegroundColorSpan.class).length);
        assertEquals(null, ((ImageView) row.findViewById(R.id.categoryItemSavedImage)).getDrawable());
        // kept for next time: offline the stored stories show
        Host.online(false);
        assertEquals(stories, rows(list(loaded(Robolectric.buildActivity(CategoryList.class, patents).setup().get()))));
        // a topic never loaded shows the no-articles text offline
        CategoryList empty = loaded(Robolectric.buildActivity(CategoryList.class,
                new Intent(patents).putExtra("topicID", "1005").putExtra("topic", "Licensing")).setup().get());
        assertTrue(shown(empty).contains("There are no articles for this topic."));
    }

    static Popular loaded(Popular screen) {
        // Popular counts as loaded once progress is gone and the adapter holds more than 15 items,
        // headers included.
        Host.await(() -> screen.findViewById(R.id.Progress).getVisibility() == View.GONE && list(screen).getAdapter().getCount() > 15);
        return screen;
    }

    /** Pulls the list down past its threshold and lets go; waits for the reload. */
    static void pullToRefresh(Popular screen) {
        ListView list = list(screen);
        // A reload puts a new list object into slot 1, so comparing references with `!=` detects
        // the reload even when the contents are equal.
        List<StoryModel> before = GlobalCache.PopularPool[1];
        long t = SystemClock.uptimeMillis();
        // Each pair is an action and a y position: down at 20, then moves to 40 and 600, then up
        // at 600, a pull of 580 pixels. x stays at 100.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}};
        // All events share one time for the down and the event, with meta state 0.
        for (int[] m : moves) list.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 100, m[1], 0));
        Host.await(() -> GlobalCache.PopularPool[1] != before);
        loaded(screen);
    }

    /** Taps the More row of a section of Popular and returns the full list it opens. */
    static CategoryList more(Popular popular, int section) {
        ListView list = list(popular);
        // Each section takes five rows (title, three stories, More), so More sits at offset 4.
        // Section 1 gives header count + 9.
        int pos = list.getHeaderViewsCount() + 5 * section + 4;
        // A null view is enough, since the position alone picks the row.
        list.performItemClick(null, pos, 0);
        CategoryList full = loaded(Host.next(popular, CategoryList.class));
        // Row 5 × section of `rows` is that section's title, which the full list must show.
        assertTrue(shown(full).contains(rows(list).get(5 * section)));
        return full;
    }

    @Test
    public void popularShowsThreeSectionsRankedByTheViewsSent() {
        Categories cat = categories();
        tap(list(cat), "Popular");
        ActivityController<Popular> back = Robolectric.buildActivity(Popular.class, shadowOf(cat).getNextStartedActivity()).setup();
        Popular popular = loaded(back.get());
        pullToRefresh(popular);
        List<String> rows = rows(list(popular));
        // Fifteen rows: three sections of five.
        assertEquals(15, rows.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[] {"Last 24 Hours", "Read This Week", "Shared This Week"}[i], rows.get(5 * i));
            assertEquals("More", rows.get(5 * i + 4));
        }
        // a story opens Details on it
        String story = rows.get(1);
        tap(list(popular), story);
        assertTrue(shown(Host.next(popular, Details.class)).contains(story));
        // More opens the whole list; its last story, opened, sends a page view and rises
        CategoryList full = more(popular, 1);
        List<String> week = rows(list(full));
        // The full Read This Week list holds 45 stories, so its last one is at index 44.
        assertEquals(45, week.size());
        String last = week.get(44);
        // Popular is stopped while Details shows, as when another screen covers it.
        back.pause().stop();
        tap(list(full), last);
        Details details = Host.next(full, Details.class);
        Host.await(() -> shown(details).contains(last));
        back.restart().resume();
        pullToRefresh(popular);
        // The page view that opening the story sends must move it up from the bottom of that list.
        assertTrue(rows(list(more(popular, 1))).indexOf(last) < 44);
    }

    // ---- rules the jobs rest on

    @Test
    public void byDateRefusesAMissingStartAndAnEndBeforeTheStart() {
        // The start is left empty and the end set two days back.
        Categories cat = byDate(categories(), null, -2);
        assertEquals("Error: Please enter a start date.", Host.alert());
        assertEquals("", ((TextView) cat.findViewById(R.id.startdate)).getText().toString());
        pick(cat, R.id.startdate, -1);
        cat.findViewById(R.id.submit).performClick();
        assertEquals("Search by Date: The end date must not be before the start date.", Host.alert());
        // After the end-before-start refusal, both fields are cleared.
        assertEquals("", ((TextView) cat.findViewById(R.id.startdate)).getText().toString());
        assertEquals("", ((TextView) cat.findViewById(R.id.enddate)).getText().toString());
        // The overlay stays open and no search screen is started.
        assertNotNull(cat.findViewById(R.id.root));
        assertEquals(null, shadowOf(cat).getNextStartedActivity());
        // the end changed to before the start while the search runs: the results keep the range searched
        pick(cat, R.id.startdate, -3);
        // The end is still empty from the refusal above, so this submit searches from three days
        // ago with no end.
        cat.findViewById(R.id.submit).performClick();
        ((TextView) cat.findViewById(R.id.enddate)).setText(day(-5));
        Host.await(() -> shadowOf(cat).peekNextStartedActivity() != null);
        assertEquals(List.of(day(-3), ""), SearchTest.params(shadowOf(cat).getNextStartedActivity()));
    }

    /** A load that outlives its screen still ends; a story opens from any section, whatever the last one holds. */
    @Test
    public void popularLoadOutlivesItsScreenAndEachSectionOpensItsOwnStories() {
        // Used only to get past the login and Home.
        categories();
        List<Runnable> loads = new ArrayList<>();
        // AsyncTasks are queued in `loads` rather than run, so Popular is destroyed before its
        // load has done anything.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        // An empty pool forces Popular to load rather than reuse lists from earlier tests.
        GlobalCache.PopularPool = new List[3];
        Robolectric.buildActivity(Popular.class).setup().destroy();
        // The executor is restored before the queued loads run, so any tasks they start run
        // normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        loads.forEach(Runnable::run);
        // The queued load fills the last section even though its screen is gone.
        assertNotNull(GlobalCache.PopularPool[2]);

        // offline, sections of 3, 3 and 1 stories kept in the database
        List<StoryModel> kept = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            kept.add(new StoryModel("5990" + i, "Kept story " + i, "2024-01-01 10:00:00", "<p>Kept text " + i + "</p>",
                    String.valueOf(3001 + i / 3), 0, 0, "", 0, "", null));
        }
        new DataBaseUtils(app).insertPopular(kept);
        GlobalCache.PopularPool = new List[3];
        Host.online(false);
        Popular popular = Robolectric.buildActivity(Popular.class).setup().get();
        Host.await(() -> popular.findViewById(R.id.Progress).getVisibility() == View.GONE);
        // "Kept story 2" is the last story of the first section.
        tap(list(popular), "Kept story 2");
        Details details = Host.next(popular, Details.class);
        Host.await(() -> shown(details).contains("Kept text 2"));
    }

    @Test
    public void byDateRanges() {
        Categories cat = categories();
        // a start date alone: every story from that day on, a page at a time
        Intent intent = shadowOf(byDate(cat, -60, null)).getNextStartedActivity();
        SearchResult result = Robolectric.buildActivity(SearchResult.class, intent).setup().get();
        // The first page carries 25 stories.
        assertEquals(25, stories(intent).size());
        result.findViewById(R.id.button).performClick();
        // More than 26 means rows came in beyond the first 25 stories and the one other row.
        Host.await(() -> list(result).getAdapter().getCount() > 26);
        // After the second page, 40 stories plus that one other row are listed.
        assertEquals(40, rows(list(result)).size() - 1);
        // the same day as start and end: that day only
        intent = shadowOf(byDate(cat, -2, -2)).getNextStartedActivity();
        assertFalse(stories(intent).isEmpty());
        // Every story of a one-day range has that day's date.
        for (StoryModel s : stories(intent)) assertEquals(day(-2), s.pubDate.substring(0, 10));
        // a range without stories
        intent = shadowOf(byDate(cat, 1, 2)).getNextStartedActivity();
        assertTrue(shown(Robolectric.buildActivity(SearchResult.class, intent).setup().get()).contains("No articles were found."));
        // offline
        Host.online(false);
        byDate(cat, -3, -1);
        // Offline, the search shows an alert and does not start the result screen.
        assertEquals("Search: No results were found.", Host.alert());
        assertEquals(null, shadowOf(cat).getNextStartedActivity());
    }

    /** Page views posted as Details posts them. */
    static void views(String storyID, int reads, int emails) {
        // The keys are listed once and each values entry is one page: topic, story, reads, emails
        // and the time in milliseconds.
        ServerUtils.sendStoryStatistic("{\"appID\":\"8000\",\"pages\":{\"keys\":[\"topicID\",\"storyID\",\"readCount\",\"emailCount\",\"date\"],"
                + "\"values\":[[\"1001\",\"" + storyID + "\"," + reads + "," + emails + "," + System.currentTimeMillis() + "]]}}");
    }

    @Test
    public void popularRanksByTheViewsReceivedAndKeepsThemOffline() {
        Categories cat = categories();
        // Story 50040 gets 1000 reads in two posts, 50039 gets 900 reads and 50038 gets 800
        // emails.
        views("50040", 600, 0);
        views("50039", 900, 0);
        views("50040", 400, 0); // 1000 in all
        views("50038", 0, 800);
        tap(list(cat), "Popular");
        Popular popular = loaded(Host.next(cat, Popular.class));
        pullToRefresh(popular);
        List<String> rows = rows(list(popular));
        String a = "Court limits patent damages for foreign sales", b = "Trademark opposition filings rise after fee cut";
        // The ranking shows both in section 0 (rows 1–2) and section 1 (rows 6–7), in the same
        // order.
        assertEquals(List.of(a, b), rows.subList(1, 3));
        assertEquals(List.of(a, b), rows.subList(6, 8));
        // Section 2 starts at row 11 and does not contain the most-read story.
        assertEquals("Australia court clarifies patent threat rules", rows.get(11));
        assertFalse(rows.subList(11, 14).contains(a));
        more(popular, 1);
        // Opening More must store all 45 stories of that list; the cursor is closed on every poll.
        Host.await(() -> {
            Cursor stored = new DataBaseUtils(app).getArticles("3002");
            int n = stored.getCount();
            stored.close();
            return n == 45;
        });
        // offline, in a new run of the app: what the database kept
        GlobalCache.PopularPool = new List[3];
        Host.online(false);
        Popular kept = loaded(Robolectric.buildActivity(Popular.class).setup().get());
        assertEquals(rows, rows(list(kept)));
        // Offline, More of section 1 shows the stored list, ranked first by reads.
        assertEquals(a, rows(list(more(kept, 1))).get(0));
        // the network back, More of the lists loaded offline asks the server
        Host.online(true);
        // Back online, More of section 0 is loaded from the server, and the second story there
        // matches the earlier ranking.
        assertEquals(b, rows(list(more(kept, 0))).get(1));
    }
}
