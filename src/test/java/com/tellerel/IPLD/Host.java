package com.tellerel.IPLD;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.tellerel.wolterskluwer_lib.constants.AppProperties;
import com.tellerel.wolterskluwer_lib.utils.SharedOptions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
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

    private Host() {
    }

    private static Application app() {
        Application current = RuntimeEnvironment.getApplication();
        if (current != app) {
            app = current;
            services.clear();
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
            IBinder binder = controller.get().onBind(new Intent().setComponent(name));
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            // the default above serves one service only; each bindService(new Intent(ctx, S.class)) gets its own
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
        }
        return controller;
    }

    /** Delivers the startService intents that the app sent, to its services, as Android would. */
    public static void deliverStarts() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Robolectric lists each bindService intent among the starts; the app starts TTSService only with an action
            if (intent.getAction() == null && intent.getComponent().getClassName().endsWith(".TTSService")) continue;
            controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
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
