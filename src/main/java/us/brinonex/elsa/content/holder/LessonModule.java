package us.brinonex.elsa.content.holder;

/**
 * Module ids that are not part of the downloaded content but name special lesson sources.
 */
public enum LessonModule {
    ONBOARDING("onboarding"),
    ASK_ELSA("ask_elsa"),
    ASSESSMENT("assessment"),
    KARAOKE("karaoke"),
    CUSTOM_LIST("custom_list"),
    BUSINESS("business"),
    LOVE("love"),
    TRAVEL("travel"),
    CHALLENGE("challenge");

    private final String module;

    LessonModule(String module) {
        this.module = module;
    }

    public String getModule() {
        return module;
    }

    /**
     * Matches the module id ignoring case. Any other id (a regular content module) gives null.
     */
    public static LessonModule fromModule(String module) {
        if (module == null) {
            return null;
        }
        for (LessonModule lessonModule : values()) {
            if (lessonModule.module.equalsIgnoreCase(module)) {
                return lessonModule;
            }
        }
        return null;
    }
}
