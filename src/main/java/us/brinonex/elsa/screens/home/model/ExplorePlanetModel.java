/*
 * Holds one explore planet card as values fixed at construction, read through getters only. The
 * percentages and counts are taken as given. Nothing here derives lessonCompletionPercentage from
 * the two lesson counts or checks that they agree.
 */
package us.brinonex.elsa.screens.home.model;

import java.util.List;

/**
 * A planet (theme) card of the explore tab. scorePercentage is the user's skill score in it (0 for
 * a bootstrap score, which bootStrap flags) and lessonCompletionPercentage the share of its
 * lessons finished.
 */
public class ExplorePlanetModel {
    private final String name;
    private final String themeId;
    private final String iconLink;
    /**
     * A whole percent. A bootstrap score is held as 0, so isBootStrap is what tells a real 0 apart
     * from no score yet.
     */
    private final int scorePercentage;
    private final int finishedLessonCount;
    private final int totalLessonCount;
    /**
     * Stored and returned as the same list, so a change made through either reference shows up in
     * both.
     */
    private final List<String> moduleIds;
    private final boolean bootStrap;
    /**
     * Example: 3 of 12 lessons finished would give 25, but the constructor neither computes nor
     * checks it.
     */
    private final int lessonCompletionPercentage;

    public ExplorePlanetModel(String name, String themeId, String iconLink, int scorePercentage,
                              int finishedLessonCount, int totalLessonCount, List<String> moduleIds,
                              boolean bootStrap, int lessonCompletionPercentage) {
        this.name = name;
        this.themeId = themeId;
        this.iconLink = iconLink;
        this.scorePercentage = scorePercentage;
        this.finishedLessonCount = finishedLessonCount;
        this.totalLessonCount = totalLessonCount;
        this.moduleIds = moduleIds;
        this.bootStrap = bootStrap;
        this.lessonCompletionPercentage = lessonCompletionPercentage;
    }

    public int getFinishedLessonCount() {
        return finishedLessonCount;
    }

    public String getIconLink() {
        return iconLink;
    }

    public int getLessonCompletionPercentage() {
        return lessonCompletionPercentage;
    }

    public List<String> getModuleIds() {
        return moduleIds;
    }

    public String getName() {
        return name;
    }

    public int getScorePercentage() {
        return scorePercentage;
    }

    public String getThemeId() {
        return themeId;
    }

    public int getTotalLessonCount() {
        return totalLessonCount;
    }

    public boolean isBootStrap() {
        return bootStrap;
    }
}
