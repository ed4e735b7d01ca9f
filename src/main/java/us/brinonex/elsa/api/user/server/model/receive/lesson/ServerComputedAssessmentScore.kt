/*
 * Maps a server-sent assessment result: a bootstrap flag, a difficulty value, per-skill scores
 * keyed by string, and seven named scores, each held as a DiscreteScore.
 */
package us.brinonex.elsa.api.user.server.model.receive.lesson

import com.google.gson.annotations.SerializedName

import java.util.HashMap

/**
 * Gson fills the fields by their serialized names; a missing bootstrap or difficulty key leaves
 * false or 0.0, while absent objects stay null.
 */
class ServerComputedAssessmentScore(@SerializedName("skills_scores") val skillScores: HashMap<String, SkillScore>?,
                                    @SerializedName("bootstrap") val isBootstrap: Boolean,
                                    @SerializedName("difficulty") val difficulty: Float,
                                    @SerializedName("lis") val lis: DiscreteScore?,
                                    @SerializedName("wss") val wss: DiscreteScore?,
                                    @SerializedName("sis") val sis: DiscreteScore?,
                                    @SerializedName("fls") val fls: DiscreteScore?,
                                    @SerializedName("ons") val ons: DiscreteScore?,
                                    @SerializedName("eps") val eps: DiscreteScore?,
                                    @SerializedName("ielts") val ielts: DiscreteScore?)
