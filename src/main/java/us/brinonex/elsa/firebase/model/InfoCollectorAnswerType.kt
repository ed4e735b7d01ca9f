/*
 * Maps answer-type strings to one of two selection modes.
 */
package us.brinonex.elsa.firebase.model

enum class InfoCollectorAnswerType(val type: String) {
    MULTI_SELECT("multi-select"),
    SINGLE_SELECT("single-select");

    companion object {
        /**
         * Null or any unmatched string, such as "dropdown", gives SINGLE_SELECT, so this never
         * returns null.
         */
        fun getInfoCollectorAnswerType(type: String?): InfoCollectorAnswerType? {
            return when (type) {
                MULTI_SELECT.type -> MULTI_SELECT
                SINGLE_SELECT.type -> SINGLE_SELECT
                else -> SINGLE_SELECT
            }
        }
    }
}
