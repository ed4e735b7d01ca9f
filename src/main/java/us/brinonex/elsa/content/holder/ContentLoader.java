package us.brinonex.elsa.content.holder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.api.content.server.model.Category;
import us.brinonex.elsa.api.content.server.model.ElsaContents;
import us.brinonex.elsa.api.content.server.model.Module;
import us.brinonex.elsa.api.content.server.model.Theme;
import us.brinonex.elsa.api.content.server.model.Topic;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.ContentPrefs;
import us.brinonex.elsa.prefs.Preference;

/**
 * Builds the ContentHolder from the contents stored in ContentPrefs and binds it globally.
 */
public class ContentLoader {

    /**
     * Does nothing when no preferences are bound or no contents are stored. The local lesson list
     * is the one ContentPrefs builds when the contents are stored.
     */
    public static void bindContentsGlobally() {
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        if (prefs == null) {
            return;
        }
        ContentPrefs contentPrefs = prefs.getContentPrefs();
        ElsaContents contents = contentPrefs.getAppContents();
        if (contents == null) {
            return;
        }

        List<Module> modules = contents.getModules() != null ? contents.getModules() : new ArrayList<>();
        List<Topic> topics = contents.getTopics() != null ? contents.getTopics() : new ArrayList<>();
        List<Theme> themes = contents.getThemes() != null ? contents.getThemes() : new ArrayList<>();
        List<Category> categories = contents.getCategories() != null ? contents.getCategories() : new ArrayList<>();

        List<LocalLesson> lessons = contentPrefs.getSavedLocalLessons();
        if (lessons == null) {
            lessons = new ArrayList<>();
        }

        Map<String, String> themeIdByModuleId = new HashMap<>();
        for (Module module : modules) {
            themeIdByModuleId.put(module.getModuleId(), module.getThemeId());
        }
        for (LocalLesson lesson : lessons) {
            if (lesson.getThemeId() == null) {
                lesson.setThemeId(themeIdByModuleId.get(lesson.getModuleId()));
            }
        }

        GlobalContext.bind(GlobalContext.CONTENT_HOLDER, new ContentHolder(lessons, topics, themes, modules, categories));
    }
}
