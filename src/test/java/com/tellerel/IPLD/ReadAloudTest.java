/*
 * Drives read-aloud under Robolectric. Home, Details and Notes start speech through TTSService,
 * and the test checks the utterances handed to the shadow TextToSpeech, highlighted rows and
 * spans, the foreground notification, media-button broadcasts and the stored speech rate. TTSList
 * and TTSArticle are also run on their own, with listeners that record "end" and "top" into
 * events. Nothing advances by itself: step plays the main looper one task at a time, reports new
 * engines ready and delivers service starts. So every wait goes through step or said. setUp gives
 * each test a new EventBus and a bound service, and destroyed checks the teardown.
 */
package com.tellerel.IPLD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RemoteControlClient;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.modelclass.DetailModel;
import com.tellerel.wolterskluwer_lib.receivers.TTSControlsIntentsReceiver;
import com.tellerel.wolterskluwer_lib.service.TTSService;
import com.tellerel.wolterskluwer_lib.tts.TTSArticle;
import com.tellerel.wolterskluwer_lib.tts.TTSArticleProgressListener;
import com.tellerel.wolterskluwer_lib.tts.TTSList;
import com.tellerel.wolterskluwer_lib.tts.TTSListProgressListener;
import com.tellerel.wolterskluwer_lib.ui.TTSRemoteControlFragment;
import com.tellerel.wolterskluwer_lib.ui.activity.Details;
import com.tellerel.wolterskluwer_lib.ui.activity.Home;
import com.tellerel.wolterskluwer_lib.ui.activity.Notes;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;
import com.tellerel.wolterskluwer_lib.utils.SharedOptions;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/** Read aloud: lists and stories through TTSService, its panel, notification and media buttons. */
@RunWith(IPLDTestRunner.class)
public class ReadAloudTest {

    /**
     * Titles and a sentence the feed is expected to carry. APPEALS_1 is spoken right after APPEALS
     * when the story itself is read.
     */
    static final String APPEALS = "Appeals court narrows patent eligibility for software claims";
    static final String APPEALS_1 = "The Federal Circuit held that claims to a generic data pipeline are abstract ideas and not patent eligible";
    static final String SUPREME = "Supreme Court agrees to hear patent venue dispute";
    static final String JURY = "Jury returns record verdict in medical device patent case";
    static final String FEES = "Patent office raises fees for continuation filings";

    private Application app;
    private TTSService service;
    private TTSService.TTSServiceBinder binder;
    /**
     * Engines already reported ready. step reports each one only once, and destroyed expects each
     * of them to be shut down.
     */
    private final Set<TextToSpeech> ready = new HashSet<>();
    /**
     * Listener callbacks recorded by the TTSList and TTSArticle tests, in the order they arrive.
     */
    private final ArrayList<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // a fresh bus per test, as per app process: services and screens of earlier tests stay registered otherwise
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        app = RuntimeEnvironment.getApplication();
        Host.loggedIn();
        // Host.bind supplies the service. onBind returns the binder that the tests query for
        // speaking state and rate.
        service = Host.bind(TTSService.class);
        binder = (TTSService.TTSServiceBinder) service.onBind(null);
    }

    private static ShadowTextToSpeech engine() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /**
     * Runs the app one main-looper task at a time until cond, doing the engine's part (a new engine reports
     * ready) and delivering the app's starts of TTSService; delivered directly, as Host's controller would
     * idle the looper and so play all the speech at once.
     */
    private void step(Callable<Boolean> cond) throws Exception {
        // The cap of 500 turns ends a wait that never comes true; the assert below then fails the
        // test instead of hanging.
        for (int i = 0; i < 500 && !cond.call(); i++) {
            TextToSpeech newest = ShadowTextToSpeech.getLastTextToSpeechInstance();
            Intent start = shadowOf(app).getNextStartedService();
            // Each turn does one thing, in this priority: report a new engine ready, else run one
            // looper task if no service start is queued, else deliver that start.
            if (newest != null && ready.add(newest)) {
                shadowOf(newest).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            } else if (start == null) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else if (start.getAction() != null) { // none: a bindService, which Robolectric lists too
                // Every delivered start uses flags 0 and startId 1.
                service.onStartCommand(start, 0, 1);
            }
        }
        assertTrue(cond.call());
    }

    /** The next utterance the engine is given. */
    private String said() throws Exception {
        TextToSpeech now = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // n is what the current engine has said so far, so the wait is for exactly one more
        // utterance.
        int n = now == null ? 0 : engine().getSpokenTextList().size();
        // If a new engine replaced the old one, its list starts empty, so any entry at all counts
        // as the next utterance.
        step(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != now ? engine().getSpokenTextList().size() > 0
                : engine().getSpokenTextList().size() > n);
        return engine().getLastSpokenText();
    }

    /** The service destroyed: every engine it made is shut down, its media controls unregistered. */
    private void destroyed() {
        // Taken before onDestroy, so the same client can be checked once the service is gone.
        RemoteControlClient controls = ReflectionHelpers.getField(service, "mRemoteControlClient");
        service.onDestroy();
        for (TextToSpeech tts : ready) {
            assertTrue(shadowOf(tts).isShutdown());
        }
        assertNull(controls.getMediaSession());
    }

    private Home home() {
        // The wait needs more than three rows because the tests read rows 2 to 5. It also waits
        // for the Progress view to hide, which ends the refresh.
        final Home home = Host.home(Home.REFRESH_ACTION).get();
        final ListView list = (ListView) home.findViewById(R.id.pull_to_refresh_listview);
        Host.await(() -> home.findViewById(R.id.Progress).getVisibility() == View.GONE && list.getCount() > 3);
        return home;
    }

    private static int rowColor(ListView list, int position) {
        // Child views count from the first visible row. Example: position 3 with first visible 1
        // is child 2.
        return ((ColorDrawable) list.getChildAt(position - list.getFirstVisiblePosition()).getBackground()).getColor();
    }

    @Test
    public void homeReadsItsTitlesThroughTheServicePanelNotificationAndMediaButtons() throws Exception {
        Home home = home();
        ListView list = (ListView) home.findViewById(R.id.pull_to_refresh_listview);

        Host.menu(home, R.id.tts_menu);
        assertEquals(APPEALS, said());
        assertEquals(Color.YELLOW, rowColor(list, 2)); // under the pull header and the topic header
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertEquals(Arrays.asList("Prev", "Pause", "Next"), Arrays.asList(note.actions[0].title.toString(),
                note.actions[1].title.toString(), note.actions[2].title.toString()));
        assertEquals(SUPREME, said()); // reads on by itself
        assertEquals(Color.YELLOW, rowColor(list, 3));
        assertEquals(Color.WHITE, rowColor(list, 2));

        assertEquals(View.VISIBLE, home.findViewById(R.id.tts_next).getVisibility());
        home.findViewById(R.id.tts_next).performClick(); // next section
        assertEquals(FEES, said());
        // A headset's previous key, sent straight to the receiver's component.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON) // headset, to the registered receiver
                .setComponent(new ComponentName(app, TTSControlsIntentsReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS)));
        assertEquals(JURY, said()); // back into the previous section lands on its last item

        // Sends the Pause action's PendingIntent; step then waits until the binder reports no
        // speech.
        note.actions[1].actionIntent.send();
        step(() -> !binder.isSpeaking());
        assertTrue(engine().isStopped());
        assertEquals("Play", shadowOf(service).getLastForegroundNotification().actions[1].title.toString());
        home.findViewById(R.id.play).performClick();
        assertEquals(JURY, said());

        ((Spinner) home.findViewById(R.id.tts_speed_spinner)).setSelection(2);
        // Spinner position 2 must store 1.5 under ttsSpeechRate in TTSPrefsFile, and the wait ends
        // once it is written.
        step(() -> app.getSharedPreferences("TTSPrefsFile", 0).getFloat("ttsSpeechRate", 0) == 1.5f);
        assertEquals(1.5f, binder.getSpeechRate(), 0);

        // Pressing up leaves Home, and that must stop speech before the service is destroyed.
        Host.menu(home, android.R.id.home); // leaving
        step(() -> !binder.isSpeaking());
        assertTrue(home.isFinishing());
        assertTrue(engine().isStopped());
        destroyed();
    }

    /** The row being read is found by the sections' sizes, whatever the articles-per-topic setting. */
    @Test
    public void homeHighlightFollowsTheArticlesPerTopicSetting() throws Exception {
        // With one article per topic every section is shorter, which moves the row where FEES is
        // shown.
        SharedOptions.setNumArticles(app, 1);
        Home home = home();
        ListView list = (ListView) home.findViewById(R.id.pull_to_refresh_listview);
        Host.menu(home, R.id.tts_menu);
        assertEquals(APPEALS, said());
        home.findViewById(R.id.tts_next).performClick(); // next section
        assertEquals(FEES, said());
        assertEquals(Color.YELLOW, rowColor(list, 5)); // pull header, Top Story header, story, More, Patents header
    }

    private static String lit(ViewGroup pager) {
        // Joins the text under every background-colour span of the title and content on each pager
        // page, that is, everything highlighted. The result is "" when nothing is lit.
        StringBuilder lit = new StringBuilder();
        for (int c = 0; c < pager.getChildCount(); c++) {
            for (int id : new int[] {R.id.NewsTitle, R.id.NewsContent}) {
                Spanned text = (Spanned) ((TextView) pager.getChildAt(c).findViewById(id)).getText();
                for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
                    lit.append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
                }
            }
        }
        return lit.toString();
    }

    @Test
    public void detailsReadsTheStoryThenTheNextAndEachKeepsItsPlace() throws Exception {
        Home home = home();
        ListView list = (ListView) home.findViewById(R.id.pull_to_refresh_listview);
        // Row 2 is the first story, below the pull header and the topic header.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Details details = Robolectric.buildActivity(Details.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) details.findViewById(R.id.pager);

        Host.menu(details, R.id.tts_menu);
        assertEquals(APPEALS, said());
        // The highlight follows the utterance: only the spoken title is lit.
        assertEquals(APPEALS, lit(pager));
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertEquals(APPEALS, note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Top Story", note.extras.getString(Notification.EXTRA_TEXT)); // the story's topic
        assertEquals(APPEALS_1, said()); // then the text, sentence by sentence
        assertEquals(APPEALS_1, lit(pager));

        // next reads the following story; prev goes back and resumes that story at the sentence it
        // had reached.
        details.findViewById(R.id.next).performClick();
        assertEquals(SUPREME, said());
        details.findViewById(R.id.prev).performClick();
        assertEquals(APPEALS_1, said()); // back where this story was
        assertEquals(" Read the opinion", said());
        assertEquals(SUPREME, said()); // end of the story: on to the next one
        // Reading on past the story's end also moves the pager to page 1.
        assertEquals(1, pager.getCurrentItem());
        destroyed();
    }

    private void ready(TextToSpeech tts) throws Exception {
        // Marks the engine before its init is reported, so step will not report it a second time.
        ready.add(tts);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Test
    public void listMovesByItemAndSectionWrapsSectionsAndStopsAtTheEnd() throws Exception {
        TTSList tts = new TTSList(app, new TTSListProgressListener() {
            public void startSpeakingAnotherYetListItem(int section, int item, String utterance) {}
            public void finishSpeakingAnotherYetListItem(int section, int item) {}
            public void reachEndOfSpeaking() { events.add("end"); }
        });
        TTSList.TTSListModel model = new TTSList.TTSListModel();
        // Two sections: a, b, c and d, e.
        model.setSectionsToSpeech(new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList("a", "b", "c")),
                new ArrayList<>(Arrays.asList("d", "e")))));
        // With true, the first item is spoken once the engine reports ready, as asserted below.
        tts.setModel(model, true);
        ready(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("a", engine().getLastSpokenText());

        String path = "";
        // Trace from a: next b, next c, next d (into section 2), previous c, nextSection d,
        // nextSection a (wraps to section 1), previousSection d (wraps back), next e.
        for (Runnable move : new Runnable[] {tts::nextChapter, tts::nextChapter, tts::nextChapter, tts::previousChapter,
                tts::nextSection, tts::nextSection, tts::previousSection, tts::nextChapter}) {
            move.run();
            path += engine().getLastSpokenText();
        }
        assertEquals("bcdcdade", path);
        tts.nextChapter(); // at the last item: stays stopped
        assertFalse(tts.isSpeaking());
        // By this point exactly one "end" has been recorded.
        assertEquals(Arrays.asList("end"), events);

        tts.startFromBeginning();
        assertEquals("a", engine().getLastSpokenText());
        // The second "end" comes from reading a through e without any moves.
        step(() -> events.size() == 2); // read to the end by itself
        assertEquals("e", engine().getLastSpokenText());
        assertFalse(tts.isSpeaking()); // so the next Play speaks again
    }

    @Test
    public void articleReadsTitleThenSentencesChaptersWrapAndTheEndIsReached() throws Exception {
        TTSArticle tts = new TTSArticle(app, new TTSArticleProgressListener() {
            public void startSpeakingAnotherYetUtterance(String utterance) {}
            public void reachEndOfSpeaking() { events.add("end"); }
            public void didStartSpeaking() {}
            public void didStopSpeaking() {}
            public void startSpeakingFromVeryBeginning() { events.add("top"); }
        });
        // The title and two paragraphs. The paragraphs are the chapters, and each is split into
        // sentence utterances.
        tts.setModel(new TTSArticle.TTSArticleModel(new DetailModel("1001", "7", "Title",
                "2024-01-01 10:00:00", "<p>One. Two?</p><p>Three (aside)!</p>")), true);
        ready(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Title", engine().getLastSpokenText());

        String path = "";
        for (Runnable move : new Runnable[] {tts::nextChapter, tts::nextChapter, tts::nextChapter,
                tts::previousChapter, tts::previousChapter}) {
            move.run();
            path += engine().getLastSpokenText() + "|";
        }
        // Trace from Title: next One, next "Three " (ends at the bracket), next Title (wraps),
        // previous "Three " (wraps back), previous One.
        assertEquals("One|Three |Title|Three |One|", path); // past the last paragraph back to the title
        // Only one "top" is recorded across the start and all five moves.
        assertEquals(Arrays.asList("top"), events);

        step(() -> events.size() == 2); // One, Two, Three, aside: the end
        assertEquals("aside", engine().getLastSpokenText());
        assertEquals(Arrays.asList("top", "end"), events);
        assertTrue(tts.isEndOfDocumentReached());
        assertFalse(tts.isSpeaking());
    }

    @Test
    public void everySpeedEntryGoesToTheServiceAndComesBackAsTheSameEntry() throws Exception {
        DataBaseUtils db = new DataBaseUtils(app);
        // Two favourites give Notes rows to read.
        db.insertFavoriteArticle("50001", APPEALS, "2024-01-01 10:00:00", "<p>x</p>");
        db.insertFavoriteArticle("50004", SUPREME, "2024-01-02 10:00:00", "<p>y</p>");
        Notes notes = Robolectric.buildActivity(Notes.class).setup().get();
        Host.menu(notes, R.id.tts_menu);
        // Waits for the first utterance, by which point the panel and spinner are in place.
        said();
        TTSRemoteControlFragment panel = (TTSRemoteControlFragment) notes.getFragmentManager()
                .findFragmentById(R.id.tts_remote_control_fragment_container);
        Spinner speed = (Spinner) notes.findViewById(R.id.tts_speed_spinner);
        String[] entries = app.getResources().getStringArray(R.array.tts_speed_values_array);
        for (int i = 0; i < entries.length; i++) {
            // The entry's trailing x is dropped before parsing; for example "1.5x" becomes 1.5.
            final float rate = Float.parseFloat(entries[i].replace("x", ""));
            speed.setSelection(i);
            step(() -> app.getSharedPreferences("TTSPrefsFile", 0).getFloat("ttsSpeechRate", 0) == rate);
            // Refreshes the panel from the service's state. The spinner must come back at the same
            // entry, so the rate maps back to its position.
            panel.setSpeakingState(binder.getSpeakingState());
            assertEquals(entries[i], i, speed.getSelectedItemPosition());
        }
        // A new TTSList starts at the stored rate, 2.0 after the loop ended on the last entry.
        assertEquals(2.0f, new TTSList(app).getSpeechRate(), 0); // kept for the next model
    }
}
