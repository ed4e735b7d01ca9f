/*
 * Gson-parsed last-twelve-months figures: a total plus the monthly list, which is stored in the
 * property named daily.
 */
package us.brinonex.elsa.api.user.server.model.receive

import com.google.gson.annotations.SerializedName

data class MonthlyAchievements(@SerializedName("total")
                             val total: Int?,
                             @SerializedName("monthly")
                             val daily: List<Int>?)
