package us.brinonex.elsa.api.content.server.model;

import java.util.List;

/**
 * The content index the content server returns: every topic, theme, module (with its lessons)
 * and explore category.
 */
public class ElsaContents {
    private final List<Topic> topics;
    private final List<Theme> themes;
    private final List<Module> modules;
    private final List<Category> categories;

    public ElsaContents(List<Topic> topics, List<Theme> themes, List<Module> modules, List<Category> categories) {
        this.topics = topics;
        this.themes = themes;
        this.modules = modules;
        this.categories = categories;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public List<Module> getModules() {
        return modules;
    }

    public List<Theme> getThemes() {
        return themes;
    }

    public List<Topic> getTopics() {
        return topics;
    }
}
