/*
 * Maps a server-computed lesson result: plain numbers for eps, difficulty, stars and ielts, a
 * bootstrap flag, per-skill SkillScore entries, and many DiscreteScore breakdowns, some paired
 * with a user or target variant.
 */
package us.brinonex.elsa.api.user.server.model.receive.lesson

import com.google.gson.annotations.SerializedName

import java.util.HashMap

/**
 * Unlike ServerComputedAssessmentScore, ielts and eps arrive here as single floats, with the split
 * eps figures under the separate eps_user key.
 */
data class ServerComputedScore(@SerializedName("eps") val eps: Float,
                               @SerializedName("difficulty") val difficulty: Float,
                               @SerializedName("stars") val stars: Int,
                               @SerializedName("bootstrap") val isBootstrap: Boolean,
                               @SerializedName("ns") val nsLesson: DiscreteScore?,
                               @SerializedName("ns_user") val nsUser: DiscreteScore?,
                               @SerializedName("points") val points: DiscreteScore?,
                               @SerializedName("lis") val lis: DiscreteScore?,
                               @SerializedName("ons") val ons: DiscreteScore?,
                               @SerializedName("eps_user") val epsUser: DiscreteScore?,
                               @SerializedName("ons_user") val onsUser: DiscreteScore?,
                               @SerializedName("wss") val wss: DiscreteScore?,
                               @SerializedName("wss_target") val wssTarget: DiscreteScore?,
                               @SerializedName("sis") val sis: DiscreteScore?,
                               @SerializedName("fls") val fls: DiscreteScore?,
                               @SerializedName("ielts") val ielts: Float,
                               @SerializedName("lnk") val lnk: DiscreteScore?,
                               @SerializedName("skills_scores") val skillsScores: HashMap<String, SkillScore>?)
