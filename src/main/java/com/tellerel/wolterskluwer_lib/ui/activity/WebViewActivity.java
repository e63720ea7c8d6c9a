/*
 * Opens the address held in the web_page_url string resource, by putting it into its own launch
 * intent before ExternalDocumentViewer's onCreate runs.
 */
package com.tellerel.wolterskluwer_lib.ui.activity;

import android.os.Bundle;

import com.tellerel.wolterskluwer_lib.R;

/**
 * The options screen's web page: an ExternalDocumentViewer showing the address of
 * R.string.web_page_url.
 */
public class WebViewActivity extends ExternalDocumentViewer {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// ExternalDocumentViewer reads its address from URL_EXTRA in onCreate.
		getIntent().putExtra(URL_EXTRA, getString(R.string.web_page_url));
		super.onCreate(savedInstanceState);
	}
}
