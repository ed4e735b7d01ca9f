package us.brinonex.elsa.screens.game.assessment;

import android.content.Context;

import java.io.File;

import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.global.AssetManager;
import us.brinonex.elsa.utils.FileUtils;

/**
 * The general assessment test ships with the app as the asset "general_v3.zip". It unpacks into
 * the assessment directory as general_v3/assessment.json, where AssessmentHelper falls back to it.
 */
public class AssessmentExtractor {

    public static final String GENERAL_ASSESSMENT_ID = "general_v3";
    private static final String GENERAL_ASSESSMENT_ZIP = GENERAL_ASSESSMENT_ID + ".zip";
    private static final String ASSESSMENT_JSON = "assessment.json";

    public static boolean isGeneralAssessmentAvailable() {
        return new File(AppDirectoryPath.APP_ASSESSMENT_DIRECTORY_PATH + File.separator
                + GENERAL_ASSESSMENT_ID + File.separator + ASSESSMENT_JSON).exists();
    }

    /**
     * Downloaded tests share the directory, so it is not cleared first.
     */
    public static void extractGeneralAssessmentLessons(Context context) {
        File destination = FileUtils.getAssessmentDirectory();
        new AssetManager(context).extractAssetZipFile(GENERAL_ASSESSMENT_ZIP, destination);
    }
}
