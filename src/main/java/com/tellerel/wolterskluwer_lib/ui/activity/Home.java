/*
 * Shows the home list of stories grouped under topic header rows, read from the local database
 * through a cursor. onStart binds to LoadHomeListService and onStop unbinds. While bound, the
 * service reports through HomeUpdateListener, whose callbacks post to the main-thread handler to
 * show progress, reload the cursor and rebuild the text-to-speech model. An UPDATE_ACTION or
 * REFRESH_ACTION on the launching intent starts one load per intent, forced or only when data is
 * stale, tracked by isActionComplete across recreation. Row taps open a category list or a detail
 * pager built from the tapped row's section, and speech events highlight the row being read.
 */
package com.tellerel.wolterskluwer_lib.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.constants.AppProperties;
import com.tellerel.wolterskluwer_lib.helpers.TrackerHelper;
import com.tellerel.wolterskluwer_lib.modelclass.DetailModel;
import com.tellerel.wolterskluwer_lib.modelclass.HomeListItem;
import com.tellerel.wolterskluwer_lib.modelclass.Topic;
import com.tellerel.wolterskluwer_lib.service.LoadHomeListService;
import com.tellerel.wolterskluwer_lib.service.TTSService;
import com.tellerel.wolterskluwer_lib.tts.TTSList;
import com.tellerel.wolterskluwer_lib.ui.BaseActivity;
import com.tellerel.wolterskluwer_lib.ui.PullToRefreshListView;
import com.tellerel.wolterskluwer_lib.ui.SpeakingListActivity;
import com.tellerel.wolterskluwer_lib.ui.adapter.HomeAdapter;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;
import com.tellerel.wolterskluwer_lib.utils.DialogUtils;
import com.tellerel.wolterskluwer_lib.utils.NetworkConnectionUtils;
import com.tellerel.wolterskluwer_lib.utils.SharedOptions;
import com.tellerel.wolterskluwer_lib.utils.Tag;

import java.util.ArrayList;
import java.util.List;

public class Home extends SpeakingListActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = Tag.getTag(Home.class);

    /**
     * Intent action that forces a reload when Home is started with it; refresh(true) also sets it
     * on the service intent.
     */
    public static final String UPDATE_ACTION = "com.tellerel.wolterskluwer_lib.ui.activity.Home.UPDATE_ACTION";
    /**
     * Intent action that reloads only when SharedOptions reports the home data as old.
     */
    public static final String REFRESH_ACTION = "com.tellerel.wolterskluwer_lib.ui.activity.Home.REFRESH_ACTION";
    private static final String ACTION_COMPLETE_KEY = "com.tellerel.wolterskluwer_lib.ui.activity.Home.ACTION_COMPLETE_KEY";

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onStop; the update
     * callbacks check it, so posted work that runs after onStop does nothing.
     */
    private LoadHomeListService loadService;
    /**
     * Created in onCreate on the main thread, so runnables posted by HomeUpdateListener touch
     * views on that thread.
     */
    private Handler handler;

    private ProgressBar mProgress;
    private PullToRefreshListView mListView;
    private HomeAdapter mHomeListAdapter;
    private DataBaseUtils mDBUtil;
    /**
     * Guards unbindService so it is called only after bindService has connected.
     */
    private boolean mBound = false;

    /**
     * True once the current intent's action has been handled; saved with the instance state so a
     * recreated activity does not start the same load again, and cleared by onNewIntent.
     */
    private boolean isActionComplete;

    /**
     * Static and replaced with an empty list on every onResume; showUnavailibleMessage turns its
     * IDs into topic names after a load finishes.
     */
    public static ArrayList<String> topicIDList;

    private ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            mBound = true;
            loadService = ((LoadHomeListService.LoadHomeListBinder) service).getService();
            loadService.setUpdateListener(new HomeUpdateListener());
            // When the service is already loading at bind time, the spinner is shown and whatever
            // rows the database holds so far are displayed.
            if (loadService.isStarted()) {
                showProgress();
                loadFromDatabase();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
            // The listener is detached so the service stops calling into this activity.
            clearLoadService();
        }

    };

    /**
     * Can be called repeatedly; after the first call loadService is null and nothing else happens.
     */
    private void clearLoadService() {
        if (loadService != null) {
            loadService.setUpdateListener(null);
            loadService = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onStart, where startService reads isActionComplete.
        restoreState(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.home);
        initActionBar(R.string.login_title);

        mDBUtil = new DataBaseUtils(getApplicationContext());
        mProgress = (ProgressBar) findViewById(R.id.Progress);
        // Kept hidden until a load starts; its visibility is also the test for whether a load is
        // running.
        mProgress.setVisibility(View.GONE);

        // The speech binder may still be null here; didConnectToTTSService hands the real one to
        // the adapter later.
        mHomeListAdapter = new HomeAdapter(getApplicationContext(), mDBUtil, getTTSServiceBinder());

        mListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mHomeListAdapter);
        // Reset the pull-to-refresh header state
        mListView.onRefreshComplete();

        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulls made while the spinner is visible are ignored, so a second load cannot be
                // started on top of a running one.
                if (mProgress.getVisibility() != View.VISIBLE) {
                    // Stop any ongoing speech
                    if (getTTSServiceBinder() != null) {
                        getTTSServiceBinder().stopSpeech();
                        hideTTSControlPanel();
                        resetSpeechState();
                    }

                    if (!NetworkConnectionUtils.isNetworkAvailable(getApplicationContext())) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(DialogUtils.NO_NETWORK_DIALOG);
                            }
                        });
                        mListView.onRefreshComplete();
                    } else {
                        // The header is reset right away; the spinner shown by the service's
                        // startLoad callback then tracks the load.
                        refresh(true);
                        mListView.onRefreshComplete();
                    }
                }
            }
        });

        mListView.setOnScrollListener(new ListViewScrollListener());

        // Both run on each creation; each checks a stored flag so its one-time work is not
        // repeated.
        checkAndCreateTopics();
        checkFirstTimeLogin();

        TrackerHelper.identifyUser(this);
        setTTSModel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDBUtil != null) {
            mDBUtil.close();
            mDBUtil = null;
        }
    }

    @Override
    protected String getScreenTrackedName() {
        return getResources().getString(R.string.HomeScreenTrackedName);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            isActionComplete = savedInstanceState.getBoolean(ACTION_COMPLETE_KEY,
                    false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ACTION_COMPLETE_KEY, isActionComplete);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Clearing the flag and replacing the intent let the next startService act on the new
        // intent's action.
        isActionComplete = false;
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        startService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinding does not call onServiceDisconnected, so the listener is detached here
        // explicitly.
        unbindService();
        clearLoadService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.edit_menu, menu);
        // The base class adds the speech item here; the home item is removed because this is the
        // home screen, and speech stays disabled while a load runs.
        super.onCreateOptionsMenu(menu);
        menu.removeItem(R.id.home_menu);
        if (mProgress.getVisibility() == View.VISIBLE) {
            mSpeechMenuItem.setEnabled(false);
        }

        return true;
    }

    // Handle menu item selection
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit_menu) {
            editAction();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requeried on every resume so changes made by other screens show up.
        loadFromDatabase();
        topicIDList = new ArrayList<String>();
        if (!NetworkConnectionUtils.isNetworkAvailable(Home.this)) {
            BaseActivity.showToast(Home.this, R.string.no_network);
        }


    }


    @Override
    protected void didConnectToTTSService() {
        super.didConnectToTTSService();
        mHomeListAdapter.setTTSServiceBinder(getTTSServiceBinder());
    }

    @Override
    protected void didDisconnectToTTSService() {
        super.didDisconnectToTTSService();
        mHomeListAdapter.setTTSServiceBinder(null);
    }

    private void startService() {
        Intent intent = new Intent(this, LoadHomeListService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection callback then attaches
        // the update listener.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // UPDATE_ACTION forces a load and REFRESH_ACTION loads only when the data is old; any
        // other action starts nothing.
        if (isHasAction(getIntent(), UPDATE_ACTION)) {
            refresh(true);
        } else if (isHasAction(getIntent(), REFRESH_ACTION)) {
            refresh(false);
        }
    }

    /**
     * True at most once per intent because a match sets isActionComplete. Example: launched with
     * UPDATE_ACTION, the first onStart refreshes; after onStop and onStart again the flag is true
     * and nothing is started.
     */
    private boolean isHasAction(Intent intent, String action) {
        boolean has = !isActionComplete && intent != null && intent.getAction() != null
                && intent.getAction().equals(action);
        if (has) {
            isActionComplete = true;
        }
        return has;
    }

    void showProgress() {
        if (mSpeechMenuItem != null) {
            mSpeechMenuItem.setEnabled(false);
        }
        mProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Inserts the topic hierarchy only when the database has no topics (null or empty list) and
     * the stored flag says it was not inserted before.
     */
    private void checkAndCreateTopics() {
        List<Topic> topics = mDBUtil.getTopics(true);
        boolean isTopicsEmpty = (topics == null || topics
                .size() == 0);
        if (isTopicsEmpty) {
            if (SharedOptions.isHierarchyInserted(this)) return;
            SharedOptions.insertHierarchy(this);
        }
    }

    private void checkFirstTimeLogin() {
        // The flag is read in the background, defaulting to true; onPostExecute then shows the
        // welcome dialog on the main thread and stores false, so it appears only on the first
        // launch.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... unusedParams) {
                return getSharedPreferences(AppProperties.getInstance().getPrefsName(), Activity.MODE_PRIVATE)
                        .getBoolean("isFirstTime", true);
            }

            @Override
            protected void onPostExecute(Boolean firstTime) {
                if (firstTime) {
                    SharedPreferences settings = getSharedPreferences(AppProperties.getInstance().getPrefsName(), Activity.MODE_PRIVATE);
                    DialogUtils.createInformDialog(Home.this, R.string.welcome_to_employment_law_daily, R.string.welcome_dialog_content)
                            .show();
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("isFirstTime", false);
                    editor.commit();
                }
            }
        }.execute();
    }

    private void unbindService() {
        if (mBound) {
            unbindService(connection);
            mBound = false;
        }
    }

    /**
     * With no network only a toast is shown. Otherwise a forced call starts the service with
     * UPDATE_ACTION, and an unforced one starts it with no action, and only when the data is old.
     */
    private void refresh(boolean force) {
        if (NetworkConnectionUtils.isNetworkAvailable(getApplicationContext())) {
            if (force || SharedOptions.isHomeDataOld(this)) {
                Intent intent = new Intent(Home.this,
                        LoadHomeListService.class);
                if (force) {
                    intent.setAction(UPDATE_ACTION);
                }
                startService(intent);
            }
        } else {
            BaseActivity.showToast(Home.this, R.string.no_network);
        }
    }

    private void loadFromDatabase() {
        mHomeListAdapter.changeCursor(mDBUtil.getHomeListCursor());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Old articles are pruned only when the activity is really closing, not on every pause.
        if (isFinishing()) {
            mProgress.setVisibility(android.view.View.INVISIBLE);
            mDBUtil.deleteOldArticle();
        }
    }


    private void editAction() {
        mProgress.setVisibility(android.view.View.INVISIBLE);
        Intent intent = new Intent(this, EditSettings.class);
        startActivity(intent);
    }



    protected Dialog onCreateDialog(int id) {
        return DialogUtils.BuildDialog(this, id);
    }

    public boolean onSearchRequested() {
        Intent i = new Intent();
        i.setClass(this, Search.class);
        startActivity(i);
        return super.onSearchRequested();
    }


    /**
     * Receives the load service's callbacks; each posts to the handler, so UI work runs on the
     * main thread.
     */
    private class HomeUpdateListener implements LoadHomeListService.UpdateListener {

        @Override
        public void update() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loadService != null) {
                        loadFromDatabase();
                    }
                }
            });
        }

        @Override
        public void finish(boolean result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loadService != null) {
                        finishUpdate();
                    }
                }
            });
        }

        /**
         * The list is reloaded before the speech model is rebuilt, so speech follows the fresh
         * rows; then the spinner is hidden and speech re-enabled.
         */
        private void finishUpdate() {
            loadFromDatabase();
            mListView.onRefreshComplete();
            setTTSModel();
            mProgress.setVisibility(View.GONE);
            mSpeechMenuItem.setEnabled(true);
            showUnavailibleMessage();
        }

        /**
         * Looks up a name for each ID in topicIDList, or adds null once the activity is finishing,
         * and stores the list's string form under "topicname", e.g. "[Tax, Payroll]" for two IDs.
         * The dialog is shown only if at least one entry was collected and the activity is not
         * finishing.
         */
        private void showUnavailibleMessage() {
            String topicname;
            List<String> unavailableTopics = new ArrayList<String>();
            if (topicIDList != null) {
                for (int i = 0; i < topicIDList.size(); i++) {
                    topicname = null;
                    if (!isFinishing()) {
                        topicname = mDBUtil.getTopicName(topicIDList.get(i));
                    }
                    unavailableTopics.add(topicname);
                }
                SharedPreferences session = getSharedPreferences(AppProperties.getInstance().getPrefsName(),
                        Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = session.edit();
                if (unavailableTopics.size() > 0) {
                    editor.putString("topicname", unavailableTopics.toString());
                }

                editor.commit();
            }
            if (!isFinishing() && unavailableTopics.size() > 0) {
                showDialog(DialogUtils.HOME_TOPICS_DIALOG);
            }
        }

        @Override
        public void startLoad() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showProgress();
                }
            });
        }


    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // Position 0 is the pull-to-refresh header, so tap position 3 is adapter row 2.
        int position = pos - 1;
        HomeListItem story = mHomeListAdapter.getHomeListItem(position);
        // A row with "more" text opens that topic's full list; a row with a title opens the detail
        // pager; other rows do nothing.
        if (!TextUtils.isEmpty(story.more)) {
            Intent intent = new Intent(this, CategoryList.class);
            intent.putExtra("topicID", story.topicID);
            intent.putExtra("topic",
                    String.valueOf(mDBUtil.getTopicName(String
                            .valueOf(story.topicID))));
            intent.putExtra("isFromHP", true);
            prepareForOpenFullList(intent);
            startActivity(intent);
        } else if (!TextUtils.isEmpty(story.storyTitle)) {
            ArrayList<DetailModel> source = new ArrayList<DetailModel>();
            int max = SharedOptions.getNumArticles(this);
            // The pager holds at most the configured number of articles, even when the section
            // reports more.
            int storyCount = Math.min(story.count, max);
            // Pages are taken from the first story after the section header onward.
            int startIndex = getNearestHeaderPosition(position);
            for (int i = startIndex; i < startIndex + storyCount; i++) {
                HomeListItem storyDetail = mHomeListAdapter.getHomeListItem(i);
                String storyDesc = mDBUtil.loadHomeStoryDescription(
                        storyDetail.storyID, storyDetail.topicID);
                if (storyDetail != null
                        && !TextUtils.isEmpty(storyDetail.storyTitle)) {
                    DetailModel dModel = new DetailModel(storyDetail.topicID,
                            storyDetail.storyID, storyDetail.storyTitle,
                            storyDetail.pubDate, storyDesc);
                    source.add(dModel);
                }
            }

            // Details reads its pages from this static pool; the extras give the start page and a
            // source code of 2.
            Details.mDetailPool = source;
            Intent intent = new Intent(this, Details.class);
            intent.putExtra("com.tellerel.wolterskluwer_lib.ui.activity.Details.INDEX_EXTRA", getSelectedPosition(position));
            intent.putExtra("com.tellerel.wolterskluwer_lib.ui.activity.Details.SOURCE_EXTRA", 2);
            startActivity(intent);
        }
    }

    /**
     * Walks back to the nearest row with a topic name and returns the index after it. Example:
     * header at 4, tap on row 7 gives 5. Without a header the position itself is returned.
     */
    private int getNearestHeaderPosition(int position) {
        int selectedPosition = position;
        for (int i = position; i >= 0; i--) {
            HomeListItem item = mHomeListAdapter.getHomeListItem(i);
            if (!TextUtils.isEmpty(item.topicName)) {
                selectedPosition = i + 1;
                break;
            }
        }
        return selectedPosition;
    }

    /**
     * Counts rows from the position back to its header, minus one for the header, giving the
     * story's zero-based offset in its section. Example: header at 4, row 7 counts rows 7, 6, 5 as
     * 3 and the header makes it 2.
     */
    private int getSelectedPosition(int position) {
        int positionToReturn = 0;

        for (int i = position; i >= 0; i--) {
            HomeListItem item = mHomeListAdapter.getHomeListItem(i);
            if (TextUtils.isEmpty(item.topicName)) {
                positionToReturn++;
            } else {
                positionToReturn--;
                break;
            }
        }

        return positionToReturn;
    }

    protected void setTTSModel() {
        setTTSModel(buildHomeSectionsToSpeech());
    }

    /**
     * Returns null for an empty list. Story rows (a title, no "more" text, no topic name) are
     * added to the current section, a header row closes the section, and "more" rows are skipped.
     * Titles and unique IDs are added together, so both lists keep the same shape.
     */
    private TTSList.TTSListModel buildHomeSectionsToSpeech() {
        Cursor cursor = mDBUtil.getHomeListCursor();
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        ArrayList<ArrayList<String>> sectionsToSpeech = new ArrayList<ArrayList<String>>();
        ArrayList<String> section = new ArrayList<String>();
        ArrayList<ArrayList<String>> storyIDsBySections = new ArrayList<ArrayList<String>>();
        ArrayList<String> storyIDs = new ArrayList<String>();

        while (cursor.moveToNext() && !cursor.isAfterLast()) {
            HomeListItem homeListItem = mDBUtil.getHomeList(cursor);
            if (!isHomeListItemIsStory(homeListItem)) {
                if (!TextUtils.isEmpty(homeListItem.topicName)) {
                    // Empty sections are not added, so two headers in a row yield one section, not
                    // an empty one.
                    if (section.size() > 0) {
                        sectionsToSpeech.add(section);
                        section = new ArrayList<String>();
                    }
                    if (storyIDs.size() > 0) {
                        storyIDsBySections.add(storyIDs);
                        storyIDs = new ArrayList<String>();
                    }
                }
                continue;
            }

            section.add(homeListItem.storyTitle);
            storyIDs.add(homeListItem.getUniqID());
        }
        if (section.size() > 0) {
            sectionsToSpeech.add(section);
        }
        if (storyIDs.size() > 0) {
            storyIDsBySections.add(storyIDs);
        }

        cursor.close();
        TTSList.TTSListModel model = new TTSList.TTSListModel();
        model.setModelID("Home");
        model.setSectionsToSpeech(sectionsToSpeech);
        model.setItemIDs(storyIDsBySections);
        return model;

    }

    /**
     * True only for plain story rows, not headers or "more" rows.
     */
    private boolean isHomeListItemIsStory(HomeListItem homeListItem) {
        return !TextUtils.isEmpty(homeListItem.storyTitle) && TextUtils.isEmpty(homeListItem.more) && TextUtils.isEmpty(homeListItem.topicName);
    }

    public void onEvent(TTSService.TTSServiceFinishSpeakingAnotherYetListItemEvent event) {
        // The event may arrive off the main thread; runOnUiThread moves the view change there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetAllChildHighlighting();
            }
        });
    }

    public void onEvent(final TTSService.TTSServiceStartSpeakingAnotherYetListItemEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each earlier section takes its stories plus a header and a "More" row. Example:
                // section 1, item 2, after a first section of 3 stories, gives (3 + 2) + 2 + 2 = 9.
                int position = event.getListItemIndex() + 2;
                for (int i = 0; i < event.getSectionIndex(); i++) {
                    position += mTTSListModel.getSectionsToSpeech().get(i).size() + 2;
                }
                highlightReadingListItem(position);
            }
        });
    }

    /**
     * The row is highlighted only if it is already a visible child; otherwise only the scroll
     * happens.
     */
    private void highlightReadingListItem(int position) {
        mListView.smoothScrollToPositionFromTop(position, 0);
        Log.d(TAG, "Scroll to " + String.valueOf(position));
        View itemView = getViewChildAtPosition(position);
        if (itemView != null) {
            itemView.setBackgroundColor(Color.YELLOW);
        }
    }

    /**
     * Only rows whose holder has a story view are reset to white, leaving header rows as they are.
     */
    private void resetAllChildHighlighting() {
        for (int idx = 0; idx < mListView.getChildCount(); idx++) {
            View view = mListView.getChildAt(idx);
            if (view == null) continue;

            HomeAdapter.ViewHolder viewHolder = (HomeAdapter.ViewHolder) view.getTag();
            if (viewHolder == null || viewHolder.storyView == null) continue;

            view.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Turns a list position into a child index. Example: first visible 3 with one header view
     * gives 2, so position 9 maps to child 9 - 1 - 2 = 6. Returns null when that child is off
     * screen.
     */
    private View getViewChildAtPosition(int wantedPosition) {
        int firstPositionOnScreen = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();
        int wantedChild = wantedPosition - 1 - firstPositionOnScreen;
        View view = null;
        if (wantedChild < 0 || wantedChild >= mListView.getChildCount()) {
            Log.w(TAG,
                    "Unable to get view for desired position, because it's not being displayed on screen.");
        } else {
            view = mListView.getChildAt(wantedChild);
        }

        return view;
    }

    private class ListViewScrollListener implements AbsListView.OnScrollListener {

        private int mLastFirstVisibleItem;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // A larger first visible item counts as scrolling up and a smaller one as down; an
            // equal value calls neither.
            boolean scrollUp = mLastFirstVisibleItem < firstVisibleItem;
            boolean scrollDown = mLastFirstVisibleItem > firstVisibleItem;
            if (scrollUp) {
                onScrollUp();
            }

            if (scrollDown) {
                onScrollDown();
            }

            mLastFirstVisibleItem = firstVisibleItem;
        }
    }
}
