// Stand-in for the Facebook SDK's ShareDialog: no Facebook app is here to share with, so show reports an error to the registered callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import java.util.Map;
import java.util.WeakHashMap;

public final class ShareDialog {

    private static final Map<Activity, FacebookCallback<Sharer.Result>> CALLBACKS = new WeakHashMap<>();

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public ShareDialog(Fragment fragment) {
        this.activity = fragment.getActivity();
    }

    public static void show(Activity activity, ShareContent shareContent) {
        final FacebookCallback<Sharer.Result> callback;
        synchronized (CALLBACKS) {
            callback = CALLBACKS.get(activity);
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() ->
                    callback.onError(new FacebookException("No Facebook app is available to share with")));
        }
    }

    public void show(ShareContent content) {
        show(activity, content);
    }

    /**
     * Ignores callbackManager and keeps one callback per activity, replacing any earlier one; the
     * SDK instead delivers results through the CallbackManager's onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        synchronized (CALLBACKS) {
            CALLBACKS.put(activity, callback);
        }
    }
}
