/*
 * Maps the challenge type strings to constants; from gives null for an unknown or null string.
 */
package us.brinonex.elsa.screens.challenge.helper

enum class ChallengeType(val type: String) {
    COMPLETE_LESSON("complete_lesson"),
    CREATE_STUDY_SET("create_study_set"),
    INVITE_FRIEND("invite_friend");

    companion object {
        fun from(type: String?): ChallengeType? = values().firstOrNull { it.type == type }
    }
}
