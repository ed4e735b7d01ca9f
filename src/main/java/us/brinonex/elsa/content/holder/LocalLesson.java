/*
 * Pairs fixed lesson data, copied from the downloaded content, with the user's changing progress
 * on it: unlock state, theme id, best result and coach play data. onLessonFinished folds each
 * finished play into the nested Best record. The score getters read through that record and return
 * zeros while the lesson is unplayed. The localized text getters pass the plain text to MapUtility
 * as the fallback. equals and hashCode depend only on the module id and lesson id, so the same
 * lesson compares equal whatever its progress.
 */
package us.brinonex.elsa.content.holder;

import java.util.Map;

import us.brinonex.elsa.api.content.server.MapUtility;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.utils.StringUtils;

/**
 * A lesson of the downloaded content together with the user's local progress on it. Stored as
 * JSON in ContentPrefs.
 */
public class LocalLesson {
    private final String moduleId;
    private final String submoduleId;
    private final String lessonId;
    /**
     * Raw game type string; it is turned into a GameType, together with subGameType, only when
     * read.
     */
    private final String gameType;
    private final int order;
    private final String difficultyLevel;
    private final String name;
    private final String title;
    private final String access;
    private final String resourcePath;
    private final String downloadLink;
    /**
     * Not final, unlike the content fields, so an unlock can be recorded after the lesson is
     * built.
     */
    private boolean unlocked;
    private final String updated;
    private final String downloadJsonLink;
    private final String description;
    private final Map<String, String> nameI18n;
    private final Map<String, String> titleI18n;
    private final Map<String, String> descriptionI18n;
    private final int id;
    /**
     * Boxed, so a missing reference score stays null instead of becoming 0.
     */
    private final Float referenceScore;
    private final String subGameType;
    /**
     * Not set by the constructor; ContentLoader fills it in from the lesson's module.
     */
    private String themeId;
    /**
     * Null until the first finished play. isPlayed, getStars, getLessonScore and getNativeScore
     * all depend on this.
     */
    private Best best;
    private boolean playedInCoach;
    private int coachStarCount;

    public LocalLesson(String moduleId, String submoduleId, String lessonId, String gameType, int order,
                       String difficultyLevel, String name, String title, String access, String resourcePath,
                       String downloadLink, boolean unlocked, String updated, String downloadJsonLink,
                       String description, Map<String, String> nameI18n, Map<String, String> titleI18n,
                       Map<String, String> descriptionI18n, int id, Float referenceScore, String subGameType) {
        this.moduleId = moduleId;
        this.submoduleId = submoduleId;
        this.lessonId = lessonId;
        this.gameType = gameType;
        this.order = order;
        this.difficultyLevel = difficultyLevel;
        this.name = name;
        this.title = title;
        this.access = access;
        this.resourcePath = resourcePath;
        this.downloadLink = downloadLink;
        this.unlocked = unlocked;
        this.updated = updated;
        this.downloadJsonLink = downloadJsonLink;
        this.description = description;
        this.nameI18n = nameI18n;
        this.titleI18n = titleI18n;
        this.descriptionI18n = descriptionI18n;
        this.id = id;
        this.referenceScore = referenceScore;
        this.subGameType = subGameType;
    }

    /**
     * The user's best result on this lesson; null while the lesson was never finished.
     */
    public static class Best {
        /**
         * Not final, so onLessonFinished can raise the values in place instead of replacing the
         * record.
         */
        private int points;
        private float lessonScore;
        private float nativeScore;
        private int stars;
        private long lastPlayedTimeMillis;

        public Best(int points, float lessonScore, float nativeScore, int stars, long lastPlayedTimeMillis) {
            this.points = points;
            this.lessonScore = lessonScore;
            this.nativeScore = nativeScore;
            this.stars = stars;
            this.lastPlayedTimeMillis = lastPlayedTimeMillis;
        }

        public int getPoints() {
            return points;
        }

        public float getLessonScore() {
            return lessonScore;
        }

        public float getNativeScore() {
            return nativeScore;
        }

        public int getStars() {
            return stars;
        }

        public long getLastPlayedTimeMillis() {
            return lastPlayedTimeMillis;
        }
    }

    /**
     * Keeps the best of each value over all plays of the lesson.
     */
    public void onLessonFinished(int points, float lessonScore, float nativeScore, int durationSeconds, int stars) {
        // Each value is maximized on its own, so points and stars may come from different plays,
        // while the time always moves to the latest play. Example: a best of 80 points and 2
        // stars, then a play with 60 points and 3 stars, gives 80 points and 3 stars.
        long now = System.currentTimeMillis();
        if (best == null) {
            best = new Best(points, lessonScore, nativeScore, stars, now);
        } else {
            best.points = Math.max(best.points, points);
            best.lessonScore = Math.max(best.lessonScore, lessonScore);
            best.nativeScore = Math.max(best.nativeScore, nativeScore);
            best.stars = Math.max(best.stars, stars);
            best.lastPlayedTimeMillis = now;
        }
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getSubmoduleId() {
        return submoduleId;
    }

    /**
     * Returns the same value as getSubmoduleId, under another name.
     */
    public String getSubModuleId() {
        return submoduleId;
    }

    public String getLessonId() {
        return lessonId;
    }

    public GameType getGameType() {
        // A new GameType is worked out from the two raw strings on each call.
        return GameType.from(gameType, subGameType);
    }

    public int getOrder() {
        return order;
    }

    public String getDifficultyLevel() {
        return difficultyLevel;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getNameI18n(String lang) {
        // The plain name goes in as the fallback value; the title and description getters below
        // work the same way with their own fields.
        return MapUtility.loadValueFromLang(lang, nameI18n, name);
    }

    public String getTitleI18n(String lang) {
        return MapUtility.loadValueFromLang(lang, titleI18n, title);
    }

    public String getDescriptionI18n(String lang) {
        return MapUtility.loadValueFromLang(lang, descriptionI18n, description);
    }

    public String getAccess() {
        return access;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public String getDownloadJsonLink() {
        return downloadJsonLink;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    /**
     * Only the unlock flag and the progress fields can change after construction.
     */
    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public String getUpdated() {
        return updated;
    }

    public int getId() {
        return id;
    }

    public Float getReferenceScore() {
        return referenceScore;
    }

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public Best getBest() {
        return best;
    }

    public void setBest(Best best) {
        // Replaces the whole record, unlike onLessonFinished, which keeps the best values. Passing
        // null makes the lesson count as unplayed again.
        this.best = best;
    }

    public boolean isPlayed() {
        return best != null;
    }

    public int getStars() {
        return best != null ? best.stars : 0;
    }

    public int getLessonScore() {
        // Math.round rounds half up to an int: 72.5 gives 73 and 72.4 gives 72.
        return best != null ? Math.round(best.lessonScore) : 0;
    }

    public float getNativeScore() {
        return best != null ? best.nativeScore : 0f;
    }

    public boolean isPlayedInCoach() {
        return playedInCoach;
    }

    public void setPlayedInCoach(boolean playedInCoach) {
        this.playedInCoach = playedInCoach;
    }

    public int getCoachStarCount() {
        return coachStarCount;
    }

    public void setCoachStarCount(int coachStarCount) {
        this.coachStarCount = coachStarCount;
    }

    /**
     * Two entries are the same lesson when module and lesson ids match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocalLesson)) {
            return false;
        }
        LocalLesson other = (LocalLesson) o;
        // Only the two ids are compared; progress, theme and unlock state are ignored.
        return StringUtils.equals(moduleId, other.moduleId) && StringUtils.equals(lessonId, other.lessonId);
    }

    @Override
    public int hashCode() {
        // Uses the same two ids as equals, so equal lessons get the same hash. A null id counts as
        // 0, and the module's hash is multiplied by 31 before the lesson's is added.
        int result = moduleId != null ? moduleId.hashCode() : 0;
        return 31 * result + (lessonId != null ? lessonId.hashCode() : 0);
    }
}
