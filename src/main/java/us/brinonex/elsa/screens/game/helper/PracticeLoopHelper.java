/*
 * Splits a progress scale of 100 evenly across the user's daily lesson or minute goal.
 */
package us.brinonex.elsa.screens.game.helper;

import us.brinonex.elsa.screens.helper.DailyGoalHelper;

public class PracticeLoopHelper {

    public static final int MAX_PROGRESS = 100;

    public static int getDailyLimitRoundValue() {
        int dailyLimit = new DailyGoalHelper().getDailyLesson();
        // Uses integer division, so a goal of 3 gives 33, and a goal of 0 returns 0 instead of
        // dividing.
        return (dailyLimit == 0) ? 0 : (MAX_PROGRESS / dailyLimit);
    }

    public static int getDailyMinutesLimitRoundValue() {
        int dailyMinutesGoal = new DailyGoalHelper().getDailyMinutes();
        return (dailyMinutesGoal == 0) ? 0 : (MAX_PROGRESS / dailyMinutesGoal);
    }
}
