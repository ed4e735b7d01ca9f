package us.brinonex.elsa.screens.onboarding.v2

import us.brinonex.elsa.R

/**
 * Self-declared proficiency levels; the level is what is stored and sent, the id is used in the
 * "<purpose>_<proficiency>" content keys.
 */
enum class Proficiency(val level: Int, val id: String, val stringId: Int) {
    BEGINNER(1, "beginner", R.string.level_beginner_),
    INTERMEDIATE(2, "intermediate", R.string.level_intermediate),
    ADVANCED(3, "advanced", R.string.level_advanced);

    companion object {
        fun getProficiencyId(level: Int?): String = values().firstOrNull { it.level == level }?.id ?: ""
    }
}
