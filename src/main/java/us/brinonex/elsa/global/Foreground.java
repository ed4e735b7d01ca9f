/*
 * Counts started activities through the application's lifecycle callbacks and flips a single
 * foreground flag, notifying every registered Listener on each flip. init registers one shared
 * instance with the Application; get(Context) creates it lazily when the context's application
 * context is an Application, and get() without arguments throws until one of those has run. Only
 * onActivityStarted and onActivityStopped do work; the other callbacks are empty.
 */
package us.brinonex.elsa.global;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when the app as a whole comes to the foreground (its first activity starts) and
 * goes to the background (its last started activity stops, not for a configuration change).
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static Foreground instance;

    /**
     * CopyOnWriteArrayList lets a listener add or remove listeners while being notified; the loop
     * keeps going over the list as it was when it began.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private int startedActivities = 0;
    private boolean foreground = false;

    public static Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground get(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            if (appContext instanceof Application) {
                return init((Application) appContext);
            }
            throw new IllegalStateException("Foreground is not initialised and cannot be initialised from a non-Application context");
        }
        return instance;
    }

    public static Foreground get() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised - call Foreground.init(Application) first");
        }
        return instance;
    }

    /**
     * Adding the same listener twice keeps one entry, so it is notified once per change.
     */
    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        // Only the first start after being in the background notifies; starting a second activity
        // while one is running raises the count to 2 and sends nothing.
        if (!foreground) {
            foreground = true;
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below zero when a stop arrives without a matching
        // start.
        if (startedActivities > 0) {
            startedActivities--;
        }
        // During a rotation the count can reach 0 with isChangingConfigurations true, so no
        // background event is sent; the recreated activity's start then raises the count to 1
        // while foreground is still true, so no foreground event is sent either.
        if (startedActivities == 0 && foreground && !activity.isChangingConfigurations()) {
            foreground = false;
            for (Listener listener : listeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
