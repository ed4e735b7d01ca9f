/*
 * Builds the profile tab on a view the host screen already inflated. initViews looks up the
 * widgets, gives each entry a listener that records an analytics event and then launches a screen
 * or starts sign-out, and ends by calling updateScreen. updateScreen fills the name, e-mail, plan,
 * visible buttons and picture from the stored profile, the account helper and the subscription
 * state, and can be called again whenever these may have changed. Every tap goes through track,
 * which records one profile-tab event with the button's label as its parameter.
 */
package us.brinonex.elsa.screens.home;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.iap.SubscriptionUtils;
import us.brinonex.elsa.screens.iap.UnlockElsaProScreen;
import us.brinonex.elsa.screens.login.LogoutHelper;
import us.brinonex.elsa.screens.login.SignInSignUpScreenActivity;
import us.brinonex.elsa.screens.settings.EditProfileScreenActivity;
import us.brinonex.elsa.screens.settings.FeedbackAndSharingScreenActivity;
import us.brinonex.elsa.screens.settings.LearningAndSoundSettingsScreenActivity;
import us.brinonex.elsa.user.AccountHelper;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.user.UserProfileType;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.StringUtils;

/**
 * The profile page: the user's picture, name, e-mail and plan, with the entries to edit the profile,
 * the learning and sound settings, feedback and sharing, sign-in for guests, sign-out for registered
 * users and the Pro upgrade.
 * Edit profile returns through request code 1, which refreshes the page.
 */
public class UserProfileScreen {
    /**
     * Passed to startActivityForResult for the edit-profile entry, so returning from that screen
     * delivers this code to the host screen's onActivityResult.
     */
    public static final int EDIT_PROFILE_REQUEST_CODE = 1;

    /**
     * Host activity: the Context for every Intent and every string lookup, and the launcher of
     * each target screen.
     */
    private final ScreenBase screen;
    /**
     * Already-inflated layout that holds every widget looked up in initViews.
     */
    private final View rootView;
    /**
     * May be null, in which case track records nothing and the taps still work.
     */
    private final AnalyticsTracker analyticsTracker;

    /**
     * These stay null until initViews runs; updateScreen treats a null userNameView as the sign
     * that they are not set yet.
     */
    private ImageView profileImage;
    private TextView userNameView;
    private TextView emailView;
    private TextView accountStatusView;
    private View signInView;
    private View upgradeView;
    private View signOutView;

    public UserProfileScreen(ScreenBase screen, View rootView, AnalyticsTracker analyticsTracker) {
        this.screen = screen;
        this.rootView = rootView;
        this.analyticsTracker = analyticsTracker;
    }

    public void initViews() {
        profileImage = rootView.findViewById(R.id.profile_image);
        userNameView = rootView.findViewById(R.id.tv_user_name);
        emailView = rootView.findViewById(R.id.tv_user_email);
        accountStatusView = rootView.findViewById(R.id.tv_account_status);
        signInView = rootView.findViewById(R.id.tv_sign_in);
        upgradeView = rootView.findViewById(R.id.tv_upgrade_pro);
        signOutView = rootView.findViewById(R.id.tv_sign_out);

        rootView.findViewById(R.id.ll_edit_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                track("Edit Profile");
                // This is the only entry launched for a result, which is what lets the host see
                // the request code above.
                screen.startActivityForResult(new Intent(screen, EditProfileScreenActivity.class), EDIT_PROFILE_REQUEST_CODE);
            }
        });
        rootView.findViewById(R.id.ll_learning_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                track("Learning And Sound Settings");
                screen.startActivity(new Intent(screen, LearningAndSoundSettingsScreenActivity.class));
            }
        });
        rootView.findViewById(R.id.ll_feedback_sharing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                track("Feedback And Sharing");
                screen.startActivity(new Intent(screen, FeedbackAndSharingScreenActivity.class));
            }
        });
        signInView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                track("Sign In");
                Intent intent = new Intent(screen, SignInSignUpScreenActivity.class);
                // Both markers are boolean extras under literal keys rather than shared constants.
                intent.putExtra("sign.in.screen.key", true);
                intent.putExtra("signin.from.profile.screen.key", true);
                screen.startActivity(intent);
            }
        });
        upgradeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                track("Upgrade");
                Intent intent = new Intent(screen, UnlockElsaProScreen.class);
                // Passes the host's screen identifier so the upgrade screen receives the screen it
                // was opened from.
                intent.putExtra("from.screen", screen.getScreenIdentifier());
                screen.startActivity(intent);
            }
        });
        // Created once per initViews call and captured by the listener, so its input flag lasts
        // across taps; calling initViews again creates a new helper with a new flag.
        final LogoutHelper logoutHelper = new LogoutHelper(screen);
        signOutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One sign-out at a time: LogoutHelper enables input again when the attempt ends.
                if (!logoutHelper.isUserInputEnabled()) {
                    return;
                }
                track("Sign Out");
                // Input is turned off before the dialog and the sign-out start, so a second tap
                // arriving meanwhile returns at the check above.
                logoutHelper.enableUserInput(false);
                // The dialog is handed to signOut rather than closed here, which leaves closing it
                // to the helper.
                CustomProgressDialog dialog = AlertUtils.getCustomProgressDialog(screen, screen.getString(R.string.please_wait));
                dialog.show();
                Preference preference = GlobalContext.get(GlobalContext.PREFS);
                // No preference or no stored profile means not a Facebook user, so signOut is
                // passed false.
                UserProfile profile = preference != null ? preference.getUserProfile() : null;
                logoutHelper.signOut(profile != null && profile.getUserType() == UserProfileType.FACEBOOK_USER, dialog);
            }
        });
        // Fills the widgets at once, so the tab does not first appear with the layout's default
        // texts.
        updateScreen();
    }

    public void updateScreen() {
        // Guards calls made before initViews, when no widget has been looked up yet.
        if (userNameView == null) {
            return;
        }
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        UserProfile profile = preference != null ? preference.getUserProfile() : null;
        // Registration decides both whether an e-mail can show and which one of sign-in and
        // sign-out is visible.
        boolean registered = AccountHelper.isRegisteredUser();

        String name = profile != null ? profile.getUsername() : null;
        // A null or empty username falls back to the guest label; for example, a profile with an
        // empty name shows the guest string.
        userNameView.setText(StringUtils.isNullOrEmpty(name) ? screen.getString(R.string.guest) : name);
        // A guest's e-mail is never shown, even if the profile holds one: with registered false,
        // email is null, so the text is cleared and the view is hidden.
        String email = profile != null && registered ? profile.getEmail() : null;
        emailView.setText(email != null ? email : "");
        // An empty e-mail is hidden as well, not just a null one.
        emailView.setVisibility(StringUtils.isNullOrEmpty(email) ? View.GONE : View.VISIBLE);

        boolean pro = SubscriptionUtils.isElsaPro();
        accountStatusView.setText(pro ? R.string.account_status_pro : R.string.account_status_free);
        // Pro users lose the upgrade entry, and free users see it whether or not they are
        // registered.
        upgradeView.setVisibility(pro ? View.GONE : View.VISIBLE);
        // Exactly one of sign-in and sign-out is visible at any time.
        signInView.setVisibility(registered ? View.GONE : View.VISIBLE);
        signOutView.setVisibility(registered ? View.VISIBLE : View.GONE);

        // The picture file is read again on each call and replaces the image only when it exists;
        // otherwise whatever the image already shows stays. If decoding fails, BitmapFactory
        // returns null and the image is cleared.
        File picture = FileUtils.getNewProfilePic();
        if (profileImage != null && picture != null && picture.exists()) {
            profileImage.setImageBitmap(BitmapFactory.decodeFile(picture.getAbsolutePath()));
        }
    }

    /**
     * Every button uses the same event name, and only the BUTTON parameter tells the buttons
     * apart.
     */
    private void track(String button) {
        if (analyticsTracker != null) {
            Map<String, Object> params = new HashMap<>();
            params.put(AnalyticsEvent.BUTTON, button);
            analyticsTracker.recordEventWithParams(AnalyticsEvent.HOME_SCREEN_PROFILE_TAB_BUTTON_PRESS, params);
        }
    }
}
