/*
 * Checks where the launcher sends a user who has no stored account and no network. Host is
 * switched offline before anything starts. The launcher named by the manifest is then built, and
 * the test waits until it finishes. Its first started intent is read from the application's
 * record. Start reuses launch() to drive the same path.
 */
package com.tellerel.IPLD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.tellerel.wolterskluwer_lib.ui.activity.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(IPLDTestRunner.class)
public class StartTest {

    /** The manifest's launcher, as Android starts it. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is read from the resolved launch intent, so the test follows whatever the
        // manifest names as launcher. asSubclass throws ClassCastException if that class is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup();
    }

    @Test
    public void offlineWithNoStoredUserRoutesToLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof IPLDApplication);
        // Set before launch() so the splash is already offline when it picks its route.
        Host.online(false);

        final Activity splash = launch().get();
        assertTrue(splash instanceof SplashScreen);
        Host.await(() -> splash.isFinishing());
        assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
