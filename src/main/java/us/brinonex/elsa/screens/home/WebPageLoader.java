package us.brinonex.elsa.screens.home;

import android.app.Activity;
import android.content.Intent;

import us.brinonex.elsa.utils.StringUtils;

/**
 * Opens a web address in the app's own web view screen; an empty address opens nothing.
 */
public class WebPageLoader {

    public static void callWebViewLoadUrl(Activity activity, String url) {
        if (activity == null || StringUtils.isNullOrEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, ActivityWebView.class);
        intent.putExtra("url.address.key", url);
        activity.startActivity(intent);
    }
}
