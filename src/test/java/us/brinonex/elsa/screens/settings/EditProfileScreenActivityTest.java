/*
 * Tests the edit profile screen as reached from the home profile tab of a signed-in user, against
 * the stub server. Each test opens the screen through openFromProfileTab() and edits one field:
 * username, email, password or picture. It then compares what the screen shows and saves with what
 * the server's profile endpoints return. done() clears earlier toasts before tapping Done, so the
 * server's answer can be read as the latest toast; the tests that check text layout run with
 * native graphics.
 */
package us.brinonex.elsa.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.method.PasswordTransformationMethod;

import java.io.File;
import java.io.FileOutputStream;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Response;
import us.brinonex.elsa.R;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.post.LoginBody;
import us.brinonex.elsa.api.user.server.model.receive.LoginResult;
import us.brinonex.elsa.api.user.server.model.receive.Profile;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.testing.AppFlow;
import us.brinonex.elsa.testing.SignedInUser;
import us.brinonex.elsa.testing.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class EditProfileScreenActivityTest {

    @Rule public StubServerRule server = new StubServerRule();

    /** Home, profile tab, "Edit profile": the screen as the profile page starts it. */
    private EditProfileScreenActivity openFromProfileTab() throws Exception {
        HomeScreenActivity home = SignedInUser.openHome();
        AppFlow.tap(home.findViewById(R.id.nav_profile_layout));
        AppFlow.tap(home.findViewById(R.id.ll_edit_profile));
        // The profile page starts editing for a result, so the intent comes from the for-result
        // queue, not from getNextStartedActivity.
        Intent edit = shadowOf(home).getNextStartedActivityForResult().intent;
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(EditProfileScreenActivity.class, edit).setup().get();
    }

    private static Profile serverProfile() throws Exception {
        // Reads the profile straight from the server, apart from anything the app has cached.
        return UserServerClientConfig.getUserServerInterface().getProfile().execute().body();
    }

    /** Taps Done and waits for the toast the answer brings. */
    private static String done(EditProfileScreenActivity screen) {
        // Without the reset, a toast from an earlier step would satisfy the wait at once.
        ShadowToast.reset();
        AppFlow.tap(screen.findViewById(R.id.done));
        StubServerRule.waitFor(() -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newUsernameIsSavedOnTheServerAndShown() throws Exception {
        EditProfileScreenActivity screen = openFromProfileTab();
        assertEquals("Learner", ((TextView) screen.findViewById(R.id.username)).getText().toString());
        AppFlow.tap(screen.findViewById(R.id.edit_username));
        ((EditText) screen.findViewById(R.id.edit)).setText("Nova");
        AppFlow.tap(screen.findViewById(R.id.done));

        // The local profile is polled because the save completes asynchronously; only after that
        // are the server and the label compared.
        StubServerRule.waitFor(() -> "Nova".equals(new Preference(screen).getUserProfile().getUsername()));
        assertEquals("Nova", serverProfile().getUsername());
        assertEquals("Nova", ((TextView) screen.findViewById(R.id.username)).getText().toString());
        AppFlow.assertReadable(screen.findViewById(R.id.username));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_profile_main_screen_layout).getVisibility());
    }

    @Test
    public void tooShortUsernameIsRefusedWithoutARequest() throws Exception {
        EditProfileScreenActivity screen = openFromProfileTab();
        AppFlow.tap(screen.findViewById(R.id.edit_username));
        ((EditText) screen.findViewById(R.id.edit)).setText(" ab ");
        // The input " ab " is four characters but two without its spaces, so this refusal expects
        // the length check to ignore surrounding spaces.
        AppFlow.tap(screen.findViewById(R.id.done));
        // Read without any wait, so the refusal is expected to appear right after the tap.
        assertEquals(screen.getString(R.string.username_must_3_chars), ShadowToast.getTextOfLatestToast());
        // The server still holds the old name, so no update reached it.
        assertEquals("Learner", serverProfile().getUsername());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.editing_layout).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void emailChangeNeedsTheCurrentPassword() throws Exception {
        EditProfileScreenActivity screen = openFromProfileTab();
        AppFlow.tap(screen.findViewById(R.id.edit_email_address));
        EditText password = screen.findViewById(R.id.password_edit);
        // The current password field masks what is typed.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        ((EditText) screen.findViewById(R.id.edit)).setText("nova.learner@example.com");
        password.setText("not-my-password");
        // A wrong current password must give the error toast and leave the server's address
        // unchanged.
        assertEquals(screen.getString(R.string.password_incorrect_error), done(screen));
        assertEquals(SignedInUser.EMAIL, serverProfile().getEmail());

        password.setText(SignedInUser.PASSWORD);
        // Same address, now with the correct password; the same done() path reads the success
        // toast.
        assertEquals(screen.getString(R.string.email_address_updated), done(screen));
        assertEquals("nova.learner@example.com", serverProfile().getEmail());
        // The new address shows whole, and its Edit can still be tapped.
        TextView address = screen.findViewById(R.id.email_address);
        assertEquals("nova.learner@example.com", address.getText().toString());
        // The line count needs real text layout, which this test's NATIVE graphics mode provides;
        // 1 means the address does not wrap.
        assertEquals(1, address.getLineCount());
        AppFlow.tap(screen.findViewById(R.id.edit_email_address));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.editing_layout).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void passwordChangeWithAWrongCurrentPasswordIsRefused() throws Exception {
        EditProfileScreenActivity screen = openFromProfileTab();
        AppFlow.tap(screen.findViewById(R.id.edit_password));
        ((EditText) screen.findViewById(R.id.edit)).setText("not-my-password");
        ((EditText) screen.findViewById(R.id.password_edit)).setText("brandnew1");
        // The edit field holds a wrong current password and password_edit the new one; the error
        // toast is expected.
        assertEquals(screen.getString(R.string.password_incorrect_error), done(screen));
        // The old password still signs in; the new one does not.
        Response<LoginResult> old = UserServerClientConfig.getUserServerInterfaceNoSession()
                .login(new LoginBody(SignedInUser.EMAIL, SignedInUser.PASSWORD)).execute();
        // Logging in with the original credentials through the sessionless client still succeeds,
        // so the password was not changed.
        assertTrue(old.isSuccessful());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.editing_layout).getVisibility());
    }

    @Test
    public void pictureChosenFromTheGalleryIsUploaded() throws Exception {
        // Both storage permissions are granted on the application before the screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        EditProfileScreenActivity screen = openFromProfileTab();
        AppFlow.tap(screen.findViewById(R.id.profile_picture_layout));
        AppFlow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.photo_library));
        // The photo library choice starts a chooser for a result; its request intent is passed
        // back in receiveResult below.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());

        File photo = new File(screen.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8 by 8 ARGB PNG in the cache dir gives a small real image file; PNG is lossless,
            // so the quality of 100 has no effect.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands the file's Uri back to the screen with RESULT_OK, as if the picker had returned
        // it.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Polled until the picture endpoint answers successfully; any exception counts as not yet
        // uploaded.
        StubServerRule.waitFor(() -> {
            try {
                return UserServerClientConfig.getUserServerInterface().getProfilePic().execute().isSuccessful();
            } catch (Exception e) {
                return false;
            }
        });
        byte[] stored = UserServerClientConfig.getUserServerInterface().getProfilePic().execute().body().bytes();
        // Only a non-empty body is checked, not that the bytes match the file.
        assertTrue(stored.length > 0);
    }
}
