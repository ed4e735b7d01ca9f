/*
 * Decides whether to offer a phone-number survey and, if so, shows it in the device language. The
 * survey content comes from the remote-config JSON key "flag_survey" and is parsed into a shared
 * model. canShowSurvey must run before showSurveyPopup. Its last check, hasSurveyForLanguage, is
 * what fills surveyModel; without it the popup returns without showing anything. The dialog field
 * is shared by showSurveyPopup, cancel and isShowing. Submitting an answer saves a preference flag
 * that stops canShowSurvey from passing again.
 */
package us.brinonex.elsa.screens.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.firebase.model.Content;
import us.brinonex.elsa.firebase.model.SurveyPopupModel;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.iap.SubscriptionUtils;
import us.brinonex.elsa.user.UserProfileType;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.LocaleHelper;

public class SurveyPopupHandler {
    //Screen
    private final ScreenBase screen;

    //Survey popup model
    private SurveyPopupModel surveyModel;

    //Alert dialog
    private AlertDialog dialog;

    /**
     * May be null if the global context has no preferences. canShowSurvey and the submit handler
     * both check for this.
     */
    private Preference prefs;

    /**
     * May be null. Every analytics call in this class is guarded, so a null tracker only drops the
     * events.
     */
    private final AnalyticsTracker tracker;

    public SurveyPopupHandler(ScreenBase screen, AnalyticsTracker tracker) {
        this.screen = screen;
        this.tracker = tracker;
        this.prefs = GlobalContext.get(GlobalContext.PREFS);
    }

    /**
     * Sends one SURVEY_SUBMIT event with two entries: the answer type from the model and the raw
     * text the user typed. Nothing is sent when the tracker is null.
     */
    private void recordSurveyAnswer(final String answerType, final String value) {
        if (tracker != null) {
            Map<String, String> params = new HashMap<>();

            //Answer type
            params.put("Answer Type", answerType);

            //Answer
            params.put("Answer", value);

            tracker.recordEventWithParams(AnalyticsEvent.SURVEY_SUBMIT, params);
        }
    }

    /**
     * Parses the survey JSON into surveyModel, replacing it on every call. Returns true as soon as
     * one content item's language matches the device language. If parsing fails, the model is
     * null, or nothing matches, it records "abtest flag_survey" as false. An empty or missing
     * content list returns false early, without setting that property.
     */
    private boolean hasSurveyForLanguage() {
        // This fallback is used only when no remote-config instance is registered. A config
        // instance that exists always supplies its own string instead.
        String defaultValue = "{\"answer_type\":\"phone\",\"content\":[{\"language\":\"vi\",\"title\":\"Ưu đãi đặc biệt\",\"message\":\"Ưu đãi đặc biệt chỉ dành cho thành viên mới. Nhận ưu đãi tới 80% học phí. Đăng ký ngay để được tư vấn qua điện thoại!\",\"placeholder\":\"Nhập số điện thoại của bạn\",\"success_message\":\"Cám ơn bạn đã đăng ký. Bộ phận tư vấn của Vocaly sẽ liên hệ với bạn trong thời gian sớm nhất.\"}]}";

        FirebaseRemoteConfig mFirebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        String surveyJSON = mFirebaseRemoteConfig != null? mFirebaseRemoteConfig.getString("flag_survey") : defaultValue;
        String language = LocaleHelper.getLanguage(screen);

        try {
            surveyModel = GsonFactory.get().fromJson(surveyJSON, SurveyPopupModel.class);
            if (surveyModel != null) {
                List<Content> content = surveyModel.getContent();
                if (ListUtils.isNullOrEmpty(content)) {
                    return false;
                }

                for (Content item : content) {
                    // The match ignores case, so a device language "VI" matches an item marked
                    // "vi".
                    if (language.equalsIgnoreCase(item.getLanguage())) {
                        return true;
                    }
                }
            }
        } catch (JsonSyntaxException ex) {
        }

        if (tracker != null) {
            tracker.setUserProperty("abtest flag_survey", false);
        }
        return false;
    }

    /**
     * The checks are joined by &&, so they stop at the first failure. The remote JSON is parsed
     * only when there are preferences, no phone number has been submitted, the user type is
     * allowed, and the subscription is in trial or has expired. If an earlier check fails,
     * surveyModel keeps its earlier value.
     */
    public boolean canShowSurvey() {
        if (prefs == null) {
            return false;
        }

        // With no stored profile the type is null. Null is neither the guest nor the host type, so
        // it counts as valid.
        UserProfileType userType = prefs.getUserProfile() != null? prefs.getUserProfile().getUserType() : null;
        boolean isUserInValidType = (userType != UserProfileType.GUEST_USER) && (userType != UserProfileType.HOST_USER);

        return (!prefs.hasUserSubmittedPhoneNumber())
                && isUserInValidType
                && SubscriptionUtils.isSubscriptionInTrialOrExpired()
                && hasSurveyForLanguage();
    }

    /**
     * Does nothing before the first showSurveyPopup call, because dialog is only created there.
     */
    public void cancel() {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * The dialog is created and stored before the early returns. If no content matches, isShowing
     * stays false and cancel only cancels a dialog that was never shown.
     */
    public void showSurveyPopup() {
        //Create dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(screen);
        View dialogView = View.inflate(screen, R.layout.dialog_survey, null);
        builder.setView(dialogView);
        dialog = builder.create();

        //Views
        final EditText phoneNumber = dialogView.findViewById(R.id.phone_number_edittext);
        TextView titleView = dialogView.findViewById(R.id.title);
        TextView messageView = dialogView.findViewById(R.id.message);
        Button sendNowButton = dialogView.findViewById(R.id.ok_button);
        TextView skipButton = dialogView.findViewById(R.id.cancel_button);


        String language = LocaleHelper.getLanguage(screen);
        // surveyModel is set only by hasSurveyForLanguage, so the popup cannot appear unless
        // canShowSurvey reached that check.
        if (surveyModel == null) {
            return;
        }

        //Answer type
        if (surveyModel.getAnswerType().equalsIgnoreCase("phone")) {
            //Phone keypad for phone answers
            phoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        List<Content> content = surveyModel.getContent();
        if (ListUtils.isNullOrEmpty(content)) {
            return;
        }

        // Only the first item whose language matches is used. The return at the end of this block
        // skips any later matches.
        for (Content item : content) {
            if (language.equalsIgnoreCase(item.getLanguage())) {
                //Title
                titleView.setText(item.getTitle());

                //Message
                messageView.setText(item.getMessage());

                //Phone number placeholder
                phoneNumber.setHint(item.getPlaceholder());

                // Shows the item's success text, closes the dialog, records the typed text, and
                // marks the number as submitted. The text is not checked, so an empty field is
                // recorded and still counts as a submission.
                sendNowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Show success message
                        AlertUtils.showShortToast(item.getSuccessMessage());

                        if (dialog != null) {
                            dialog.cancel();
                        }

                        //Record user answer
                        recordSurveyAnswer(surveyModel.getAnswerType(), phoneNumber.getText().toString());

                        //Save status: user submitted phone number
                        if (prefs != null) {
                            // After this is saved, canShowSurvey returns false from its first
                            // condition, so the survey is not offered again.
                            prefs.updateUserSubmittedPhoneNumber(true);
                        }
                    }
                });

                // Skip only closes the dialog and saves nothing, so the survey can be offered
                // again the next time canShowSurvey passes.
                skipButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null) {
                            dialog.cancel();
                        }
                    }
                });

                if (tracker != null) {
                    // Sets the property to true once matching content is found, even if the
                    // activity has closed and the dialog is never shown.
                    tracker.setUserProperty("abtest flag_survey", true);
                }

                //Show dialog
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(false);
                if (!screen.isActivityClosed()) {
                    dialog.show();
                }
                // Stops after the first matching language so the listeners and dialog are set up
                // only once.
                return;
            }
        }
    }
}
