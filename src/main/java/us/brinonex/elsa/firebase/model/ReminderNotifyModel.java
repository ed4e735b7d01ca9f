/*
 * Pairs a language code with a notification title, read by Gson from JSON or produced by
 * getDefault as an English fallback keyed by RemoteConfigKeys values.
 */
package us.brinonex.elsa.firebase.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import us.brinonex.elsa.firebase.RemoteConfigKeys;
import us.brinonex.elsa.user.Language;

public class ReminderNotifyModel {

    @Expose
    @SerializedName("lang")
    private final String language;

    @Expose
    @SerializedName("title_text")
    private final String titleText;

    public ReminderNotifyModel(String language, String titleText) {
        this.language = language;
        this.titleText = titleText;
    }

    /**
     * Any key outside the six cases keeps the starting title, which equals the NOTIFY_DAILY_V1
     * text. For example, passing REGISTRATION_NOTIFY_HOURS_1 yields the daily reminder. A null key
     * throws NullPointerException at the string switch.
     */
    public static ReminderNotifyModel getDefault(String key) {
        String titleText = "Hey you! Time to practice English. Only 10 minutes!";

        switch (key) {
            case RemoteConfigKeys.NOTIFY_DAILY_V1:
                titleText = "Hey you! Time to practice English. Only 10 minutes!";
                break;
            case RemoteConfigKeys.FRESH_INSTALL_NOTIFY_TEXT_1_V1:
                titleText = "I miss you already. Can we practice now?";
                break;
            case RemoteConfigKeys.FRESH_INSTALL_NOTIFY_TEXT_2_V1:
                titleText = "Your lesson is waiting for you. Let's practice now.";
                break;
            case RemoteConfigKeys.REGISTRATION_NOTIFY_TEXT_1_V1:
                titleText = "It's time to train your voice and ears with me!";
                break;
            case RemoteConfigKeys.REGISTRATION_NOTIFY_TEXT_2_V1:
                titleText = "Speaking confidently can increase salaries by 40%";
                break;
            case RemoteConfigKeys.REGISTRATION_NOTIFY_TEXT_3_V1:
                titleText = "It's time to train your voice and ears.";
                break;
        }

        // The language is the English code whatever key was given, matching the English literals
        // chosen above.
        return new ReminderNotifyModel(Language.ENGLISH.getLanguageCode(), titleText);
    }

    public String getLanguage() {
        return language;
    }

    public String getTitleText() {
        return titleText;
    }
}
