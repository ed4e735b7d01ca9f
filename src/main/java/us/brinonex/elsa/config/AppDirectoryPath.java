/*
 * Builds every app file and directory path as a string once, when the class is first loaded. It
 * uses two roots. APP_BASE_PATH is the app's internal files directory plus "/Elsa".
 * APP_PRIMARY_EXTERNAL_STORAGE_PATH is the external files directory, or the internal one when
 * external storage is missing, plus "/Elsa". A third, hidden ".Elsa" root holds only the shared
 * directory. GlobalContext must already hold a context before anything here is first touched.
 * Nothing here creates the directories; callers must create them before writing.
 */
package us.brinonex.elsa.config;

import java.io.File;

import us.brinonex.elsa.global.GlobalContext;

public class AppDirectoryPath {
    /**
     * Static initializers run in textual order, so this and hiddenBasePath get their values before
     * the static block below reads them.
     */
    public final static File APP_BASE_DIR = GlobalContext.getContext().getFilesDir();
    public final static String APP_BASE_PATH;
    public final static String APP_PRIMARY_EXTERNAL_STORAGE_PATH;
    public final static String APP_SPEECH_DIRECTORY;
    public final static String FLAC_ENCODER_DIRECTORY;
    public final static String RAW_RECORDER_DIRECTORY;
    public final static String SPEECH_CONVERSATION_DIRECTORY;
    public final static String ADVANCED_CURRICULUM_DIRECTORY;
    public final static String USER_SUMMARY_DIRECTORY;
    public final static String USER_FAVORITES_DIRECTORY;
    public final static String SPEECH_PRACTICE_DIRECTORY;
    public final static String USER_PRACTICE_SPEECH_PATH;
    public final static String USER_PRACTICE_ORIGINAL_SPEECH_PATH;
    public final static String ON_BOARDING_DIRECTORY;
    public final static String APP_ASSESSMENT_DIRECTORY_PATH;
    public final static String APP_DOWNLOAD_DIRECTORY;
    public final static String APP_MODULES_DIRECTORY_PATH;
    public final static String APP_JSON_DIRECTORY_PATH;
    public final static String TEMP_DIRECTORY;
    public final static String APP_BASE_TEMP_DIRECTORY;
    public final static String PROFILE_PICTURE_PATH;
    public final static String KARAOKE_PATH;
    public final static String TEMP_PROFILE_PICTURE_PATH;
    public final static String WORD_A_DAY_DIRECTORY;
    public final static String USER_SEARCH_DIRECTORY;
    /**
     * This and the two other literal-valued constants below are compile-time constants, so the
     * compiler copies them into calling code, and using them does not load this class or need a
     * context.
     */
    public final static String USER_SEARCH_MP3_FILE = "search.mp3";
    public final static String LOG_DIRECTORY;
    public final static String ASSESSMENT = "assessment";
    public final static String SUMMARY = "summary";
    public final static String WORD_SOUND_DIRECTORY;
    public final static String FB_EVENT_HTML_FILE_PATH;
    public final static String COACH_ICONS_DIRECTORY;
    public final static String SHARED_DIRECTORY;

    /**
     * This must stay above the static block: Java rejects reading a static field in a static block
     * above its declaration, and the block needs this value for SHARED_DIRECTORY.
     */
    private final static String hiddenBasePath = resolveStorageRoot() + "/.Elsa";
    static {
        APP_BASE_PATH = APP_BASE_DIR.getPath() + "/Elsa";
        // This calls resolveStorageRoot again, separately from the hiddenBasePath call above, so
        // both ask the context again. When external storage is missing, this root and
        // APP_BASE_PATH both end up under the internal files directory as the same "/Elsa" folder.
        APP_PRIMARY_EXTERNAL_STORAGE_PATH = resolveStorageRoot() + "/Elsa";

        APP_SPEECH_DIRECTORY = APP_BASE_PATH + "/speeches";
        FLAC_ENCODER_DIRECTORY = APP_BASE_PATH + "/flac";
        RAW_RECORDER_DIRECTORY = APP_BASE_PATH + "/raw";
        SPEECH_CONVERSATION_DIRECTORY = APP_BASE_PATH + "/conversation";
        ADVANCED_CURRICULUM_DIRECTORY = APP_BASE_PATH + "/advanced_curriculum";
        USER_SUMMARY_DIRECTORY = APP_BASE_PATH + "/summary";
        USER_FAVORITES_DIRECTORY = APP_BASE_PATH + "/favorites";
        SPEECH_PRACTICE_DIRECTORY = APP_BASE_PATH + "/practice";
        // The practice recording and the original recording live in different directories: the
        // first under /practice, the second under /speeches.
        USER_PRACTICE_SPEECH_PATH = SPEECH_PRACTICE_DIRECTORY + "/practice.wav";
        USER_PRACTICE_ORIGINAL_SPEECH_PATH = APP_SPEECH_DIRECTORY + "/original.wav";

        ON_BOARDING_DIRECTORY = APP_PRIMARY_EXTERNAL_STORAGE_PATH + "/onboarding";
        APP_ASSESSMENT_DIRECTORY_PATH = APP_PRIMARY_EXTERNAL_STORAGE_PATH + "/assessment";
        APP_DOWNLOAD_DIRECTORY = APP_PRIMARY_EXTERNAL_STORAGE_PATH + "/downloads";
        APP_MODULES_DIRECTORY_PATH = APP_PRIMARY_EXTERNAL_STORAGE_PATH + "/modules";
        APP_JSON_DIRECTORY_PATH = APP_PRIMARY_EXTERNAL_STORAGE_PATH + "/jsons";

        // Two temp directories exist, this one under the external root and APP_BASE_TEMP_DIRECTORY
        // under the internal root; they are distinct paths.
        TEMP_DIRECTORY = APP_PRIMARY_EXTERNAL_STORAGE_PATH + "/tmp";

        APP_BASE_TEMP_DIRECTORY = APP_BASE_PATH + "/tmp";

        // Profile picture directory
        PROFILE_PICTURE_PATH = APP_PRIMARY_EXTERNAL_STORAGE_PATH + "/profile_picture";

        // Karaoke directory
        KARAOKE_PATH = APP_PRIMARY_EXTERNAL_STORAGE_PATH + "/karaoke";

        // Temp profile picture directory
        TEMP_PROFILE_PICTURE_PATH = APP_PRIMARY_EXTERNAL_STORAGE_PATH + "/temp_profile_picture";

        // Word a day directory
        WORD_A_DAY_DIRECTORY = APP_PRIMARY_EXTERNAL_STORAGE_PATH + "/wordaday";

        // User search directory
        USER_SEARCH_DIRECTORY = APP_PRIMARY_EXTERNAL_STORAGE_PATH + "/search";

        // Logs directory
        LOG_DIRECTORY = APP_PRIMARY_EXTERNAL_STORAGE_PATH + "/Logs";

        WORD_SOUND_DIRECTORY = APP_PRIMARY_EXTERNAL_STORAGE_PATH + "/word_sound";

        FB_EVENT_HTML_FILE_PATH = APP_PRIMARY_EXTERNAL_STORAGE_PATH + "/fb_event";

        COACH_ICONS_DIRECTORY = APP_PRIMARY_EXTERNAL_STORAGE_PATH + "/coach_icons";
        
        // This is the only path built on the hidden ".Elsa" root instead of the "/Elsa" roots.
        SHARED_DIRECTORY = hiddenBasePath + "/share";
    }

    /**
     * getExternalFilesDir(null) returns null when shared storage is unavailable, so the method
     * falls back to the internal files directory and never returns null on that path. It returns
     * the absolute path with no trailing slash, which is why callers append "/Elsa".
     */
    private static String resolveStorageRoot() {
        File external = GlobalContext.getContext().getExternalFilesDir(null);
        if (external == null) {
            external = GlobalContext.getContext().getFilesDir();
        }
        return external.getAbsolutePath();
    }
}
