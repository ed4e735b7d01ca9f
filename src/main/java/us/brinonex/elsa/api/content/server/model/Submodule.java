/*
 * Immutable content model of one submodule: its id, default name and description, two icon fields
 * and per-language maps for name and description. getNamesI18n resolves a display name by handing
 * the language, the name map and the default name to MapUtility.loadValueFromLang. Nothing is
 * copied or validated in the constructor, so the maps are held exactly as the caller passed them.
 */
package us.brinonex.elsa.api.content.server.model;

import java.util.Map;

import us.brinonex.elsa.api.content.server.MapUtility;

/**
 * A level inside a module; lessons point to it through their submodule id.
 */
public class Submodule {
    private final String submoduleId;
    private final String name;
    private final String description;
    private final String iconLink;
    private final String icon;
    private final Map<String, String> nameI18n;
    private final Map<String, String> descriptionI18n;

    public Submodule(String submoduleId, String name, String description, String iconLink, String icon,
                     Map<String, String> nameI18n, Map<String, String> descriptionI18n) {
        this.submoduleId = submoduleId;
        this.name = name;
        this.description = description;
        this.iconLink = iconLink;
        this.icon = icon;
        this.nameI18n = nameI18n;
        this.descriptionI18n = descriptionI18n;
    }

    public String getName() {
        return name;
    }

    /**
     * Passes the plain name as the third argument to loadValueFromLang, so what comes back for an
     * unknown language depends on that utility.
     */
    public String getNamesI18n(String lang) {
        return MapUtility.loadValueFromLang(lang, nameI18n, name);
    }

    public String getSubmoduleId() {
        return submoduleId;
    }
}
