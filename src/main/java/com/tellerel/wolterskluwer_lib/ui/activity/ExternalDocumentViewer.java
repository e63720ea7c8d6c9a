/*
 * Shows a document from the URL passed in URL_EXTRA inside a WebView with JavaScript on and
 * wide-viewport layout. onCreate sets up the view and reads the URL. Each onResume installs a
 * progress handler and loads the page again, sending PDFs through the Google Docs viewer. The
 * progress bar is shown when loading starts and hidden once progress reaches 100.
 */
package com.tellerel.wolterskluwer_lib.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.ui.BaseActivity;

public class ExternalDocumentViewer extends BaseActivity {
	private ProgressBar mProgressBar;
	private WebView mWebView;
	String destURL;
	final String GDocsURL = "http://docs.google.com/gview?embedded=true&url=";
	public final static String URL_EXTRA = "com.tellerel.wolterskluwer_lib.ui.activity.ExternalDocumentViewer.URL_EXTRA";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf_view);
		mWebView = (WebView) findViewById(R.id.Site);
		mProgressBar = (ProgressBar) findViewById(R.id.InfoProgressBar);
		WebSettings ws = mWebView.getSettings();
		ws.setLoadWithOverviewMode(true);
		ws.setUseWideViewPort(true);
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		Intent intent = getIntent();
		destURL = intent.getStringExtra(URL_EXTRA);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Progress runs 0..100, and the bar is hidden only when a load reports completion.
				if (progress >= 100) {
					view.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);
				}
			}
		});
		// Runs on every resume, so the page reloads each time the screen comes back.
		loadUrl();
	}

	private void loadUrl() {
		// The extension is whatever follows the last dot: for "a/b.pdf?x=1" it is "pdf?x=1", which
		// still matches the check below; with no dot, lastIndex is -1 and the whole URL is used.
		int lastIndex = destURL.lastIndexOf(".");
		String extension = destURL.substring(lastIndex + 1);
		mProgressBar.setVisibility(View.VISIBLE);
		// PDFs are shown through the Google Docs viewer
		if (extension.startsWith("pdf") || extension.startsWith("PDF")) {
			// destURL is encoded as the value of url=, so its own query stays in it.
			mWebView.loadUrl(GDocsURL + Uri.encode(destURL));
		} else {
			mWebView.loadUrl(destURL);
		}
	}

	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent();
		intent.setClass(ExternalDocumentViewer.this, Search.class);
		startActivity(intent);
		return super.onSearchRequested();
	}
}
