/*
 * Turns the server contents stored in ContentPrefs into the in-memory ContentHolder. It takes the
 * preferences from GlobalContext and swaps missing content lists for empty ones. It reuses the
 * saved LocalLesson list, or builds it from the modules and saves it. It then fills in missing
 * theme ids from each lesson's module and binds the holder under CONTENT_HOLDER. buildLocalLessons
 * flattens every module's LessonInfo entries into LocalLesson objects.
 */
package us.brinonex.elsa.content.holder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.api.content.server.model.Category;
import us.brinonex.elsa.api.content.server.model.ElsaContents;
import us.brinonex.elsa.api.content.server.model.LessonInfo;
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
     * Does nothing when no preferences are bound or no contents are stored. The first time
     * contents are loaded, the local lesson list is created from them and saved.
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

        // Empty lists take the place of missing parts, so the loops below and ContentHolder never
        // get null.
        List<Module> modules = contents.getModules() != null ? contents.getModules() : new ArrayList<>();
        List<Topic> topics = contents.getTopics() != null ? contents.getTopics() : new ArrayList<>();
        List<Theme> themes = contents.getThemes() != null ? contents.getThemes() : new ArrayList<>();
        List<Category> categories = contents.getCategories() != null ? contents.getCategories() : new ArrayList<>();

        // Saved lessons carry the user's progress, so they are used as they are. The list is
        // rebuilt only when nothing is saved, so newer contents do not change a list that is
        // already saved.
        List<LocalLesson> lessons = contentPrefs.getSavedLocalLessons();
        if (lessons == null || lessons.isEmpty()) {
            lessons = buildLocalLessons(modules);
            contentPrefs.saveLocalLessons(lessons);
        }

        // If two modules share an id, the later module's theme id wins.
        Map<String, String> themeIdByModuleId = new HashMap<>();
        for (Module module : modules) {
            themeIdByModuleId.put(module.getModuleId(), module.getThemeId());
        }
        for (LocalLesson lesson : lessons) {
            // Only lessons with no theme id get one. Example: a lesson in module m1 gets m1's
            // theme id t2. A lesson whose module is absent from the contents keeps null.
            if (lesson.getThemeId() == null) {
                lesson.setThemeId(themeIdByModuleId.get(lesson.getModuleId()));
            }
        }

        GlobalContext.bind(GlobalContext.CONTENT_HOLDER, new ContentHolder(lessons, topics, themes, modules, categories));
    }

    private static List<LocalLesson> buildLocalLessons(List<Module> modules) {
        List<LocalLesson> lessons = new ArrayList<>();
        for (Module module : modules) {
            // A module with no lesson list adds nothing.
            if (module.getLessons() == null) {
                continue;
            }
            for (LessonInfo lessonInfo : module.getLessons()) {
                // Keeps the order of the modules and of the lessons inside each one. Every new
                // lesson starts with no best result and no theme id.
                lessons.add(new LocalLesson(module.getModuleId(), lessonInfo.getSubmoduleId(),
                        lessonInfo.getLessonId(),
                        lessonInfo.getGameTypeRaw(),
                        lessonInfo.getOrder(), lessonInfo.getDifficultyLevel(), lessonInfo.getName(), lessonInfo.getTitle(),
                        lessonInfo.getAccess(), lessonInfo.getResourcePath(), lessonInfo.getDownloadLink(),
                        lessonInfo.isUnlocked(),
                        lessonInfo.getUpdated(),
                        lessonInfo.getDownloadJsonLink(),
                        lessonInfo.getDescription(),
                        lessonInfo.getNameI18n(),
                        lessonInfo.getTitleI18n(),
                        lessonInfo.getDescriptionI18n(),
                        lessonInfo.getId(),
                        lessonInfo.getReferenceScore(),
                        lessonInfo.getSubGameTypeRaw()));
            }
        }
        return lessons;
    }
}
