/*
 * Carries the content of the paid-plan screen: a title, three benefit lines, a background image
 * URL, terms text and a list of PackageDetails. It is either read by Gson from JSON or built by
 * getDefault as a hard-coded English fallback. Every field is marked Expose, so all of them are
 * still filled when Gson is set to skip unannotated fields.
 */
package us.brinonex.elsa.firebase.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.user.Language;

public class GetProScreenModel {

    @Expose
    @SerializedName("lang")
    private final String language;

    @Expose
    @SerializedName("title_text")
    private final String title;

    @Expose
    @SerializedName("benefit1_text")
    private final String benefit1;

    @Expose
    @SerializedName("benefit2_text")
    private final String benefit2;

    @Expose
    @SerializedName("benefit3_text")
    private final String benefit3;

    @Expose
    @SerializedName("background_url")
    private final String backgroundUrl;

    @Expose
    @SerializedName("terms_text")
    private final String termsText;

    /**
     * Stored as passed in and returned as is by getItems, so a caller that modifies the returned
     * list changes this model's list.
     */
    @Expose
    @SerializedName("items")
    private final List<PackageDetails> items;

    public GetProScreenModel(String language, String title, String benefit1, String benefit2, String benefit3, String backgroundUrl, String termsText, List<PackageDetails> items) {
        this.language = language;
        this.title = title;
        this.benefit1 = benefit1;
        this.benefit2 = benefit2;
        this.benefit3 = benefit3;
        this.backgroundUrl = backgroundUrl;
        this.termsText = termsText;
        this.items = items;
    }

    /**
     * Builds a new ArrayList on each call, so editing one returned default does not affect the
     * next. The three packages are listed month, quarter, year, and only the yearly one has a
     * non-empty last argument.
     */
    public static GetProScreenModel getDefault() {
        List<PackageDetails> items = new ArrayList<>();
        items.add(new PackageDetails("one_month", "1 Month", "Billed monthly", "", ""));
        items.add(new PackageDetails("three_months", "3 Months", "Billed quarterly", "", ""));
        items.add(new PackageDetails("one_year", "1 Year", "Billed yearly", "", "Super Saving"));

        // The language code comes from Language.ENGLISH and the texts are literals, so unlike
        // GetProPopUpModel.getDefault this fallback does not follow the device locale.
        return new GetProScreenModel(Language.ENGLISH.getLanguageCode(), "Unlock VOXA PRO to get unlimited access to all lessons",
                "1200+ lessons on exclusive topics", "Dictionary with videos on how to pronounce popular words",
                "Frequently updated content", "https://content-media.example/_extras_/UNLOCK/unlock_bg@3x.jpg",
                "Yearly subscription automatically renews each year, quarterly subscription automatically renews every 3 months, and monthly subscriptions automatically renews each month. Cancel anytime in Subscriptions on Google Play.", items);
    }

    public String getLanguage() {
        return language;
    }

    public String getTitle() {
        return title;
    }

    public String getBenefit1() {
        return benefit1;
    }

    public String getBenefit2() {
        return benefit2;
    }

    public String getBenefit3() {
        return benefit3;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public String getTermsText() {
        return termsText;
    }

    public List<PackageDetails> getItems() {
        return items;
    }
}
