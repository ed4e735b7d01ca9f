package us.brinonex.elsa.score;

import java.util.HashMap;
import java.util.Map;

import us.brinonex.elsa.api.user.server.model.receive.lesson.SkillScore;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.score.model.GlobalScoreModel;

/**
 * Reads and updates the user's overall scores (Preference.getGlobalScoreHolder): the global
 * native speaker percentage, the skill scores and the score of each theme (skill), keyed by theme
 * id.
 */
public class GlobalScoreHandler {
    private final Preference prefs;

    public GlobalScoreHandler() {
        this.prefs = GlobalContext.get(GlobalContext.PREFS);
    }

    private GlobalScoreModel getModel() {
        return prefs != null ? prefs.getGlobalScoreHolder() : GlobalScoreModel.getDefaultConstructor(null);
    }

    public HashMap<String, SkillScore> getSkillScores() {
        HashMap<String, SkillScore> skillScores = getModel().getSkillScores();
        return skillScores != null ? skillScores : new HashMap<>();
    }

    /**
     * The stored score of the theme, or null when the theme has none yet.
     */
    public SkillScore getSkillScoreModel(String themeId) {
        if (themeId == null) {
            return null;
        }
        return getSkillScores().get(themeId);
    }

    /**
     * The score (0-100) of the theme, 0 when it has none.
     */
    public float getSkillScore(String themeId) {
        SkillScore skillScore = getSkillScoreModel(themeId);
        return skillScore != null ? skillScore.getScore() : 0f;
    }

    /**
     * The score of the theme the module belongs to.
     */
    public float getSkillScoreByModuleId(String moduleId) {
        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        if (contentHolder == null || moduleId == null) {
            return 0f;
        }
        return getSkillScore(contentHolder.getThemeIdFromModuleId(moduleId));
    }

    public float getGlobalAverageNativePercentage() {
        return getModel().getGlobalNativeSpeakerPercentage();
    }

    /**
     * Stores the global scores the server computed after a lesson. Skill scores not in the new map
     * keep their stored values.
     */
    public void onLessonFinished(float globalNativePercentage, float ons, float wss, float sis, float fls, float lis,
                                 float eps, float ielts, boolean bootstrap, HashMap<String, SkillScore> skillScores) {
        if (prefs == null) {
            return;
        }
        HashMap<String, SkillScore> mergedSkillScores = new HashMap<>(getSkillScores());
        if (skillScores != null) {
            for (Map.Entry<String, SkillScore> entry : skillScores.entrySet()) {
                if (entry.getValue() != null) {
                    mergedSkillScores.put(entry.getKey(), entry.getValue());
                }
            }
        }
        prefs.updateGlobalScoreHolder(new GlobalScoreModel(globalNativePercentage, bootstrap, ons, wss, sis, fls, lis, eps,
                mergedSkillScores, ielts));
    }
}
