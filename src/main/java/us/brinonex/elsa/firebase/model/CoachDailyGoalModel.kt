/*
 * Describes a daily goal tier read by Gson, plus a companion that builds three preset tiers.
 */
package us.brinonex.elsa.firebase.model

import com.google.gson.annotations.SerializedName

data class CoachDailyGoalModel(
    @SerializedName("type") var type: String? = "",
    @SerializedName("learning_commitment") var learningCommitment: Int? = 0,
    @SerializedName("lesson_count") var lessonCount: Int? = 0
) {
    /**
     * Declared in the class body, so equals, hashCode and copy ignore it, and it always starts
     * false.
     */
    var isChecked: Boolean = false

    companion object {
        /**
         * Builds new instances on every call, so toggling isChecked never affects another caller's
         * list.
         */
        fun getDefaultGoals(): List<CoachDailyGoalModel> {
            return arrayListOf(
                CoachDailyGoalModel("casual", 10, 5),
                CoachDailyGoalModel("medium", 15, 7),
                CoachDailyGoalModel("serious", 20, 10)
            )
        }
    }
}
