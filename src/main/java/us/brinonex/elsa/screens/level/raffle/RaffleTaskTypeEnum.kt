/*
 * Raffle task kinds, each mapped to the lowercase string that toString returns.
 */
package us.brinonex.elsa.screens.level.raffle

enum class RaffleTaskTypeEnum(val type: String) {
    COMPLETE_LESSON("complete_lesson"),
    SHARE("share"),
    INVITE("invite"),
    UPGRADE("upgrade");

    override fun toString(): String = type
}
