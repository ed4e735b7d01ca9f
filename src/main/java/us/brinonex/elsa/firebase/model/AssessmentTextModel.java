package us.brinonex.elsa.firebase.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import us.brinonex.elsa.R;
import us.brinonex.elsa.user.Language;

/**
 * The practice screen's assessment button text in one language (remote key assessment_text).
 */
public class AssessmentTextModel {

    @SerializedName("lang")
    private final String lang;

    @SerializedName("text")
    private final String text;

    public AssessmentTextModel(String lang, String text) {
        this.lang = lang;
        this.text = text;
    }

    /**
     * English, with the app's own "learn faster" text.
     */
    public static AssessmentTextModel getDefault(Context context) {
        return new AssessmentTextModel(Language.ENGLISH.getLanguageCode(), context.getString(R.string.learn_faster));
    }

    public String getLang() {
        return lang;
    }

    public String getText() {
        return text;
    }
}
