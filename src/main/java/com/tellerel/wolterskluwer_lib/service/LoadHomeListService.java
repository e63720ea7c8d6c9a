/*
 * Background service that rebuilds the stored home list. Each load clears the home list table and,
 * when the network is up, fetches stories for every enabled topic. It writes those stories and the
 * topic IDs to the database and then stops itself. A static isStarted flag, guarded by the class
 * lock, lets only one load run at a time. An update action that arrives during a load sets
 * restart, and the load runs again once it ends. Progress goes to an UpdateListener that a bound
 * client sets through the binder, with a no-op listener by default.
 */
package com.tellerel.wolterskluwer_lib.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.tellerel.wolterskluwer_lib.modelclass.StoryModel;
import com.tellerel.wolterskluwer_lib.modelclass.Topic;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;
import com.tellerel.wolterskluwer_lib.utils.NetworkConnectionUtils;
import com.tellerel.wolterskluwer_lib.utils.ServerUtils;
import com.tellerel.wolterskluwer_lib.utils.SharedOptions;
import com.tellerel.wolterskluwer_lib.utils.Tag;

import java.util.ArrayList;
import java.util.List;

public class LoadHomeListService extends Service {
    private static final String TAG = Tag.getTag(LoadHomeListService.class);
    private LoadHomeListBinder binder = new LoadHomeListBinder();
    private DataBaseUtils dbUtil;
    /**
     * Set by an update action during a running load. While it is set, downloadData skips the
     * server fetch, and at the end of a pass it triggers one more pass.
     */
    private boolean restart;
    /**
     * Static, shared by every start: true from the first accepted start until a pass ends with no
     * pending restart.
     */
    private static boolean isStarted = false;

    /**
     * Default listener, so progress calls never need a null check.
     */
    private static final UpdateListener EMPTY_LISTENER = new UpdateListener() {
        public void update() {
        }

        public void finish(boolean alreadyUpdated) {
        }

        public void startLoad() {
        }
    };
    private UpdateListener updateListener = EMPTY_LISTENER;


    public void onCreate() {
        super.onCreate();
        dbUtil=new DataBaseUtils(this);
        Log.d(TAG, " SERVICE ON CREATE");
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, " SERVICE ON START: " + isStarted);
        boolean shouldLoad = true;

        // Checking and setting isStarted under one lock keeps two near-simultaneous starts from
        // both launching a load.
        synchronized (LoadHomeListService.class) {
            if (intent.getAction() != null
                    && intent.getAction().equals("com.tellerel.wolterskluwer_lib.ui.activity.Home.UPDATE_ACTION")) {
                Log.d(TAG, "SERVICE RESTART: " + isStarted);
                restart = true;
            }

            // A start during a running load launches nothing new and only calls startLoad on the
            // current listener.
            if (isStarted) {
                shouldLoad = false;
            }
            if (!isStarted) {
                isStarted=true;
                // A fresh load clears any stale update request, because this pass fetches anyway.
                restart = false;
            }
        }

        if (shouldLoad) {
            load();
        } else {
            updateListener.startLoad();
        }
        // Not sticky: if the process is killed, the system does not recreate the service until it
        // is started again.
        return Service.START_NOT_STICKY;
    }

    /**
     * Loads HomeList items from the server.
     */
    private void downloadData() {
        // Listeners get startLoad and update right after the home list table is emptied, before
        // any fetch.
        dbUtil.deleteHomeList();
        SharedOptions.setHomeDataOldTime(this, true);
        updateListener.startLoad();
        updateListener.update();

        final List<Topic> enabledTopics = dbUtil.getTopics(true);
        // Stays true when nothing is fetched (restart pending or no network), and finish then
        // reports the data as already stored.
        boolean isAlreadyUpdated = true;
        List<StoryModel> loaded = new ArrayList<StoryModel>();
        ArrayList<String> topicIDList = new ArrayList<String>();
        for (Topic topic : enabledTopics) {
            topicIDList.add(topic.topicID);
        }
        // Loads data from the server
        if (!restart && dbUtil != null && NetworkConnectionUtils.isNetworkAvailable(getApplication())) {
            isAlreadyUpdated = false;
            loaded = ServerUtils.getStoriesForCategories(topicIDList,
                    SharedOptions.getNumArticles(getApplicationContext()));
        }
        insertData(loaded);
        dbUtil.insertHomeList(topicIDList);
        updateListener.finish(isAlreadyUpdated);
        // The fresh-data time is recorded only after a real server fetch.
        if (!isAlreadyUpdated) {
            SharedOptions.setHomeDataOldTime(this);
        }

        // A mid-load restart reruns the whole method on the same thread, and isStarted stays true
        // until a pass ends with no restart pending.
        if (restart) {
            restart = false;
            downloadData();
        } else {
            synchronized (LoadHomeListService.class) {
                isStarted = false;
            }
            stopSelf();
        }
    }

    public void insertData(final List<StoryModel> listItems) {
        if (dbUtil != null) {
            dbUtil.insertArticles(listItems);
        }
    }

    /**
     * Sets {@link UpdateListener} for this object.
     */
    public void setUpdateListener(UpdateListener updateListener) {
        // Passing null restores the no-op listener, which is how a client detaches.
        if (updateListener == null) {
            this.updateListener = EMPTY_LISTENER;
        } else {
            this.updateListener = updateListener;
        }
    }

    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, " SERVICE ON DESTROY");
    }

    private void load() {
        // The download and database work run on a new thread, because onStartCommand runs on the
        // main thread.
        new Thread(new Runnable() {
            public void run() {
                downloadData();
            }
        }).start();
    }

    /**
     * Gives a bound client the service instance so it can set its listener or check isStarted.
     */
    public class LoadHomeListBinder extends Binder {
        /**
         * Returns bounded {@link LoadHomeListService}.
         *
         * @return bounded {@link LoadHomeListService}.
         */
        public LoadHomeListService getService() {
            return LoadHomeListService.this;
        }
    }

    /**
     * Notifies about data loading.
     */
    public interface UpdateListener {
        /**
         * Notifies when data loading starts.
         */
        void startLoad();

        /**
         * Notifies when new data are in DB.
         *
         */
        void update();

        /**
         * Notifies when data loading finishes.
         *
         * @param alreadyUpdated whether the data is new or is stored in DB.
         */
        void finish(boolean alreadyUpdated);
    }

    /**
     * Checks whether this service currently run.
     *
     * @return {@code true} if service is running, {@code false} otherwise
     */
    public boolean isStarted() {
        // Takes the class lock to read the static flag that the load thread writes.
        synchronized (LoadHomeListService.class) {
            return isStarted;
        }
    }
}
