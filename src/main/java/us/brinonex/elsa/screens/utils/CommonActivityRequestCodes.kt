/*
 * Collects integer request codes as compile-time constants in one object so screens share the same
 * values; all six values differ.
 */
package us.brinonex.elsa.screens.utils

object CommonActivityRequestCodes {

    const val USER_BLOCK_MAIL_SENT_REQUEST_CODE: Int = 101
    const val FREETRIAL_REQUEST_CODE: Int = 105
    const val SIGNUP_REQUEST_CODE: Int = 548
    const val PRACTICE_LIST_REQUEST_CODE: Int = 395
    const val TOPIC_START_GAME_REQUEST_CODE: Int = 1234

    const val GAME_SCREEN_POP_UP: Int = 2580
}
