package us.brinonex.elsa.game;

/**
 * How a game screen was opened: a normal lesson question, a question opened from another one
 * (IELTS word practice), the assessment, the dictionary, or a word bank review.
 */
public enum QuestionType {
    NORMAL_QUESTION("normal_question"),
    SUB_QUESTION("sub_question"),
    ASSESSMENT("assessment"),
    DICTIONARY("dictionary"),
    DICTIONARY_CUSTOM_LIST("dictionary_custom_list"),
    DICTIONARY_VOICE_INPUT("dictionary_voice_input"),
    WORD_BANK("word_bank");

    private final String type;

    QuestionType(String type) {
        this.type = type;
    }

    /**
     * Matches the string form ignoring case; null or unknown input is a normal question.
     */
    public static QuestionType from(String type) {
        for (QuestionType questionType : values()) {
            if (questionType.type.equalsIgnoreCase(type)) {
                return questionType;
            }
        }
        return NORMAL_QUESTION;
    }

    @Override
    public String toString() {
        return type;
    }
}
