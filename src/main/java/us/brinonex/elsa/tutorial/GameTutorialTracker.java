/*
 * Tracks which tutorial hints have been shown, per lesson module and level and separately in one
 * map of ask-Elsa hints. State is read from Preference when the object is built, changed in place,
 * and written back whole after each change. A level missing from the stored list gets default
 * hints on first lookup only if it is one of six default module/level pairs. Any other level
 * reports its hints as already shown.
 */
package us.brinonex.elsa.tutorial;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.content.holder.LessonModule;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;

import static us.brinonex.elsa.tutorial.TutorialHolder.MIC_POP_UP_HINT;
import static us.brinonex.elsa.tutorial.TutorialHolder.NATIVE_SPEAKER_POP_UP_HINT;
import static us.brinonex.elsa.tutorial.TutorialHolder.NATIVE_SPEAKER_POP_UP_HINT_CONVERSATION;
import static us.brinonex.elsa.tutorial.TutorialHolder.SKIP_POP_UP_HINT;
import static us.brinonex.elsa.tutorial.TutorialHolder.USER_ICON_POP_UP_HINT;
import static us.brinonex.elsa.tutorial.TutorialHolder.USER_SEARCH_BACK_HINT;
import static us.brinonex.elsa.tutorial.TutorialHolder.WORD_COLOR_HINT;

public class GameTutorialTracker {
    /**
     * Field initializers run before the constructor, so both stored collections are loaded before
     * the seeding check.
     */
    private final Preference preferences = GlobalContext.get(GlobalContext.PREFS);
    private final List<ModuleTutorialHolder> moduleTutorials = preferences.getModuleTutorialsTracker();
    private Map<Integer, Boolean> askElsaHints = preferences.getAskElsaGameTutorialsHolder();

    public GameTutorialTracker() {
        // Seed default tutorial state when nothing has been stored yet
        if (moduleTutorials != null && moduleTutorials.isEmpty()) {
            initModuleTutorials();
            GlobalContext.get(GlobalContext.PREFS).updateCategoryTutorialsHolder(moduleTutorials);
        }
        // A null map is left as it is. An empty one is replaced by a new map with three hints,
        // which is then saved.
        if (askElsaHints != null && askElsaHints.isEmpty()) {
            initAskElsaHints();
            preferences.updateAskElsaTutorialHolder(askElsaHints);
        }
    }

    // Returns the stored hints for a level, creating defaults for known levels
    private List<TutorialHolder> findOrCreateLevelTutorials(String moduleId, String levelId, List<ModuleTutorialHolder> tutorialHolders) {
        // The first stored entry matching both ids wins.
        for (ModuleTutorialHolder tutorialHolder : tutorialHolders) {
            if (tutorialHolder.getModuleId().equals(moduleId) && tutorialHolder.getLevelId().equals(levelId)) {
                return tutorialHolder.getTutorialHolderList();
            }
        }

        // A pair that is neither stored nor a default gives null, which callers treat as nothing
        // to track.
        List<LevelKey> defaultLevelKeys = buildDefaultLevelKeys();
        if (containsLevel(defaultLevelKeys, moduleId, levelId)) {
            List<TutorialHolder> holders = new ArrayList<>();
            holders.add(new TutorialHolder(MIC_POP_UP_HINT, false));
            holders.add(new TutorialHolder(NATIVE_SPEAKER_POP_UP_HINT, false));
            holders.add(new TutorialHolder(NATIVE_SPEAKER_POP_UP_HINT_CONVERSATION, false));
            holders.add(new TutorialHolder(USER_ICON_POP_UP_HINT, false));
            holders.add(new TutorialHolder(SKIP_POP_UP_HINT, false));
            holders.add(new TutorialHolder(WORD_COLOR_HINT, false));
            // The new entry is saved right away, so the next lookup finds it in the loop above.
            moduleTutorials.add(new ModuleTutorialHolder(moduleId, levelId, holders));
            preferences.updateCategoryTutorialsHolder(moduleTutorials);
            return holders;
        }
        return null;
    }

    @SuppressLint("UseSparseArrays")
    private void initAskElsaHints() {
        askElsaHints = new HashMap<>();
        askElsaHints.put(MIC_POP_UP_HINT, false);
        askElsaHints.put(USER_SEARCH_BACK_HINT, false);
        askElsaHints.put(WORD_COLOR_HINT, false);
    }

    /**
     * A module/level pair used only to list the defaults; it is compared field by field in
     * containsLevel, because it has no equals.
     */
    private static final class LevelKey {
        private final String moduleId;
        private final String levelId;

        private LevelKey(String moduleId, String levelId) {
            this.moduleId = moduleId;
            this.levelId = levelId;
        }
    }

    private boolean containsLevel(List<LevelKey> levelKeys, String moduleId, String levelId) {
        for (LevelKey levelKey : levelKeys) {
            if (levelKey.moduleId.equals(moduleId) && levelKey.levelId.equals(levelId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Seeds six hints, all unseen, for each of the six default levels, 36 holders in total;
     * USER_SEARCH_BACK_HINT is not among them.
     */
    private void initModuleTutorials() {
        List<TutorialHolder> holders;
        for (LevelKey levelKey : buildDefaultLevelKeys()) {
            holders = new ArrayList<>();
            holders.add(new TutorialHolder(MIC_POP_UP_HINT, false));
            holders.add(new TutorialHolder(NATIVE_SPEAKER_POP_UP_HINT, false));
            holders.add(new TutorialHolder(NATIVE_SPEAKER_POP_UP_HINT_CONVERSATION, false));
            holders.add(new TutorialHolder(USER_ICON_POP_UP_HINT, false));
            holders.add(new TutorialHolder(SKIP_POP_UP_HINT, false));
            holders.add(new TutorialHolder(WORD_COLOR_HINT, false));
            moduleTutorials.add(new ModuleTutorialHolder(levelKey.moduleId, levelKey.levelId, holders));
        }
    }

    /**
     * Builds a new list on every call: LOVE, BUSINESS and TRAVEL, each with level_1 and level_2.
     */
    private static List<LevelKey> buildDefaultLevelKeys() {
        List<LevelKey> list = new ArrayList<>();
        list.add(new LevelKey(LessonModule.LOVE.getModule(), "level_1"));
        list.add(new LevelKey(LessonModule.LOVE.getModule(), "level_2"));
        list.add(new LevelKey(LessonModule.BUSINESS.getModule(), "level_1"));
        list.add(new LevelKey(LessonModule.BUSINESS.getModule(), "level_2"));
        list.add(new LevelKey(LessonModule.TRAVEL.getModule(), "level_1"));
        list.add(new LevelKey(LessonModule.TRAVEL.getModule(), "level_2"));
        return list;
    }

    /**
     * Hint types missing from the map count as not shown.
     */
    public boolean isAskElsaHintShown(int hintType) {
        return askElsaHints.containsKey(hintType) ? askElsaHints.get(hintType) : false;
    }

    /**
     * Returns true for levels that are not tracked, for example a level_3. Returns false for hint
     * types absent from a tracked level, for example USER_SEARCH_BACK_HINT.
     */
    public boolean isHintShown(String moduleId, String levelId, int hintType) {
        List<TutorialHolder> tutorialHolders = findOrCreateLevelTutorials(moduleId, levelId, moduleTutorials);

        if (tutorialHolders == null) {
            return true;
        }

        for (TutorialHolder tutorialHolder : tutorialHolders) {
            if (tutorialHolder.getHintType() == hintType) {
                return tutorialHolder.getValue();
            }
        }
        return false;
    }

    /**
     * Saves the whole map after every mark.
     */
    public void onAskElsaHintShown(int hintType) {
        askElsaHints.put(hintType, true);
        preferences.updateAskElsaTutorialHolder(askElsaHints);
    }

    /**
     * Only the first holder with that type is set. An untracked level or an unknown type changes
     * nothing and saves nothing.
     */
    public void onHintShown(String moduleId, String levelId, int hintType) {
        List<TutorialHolder> tutorialHolders = findOrCreateLevelTutorials(moduleId, levelId, moduleTutorials);

        if (tutorialHolders == null) {
            return;
        }

        for (TutorialHolder tutorialHolder : tutorialHolders) {
            if (tutorialHolder.getHintType() == hintType) {
                tutorialHolder.setValue(true);
                preferences.updateCategoryTutorialsHolder(moduleTutorials);
                break;
            }
        }
    }

    /**
     * For a default level not yet stored, the lookup first creates and saves its entry, then all
     * its hints are cleared and saved again.
     */
    public void resetTutorialShown(String moduleId, String levelId) {
        List<TutorialHolder> tutorialHolders = findOrCreateLevelTutorials(moduleId, levelId, moduleTutorials);

        if (tutorialHolders == null) {
            return;
        }

        for (TutorialHolder tutorialHolder : tutorialHolders) {
            tutorialHolder.setValue(false);
        }
        preferences.updateCategoryTutorialsHolder(moduleTutorials);
    }
}
