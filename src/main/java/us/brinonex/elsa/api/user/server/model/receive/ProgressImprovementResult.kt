/*
 * Gson-parsed eps score lists for the last seven days and the last twelve months, each wrapped in
 * an EpsScores that may be null.
 */
package us.brinonex.elsa.api.user.server.model.receive

import com.google.gson.annotations.SerializedName

data class ProgressImprovementResult(@SerializedName("last_7_days")
                                     val last7Days: EpsScores?,
                                     @SerializedName("last_12_months")
                                     val last12Months: EpsScores?)
