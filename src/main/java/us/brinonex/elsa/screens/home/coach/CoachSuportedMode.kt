/*
 * Names coach modes by their string type; from maps a type back to its constant and returns null
 * for a null or unknown type.
 */
package us.brinonex.elsa.screens.home.coach

enum class CoachSuportedMode(val type: String) {
    FTUE("ftue"),
    DAILY("daily"),
    REVIEW("review");

    companion object {
        fun from(type: String?): CoachSuportedMode? = values().firstOrNull { it.type == type }
    }
}
