/*
 * Tests the More screen and the pages it opens. Options lists the options array with the app's
 * version on its last row, and its first three rows start a mail chooser, Legal and
 * WebViewActivity. Two more tests build Legal and WebViewActivity directly. They check Legal's
 * text and font, the web page's address and progress bar, and how ExternalDocumentViewer wraps a
 * PDF address. Each test first sets the logged-in state through Host.
 */
package com.tellerel.IPLD;

import static com.tellerel.IPLD.SearchTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.constants.AppProperties;
import com.tellerel.wolterskluwer_lib.ui.activity.ExternalDocumentViewer;
import com.tellerel.wolterskluwer_lib.ui.activity.Legal;
import com.tellerel.wolterskluwer_lib.ui.activity.Options;
import com.tellerel.wolterskluwer_lib.ui.activity.Search;
import com.tellerel.wolterskluwer_lib.ui.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

@RunWith(IPLDTestRunner.class)
public class OptionsTest {

    @Test
    public void moreListsTheOptionsAndEachOpensItsPage() throws Exception {
        Host.loggedIn();
        Search s = Robolectric.buildActivity(Search.class).setup().get();
        Host.menu(s, R.id.more_menu);
        // Options is built from the intent Search actually started, so it gets the same extras a
        // real tap would give.
        Options o = Robolectric.buildActivity(Options.class, shadowOf(s).getNextStartedActivity()).setup().get();
        String[] entries = o.getResources().getStringArray(R.array.options);
        assertEquals(java.util.Arrays.asList(entries), rows(o));
        ListView list = (ListView) o.findViewById(R.id.ContentList);
        String version = o.getPackageManager().getPackageInfo(o.getPackageName(), 0).versionName;
        // The last row shows versionName, read from the package manager rather than from a string
        // resource.
        assertEquals(version, ((TextView) list.getChildAt(entries.length - 1).findViewById(R.id.textView1)).getText());

        shadowOf(list).performItemClick(0);
        // The started intent carries the mail intent under EXTRA_INTENT, the way a chooser does,
        // so the send details are read from that inner intent.
        Intent mail = shadowOf(o).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {AppProperties.getInstance().getEmailAddress()}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Only the start of the subject is fixed: "Feedback for " followed by the login title.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Feedback for " + o.getString(R.string.login_title)));
        shadowOf(list).performItemClick(1);
        // Each getNextStartedActivity consumes one started intent, so the clicks and checks must
        // stay paired in this order.
        assertEquals(Legal.class.getName(), shadowOf(o).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).performItemClick(2);
        assertEquals(WebViewActivity.class.getName(), shadowOf(o).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void legalShowsItsTextInTrebuchet() {
        Host.loggedIn();
        Legal legal = Robolectric.buildActivity(Legal.class).setup().get();
        TextView text = (TextView) legal.findViewById(R.id.Content);
        assertEquals("\u00a9 " + legal.getString(R.string.legal01) + "\n" + legal.getString(R.string.legal02) + "\n\n"
                + legal.getString(R.string.legal03), text.getText().toString());
        // The legacy typeface shadow records the font it was created from, so its family name
        // shows which asset file was loaded.
        ShadowLegacyTypeface face = Shadow.extract(text.getTypeface());
        assertEquals("Trebuchet.ttf", face.getFontDescription().getFamilyName());
    }

    /** Robolectric's WebView loads nothing: the test ends the load as Android would, page finished at 100%. */
    @Test
    public void theWebPageLoadsItsAddressAPdfGoesThroughTheViewerAndTheProgressBarHides() {
        Host.loggedIn();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView web = (WebView) page.findViewById(R.id.Site);
        View progress = page.findViewById(R.id.InfoProgressBar);
        String url = page.getString(R.string.web_page_url);
        // Setup alone loads web_page_url, and the progress bar stays visible until the load
        // callbacks arrive.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Both callbacks are fed in turn; the test expects the bar to be GONE only after both have
        // run.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());

        String pdf = "https://docs.example/opinions/2024-1187.pdf";
        // The document address goes in through URL_EXTRA, the only input the viewer is given here.
        ExternalDocumentViewer viewer = Robolectric.buildActivity(ExternalDocumentViewer.class,
                new Intent().putExtra(ExternalDocumentViewer.URL_EXTRA, pdf)).setup().get();
        // The viewer loads a fixed embedding viewer address with embedded=true and the document as
        // its url parameter. That parameter is percent-encoded, so ':' becomes %3A and '/' becomes
        // %2F.
        assertEquals("http://docs.google.com/gview?embedded=true&url=https%3A%2F%2Fdocs.example%2Fopinions%2F2024-1187.pdf",
                shadowOf((WebView) viewer.findViewById(R.id.Site)).getLastLoadedUrl());
    }
}
