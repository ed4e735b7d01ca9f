/*
 * Holds one topic's display data: ids, links, category numbers, tags, user-interface elements and
 * per-language name and description maps. Unlike Theme, every field is final and there is no
 * setter, though the stored array and lists are still the caller's own references. Localised text
 * is resolved on each call through MapUtility.loadValueFromLang, which is given the map and the
 * plain text.
 */
package us.brinonex.elsa.api.content.server.model;

import java.util.List;
import java.util.Map;

import us.brinonex.elsa.api.content.server.MapUtility;

public class Topic {
    private final String topicId;
    private final String name;
    /**
     * Boxed so that an absent value can stay null; getListed turns null into true.
     */
    private final Boolean listed;
    private final String description;
    private final String iconLink;
    private final String icon;
    private final String bgImageLink;
    private final Map<String, String> nameI18n;
    private final Map<String, String> descriptionI18n;
    private final int[] categories;
    private final List<String> tags;
    private final List<UserInterfaceElement> userInterfaceElements;

    public Topic(String topicId, String name, Boolean listed, String description, String iconLink, String icon,
                 String bgImageLink, Map<String, String> nameI18n, Map<String, String> descriptionI18n,
                 int[] categories, List<String> tags, List<UserInterfaceElement> userInterfaceElements) {
        this.topicId = topicId;
        this.name = name;
        this.listed = listed;
        this.description = description;
        this.iconLink = iconLink;
        this.icon = icon;
        this.bgImageLink = bgImageLink;
        this.nameI18n = nameI18n;
        this.descriptionI18n = descriptionI18n;
        this.categories = categories;
        this.tags = tags;
        this.userInterfaceElements = userInterfaceElements;
    }

    public String getBgImageLink() {
        return bgImageLink;
    }

    /**
     * Returns the stored array itself, so writing to it changes this topic.
     */
    public int[] getCategories() {
        return categories;
    }

    public String getDescriptionI18n(String lang) {
        return MapUtility.loadValueFromLang(lang, descriptionI18n, description);
    }

    public String getIcon() {
        return icon;
    }

    public String getIconLink() {
        return iconLink;
    }

    /**
     * Null counts as listed: a topic built with listed == null reports true, and one built with
     * Boolean.FALSE reports false.
     */
    public Boolean getListed() {
        return listed == null ? true : listed;
    }

    public String getName() {
        return name;
    }

    public String getNamesI18n(String lang) {
        return MapUtility.loadValueFromLang(lang, nameI18n, name);
    }

    public List<String> getTags() {
        return tags;
    }

    public String getTopicId() {
        return topicId;
    }

    public List<UserInterfaceElement> getUserInterfaceElements() {
        return userInterfaceElements;
    }
}
