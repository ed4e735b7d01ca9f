// Stand-in for the Facebook SDK's AccessTokenTracker: told of every change of the current AccessToken while tracking.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {

    private static final List<AccessTokenTracker> TRACKERS = new ArrayList<>();

    /**
     * There is no check that the SDK is initialised here, while the library's constructor throws
     * when it is not.
     */
    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        synchronized (TRACKERS) {
            if (!TRACKERS.contains(this)) {
                TRACKERS.add(this);
            }
        }
    }

    public void stopTracking() {
        synchronized (TRACKERS) {
            TRACKERS.remove(this);
        }
    }

    static void notifyChanged(final AccessToken oldAccessToken, final AccessToken currentAccessToken) {
        final List<AccessTokenTracker> trackers;
        synchronized (TRACKERS) {
            trackers = new ArrayList<>(TRACKERS);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AccessTokenTracker tracker : trackers) {
                synchronized (TRACKERS) {
                    if (!TRACKERS.contains(tracker)) {
                        continue;
                    }
                }
                tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
            }
        });
    }
}
