/*
 * Holds one hint type and whether that hint has been shown. The tracker sets the flag through
 * setValue and saves the lists that contain it.
 */
package us.brinonex.elsa.tutorial;

public class TutorialHolder {
    /**
     * Hint codes are matched by value through getHintType; they are not numbered in the order they
     * are declared.
     */
    public static final int MIC_POP_UP_HINT = 0;
    public static final int NATIVE_SPEAKER_POP_UP_HINT = 1;
    public static final int NATIVE_SPEAKER_POP_UP_HINT_CONVERSATION = 4;
    public static final int USER_ICON_POP_UP_HINT = 2;
    public static final int SKIP_POP_UP_HINT = 3;
    public static final int USER_SEARCH_BACK_HINT = 5;
    public static final int WORD_COLOR_HINT = 6;
    private final int hintType;
    private boolean value;

    public TutorialHolder(int hintType, boolean value) {
        this.hintType = hintType;
        this.value = value;
    }

    public int getHintType() {
        return hintType;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
