/*
 * Shows the signed-in user's profile and lets them edit the username, mother tongue, email,
 * password and app display language, switching in place between a summary layout and a shared
 * editing layout. refreshProfile fills the summary from stored preferences and rebinds every click
 * handler, and openEditor reconfigures one editing form for the chosen field, keyed by a title
 * string such as "USERNAME". The editor's done button validates the input and calls
 * updateProfileField, which sends a partial account update to the user server and, on success,
 * writes the change to the stored profile and calls refreshProfile again. The two list adapters
 * share the activity's selectedLanguage and selectedDisplayLanguage fields with the done handler,
 * and isEditing decides whether Back closes the editor or the whole screen.
 */
package us.brinonex.elsa.screens.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.client.UserServerClientInterface;
import us.brinonex.elsa.api.user.server.model.post.AccountUpgradeBody;
import us.brinonex.elsa.api.user.server.model.receive.AccountUpgradeResult;
import us.brinonex.elsa.api.user.server.model.receive.purchase.Subscription;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.global.ElsaApplication;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.retrofit.RetrofitUtils;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.helper.ProfileActivityHelper;
import us.brinonex.elsa.screens.iap.SubscriptionUtils;
import us.brinonex.elsa.screens.iap.UnlockElsaProScreen;
import us.brinonex.elsa.screens.login.SignInSignUpScreenActivity;
import us.brinonex.elsa.screens.utils.ScreenTransitionUtils;
import us.brinonex.elsa.user.FacebookUserProfile;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.user.UserProfileType;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.FormValidator;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringUtils;
import us.brinonex.elsa.utils.ViewUtils;

public class EditProfileScreenActivity extends ScreenBase {

    /**
     * Shared preference store from GlobalContext, read in onCreate before refreshProfile runs;
     * refreshProfile and openEditor reload the user profile from it each time.
     */
    private Preference preferences;
    private LinearLayout mainLayout;
    /**
     * The picture layout floats over the main layout; refreshProfile places it on a placeholder
     * view and openEditor hides it, so it must be shown again when editing ends.
     */
    private RelativeLayout profilePictureLayout, editingLayout;
    private ImageView profilePictureView;
    /**
     * List used for both language pickers; held as a field so row click handlers can rebuild its
     * adapter to move the highlight.
     */
    private ListView languagesList;
    private TextView changePlanText;
    /**
     * Native language picked in the editor; set from the stored profile in openEditor, changed by
     * row clicks and read by the done handler to decide whether anything changed.
     */
    private String selectedLanguage;
    /**
     * Display language name passed to changeAppLanguage; row clicks in both adapters overwrite it
     * together with selectedLanguage.
     */
    private String selectedDisplayLanguage;
    private ProfileActivityHelper profileHelper;
    /**
     * True while the editing layout is showing; onBackPressed uses it to close the editor instead
     * of finishing the activity.
     */
    private boolean isEditing;
    /**
     * Replaced with the stored list on each refreshProfile; the stored value may be null, which
     * the plan check treats like an empty list.
     */
    private List<Subscription> subscriptions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up before refreshProfile because it reads mainLayout, editingLayout and
        // changePlanText straight away.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_screen);
        profileHelper = new ProfileActivityHelper(this);
        preferences = GlobalContext.get(GlobalContext.PREFS);

        mainLayout = findViewById(R.id.edit_profile_main_screen_layout);
        editingLayout = findViewById(R.id.editing_layout);

        changePlanText = findViewById(R.id.changePlan);

        refreshProfile();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper gets the picture view so a picture picked or taken from its dialog can be
        // shown at once; the view is set by refreshProfile in onCreate, so it exists before any
        // result arrives.
        profileHelper.onActivityResult(requestCode, resultCode, data, profilePictureView);
    }

    /**
     * Rebuilds the whole summary view from the stored profile and subscriptions and returns to the
     * non-editing state; it is called on create, after every editor exit and after a successful
     * update, so it attaches fresh listeners each time.
     */
    private void refreshProfile() {
        subscriptions = preferences.getAvailableSubscriptions();
        final UserProfile userProfile = preferences.getUserProfile();

        mainLayout.setVisibility(View.VISIBLE);
        editingLayout.setVisibility(View.GONE);
        isEditing = false;

        ImageView backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns RESULT_OK with "result" set to 1, the same result onBackPressed returns
                // when not editing.
                Intent intent = new Intent();
                intent.putExtra("result", 1);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // Get profile picture.
        profilePictureLayout = findViewById(R.id.profile_picture_layout);
        profilePictureLayout.setClickable(true);
        profilePictureLayout.setVisibility(View.VISIBLE);
        profilePictureView = findViewById(R.id.profile_picture_imageview);
        // A picture stored in the local folder wins; without one, Facebook users get their remote
        // picture and everyone else gets the neutral icon, which also serves as the Glide
        // placeholder.
        if (isDirectoryEmpty(AppDirectoryPath.PROFILE_PICTURE_PATH)) {
            if (userProfile.getUserType() == UserProfileType.FACEBOOK_USER) {
                Uri fbPictureUri = Uri.parse("http://=" + ((FacebookUserProfile) userProfile).getFacebookId() + "/picture?type=large");
                ViewUtils.setGlideRoundImage(this, profilePictureView, fbPictureUri, R.drawable.convo_chat_netral_icon);
            } else {
                profilePictureView.setImageResource(R.drawable.convo_chat_netral_icon);
            }
        } else {
            File profilePictureFile = new File(AppDirectoryPath.PROFILE_PICTURE_PATH);
            // Uses whichever entry listFiles returns first; File.listFiles gives no ordering
            // guarantee, so the folder is expected to hold a single picture.
            Uri profilePictureUri = Uri.parse("file://" + profilePictureFile.listFiles()[0].getAbsolutePath());
            ViewUtils.setGlideRoundImage(this, profilePictureView, profilePictureUri, R.drawable.convo_chat_netral_icon);
        }

        profilePictureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Media permission is checked on every tap; when it is missing the dialog opens
                // only after the user grants it, and a denial shows a toast.
                if (isMediaAccessPermissionsGranted()) {
                    profileHelper.showEditProfilePictureDialog();
                } else {
                    requestMediaAccessPermissions(new PermissionsListener() {
                        @Override
                        public void onPermissionsGranted() {
                            profileHelper.showEditProfilePictureDialog();
                        }

                        @Override
                        public void onPermissionsRejected() {
                            AlertUtils.showToast(getString(R.string.media_access_permission_denied));
                        }
                    });
                }
            }
        });

        TextView free_plan = findViewById(R.id.account_status);
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        // A missing preference store counts as not a guest, so the subscription branch decides the
        // labels; guests always see the free plan and the upgrade text.
        boolean isGuest = preference != null && !preference.getUserSessionInfo().isUserLoggedIn();
        if (isGuest || subscriptions == null || subscriptions.isEmpty()) {
            free_plan.setText(R.string.account_status_free);
            changePlanText.setText(R.string.get_elsa_pro);
        } else {
            // Plan labels are chosen by substrings of the current subscription id: trial, referral
            // and credit plans show remaining days, membership ids map to a period label, and
            // anything unmatched falls back to the free plan.
            Subscription currentSubscription = SubscriptionUtils.getCurrentSubscription(subscriptions);
            String currentPlan = currentSubscription == null ? "" : currentSubscription.getSubscription();
            if (currentSubscription != null) {
                if (currentPlan.contains("referral") || currentPlan.contains("free_trial_") || currentPlan.contains("_credit")) {
                    // One is added so the last day still counts: a plan whose getDaysToEnd()
                    // returns 0 shows "1" with the singular day-remaining text, and a value of 4
                    // shows "5" with the plural text.
                    int daysToExpires = currentSubscription.getDaysToEnd() + 1;
                    // Credit plans offer a plan change, while referral and free trial plans still
                    // offer the upgrade text.
                    changePlanText.setText(currentPlan.contains("_credit") ? R.string.change_plan : R.string.get_elsa_pro);
                    free_plan.setText(daysToExpires + (daysToExpires == 1 ? getString(R.string.day_remaining) : getString(R.string.days_remaining)));
                } else {
                    if (currentPlan.contains("one_month") && currentPlan.contains("_membership")) {
                        free_plan.setText(R.string.account_status_monthly);
                        changePlanText.setText(R.string.change_plan);
                    } else if (currentPlan.contains("six_months") && currentPlan.contains("_membership")) {
                        free_plan.setText(R.string.account_status_six_month);
                        changePlanText.setText(R.string.change_plan);
                    } else if (currentPlan.contains("one_year") && currentPlan.contains("_membership")) {
                        free_plan.setText(R.string.account_status_yearly);
                        changePlanText.setText(R.string.change_plan);
                    } else if (currentPlan.contains("three_months") && currentPlan.contains("_membership")) {
                        free_plan.setText(R.string.account_status_quarterly);
                        changePlanText.setText(R.string.change_plan);
                    } else if (currentPlan.equalsIgnoreCase("lifetime_membership")) {
                        free_plan.setText(R.string.account_status_lifetime);
                        // Lifetime members have no plan to change, so the link is hidden;
                        // refreshProfile never makes it visible again within this activity.
                        changePlanText.setVisibility(View.GONE);
                    } else {
                        free_plan.setText(R.string.account_status_free);
                        changePlanText.setText(R.string.get_elsa_pro);
                    }
                }
            } else {
                free_plan.setText(R.string.account_status_free);
                changePlanText.setText(R.string.get_elsa_pro);
            }
        }
        LinearLayout accountStatusLayout = findViewById(R.id.edit_account_status_layout);
        accountStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guests go to the sign-in flow flagged as an upgrade; signed-in users go straight
                // to the upgrade screen.
                if (isGuest) {
                    Intent intent = new Intent(EditProfileScreenActivity.this, SignInSignUpScreenActivity.class);
                    intent.putExtra("upgrade.to.pro", true);
                    intent.putExtra("sign.in.screen.key", false);
                    intent.putExtra("is.onboarding.game", false);
                    startActivity(intent);
                } else {
                    AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
                    // The upgrade button event is recorded only when the link reads as an upgrade,
                    // judged by comparing its visible text with the localized change-plan string.
                    if (analyticsTracker != null && !changePlanText.getText().toString().equalsIgnoreCase(getString(R.string.change_plan))) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("Screen", "Edit Profile Screen");
                        analyticsTracker.recordEventWithParams(AnalyticsEvent.GET_ELSA_PRO_BUTTON_PRESS, map);
                    }
                    Intent intent = new Intent(EditProfileScreenActivity.this, UnlockElsaProScreen.class);
                    intent.putExtra("from.screen", "Edit Profile Screen");
                    startActivity(intent);
                }
            }
        });

        // Get username.
        TextView username = findViewById(R.id.username);
        // An empty username shows a prompt in the highlight color instead of a blank line; the
        // mother tongue row below follows the same pattern.
        if (!StringUtils.isNullOrEmpty(userProfile.getUsername())) {
            username.setText(userProfile.getUsername());
            username.setTextColor(this.getResources().getColor(R.color.white));
        } else {
            username.setText(R.string.please_enter_username);
            username.setTextColor(this.getResources().getColor(R.color.general_text_selected_color));
        }

        // Edit username.
        TextView editUsername = findViewById(R.id.edit_username);
        editUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each edit link passes the field's title key and its current value; the title
                // strings must match the cases in openEditor and updateProfileField exactly.
                openEditor("USERNAME", userProfile.getUsername());
            }
        });

        // Get mother tongue.
        TextView motherTongue = findViewById(R.id.mother_tongue);
        if (!StringUtils.isNullOrEmpty(userProfile.getNativeLanguage())) {
            motherTongue.setText(userProfile.getNativeLanguage());
            motherTongue.setTextColor(this.getResources().getColor(R.color.white));
        } else {
            motherTongue.setText(R.string.please_select_language);
            motherTongue.setTextColor(this.getResources().getColor(R.color.general_text_selected_color));
        }

        // Edit mother tongue.
        TextView editMotherTongue = findViewById(R.id.edit_mother_tongue);
        editMotherTongue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor("MOTHER TONGUE", userProfile.getNativeLanguage());
            }
        });

        // Set email for manual user.
        RelativeLayout emailLayout = findViewById(R.id.email_address_layout);
        RelativeLayout changePasswordLayout = findViewById(R.id.change_password_layout);
        ImageView divider3 = findViewById(R.id.division_line_3);
        ImageView divider4 = findViewById(R.id.division_line_4);

        TextView emailAddress = findViewById(R.id.email_address);
        // Facebook accounts have no email or password here, so those rows and their dividers are
        // hidden; other accounts hide them only when no email is stored.
        switch (userProfile.getUserType()) {
            case FACEBOOK_USER:
                emailLayout.setVisibility(View.GONE);
                changePasswordLayout.setVisibility(View.GONE);
                divider3.setVisibility(View.GONE);
                divider4.setVisibility(View.GONE);
                break;
            default:
                if (!StringUtils.isNullOrEmpty(userProfile.getEmail())) {
                    emailAddress.setText(userProfile.getEmail());
                } else {
                    emailLayout.setVisibility(View.GONE);
                    changePasswordLayout.setVisibility(View.GONE);
                    divider3.setVisibility(View.GONE);
                    divider4.setVisibility(View.GONE);
                }
        }

        // Edit email address.
        TextView editEmailAddress = findViewById(R.id.edit_email_address);
        editEmailAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor("EMAIL ADDRESS", userProfile.getEmail());
            }
        });

        // Edit password.
        TextView editPassword = findViewById(R.id.edit_password);
        editPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current password is never prefilled; openEditor clears the field for this
                // title anyway.
                openEditor("PASSWORD", "");
            }
        });

        // Edit language display.
        TextView editLanguageDisplay = findViewById(R.id.edit_language_display);
        editLanguageDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor("LANGUAGE DISPLAY", userProfile.getNativeLanguage());
            }
        });

        // Get language display.
        TextView languageDisplay = findViewById(R.id.current_language_display);
        // Shows the language the app is currently displayed in, as reported by LocaleHelper, not
        // the stored native language.
        languageDisplay.setText(LocaleHelper.getSelectedDisplayLanguage(this));

        final View place_holder = findViewById(R.id.place_holder);
        // Deferred until after layout, because getX and getY of the placeholder are only
        // meaningful once it has been measured and placed.
        place_holder.post(new Runnable() {
            @Override
            public void run() {
                profilePictureLayout.setY(place_holder.getY());
                profilePictureLayout.setX(place_holder.getX());
            }
        });
    }

    /**
     * Switches to the editing layout and configures the shared text field, password field,
     * language list and done button for one field, chosen by title; data prefills the text field
     * except in password mode.
     */
    private void openEditor(final String title, String data) {
        final UserProfile userProfile = preferences.getUserProfile();

        mainLayout.setVisibility(View.GONE);
        profilePictureLayout.setVisibility(View.GONE);
        editingLayout.setVisibility(View.VISIBLE);
        isEditing = true;

        // The selection state is reset on every open, so a language tapped earlier and then
        // abandoned with Back is not carried into the next edit.
        selectedLanguage = userProfile.getNativeLanguage();
        selectedDisplayLanguage = LocaleHelper.getSelectedDisplayLanguage(this);

        ImageView backButton = findViewById(R.id.back_button);
        // Discards any input and rebuilds the summary; nothing is sent to the server.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                refreshProfile();
            }
        });

        // For screen 'Edit your:'.
        TextView editTag = findViewById(R.id.edit_tag);
        switch (title) {
            case "USERNAME":
                editTag.setText(R.string.username);
                break;
            case "MOTHER TONGUE":
                editTag.setText(R.string.mother_tongue);
                break;
            case "EMAIL ADDRESS":
                editTag.setText(R.string.email_address);
                break;
            case "PASSWORD":
                editTag.setText(R.string.profile_edit_password);
                break;
            case "LANGUAGE DISPLAY":
                editTag.setText(R.string.select_application_language);
            default:
                break;
        }

        // Edit your username/mother tongue/email/language display...
        final EditText edit = findViewById(R.id.edit);
        languagesList = findViewById(R.id.languages_list);

        // Mother Tongue/Language Display List View.
        if (title.equals("MOTHER TONGUE") || title.equals("LANGUAGE DISPLAY")) {
            edit.setVisibility(View.GONE);
            languagesList.setVisibility(View.VISIBLE);
        } else {
            edit.setVisibility(View.VISIBLE);
            languagesList.setVisibility(View.GONE);
        }
        edit.setText(title.equals("PASSWORD") ? "" : data);
        edit.setHint(title.equals("PASSWORD") ? getString(R.string.password_lower_case) : "");
        // Password mode masks the field's input; every other mode uses plain text input.
        edit.setInputType(title.equals("PASSWORD") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        if (title.equals("MOTHER TONGUE")) {
            // Starts the list at the stored native language's row, or at row 0 when it is not
            // found.
            setNativeLanguageListAdapter(languagesList, indexOfLanguage(preferences.getUserProfile().getNativeLanguage()));
        }

        if (title.equals("LANGUAGE DISPLAY")) {
            int index = getDisplayLanguageIndex();
            setLanguageListAdapter(languagesList, index);
        }

        // Edit your password.
        LinearLayout layout = findViewById(R.id.edit_password_layout);
        // INVISIBLE rather than GONE keeps the space of the password block, so the layout does not
        // shift between modes.
        layout.setVisibility(title.equals("EMAIL ADDRESS") || title.equals("PASSWORD") ? View.VISIBLE : View.INVISIBLE);

        TextView passwordTag = findViewById(R.id.password_tag);
        // In email mode this block asks for the current password to confirm the change; in
        // password mode it asks for the new one, while the main field takes the current password.
        passwordTag.setText(title.equals("EMAIL ADDRESS") ? getString(R.string.profile_edit_password) : getString(R.string.new_password_upper_case));

        final EditText password = findViewById(R.id.password_edit);
        password.setText("");
        password.setHint(title.equals("EMAIL ADDRESS") ? getString(R.string.password_lower_case) : getString(R.string.new_password_lower_case));

        TextView done = findViewById(R.id.done);
        // Each branch checks its own input and either calls updateProfileField, shows a toast and
        // stays in the editor, or calls refreshProfile without a server call when the value is
        // unchanged.
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (title) {
                    case "USERNAME":
                        if (!edit.getText().toString().trim().isEmpty()) {
                            // The trimmed name must have at least three characters: "  ab " trims
                            // to "ab", length 2, and shows the too-short toast.
                            if (edit.getText().toString().trim().length() > 2) {
                                if (!edit.getText().toString().trim().equals(userProfile.getUsername())) {
                                    updateProfileField("USERNAME", edit.getText().toString(), "");
                                    hideKeyboard();
                                } else {
                                    refreshProfile();
                                }
                            } else {
                                Toast.makeText(EditProfileScreenActivity.this, getString(R.string.username_must_3_chars), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(EditProfileScreenActivity.this, getString(R.string.username_is_empty), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "MOTHER TONGUE":
                        // A null selection or the same language as stored just closes the editor
                        // without a request.
                        if (selectedLanguage != null && !selectedLanguage.equals(userProfile.getNativeLanguage())) {
                            updateProfileField("MOTHER TONGUE", selectedLanguage, "");
                        } else {
                            refreshProfile();
                        }
                        break;
                    case "EMAIL ADDRESS":

                        // Both the new email and the confirming password are required; an email
                        // that equals the stored one, after trimming, closes the editor without a
                        // request.
                        if (!edit.getText().toString().trim().isEmpty() && !password.getText().toString().trim().isEmpty()) {
                            if (!edit.getText().toString().trim().equals(userProfile.getEmail())) {
                                if (FormValidator.isValidEmail(edit.getText().toString())) {
                                    updateProfileField("EMAIL ADDRESS", edit.getText().toString(), password.getText().toString().trim());
                                    hideKeyboard();
                                } else {
                                    Toast.makeText(EditProfileScreenActivity.this, getResources().getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                refreshProfile();
                            }
                        } else {
                            Toast.makeText(EditProfileScreenActivity.this, getString(R.string.email_password_empty), Toast.LENGTH_SHORT).show();
                        }

                        break;
                    case "PASSWORD":
                        if (!password.getText().toString().trim().isEmpty() && !edit.getText().toString().trim().isEmpty()) {
                            // Only the new password, from the second field, is checked by the
                            // validator; the main field holds the current password and is only
                            // checked for being non-empty.
                            if (FormValidator.isValidPassword(password.getText().toString())) {
                                updateProfileField("PASSWORD", edit.getText().toString(), password.getText().toString());
                                hideKeyboard();
                            } else {
                                Toast.makeText(EditProfileScreenActivity.this, getResources().getString(R.string.password_validator), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(EditProfileScreenActivity.this, getString(R.string.password_is_empty), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "LANGUAGE DISPLAY":
                        // The display language needs no server call; changeAppLanguage applies it
                        // and leaves this screen.
                        changeAppLanguage(false);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Builds an AccountUpgradeBody with only the edited field set, shows a progress dialog and
     * sends it asynchronously; the stored profile changes only after a successful response. For
     * passwords the main field's text goes in the third argument and the new password in the
     * fourth; for email the confirming password goes in the third.
     */
    private void updateProfileField(final String field, final String value, final String password) {
        UserServerClientInterface userServerInterface = UserServerClientConfig.getUserServerInterface();
        final Preference preference = new Preference(this);
        AccountUpgradeBody accountUpgradeBody = null;

        CustomProgressDialog progressDialog = null;
        switch (field) {
            case "EMAIL ADDRESS":
                accountUpgradeBody = new AccountUpgradeBody(null, value, password, null, null, null, null, null, null, null, null, null, null, null);
                progressDialog = AlertUtils.getCustomProgressDialog(this, getString(R.string.updating_email));
                if (!progressDialog.isShowing())
                    progressDialog.show();
                break;
            case "PASSWORD":
                accountUpgradeBody = new AccountUpgradeBody(null, null, value, password, null, null, null, null, null, null, null, null, null, null);
                progressDialog = AlertUtils.getCustomProgressDialog(this, getString(R.string.updating_password));
                if (!progressDialog.isShowing())
                    progressDialog.show();
                break;
            case "MOTHER TONGUE":
                accountUpgradeBody = new AccountUpgradeBody(null, null, null, null, null, value, null, null, null, null, null, null, null, null);
                progressDialog = AlertUtils.getCustomProgressDialog(this, getString(R.string.updating_mother_tongue));
                if (!progressDialog.isShowing())
                    progressDialog.show();
                break;
            case "USERNAME":
                accountUpgradeBody = new AccountUpgradeBody(value, null, null, null, null, null, null, null, null, null, null, null, null, null);
                progressDialog = AlertUtils.getCustomProgressDialog(this, getString(R.string.updating_username));
                if (!progressDialog.isShowing())
                    progressDialog.show();
                break;
            // Unknown field names send nothing and just return to the summary.
            default:
                refreshProfile();
                return;
        }

        // Copied into a final local so the anonymous callback can dismiss the same dialog.
        final CustomProgressDialog finalProgressDialog = progressDialog;
        userServerInterface.accountUpgradeCall(accountUpgradeBody).enqueue(new CustomCallback<AccountUpgradeResult>() {
            @Override
            public void response(Call<AccountUpgradeResult> call, Response<AccountUpgradeResult> response) {
                // On an error code the editor stays open with the typed values and a server error
                // message is shown; only success writes to the stored profile.
                if (response.isSuccessful()) {
                    // Update local profile data.
                    UserProfile userProfile = preference.getUserProfile();
                    switch (field) {
                        case "EMAIL ADDRESS":
                            userProfile.setEmail(value);
                            AlertUtils.showToast(getString(R.string.email_address_updated));
                            break;
                        // Nothing is stored locally for a password change; only a confirmation
                        // toast is shown.
                        case "PASSWORD":
                            AlertUtils.showToast(getString(R.string.pwd_updated));
                            break;
                        case "MOTHER TONGUE":
                            userProfile.setNativeLanguage(value);
                            // The list click set selectedDisplayLanguage to the same name as the
                            // new native language, so this switches the app language to it and
                            // moves to the home screen before the profile is saved below.
                            changeAppLanguage(true);
                            AlertUtils.showToast(getString(R.string.mother_tongue_updated));
                            break;
                        case "USERNAME":
                            userProfile.setUsername(value);
                            AlertUtils.showToast(getString(R.string.username_updated));
                            break;
                        default:
                            break;
                    }
                    preference.updateUserProfile(userProfile);
                    refreshProfile();
                } else {
                    RetrofitUtils.showUserServerError(response.code());
                }

                // The dialog is dismissed after the success or error handling, and in the failure
                // callback, so it never stays up once the request ends.
                if (finalProgressDialog != null && finalProgressDialog.isShowing()) {
                    finalProgressDialog.dismiss();
                }
            }

            @Override
            public void failure(Call<AccountUpgradeResult> call, Throwable t) {
                if (finalProgressDialog != null && finalProgressDialog.isShowing()) {
                    finalProgressDialog.dismiss();
                }
                RetrofitUtils.showFailureToast(t);
            }
        });
    }

    /**
     * Applies selectedDisplayLanguage as the app language by converting its name to a code,
     * records it as a user property in Amplitude, and moves to the home screen; shouldOpenHome is
     * passed straight through to ScreenTransitionUtils.
     */
    private void changeAppLanguage(boolean shouldOpenHome) {
        ElsaApplication.updateAppLanguage(EditProfileScreenActivity.this, Language.getCodeByName(selectedDisplayLanguage));
        if (Amplitude.getInstance() != null) {
            Amplitude.getInstance().identify(new Identify().set("App Language", selectedDisplayLanguage), true);
        }
        ScreenTransitionUtils.moveToHomeScreen(EditProfileScreenActivity.this, shouldOpenHome);
    }

    /**
     * Scans the whole list and keeps the last match; with no match, or a null name, it returns 0,
     * so the first row is highlighted. For example, with names ["A", "B"], "B" gives 1 and "C"
     * gives 0.
     */
    private int indexOfLanguage(String getLanguage) {
        int index = 0;
        for (int i = 0; i < getLanguageNames().size(); i++) {
            if (getLanguage != null && getLanguage.equals(getLanguageNames().get(i)))
                index = i;
        }
        return index;
    }

    /**
     * Maps the current locale code to a row of LocaleHelper.getSupportedDisplayLanguages(), so the
     * highlighted row is right only while that list keeps this order; any other code, including
     * the default language, gives 8.
     */
    private int getDisplayLanguageIndex() {
        String currentLanguage = LocaleHelper.getLanguage(EditProfileScreenActivity.this);
        if (currentLanguage.equals(Language.VIETNAMESE.getLanguageCode())) {
            return 0;
        } else if (currentLanguage.equals(Language.JAPANESE.getLanguageCode())) {
            return 1;
        } else if (currentLanguage.equals(Language.HINDI.getLanguageCode())) {
            return 2;
        } else if (currentLanguage.equals(Language.THAI.getLanguageCode())) {
            return 3;
        } else if (currentLanguage.equals(Language.INDONESIAN.getLanguageCode())) {
            return 4;
        } else if (currentLanguage.equals(Language.PORTUGUESE_BRAZIL.getLanguageCode())) {
            return 5;
        } else if (currentLanguage.equals(Language.SPANISH.getLanguageCode())) {
            return 6;
        } else if (currentLanguage.equals(Language.KOREAN.getLanguageCode())) {
            return 7;
        } else {
            return 8;
        }
    }

    /**
     * A new adapter is set on every call, which is how a row click refreshes the highlight;
     * setSelection scrolls the list so that row is visible.
     */
    private void setNativeLanguageListAdapter(ListView languagesListView, int position) {
        languagesListView.setAdapter(new LanguageAdapter(this, getLanguageNames()));
        languagesListView.setSelection(position);
    }

    /**
     * The adapter keeps position as its fixed highlighted row, so moving the highlight needs a new
     * adapter, which row clicks create by calling this again.
     */
    private void setLanguageListAdapter(ListView languagesListView, int position) {
        languagesListView.setAdapter(new SelectedLanguageAdapter(this, LocaleHelper.getSupportedDisplayLanguages(), position));
        languagesListView.setSelection(position);
    }

    /**
     * listFiles returns null when the path is not a readable folder, which counts as empty here,
     * so a missing picture folder falls back to the default image.
     */
    private boolean isDirectoryEmpty(String dirPath) {
        File directory = new File(dirPath);
        File[] content = directory.listFiles();
        return content == null || content.length == 0;
    }

    @Override
    public String getScreenIdentifier() {
        return "Elsa Edit User Profile Screen";
    }

    @Override
    public void onBackPressed() {
        // While editing, Back discards the edit and returns to the summary, like the editor's back
        // button; otherwise it returns the same result as the toolbar back button.
        if (isEditing) {
            hideKeyboard();
            refreshProfile();
        } else {
            Intent intent = new Intent();
            intent.putExtra("result", 1);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

    }

    private List<String> getLanguageNames() {
        return Language.getListDisplayAllNewLanguagesByName();
    }

    /**
     * Native language rows; the highlighted row is the one whose text equals selectedLanguage, so
     * highlighting follows the shared field rather than a stored position.
     */
    private class LanguageAdapter extends ArrayAdapter<String> {

        public LanguageAdapter(Context context, List<String> itemList) {
            super(context, 0, itemList);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final String language = getItem(position);
            final ViewHolder holder;

            // Recycled rows reuse the ViewHolder kept in the view's tag instead of repeating the
            // view lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.language_list_view_row_item, parent, false);
                holder = new ViewHolder();
                holder.rowLayout = convertView.findViewById(R.id.language_list_row_item_layout);
                holder.languageText = convertView.findViewById(R.id.language_text);
                holder.mark = convertView.findViewById(R.id.mark);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Color and mark are reset before highlighting because a recycled row may still show
            // the previous row's highlight.
            holder.languageText.setText(language);
            holder.languageText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            holder.mark.setVisibility(View.INVISIBLE);

            if (!StringUtils.isNullOrEmpty(selectedLanguage)) {
                if (selectedLanguage.equals(language)) {
                    holder.languageText.setTextColor(ContextCompat.getColor(getContext(), R.color.hour_text_selected_color));
                    holder.mark.setVisibility(View.VISIBLE);
                }
            }

            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap sets both selections, so a later done in mother tongue mode also
                    // carries this language into changeAppLanguage after a successful save.
                    selectedLanguage = language;
                    selectedDisplayLanguage = language;
                    holder.languageText.setTextColor(ContextCompat.getColor(getContext(), R.color.hour_text_selected_color));
                    holder.mark.setVisibility(View.VISIBLE);
                    setNativeLanguageListAdapter(languagesList, position);
                }
            });

            return convertView;
        }

        private final class ViewHolder {
            private RelativeLayout rowLayout;
            private TextView languageText;
            private ImageView mark;
        }
    }

    /**
     * Display language rows highlighted by a fixed position given at construction, unlike
     * LanguageAdapter, which compares text.
     */
    private class SelectedLanguageAdapter extends ArrayAdapter<String> {
        private final int selectedPosition;

        public SelectedLanguageAdapter(Context context, List<String> itemList, int position) {
            super(context, 0, itemList);
            this.selectedPosition = position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final String language = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.language_list_view_row_item, parent, false);
            }
            // A new holder is filled on every call, so no tag is used; the reset below still
            // clears any highlight left on a recycled row.
            final ViewHolder holder = new ViewHolder();
            holder.rowLayout = convertView.findViewById(R.id.language_list_row_item_layout);
            holder.languageText = convertView.findViewById(R.id.language_text);
            holder.mark = convertView.findViewById(R.id.mark);

            holder.languageText.setText(language);
            holder.languageText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            holder.mark.setVisibility(View.INVISIBLE);

            if (position == this.selectedPosition) {
                holder.languageText.setTextColor(ContextCompat.getColor(getContext(), R.color.hour_text_selected_color));
                holder.mark.setVisibility(View.VISIBLE);
            }

            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting selectedDisplayLanguage here is what the done button's
                    // changeAppLanguage call reads.
                    selectedLanguage = language;
                    selectedDisplayLanguage = language;
                    holder.languageText.setTextColor(ContextCompat.getColor(getContext(), R.color.hour_text_selected_color));
                    holder.mark.setVisibility(View.VISIBLE);
                    setLanguageListAdapter(languagesList, position);
                }
            });

            return convertView;
        }

        private final class ViewHolder {
            private RelativeLayout rowLayout;
            private TextView languageText;
            private ImageView mark;
        }
    }

    /**
     * Does nothing when no view has focus, since the keyboard is hidden using the focused view's
     * window token.
     */
    private void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}
