/*
 * Stores downloaded content, per-lesson local state and the explore "continue" list in
 * SharedPreferences as Gson JSON. On construction it first removes legacy keys and moves any
 * legacy topic list into the explore list. Saving new content through updateAppContents stamps the
 * update time and merges the content into the saved local lessons. That merge keeps best scores
 * and clears resource directories whose update stamp changed. The continue list is kept most
 * recent first, and an item leaves it once it reaches 100 percent.
 */
package us.brinonex.elsa.prefs;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.api.content.server.model.ElsaContents;
import us.brinonex.elsa.api.content.server.model.LessonInfo;
import us.brinonex.elsa.api.content.server.model.Module;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.prefs.model.SavedItemModel;
import us.brinonex.elsa.screens.home.model.ExploreContinueType;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.StringUtils;

public class ContentPrefs {
    /**
     * Current keys carry a .v1 suffix, and migrateLegacyKeys removes the legacy keys listed below.
     */
    private static final String ELSA_CONTENT_KEY = "elsa.contents.key.v1";

    private static final String CONTENT_UPDATED_TIME_KEY = "content.updated.time.key.v1";

    private static final String KEY_LOCAL_LESSON = "local.lessons.key.v1";

    private static final String PREF_CHECK_FETCHED_LAST_LESSON = "is.last.played.items.fetched";

    //Last played explore items, saved as JSON.
    private static final String EXPLORE_LAST_PLAYED_ITEMS_KEY = "explore.last.played.items.key";

    //Legacy key's
    private static final String LEG_ELSA_CONTENT_KEY = "elsa.contents.key";

    private static final String LEG_CONTENT_UPDATED_TIME_KEY = "content.updated.time.key";

    private static final String LEG_KEY_LOCAL_LESSON = "local.lessons.key";

    private static final String LEG_KEY_CURRENT_USER_STATE = "user.state.key";

    private static final String LEG_KEY_PERSISTED_NATIVE_PERCENTAGE = "persisted.native.percentage.key.v1";

    private static final String VN_LEG_USER_STATE = "user.state.key.v1";

    //Legacy topics key.
    private static final String LAST_PLAYED_TOPICS = "last.played.topics.key";

    private final SharedPreferences prefs;
    private final Gson gson;

    /**
     * The two migration calls read through prefs and gson, so both fields must be assigned before
     * them.
     */
    ContentPrefs(SharedPreferences prefs, Gson gson) {
        this.prefs = prefs;
        this.gson = gson;

        //Migrate previous "keys" to new
        migrateLegacyKeys();
        //Migrate previous 'last played topics' to new Explore key.
        migrateLastPlayedTopics();
    }


    /**
     * Returns the first lesson whose module id matches exactly and whose lesson id matches
     * ignoring case, or null if none does.
     */
    private LocalLesson findLocalLesson(List<LocalLesson> localLessons, String moduleId, String lessonId) {
        for (LocalLesson localLesson : localLessons) {
            if (localLesson.getModuleId().equals(moduleId) && localLesson.getLessonId().equalsIgnoreCase(lessonId)) {
                return localLesson;
            }
        }

        return null;
    }

    /**
     * Returns the first item whose stored type string equals type.getType() and whose id matches,
     * both compared through StringUtils.equals, or null if none does.
     */
    private SavedItemModel findSavedItem(List<SavedItemModel> savedItems, String itemId, ExploreContinueType type) {
        for (SavedItemModel savedItem : savedItems) {
            if (StringUtils.equals(savedItem.getItemTypeExplore(), type.getType()) && StringUtils.equals(savedItem.getItemId(), itemId)) {
                return savedItem;

            }
        }

        return null;
    }

    /**
     * The five older keys are removed only when the legacy local-lesson key exists, while the
     * legacy user-state key is checked and removed separately.
     */
    private void migrateLegacyKeys() {
        if (prefs != null && prefs.contains(LEG_KEY_LOCAL_LESSON)) {
            // Remove previous local contents, user state etc from shared prefs
            prefs.edit().remove(LEG_ELSA_CONTENT_KEY).apply();
            prefs.edit().remove(LEG_CONTENT_UPDATED_TIME_KEY).apply();
            prefs.edit().remove(LEG_KEY_LOCAL_LESSON).apply();
            prefs.edit().remove(LEG_KEY_CURRENT_USER_STATE).apply();
            prefs.edit().remove(LEG_KEY_PERSISTED_NATIVE_PERCENTAGE).apply();
        }

        //Remove legacy user state
        if (prefs != null && prefs.contains(VN_LEG_USER_STATE)) {
            prefs.edit().remove(VN_LEG_USER_STATE).apply();
        }
    }

    private void setContentUpdatedTime(long time) {
        prefs.edit().putLong(CONTENT_UPDATED_TIME_KEY, time).apply();
    }

    /**
     * Rebuilds the saved lesson list from the server modules rather than patching it, so lessons
     * missing from the new content are dropped, and a matching old lesson passes on its best
     * score. Nothing is written when no lessons are saved yet or the content has no modules.
     */
    private void mergeLocalLessons(ElsaContents appContents) {
        List<LocalLesson> oldLocalLesson = getSavedLocalLessons();

        if (oldLocalLesson == null || oldLocalLesson.isEmpty() || appContents.getModules().isEmpty()) {
            return;
        }

        List<LocalLesson> newLocalLessons = new ArrayList<>();

        for (Module module : appContents.getModules()) {
            for (LessonInfo lessonInfo : module.getLessons()) {
                LocalLesson existingLessonInfo = findLocalLesson(oldLocalLesson, module.getModuleId(), lessonInfo.getLessonId());

                //Build lesson info from the server data
                LocalLesson localLessonInfo = new LocalLesson(module.getModuleId(), lessonInfo.getSubmoduleId(),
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
                        lessonInfo.getSubGameTypeRaw());

                if (existingLessonInfo != null) {
                    //If 'best' has value saved old before, then update local best with this value
                    if (existingLessonInfo.getBest() != null) {
                        localLessonInfo.setBest(existingLessonInfo.getBest());
                    }

                    //If update time changed, then clear old directories content
                    if (!StringUtils.isNullOrEmpty(existingLessonInfo.getUpdated()) && !existingLessonInfo.getUpdated().equals(localLessonInfo.getUpdated())) {
                        String resourcePath = AppDirectoryPath.APP_MODULES_DIRECTORY_PATH + "/" + existingLessonInfo.getResourcePath();
                        FileUtils.clearDirectory(resourcePath);
                    }
                }

                newLocalLessons.add(localLessonInfo);
            }
        }

        //Save these lessons
        if (!newLocalLessons.isEmpty()) {
            saveLocalLessons(newLocalLessons);
        }
    }

    /**
     * Runs only when the legacy topics string is non-empty and the explore list is null or empty;
     * otherwise the legacy string stays and is checked again on the next construction. Each topic
     * id becomes a TOPIC item in the same order, and the legacy key is cleared only after a
     * non-empty conversion.
     */
    private void migrateLastPlayedTopics() {
        String topics = prefs.getString(LAST_PLAYED_TOPICS, null);
        if (StringUtils.isNullOrEmpty(topics)) {
            return;
        }

        List<SavedItemModel> savedItemModels = getSavedItems();

        if (ListUtils.isNullOrEmpty(savedItemModels)) {
            Type arrayListType = new TypeToken<ArrayList<String>>() {
            }.getType();

            List<String> lastTopicIds = gson.fromJson(topics, arrayListType);
            if (!ListUtils.isNullOrEmpty(lastTopicIds)) {
                List<SavedItemModel> result = new ArrayList<>();
                for (String topicId : lastTopicIds) {
                    result.add(new SavedItemModel(ExploreContinueType.TOPIC.getType(), topicId));
                }

                //Save last recently played items
                prefs.edit().putString(EXPLORE_LAST_PLAYED_ITEMS_KEY, gson.toJson(result)).apply();
                //Clear legacy topics
                prefs.edit().putString(LAST_PLAYED_TOPICS, null).apply();
            }
        }
    }

    /**
     * Clears the content and sets its update time to -1, then clears the local lesson list and the
     * explore list along with its fetched flag.
     */
    public void clear() {
        // Reset app contents and related data
        updateAppContents(null);
        // Gson writes null as the text "null", which getSavedLocalLessons parses back to null.
        saveLocalLessons(null);
        clearSavedItems();
    }

    public void clearSavedItems() {
        // putString with null removes the key, so getSavedItems then returns null.
        prefs.edit().putString(EXPLORE_LAST_PLAYED_ITEMS_KEY, null).apply();
        setIsLastPlayedItemsFetched(false);
    }

    public ElsaContents getAppContents() {
        String contents = prefs.getString(ELSA_CONTENT_KEY, null);
        // Gson returns null both for a missing key and for the text "null" stored after a reset.
        return gson.fromJson(contents, ElsaContents.class);
    }

    public long getContentUpdatedTime() {
        // -1 means content was never stored or was reset.
        return prefs.getLong(CONTENT_UPDATED_TIME_KEY, -1);
    }

    public List<SavedItemModel> getSavedItems() {
        Type arrayListType = new TypeToken<ArrayList<SavedItemModel>>() {
        }.getType();
        String json = prefs.getString(EXPLORE_LAST_PLAYED_ITEMS_KEY, null);
        return gson.fromJson(json, arrayListType);
    }

    public List<LocalLesson> getSavedLocalLessons() {
        Type arrayListType = new TypeToken<ArrayList<LocalLesson>>() {
        }.getType();
        String json = prefs.getString(KEY_LOCAL_LESSON, null);

        return json != null ? gson.fromJson(json, arrayListType) : null;
    }

    /**
     * True only when content exists and its topics, modules and themes lists are all non-empty.
     */
    public boolean isContentsAvailable() {
        ElsaContents elsaContents = getAppContents();
        return (elsaContents != null && !ListUtils.isNullOrEmpty(elsaContents.getTopics()) &&
                !ListUtils.isNullOrEmpty(elsaContents.getModules()) && !ListUtils.isNullOrEmpty(elsaContents.getThemes()));
    }

    public boolean isLastPlayedItemsFetched() {
        return prefs.getBoolean(PREF_CHECK_FETCHED_LAST_LESSON, false);
    }

    public void resetAppContents() {
        updateAppContents(null);
    }

    /**
     * A null stored list gets the item whatever the percentage, while an empty list gets it only
     * below 100. An item already in the list moves to the front below 100 and is removed at 100,
     * and a new item goes to the front below 100. Example: with [A, B], playing B at 40 gives [B,
     * A], and then A at 100 gives [B]. An empty itemId changes nothing.
     */
    public void saveLastPlayedItem(String itemId, int overallPercentage, ExploreContinueType type) {
        if (StringUtils.isNullOrEmpty(itemId)) {
            return;
        }

        List<SavedItemModel> itemIds = getSavedItems();
        // Check if list is null and create new list.
        if (itemIds == null) {
            itemIds = new ArrayList<>();
            itemIds.add(new SavedItemModel(type.getType(), itemId));
        } else if (itemIds.isEmpty()) {
            if (overallPercentage < 100) {
                itemIds.add(new SavedItemModel(type.getType(), itemId));
            }
        } else {
            SavedItemModel savedItem = findSavedItem(itemIds, itemId, type);
            if (savedItem != null) {
                // If lesson has been played before then remove from list and insert at start.
                if (overallPercentage < 100) {
                    itemIds.remove(savedItem);
                    itemIds.add(0, new SavedItemModel(type.getType(), itemId));
                    // If lesson completed then remove it from list.
                } else {
                    itemIds.remove(savedItem);
                }

                // Lesson not in list then simply insert at start if not completed.
            } else if (overallPercentage < 100) {
                itemIds.add(0, new SavedItemModel(type.getType(), itemId));
            }
        }

        // Save item list.
        prefs.edit().putString(EXPLORE_LAST_PLAYED_ITEMS_KEY, gson.toJson(itemIds)).apply();
    }

    public void saveLocalLessons(List<LocalLesson> localLessons) {
        prefs.edit().putString(KEY_LOCAL_LESSON, gson.toJson(localLessons)).apply();
    }

    public void setIsLastPlayedItemsFetched(boolean isFetched) {
        prefs.edit().putBoolean(PREF_CHECK_FETCHED_LAST_LESSON, isFetched).apply();
    }

    /**
     * A null or empty list is stored as null, which removes the key, so getSavedItems then returns
     * null.
     */
    public void setNewContinueList(List<SavedItemModel> newSavedItems) {
        String savedItems = !ListUtils.isNullOrEmpty(newSavedItems) ? gson.toJson(newSavedItems) : null;
        prefs.edit().putString(EXPLORE_LAST_PLAYED_ITEMS_KEY, savedItems).apply();
    }

    /**
     * Null contents store "null" and set the time to -1 without merging. Otherwise the time
     * becomes the current milliseconds and the lessons are merged after the content is written.
     */
    public void updateAppContents(ElsaContents contents) {
        prefs.edit().putString(ELSA_CONTENT_KEY, gson.toJson(contents)).apply();
        //Save last updated time
        setContentUpdatedTime(contents == null ? -1 : System.currentTimeMillis());
        //Merge new with local lessons information
        if (contents != null) {
            mergeLocalLessons(contents);
        }
    }
}
