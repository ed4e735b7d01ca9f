package us.brinonex.elsa.screens.game;

/**
 * The translations shown for the current question: the definition in English, the description
 * in the user's mother tongue (and its language code), the conversation question's and answer's
 * translations, and the usage example. Every text is "" until set.
 */
public class TranslationData {
    private String desEn = "";
    private String desMotherTongue = "";
    private String langMotherTongue = "";
    private String convTranslationQuestion = "";
    private String convTranslationAnswer = "";
    private String contentExample = "";

    public String getContentExample() {
        return contentExample;
    }

    public String getConvTranslationAnswer() {
        return convTranslationAnswer;
    }

    public String getConvTranslationQuestion() {
        return convTranslationQuestion;
    }

    public String getDesEn() {
        return desEn;
    }

    public String getDesMotherTongue() {
        return desMotherTongue;
    }

    public String getLangMotherTongue() {
        return langMotherTongue;
    }

    public void setContentExample(String contentExample) {
        this.contentExample = contentExample;
    }

    public void setConvTranslationAnswer(String convTranslationAnswer) {
        this.convTranslationAnswer = convTranslationAnswer;
    }

    public void setConvTranslationQuestion(String convTranslationQuestion) {
        this.convTranslationQuestion = convTranslationQuestion;
    }

    public void setDesEn(String desEn) {
        this.desEn = desEn;
    }

    public void setDesMotherTongue(String desMotherTongue) {
        this.desMotherTongue = desMotherTongue;
    }

    public void setLangMotherTongue(String langMotherTongue) {
        this.langMotherTongue = langMotherTongue;
    }
}
