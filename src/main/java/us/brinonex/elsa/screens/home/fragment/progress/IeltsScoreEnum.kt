/*
 * Maps a whole IELTS band to its descriptor; fromScore clamps its input, so any integer resolves
 * to one of the bands.
 */
package us.brinonex.elsa.screens.home.fragment.progress

/**
 * IELTS band scores (whole bands) with the ability the band describes.
 */
enum class IeltsScoreEnum(val score: Int, val ability: String) {
    NON_USER(1, "Non User"),
    INTERMITTENT(2, "Intermittent User"),
    EXTREMELY_LIMITED(3, "Extremely Limited User"),
    LIMITED(4, "Limited User"),
    MODEST(5, "Modest User"),
    COMPETENT(6, "Competent User"),
    GOOD(7, "Good User"),
    VERY_GOOD(8, "Very Good User"),
    EXPERT(9, "Expert User");

    companion object {
        /**
         * Scores are clamped first, so 0 gives NON_USER and 12 gives EXPERT; every value from 1 to
         * 9 has an entry, which means the result is never null.
         */
        @JvmStatic
        fun fromScore(score: Int): IeltsScoreEnum? = values().firstOrNull { it.score == score.coerceIn(1, 9) }
    }
}
