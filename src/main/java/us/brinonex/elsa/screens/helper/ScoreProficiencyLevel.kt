/*
 * Maps each proficiency level to a Firebase tag and a string resource. getStringId finds the
 * resource for a tag by exact, case-sensitive match and returns -1 for a null or unknown tag.
 */
package us.brinonex.elsa.screens.helper

import us.brinonex.elsa.R

enum class ScoreProficiencyLevel(val firebaseTag: String, val stringId: Int) {
    BEGINNER("Beginner", R.string.level_beginner_),
    LOWER_INTERMEDIATE("Lower Intermediate", R.string.level_lower_intermediate),
    INTERMEDIATE("Intermediate", R.string.level_intermediate),
    ADVANCED("Advanced", R.string.level_advanced),
    NATIVE("Native", R.string.level_native);

    companion object {
        fun getStringId(firebasTag: String?) : Int {
            values().forEach {
                if (it.firebaseTag == firebasTag) return it.stringId
            }

            return -1
        }
    }
}
