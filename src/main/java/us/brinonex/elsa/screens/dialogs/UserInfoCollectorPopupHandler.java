/*
 * Decides, after a lesson count is reached, whether to show a survey popup configured as JSON in
 * Firebase Remote Config. It then stores the answers in preferences and reports them to analytics
 * and to the user server. The constructor parses the config once. check picks the content for the
 * UI language, or a built-in English default, marks the question as seen and shows the popup;
 * otherwise it calls the listener at once. A single-select answer "job-student" can open a second
 * question from content2. Submit and the close icon end by calling onCheckComplete, except when
 * submit hands over to the second question.
 */
package us.brinonex.elsa.screens.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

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
import us.brinonex.elsa.api.user.server.model.post.InfoCollector;
import us.brinonex.elsa.api.user.server.model.post.InfoCollectorData;
import us.brinonex.elsa.firebase.model.InfoCollectorAnswerType;
import us.brinonex.elsa.firebase.model.InfoCollectorContent;
import us.brinonex.elsa.firebase.model.UserAnswer;
import us.brinonex.elsa.firebase.model.UserInfoCollector;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.dialogs.adapter.UserInfoCollectorAdapter;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.user.UserLevelInfo;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringUtils;

public class UserInfoCollectorPopupHandler {

    private final ScreenBase screen;
    /**
     * Parsed once in the constructor; null when no remote config is bound or the config value is
     * empty.
     */
    private UserInfoCollector collector;

    public UserInfoCollectorPopupHandler(ScreenBase screen) {
        this.screen = screen;
        loadConfig();
    }

    private void loadConfig() {
        FirebaseRemoteConfig mFirebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        String configString = mFirebaseRemoteConfig != null ? mFirebaseRemoteConfig.getString("info_collector_key1") : "";
        this.collector = !StringUtils.isNullOrEmpty(configString)
                ? (UserInfoCollector) GsonFactory.fromJson(configString, UserInfoCollector.class)
                : null;
    }

    /**
     * Returns a selection only when all of these hold: completeLesson equals the collector's
     * lesson count; content and key exist; preferences hold a level info list; the key is not
     * stored yet; and content with at least one answer is found. For lesson count 3, check(3) may
     * show the popup, while check(2), check(4) and check(-1) get null.
     */
    CollectorSelection selectCollector(int completeLesson, UserInfoCollector collector, Preference preference, String language) {
        if (completeLesson == -1) {
            return null;
        }

        if(collector == null ||
                collector.getLessonCount() != completeLesson ||
                collector.getContent() == null ||
                StringUtils.isNullOrEmpty(collector.getKey()) ||
                preference == null ||
                preference.getUserLevelInfos() == null ||
                hasAnswered(collector.getKey(), preference.getUserLevelInfos()))  {
            return null;
        }

        // "key" is always passed here, so a missing language match falls back to the built-in
        // default instead of null.
        InfoCollectorContent content = findContent(collector.getContent(), language, "key");
        if (content != null && !ListUtils.isNullOrEmpty(content.getAnswers())) {
            List<UserLevelInfo> list = preference.getUserLevelInfos();
            // The key is stored with an empty answer list before the popup appears, so hasAnswered
            // is true next time even if the user closes the popup without answering.
            list.add(new UserLevelInfo(collector.getKey(), new ArrayList<>()));
            preference.updateUserLevelInfo(list);
            return new CollectorSelection(collector, content);
        }

        return null;
    }

    /**
     * Compares keys ignoring case and skips entries without a question key; a null or empty list
     * counts as not answered.
     */
    private boolean hasAnswered(String key, List<UserLevelInfo> userLevelInfos) {
        if (ListUtils.isNullOrEmpty(userLevelInfos))
            return false;

        for (UserLevelInfo levelInfo : userLevelInfos) {
            if (!StringUtils.isNullOrEmpty(levelInfo.getQuestionKey()) && levelInfo.getQuestionKey().equalsIgnoreCase(key))
                return true;
        }

        return false;
    }

    /**
     * Closes the popup and completes the check when the back key is released.
     */
    static boolean handleBackKey(UserInfoCollectionCompleteListener listener, DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Only the non-canceled key-up event counts, so one back press acts once even though down
        // and up events both arrive. Returning true consumes the key; with a null listener, the
        // key goes on to the dialog's normal handling.
        if (listener != null && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
            if (dialogInterface != null) {
                dialogInterface.cancel();
            }
            listener.onCheckComplete();
            return true;
        }
        return false;
    }

    /**
     * Pairs the collector with the content chosen for the user's language, as returned by
     * selectCollector.
     */
    class CollectorSelection {
        final UserInfoCollector collector;
        final InfoCollectorContent content;

        CollectorSelection(UserInfoCollector collector, InfoCollectorContent infoCollectorContent) {
            this.collector = collector;
            this.content = infoCollectorContent;
        }
    }

    /**
     * For "key", a missing match yields the built-in English content. For any other key, such as
     * "key2", it yields null, which the submit handler treats as no second question.
     */
    private InfoCollectorContent findContent(List<InfoCollectorContent> list, String language, String questionKey) {
        InfoCollectorContent contentToBeShown = findContentForLanguage(list, language);
        if (questionKey.equalsIgnoreCase("key") && contentToBeShown == null) {
            return createDefaultContent();
        } else {
            return contentToBeShown;
        }
    }

    /**
     * Finds the user info collector content for the given locale. Falls back to the content of
     * the default language when there is none for the locale.
     */
    private InfoCollectorContent findContentForLanguage(List<InfoCollectorContent> list, String uiLocale) {
        String defaultLang = Language.getDefaultLanguage().getLanguageCode();
        InfoCollectorContent defaultContent = null;

        // A null or empty locale is replaced by the default language code, so the loop then
        // matches only default-language content.
        if (StringUtils.isNullOrEmpty(uiLocale)) {
            uiLocale = defaultLang;
        }

        if (list == null || list.isEmpty())
            return defaultContent;

        // loop through all default & local groups and find matching record.
        for (InfoCollectorContent content : list) {
            if (content == null || StringUtils.isNullOrEmpty(content.getLang())) {
                continue;
            }
            if (content.getLang().equalsIgnoreCase(uiLocale)) {
                return content;
            }

            if (content.getLang().equalsIgnoreCase(defaultLang)) {
                defaultContent = content;
            }
        }
        return defaultContent;
    }

    /**
     * Fallback used only for the first question when no content matches; it has six fixed answers
     * and language "en".
     */
    private InfoCollectorContent createDefaultContent() {
        List<UserAnswer> answers = new ArrayList<>();
        answers.add(new UserAnswer("For work", "motive-work"));
        answers.add(new UserAnswer("Daily Conversation", "motive-daily"));
        answers.add(new UserAnswer("Travel", "motive-travel"));
        answers.add(new UserAnswer("Living abroad", "motive-abroad"));
        answers.add(new UserAnswer("IELTS, TOEFL, TOEIC", "motive-IETLS_TOEFL_TOEIC"));
        answers.add(new UserAnswer("Other", "motive-other"));

        return new InfoCollectorContent("en",
                "Why are you learning English?",
                "Check all that apply",
                answers);
    }

    /**
     * The listener is called directly when nothing is selected, so it must not be null.
     */
    public void check(int completeLesson, UserInfoCollectionCompleteListener listener) {
        String language = LocaleHelper.getLanguage(screen);
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        CollectorSelection selection = selectCollector(completeLesson, collector, preference, language);
        if(selection != null && selection.collector != null && selection.content != null) {
            showCollectorPopup(selection.collector, selection.content, completeLesson, "key", listener);
        } else {
            listener.onCheckComplete();
        }
    }

    /**
     * Builds the popup for one question: "key" for the first, "key2" for the follow-up.
     * selectedAnswer is shared with the adapter and read back on submit. This method calls itself
     * for the follow-up question.
     */
    private void showCollectorPopup(UserInfoCollector collector, InfoCollectorContent content, int completeLesson, String questionKey, UserInfoCollectionCompleteListener listener) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(screen);
        View view = View.inflate(screen, R.layout.multi_answer_dialog_survey, null);
        builder.setView(view);
        // The key listener gets the completion listener, so the back key can also finish the
        // check.
        UserInfoCollectorKeyListener keyDismissListener = new UserInfoCollectorKeyListener(listener);
        AlertDialog dialog = builder.setOnKeyListener(keyDismissListener).create();

        List<UserAnswer> selectedAnswer = new ArrayList<>();

        // Show Message
        String message = content.getMessage();
        String messageUnderText = content.getMessageUnderText();

        TextView textView = (TextView) view.findViewById(R.id.message);
        if (!StringUtils.isNullOrEmpty(message)) {
            textView.setText(message);
        }

        TextView messageUnderTextView = (TextView) view.findViewById(R.id.message_under_text);
        // The sub-text appears only for multi-select questions.
        if (!StringUtils.isNullOrEmpty(messageUnderText)
                && !StringUtils.isNullOrEmpty(collector.getAnswerType())
                && collector.getAnswerType().equalsIgnoreCase(InfoCollectorAnswerType.MULTI_SELECT.getType())) {
            messageUnderTextView.setText(messageUnderText);
        }

        RecyclerView answerList = (RecyclerView) view.findViewById(R.id.answer_list);
        answerList.setHasFixedSize(true);

        answerList.setLayoutManager(new LinearLayoutManager(screen));
        UserInfoCollectorAdapter userInfoCollectorAdapter = new UserInfoCollectorAdapter(content.getAnswers(), selectedAnswer, InfoCollectorAnswerType.Companion.getInfoCollectorAnswerType(collector.getAnswerType()));
        answerList.setAdapter(userInfoCollectorAdapter);

        TextView submitButton = (TextView) view.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(questionKey.equalsIgnoreCase("key")) {
                    if (!ListUtils.isNullOrEmpty(selectedAnswer)) {
                        // The follow-up runs only for a single-select question whose first
                        // selected answer is "job-student". This popup is canceled before the
                        // second one is built.
                        if (InfoCollectorAnswerType.SINGLE_SELECT.getType().equalsIgnoreCase(collector.getAnswerType()) &&
                                selectedAnswer.get(0).getKey().equalsIgnoreCase("job-student")) {
                            if (dialog.isShowing()) {
                                dialog.cancel();
                            }
                            InfoCollectorContent content = null;
                            // The second content is looked up with "key2", so there is no built-in
                            // fallback: with no match, the check ends here.
                            if (collector.getContent2() != null && !ListUtils.isNullOrEmpty(collector.getContent2())) {
                                content = findContent(collector.getContent2(), LocaleHelper.getLanguage(screen), "key2");
                            }
                            if (content != null) {
                                showCollectorPopup(collector, content, completeLesson, "key2", listener);
                            } else {
                                listener.onCheckComplete();
                            }

                        } else {
                            listener.onCheckComplete();
                            if (dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }

                    } else {
                        listener.onCheckComplete();

                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                } else {
                    listener.onCheckComplete();
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                }

                // Saving runs for every submit path, even with no answer selected. For the first
                // question, resetAnswers replaces all stored level infos with this one entry,
                // dropping the placeholder from selectCollector. The "key2" entry is appended
                // instead. This save happens after the follow-up popup is shown but before it can
                // be submitted, so the final list reads [key, key2].
                String userKey = questionKey.equalsIgnoreCase("key") ? collector.getKey() : collector.getKey2();
                saveUserLevelInfo(userKey, selectedAnswer, questionKey.equalsIgnoreCase("key"));
                trackCollectorShown(completeLesson, userKey, message,
                        collector.getAnswerType(), selectedAnswer, "Continue");


            }
        });

        ImageView closeIcon = (ImageView) view.findViewById(R.id.close_icon);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always tracks under the first key, even on the follow-up question. Nothing is
                // saved, so the placeholder stored by selectCollector stays and the first question
                // is not offered again.
                trackCollectorShown(completeLesson, collector.getKey(), message,
                        collector.getAnswerType(), null, "Cancel");

                if (dialog.isShowing()) {
                    dialog.cancel();
                }
                listener.onCheckComplete();
            }
        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCanceledOnTouchOutside(false);

        // If the screen is already closed, the popup is not shown and this method never calls the
        // listener.
        if (!screen.isActivityClosed()) {
            dialog.show();
        }
    }

    private void saveUserLevelInfo(String collectorKey, List<UserAnswer> selectedAnswers, boolean resetAnswers) {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        if (preference != null) {
            // A reset starts from an empty list; otherwise a null stored list means nothing is
            // written.
            List<UserLevelInfo> userLevelInfos = resetAnswers ? new ArrayList<>() : preference.getUserLevelInfos();
            if (userLevelInfos == null)
                return;
            userLevelInfos.add(new UserLevelInfo(collectorKey, selectedAnswers));
            preference.updateUserLevelInfo(userLevelInfos);
        }
    }


    /**
     * Builds the event parameters from whichever values are present. Each selected answer key
     * becomes its own parameter set to true.
     */
    private void trackCollectorShown(int complete_lesson_count, String collectorKey, String message, String answerType, List<UserAnswer> selectedAnswers, String buttonPressed) {
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);

        Map<String, Object> map = new HashMap<>();
        if (!StringUtils.isNullOrEmpty(message)) {
            map.put("Message", message);
        }

        if (!StringUtils.isNullOrEmpty(answerType)) {
            map.put("Answer Type", answerType);
        }

        if (!StringUtils.isNullOrEmpty(collectorKey)) {
            map.put("ID", collectorKey);
        }

        if (!StringUtils.isNullOrEmpty(screen.getScreenIdentifier())) {
            map.put("From", screen.getScreenIdentifier());
        }

        map.put("Lesson Finished Count", complete_lesson_count);
        map.put("Button Pressed", buttonPressed);

        if (!ListUtils.isNullOrEmpty(selectedAnswers)) {
            List<String> tempList = new ArrayList<>();
            for (UserAnswer userAnswer : selectedAnswers) {
                if (!StringUtils.isNullOrEmpty(userAnswer.getKey())) {
                    map.put(userAnswer.getKey(), true);
                    tempList.add(userAnswer.getKey());
                }
            }

            // The user property holds the first key for single-select answers and a JSON array
            // otherwise, e.g. ["motive-work","motive-travel"] for a multi-select question.
            if (!tempList.isEmpty()) {
                // Update analytics user properties
                if (analyticsTracker != null) {
                    analyticsTracker.setUserProperty(collectorKey,
                            InfoCollectorAnswerType.SINGLE_SELECT.getType().equalsIgnoreCase(answerType)? tempList.get(0) : GsonFactory.get().toJson(tempList));
                    analyticsTracker.setFirebaseUserProperty(collectorKey,
                            InfoCollectorAnswerType.SINGLE_SELECT.getType().equalsIgnoreCase(answerType)? tempList.get(0) : GsonFactory.get().toJson(tempList));
                }

                String userId = "";
                Preference preference = GlobalContext.get(GlobalContext.PREFS);
                UserProfile userProfile = preference.getUserProfile();
                if (userProfile != null) {
                    userId = userProfile.getUserId();
                }

                // Post the answers to the user server
                if (!StringUtils.isNullOrEmpty(userId)) {
                    UserServerClientConfig.getUserServerInterface().postInfoCollector(new InfoCollector(userId, new InfoCollectorData(collectorKey, answerType, tempList))).enqueue(new CustomCallback<Void>() {
                        @Override
                        public void response(Call<Void> call, Response<Void> response) {
                        }

                        @Override
                        public void failure(Call<Void> call, Throwable t) {
                        }
                    });
                }
            }
        }

        // Record the event
        if (analyticsTracker != null) {
            // The shown event is recorded on every call, whether or not answers were chosen.
            analyticsTracker.recordEventWithParams(AnalyticsEvent.USER_INFO_COLLECTOR_SHOWN, map);
        }
    }

    /**
     * Called when the check ends, either because no popup was due or because the popup was closed
     * or submitted.
     */
    public interface UserInfoCollectionCompleteListener {
        void onCheckComplete();
    }

}
