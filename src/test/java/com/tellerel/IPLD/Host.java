package com.tellerel.IPLD;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.tellerel.wolterskluwer_lib.constants.AppProperties;
import com.tellerel.wolterskluwer_lib.utils.SharedOptions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
 */
public final class Host {

    private static Application app;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;
    private static final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

    private Host() {
    }

    private static Application app() {
        Application current = RuntimeEnvironment.getApplication();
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
        return serviceClass.cast(controller(serviceClass.getName()).get());
    }

    private static ServiceController<? extends Service> controller(String className) {
        Application app = app();
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
            ComponentName name = new ComponentName(app, className);
            Intent intent = new Intent().setComponent(name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, controller.get().onBind(intent));
        }
        return controller;
    }

    /** Delivers the startService intents that the app sent, to its services, as Android would. */
    public static void deliverStarts() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (!bindIntents.remove(intent)) {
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
            bindIntents.add(intent);
            return super.bindService(intent, connection, flags);
        }
    }

    /** Runs the main looper, delivering service starts, until the condition holds (at most 20 s). */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                deliverStarts();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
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
        app.getSharedPreferences(AppProperties.getInstance().getPrefsName(), 0).edit()
                .putString("userName", "reader").putString("passWord", "secret").commit();
        SharedOptions.insertHierarchy(app);
    }
}
