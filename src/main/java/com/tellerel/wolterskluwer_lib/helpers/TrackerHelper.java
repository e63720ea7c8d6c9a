/*
 * Sends app analytics to both Mixpanel and Google Analytics, with most events going to both
 * services. The Mixpanel instance and the two Google Analytics trackers are created on first use
 * and cached in static fields, so every tracking method goes through getGATracker or getMPTracker,
 * and the first call builds the clients from the context's resources. IS_PRODUCTION chooses
 * between the production and development property IDs and token only at that moment. trackGAEvent
 * sends each Google Analytics hit to both an app tracker and a global tracker. identifyUser and
 * the super-property methods attach user and context data to later Mixpanel events, and flush
 * pushes queued hits out of both services.
 */
package com.tellerel.wolterskluwer_lib.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.constants.AppProperties;
import com.tellerel.wolterskluwer_lib.constants.GlobalConstants;
import com.tellerel.wolterskluwer_lib.modelclass.DetailModel;
import com.tellerel.wolterskluwer_lib.utils.Tag;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerHelper {
    private static final String TAG = Tag.getTag(TrackerHelper.class);

    /**
     * Keys for the tracker cache: APP_TRACKER is built from the app property ID and GLOBAL_TRACKER
     * from the global one.
     */
    public enum TrackerName {
        APP_TRACKER, GLOBAL_TRACKER
    }

    /**
     * The label of each constant is sent as the login-type property value in Mixpanel and as the
     * event label in Google Analytics.
     */
    public enum LoginType {
        MANUAL_LOGIN("Manual"),
        AUTOMATIC_LOGIN("Automatic");

        private final String loginType;

        LoginType(String value) {
            loginType = value;
        }

        public String getString() {
            return loginType;
        }
    }

    /**
     * Holds at most one Tracker per TrackerName. It is filled only inside the synchronized
     * getGATracker and never cleared, so the IDs chosen on the first call stay in use for the life
     * of the process.
     */
    private static HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();
    /**
     * Stays null until the first getMPTracker call, which sets it once; after that every caller
     * shares this instance.
     */
    private static MixpanelAPI mMPTracker = null;
    /**
     * Read only when a tracker or the Mixpanel instance is first created, so a change after those
     * first calls would not reach the cached clients.
     */
    private static boolean IS_PRODUCTION = true;
    //true for production | false for development

    public static synchronized Tracker getGATracker(ContextWrapper context, TrackerName trackerId) {
        // The method is synchronized, so two threads asking for the same missing key cannot build
        // two trackers and overwrite one in the cache.
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            // Both IDs are resolved on every cache miss, although only the one matching trackerId
            // is used.
            String appTrackingId = context.getResources().getString(R.string.GAAppPropertyID);
            String globalTrackingId;

            if (IS_PRODUCTION) {
                globalTrackingId = context.getResources().getString(R.string.GAProdGlobalPropertyID);
            } else {
                globalTrackingId = context.getResources().getString(R.string.GADevGlobalPropertyID);
            }

            Tracker tracker;
            if (trackerId == TrackerName.APP_TRACKER) {
                tracker = analytics.newTracker(appTrackingId);
            } else {
                tracker = analytics.newTracker(globalTrackingId);
            }
            // Both trackers report the same product name from AppProperties, so hits in the app
            // and global properties can be matched by app.
            tracker.setAppName(AppProperties.getInstance().getProductName());
            mTrackers.put(trackerId, tracker);
        }
        return mTrackers.get(trackerId);
    }

    public static synchronized MixpanelAPI getMPTracker(ContextWrapper context) {
        if (mMPTracker == null) {
            // The token is picked by IS_PRODUCTION at first creation; later calls return the
            // cached instance without reading resources.
            mMPTracker = MixpanelAPI.getInstance(context, IS_PRODUCTION ? context.getResources().getString(R.string.MPProductionToken) : context.getResources().getString(R.string.MPDevelopmentToken));
        }
        return mMPTracker;
    }

    /**
     * Sends the same built hit map to both trackers. Because it goes through getGATracker, it also
     * creates either tracker if it does not exist yet.
     */
    protected static void trackGAEvent(ContextWrapper context, Map<String, String> event) {
        getGATracker(context, TrackerName.APP_TRACKER).send(event);
        getGATracker(context, TrackerName.GLOBAL_TRACKER).send(event);
    }

    /**
     * Mixpanel flush sends its queued events, and dispatchLocalHits asks Google Analytics to send
     * the hits it has stored locally, so both services are drained together.
     */
    public static void flush(ContextWrapper context) {
        getMPTracker(context).flush();
        GoogleAnalytics.getInstance(context).dispatchLocalHits();
    }

    public static void registerApplicationNameSuperProperty(ContextWrapper context) {
        MixpanelAPI tracker = getMPTracker(context);

        try {
            JSONObject props = new JSONObject();
            props.put(context.getResources().getString(R.string.ApplicationNameSuperProperty),
                    AppProperties.getInstance().getProductName());
            // registerSuperPropertiesOnce leaves an existing value in place, so the product name
            // registered first stays on all later events.
            tracker.registerSuperPropertiesOnce(props);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void identifyUser(ContextWrapper context) {
        SharedPreferences settings = context.getSharedPreferences(AppProperties.getInstance().getPrefsName(), Context.MODE_PRIVATE);
        // When no user name is stored, this falls back to the UndefinedUserName resource. The
        // case-insensitive check below also treats a stored name that matches it, ignoring case,
        // as undefined.
        String username = settings.getString("userName", context.getResources().getString(R.string.UndefinedUserName));

        boolean isUserUndefined = username.equalsIgnoreCase(context.getResources().getString(R.string.UndefinedUserName));

        // The user is identified in every case, including with the placeholder name. Only the
        // $name step below is skipped for that name.
        getMPTracker(context).identify(username);

        try {
            JSONObject props = new JSONObject();
            // setOnce keeps the first value written, so this records the earliest login date and
            // later calls leave it unchanged. Mixpanel reads a date property as an ISO timestamp in UTC.
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            props.put(context.getResources().getString(R.string.FirstLoginDateUserProperty),
                    isoFormat.format(Calendar.getInstance().getTime()));
            getMPTracker(context).getPeople().setOnce(props);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // $name is set once and only for a real name, so the placeholder never becomes a profile's
        // display name.
        if (!isUserUndefined) {
            try {
                JSONObject props = new JSONObject();
                props.put("$name", username);
                getMPTracker(context).getPeople().setOnce(props);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // union adds the product name to the list property only if it is not already there, so
        // each app using this code appears once in the user's application list.
        JSONArray props = new JSONArray();
        props.put(AppProperties.getInstance().getProductName());
        getMPTracker(context).getPeople().union(context.getResources().getString(R.string.ApplicationsListUserProperty), props);
    }

    /**
     * Fires the splash event once per app version by comparing the current versionName with the
     * one last stored. For example, with "1.2" stored and "1.3" running, both services get the
     * event and "1.3" is saved, so the next launch on "1.3" sends nothing.
     */
    public static void trackSplashScreenVisited(ContextWrapper context) {
        String LastAppVersionSplashScreenVisiting = "LastAppVersionSplashScreenVisiting";
        String version;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If package info cannot be read, nothing is tracked and the stored version is left
            // unchanged.
            Log.e(TAG, "", e);
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(AppProperties.getInstance().getPrefsName(), Context.MODE_PRIVATE);
        // The empty default makes a first run differ from any non-empty version name, so the event
        // fires then.
        String lastAppVersionSplashVisited = preferences.getString(LastAppVersionSplashScreenVisiting, "");
        if (!version.equals(lastAppVersionSplashVisited)) {
            getMPTracker(context).track(context.getResources().getString(R.string.SplashScreenReachedEvent));

            Map<String, String> event = new HitBuilders.EventBuilder()
                    .setCategory(context.getResources().getString(R.string.GACommonCategory))
                    .setAction(context.getResources().getString(R.string.SplashScreenReachedEvent))
                    .build();
            TrackerHelper.trackGAEvent(context, event);

            // The version is saved only after both events are handed off. apply writes
            // asynchronously, without blocking the caller.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(LastAppVersionSplashScreenVisiting, version);
            editor.apply();
        }
    }

    /**
     * Sent to Mixpanel only, with no Google Analytics hit.
     */
    public static void trackLoginScreenReached(ContextWrapper context) {
        getMPTracker(context).track(context.getResources().getString(R.string.LoginScreenReached));
    }

    /**
     * The user name goes to Mixpanel as a property and to Google Analytics as the event label.
     */
    public static void trackForgotPassword(ContextWrapper context, String userName) {
        try {
            JSONObject props = new JSONObject();
            props.put(context.getResources().getString(R.string.ForgotCredentialsUserNamePropertyName), userName);
            // If building the properties throws, only the Mixpanel event is lost. The Google
            // Analytics hit below sits outside the try block and is still sent.
            getMPTracker(context).track(context.getResources().getString(R.string.ForgotCredentialsEvent), props);
        } catch (JSONException e) {
            Log.e(TAG, String.format("Unable to add properties to JSONObject for %s event", R.string.LoginStartedEvent), e);
        }

        Map<String, String> event = new HitBuilders.EventBuilder()
                .setCategory(context.getResources().getString(R.string.GACommonCategory))
                .setAction(context.getResources().getString(R.string.ForgotCredentialsEvent))
                .setLabel(userName)
                .build();
        TrackerHelper.trackGAEvent(context, event);
    }

    public static void trackLoginStarted(ContextWrapper context, LoginType loginType) {
        try {
            JSONObject props = new JSONObject();
            props.put(context.getResources().getString(R.string.LoginTypeProperty), loginType.getString());
            getMPTracker(context).track(context.getResources().getString(R.string.LoginStartedEvent), props);
        } catch (JSONException e) {
            Log.e(TAG, String.format("Unable to add properties to JSONObject for %s event", R.string.LoginStartedEvent), e);
        }

        Map<String, String> event = new HitBuilders.EventBuilder()
                .setCategory(context.getResources().getString(R.string.GACommonCategory))
                .setAction(context.getResources().getString(R.string.LoginStartedEvent))
                .setLabel(loginType.getString())
                .build();
        TrackerHelper.trackGAEvent(context, event);
    }

    /**
     * The result text depends only on whether loginResult equals AUTH_SUCCESS. For example, a
     * Manual success gives "Login Succeed. Type: Manual", while an Automatic failure for user "u"
     * with code 3 gives "Login Failed. Type: Automatic; UserName: u: Code: 3".
     */
    public static void trackLoginFinished(ContextWrapper context, LoginType loginType, int loginResult, String userName) {
        String loginResultString;
        if (GlobalConstants.AUTH_SUCCESS == loginResult) {
            loginResultString = String.format("Login Succeed. Type: %s", loginType.getString());
        } else {
            loginResultString = String.format("Login Failed. Type: %s; UserName: %s: Code: %d", loginType.getString(), userName, loginResult);
        }

        try {
            JSONObject props = new JSONObject();
            props.put(context.getResources().getString(R.string.LoginResultProperty), loginResultString);
            getMPTracker(context).track(context.getResources().getString(R.string.LoginFinishedEvent), props);
        } catch (JSONException e) {
            Log.e(TAG, String.format("Unable to add properties to JSONObject for %s event", R.string.LoginFinishedEvent), e);
        }

        // The same result text serves as the Mixpanel property and the Google Analytics label, so
        // both services record identical outcomes.
        Map<String, String> event = new HitBuilders.EventBuilder()
                .setCategory(context.getResources().getString(R.string.GACommonCategory))
                .setAction(context.getResources().getString(R.string.LoginFinishedEvent))
                .setLabel(loginResultString)
                .build();
        TrackerHelper.trackGAEvent(context, event);
    }

    /**
     * The screen name is set on both trackers before the empty screen-view hit is sent, because
     * the hit takes the screen name from the tracker. The name also stays on the trackers for
     * later event hits.
     */
    public static void trackScreenView(ContextWrapper context, String screenName) {
        getGATracker(context, TrackerName.APP_TRACKER).setScreenName(screenName);
        getGATracker(context, TrackerName.GLOBAL_TRACKER).setScreenName(screenName);
        TrackerHelper.trackGAEvent(context, new HitBuilders.ScreenViewBuilder().build());

        try {
            JSONObject props = new JSONObject();
            props.put(context.getResources().getString(R.string.ScreenNameSuperProperty), screenName);
            // registerSuperProperties overwrites any earlier value, unlike the Once variant used
            // for the app name, so later Mixpanel events carry the most recent screen.
            getMPTracker(context).registerSuperProperties(props);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * storyModel must be non-null, because its Title is read for both the Mixpanel property and
     * the Google Analytics label.
     */
    public static void trackStoryOpens(ContextWrapper context, DetailModel storyModel) {
        try {
            JSONObject props = new JSONObject();
            props.put(context.getResources().getString(R.string.StoryTitleProperty), storyModel.Title);
            getMPTracker(context).track(context.getResources().getString(R.string.StoryOpensEvent), props);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to add properties to JSONObject for Story Opens event", e);
        }

        Map<String, String> event = new HitBuilders.EventBuilder()
                .setCategory(context.getResources().getString(R.string.GACommonCategory))
                .setAction(context.getResources().getString(R.string.StoryOpensEvent))
                .setLabel(storyModel.Title)
                .build();
        TrackerHelper.trackGAEvent(context, event);
    }

    public static void trackCategoryOpens(ContextWrapper context, String categoryTitle) {
        try {
            JSONObject props = new JSONObject();
            props.put(context.getResources().getString(R.string.CategoryTitleProperty), categoryTitle);
            getMPTracker(context).track(context.getResources().getString(R.string.CategoryOpensEvent), props);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to add properties to JSONObject for Category Opens event", e);
        }

        Map<String, String> event = new HitBuilders.EventBuilder()
                .setCategory(context.getResources().getString(R.string.GACommonCategory))
                .setAction(context.getResources().getString(R.string.CategoryOpensEvent))
                .setLabel(categoryTitle)
                .build();
        TrackerHelper.trackGAEvent(context, event);
    }

    /**
     * Uses the same story-title property key as trackStoryOpens but a different event name, so
     * email shares can be grouped by story.
     */
    public static void trackEmailEvent(ContextWrapper context, DetailModel storyModel) {
        try {
            JSONObject props = new JSONObject();
            props.put(context.getResources().getString(R.string.StoryTitleProperty), storyModel.Title);
            getMPTracker(context).track(context.getResources().getString(R.string.EmailEvent), props);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to add properties to JSONObject for Email event", e);
        }

        Map<String, String> event = new HitBuilders.EventBuilder()
                .setCategory(context.getResources().getString(R.string.GACommonCategory))
                .setAction(context.getResources().getString(R.string.EmailEvent))
                .setLabel(storyModel.Title)
                .build();
        TrackerHelper.trackGAEvent(context, event);
    }

    /**
     * Uses the voice category instead of the common one, keeping voice hits apart from navigation
     * and login hits in Google Analytics.
     */
    public static void trackStartVoice(ContextWrapper context) {
        getMPTracker(context).track(context.getResources().getString(R.string.StartVoiceEvent));

        Map<String, String> event = new HitBuilders.EventBuilder()
                .setCategory(context.getResources().getString(R.string.GAVoiceCategory))
                .setAction(context.getResources().getString(R.string.StartVoiceEvent))
                .build();
        TrackerHelper.trackGAEvent(context, event);
    }

    /**
     * Pairs with trackStartVoice under the same voice category, so start and stop counts can be
     * compared.
     */
    public static void trackStopVoice(ContextWrapper context) {
        getMPTracker(context).track(context.getResources().getString(R.string.StopVoiceEvent));

        Map<String, String> event = new HitBuilders.EventBuilder()
                .setCategory(context.getResources().getString(R.string.GAVoiceCategory))
                .setAction(context.getResources().getString(R.string.StopVoiceEvent))
                .build();
        TrackerHelper.trackGAEvent(context, event);
    }
}
