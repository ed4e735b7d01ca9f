/*
 * Holds one theme's display data as a value object: ids, links, a home-screen flag, per-language
 * name and description maps, and a list of user-interface elements. Localised text is resolved on
 * each call by handing the matching map and the plain text to MapUtility.loadValueFromLang. Every
 * field except the element list is final, and setUserInterfaceElement can replace that list after
 * construction.
 */
package us.brinonex.elsa.api.content.server.model;

import java.util.List;
import java.util.Map;

import us.brinonex.elsa.api.content.server.MapUtility;

public class Theme {
    private final String themeId;
    private final String name;
    private final String description;
    private final String iconLink;
    private final String icon;
    private final boolean homeScreen;
    private final String bgImageLink;
    private final Map<String, String> nameI18n;
    private final Map<String, String> descriptionI18n;
    private List<UserInterfaceElement> userInterfaceElements;

    /**
     * Stores each argument as given, so maps and lists are kept by reference and later changes by
     * the caller show through the getters.
     */
    public Theme(String themeId, String name, String description, String iconLink, String icon,
                 boolean homeScreen, String bgImageLink, Map<String, String> nameI18n, Map<String, String> descriptionI18n,
                 List<UserInterfaceElement> userInterfaceElements) {
        this.themeId = themeId;
        this.name = name;
        this.description = description;
        this.iconLink = iconLink;
        this.icon = icon;
        this.homeScreen = homeScreen;
        this.bgImageLink = bgImageLink;
        this.nameI18n = nameI18n;
        this.descriptionI18n = descriptionI18n;
        this.userInterfaceElements = userInterfaceElements;
    }

    public String getBgImageLink() {
        return bgImageLink;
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

    public String getName() {
        return name;
    }

    public String getNamesI18n(String lang) {
        return MapUtility.loadValueFromLang(lang, nameI18n, name);
    }

    public String getThemeId() {
        return themeId;
    }

    public List<UserInterfaceElement> getUserInterfaceElements() {
        return userInterfaceElements;
    }

    public boolean isHomeScreen() {
        return homeScreen;
    }

    /**
     * Replaces the whole list reference and does not merge with the elements set at construction.
     */
    public void setUserInterfaceElement(List<UserInterfaceElement> userInterfaceElements) {
        this.userInterfaceElements = userInterfaceElements;
    }
}
