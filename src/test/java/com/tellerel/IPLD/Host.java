/*
 * Keeps one created ServiceController for each service class, per Robolectric application, and
 * registers each one's binder so that the app's bindService connects to it; app() drops them when
 * the application changes between tests. Tests call await to drive the main looper. Each round
 * passes the queued startService intents to those controllers through deliverStarts, skipping
 * intents that the Binds shadow recorded as bindService calls. The remaining helpers store the
 * login and topics, open Home after binding its services, and read what screens started or showed.
 */
package com.tellerel.IPLD;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Window;

import com.tellerel.wolterskluwer_lib.constants.AppProperties;
import com.tellerel.wolterskluwer_lib.service.LoadHomeListService;
import com.tellerel.wolterskluwer_lib.service.TTSService;
import com.tellerel.wolterskluwer_lib.ui.activity.Home;
import com.tellerel.wolterskluwer_lib.utils.SharedOptions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Does in a Robolectric run what Android itself does for the app: one instance of each service,
 * bound and started as the app asks; waiting for the app's background work; and the state that a
 * successful login leaves (the login itself is refused by the auth stand-in, as it must be).
 * Also the screen steps that several test classes share.
 */
public final class Host {

    /**
     * The application that the services map belongs to, compared by identity in app() to tell when
     * a new test has begun.
     */
    private static Application app;
    /**
     * One controller per service class name, made on first use, so every bind and start reaches
     * the same instance.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Rising start id passed to onStartCommand; it is never reset, so ids stay distinct across
     * tests.
     */
    private static int startId;
    /**
     * Held by identity rather than equals, so a start intent equal to a recorded bind intent is
     * still delivered.
     */
    private static final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    /**
     * The network saved by online(false) for online(true) to put back; null until the first
     * online(false).
     */
    private static NetworkInfo network;

    private Host() {
    }

    private static Application app() {
        Application current = RuntimeEnvironment.getApplication();
        // A different application means a new test, so the old controllers are dropped and rebuilt
        // on demand.
        if (current != app) {
            app = current;
            services.clear();
            // as on Android, where onServiceDisconnected comes only when the service dies, not on unbind
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        }
        return app;
    }

    /** Creates the service and hands its binder to Robolectric, so that the app's bindService gets it. */
    public static <S extends Service> S bind(Class<S> serviceClass) {
        // Returns the same instance on every call within a test, creating it on the first call.
        return serviceClass.cast(controller(serviceClass.getName()).get());
    }

    private static ServiceController<? extends Service> controller(String className) {
        Application app = app();
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                // create() runs onCreate, so the service is ready before anything binds to it or
                // starts it.
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
            ComponentName name = new ComponentName(app, className);
            Intent intent = new Intent().setComponent(name);
            // onBind is called once, here, and its binder is what the app's later bindService
            // receives.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, controller.get().onBind(intent));
        }
        return controller;
    }

    /** Delivers the startService intents that the app sent, to its services, as Android would. */
    public static void deliverStarts() {
        Intent intent;
        // Loops until the queue is empty, so starts that a service sends while handling an earlier
        // start are delivered in the same call.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // remove both checks and consumes the mark, so each bind intent is skipped exactly
            // once.
            if (!bindIntents.remove(intent)) {
                // Runs onStartCommand with no flags and a fresh start id; the controller is
                // created here if nothing bound the service first.
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** Robolectric lists a bindService among the started services; Android starts nothing for it.
     *  Every test class has this shadow (robolectric.properties), so binds are left out of deliverStarts. */
    @Implements(className = "android.app.ContextImpl")
    public static class Binds extends ShadowContextImpl {
        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // Recorded before super lists it among the started services, so deliverStarts can
            // recognise it.
            bindIntents.add(intent);
            return super.bindService(intent, connection, flags);
        }
    }

    /** Runs the main looper, delivering service starts, until the condition holds (at most 20 s). */
    public static void await(Callable<Boolean> condition) {
        // The deadline is checked only after the condition fails, so a condition that holds on the
        // first round returns even past it.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                // Posted main-thread work runs first, then deliverStarts hands over the starts it
                // queued, and only then is the condition read.
                shadowOf(Looper.getMainLooper()).idle();
                deliverStarts();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                // Pauses between rounds rather than spinning, giving work on other threads time to
                // finish and post back.
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The state a successful login leaves: the stored user and the topics from the content stand-in. */
    public static void loggedIn() {
        Application app = app();
        // Writes the user name and password a successful login keeps, then has SharedOptions fill
        // the topic hierarchy.
        app.getSharedPreferences(AppProperties.getInstance().getPrefsName(), 0).edit()
                .putString("userName", "reader").putString("passWord", "secret").commit();
        SharedOptions.insertHierarchy(app);
    }

    /** Home opened with the action (as Login, SplashScreen and EditSettings open it), the services it binds bound first. */
    public static ActivityController<Home> home(String action) {
        // Bound before setup, so Home's bindService during creation finds Host's instances
        // registered.
        bind(LoadHomeListService.class);
        bind(TTSService.class);
        // setup takes Home through creation to resume, so onCreate sees the action.
        return Robolectric.buildActivity(Home.class, new Intent(app(), Home.class).setAction(action)).setup();
    }

    /** The intent of the next activity the screen started, checked to be for cls. */
    public static Intent started(Activity from, Class<?> cls) {
        // getNextStartedActivity removes the intent, so successive calls check the started screens
        // in order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The next activity the screen started, checked to be a cls, built and set up. */
    public static <A extends Activity> A next(Activity from, Class<A> cls) {
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }

    /** Delivers the choice of an options menu item to an ActionBarSherlock screen, as ABS does. */
    public static void menu(Activity screen, int itemId) {
        // The item is a RoboMenuItem carrying only the id, delivered as an options-panel choice.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(itemId));
    }

    /** The latest alert dialog's text, as "title: message". */
    public static String alert() {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // A missing title or message shows up as "null" in the joined text.
        return dialog.getTitle() + ": " + dialog.getMessage();
    }

    /** Takes the device off its network (kept), or with true puts the kept network back. */
    public static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) {
            // Saves the network only when going offline. An online(true) with no earlier
            // online(false) sets null, which leaves the device offline.
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }
}
