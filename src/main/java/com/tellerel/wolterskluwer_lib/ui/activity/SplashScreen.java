/*
 * Startup screen that checks the stored login and opens the next screen. onCreate reads the saved
 * user name and password and starts VerifyAuthentication. That task gets a login response code
 * from ServerUtils when a network is available; offline it waits three seconds and uses 26.
 * onPostExecute uses the code to open Home or Login, clearing the credentials for some codes, or
 * to start ApiCall. ApiCall reloads the hierarchy when no topics are stored or the API version
 * changed, then opens Home with the refresh action.
 */
package com.tellerel.wolterskluwer_lib.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.constants.AppProperties;
import com.tellerel.wolterskluwer_lib.helpers.TrackerHelper;
import com.tellerel.wolterskluwer_lib.modelclass.Topic;
import com.tellerel.wolterskluwer_lib.ui.BaseActivity;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;
import com.tellerel.wolterskluwer_lib.utils.Hierarchy;
import com.tellerel.wolterskluwer_lib.utils.NetworkConnectionUtils;
import com.tellerel.wolterskluwer_lib.utils.ServerUtils;
import com.tellerel.wolterskluwer_lib.utils.SharedOptions;

import java.util.List;

public abstract class SplashScreen extends BaseActivity {
   
    private ApiCall mApiCall;
    private ProgressBar mProgressBar;

    /**
     * Called first in onCreate, before super.onCreate and setContentView, so no views exist yet.
     */
    protected abstract void baseInit();

    /**
     * Saved credentials, empty strings when none are stored. onPostExecute reads them again for
     * tracking and routing.
     */
    String uName, pWord;

    @Override
    public void onStart() {
        super.onStart();

        TrackerHelper.trackSplashScreenVisited(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        baseInit();
        // Window features must be requested before any content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        initScreenDensity(this);
        setContentView(R.layout.splashscreen);

         mProgressBar = (ProgressBar) findViewById(R.id.progressbar);

        SharedPreferences session = getSharedPreferences(AppProperties.getInstance().getPrefsName(), MODE_PRIVATE);
        uName = session.getString("userName", "");
        pWord = session.getString("passWord", "");

        if (!TextUtils.isEmpty(uName)) {
            String applicationLaunch = getString(R.string.ApplicationLaunch);
        }

        if (uName.length() == 0 || pWord.length() == 0) {
        } else {
            TrackerHelper.trackLoginStarted(this, TrackerHelper.LoginType.AUTOMATIC_LOGIN);
        }
        
        // Runs even with empty credentials; when online, the server is then asked with empty
        // strings.
        new VerifyAuthentication().execute(uName, pWord);
    }

    public String getapiVersion() {
        String apiVersion;
        SharedPreferences session = getSharedPreferences(AppProperties.getInstance().getPrefsName(), MODE_PRIVATE);
        // Null when no version has been stored. ApiCall then skips the reload as long as topics
        // exist.
        apiVersion = session.getString("apiVersion", null);
        return apiVersion;

    }

    /**
     * Clears only the credentials, so the next launch goes to Login. commit writes them
     * synchronously.
     */
    private void removeSession() {
        SharedPreferences session = getSharedPreferences(AppProperties.getInstance().getPrefsName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = session.edit();
        editor.remove("userName");
        editor.remove("passWord");
        editor.commit();
    }

    public String getCurrentAPI() {

        Hierarchy mHierarchy = new Hierarchy(getApplicationContext());
        String hierString = mHierarchy.fetchApi();
        return hierString;

    }

    private class VerifyAuthentication extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {

            mProgressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected Integer doInBackground(String... params) {
            Integer eventType;
            if (!NetworkConnectionUtils.isNetworkAvailable(SplashScreen.this)) {

                try {
                    // Keeps the splash on screen for three seconds before the offline result.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // offline
                eventType = 26;
            } else {
                eventType = ServerUtils.getLoginResponseCode(params[0], params[1]);
            }

            return eventType;
        }

        @Override
        protected void onPostExecute(Integer eventType) {
            // Login tracking matches the automatic-login start in onCreate, so it also needs both
            // fields set.
            if (uName.length() != 0 && pWord.length() != 0) {
                TrackerHelper.trackLoginFinished(SplashScreen.this, TrackerHelper.LoginType.AUTOMATIC_LOGIN, eventType, uName);
            }
            switch (eventType) {
                case 1:
                // For code 1 and the offline code 26, a stored user name alone opens Home with
                // hasNet false; the password is not checked. Without a user name, Login opens.
                case 26:

                    if (!TextUtils.isEmpty(uName)) {
                        Intent intent = new Intent(SplashScreen.this, Home.class);
                        intent.putExtra("hasNet", false);
                        startActivity(intent);
                        finish();
                    } else {
                        startActivity(new Intent(SplashScreen.this, Login.class));
                        finish();
                    }
                    break;

                case 25:

                    // The splash and its progress bar stay until ApiCall finishes and opens Home.
                    mApiCall = new ApiCall();
                    mApiCall.execute();
                    break;

                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 27:
                case 28:
                case 40:
                    // These codes drop the stored credentials before showing Login. Codes not
                    // listed do nothing, leaving the splash open.
                    removeSession();
                    startActivity(new Intent(SplashScreen.this, Login.class));
                    finish();
                    break;
                default:
                    break;
            }
        }

    }

    private class ApiCall extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            boolean fetchData = true;

            String oldAPIVersion = getapiVersion();
            String currenApiVersion = getCurrentAPI();

            DataBaseUtils mStateDb = new DataBaseUtils(SplashScreen.this);
            List<Topic> mCategories = mStateDb.getTopics(true);
            // No topics means reload. With topics, a missing stored version or an unchanged
            // version skips the reload, and any other version reloads. Example: stored "3" and
            // current "4" with topics present gives true.
            if (mCategories == null || mCategories.size() == 0) {
                fetchData = true;
            } else if (oldAPIVersion == null) {
                fetchData = false;
            } else if (oldAPIVersion.equals(currenApiVersion)) {
                fetchData = false;
            }

            // Without a network the reload is skipped and the existing data is kept.
            if (fetchData && NetworkConnectionUtils.isNetworkAvailable(SplashScreen.this)) {
                SharedOptions.insertHierarchy(getApplicationContext());

            }

            mStateDb.close();
            mStateDb = null;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            Intent intent = new Intent(SplashScreen.this, Home.class);
            // Home always opens with this action after ApiCall, whether or not data was reloaded.
            intent.setAction("com.tellerel.wolterskluwer_lib.ui.activity.Home.REFRESH_ACTION");
            startActivity(intent);
            finish();
        }
    }

}
