/*
 * Checks what happens when the user picks an app in the share chooser, with no real chooser
 * running. A test starts the launcher and calls ShareLinkGenerator.share(). pickInChooser then
 * takes the chooser intent that share() started and looks up the callback PendingIntent it
 * registered. It adds the picked component to that intent and hands it straight to
 * ApplicationSelectorReceiver. sharedEvent reads back the share that the receiver logged through
 * Amplitude.
 */
package us.brinonex.elsa.screens.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.amplitude.api.Amplitude;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class ApplicationSelectorReceiverTest {
    @Rule public StubServerRule server = new StubServerRule();

    /** Installs an app the chooser can offer, labelled as given. */
    public static ComponentName installApp(String packageName, String label) {
        // Only the package and its label are registered with the shadow package manager; the
        // returned ShareActivity class is never declared.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return new ComponentName(packageName, packageName + ".ShareActivity");
    }

    /**
     * What Android does when the user picks an app in the chooser the activity started: the callback
     * PendingIntent (ShareLinkGenerator's) is filled in with the chosen component and delivered.
     */
    public static Intent pickInChooser(Activity activity, ComponentName chosen) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no chooser started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Context app = RuntimeEnvironment.getApplication();
        // FLAG_NO_CREATE returns only an existing PendingIntent whose request code (0) and intent
        // (the receiver as target) match the one the share code made, and null when there is none.
        PendingIntent callback = PendingIntent.getBroadcast(app, 0, new Intent(app, ApplicationSelectorReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull("the chooser has no callback", callback);
        // The saved intent is copied so that adding the chosen component does not change the one
        // the PendingIntent holds.
        Intent delivered = new Intent(shadowOf(callback).getSavedIntent());
        delivered.putExtra(Intent.EXTRA_CHOSEN_COMPONENT, chosen);
        // The receiver runs synchronously with the application context, so its event is logged
        // before sharedEvent reads it.
        new ApplicationSelectorReceiver().onReceive(app, delivered);
        // The chooser wraps the actual SEND intent under EXTRA_INTENT, and that inner intent is
        // what callers check for the shared text.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The last share recorded (the one with a channel), or null. */
    public static Map<String, Object> sharedEvent() throws Exception {
        List<JSONObject> events = Amplitude.getInstance().getLoggedEvents();
        // The log is walked from its end, so the newest event with a channel wins over earlier
        // ones.
        for (int i = events.size() - 1; i >= 0; i--) {
            JSONObject event = events.get(i);
            JSONObject props = event.getJSONObject("event_properties");
            // Events without a channel property are skipped, so other logged events cannot be
            // mistaken for the share.
            if (props.has("channel")) {
                Map<String, Object> map = new HashMap<>();
                for (java.util.Iterator<String> it = props.keys(); it.hasNext(); ) {
                    String key = it.next();
                    map.put(key, props.get(key));
                }
                return map;
            }
        }
        return null;
    }

    private static Activity startedApp() {
        return Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    @Test
    public void choosingAnAppRecordsTheShareWithItsChannelAndLink() throws Exception {
        Activity activity = startedApp();
        Map<String, String> params = new HashMap<>();
        params.put("module_id", "stub_sounds");
        new ShareLinkGenerator(activity, "lesson_share", "Listen to me", "My lesson", params).share();

        // The picked app is labelled "Google Drive", and the recorded channel is expected as
        // "google_drive".
        Intent send = pickInChooser(activity, installApp("com.example.drive", "Google Drive"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listen to me elsaspeak://open?"));

        Map<String, Object> event = sharedEvent();
        assertNotNull("no share recorded", event);
        assertEquals("google_drive", event.get("channel"));
        assertEquals("lesson_share", event.get("feature"));
        // The module_id parameter given to the generator is expected back both as the "Module Id"
        // property and inside the link.
        assertEquals("stub_sounds", event.get("Module Id"));
        assertTrue(((String) event.get("Link")).contains("module_id=stub_sounds"));
    }

    @Test
    public void anAppThatIsNotInstalledRecordsNothing() throws Exception {
        Activity activity = startedApp();
        new ShareLinkGenerator(activity, "lesson_share", "Listen to me", "My lesson", null).share();
        // The count is taken after share(), so only events logged by the pick itself are compared.
        int before = Amplitude.getInstance().getLoggedEvents().size();
        // This package was never installed, so the receiver must log nothing and the count stays
        // the same.
        pickInChooser(activity, new ComponentName("com.example.gone", "com.example.gone.Main"));
        assertEquals(before, Amplitude.getInstance().getLoggedEvents().size());
    }
}
