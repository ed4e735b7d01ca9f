package us.brinonex.elsa.screens.game.conversation

/**
 * One row of a video conversation exercise's score panel: pronunciation, intonation or fluency.
 */
data class ExerciseMetricScore(
    val id: String,
    val iconRes: Int,
    val title: String,
    val feedback: String?,
    val description: String,
    val percent: String
)
