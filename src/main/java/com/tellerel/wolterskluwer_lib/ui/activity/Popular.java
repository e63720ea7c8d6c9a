/*
 * Shows the popular stories screen. A background task gets three categories of stories, either
 * from the server (also storing them in a shared cache and the database) or, when offline, from
 * the database. It hands each category to addContentForCategory on the UI thread. That method
 * flattens each category into rows of one list: a header, up to three story rows and a More row.
 * It also records each section's story count and its titles and IDs for text-to-speech. The
 * adapter picks each row's layout from which fields the row has and from the database's favorite
 * and notes flags, and speech events use the per-section counts to find, scroll to and highlight
 * the row being read.
 */
package com.tellerel.wolterskluwer_lib.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.constants.GlobalCache;
import com.tellerel.wolterskluwer_lib.modelclass.DetailModel;
import com.tellerel.wolterskluwer_lib.modelclass.HomeListItem;
import com.tellerel.wolterskluwer_lib.modelclass.StoryModel;
import com.tellerel.wolterskluwer_lib.service.TTSService;
import com.tellerel.wolterskluwer_lib.tts.TTSList;
import com.tellerel.wolterskluwer_lib.ui.PullToRefreshListView;
import com.tellerel.wolterskluwer_lib.ui.SpeakingListActivity;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;
import com.tellerel.wolterskluwer_lib.utils.DialogUtils;
import com.tellerel.wolterskluwer_lib.utils.NetworkConnectionUtils;
import com.tellerel.wolterskluwer_lib.utils.ServerUtils;
import com.tellerel.wolterskluwer_lib.utils.Tag;

import java.util.ArrayList;
import java.util.List;

public class Popular extends SpeakingListActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = Tag.getTag(Popular.class);
    private PopularAdapter mPopularListAdapter;
    private String[] mCategories;
    /**
     * Stories of the category most recently passed to addContentForCategory; each call replaces
     * it.
     */
    ArrayList<StoryModel> cList;
    /**
     * Flat row list the adapter reads: for each category a header row, its story rows and a More
     * row, appended in the order categories arrive. Pull-to-refresh clears it.
     */
    ArrayList<HomeListItem> hList = new ArrayList<HomeListItem>();
    private DataBaseUtils dbUtil;
    private ProgressBar mProgress;
    private PullToRefreshListView listView;
    private Typeface mFace;
    private Typeface mBoldFace;
    /**
     * Story count of the last category added, capped at three; each later call overwrites it.
     */
    int arrayBound;
    LoadPopularStoriesTask loadPopularStoriesTask;
    /**
     * Number of story rows in each section, in section order; onEvent sums these to turn a speech
     * section and item index into a row index. onPreExecute resets it for each load.
     */
    ArrayList<Integer> hListMap = new ArrayList<Integer>();
    /**
     * Speech model rebuilt for each load, holding one list of titles and one list of row IDs per
     * section; it is handed to the base class when the load finishes.
     */
    TTSList.TTSListModel mTTSModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar(R.string.popular);
        setContentView(R.layout.popular);
        dbUtil = new DataBaseUtils(getApplicationContext());
        // Init font styles
        mFace = Typeface.createFromAsset(getAssets(), "Trebuchet.ttf");
        mBoldFace = Typeface.createFromAsset(getAssets(), "Trebucbd.ttf");

        // Init spinner
        mProgress = (ProgressBar) findViewById(R.id.Progress);
        // Hidden until a load starts; its visibility also serves as the loading flag checked by
        // refresh and by the options menu.
        mProgress.setVisibility(View.GONE);

        // Category names from resources; each load task receives this array and maps the names to
        // topic IDs.
        mCategories = getResources().getStringArray(R.array.popular);

        // Init content list
        mPopularListAdapter = new PopularAdapter();
        listView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mPopularListAdapter);
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull is ignored while a load is showing the spinner.
                if (mProgress.getVisibility() == View.GONE) {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            // A new load starts only if the previous task has finished; otherwise
                            // the refresh just completes. The task field is set at the end of
                            // onCreate.
                            if (loadPopularStoriesTask.getStatus() == AsyncTask.Status.FINISHED) {
                                loadPopularStoriesTask.cancel(true);
                                if (hList != null) {
                                    hList.clear();
                                    mPopularListAdapter.notifyDataSetChanged();
                                }
                                // Passing true makes loadPopular fetch from the server even when
                                // the shared cache already holds the categories.
                                loadPopularStoriesTask = new LoadPopularStoriesTask(true);
                                loadPopularStoriesTask.execute(mCategories);
                            }
                            // The pull indicator is dismissed at once; the new load's progress
                            // shows through the spinner instead.
                            listView.onRefreshComplete();
                            if (!NetworkConnectionUtils.isNetworkAvailable(getApplicationContext())) {
                                try {
                                    showDialog(DialogUtils.NO_NETWORK_DIALOG);
                                } catch (WindowManager.BadTokenException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        });
        if (hList != null) {
            mPopularListAdapter.notifyDataSetChanged();
        }
        // Load content
        loadPopularStoriesTask = new LoadPopularStoriesTask(false);
        loadPopularStoriesTask.execute(mCategories);
    }

    @Override
    protected String getScreenTrackedName() {
        return getResources().getString(R.string.PopularScreenTrackedName);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        if (!NetworkConnectionUtils.isNetworkAvailable(Popular.this)) {
            showDialog(DialogUtils.NO_NETWORK_DIALOG);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The load is cancelled only when the screen is going away, so a plain pause, such as
        // opening a story, lets it finish.
        if (isFinishing()) {
            if (loadPopularStoriesTask != null && loadPopularStoriesTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadPopularStoriesTask.cancel(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mSpeechMenuItem =  menu.findItem(R.id.tts_menu);
        // Speech stays disabled while stories load; onPostExecute enables it once the speech model
        // is complete.
        if(mProgress.getVisibility()==View.VISIBLE) {
            mSpeechMenuItem.setEnabled(false);
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        return DialogUtils.BuildDialog(this, id);
    }

    @Override
    public boolean onSearchRequested() {
        // Opens the search screen, then still returns the default handling's result.
        Intent intent = new Intent();
        intent.setClass(this, Search.class);
        startActivity(intent);

        return super.onSearchRequested();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulled so that the background load, which reads dbUtil, can tell the database helper is
        // gone.
        if (dbUtil != null) {
            dbUtil.close();
            dbUtil = null;
        }

    }

    /**
     * Handles new category content.
     *
     * @param content stories of one popular category
     */
    public void addContentForCategory(List<StoryModel> content) {
        // Null or empty input adds nothing: no header, no rows, no speech section and no hListMap
        // entry, so speech sections and section counts stay aligned.
        if (content == null || content.size() <= 0) return;

        cList = (ArrayList<StoryModel>) content;
        // The topic ID is read from the first story and chooses the section title; an ID other
        // than 3001, 3002 or 3003 leaves the header title null.
        int index = Integer.parseInt(cList.get(0).topicID);
        String topic = null;
        if (index == 3001) {
            topic = "Last 24 Hours";
        } else if (index == 3002) {
            topic = "Read This Week";
        } else if (index == 3003) {
            topic = "Shared This Week";
        }
        HomeListItem headerItem = new HomeListItem();
        int contentSize = 0;
        ArrayList<String> ttsCategoryContent = new ArrayList<String>();
        ArrayList<String> ttsStoryIDs = new ArrayList<String>();
        HomeListItem rowItem = null;
        headerItem.topicName = topic;
        headerItem.topicID = String.valueOf(index);
        hList.add(headerItem);

        // At most three stories per section are shown; the rest are reached through the More row.
        arrayBound = Math.min(cList.size(), 3);

        // i runs over odd numbers 1, 3, 5, so (i - 1) / 2 gives story indexes 0, 1, 2; with two
        // stories arrayBound is 2 and only i = 1 and 3 run.
        for (int i = 1; i < arrayBound * 2; i = i + 2) {
            rowItem = new HomeListItem();
            String storyTitle = "";
            StringBuilder sb = new StringBuilder();
            try {
                storyTitle = cList.get((i - 1) / 2).storyTitle;
                // Stories already in the reading history get their title wrapped in a grey font
                // tag, which getView renders through Html.fromHtml.
                if (!dbUtil.isInHistory(cList.get((i - 1) / 2).storyID)) {
                    sb.append(storyTitle);
                } else {
                    sb.append("<font color=\"grey\">").append(storyTitle).append("</font>");
                }

                rowItem.topicID = String.valueOf(index);
                rowItem.storyID = cList.get((i - 1) / 2).storyID;
                rowItem.storyTitle = sb.toString();
                rowItem.pubDate = cList.get((i - 1) / 2).pubDate;
            } catch (Exception e) {
                e.printStackTrace();
            }
            hList.add(rowItem);
            contentSize++;
            // The speech text is the plain title without the grey markup; the spoken item's ID is
            // the row's getUniqID, which getView compares to highlight the row.
            ttsCategoryContent.add(storyTitle);
            ttsStoryIDs.add(rowItem.getUniqID());
        }
        // Stored per section for onEvent's row arithmetic.
        hListMap.add(new Integer(contentSize));
        // Every section ends with a More row carrying only the topic ID, which onItemClick uses to
        // open the full category.
        rowItem = new HomeListItem();
        rowItem.topicID = String.valueOf(index);
        rowItem.more = "More";
        hList.add(rowItem);
        // Requires mTTSModel to exist, which onPreExecute of the load task creates before any
        // progress is published.
        mTTSModel.getSectionsToSpeech().add(ttsCategoryContent);
        mTTSModel.getItemIDs().add(ttsStoryIDs);
        mPopularListAdapter.notifyDataSetChanged();
    }

    /**
     * Loads the categories off the UI thread and publishes each one as its own progress update, so
     * sections appear one at a time.
     */
    private class LoadPopularStoriesTask extends AsyncTask<String, List, Void> {

        private final boolean loadWeb;

        private LoadPopularStoriesTask(boolean loadFromWeb) {
            super();
            this.loadWeb = loadFromWeb;
        }

        @Override
        protected void onPreExecute() {
            // Resets the speech model and section counts for this load; hList itself is cleared
            // only by refresh.
            mProgress.setVisibility(View.VISIBLE);
            mTTSModel = new TTSList.TTSListModel();
            mTTSModel.setSectionsToSpeech(new ArrayList<ArrayList<String>>());
            mTTSModel.setModelID("Popular");
            mTTSModel.setItemIDs(new ArrayList<ArrayList<String>>());
            hListMap = new ArrayList<Integer>();

        }

        @Override
        protected Void doInBackground(String... categories) {

            // Offline, each category is read from the database; the whole step is skipped if
            // onDestroy has already nulled dbUtil.
            if (!NetworkConnectionUtils.isNetworkAvailable(Popular.this)) {
                if (dbUtil != null) {
                    for (String category : categories) {

                        List<StoryModel> dataSource = getPopularFromDb(category);
                        publishProgress(dataSource);
                    }
                }
            } else {
                loadPopular(categories, this.loadWeb);
            }
            return null;
        }

        /**
         * Maps a category name to its topic ID; an unknown name leaves topicID null for the query.
         */
        private List<StoryModel> getPopularFromDb(String category) {
            String topicID = null;
            if (category.compareTo("Read This Week") == 0) {
                topicID = "3002";
            }
            if (category.compareTo("Last 24 Hours") == 0) {
                topicID = "3001";
            }
            if (category.compareTo("Shared This Week") == 0) {
                topicID = "3003";
            }
            Cursor resultSet = dbUtil.getAllPopular(topicID);
            List<StoryModel> dataSource = new ArrayList<StoryModel>();

            // Both branches close the cursor and the database helper after reading; an empty
            // cursor yields an empty list, which addContentForCategory ignores.
            if (!resultSet.moveToFirst()) {
                resultSet.close();
                dbUtil.close();
            } else {
                while (!resultSet.isAfterLast()) {
                    // Fields not stored for popular stories are filled with zeros, empty strings
                    // and null.
                    dataSource.add(new StoryModel(resultSet.getString(resultSet.getColumnIndex("storyID")), resultSet
                            .getString(resultSet.getColumnIndex("StoryTitle")), resultSet.getString(resultSet
                            .getColumnIndex("pubDate")), resultSet.getString(resultSet.getColumnIndex("storyDesc")),
                            resultSet.getString(resultSet.getColumnIndex("topicID")), 0, 0, "", 0, "", null));
                    resultSet.moveToNext();
                }
                resultSet.close();
                dbUtil.close();
            }
            return dataSource;
        }

        private void loadPopular(String[] categories, boolean loadFromWeb) {
            // Read once: onDestroy may clear dbUtil while this runs. A load begun after it skips the
            // database.
            DataBaseUtils db = dbUtil;
            // Cache slots are fixed per category: 0 holds Last 24 Hours (3001), 1 holds Read This
            // Week (3002) and 2 holds Shared This Week (3003).
            for (String category : categories) {
                if (category.compareTo("Read This Week") == 0) {
                    List<StoryModel> storyModels;
                    // Fetches only on a refresh or when the slot is empty; otherwise the list
                    // cached by an earlier load is published again.
                    if (loadFromWeb || GlobalCache.PopularPool[1] == null) {
                        storyModels = ServerUtils.getStoriesForCategory("3002", 45);
                        // INSERT INTO DB
                        if (db != null) db.insertPopular(storyModels);
                        // ADD TO CACHE
                        GlobalCache.PopularPool[1] = storyModels;
                    }
                    publishProgress(GlobalCache.PopularPool[1]);

                } else if (category.compareTo("Last 24 Hours") == 0) {
                    List<StoryModel> storyModels;
                    if (loadFromWeb || GlobalCache.PopularPool[0] == null) {
                        storyModels = ServerUtils.getStoriesForCategory("3001");
                        // INSERT INTO DB
                        if (db != null) db.insertPopular(storyModels);
                        // ADD TO CACHE
                        GlobalCache.PopularPool[0] = storyModels;
                    }
                    // publishProgress takes varargs, so this explicit array and the plain call
                    // above both deliver the list as content[0].
                    publishProgress(new List[]{GlobalCache.PopularPool[0]});

                } else if (category.compareTo("Shared This Week") == 0) {
                    List<StoryModel> storyModels;
                    if (loadFromWeb || GlobalCache.PopularPool[2] == null) {
                        storyModels = ServerUtils.getStoriesForCategory("3003", 45);
                        // INSERT INTO DB
                        if (db != null) db.insertPopular(storyModels);
                        // ADD TO CACHE
                        GlobalCache.PopularPool[2] = storyModels;
                    }
                    publishProgress(new List[]{GlobalCache.PopularPool[2]});
                }
            }
        }


        @SuppressWarnings("unchecked")
        @Override
        protected void onProgressUpdate(List... content) {
            try {
                if (!NetworkConnectionUtils.isNetworkAvailable(getApplicationContext()) && !isCancelled()
                        || !isFinishing()) {
                    addContentForCategory((List<StoryModel>) content[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Refreshes the rows, hides the spinner, re-enables speech and hands over the finished
            // speech model.
            mPopularListAdapter.notifyDataSetChanged();
            mProgress.setVisibility(View.GONE);
            if (mSpeechMenuItem != null)
                mSpeechMenuItem.setEnabled(true);
            // Update TTS model
            setTTSModel(mTTSModel);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The list position is one higher than the adapter index, so the clicked row is read at
        // pos - 1.
        int position = pos - 1;
        HomeListItem Story = mPopularListAdapter.getItem(position);

        if (!TextUtils.isEmpty(Story.more)) {

            // A More row opens the full list for its topic, with the title mapped from the same
            // topic IDs used for section headers.
            Intent intent = new Intent(this, CategoryList.class);
            intent.putExtra("topicID", Story.topicID);
            int index = Integer.valueOf(Story.topicID);
            String topic = null;
            if (index == 3001) {
                topic = "Last 24 Hours";
            } else if (index == 3002) {
                topic = "Read This Week";
            } else if (index == 3003) {
                topic = "Shared This Week";
            }
            intent.putExtra("topic", topic);
            intent.putExtra("isFromHP", true);
            prepareForOpenFullList(intent);
            startActivity(intent);

        } else if (!TextUtils.isEmpty(Story.storyTitle)) {

            // The detail screen's list is built only from the stories of the clicked story's
            // section.
            ArrayList<DetailModel> source = new ArrayList<DetailModel>();
            // Every section holds at most three stories. arrayBound is the last section's count,
            // so it does not bound this one.
            int maxSectionStories = 3;

            // Walks the rows after the header, up to three. The title check leaves out "More" and
            // other rows without a title, and getItem gives null past the end.
            for (int i = getNearestHeaderPosition(pos); i < getNearestHeaderPosition(pos) + maxSectionStories; i++) {

                HomeListItem storyDetail = mPopularListAdapter.getItem(i);
                if (storyDetail != null && !TextUtils.isEmpty(storyDetail.storyTitle)) {
                    String storyDesc = dbUtil.loadPopularStoryDescription(storyDetail.storyID);
                    DetailModel dModel = new DetailModel(storyDetail.topicID, storyDetail.storyID,
                            storyDetail.storyTitle, storyDetail.pubDate, storyDesc);

                    source.add(dModel);
                }
            }
            // The detail screen reads its stories from this static field, not from the intent.
            Details.mDetailPool = source;

            Intent intent = new Intent(this, Details.class);
            // getSelectedPosition turns the click into the story's index within source.
            intent.putExtra("com.tellerel.wolterskluwer_lib.ui.activity.Details.INDEX_EXTRA", getSelectedPosition(pos));
            intent.putExtra("com.tellerel.wolterskluwer_lib.ui.activity.Details.SOURCE_EXTRA", 2);
            prepareForOpenStory(intent);
            startActivity(intent);
        }
    }

    /**
     * Walks back from position to the nearest header and returns the index just after it; if no
     * header is found it returns position unchanged. Example: with a header at adapter index 0 and
     * pos 2 from a click on the first story, indexes 2 and 1 are stories and 0 is the header, so
     * it returns 1, the first story's adapter index.
     */
    private int getNearestHeaderPosition(int position) {
        for (int i = position; i >= 0; i--) {
            HomeListItem Story = mPopularListAdapter.getItem(i);
            if (!TextUtils.isEmpty(Story.topicName)) {
                position = i + 1;
                break;
            }
        }
        return position;
    }

    /**
     * Counts rows while walking back to the header, then subtracts two. It receives the list
     * position, one past the adapter index. For the first story (adapter index 1, pos 2) it counts
     * indexes 2 and 1, reaches the header and returns 2 - 2 = 0. For the third story (pos 4) it
     * counts 4, 3, 2 and 1 and returns 2. With no header found, the count is returned without
     * subtracting.
     */
    private int getSelectedPosition(int position) {
        int positionToReturn = 0;
        for (int i = position; i >= 0; i--) {
            HomeListItem Story = mPopularListAdapter.getItem(i);
            if (!TextUtils.isEmpty(Story.topicName)) {
                positionToReturn -= 2;
                break;
            }
            positionToReturn++;
        }

        return positionToReturn;
    }

    /**
     * True only for rows with a title and neither a More label nor a topic name.
     */
    private boolean isHomeListItemIsStory(HomeListItem homeListItem) {
        if (!TextUtils.isEmpty(homeListItem.storyTitle) && TextUtils.isEmpty(homeListItem.more)
                && TextUtils.isEmpty(homeListItem.topicName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A list adapter for the popular stories screen.
     *
     */
    class PopularAdapter extends BaseAdapter {

        /**
         * View types returned by getItemViewType; the largest returned is 6, and VIEW_TYPE_COUNT
         * of 7 covers it.
         */
        public static final int Refresh = 0;
        public static final int Header = 1;
        public static final int More = 2;
        public static final int Story = 3;
        public static final int favorites_story = 4;
        public static final int notes_story = 5;
        public static final int favorites_notes_story = 6;
        public static final int VIEW_TYPE_COUNT = 7;

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            int viewType = Story;
            HomeListItem item = getItem(position);

            // The order sets the type: a More label wins, then a topic name, then a titled row
            // split by the database's notes and favorite flags, with the combined case checked
            // first.
            if (!TextUtils.isEmpty(item.more)) {
                viewType = More;
            } else if (!TextUtils.isEmpty(item.topicName)) {
                viewType = Header;
            } else if (!TextUtils.isEmpty(item.storyTitle) && dbUtil.isNotes(item.storyID)
                    && dbUtil.isFavorite(item.storyID)) {
                viewType = favorites_notes_story;
            } else if (!TextUtils.isEmpty(item.storyTitle) && dbUtil.isFavorite(item.storyID)) {
                viewType = favorites_story;
            } else if (!TextUtils.isEmpty(item.storyTitle) && dbUtil.isNotes(item.storyID)) {
                viewType = notes_story;
            } else if (!TextUtils.isEmpty(item.storyTitle)) {
                viewType = Story;
            }

            return viewType;
        }

        @Override
        public int getCount() {
            int count = 0;
            if (hList != null) {
                count = hList.size();
            }
            return count;
        }

        @Override
        public HomeListItem getItem(int position) {
            HomeListItem homeListItem = null;
            // An index past the end gives null instead of throwing; onItemClick's section scan
            // relies on this near the end of the list.
            if (position < hList.size()) {
                homeListItem = hList.get(position);
            }
            return homeListItem;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ViewHolder holder = null;
            HomeListItem item = getItem(position);

            // Each type gets its own layout and holder. Recycled views only come back for the same
            // type, so an icon set for a favorite or notes row never shows on a plain story row.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                switch (type) {
                    case Header:
                        convertView = inflater.inflate(R.layout.category_title, null);
                        holder = new ViewHolder();
                        holder.categoryTextView = (TextView) convertView.findViewById(R.id.CategoryTitle);
                        break;
                    case More:
                        convertView = inflater.inflate(R.layout.more, null);
                        holder = new ViewHolder();
                        holder.more = (TextView) convertView.findViewById(R.id.MoreText);
                        break;
                    case Story:
                        convertView = inflater.inflate(R.layout.story, null);
                        holder = new ViewHolder();
                        holder.storyView = (TextView) convertView.findViewById(R.id.Story);
                        holder.saved = (ImageView) convertView.findViewById(R.id.saved);
                        holder.storyView.setTypeface(mFace);
                        break;
                    case favorites_story:
                        convertView = inflater.inflate(R.layout.story, null);
                        holder = new ViewHolder();
                        holder.storyView = (TextView) convertView.findViewById(R.id.Story);
                        holder.saved = (ImageView) convertView.findViewById(R.id.saved);
                        holder.storyView.setTypeface(mFace);
                        break;
                    case notes_story:
                        convertView = inflater.inflate(R.layout.story, null);
                        holder = new ViewHolder();
                        holder.storyView = (TextView) convertView.findViewById(R.id.Story);
                        holder.saved = (ImageView) convertView.findViewById(R.id.saved);
                        holder.storyView.setTypeface(mFace);
                        break;
                    case favorites_notes_story:
                        convertView = inflater.inflate(R.layout.story, null);
                        holder = new ViewHolder();
                        holder.storyView = (TextView) convertView.findViewById(R.id.Story);
                        holder.saved = (ImageView) convertView.findViewById(R.id.saved);
                        holder.storyView.setTypeface(mFace);
                        break;
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (type != Header && type != More) {
                // Story rows turn yellow while the speech service reads the item whose ID matches
                // this row, and white otherwise; the else matters because views are reused.
                if (getTTSServiceBinder() != null && getTTSServiceBinder().isSpeaking()
                        && getTTSServiceBinder().getSpeakingListItemID().equals(item.getUniqID())) {
                    convertView.setBackgroundColor(Color.YELLOW);
                } else {
                    convertView.setBackgroundColor(Color.WHITE);
                }
            }
            switch (type) {

                case Header:
                    holder.categoryTextView.setText(item.topicName);
                    break;
                case More:
                    holder.more.setText(item.more);
                    break;
                case Story:
                    holder.storyView.setText(Html.fromHtml(item.storyTitle));
                    holder.storyView.setTypeface(mFace);
                    break;
                case favorites_story:
                    holder.storyView.setText(Html.fromHtml(item.storyTitle));
                    holder.storyView.setTypeface(mFace);
                    holder.saved.setImageResource(R.drawable.menu_favor_selected);
                    break;
                case notes_story:
                    holder.storyView.setText(Html.fromHtml(item.storyTitle));
                    holder.storyView.setTypeface(mFace);
                    holder.saved.setImageResource(R.drawable.menu_notes_pressed);
                    break;
                case favorites_notes_story:
                    holder.storyView.setText(Html.fromHtml(item.storyTitle));
                    holder.storyView.setTypeface(mFace);
                    holder.saved.setImageResource(R.drawable.save_home);
                    break;
            }
            return convertView;
        }

        class ViewHolder {
            public TextView storyView;
            public TextView categoryTextView;
            public TextView more;
            public ImageView saved;
        }
    }

    /**
     * Runs its work on the UI thread because it scrolls and recolors views.
     */
    public void onEvent(TTSService.TTSServiceStartSpeakingAnotherYetListItemEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int index = 0;
                // Each earlier section adds its stories plus a header and a "More" row
                for (int i = 0; i < event.getSectionIndex(); i++) {
                    index += hListMap.get(i) + 2;
                }
                // The added 1 skips this section's own header. Example: if the first section has
                // three stories, item 0 of section 1 lands on row 3 + 2 + 0 + 1 = 6.
                index = index + event.getListItemIndex() + 1;
                listView.smoothScrollToPositionFromTop(index, 0);
                // Only a row currently on screen can be colored here; rows that scroll into view
                // get their color from getView.
                View itemView = getViewChildAtPosition(index);
                if (itemView != null) {
                    itemView.setBackgroundColor(Color.YELLOW);
                }
            }
        });
    }

    /**
     * Clears every yellow highlight once an item has been read.
     */
    public void onEvent(TTSService.TTSServiceFinishSpeakingAnotherYetListItemEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetAllChildHighlighting();
            }
        });
    }

    /**
     * Only rows whose holder has a story view are reset, so header and More rows keep their own
     * background.
     */
    private void resetAllChildHighlighting() {
        for (int idx = 0; idx < listView.getChildCount(); idx++) {
            View view = listView.getChildAt(idx);
            if (view != null) {
                PopularAdapter.ViewHolder viewHolder = (PopularAdapter.ViewHolder) view.getTag();
                if (viewHolder != null) {
                    if (viewHolder.storyView != null)
                        view.setBackgroundColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Maps an adapter index to a child of the list by subtracting the first visible adapter index
     * (first visible position minus header views); returns null when the row is not on screen.
     */
    private View getViewChildAtPosition(int wantedIndex) {
        int firstVisiblePosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
        int wantedChild = wantedIndex - firstVisiblePosition;
        View view = null;
        if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
            Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
        } else {
            view = listView.getChildAt(wantedChild);
        }
        return view;
    }

}
