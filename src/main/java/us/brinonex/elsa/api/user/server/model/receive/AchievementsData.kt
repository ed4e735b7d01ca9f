/*
 * Gson-parsed achievement metric, split into a last-seven-days breakdown and a last-twelve-months
 * breakdown; either part may be null.
 */
package us.brinonex.elsa.api.user.server.model.receive

import com.google.gson.annotations.SerializedName

data class AchievementsData(@SerializedName("last_7_days")
                            val last7Days: DailyAchievements?,
                            @SerializedName("last_12_months")
                            val last12Months: MonthlyAchievements?)
