/*
 * Holds one practice-screen planet row as values fixed at construction, except the astronaut flag,
 * which can later be switched on but never off. The conquered flag is passed in, not worked out
 * here from scorePercentage or the lesson counts.
 */
package us.brinonex.elsa.screens.home.model;

import java.util.List;

import us.brinonex.elsa.api.content.server.model.Module;

/**
 * A planet (theme) row of the practice screen. A planet is conquered at a score of 80 or once all
 * its lessons are played; the astronaut marks the planet to continue with.
 */
public class PlanetModel {
    private final String name;
    private final String themeId;
    private final String iconLink;
    private final String difficultyInfo;
    private final int scorePercentage;
    /**
     * Stored and returned as the same list, not a copy.
     */
    private final List<Module> moduleList;
    private final int totalLessonCount;
    private final int finishedLessonCount;
    /**
     * Set by the caller. By the class comment's rule, a score of 80 with 3 of 10 lessons played
     * counts as conquered, and so does a score of 40 with 10 of 10. The constructor checks neither
     * case.
     */
    private final boolean conquered;
    /**
     * The only mutable field, so a row can be marked after it has been built.
     */
    private boolean astronautGuyEnabled;

    public PlanetModel(String name, String themeId, String iconLink, String difficultyInfo, int scorePercentage,
                       List<Module> moduleList, int totalLessonCount, int finishedLessonCount, boolean conquered,
                       boolean astronautGuyEnabled) {
        this.name = name;
        this.themeId = themeId;
        this.iconLink = iconLink;
        this.difficultyInfo = difficultyInfo;
        this.scorePercentage = scorePercentage;
        this.moduleList = moduleList;
        this.totalLessonCount = totalLessonCount;
        this.finishedLessonCount = finishedLessonCount;
        this.conquered = conquered;
        this.astronautGuyEnabled = astronautGuyEnabled;
    }

    public String getDifficultyInfo() {
        return difficultyInfo;
    }

    public int getFinishedLessonCount() {
        return finishedLessonCount;
    }

    public String getIconLink() {
        return iconLink;
    }

    public List<Module> getModuleList() {
        return moduleList;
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

    public boolean isAstronautGuyEnabled() {
        return astronautGuyEnabled;
    }

    public boolean isConquered() {
        return conquered;
    }

    /**
     * Only ever sets true and nothing clears the flag, so moving the astronaut to another planet
     * means rebuilding the row that had it.
     */
    public void setAstronautGuyEnabled() {
        this.astronautGuyEnabled = true;
    }
}
