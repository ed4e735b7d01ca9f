/*
 * Immutable lesson entry of a module: ids, display text with per-language maps, access and unlock
 * state, and the links and path used to fetch and store the lesson. Every field is set once
 * through the constructor and returned unchanged, except in getGameType, which combines the raw
 * game type and sub game type through GameType.from. The raw strings stay available through
 * getGameTypeRaw and getSubGameTypeRaw alongside that resolved value.
 */
package us.brinonex.elsa.api.content.server.model;

import java.util.Map;

import us.brinonex.elsa.game.GameType;

/**
 * A lesson entry of a module in the content index: where its archive is and how it is listed.
 * The lesson itself (lesson.json) is read later as LessonData.
 */
public class LessonInfo {
    private final int id;
    private final String lessonId;
    private final String moduleId;
    private final String submoduleId;
    private final String gameType;
    private final String subGameType;
    private final int order;
    private final String difficultyLevel;
    private final String name;
    private final String title;
    private final String description;
    /**
     * The I18n maps are stored as passed in and returned by their getters, so a null map stays
     * null and changes made through a getter are seen by this object.
     */
    private final Map<String, String> nameI18n;
    private final Map<String, String> titleI18n;
    private final Map<String, String> descriptionI18n;
    /**
     * access is kept as the raw string; this class applies no check or interpretation to it.
     */
    private final String access;
    private final String resourcePath;
    private final String downloadLink;
    private final String downloadJsonLink;
    /**
     * unlocked is fixed at construction; nothing in this class changes it.
     */
    private final boolean unlocked;
    /**
     * updated is kept as the server's string and is not parsed into a date here.
     */
    private final String updated;
    /**
     * A boxed Float, so it can be null when there is no reference score instead of defaulting to 0
     * as a primitive would.
     */
    private final Float referenceScore;

    public LessonInfo(int id, String lessonId, String moduleId, String submoduleId, String gameType,
                      String subGameType, int order, String difficultyLevel, String name, String title,
                      String description, Map<String, String> nameI18n, Map<String, String> titleI18n,
                      Map<String, String> descriptionI18n, String access, String resourcePath,
                      String downloadLink, String downloadJsonLink, boolean unlocked, String updated,
                      Float referenceScore) {
        this.id = id;
        this.lessonId = lessonId;
        this.moduleId = moduleId;
        this.submoduleId = submoduleId;
        this.gameType = gameType;
        this.subGameType = subGameType;
        this.order = order;
        this.difficultyLevel = difficultyLevel;
        this.name = name;
        this.title = title;
        this.description = description;
        this.nameI18n = nameI18n;
        this.titleI18n = titleI18n;
        this.descriptionI18n = descriptionI18n;
        this.access = access;
        this.resourcePath = resourcePath;
        this.downloadLink = downloadLink;
        this.downloadJsonLink = downloadJsonLink;
        this.unlocked = unlocked;
        this.updated = updated;
        this.referenceScore = referenceScore;
    }

    public String getAccess() {
        return access;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, String> getDescriptionI18n() {
        return descriptionI18n;
    }

    public String getDifficultyLevel() {
        return difficultyLevel;
    }

    public String getDownloadJsonLink() {
        return downloadJsonLink;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    /**
     * Resolves the game type together with the sub game type, e.g. "pronunciation" with
     * "linkage" gives PRONUNCIATION_LINKAGE. Unknown types give null.
     */
    public GameType getGameType() {
        // Resolved on every call from the two stored strings; the result is not cached.
        return GameType.from(gameType, subGameType);
    }

    /**
     * The game type string exactly as stored, without the sub type.
     */
    public String getGameTypeRaw() {
        return gameType;
    }

    public int getId() {
        return id;
    }

    public String getLessonId() {
        return lessonId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getNameI18n() {
        return nameI18n;
    }

    public int getOrder() {
        return order;
    }

    public Float getReferenceScore() {
        return referenceScore;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public String getSubGameTypeRaw() {
        return subGameType;
    }

    public String getSubmoduleId() {
        return submoduleId;
    }

    public String getTitle() {
        return title;
    }

    public Map<String, String> getTitleI18n() {
        return titleI18n;
    }

    public String getUpdated() {
        return updated;
    }

    public boolean isUnlocked() {
        return unlocked;
    }
}
