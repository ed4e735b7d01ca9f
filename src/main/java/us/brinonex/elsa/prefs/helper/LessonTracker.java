/*
 * Keeps a per-lesson record of downloads and finished readings in the shared preferences, and
 * later deletes the files behind records that have aged 24 hours or more. Every public entry point
 * funnels into saveLessonTracker. It reads the tracker list from the Preference held in
 * GlobalContext, replaces or appends one LessonTimeTracker keyed by lesson id and resource path,
 * and writes the whole list back. removeOldLessons reads the same list, clears the directory of
 * each expired entry and writes the shortened list back. Without a registered Preference both
 * return early.
 */
package us.brinonex.elsa.prefs.helper;

import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.api.content.server.model.LessonInfo;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.LessonTimeTracker;
import us.brinonex.elsa.utils.DateUtils;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.StringUtils;
import us.brinonex.elsa.utils.TimeUtils;

public class LessonTracker {

    /**
     * Returns the index of the first tracker whose lesson id and resource path both match ignoring
     * case, or -1 if none does. Both arguments must be non-null, since equalsIgnoreCase is called
     * on them.
     */
    private static int findLessonTrackerIndex(String lessonId, String lessonResourcePath, List<LessonTimeTracker> lessonsTracker) {
        for (LessonTimeTracker lessonTimeTracker : lessonsTracker) {
            if (lessonId.equalsIgnoreCase(lessonTimeTracker.getLessonId()) && lessonResourcePath.equalsIgnoreCase(lessonTimeTracker.getLessonResourcePath())) {
                return lessonsTracker.indexOf(lessonTimeTracker);
            }
        }

        return -1;
    }

    /**
     * Two blank ids never count as the same user.
     */
    private static boolean isSameNonEmptyId(String id1, String id2) {
        return !StringUtils.isNullOrEmpty(id1) && !StringUtils.isNullOrEmpty(id2) && id1.equalsIgnoreCase(id2);
    }

    // save lesson tracker on given params
    //  And returns true only if the lesson was updated else false
    private static boolean saveLessonTracker(String lessonId, String lessonResourcePath, long lastPlayedTimeMillis, String moduleId, String lastPlayedDate, int oneReadingTime) {
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        if (prefs == null) {
            return false;
        }
        // A missing profile leaves userId empty, which blocks merging with any earlier record and
        // stores an empty user id.
        String userId = "";
        if (prefs.getUserProfile() != null) {
            userId = prefs.getUserProfile().getUserId();
        }
        // An absent list is replaced by a fresh one, which is persisted with the new entry.
        List<LessonTimeTracker> lessonsTracker = GlobalContext.get(GlobalContext.PREFS).getLessonsTracker();
        if (lessonsTracker == null) {
            lessonsTracker = new ArrayList<>();
        }

        int lessonIndex = findLessonTrackerIndex(lessonId, lessonResourcePath, lessonsTracker);
        // A zero reading time, as every download path passes, adds no play; any other value counts
        // as one.
        int playedCount = oneReadingTime == 0 ? 0 : 1;
        // If lesson already exists, update the total time for the lesson
        if (lessonIndex != -1 ) {
            LessonTimeTracker foundLesson = lessonsTracker.get(lessonIndex);
            // Time and plays accumulate only when the old record has nonzero duration, belongs to
            // the same non-empty user and was last played on the same day. Example: a stored 120
            // with 1 play, finished again that day with 90, becomes 210 with 2 plays; on the next
            // day it restarts at 90 with 1.
            if (foundLesson != null && foundLesson.getDuration() != 0 && isSameNonEmptyId(userId, foundLesson.getUserId()) &&  DateUtils.isSameDay(lastPlayedTimeMillis, (foundLesson.getLastPlayedTimeMillis()))) {
                oneReadingTime = foundLesson.getDuration() + oneReadingTime;
                playedCount = foundLesson.getPlayedCount() + playedCount;
            }
        }

        LessonTimeTracker lessonTracker = new LessonTimeTracker(lessonId, lessonResourcePath, lastPlayedTimeMillis,
                moduleId, lastPlayedDate, StringUtils.isNullOrEmpty(userId) ? "" : userId, oneReadingTime, playedCount);
        if (lessonIndex == -1) {
            lessonsTracker.add(lessonTracker);
        } else {
            lessonsTracker.set(lessonIndex, lessonTracker);
        }

        prefs.updateLessonsTracker(lessonsTracker);
        // True whenever a record for this lesson already existed, whether or not its counts were
        // merged.
        return lessonIndex != -1;
    }

    // Save karaoke module info
    public static void onKaraokeModuleDownloaded(String moduleId, String resourcePath) {
        if (StringUtils.isNullOrEmpty(moduleId)) {
            return;
        }

        // Stamped one day (86,400,000 ms) ahead rather than now. The karaoke game type goes in the
        // module id field so removeOldLessons can recognise the entry.
        long expiryTime = System.currentTimeMillis() + 86400000L;
        String expiryDateString = DateUtils.getYMDNonSeparatedFormat(expiryTime);
        saveLessonTracker(moduleId, resourcePath, expiryTime, GameType.KARAOKE.getGameType(), expiryDateString, 0);
    }

    // save lesson tracker on download
    public static void onLessonDownloaded(String lessonId, String moduleId) {
        // The resource path is built as moduleId/lessonId, with an empty date.
        saveLessonTracker(lessonId, moduleId + "/" + lessonId,
                System.currentTimeMillis(), moduleId, "", 0);
    }

    // Save last accessed time for the given lesson info
    public static void onLessonDownloaded(LessonInfo lesson) {
        if (lesson != null) {
            // No module id is stored here, so removeOldLessons later treats such entries as
            // non-karaoke paths under the modules directory.
            saveLessonTracker(lesson.getLessonId(), lesson.getResourcePath(), System.currentTimeMillis(), "", "", 0);
        }
    }

    // update lesson tracker on finish
    public static void onLessonFinished(LocalLesson lesson, int totalReadingTime) {
        if (lesson != null) {
            // The date is stored as a non-separated year-month-day string.
            saveLessonTracker(lesson.getLessonId(), lesson.getResourcePath(),
                    System.currentTimeMillis(), lesson.getModuleId(),
                    DateUtils.getYMDNonSeparatedFormat(System.currentTimeMillis()), totalReadingTime);
        }
    }

    public static boolean onLessonFinished(String lessonId, String moduleId, String resourcePath, int totalReadingTime) {
        return saveLessonTracker(lessonId, resourcePath, System.currentTimeMillis(), moduleId,
                DateUtils.getYMDNonSeparatedFormat(System.currentTimeMillis()), totalReadingTime);
    }

    /**
     * Remove trackers of lessons last played 24 hours or more ago and clear
     * their files from the directory
     */
    public static void removeOldLessons() {
        if (GlobalContext.get(GlobalContext.PREFS) == null) {
            return;
        }

        List<LessonTimeTracker> lessonsTracker = GlobalContext.get(GlobalContext.PREFS).getLessonsTracker();
        if (lessonsTracker == null || lessonsTracker.isEmpty()) {
            return;
        }

        List<LessonTimeTracker> lessonsToRemove = new ArrayList<>();
        // Expired entries are collected and removed after the loop, because removing from a list
        // while iterating it throws ConcurrentModificationException.
        for (LessonTimeTracker temp : lessonsTracker) {
            if (TimeUtils.getHoursExpired(temp.getLastPlayedTimeMillis()) >= 24) {
                lessonsToRemove.add(temp);
                // Remove downloaded files
                if (!StringUtils.isNullOrEmpty(temp.getLessonResourcePath())) {
                    String path;
                    // Karaoke entries are cleared at resourcePath/lessonId; all others sit under
                    // the app modules directory.
                    if (StringUtils.equals(temp.getModuleId(), GameType.KARAOKE.getGameType())) {
                        path = temp.getLessonResourcePath() + "/" + temp.getLessonId();
                    } else {
                        path = AppDirectoryPath.APP_MODULES_DIRECTORY_PATH
                                + "/" + temp.getLessonResourcePath();
                    }
                    FileUtils.clearDirectory(path);
                }
            }
        }

        if (!lessonsToRemove.isEmpty()) {
            lessonsTracker.removeAll(lessonsToRemove);
            lessonsToRemove.clear();
        }

        GlobalContext.get(GlobalContext.PREFS).updateLessonsTracker(lessonsTracker);
    }

}
