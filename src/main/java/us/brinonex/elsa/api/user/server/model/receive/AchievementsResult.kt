/*
 * Gson-parsed achievement summary for one user, where the same AchievementsData shape carries both
 * lessons learned and minutes spent.
 */
package us.brinonex.elsa.api.user.server.model.receive

import com.google.gson.annotations.SerializedName

data class AchievementsResult(@SerializedName("user_id")
                            val userId: String?,
                           @SerializedName("lessons_learned")
                            val lessonsLearned: AchievementsData,
                           @SerializedName("minutes_spent")
                            val minutesSpent: AchievementsData,
                           @SerializedName("streak_day")
                            val streakDay: Int)
