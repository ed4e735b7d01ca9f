/*
 * Gson-parsed last-seven-days figures: an overall total plus a per-day integer list, both
 * nullable.
 */
package us.brinonex.elsa.api.user.server.model.receive

import com.google.gson.annotations.SerializedName

data class DailyAchievements(@SerializedName("total")
                             val total: Int?,
                             @SerializedName("daily")
                             val daily: List<Int>?)
