/*
 * Lists the results of a keyword or date search, reads more pages from the server, and highlights
 * the row that text-to-speech is reading. The intent's story models are written into a local
 * search-result table, and that table is the only data source. The list adapter, the footer
 * button, the no-info text, the speech model and the item click each re-read the table.
 * LoadNextPage adds each new page to the table and then calls setStoryModels to refresh
 * everything, moving the shared page counter only when a fetch returns a list. Speech events from
 * TTSService scroll to the matching row and colour it.
 */
package com.tellerel.wolterskluwer_lib.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.modelclass.DetailModel;
import com.tellerel.wolterskluwer_lib.modelclass.StoryModel;
import com.tellerel.wolterskluwer_lib.service.TTSService;
import com.tellerel.wolterskluwer_lib.tts.TTSList;
import com.tellerel.wolterskluwer_lib.ui.SpeakingListActivity;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;
import com.tellerel.wolterskluwer_lib.utils.DialogUtils;
import com.tellerel.wolterskluwer_lib.utils.ServerUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchResult extends SpeakingListActivity implements AdapterView.OnItemClickListener {
    
    /**
     * Date searches need at least two params; keyword searches fetch further pages with every param
     * joined by blanks, as the first page was asked, and use every param to highlight titles.
     */
    public static class SearchItem implements Serializable {
        
        private boolean isDate;
        private ArrayList<String> params;
        
        public SearchItem(ArrayList<String> params, boolean isDate) {
            this.params = params;
            this.isDate = isDate;
        }
        
        public ArrayList<String> getParams() {
            return params;
        } 
        
        public boolean isDate() {
            return isDate;
        }        
        
    }
    
    public static final String STORY_MODELS_EXTRA = "com.tellerel.wolterskluwer_lib.ui.activity.SearchResult.STORY_MODELS_EXTRA";
    public static final String SEARCH_ITEM_EXTRA = "com.tellerel.wolterskluwer_lib.ui.activity.SearchResult.SEARCH_ITEM_EXTRA";
    
    /**
     * Page size. hasNextButton expects exactly (page + 1) times this many rows after each full
     * page.
     */
    private static final int MAX_RESULT_COUNT = 25;
    /**
     * Zero-based index of the last page loaded. The intent's stories count as page 0, and
     * LoadNextPage asks for page + 1.
     */
    private int page = 0;
    
    private ProgressBar mProgress;
    private TextView mNoInfo;
    private ListView mList;
    
    private SearchResultAdapter adapter;
    private DataBaseUtils dbUtil;
    private SearchItem searchItem;
    private View nextButton;

    @Override
    protected boolean isShowPreviousAndNext() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar(R.string.search_result);
        setContentView(R.layout.commonlist);
        
        mProgress = (ProgressBar) findViewById(R.id.Progress);
        mList = (ListView) findViewById(R.id.ContentList);
        getIntent();
        mNoInfo = (TextView) findViewById(R.id.NoInfo);        
        
        // Inflated with mList as parent so the layout params resolve, but not attached, because
        // addFooterView attaches it. As a footer it scrolls after the last row.
        LinearLayout nextButtonLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.next_button, mList, false);
        nextButton = nextButtonLayout.findViewById(R.id.button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                loadNextPage();
            }
        });     
        // Added before setAdapter below, which ListView required before API level 19.
        mList.addFooterView(nextButtonLayout);         
        
        dbUtil = new DataBaseUtils(getApplication());
        // Empties the table before the adapter takes its first cursor, so rows from an earlier
        // search never show. loadStoryModels then inserts this search's stories.
        dbUtil.deleteAllSearchResults();
        adapter = new SearchResultAdapter(dbUtil.getAllSearchResults());
        mList.setAdapter(adapter);
        loadStoryModels();
       
    }
    
    @Override
    protected String getScreenTrackedName() {
        return getResources().getString(R.string.SearchResultScreenTrackedName);
    }

    private void loadStoryModels() {

        // bindView, onItemClick and loadNextPage all read searchItem, so this extra is needed
        // whenever the list can hold rows.
        if (getIntent() != null && getIntent().hasExtra(SEARCH_ITEM_EXTRA)) {
            searchItem = (SearchItem) getIntent().getSerializableExtra(SEARCH_ITEM_EXTRA);
        }
        
        // Replaces the title set in onCreate: a date search gets the filter title, anything else
        // gets the search-result title.
        if (searchItem != null && searchItem.isDate()) {
            initActionBar(R.string.filter_title_text);
        } else {
            initActionBar(R.string.search_result);
        }
        
        // Seeds the table with page 0. Without the extra the table stays empty and setStoryModels
        // shows the no-info text.
        if (getIntent() != null && getIntent().hasExtra(STORY_MODELS_EXTRA)) {
            @SuppressWarnings("unchecked")
            List<StoryModel> storyModels = (List<StoryModel>) getIntent().getSerializableExtra(STORY_MODELS_EXTRA);
            dbUtil.insertSearchResults(storyModels);
        } else {
            dbUtil.deleteAllSearchResults();
        }

        setStoryModels();

    }
    
    /**
     * Refreshes everything that depends on the table: footer visibility, click listener, no-info
     * text, the adapter's cursor and the speech model. Each part opens its own cursor;
     * changeCursor closes the adapter's previous cursor.
     */
    private void setStoryModels() {

        Cursor results = dbUtil.getAllSearchResults();
        // Only the count is needed here, so this cursor is closed at once.
        int size = results.getCount();
        results.close();

        if (hasNextButton()) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.GONE);
        }

        // The click listener is set only once rows exist. With zero rows only the no-info message
        // is shown.
        if (size > 0) {
            mList.setOnItemClickListener(this);
        } else {
            mNoInfo.setText(R.string.you_do_not_have_any_articles_date);
            mNoInfo.setVisibility(View.VISIBLE);
        }

        adapter.changeCursor(dbUtil.getAllSearchResults());
        setTTSModel(dbUtil.getAllSearchResults());
    }
    
    private void loadNextPage() {
        
        // Speech is stopped because setStoryModels will rebuild the speech model from the longer
        // list.
        if (getTTSServiceBinder() != null) {
            getTTSServiceBinder().stopSpeech();
        }
        // doInBackground reads the search from params[0].
        new LoadNextPage().execute(searchItem);        
    }
    
    // Only a full page of results suggests that more may follow.
    private boolean hasNextButton() {
        
        Cursor results = dbUtil.getAllSearchResults();
        int count = results.getCount();
        results.close();
        // Same as count > 0 && count == (page + 1) * 25. Example: page 0 with 25 rows gives true,
        // and with 24 rows gives false; after one more page (page 1), 50 rows gives true and 37
        // gives false.
        return !(count == 0 || count != (page + 1) * MAX_RESULT_COUNT);
        
    }    


    /**
     * Binds rows of the search-result table. The false flag turns off auto-requery, so new data
     * shows only through changeCursor in setStoryModels.
     */
    private class SearchResultAdapter extends CursorAdapter {

        public SearchResultAdapter(Cursor c) {
            super(SearchResult.this.getApplication(), c, false);
        }
        
        private void highlightSpeech(View view, int position) {
          
            // Yellow marks the row whose cursor position equals the index being spoken; every
            // other row is reset to white. Views are recycled, so without the reset a reused view
            // would keep an old yellow background.
            if (getTTSServiceBinder() != null && 
                    getTTSServiceBinder().isSpeaking() && 
                    getTTSServiceBinder().getSpeakingListItemIndex() == position) {
                view.setBackgroundColor(0xFFFFFF00);
            } else {
                view.setBackgroundColor(0xFFFFFFFF);
            }
             
            
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.list_item, parent, false);
            highlightSpeech(view, cursor.getPosition());
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Builds the story from the adapter's current row.
            StoryModel sm = dbUtil.getSearchResultStoryModel(cursor);
            TextView title = (TextView) view.findViewById(R.id.ListTitle);
            title.setText(Html.fromHtml(sm.storyTitle));
            CharSequence storyTitle = Html.fromHtml(sm.storyTitle);

            // A keyword search needs isDate false and at least one term; date searches never get
            // term highlighting.
            boolean isKeywordSearch = !searchItem.isDate() && searchItem.getParams() != null && searchItem.getParams().size()>0;
            if(isKeywordSearch) {
                title.setText(highlight(searchItem.getParams(), title.getText().toString()));
                // storyTitle keeps the highlighted plain title for the branch where dbUtil is
                // null.
                storyTitle = highlight(searchItem.getParams(), title.getText().toString());
            }

            StringBuilder sb = new StringBuilder();
            if (dbUtil != null) {
                // Titles of stories already in history are shown in grey, with the search terms
                // highlighted on top.
                if (dbUtil.isInHistory(sm.storyID)) {
                    // The grey font tag wraps the raw HTML title before parsing. Highlighting then
                    // runs on the parsed Spanned, and highlight keeps existing spans, so the grey
                    // and the yellow spans coexist.
                    sb.append("<font color=\"grey\">").append(sm.storyTitle).append("</font>");
                } else {
                    sb.append(sm.storyTitle);
                }

                title.setText(Html.fromHtml(sb.toString()));
                if (isKeywordSearch) {
                    title.setText(highlight(searchItem.getParams(), title.getText()));
                }

                boolean isFavorite = dbUtil.isFavorite(sm.storyID);
                boolean hasNote = dbUtil.isNotes(sm.storyID);
                ImageView savedImage = (ImageView) view.findViewById(R.id.categoryItemSavedImage);
                // Both flags show the combined icon. Otherwise the image is cleared first, since a
                // recycled view may still show another row's icon, and then at most one of the
                // single icons is set.
                if (isFavorite && hasNote) {
                    savedImage.setImageResource(R.drawable.save_home);
                } else {
                    savedImage.setImageDrawable(null);
                    if (isFavorite) {
                        savedImage.setImageResource(R.drawable.menu_favor_selected);
                    }

                    if (hasNote) {
                        savedImage.setImageResource(R.drawable.menu_notes_pressed);
                    }
                }
            }else{
                title.setText(storyTitle);
            }
                // Re-applied on every bind because the row at this view's position may have
                // changed.
                highlightSpeech(view, cursor.getPosition());
            
        }

    }
    
    // Used for highlighting on the search item.
    public static CharSequence highlight( List<String> search, CharSequence originalText ) {
        // Returns null for an empty term list. Returns the unchanged text if the first term is
        // missing. Matching stops at the first missing term, and spans from earlier terms, and
        // those the text already has, are kept.
        CharSequence result = null;
        // Example: terms ["tax"], text "Tax and TAX" gives lower text "tax and tax" and spans
        // [0,3) and [8,11). With ["tax", "vat"], the missing "vat" ends the loop and the tax spans
        // stay.
        for(String term : search) {
            // ignore case
            String lowerText = originalText.toString().toLowerCase();
            String lowerTerm = term.toLowerCase();

            int start = lowerText.indexOf(lowerTerm);

            if (start < 0) {
                if (result==null) {
                    result = originalText;   // we didn't actually modify it, so we can return the parameter
                }
                break;
            } else {
                if (result == null) {
                    result = new SpannableString(originalText);
                }
                // The next search starts at the end of the last match, so overlapping matches are
                // skipped: "aa" in "aaa" marks only [0,2).
                for (; start >= 0; start = lowerText.indexOf(lowerTerm, start + lowerTerm.length())) {
                    int end = start + lowerTerm.length();
                    int spanStart = Math.min(start, lowerText.length());
                    int spanEnd = Math.min(end, lowerText.length());
                    ((Spannable)result).setSpan(new BackgroundColorSpan(Color.rgb(255, 255, 51)), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header views, so position is the row index in the table and in the pool
        // built below.
        if (parent == mList) {
            ArrayList<DetailModel> pool = new ArrayList<DetailModel>();            
            // The pool is built in table order, the same order as the adapter, so position picks
            // the tapped story.
            final Cursor cursor = dbUtil.getAllSearchResults();
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    
                    StoryModel result = dbUtil.getSearchResultStoryModel(cursor);
                    DetailModel dModel = new DetailModel(result.topicID, result.storyID, result.storyTitle, result.pubDate, result.storyDesc);
                    pool.add(dModel);                    
                    cursor.moveToNext(); 
                }
                cursor.close();
            }              
            
            // Details receives the pool through this static field, and only the index travels in
            // the intent.
            Details.mDetailPool = pool;
            Intent intent = new Intent(this, Details.class);
            intent.putExtra("com.tellerel.wolterskluwer_lib.ui.activity.Details.INDEX_EXTRA", position);
            intent.putExtra("com.tellerel.wolterskluwer_lib.ui.activity.Details.SOURCE_EXTRA", 2);            
            // The search terms are passed so Details gets the same keys used for highlighting
            // here.
            intent.putExtra("com.tellerel.wolterskluwer_lib.ui.activity.Details.SEARCH_KEYS_EXTRA", searchItem.getParams());
            startActivity(intent);            
        }
    }

    /**
     * Speaks every title as one section, in cursor order, so the speaking index matches the list
     * position that highlightSpeech and the start event use. The cursor is closed in both
     * branches.
     */
    private void setTTSModel(Cursor cursor) {
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            ArrayList<ArrayList<String>> sectionsToSpeech = new ArrayList<ArrayList<String>>();
            ArrayList<String> section = new ArrayList<String>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    section.add(cursor.getString(cursor.getColumnIndex("StoryTitle")));
                    cursor.moveToNext();
                }
                cursor.close();
            }
            sectionsToSpeech.add(section);
            TTSList.TTSListModel model = new TTSList.TTSListModel();
            model.setModelID("SearchResults");
            model.setSectionsToSpeech(sectionsToSpeech);
            setTTSModel(model);
        } else {
            cursor.close();
        }
    }

    /**
     * The button is disabled while loading to avoid duplicate requests. A null result shows
     * NO_NETWORK_DIALOG and leaves page unchanged, so the next tap retries the same page.
     */
    private class LoadNextPage extends AsyncTask<SearchItem, Void, List<StoryModel>> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgress.setVisibility(View.VISIBLE);
            nextButton.setEnabled(false);
        }

        @Override
        protected List<StoryModel> doInBackground(SearchItem... params) {
            
            SearchItem searchItem = params[0];

            // page is read here, but it is written only below and only on success, so a failed
            // fetch asks for the same page again.
            int newPage = page + 1;
            List<StoryModel> pool;
            if (searchItem.isDate()) {
                if (searchItem.getParams().size() < 2) {
                    throw new UnsupportedOperationException("Params less than 2");
                }
                // The first two params are passed as the two date arguments; any further params
                // are ignored.
                pool = ServerUtils.getSearchResultByDate(searchItem.getParams().get(0),
                        searchItem.getParams().get(1), newPage);                

            } else {
                if (searchItem.getParams().size() < 1) {
                    throw new UnsupportedOperationException("Params less than 1");
                }
                    
                // Terms are joined by spaces: ["tax", "law"] becomes "tax law".
                pool = ServerUtils.getSearchResult(TextUtils.join(" ", searchItem.getParams()), newPage);                       
            }
            
            // An empty list still counts as success and moves page forward; only null leaves it
            // unchanged.
            if (pool != null) {
                page = newPage;
            }

            return pool;
        }

        @Override
        protected void onPostExecute(List<StoryModel> newStoryModels) {
            super.onPostExecute(newStoryModels);
            mProgress.setVisibility(View.GONE);
            nextButton.setEnabled(true);
            if (newStoryModels == null) {
                showDialog(DialogUtils.NO_NETWORK_DIALOG);
                return;
            }

            // Adds the new page after the rows already in the table, and setStoryModels then
            // refreshes the list, the footer and the speech model.
            dbUtil.insertSearchResults(newStoryModels);
            setStoryModels();
        }
    }


     public void onEvent(TTSService.TTSServiceFinishSpeakingAnotherYetListItemEvent event) {
        // The view changes are posted to the UI thread because only that thread may touch views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears every visible row, since the finished item's position is not read.
                resetAllChildHighlighting();
            }
        });
    }

    public void onEvent(final TTSService.TTSServiceStartSpeakingAnotherYetListItemEvent event) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                int position = event.getListItemIndex();
                // Scrolls so the spoken row is at the top. If the row is not laid out yet,
                // getViewChildAtPosition returns null, and highlightSpeech colours the row when it
                // is bound.
                mList.smoothScrollToPositionFromTop(position,0);
                View itemView = getViewChildAtPosition(position);
                if (itemView != null) {
                    itemView.setBackgroundColor(0xFFFFFF00);
                }

            }
        });
    }

    private void resetAllChildHighlighting() {
        for (int idx = 0; idx < mList.getChildCount(); idx++) {
            View view = mList.getChildAt(idx);
            if (view != null) {
                view.setBackgroundColor(0xFFFFFFFF);
            }
        }
    }

    private View getViewChildAtPosition(int wantedPosition) {
        // Turns an adapter position into a child index. Example: the first visible position is 10
        // and there are no headers, so position 12 maps to child 2. Positions outside the visible
        // children return null.
        int firstVisiblePosition = mList.getFirstVisiblePosition() - mList.getHeaderViewsCount();
        int wantedChild = wantedPosition - firstVisiblePosition;
        if (wantedChild < 0 || wantedChild >= mList.getChildCount()) return null;
        return mList.getChildAt(wantedChild);
    }
    
}
