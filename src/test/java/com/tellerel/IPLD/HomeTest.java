/*
 * Drives the Home screen under Robolectric against the stub content server, with Host supplying
 * the bound services and the logged-in state. Each test opens Home through home(). That call waits
 * until LoadHomeListService reports no load started, plus one more looper pass. The test then
 * reads the list back through sections(), which turns the adapter rows into a summary such as
 * "Topic N More, " for each section. tap, swipe and pullDown send clicks and touch sequences into
 * the ListView, so the handlers a user would trigger are the ones exercised. The expected counts
 * follow the per-topic story number that SharedOptions.setNumArticles sets before a load.
 */
package com.tellerel.IPLD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.constants.AppProperties;
import com.tellerel.wolterskluwer_lib.helpers.TrackerHelper;
import com.tellerel.wolterskluwer_lib.modelclass.DetailModel;
import com.tellerel.wolterskluwer_lib.modelclass.HomeListItem;
import com.tellerel.wolterskluwer_lib.modelclass.StoryModel;
import com.tellerel.wolterskluwer_lib.service.LoadHomeListService;
import com.tellerel.wolterskluwer_lib.ui.activity.Categories;
import com.tellerel.wolterskluwer_lib.ui.activity.CategoryList;
import com.tellerel.wolterskluwer_lib.ui.activity.Details;
import com.tellerel.wolterskluwer_lib.ui.activity.EditSettings;
import com.tellerel.wolterskluwer_lib.ui.activity.Home;
import com.tellerel.wolterskluwer_lib.ui.activity.Notes;
import com.tellerel.wolterskluwer_lib.ui.activity.Options;
import com.tellerel.wolterskluwer_lib.ui.activity.Search;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;
import com.tellerel.wolterskluwer_lib.utils.SharedOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(IPLDTestRunner.class)
public class HomeTest {

    /**
     * A new test instance is made for each test method, so this is always the current sandbox's
     * application and the preferences written through it belong to that test.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** Home opened with the action (as Login, SplashScreen and EditSettings open it), its load over. */
    static ActivityController<Home> home(String action) {
        // Host.home binds LoadHomeListService and TTSService before setup, so Home's bindService
        // during creation connects to Host's instances.
        ActivityController<Home> home = Host.home(action);
        // Without this wait, the caller would read a list that is still empty or still shows the
        // previous data.
        loaded();
        return home;
    }

    static void loaded() {
        // bind returns the one instance Host keeps for this class within the test, which is the
        // same instance Home is connected to, so isStarted reflects the load Home asked for.
        LoadHomeListService service = Host.bind(LoadHomeListService.class);
        // Each await round first idles the main looper and delivers pending starts, so a start
        // Home queued is run before isStarted is read.
        Host.await(() -> !service.isStarted());
        // await always idles once before checking, so an always-true condition gives exactly one
        // more pass.
        Host.await(() -> true); // the load's end, posted to Home
    }

    static ListView list(Activity home) {
        return (ListView) home.findViewById(R.id.pull_to_refresh_listview);
    }

    /** The list as shown: each header, the number of story rows under it, and its More row. */
    static String sections(ListView list) {
        StringBuilder shown = new StringBuilder();
        // Counts story rows since the last More row, so each section reports only its own stories.
        int stories = 0;
        // Adapter positions include the list's header views, so the loop starts past them.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh with no convertView and told apart by their root view id. For
            // example, the header "Patents", two story rows and a More row reading "More" add
            // "Patents 2 More, ".
            View row = list.getAdapter().getView(i, null, list);
            if (row.getId() == R.id.CategoryTitle) {
                shown.append(((TextView) row).getText()).append(' ');
            } else if (row.getId() == R.id.MoreText) {
                shown.append(stories).append(' ').append(((TextView) row).getText()).append(", ");
                stories = 0;
            } else {
                stories++;
            }
        }
        return shown.toString();
    }

    static void tap(ListView list, int position) {
        // The position is an adapter position, header views included, not an index among stories.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /** A finger moved from (x0, y0) to (x1, y1) in 50 ms, then lifted. */
    static void swipe(View view, float x0, float y0, float x1, float y1) {
        // All events share t as their down time and are spaced 10 ms apart, from t to t + 60.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 6; i++) {
            // One DOWN, five MOVEs for i = 1 to 5, then one UP, which is the sequence a view needs
            // in order to see a drag.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // f runs 0, 0.2 … 1.0 for i = 0 to 5 and stays at 1.0 for the UP, so the finger lifts
            // where the last move ended. For example, from y 20 to 780 the moves land at 172, 324,
            // 476, 628 and 780.
            float f = Math.min(i, 5) / 5f;
            MotionEvent event = MotionEvent.obtain(t, t + 10 * i, action, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0);
            view.dispatchTouchEvent(event);
            // Events from obtain come from a shared pool and are handed back once dispatched.
            event.recycle();
        }
    }

    static void pullDown(ListView list) {
        // The drag runs at x 100 from 20 px below the top to 20 px above the bottom, almost the
        // whole list height; the assertions after each call expect Home to take it as a pull to
        // refresh.
        swipe(list, 100, 20, 100, list.getHeight() - 20);
    }

    @Test
    public void homeShowsTheNewestStoriesOfEachTopicAndOpensWhatIsTapped() {
        // Stores the user and the topic hierarchy before Home starts, so its first load has topics
        // to fill.
        Host.loggedIn();
        Home home = home(Home.REFRESH_ACTION).get();
        ListView list = list(home);
        // No count has been set in this test, and each of the three topics shows three story rows.
        assertEquals("Top Story 3 More, Patents 3 More, Trademarks 3 More, ", sections(list));
        // Kept so that the end of the test can show a second opening adds no new welcome dialog.
        Dialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome to IPLD: " + home.getString(R.string.welcome_dialog_content), Host.alert());
        // The value is the current time, so only its form, yyyy-MM-ddTHH:mm:ss, is checked; the
        // failure message prints the value itself.
        Object firstLogin = TrackerHelper.getMPTracker(home).getPeople().properties.opt("First Login Date");
        assertTrue(String.valueOf(firstLogin), String.valueOf(firstLogin).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));

        // With one header view at position 0, Top Story's header, its three stories and its More
        // row fill 1 to 5. Patents' header is then 6, its stories 7 to 9 and its More row 10.
        tap(list, 8); // the second Patents story
        Intent details = Host.started(home, Details.class);
        // The index is the tapped story's place within its topic: 1 for the second. A result of -1
        // would mean the extra is absent.
        assertEquals(1, details.getIntExtra(Details.INDEX_EXTRA, -1));
        // After the tap, the static pool holds only the tapped topic's stories, in list order, so
        // the index above picks within it.
        ArrayList<String> pool = new ArrayList<>();
        for (DetailModel story : Details.mDetailPool) {
            pool.add(story.StoryID + " " + story.topicID);
        }
        assertEquals(Arrays.asList("50002 1002", "50006 1002", "50011 1002"), pool);
        // Opens CategoryList with the topic's id and name passed as string extras.
        tap(list, 10); // Patents' More
        Intent more = Host.started(home, CategoryList.class);
        assertEquals("1002 Patents", more.getStringExtra("topicID") + " " + more.getStringExtra("topic"));

        // Items and screens are paired by index, and each Host.started call consumes one started
        // intent, so the two arrays must stay in the same order.
        int[] items = {R.id.edit_menu, R.id.categories_menu, R.id.saved_menu, R.id.searching_menu, R.id.more_menu};
        Class<?>[] screens = {EditSettings.class, Categories.class, Notes.class, Search.class, Options.class};
        for (int i = 0; i < items.length; i++) {
            Host.menu(home, items[i]);
            Host.started(home, screens[i]);
        }

        // Checked before loaded() delivers the start: exactly one LoadHomeListService start must
        // be queued, and it must carry UPDATE_ACTION.
        pullDown(list);
        List<String> loads = new ArrayList<>();
        for (Intent start : shadowOf(app).getAllStartedServices()) {
            if (start.getComponent().getClassName().equals(LoadHomeListService.class.getName())) {
                loads.add(start.getAction());
            }
        }
        assertEquals(Arrays.asList(Home.UPDATE_ACTION), loads); // one forced refresh per pull
        // Nothing changed on the server or in the settings, so the reloaded list must match the
        // first one.
        loaded();
        assertEquals("Top Story 3 More, Patents 3 More, Trademarks 3 More, ", sections(list));

        // A second opening stands for a later run; the latest dialog must still be the welcome
        // kept above.
        home(Home.REFRESH_ACTION);
        assertSame(welcome, ShadowAlertDialog.getLatestAlertDialog()); // welcome only on the first run
    }

    /** A login whose topic load failed leaves none: Home loads them. */
    @Test
    public void homeLoadsTheTopicsALoginLeftWithout() {
        // Only the user name is stored and insertHierarchy is not called, so Home starts with no
        // topics and must fetch them itself before the three sections can appear.
        app.getSharedPreferences(AppProperties.getInstance().getPrefsName(), 0).edit().putString("userName", "reader").commit();
        assertEquals("Top Story 3 More, Patents 3 More, Trademarks 3 More, ", sections(list(home(Home.REFRESH_ACTION).get())));
    }

    @Test
    public void homeRefreshesOnlyWhenItsDataIsOldOrWhenForcedAndOnline() {
        Host.loggedIn();
        // This run stores the three-per-topic data and the refresh time that the later steps
        // compare against.
        home(Home.REFRESH_ACTION); // the first run: no data yet
        SharedOptions.setNumArticles(app, 1); // what a reload would show
        // Opened again at once, Home keeps its stored data, so the count of 1 is not yet applied.
        assertEquals("Top Story 3 More, Patents 3 More, Trademarks 3 More, ", sections(list(home(Home.REFRESH_ACTION).get())));

        // Moving the stored refresh time three hours back makes the data old, so REFRESH_ACTION
        // reloads and the count of 1 takes effect.
        app.getSharedPreferences(AppProperties.getInstance().getPrefsName(), 0).edit().putLong(
                "com.tellerel.wolterskluwer_lib.utils.SharedOptions.REFRESH_TIME_PREF",
                System.currentTimeMillis() - 3 * 3600 * 1000).commit(); // three hours later
        assertEquals("Top Story 1 More, Patents 1 More, Trademarks 1 More, ", sections(list(home(Home.REFRESH_ACTION).get())));

        SharedOptions.setNumArticles(app, 2);
        // UPDATE_ACTION reloads even though the data was just refreshed, so the count of 2 shows
        // at once.
        assertEquals("Top Story 2 More, Patents 2 More, Trademarks 2 More, ", sections(list(home(Home.UPDATE_ACTION).get())));

        // While offline, with the data marked old and a count of 3 waiting, REFRESH_ACTION cannot
        // reload: Home shows the no-network toast and keeps two stories per topic.
        Host.online(false);
        SharedOptions.setHomeDataOldTime(app, true);
        SharedOptions.setNumArticles(app, 3);
        Home home = home(Home.REFRESH_ACTION).get();
        assertEquals(home.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        // A pull while offline ends in the No Network alert and leaves the list unchanged.
        pullDown(list(home));
        loaded();
        assertEquals("No Network: There is no internet connection.", Host.alert());
        assertEquals("Top Story 2 More, Patents 2 More, Trademarks 2 More, ", sections(list(home)));
        // Sets a connected Wi-Fi network as the active one, so the next pull finds the device
        // online.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        pullDown(list(home)); // back online
        loaded();
        // Back online, the pull applies the waiting count of 3.
        assertEquals("Top Story 3 More, Patents 3 More, Trademarks 3 More, ", sections(list(home)));
    }

    @Test
    public void homeListHasPerTopicAHeaderItsNewestStoriesCountedAndAMoreRow() {
        Host.loggedIn(); // the topics, whose names head the sections
        // Works on the database directly, without Home, to check the rows that insertHomeList
        // builds.
        DataBaseUtils db = new DataBaseUtils(app);
        ArrayList<StoryModel> stories = new ArrayList<>();
        for (String id : new String[] {"11", "12", "13", "14", "21"}) {
            // Ids starting with 1 go to topic 1001 and the rest to 1002, giving four 1001 stories
            // (11 to 14) and one 1002 story (21).
            stories.add(new StoryModel(id, "title " + id, "", "", id.startsWith("1") ? "1001" : "1002", 0, 0, "", 5, "", null));
        }
        db.insertArticles(stories); // newest first, as the server sends them
        // Each round rebuilds the home list from the same stories; n is the per-topic limit that
        // insertHomeList reads from SharedOptions.
        for (int n : new int[] {1, 3}) {
            SharedOptions.setNumArticles(app, n);
            // Given as 1002 then 1001, and the rows follow that order, so Patents comes before Top
            // Story.
            db.insertHomeList(new ArrayList<>(Arrays.asList("1002", "1001")));
            StringBuilder rows = new StringBuilder();
            Cursor cursor = db.getHomeListCursor();
            while (cursor.moveToNext()) {
                HomeListItem row = db.getHomeList(cursor);
                // A header row carries only topicName, a More row carries more and topicID, and a
                // story row carries its title and count; the chained test picks the kind by which
                // field is set.
                rows.append(!TextUtils.isEmpty(row.topicName) ? row.topicName : !TextUtils.isEmpty(row.more)
                        ? row.more + " " + row.topicID : row.storyTitle + "/" + row.count).append(", ");
            }
            cursor.close();
            // count is the number of stories the topic shows, not the row's place. With n = 3,
            // topic 1001 keeps 11, 12 and 13, and each reads 3. Topic 1002 has one story, which
            // reads 1 either way.
            assertEquals(n == 1 ? "Patents, title 21/1, More 1002, Top Story, title 11/1, More 1001, "
                    : "Patents, title 21/1, More 1002, Top Story, title 11/3, title 12/3, title 13/3, More 1001, ",
                    rows.toString());
        }
    }
}
