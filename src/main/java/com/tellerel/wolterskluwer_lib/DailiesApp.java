/*
 * Base application class that, once the framework's own onCreate has run, sets analytics dispatch
 * timing, registers the app name as a tracker super property, and starts Crashlytics reporting
 * through Fabric; subclasses must call super.onCreate() to get this setup.
 */
package com.tellerel.wolterskluwer_lib;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.tellerel.wolterskluwer_lib.helpers.TrackerHelper;

import io.fabric.sdk.android.Fabric;

public class DailiesApp extends Application {

    @Override public void onCreate() {
        super.onCreate();

        // To collect all Google Analytics reports every 30 seconds.
        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(30);
        TrackerHelper.registerApplicationNameSuperProperty(this);

        Fabric.with(this, new Crashlytics());
    }
}
