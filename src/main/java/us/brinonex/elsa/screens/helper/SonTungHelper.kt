/*
 * Checks whether the global content holder lists the topic with ID SON_TUNG_TOPIC_ID and whether
 * that topic has at least one module. The first matching topic decides the result, and a missing
 * holder gives false.
 */
package us.brinonex.elsa.screens.helper

import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.utils.StringUtils

class SonTungHelper {
    companion object {
        const val SON_TUNG_TOPIC_ID = "tsontungm155"

        fun hasSonTungTopic() : Boolean {
            val contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER)
            contentHolder?.topics?.forEach {
                if (StringUtils.equals(it?.topicId, SON_TUNG_TOPIC_ID)) {
                    return (contentHolder.getModulesFromTopicId(it?.topicId)?.size ?: 0) >= 1
                }
            }

            return false
        }
    }
}
