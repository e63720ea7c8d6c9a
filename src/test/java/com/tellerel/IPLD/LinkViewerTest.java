/*
 * Exercises the links inside a story's text on the Details screen. The first test reaches Details
 * through Search and SearchResult and checks that the search word is highlighted. It then clicks
 * the story's first link: for a PDF it expects a chooser wrapping an ACTION_VIEW of the downloaded
 * file, and for a web page it expects ExternalDocumentViewer to load it. The second test sets the
 * story pool directly and checks that a failed download leaves no file behind.
 */
package com.tellerel.IPLD;

import static com.tellerel.IPLD.DetailsTest.click;
import static com.tellerel.IPLD.DetailsTest.home;
import static com.tellerel.IPLD.DetailsTest.menu;
import static com.tellerel.IPLD.DetailsTest.next;
import static com.tellerel.IPLD.DetailsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.modelclass.DetailModel;
import com.tellerel.wolterskluwer_lib.service.TTSService;
import com.tellerel.wolterskluwer_lib.ui.activity.Details;
import com.tellerel.wolterskluwer_lib.ui.activity.ExternalDocumentViewer;
import com.tellerel.wolterskluwer_lib.ui.activity.Search;
import com.tellerel.wolterskluwer_lib.ui.activity.SearchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(IPLDTestRunner.class)
public class LinkViewerTest {

    /** A .pdf link is downloaded once from the content stand-in into the app's folder and offered to a PDF viewer. */
    @Test
    public void searchHitOpensWithKeysAndItsLinksOpen() throws Exception {
        // DetailsTest's helper opens Home; home.get() below reads the Home it opened.
        home();
        menu(home.get(), R.id.searching_menu);
        final Search search = next(home.get(), Search.class);
        ((EditText) search.findViewById(R.id.SearchContent)).setText("opinion");
        search.findViewById(R.id.SearchButton).performClick();
        // The search runs in the background. peek waits for the results screen to be queued
        // without consuming it, leaving it for next().
        Host.await(() -> shadowOf(search).peekNextStartedActivity() != null);
        SearchResult results = next(search, SearchResult.class);
        shadowOf((ListView) results.findViewById(R.id.ContentList)).performItemClick(0);
        final Details d = next(results, Details.class);

        TextView content = shown(d, R.id.NewsContent);
        Spanned text = (Spanned) content.getText();
        // Search words are marked with BackgroundColorSpan; the first mark must cover exactly the
        // searched word.
        BackgroundColorSpan[] keys = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        assertTrue(keys.length > 0);
        assertEquals("opinion", text.subSequence(text.getSpanStart(keys[0]), text.getSpanEnd(keys[0])).toString());

        // Where the download must land in external storage.
        File pdf = new File(Environment.getExternalStorageDirectory(), "IPLD/2024-1187.pdf");
        // Two clicks on the same link: the first must download a file starting with %PDF, which
        // the test then overwrites with "kept". The second click, finding "kept" still there,
        // shows the file was reused rather than fetched again.
        for (String kept : new String[] {"%PDF", "kept"}) {
            text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content);
            Host.await(() -> shadowOf(d).peekNextStartedActivity() != null);
            // The started intent is a chooser, and the view intent is its EXTRA_INTENT.
            Intent view = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/pdf", view.getType());
            // Both sides go through getAbsolutePath so that the URI path and the storage File
            // compare in the same form.
            assertEquals(pdf.getAbsolutePath(), new File(view.getData().getPath()).getAbsolutePath());
            assertTrue(new String(Files.readAllBytes(pdf.toPath()), "UTF-8").startsWith(kept));
            Files.write(pdf.toPath(), "kept".getBytes("UTF-8"));
        }

        // The next story's first link is a web page, which opens in the app's viewer instead of
        // being downloaded.
        click(d, R.id.next);
        content = shown(d, R.id.NewsContent);
        text = (Spanned) content.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content);
        Host.await(() -> shadowOf(d).peekNextStartedActivity() != null);
        ExternalDocumentViewer viewer = next(d, ExternalDocumentViewer.class);
        assertEquals("https://news.example/trade-dress-appeal",
                shadowOf((WebView) viewer.findViewById(R.id.Site)).getLastLoadedUrl());
    }

    /** A PDF the server does not have: no file is left behind for the next click to open. */
    @Test
    public void aFailedDownloadLeavesNoFile() {
        // Only the stored login is needed: Details is built directly on a one-story pool, without
        // Home or Search.
        Host.loggedIn();
        String link = System.getProperty("ipld.serverUrl") + "gone/missing.pdf";
        // Replacing the static pool before building Details makes it show this story, whose only
        // link is the missing PDF.
        Details.mDetailPool = new ArrayList<>(List.of(new DetailModel("1001", "59999", "Gone",
                "2024-01-01 10:00:00", "<p>See <a href=\"" + link + "\">the order</a>.</p>")));
        Host.bind(TTSService.class);
        Details d = Robolectric.buildActivity(Details.class).setup().get();
        // One more looper pass lets Details finish showing its content.
        Host.await(() -> true);
        TextView content = shown(d, R.id.NewsContent);
        Spanned text = (Spanned) content.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content);
        // The download shows a dialog; once the latest dialog is dismissed, the attempt has ended.
        Host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The path where the missing PDF would have been written.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "IPLD/missing.pdf").exists());
    }
}
