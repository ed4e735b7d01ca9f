/*
 * Immutable module entry of the content index. Plain fields are returned as stored, while
 * getNamesI18n and getDescriptionI18n call MapUtility.loadValueFromLang with the language, the
 * per-language map and the plain name or description. getLessonInfo searches the lessons list
 * linearly for a lesson id.
 */
package us.brinonex.elsa.api.content.server.model;

import java.util.List;
import java.util.Map;

import us.brinonex.elsa.api.content.server.MapUtility;

/**
 * A module of the content index: it belongs to one theme and one topic and lists its submodules
 * and lessons.
 */
public class Module {
    private final int id;
    private final String moduleId;
    private final String themeId;
    private final String topicId;
    private final String name;
    private final String description;
    private final Map<String, String> nameI18n;
    private final Map<String, String> descriptionI18n;
    private final String iconLink;
    private final String bgImageLink;
    private final List<String> tags;
    private final List<Submodule> submodules;
    private final List<LessonInfo> lessons;

    public Module(int id, String moduleId, String themeId, String topicId, String name, String description,
                  Map<String, String> nameI18n, Map<String, String> descriptionI18n, String iconLink,
                  String bgImageLink, List<String> tags, List<Submodule> submodules, List<LessonInfo> lessons) {
        this.id = id;
        this.moduleId = moduleId;
        this.themeId = themeId;
        this.topicId = topicId;
        this.name = name;
        this.description = description;
        this.nameI18n = nameI18n;
        this.descriptionI18n = descriptionI18n;
        this.iconLink = iconLink;
        this.bgImageLink = bgImageLink;
        this.tags = tags;
        this.submodules = submodules;
        this.lessons = lessons;
    }

    public String getBgImageLink() {
        return bgImageLink;
    }

    /**
     * Hands MapUtility the plain description together with descriptionI18n, so the result does not
     * rest on the map alone.
     */
    public String getDescriptionI18n(String lang) {
        return MapUtility.loadValueFromLang(lang, descriptionI18n, description);
    }

    public String getIconLink() {
        return iconLink;
    }

    public int getId() {
        return id;
    }

    /**
     * The lesson of this module with that id (ignoring case), or null.
     */
    public LessonInfo getLessonInfo(String lessonId) {
        // A null list or a null id returns null instead of throwing, so a null result covers no
        // lessons, no id and no match alike.
        if (lessons == null || lessonId == null) {
            return null;
        }
        // Returns the first match in list order, so when two ids differ only in case the earlier
        // lesson wins. Example: "L1" matches a lesson whose id is "l1".
        for (LessonInfo lesson : lessons) {
            // Null entries are skipped, and calling equalsIgnoreCase on the given id means a
            // lesson with a null id never matches rather than throwing.
            if (lesson != null && lessonId.equalsIgnoreCase(lesson.getLessonId())) {
                return lesson;
            }
        }
        return null;
    }

    public List<LessonInfo> getLessons() {
        return lessons;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getName() {
        return name;
    }

    /**
     * Same lookup as getDescriptionI18n, using nameI18n and the plain name.
     */
    public String getNamesI18n(String lang) {
        return MapUtility.loadValueFromLang(lang, nameI18n, name);
    }

    public List<Submodule> getSubmodules() {
        return submodules;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getThemeId() {
        return themeId;
    }

    public String getTopicId() {
        return topicId;
    }
}
