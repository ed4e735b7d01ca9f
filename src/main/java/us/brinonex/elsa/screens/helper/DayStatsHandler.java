/*
 * Works out a user's daily practice figures by merging server statistics kept in preferences with
 * local lesson time trackers. The constructor scans today's trackers once, so the local lesson
 * count, practiced seconds and played-lesson list stay fixed for the life of the object. The
 * server side, by contrast, is read from preferences on every getter call. fetchDailyStatistics
 * refreshes the stored server statistics in the background, so only getters called after the
 * response arrives see the new data. For today each figure takes the larger of the local and
 * server values; earlier days use server data alone.
 */
package us.brinonex.elsa.screens.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.receive.Statistics;
import us.brinonex.elsa.api.user.server.model.receive.StatisticsResult;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.LessonModule;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.LessonTimeTracker;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.utils.DateUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.StringUtils;

public class DayStatsHandler {

    /**
     * Both totals are filled by loadPlayedLessons during construction and cover only the current
     * user's trackers for today.
     */
    private int practicedSeconds = 0;
    private int lessonsPlayedCount = 0;
    private final List<LocalLesson> localPlayedLessons;

    public DayStatsHandler() {
        this.localPlayedLessons = loadPlayedLessons();
    }

    private Statistics getTodayStatistics() {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        if (preference != null) {
            StatisticsResult result = preference.getStatisctics();
            List<Statistics> stats = (result != null ? result.getStatistics() : null);
            // Today is taken from the current clock on each call.
            return findStatisticsForDay(stats, System.currentTimeMillis());
        }

        return null;
    }

    private Statistics findStatisticsForDay(List<Statistics> stats, long day) {
        if (ListUtils.isNullOrEmpty(stats)) {
            return null;
        }

        for (Statistics statistics : stats) {
            // Day strings are compared case-insensitively with the day formatted by
            // DateUtils.getYMDNonSeparatedFormat; the first match wins, and a record with an empty
            // day never matches.
            if (!StringUtils.isNullOrEmpty(statistics.getDay()) && statistics.getDay()
                    .equalsIgnoreCase(DateUtils.getYMDNonSeparatedFormat(day))) {
                return statistics;
            }
        }

        return null;
    }

    private int getLessonsDoneToday() {
        Statistics statistics = getTodayStatistics();
        return statistics != null ? statistics.getLessonsDone() : 0;
    }

    private List<LocalLesson> loadPlayedLessons() {
        List<LocalLesson> playedLessons = new ArrayList<>();
        // Reset before the scan so the totals hold only what this scan finds.
        this.practicedSeconds = 0;
        this.lessonsPlayedCount = 0;

        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        List<LessonTimeTracker> trackers = (preference != null ? preference.getLessonsTracker() : null);
        if (!ListUtils.isNullOrEmpty(trackers)) {
            String todayDate = DateUtils.getYMDNonSeparatedFormat(System.currentTimeMillis());
            String userId = "";
            if (preference.getUserProfile() != null) {
                userId = preference.getUserProfile().getUserId();
            }

            // A missing user ID becomes empty, and because a tracker's user ID must be non-empty
            // to match, no tracker counts when the profile has no ID.
            userId = StringUtils.isNullOrEmpty(userId) ? "" : userId;
            for (LessonTimeTracker tracker : trackers) {

                boolean isUserLessonTracker = !StringUtils.isNullOrEmpty(tracker.getUserId()) && tracker.getUserId()
                        .equalsIgnoreCase(userId);

                boolean isTodayTracker = !StringUtils.isNullOrEmpty(tracker.getDayPracticed()) && todayDate
                        .equalsIgnoreCase(tracker.getDayPracticed());

                // The tracker may contain records of previous days, and previous users as well
                // so, we should check for both the conditions, that user and date are same
                if (isTodayTracker && isUserLessonTracker) {

                    // Do not show onboarding exercises
                    // LessonTimeTracker specifically adds onboarding lessons align these with the lessonsPlayedCount
                    if (!StringUtils.isNullOrEmpty(tracker.getModuleId()) && tracker.getModuleId()
                            .equalsIgnoreCase(LessonModule.ONBOARDING.getModule())) {
                        // Onboarding trackers add one lesson and their duration, whatever their
                        // played count, but are not looked up in the content holder or added to
                        // the played list.
                        this.lessonsPlayedCount++;
                        this.practicedSeconds += tracker.getDuration();
                        continue;
                    }

                    if (contentHolder != null) {
                        // A tracker whose lesson is not found, or any tracker when the content
                        // holder is absent, adds nothing to the counts.
                        LocalLesson lesson = contentHolder.getLessonFromId(tracker.getModuleId(), tracker.getLessonId());
                        if (lesson != null) {
                            // A played count of 3 adds 3 lessons; a count of 0 or below still adds
                            // 1, since the tracker shows the lesson was played.
                            this.lessonsPlayedCount += (tracker.getPlayedCount() > 0) ? tracker.getPlayedCount() : 1;
                            this.practicedSeconds += tracker.getDuration();
                            playedLessons.add(lesson);
                        }
                    }
                }
            }
        }

        return playedLessons;
    }

    public void fetchDailyStatistics() {
        Call<StatisticsResult> call = UserServerClientConfig.getUserServerInterface().getStatistics();
        // The call runs asynchronously; a successful response with a body replaces the stored
        // statistics, and a failure leaves the old ones in place.
        call.enqueue(new CustomCallback<StatisticsResult>() {
            @Override
            public void response(Call<StatisticsResult> call, Response<StatisticsResult> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Preference preference = GlobalContext.get(GlobalContext.PREFS);
                    if (preference != null) {
                        preference.updateStatisticsResult(response.body());
                    }
                }
            }

            @Override
            public void failure(Call<StatisticsResult> call, Throwable t) {
            }
        });

        // Progress statistics are fetched in the same call, with no callback, independent of the
        // daily request.
        ProgressStatsHandler progressStatsHandler = new ProgressStatsHandler();
        progressStatsHandler.fetchProgressStatistics(null);
    }

    // Based on the date, get all the logs for this specific date and find the number of lessons the
    // user has played
    public Map<String, Integer> getLessonCountForLastSevenDays() {
        Map<String, Integer> dateStatistics = new LinkedHashMap<>();
        long currentTimeMillis = System.currentTimeMillis();

        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        if (preference != null) {
            StatisticsResult result = preference.getStatisctics();
            List<Statistics> stats = (result != null ? result.getStatistics() : null);
            // Days run from six days ago up to today, so the LinkedHashMap keeps the oldest first;
            // 86400000 ms is 24 hours, so i = 6 steps back six whole days.
            for (int i = 6; i >= 0; i--) {
                long day = currentTimeMillis - (i * 86400000L);
                Statistics statistics = findStatisticsForDay(stats, day);
                // Today uses the merged local and server count; earlier days take the server
                // count, or 0 when that day has no record.
                dateStatistics.put(DateUtils.getReadableDayFormat(day), (i == 0 ? getLessonsFinishedToday() :
                        (statistics != null ? statistics.getLessonsDone() : 0)));
            }
        }

        // Empty when preferences are unavailable.
        return dateStatistics;
    }

    // Get the total number of lessons finished today. In case the backend is not synched
    // with the lesson count that we have, manipulate and display the highest value
    public int getLessonsFinishedToday() {
        int lessonsDoneToday = getLessonsDoneToday();
        // Example: 4 lessons in local trackers and 3 on the server gives 4.
        return Math.max(this.lessonsPlayedCount, lessonsDoneToday);
    }

    // Get the list of lessons played today
    public List<LocalLesson> getLocalPlayedLessons() {
        return this.localPlayedLessons;
    }

    // Get the average native speaker score for this session based on the played lessons
    public float getNativeSpeaker() {
        float nativeSpeaker = 0;
        int lessonCount = this.localPlayedLessons.size();
        for (LocalLesson lesson : localPlayedLessons) {
            nativeSpeaker += lesson.getNativeScore();
        }

        // Plain mean of the played lessons' native scores, e.g. 80 and 60 give 70; 0 when no
        // lessons were played, which avoids dividing by zero.
        return (lessonCount != 0) ? (nativeSpeaker / lessonCount) : 0;
    }

    // Get number of minute practiced. In case the backend is not synched, find the
    // total time practiced based on the values we have locally, and manipulate it to show the highest
    // value
    public int getPracticedMinutes() {
        // Integer division drops partial minutes: 125 seconds gives 2.
        int minutesPracticedDB = (this.practicedSeconds > 0) ? (this.practicedSeconds / 60) : 0;
        int minutesPracticedBackend = 0;
        Statistics statistics = getTodayStatistics();
        if (statistics != null) {
            int practiced = statistics.getSecondsSpent();
            minutesPracticedBackend = (practiced > 0) ? (practiced / 60) : 0;
        }

        // Today's minutes are the larger of the local and server figures.
        return Math.max(minutesPracticedDB, minutesPracticedBackend);
    }

    public List<DayStatistic> getStatisticForLastSevenDays() {
        List<DayStatistic> dayStatistics = new ArrayList<>();
        long currentTimeMillis = System.currentTimeMillis();

        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        if (preference != null) {
            StatisticsResult result = preference.getStatisctics();
            List<Statistics> stats = (result != null ? result.getStatistics() : null);
            for (int i = 6; i >= 0; i--) {
                long day = currentTimeMillis - (i * 86400000L);
                Statistics statistics = findStatisticsForDay(stats, day);

                // Get day formatted value
                String displayableDay = DateUtils.getReadableDayFormat(day);

                // Get lesson practiced count
                int lessonPracticed = i == 0 ? getLessonsFinishedToday()
                        : (statistics != null ? statistics.getLessonsDone() : 0);

                // Get minutes practiced
                int minutesPracticed = 0;
                // Today merges local and server figures; earlier days use only server seconds,
                // truncated to whole minutes, and a day with no record gets 0 minutes and 0
                // lessons.
                if (i == 0) {
                    // In case of today, compare the backend data vs local played lessons and utilize
                    // one which has higher value.
                    minutesPracticed = getPracticedMinutes();
                } else if (statistics != null && statistics.getSecondsSpent() > 0) {
                    // In case of previous days fetch data only from the server
                    minutesPracticed = statistics.getSecondsSpent() / 60;
                }

                // One entry per day, oldest first, seven in all when preferences exist; otherwise
                // the list stays empty.
                dayStatistics.add(new DayStatistic(displayableDay, minutesPracticed, lessonPracticed));
            }
        }

        return dayStatistics;
    }

    /**
     * Immutable value holder for one day: the readable day label, whole minutes practiced and
     * lessons completed.
     */
    public class DayStatistic {
        public final String day;
        public final int minutesPracticed;
        public final int lessonsCompleted;

        DayStatistic(String day, int minutesPracticed, int lessonsCompleted) {
            this.day = day;
            this.minutesPracticed = minutesPracticed;
            this.lessonsCompleted = lessonsCompleted;
        }
    }
}
