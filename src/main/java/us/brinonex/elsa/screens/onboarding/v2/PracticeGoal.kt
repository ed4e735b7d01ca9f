/*
 * Maps each daily practice length in minutes to a lesson count. A lookup with exact minutes
 * returns that count, for example 10 gives 5, while 12 gives -1.
 */
package us.brinonex.elsa.screens.onboarding.v2

enum class PracticeGoal(val minutes: Int, val lessonsCount: Int) {
    CASUAL_PRACTICE(5, 3),
    MEDIUM_PRACTICE(10, 5),
    SERIOUS_PRACTICE(15, 7);

    companion object {
        fun getLessonsCount(minutes: Int): Int {
            values().forEach {
                if (it.minutes == minutes) {
                    return it.lessonsCount
                }
            }

            return -1
        }
    }
}
