package us.brinonex.elsa.screens.handpointer;

/**
 * The axis a hand pointer moves along.
 */
public enum TranslationType {
    TRANSLATION_X("translationX"),
    TRANSLATION_Y("translationY");

    private final String property;

    TranslationType(String property) {
        this.property = property;
    }

    public String getProperty() {
        return property;
    }
}
