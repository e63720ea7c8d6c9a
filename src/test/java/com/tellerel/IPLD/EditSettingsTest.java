/*
 * Exercises EditSettings as opened from Home's Edit menu: a list of topics, each with an on/off
 * switch, reordered by dragging and dropped by a sideways fling, plus a seek bar for the number of
 * stories. `shown` writes the list as text with "+" before topics that are on, `flip` scrolls to a
 * position before tapping its switch, and `done` presses Done and builds the Home it starts.
 * Home's sections then show whether the order, the switches and the count were kept. The list,
 * load and gesture helpers come from HomeTest.
 */
package com.tellerel.IPLD;

import static com.tellerel.IPLD.HomeTest.list;
import static com.tellerel.IPLD.HomeTest.loaded;
import static com.tellerel.IPLD.HomeTest.sections;
import static com.tellerel.IPLD.HomeTest.swipe;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.ui.activity.EditSettings;
import com.tellerel.wolterskluwer_lib.ui.activity.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(IPLDTestRunner.class)
public class EditSettingsTest {

    /** EditSettings as Home's Edit opens it, its topics listed. */
    static EditSettings edit() {
        ActivityController<Home> home = HomeTest.home(Home.REFRESH_ACTION);
        Host.menu(home.get(), R.id.edit_menu);
        Intent intent = Host.started(home.get(), EditSettings.class);
        // Home is stopped as when EditSettings covers it.
        home.pause().stop();
        EditSettings edit = Robolectric.buildActivity(EditSettings.class, intent).setup().get();
        // Waits for laid-out children as well as the adapter, since the drag and `flip` read child
        // views.
        Host.await(() -> topics(edit).getAdapter() != null && topics(edit).getChildCount() > 0);
        return edit;
    }

    static ListView topics(EditSettings edit) {
        return (ListView) edit.findViewById(R.id.edit_list);
    }

    /** The topics as listed, "+" before those switched on. */
    static String shown(ListView topics) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < topics.getAdapter().getCount(); i++) {
            View row = topics.getAdapter().getView(i, null, topics);
            boolean on = ((ToggleButton) row.findViewById(R.id.toggleButton)).isChecked();
            // Each title is followed by a space, so the text always ends with one.
            shown.append(on ? "+" : "").append(((TextView) row.findViewById(R.id.CategoryTitle)).getText()).append(' ');
        }
        return shown.toString();
    }

    /** Taps the switch of the topic on screen at that position, scrolling to it first. */
    static ToggleButton flip(ListView topics, int position) {
        topics.setSelection(position);
        Host.await(() -> true);
        // The child index is the position minus the first visible position; with position 5 and
        // first visible 2, child 3 is used.
        ToggleButton button = (ToggleButton) topics.getChildAt(position - topics.getFirstVisiblePosition())
                .findViewById(R.id.toggleButton);
        button.performClick();
        return button;
    }

    /** Done, then Home as EditSettings reopens it, its load over. */
    static Home done(EditSettings edit) {
        Host.menu(edit, R.id.done_menu);
        // Done finishes EditSettings and starts Home with `UPDATE_ACTION`.
        Host.await(() -> edit.isFinishing());
        Intent intent = Host.started(edit, Home.class);
        assertEquals(Home.UPDATE_ACTION, intent.getAction());
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        loaded();
        return home;
    }

    @Test
    public void editSettingsSavesOrderSwitchesAndCountAndHomeFollows() {
        Host.loggedIn();
        EditSettings edit = edit();
        ListView topics = topics(edit);
        assertEquals("+Top Story +Patents +Trademarks Copyright Licensing Trade Secrets ", shown(topics));
        SeekBar count = (SeekBar) edit.findViewById(R.id.Indicator);
        // The bar starts at 0 for one article, so progress 2 means three; `setProgress(0)` later
        // asks for one.
        assertEquals(2, count.getProgress()); // 3 articles, the bar's 1 to 5 from 0

        View trademarks = topics.getChildAt(2), top = topics.getChildAt(0);
        // Drags from inside the Trademarks row to inside the top row.
        swipe(topics, 50, trademarks.getTop() + 10, 50, top.getTop() + 10); // drag Trademarks to the top
        flip(topics, 1); // Top Story off
        flip(topics, 5); // Trade Secrets, which has no stories now, on
        count.setProgress(0);
        assertEquals("+Trademarks Top Story +Patents Copyright Licensing +Trade Secrets ", shown(topics));

        Home home = done(edit);
        // One story per topic that is on, in the new order; Trade Secrets has none and is named in
        // an alert instead.
        assertEquals("Trademarks 1 More, Patents 1 More, ", sections(list(home)));
        assertEquals("Topics: Articles temporarily unavailable for the following topics: [Trade Secrets].", Host.alert());
    }

    @Test
    public void theLastTopicSwitchedOnStaysOnAndAFlungTopicIsDropped() {
        Host.loggedIn();
        EditSettings edit = edit();
        ListView topics = topics(edit);
        // Turns off the first two topics that are on, leaving Trademarks as the last.
        flip(topics, 0);
        flip(topics, 1);
        ToggleButton last = flip(topics, 2);
        // The last topic that is on refuses to go off, and a note alert explains why.
        assertEquals(true, last.isChecked());
        assertEquals("Note: " + edit.getString(R.string.no_topic_is_selected_please_turn_on_some_topics), Host.alert());
        assertEquals("Top Story Patents +Trademarks Copyright Licensing Trade Secrets ", shown(topics));

        topics.setSelection(0);
        Host.await(() -> true);
        View patents = topics.getChildAt(1);
        // A sideways fling from x 20 to 300 on the Patents row drops Patents from the list.
        swipe(topics, 20, patents.getTop() + 10, 300, patents.getTop() + 10);
        assertEquals("Top Story +Trademarks Copyright Licensing Trade Secrets ", shown(topics));
        // Only Trademarks is left, with three stories, the count unchanged.
        assertEquals("Trademarks 3 More, ", sections(list(done(edit))));
    }
}
