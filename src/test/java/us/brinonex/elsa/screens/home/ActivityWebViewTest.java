/*
 * Robolectric tests for the in-app web page screen. A local-notification push carrying a web page
 * sends the home screen on to ActivityWebView, which loads that exact URL. The back key steps back
 * through the page history before it closes the screen, and an Intent with no address loads
 * nothing. Each test builds the activity from an Intent and reads the WebView's state through its
 * Robolectric shadow.
 */
package us.brinonex.elsa.screens.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.R;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class ActivityWebViewTest {

    /**
     * Gives the first test the stub server whose url() becomes the pushed page address.
     */
    @Rule public StubServerRule server = new StubServerRule();

    @Test
    public void webPagePushOpensThePageInTheAppsWebView() throws Exception {
        // The page is built on the stub server's address so the loaded URL can be compared
        // exactly.
        String page = stubserver.LocalServer.url() + "user/r/page";
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("is.from.local.notification", true)
                .putExtra("location", "web_page").putExtra("url", page);
        HomeScreenActivity home = SignedInUser.openHome(push);
        // The Intent the home screen started is passed unchanged to the web screen below, so the
        // test covers whatever extras the home screen forwards.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityWebView.class.getName(), next.getComponent().getClassName());

        ActivityWebView web = Robolectric.buildActivity(ActivityWebView.class, next).setup().get();
        WebView view = web.findViewById(R.id.web_view);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughHistoryBeforeClosing() {
        // The screen is built directly here, so it reads its address from this key. The push in
        // the first test used a "url" extra.
        Intent intent = new Intent().putExtra("url.address.key", "http://127.0.0.1/a");
        ActivityWebView web = Robolectric.buildActivity(ActivityWebView.class, intent).setup().get();
        WebView view = web.findViewById(R.id.web_view);
        // Pretending there is history makes the first press return true and keeps the screen open.
        // Once there is no history, the same press finishes it.
        shadowOf(view).setCanGoBack(true);
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(web.isFinishing());
        shadowOf(view).setCanGoBack(false);
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());
    }

    @Test
    public void withoutAnAddressNothingIsLoaded() {
        ActivityWebView web = Robolectric.buildActivity(ActivityWebView.class, new Intent()).setup().get();
        // A null last URL means no load call reached the WebView.
        assertEquals(null, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
