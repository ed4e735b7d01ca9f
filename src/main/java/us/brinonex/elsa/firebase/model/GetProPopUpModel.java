/*
 * Holds the text, link and background image of an upgrade popup. It is either filled by Gson from
 * JSON through the snake_case names in the SerializedName annotations, or built by getDefault as a
 * fallback from string resources. All fields are final and set once, by the constructor or by Gson
 * through reflection, and the getters just return them. getDefault picks one of three resource
 * sets by PopupConfirmUnlockPro.TYPE and tags each with the activity's current language from
 * LocaleHelper.
 */
package us.brinonex.elsa.firebase.model;

import android.app.Activity;

import com.google.gson.annotations.SerializedName;

import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.dialogs.PopupConfirmUnlockPro;
import us.brinonex.elsa.utils.LocaleHelper;

/**
 * No field has an Expose annotation, unlike GetProScreenModel, so a Gson built with
 * excludeFieldsWithoutExposeAnnotation would leave every field here unset.
 */
public class GetProPopUpModel {

    @SerializedName("lang")
    private final String language;

    @SerializedName("title_text")
    private final String title;

    @SerializedName("subtitle_text")
    private final String subtitle;

    /**
     * All three getDefault fallbacks pass an empty string here, so a highlighted subtitle appears
     * only when one is supplied through the constructor or JSON.
     */
    @SerializedName("subtitle_text_highlighted")
    private final String subtitleHighlighted;

    @SerializedName("description")
    private final String description;

    @SerializedName("benefit1_text")
    private final String benefit1;

    @SerializedName("benefit2_text")
    private final String benefit2;

    @SerializedName("button_text")
    private final String buttonText;

    @SerializedName("button_link")
    private final String buttonLink;

    @SerializedName("button_under_text")
    private final String buttonUnderText;

    @SerializedName("background_url")
    private final String backgroundUrl;

    public GetProPopUpModel(String language, String title, String subtitle, String subtitleHighlighted, String description, String benefit1,
                            String benefit2, String buttonText, String buttonLink, String buttonUnderText, String backgroundUrl) {
        this.language = language;
        this.title = title;
        this.subtitle = subtitle;
        this.subtitleHighlighted = subtitleHighlighted;
        this.description = description;
        this.benefit1 = benefit1;
        this.benefit2 = benefit2;
        this.buttonText = buttonText;
        this.buttonLink = buttonLink;
        this.buttonUnderText = buttonUnderText;
        this.backgroundUrl = backgroundUrl;
    }

    /**
     * For FINISH_ALL_FREE_LESSON, every text comes from the get_pro_key3_ resources. Any other
     * type without its own case falls to default, which leaves subtitle, description, link,
     * under-text and background as empty strings rather than null. A null type throws
     * NullPointerException at the switch.
     */
    public static GetProPopUpModel getDefault(Activity activity, PopupConfirmUnlockPro.TYPE type) {
        switch (type) {
            case FINISH_1_FREE_LESSON:
                // The button link and background URL are also string resources, so the fallback
                // link and image can differ per locale just like the text.
                return new GetProPopUpModel(LocaleHelper.getLanguage(activity), activity.getString(R.string.get_pro_key2_title_text),
                        activity.getString(R.string.get_pro_key2_subtitle_text), "",
                        activity.getString(R.string.get_pro_key2_description_text), activity.getString(R.string.get_pro_key2_benefit1_text),
                        activity.getString(R.string.get_pro_key2_benefit2_text), activity.getString(R.string.get_pro_key2_button_text),
                        activity.getString(R.string.get_pro_key2_button_link), activity.getString(R.string.get_pro_key2_button_under_text),
                        activity.getString(R.string.get_pro_key2_background_url));
            case FINISH_ALL_FREE_LESSON:
                return new GetProPopUpModel(LocaleHelper.getLanguage(activity), activity.getString(R.string.get_pro_key3_title_text),
                        activity.getString(R.string.get_pro_key3_subtitle_text), "",
                        activity.getString(R.string.get_pro_key3_description_text), activity.getString(R.string.get_pro_key3_benefit1_text),
                        activity.getString(R.string.get_pro_key3_benefit2_text), activity.getString(R.string.get_pro_key3_button_text),
                        activity.getString(R.string.get_pro_key3_button_link), activity.getString(R.string.get_pro_key3_button_under_text),
                        activity.getString(R.string.get_pro_key3_background_url));
            // The default case reuses the upgrade_to_pro_popup_ resources and has no description,
            // link or image.
            default:
                return new GetProPopUpModel(LocaleHelper.getLanguage(activity), activity.getString(R.string.upgrade_to_pro_popup_title_text), "", "",
                        "", activity.getString(R.string.upgrade_to_pro_popup_benefit_1_text), activity.getString(R.string.upgrade_to_pro_popup_benefit_2_text),
                        activity.getString(R.string.upgrade_to_pro_popup_button_text), "", "", "");
        }
    }

    public String getLanguage() {
        return language;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSubtitleHighlighted() {
        return subtitleHighlighted;
    }

    public String getDescription() {
        return description;
    }

    public String getBenefit1() {
        return benefit1;
    }

    public String getBenefit2() {
        return benefit2;
    }

    public String getButtonText() {
        return buttonText;
    }

    /**
     * An empty string in the default-case fallback. When Gson builds the object from JSON that
     * lacks button_link, it stays null, so callers can see either value.
     */
    public String getButtonLink() {
        return buttonLink;
    }

    public String getButtonUnderText() {
        return buttonUnderText;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }
}
