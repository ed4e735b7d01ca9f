/*
 * Keeps the loaded lessons, modules, themes, topics and categories in memory and builds three
 * indexes when constructed: lessons grouped by module id, lessons grouped by game type, and
 * modules grouped by topic id. Most progress figures, such as played counts, completion
 * percentages and all-played or all-locked checks, read lesson state through the module index,
 * while lesson totals come from each module's own lesson list. The next-lesson searches combine
 * that index with game-type flags parsed from a remote config JSON value. The cross-theme search
 * also uses the home-screen theme order kept in preferences. When a lesson ends, onLessonFinished
 * updates the lesson, reports the finished count and records a last-played theme or topic, and
 * onLoginPlayedItemsFetch rebuilds the continue list from fetched entries.
 */
package us.brinonex.elsa.content.holder;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.content.server.model.Category;
import us.brinonex.elsa.api.content.server.model.LessonInfo;
import us.brinonex.elsa.api.content.server.model.Module;
import us.brinonex.elsa.api.content.server.model.Theme;
import us.brinonex.elsa.api.content.server.model.Topic;
import us.brinonex.elsa.api.firebase.firestore.model.lastplayed.LastPlayedBody;
import us.brinonex.elsa.api.user.server.model.receive.lesson.SkillScore;
import us.brinonex.elsa.firebase.model.GameTypeFlags;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.helper.LessonTracker;
import us.brinonex.elsa.prefs.model.HomeScreenSortedThemeInfo;
import us.brinonex.elsa.prefs.model.SavedItemModel;
import us.brinonex.elsa.score.GlobalScoreHandler;
import us.brinonex.elsa.score.ScoreFormatter;
import us.brinonex.elsa.screens.helper.LastPlayedAPIHandler;
import us.brinonex.elsa.screens.home.model.ExploreContinueType;
import us.brinonex.elsa.screens.home.model.ExplorePlanetModel;
import us.brinonex.elsa.screens.home.model.NewReleaseType;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.StringUtils;

// Class: Holds the content (lessons, modules, themes, topics and categories) and indexes it for lookups.

public class ContentHolder {

    /**
     * All lessons in the order they were passed in, kept by reference. Lessons whose module id
     * matches no module still count here and in the game-type index, for example in
     * getTotalLessonScore, but not in the module index.
     */
    private final List<LocalLesson> lessons;

    /**
     * Filled once by buildLessonsByModule. Every module gets an entry, even an empty list, so a
     * lookup with a known module id returns a list and an unknown id returns null.
     */
    private final Map<String, List<LocalLesson>> lessonsByModuleId;

    /**
     * Lessons grouped by their game type, filled once by indexLessonByGameType. Because this is a
     * HashMap, lessons with a null game type are grouped under the null key rather than dropped.
     */
    private final Map<GameType, List<LocalLesson>> lessonsByGameType;

    private final List<Theme> themes;

    private final List<Topic> topics;

    private final List<Module> modules;

    private final List<Category> categories;

    /**
     * Modules grouped by topic id in the order of the modules list, filled once by
     * buildModulesByTopic.
     */
    private final Map<String, List<Module>> modulesByTopicId;

    public ContentHolder(List<LocalLesson> lessons, List<Topic> topics, List<Theme> themes,
                         List<Module> modules,
                         List<Category> categories) {
        // The lists are assigned, not copied, so a later change to a caller's list changes what
        // this holder returns but never updates the indexes built below.
        this.lessons = lessons;
        this.topics = topics;
        this.themes = themes;
        this.modules = modules;
        this.lessonsByModuleId = new HashMap<>();
        this.categories = categories;

        // Both index maps must exist before the two build calls, because those calls only add
        // entries to the maps. Moving a build call above these assignments would make it write
        // into a null field.
        this.modulesByTopicId = new HashMap<>();

        // Build lesson by game type
        this.lessonsByGameType = new HashMap<>();

        // The lessons are indexed by module and by game type first, then the modules are grouped
        // by topic; neither step reads the other's result.
        buildLessonsByModule();
        buildModulesByTopic();
    }

    /**
     * Computes the rounded share of played lessons over all modules of a topic. The played count
     * comes from the module index and the total from each module's own lesson list. For example, 3
     * played out of 8 gives 37.5, which Math.round makes 38. A missing topic, no modules or zero
     * lessons all give 0.
     */
    private int getTopicCompletionPercentage(String topicId) {

        if (StringUtils.isNullOrEmpty(topicId) || modulesByTopicId == null) {
            return 0;
        }


        List<Module> topicModules = modulesByTopicId.get(topicId);

        int total = 0;
        int finished = 0;

        if (!ListUtils.isNullOrEmpty(topicModules)) {
            for (Module module : topicModules) {
                finished += getLessonFinishedCount(module);
                total += module.getLessons().size();
            }
            // This guard avoids dividing by zero when every module of the topic has an empty
            // lesson list.
            if (total > 0) {
                return (int) Math.round(((finished * 100.0) / total));
            }
        }

        return 0;
    }

    /**
     * Returns the position of the first entry whose theme id matches ignoring case, or -1 when
     * none matches. A null themeId always gives -1, because equalsIgnoreCase(null) is false.
     */
    private int indexOfThemeInfo(List<HomeScreenSortedThemeInfo> themesInfo, String themeId) {
        int index = 0;

        for (HomeScreenSortedThemeInfo themeInfo : themesInfo) {
            if (themeInfo.getThemeId().equalsIgnoreCase(themeId)) {
                return index;
            }
            index++;
        }

        // If invalid theme Id
        return -1;
    }

    /**
     * Orders planets by ascending score percentage, so the lowest-scoring themes come first.
     * Collections.sort is stable, so planets with equal scores keep their theme order.
     */
    private static class PlanetComparator implements Comparator<ExplorePlanetModel> {

        // Instead of creating a new instance every time.
        @SuppressWarnings("CanBeFinal")
        public static PlanetComparator INSTANCE = new PlanetComparator();

        @Override
        public int compare(ExplorePlanetModel e1, ExplorePlanetModel e2) {
            return Integer.compare(e1.getScorePercentage(), e2.getScorePercentage());
        }
    }

    /**
     * Returns the modules shuffled, with the shuffled mixed skills modules placed first.
     */
    private List<Module> getShuffledModules() {
        // Each call builds a new list and shuffles it again, so callers such as
        // getNextClaimableLessonModuleMap may get a different order every time.
        if (ListUtils.isNullOrEmpty(modules)) {
            return new ArrayList<>();
        }

        List<Module> mixSkills = new ArrayList<>();
        List<Module> generalSkills = new ArrayList<>();
        List<Module> shuffledModules = new ArrayList<>();

        // Theme ids are compared ignoring case. Modules with a null or empty theme id go into the
        // general group.
        for (Module mContentModule : modules) {
            if (!StringUtils.isNullOrEmpty(mContentModule.getThemeId())
                    && mContentModule.getThemeId().equalsIgnoreCase("THEME_MIXED_SKILLS")) {
                mixSkills.add(mContentModule);
            } else {
                generalSkills.add(mContentModule);
            }
        }
        // The two groups are shuffled separately, so every mixed-skills module stays ahead of
        // every other module whatever the shuffle produces.
        Collections.shuffle(mixSkills);
        shuffledModules.addAll(mixSkills);

        Collections.shuffle(generalSkills);
        shuffledModules.addAll(generalSkills);
        return shuffledModules;
    }

    /**
     * Get module by its id.
     */
    private Module getModuleById(int id) {
        // Matches the numeric module id, not the string moduleId used by the other module lookups.
        // It returns the first module found.
        for (Module module : modules) {
            if (module.getId() == id) {
                return module;
            }
        }

        // Invalid module id.
        return null;
    }

    /**
     * Index the lessons by game type.
     */
    private void indexLessonByGameType(LocalLesson lesson) {
        if (lesson == null) {
            return;
        }

        // Get the lessons with the same game type
        GameType gameType = lesson.getGameType();
        // A new list is created the first time a game type is seen. Putting it back every time is
        // harmless for an existing list, because the map already holds that same instance.
        List<LocalLesson> gameTypeLessons = lessonsByGameType.get(gameType);
        if (gameTypeLessons == null) {
            gameTypeLessons = new ArrayList<>();
        }
        gameTypeLessons.add(lesson);

        lessonsByGameType.put(gameType, gameTypeLessons);
    }

    /**
     * Check if the theme id (or, when no theme id is given, the topic id) exists in the content.
     */
    private boolean hasThemeOrTopicMatch(String topicId, String themeId) {
        // The theme branch runs only when a theme id is given and themes are loaded. If either
        // condition fails, the topic branch is tried instead, so a theme id given with no themes
        // loaded falls through to the topic check.
        if (!StringUtils.isNullOrEmpty(themeId) && !ListUtils.isNullOrEmpty(themes)) {
            for (Theme theme : themes) {
                if (StringUtils.equals(themeId, theme.getThemeId())) {
                    return true;
                }
            }
        } else if (!StringUtils.isNullOrEmpty(topicId) && !ListUtils.isNullOrEmpty(topics)) {
            for (Topic topic : topics) {
                if (StringUtils.equals(topicId, topic.getTopicId())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Check if a module is fully played by checking if its lessons are played or not.
     */
    private boolean isModuleFullyPlayed(Module module) {
        // Emptiness is judged by the module's declared lessons, but played status is read from the
        // module index. A module with no lessons is therefore never counted as fully played.
        if (module == null || module.getLessons().isEmpty()) {
            return false;
        }

        List<LocalLesson> gameTypeLessons = getAllLessons(module.getModuleId());
        for (LocalLesson lesson : gameTypeLessons) {
            if (!lesson.isPlayed()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Passes false as the default, so a lesson with no game type is treated as disabled in every
     * next-lesson search that uses this helper.
     */
    private boolean isGameTypeEnabled(GameType gameType,
                                      GameTypeFlags gameTypeFlags) {
        return isLessonGameTypeAvailable(gameType, gameTypeFlags, false);
    }

    /**
     * Check if a lesson's game type is enabled by the given flags.
     * Without a game type the default value is returned; without flags every game type is available.
     */
    public boolean isLessonGameTypeAvailable(GameType gameType, GameTypeFlags flags, boolean defVal) {
        // Null check
        if (gameType == null) {
            return defVal;
        }
        // Missing flags allow every game type. Otherwise only IELTS and SENTENCE_STRESS are gated
        // by their own flag, and all other types are always allowed.
        if (flags == null) {
            return true;
        }

        switch (gameType) {
            case IELTS:
                return flags.isIELTSEnabled();
            case SENTENCE_STRESS:
                return flags.isSentenceStressEnabled();
            default:
                return true;
        }
    }

    /**
     * Index the lessons by Module Id.
     */
    private void buildLessonsByModule() {
        // Every lesson goes into the game-type index, including lessons whose module id matches no
        // module.
        for (LocalLesson lesson : lessons) {
            // Index lesson by game types.
            indexLessonByGameType(lesson);
        }

        // This scans the full lesson list once per module, which costs modules times lessons
        // comparisons, and keeps the lessons in their original order. It calls equals on each
        // lesson's module id, so it assumes every lesson has one.
        for (Module module : modules) {
            List<LocalLesson> moduleSpecificLessons = new ArrayList<>();

            for (LocalLesson lesson : lessons) {
                if (lesson.getModuleId().equals(module.getModuleId())) {
                    moduleSpecificLessons.add(lesson);
                }
            }

            // The put happens even when no lesson matched, which is what lets
            // getAllLessons(moduleId) return an empty list rather than null for a known module.
            lessonsByModuleId.put(module.getModuleId(), moduleSpecificLessons);
        }
    }

    private void buildModulesByTopic() {
        if (ListUtils.isNullOrEmpty(modules)) {
            return;
        }

        // Modules are appended in list order under their topic id. A module with a null topic id
        // is grouped under the null key.
        for (Module module : modules) {
            if (!modulesByTopicId.containsKey(module.getTopicId())) {
                modulesByTopicId.put(module.getTopicId(), new ArrayList<>());
            }
            if (modulesByTopicId.get(module.getTopicId()) != null) {
                modulesByTopicId.get(module.getTopicId()).add(module);
            }
        }
    }

    public List<LocalLesson> getAllLessons() {
        return lessons;
    }

    /**
     * An empty or null id gives a new empty list. An id that was never indexed gives null from the
     * map, which is why some callers check the result for null.
     */
    public List<LocalLesson> getAllLessons(String moduleId) {
        if (StringUtils.isNullOrEmpty(moduleId)) {
            return new ArrayList<>();
        }

        return lessonsByModuleId.get(moduleId);
    }

    /**
     * Returns the indexed list itself, so any change a caller makes to it changes the index. An
     * unknown game type gives a new empty list.
     */
    public List<LocalLesson> getAllLessons(GameType gameType) {
        if (lessonsByGameType.containsKey(gameType)) {
            return lessonsByGameType.get(gameType);
        } else {
            return new ArrayList<>();
        }
    }

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * This is a linear scan by numeric category id. It returns null when nothing matches or no
     * categories are loaded.
     */
    public Category getCategoryById(int categoryId) {

        if (!ListUtils.isNullOrEmpty(categories)) {
            for (Category category : categories) {
                if (category.getId() == categoryId) {
                    return category;
                }
            }
        }

        return null;
    }

    /**
     * Sums the sizes of each module's own lesson list, not the indexed lessons. getSortedPlanets
     * divides by this total.
     */
    public int getLessonCount(List<Module> mContentModules) {
        int lessonCount = 0;

        for (Module mContentModule : mContentModules) {
            lessonCount += mContentModule.getLessons().size();
        }

        return lessonCount;
    }


    /**
     * Returns the number of played lessons in all the modules.
     */
    public int getLessonFinishedCount() {
        // Only lessons reachable through a module are counted. onLessonFinished reports this
        // number as a user property.
        int finishedCount = 0;

        for (Module module : modules) {
            List<LocalLesson> moduleLessons = getAllLessons(module.getModuleId());
            for (LocalLesson lesson : moduleLessons) {
                if (lesson.isPlayed()) {
                    finishedCount++;
                }
            }
        }

        return finishedCount;
    }

    /**
     * Returns the number of played lessons in the given modules.
     */
    public int getLessonFinishedCount(List<Module> mContentModules) {
        int finishedCount = 0;

        // Counts the played lessons of the given modules only. With getLessonCount on the same
        // list it gives a theme's completion figures in getSortedPlanets.
        for (Module module : mContentModules) {
            List<LocalLesson> moduleLessons = getAllLessons(module.getModuleId());
            for (LocalLesson lesson : moduleLessons) {
                if (lesson.isPlayed()) {
                    finishedCount++;
                }
            }
        }

        return finishedCount;
    }

    public int getLessonFinishedCount(Module mContentModule) {
        int finishedCount = 0;

        // The module must be non-null and its id known to the index, because the lesson list is
        // iterated without a null check.
        List<LocalLesson> moduleLessons = getAllLessons(mContentModule.getModuleId());
        for (LocalLesson lesson : moduleLessons) {
            if (lesson.isPlayed()) {
                finishedCount++;
            }
        }

        return finishedCount;
    }

    public LocalLesson getLessonFromId(String moduleId, String lessonId) {
        // Any missing argument or unknown module id returns null before the lesson list is
        // scanned. Lesson ids are then matched exactly, and the first match in module order wins.
        if (StringUtils.isNullOrEmpty(moduleId) || StringUtils.isNullOrEmpty(lessonId)
                || lessonsByModuleId == null || !lessonsByModuleId.containsKey(moduleId)) {
            return null;
        }

        List<LocalLesson> allLessons = lessonsByModuleId.get(moduleId);
        for (LocalLesson lesson : allLessons) {
            if (StringUtils.equals(lesson.getLessonId(), lessonId)) {
                return lesson;
            }
        }

        // If invalid module or lesson id.
        return null;
    }

    /**
     * Get a lesson by the module Id and lesson Id that also matches the subModuleId,
     * since a lesson id alone may be shared by several lessons of a module.
     */
    public LocalLesson getLessonFromSubmoduleId(String moduleId, String subModuleId, String lessonId) {
        // Both ids are matched with equals on the lesson's own values, so every lesson in the
        // module must have a lesson id and a submodule id. The first lesson matching both ids is
        // returned.
        if (lessonsByModuleId == null || !lessonsByModuleId.containsKey(moduleId)) {
            return null;
        }

        List<LocalLesson> lessons = lessonsByModuleId.get(moduleId);

        for (LocalLesson lesson : lessons) {
            if (lesson.getLessonId().equals(lessonId) && lesson.getSubModuleId().equals(subModuleId)) {
                return lesson;
            }
        }

        // If invalid module or lesson id.
        return null;

    }

    /**
     * Resolves the numeric module id to its string moduleId first, because the index is keyed by
     * the string id. The lesson is then matched by its numeric id inside that module.
     */
    public LocalLesson getLessonFromUniqueId(int moduleUniqueId, int lessonUniqueId) {
        Module module = getModuleById(moduleUniqueId);
        if (module == null) {
            // Invalid module id.
            return null;
        }

        String moduleId = module.getModuleId();
        if (!lessonsByModuleId.containsKey(moduleId)) {
            return null;
        }

        List<LocalLesson> moduleSpecificLessons = lessonsByModuleId.get(moduleId);
        for (LocalLesson lesson : moduleSpecificLessons) {
            if (lesson.getId() == lessonUniqueId) {
                return lesson;
            }
        }

        // If invalid lesson id.
        return null;
    }

    /**
     * Lesson info comes from the module itself, not from the indexed LocalLesson. An unknown
     * module id gives null.
     */
    public LessonInfo getLessonInfo(String lessonId, String moduleId) {
        Module module = getModuleFromId(moduleId);
        if (module == null) {
            return null;
        }

        return module.getLessonInfo(lessonId);
    }

    /**
     * Returns the percentage of lessons played in a theme.
     */
    public int getLessonsFinishedPercentageInTheme(String themeId) {
        // Collects every module whose theme id equals themeId exactly, then rounds played over
        // total. For example, 5 played out of 12 gives 41.67, rounded to 42. No modules or zero
        // lessons give 0.
        int totalLessons = 0;
        int playedLessons = 0;

        if (ListUtils.isNullOrEmpty(modules)) {
            return 0;
        }

        for (Module module : modules) {
            if (StringUtils.equals(module.getThemeId(), themeId)) {
                playedLessons += getLessonFinishedCount(module);
                totalLessons += module.getLessons().size();
            }
        }

        if (totalLessons > 0) {
            return (int) Math.round(((playedLessons * 100.0) / totalLessons));
        }

        return 0;
    }

    public int getLessonsPlayedCountInTopic(String topicId) {
        int finished = 0;

        // An unknown or empty topic gives 0 without touching the index.
        if (StringUtils.isNullOrEmpty(topicId) || modulesByTopicId == null || !modulesByTopicId.containsKey(topicId)) {
            return finished;
        }

        List<Module> topicModules = modulesByTopicId.get(topicId);

        // Each module in the list is checked again against topicId, ignoring case, before its
        // played lessons are added.
        for (Module module : topicModules) {
            if (module.getTopicId().equalsIgnoreCase(topicId)) {
                finished += getLessonFinishedCount(module);
            }
        }
        return finished;
    }

    /**
     * Module ids are compared with case-sensitive equals. The first module in list order wins, and
     * null means no module has that id.
     */
    public Module getModuleFromId(String moduleId) {
        for (Module module : getModules()) {
            if (module.getModuleId().equals(moduleId)) {
                return module;
            }
        }

        // Invalid module id.
        return null;
    }

    public List<Module> getModules() {
        return modules;
    }

    /**
     * Builds a new list on each call, matching theme ids ignoring case, so it never returns null.
     * Every module must have a theme id for the comparison to run.
     */
    public List<Module> getModulesFromThemeId(String themeId) {
        List<Module> moduleList = new ArrayList<>();

        for (Module module : getModules()) {
            if (module.getThemeId().equalsIgnoreCase(themeId)) {
                moduleList.add(module);
            }
        }

        return moduleList;
    }

    public List<Module> getModulesFromTopicId(String topicId) {
        // Returns the index's own list when the topic is known, so changes a caller makes show up
        // in later lookups. An empty, null or unknown topic gives a new empty list.
        if (StringUtils.isNullOrEmpty(topicId) || modulesByTopicId == null || modulesByTopicId.isEmpty()) {
            return new ArrayList<>();
        }

        return modulesByTopicId.containsKey(topicId) ? modulesByTopicId.get(topicId) : new ArrayList<>();
    }

    public List<Module> getNewReleaseModules() {
        List<Module> newReleaseModules = new ArrayList<>();

        if (ListUtils.isNullOrEmpty(modules)) {
            return newReleaseModules;
        }

        // A module counts as a new release when its tags contain either the CONTENT or the FEATURE
        // type string. Modules without tags are skipped.
        for (Module module : modules) {
            if (ListUtils.isNullOrEmpty(module.getTags())) {
                continue;
            }

            if (module.getTags().contains(NewReleaseType.CONTENT.getType())
                    || module.getTags().contains(NewReleaseType.FEATURE.getType())) {
                newReleaseModules.add(module);
            }
        }

        return newReleaseModules;
    }

    public LessonModuleMap getNextClaimableLessonModuleMap() {

        Map<String, LessonModuleMap> map = new HashMap<>();
        // The flags are read from the remote config string under flag_android_lesson_type. Without
        // a remote config instance an empty string is passed to the parser.
        FirebaseRemoteConfig firebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        String gameFlagString = firebaseRemoteConfig != null ? firebaseRemoteConfig.getString("flag_android_lesson_type") : "";
        GameTypeFlags gameTypeFlags = (GameTypeFlags) GsonFactory.fromJson("flag_android_lesson_type", gameFlagString, GameTypeFlags.class);

        // Returns the first locked lesson whose game type is enabled, searching mixed-skills
        // modules before the rest in shuffled order. It returns null when every eligible lesson is
        // already unlocked.
        for (Module module : getShuffledModules()) {
            for (LocalLesson lesson : getAllLessons(module.getModuleId())) {
                if (!lesson.isUnlocked() && isGameTypeEnabled(lesson.getGameType(), gameTypeFlags)) {
                    return new LessonModuleMap(lesson, module);
                }
            }
        }

        return null;
    }

    public List<ExplorePlanetModel> getSortedPlanets(String appLanguageCode) {
        List<ExplorePlanetModel> exploreModels = new ArrayList<>();

        // Only themes marked for the home screen become planets. Themes whose modules declare no
        // lessons are skipped, which also keeps the division below from dividing by zero.
        for (Theme theme : getThemes()) {
            if (theme.isHomeScreen()) {
                List<Module> contentModules = getModulesFromThemeId(theme.getThemeId());

                List<String> moduleIdList = new ArrayList<>();

                for (Module module : contentModules) {
                    moduleIdList.add(module.getModuleId());
                }

                int lessonCount = getLessonCount(contentModules);
                if (lessonCount <= 0) {
                    continue;
                }

                String iconPath = theme.getIconLink();

                int finishedCount = getLessonFinishedCount(contentModules);

                // Get score percentage
                SkillScore skillScore = new GlobalScoreHandler().getSkillScoreModel(theme.getThemeId());
                // A missing skill score and a bootstrap score both show as 0, and the planet
                // records that the score is a bootstrap one.
                boolean isBootstrapScore = skillScore == null || skillScore.isBootstrap();
                int score = ScoreFormatter.getRoundedPercentage(isBootstrapScore ? 0.0f : skillScore.getScore());

                // Negative rounded scores are clamped to 0, so a planet's score percentage is
                // never negative.
                if (score <= 0) {
                    score = 0;
                }

                // This is the played share of the theme's declared lessons; for example, 3 of 10
                // gives 30.
                int completionPercentageInTheme = (int) Math.round((finishedCount * 100.0) / lessonCount);
                ExplorePlanetModel exploreModel = new ExplorePlanetModel(theme.getNamesI18n(appLanguageCode),
                        theme.getThemeId(),
                        iconPath,
                        score,
                        finishedCount,
                        lessonCount,
                        moduleIdList,
                        isBootstrapScore,
                        completionPercentageInTheme);

                exploreModels.add(exploreModel);
            }
        }

        // Sorting places the lowest-scoring planets first; see PlanetComparator.
        if (!ListUtils.isNullOrEmpty(exploreModels)) {
            Collections.sort(exploreModels, PlanetComparator.INSTANCE);
        }

        return exploreModels;
    }

    /**
     * Theme ids are compared exactly and with case sensitivity. This differs from
     * getModulesFromThemeId, which ignores case.
     */
    public Theme getThemeFromId(String themeId) {
        for (Theme theme : getThemes()) {
            if (theme.getThemeId().equals(themeId)) {
                return theme;
            }
        }

        // Invalid theme Id.
        return null;
    }

    public Theme getThemeFromModuleId(String moduleId) {
        Module module = getModuleFromId(moduleId);
        return (module != null) ? getThemeFromId(module.getThemeId()) : null;
    }

    /**
     * Returns an empty string rather than null when the module or its theme is unknown. This is
     * why onLessonFinished tests the theme id for emptiness.
     */
    public String getThemeIdFromModuleId(String moduleId) {
        Theme theme = getThemeFromModuleId(moduleId);
        return (theme != null) ? theme.getThemeId() : "";
    }

    public List<Theme> getThemes() {
        return themes;
    }

    public Topic getTopicFromId(String topicId) {

        for (Topic topic : getTopics()) {
            if (StringUtils.equals(topic.getTopicId(), topicId)) {
                return topic;
            }
        }

        // Invalid topic id.
        return null;
    }

    /**
     * Searches the topic index, matching module ids ignoring case, and then resolves the topic
     * through an exact id match in getTopicFromId. It returns null when either step finds nothing.
     */
    public Topic getTopicFromModuleId(String moduleId) {

        if (StringUtils.isNullOrEmpty(moduleId) || modulesByTopicId == null) {
            return null;
        }

        for (Map.Entry<String, List<Module>> topicToModules : modulesByTopicId.entrySet()) {
            if (ListUtils.isNullOrEmpty(topicToModules.getValue())) {
                continue;
            }
            for (Module module : topicToModules.getValue()) {
                if (module.getModuleId().equalsIgnoreCase(moduleId)) {
                    return getTopicFromId(topicToModules.getKey());
                }
            }
        }

        return null;
    }

    /**
     * Returns null, not an empty string, for an unknown module. This is why onLessonFinished tests
     * the topic id against null.
     */
    public String getTopicIdFromModuleId(String moduleId) {

        if (StringUtils.isNullOrEmpty(moduleId) || modulesByTopicId == null) {
            return null;
        }

        for (Map.Entry<String, List<Module>> topicToModules : modulesByTopicId.entrySet()) {
            if (ListUtils.isNullOrEmpty(topicToModules.getValue())) {
                continue;
            }
            for (Module module : topicToModules.getValue()) {
                if (module.getModuleId().equalsIgnoreCase(moduleId)) {
                    return topicToModules.getKey();
                }
            }
        }

        // Invalid module id.
        return null;
    }

    public List<Topic> getTopics() {
        return topics;
    }

    /**
     * Sums lesson scores over all unlocked lessons, including lessons that belong to no indexed
     * module. Played status plays no part in the sum.
     */
    public int getTotalLessonScore() {
        int score = 0;
        for (LocalLesson lesson : lessons) {
            if (lesson.isUnlocked()) {
                score += lesson.getLessonScore();
            }
        }
        return score;
    }

    /**
     * Method used to evaluate if all the lessons in the given modules are played or not
     *
     * @param lessonList: list of modules to check.
     * @return true if all lessons of every module are played, false otherwise (also for an empty list).
     */
    public boolean isAllLessonPlayed(List<Module> lessonList) {
        // A null or empty list gives false. Any module that has no declared lessons also makes the
        // whole result false.
        if (lessonList == null || lessonList.isEmpty()) {
            return false;
        }

        for (Module module : lessonList) {
            if (!isModuleFullyPlayed(module)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true if no lesson in the given modules is unlocked, false otherwise
     * (also for an empty list).
     */
    public boolean isAllLessonsLocked(List<Module> modules) {
        // A null or empty list gives false. Modules with no indexed lessons are skipped, so a list
        // made only of such modules gives true.
        if (ListUtils.isNullOrEmpty(modules)) {
            return false;
        }

        for (Module module : modules) {
            List<LocalLesson> lessons = getAllLessons(module.getModuleId());
            if (ListUtils.isNullOrEmpty(lessons)) {
                continue;
            }
            for (LocalLesson lesson : lessons) {
                if (lesson.isUnlocked()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Check if all the lessons in a module are played or not.
     */
    public boolean isAllLessonsPlayed(String moduleId) {

        // Unlike isModuleFullyPlayed, a known module with an empty lesson list gives true here,
        // because the loop never runs.
        if (StringUtils.isNullOrEmpty(moduleId) || lessonsByModuleId == null || !lessonsByModuleId.containsKey(moduleId)) {
            return false;
        }

        List<LocalLesson> lessons = lessonsByModuleId.get(moduleId);

        for (LocalLesson lesson : lessons) {
            if (!lesson.isPlayed()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check if exactly one lesson of the module is not played yet.
     */
    public boolean isLastLessonPlayedOnModule(String moduleId) {

        // For example, a module with 4 lessons and 3 played gives true. With all 4 played the
        // unplayed count is 0, so the result is false, and a module with no lessons also gives
        // false.
        List<LocalLesson> lessons = getAllLessons(moduleId);
        if (ListUtils.isNullOrEmpty(lessons)) {
            return false;
        }

        int notPlayedItemsCount = 0;

        for (LocalLesson lesson : lessons) {
            if (!lesson.isPlayed()) {
                notPlayedItemsCount = notPlayedItemsCount + 1;
            }
        }

        // If there is only one lesson that is not played, that means the current lesson is the last
        // lesson on this module
        return (notPlayedItemsCount == 1);
    }

    public boolean isModuleAvailable(String moduleId) {

        // Module ids are compared ignoring case. getModuleFromId uses exact matching, so an id can
        // pass this check and still not be found there.
        for (Module module : modules) {
            if (module.getModuleId().equalsIgnoreCase(moduleId)) {
                return true;
            }
        }

        return false;
    }

    public boolean isNoLessonPlayedOnModule(String moduleId) {

        // A module with no lessons gives false, so true means the module has lessons and none of
        // them is played.
        List<LocalLesson> lessons = getAllLessons(moduleId);
        if (ListUtils.isNullOrEmpty(lessons)) {
            return false;
        }

        for (LocalLesson lesson : lessons) {
            if (lesson.isPlayed()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Handle all the lesson specific work required after the lesson is completed.
     */
    public void onLessonFinished(String moduleId, String lessonId,
                                 int score,
                                 float accuracyScore,
                                 float fluencyScore,
                                 int coins,
                                 int endTime,
                                 boolean isThemeBased,
                                 boolean retry,
                                 boolean isHomeScreenReview) {
        // Lessons are looked up by exact module and lesson id. Unknown ids end the call before any
        // state, analytics or preference changes.
        LocalLesson lesson = getLessonFromId(moduleId, lessonId);
        if (lesson == null) {
            // Invalid module or lesson id.
            return;
        }

        // Update lesson info.
        lesson.onLessonFinished(score, accuracyScore, fluencyScore, coins, endTime);

        // Update number of finished lessons
        AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (tracker != null) {
            // The lesson is updated first, so the finished count sent as a user property already
            // includes it.
            int numberOfLessonsFinished = getLessonFinishedCount();
            tracker.setUserProperty("Lessons Finished Count", numberOfLessonsFinished);
            tracker.setFirebaseUserProperty("Lessons Finished Count", String.valueOf(numberOfLessonsFinished));
        }

        // Lesson tracking runs for every finish, while retries and home-screen reviews stop just
        // after it, before the last-played item is recorded.
        LessonTracker.onLessonFinished(lesson, coins);

        if (retry || isHomeScreenReview) {
            return;
        }

        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        if (prefs != null) {
            LastPlayedAPIHandler lastPlayedAPIHandler = new LastPlayedAPIHandler();
            // Theme-based play records the theme and its completion percentage as a planet entry.
            // Other play records the topic and its completion as a topic entry, and nothing is
            // saved when no theme or topic is found for the module.
            if (isThemeBased) {
                String themeId = getThemeIdFromModuleId(moduleId);
                LastPlayedBody lastPlayedBody = new LastPlayedBody(moduleId, lessonId, themeId, null);

                if (!StringUtils.isNullOrEmpty(themeId)) {
                    lastPlayedAPIHandler.updateOrAddLastPlayedItem(lastPlayedBody);
                    prefs.getContentPrefs().saveLastPlayedItem(themeId, getLessonsFinishedPercentageInTheme(themeId),
                            ExploreContinueType.PLANET);
                }

            } else {
                String topicId = getTopicIdFromModuleId(moduleId);
                LastPlayedBody lastPlayedBody = new LastPlayedBody(moduleId, lessonId, null, topicId);

                if (topicId != null) {
                    lastPlayedAPIHandler.updateOrAddLastPlayedItem(lastPlayedBody);
                    prefs.getContentPrefs().saveLastPlayedItem(topicId, getTopicCompletionPercentage(topicId),
                            ExploreContinueType.TOPIC);
                }
            }
        }
    }

    /**
     * Rebuilds the continue list from entries fetched at login. A theme id takes precedence over a
     * topic id in each entry, and only items that exist in the content and are below 100 percent
     * complete are kept.
     */
    public void onLoginPlayedItemsFetch(List<LastPlayedBody> lastPlayedBodyList) {
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        if (ListUtils.isNullOrEmpty(lastPlayedBodyList) || prefs == null) {
            return;
        }

        List<SavedItemModel> savedItemModels = new ArrayList<>();
        for (LastPlayedBody lastPlayedBody : lastPlayedBodyList) {
            if (lastPlayedBody == null) {
                continue;
            }
            if (!StringUtils.isNullOrEmpty(lastPlayedBody.getThemeId())) {
                if (getLessonsFinishedPercentageInTheme(lastPlayedBody.getThemeId()) < 100 && hasThemeOrTopicMatch(null, lastPlayedBody.getThemeId())) {
                    savedItemModels.add(new SavedItemModel(ExploreContinueType.PLANET.getType(), lastPlayedBody.getThemeId()));
                }
            } else if (!StringUtils.isNullOrEmpty(lastPlayedBody.getTopicId())) {
                if (getTopicCompletionPercentage(lastPlayedBody.getTopicId()) < 100 && hasThemeOrTopicMatch(lastPlayedBody.getTopicId(), null)) {
                    savedItemModels.add(new SavedItemModel(ExploreContinueType.TOPIC.getType(), lastPlayedBody.getTopicId()));
                }
            }
        }

        // The stored list is replaced only when at least one item survived the filters, so a fetch
        // that filters everything out leaves the previous list in place.
        if (!ListUtils.isNullOrEmpty(savedItemModels)) {
            prefs.getContentPrefs().setNewContinueList(savedItemModels);
        }
    }

    /**
     * Find the next lesson that can be played in the app, given the current moduleId
     */
    public LocalLesson returnNextPlayableLesson(String moduleId) {

        // The flags are parsed again on each call from the remote config string, as in
        // getNextClaimableLessonModuleMap. A lesson is playable when it is unlocked, not yet
        // played and its game type is enabled.
        FirebaseRemoteConfig firebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        String gameFlagString = firebaseRemoteConfig != null ? firebaseRemoteConfig.getString("flag_android_lesson_type") : "";
        GameTypeFlags gameTypeFlags = (GameTypeFlags) GsonFactory.fromJson("flag_android_lesson_type", gameFlagString, GameTypeFlags.class);

        // Unknown module ids give null from the index, which ends the search here.
        List<LocalLesson> lessonList = getAllLessons(moduleId);
        if (lessonList == null) {
            return null;
        }

        // Find the next lesson inside the same module
        for (LocalLesson lesson : lessonList) {
            if (!lesson.isPlayed() && lesson.isUnlocked() && isGameTypeEnabled(lesson.getGameType(), gameTypeFlags)) {
                return lesson;
            }
        }

        // Find the next lesson in the module's theme and the themes sorted after it
        Module module = getModuleFromId(moduleId);
        // With no module found, the theme id is null, and indexOfThemeInfo then returns -1, which
        // ends the search below.
        String themeId = module != null ? module.getThemeId() : null;

        // Get the position of the theme in the sorted ThemeInfo list for the next module search
        List<HomeScreenSortedThemeInfo> homeScreenSortedThemeInfoList = GlobalContext.get(GlobalContext.PREFS).getHomeScreenSortedThemesInfo();
        int nextModuleSearchPositionInSortedModulesList;
        // Without a stored theme order, or when the module's theme is not in it, there is no basis
        // for searching other themes, so null is returned.
        if (!homeScreenSortedThemeInfoList.isEmpty()) {
            nextModuleSearchPositionInSortedModulesList = indexOfThemeInfo(homeScreenSortedThemeInfoList, themeId);
            if (nextModuleSearchPositionInSortedModulesList == -1) {
                return null;
            }
        } else {
            return null;
        }

        // Iterate through the remaining sorted ThemeInfo list to search for the next unplayed lesson
        for (int i = nextModuleSearchPositionInSortedModulesList; i < homeScreenSortedThemeInfoList.size(); i++) {
            // Modules from the current Theme
            List<Module> mContentModulesList = getModulesFromThemeId(homeScreenSortedThemeInfoList.get(i).getThemeId());
            for (Module notCurrentmodule : mContentModulesList) {
                lessonList = getAllLessons(notCurrentmodule.getModuleId());

                // Use the module to search for unplayed lesson
                for (LocalLesson lesson : lessonList) {
                    if (!lesson.isPlayed() && lesson.isUnlocked() && isGameTypeEnabled(lesson.getGameType(), gameTypeFlags)) {
                        return lesson;
                    }
                }
            }
        }
        return null;
    }

    /**
     * This is the same playable-lesson test as the first stage of returnNextPlayableLesson,
     * limited to one module. It returns null for an unknown module or when no lesson qualifies.
     */
    public LocalLesson returnNextPlayableLessonInModule(String moduleId) {
        FirebaseRemoteConfig firebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        String gameFlagString = firebaseRemoteConfig != null ? firebaseRemoteConfig.getString("flag_android_lesson_type") : "";
        GameTypeFlags gameTypeFlags = (GameTypeFlags) GsonFactory.fromJson("flag_android_lesson_type", gameFlagString, GameTypeFlags.class);

        List<LocalLesson> lessonList = getAllLessons(moduleId);
        if (lessonList == null) {
            return null;
        }
        for (LocalLesson lesson : lessonList) {
            if (!lesson.isPlayed() && lesson.isUnlocked() && isGameTypeEnabled(lesson.getGameType(), gameTypeFlags)) {
                return lesson;
            }
        }
        return null;
    }

    public LocalLesson returnNextPlayableLessonInTheme(String themeId) {
        // Modules are taken in list order, matching the theme id ignoring case. The first module
        // that has a playable lesson supplies the result, and remote config flags are parsed again
        // for each module searched.
        List<Module> mContentModulesList = getModulesFromThemeId(themeId);

        if (mContentModulesList == null) {
            return null;
        }

        for (Module module : mContentModulesList) {
            LocalLesson lesson = returnNextPlayableLessonInModule(module.getModuleId());
            if (lesson != null) {
                return lesson;
            }
        }

        return null;
    }

    /**
     * Pairs a lesson with the module it was found in, as returned by
     * getNextClaimableLessonModuleMap. Its constructor is package-private, so only code in this
     * package can create one.
     */
    public final static class LessonModuleMap {
        final LocalLesson lesson;
        final Module module;

        LessonModuleMap(LocalLesson lesson, Module module) {
            this.lesson = lesson;
            this.module = module;
        }

        public LocalLesson getLocalLesson() {
            return lesson;
        }

        public Module getModule() {
            return module;
        }
    }
}
