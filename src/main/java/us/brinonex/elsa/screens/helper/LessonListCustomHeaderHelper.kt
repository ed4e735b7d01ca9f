/*
 * Builds the lesson-list custom header from the JSON of the topic's first "lesson_list" interface
 * element, then picks one language block from it. The block is chosen from the requested lang,
 * then "en", then the first block, and every audio getter reads from that one block. A missing
 * element or empty JSON leaves the model null, which turns the feature off and makes the getters
 * return null or an empty feature id.
 */
package us.brinonex.elsa.screens.helper

import us.brinonex.elsa.api.content.server.model.Topic
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.screens.level.lesson_list_custom_header.LessonContent
import us.brinonex.elsa.screens.level.lesson_list_custom_header.LessonListCustomHeader

class LessonListCustomHeaderHelper(topic: Topic?, private val lang: String?) {
    val lessonListCustomHeaderModel: LessonListCustomHeader?
    private val content: LessonContent?

    init {
        // Only the first element with this screen id is used; later ones with the same id are
        // ignored.
        val element = topic?.userInterfaceElements?.firstOrNull { it?.screenId == SCREEN_ID }
        val json = element?.json
        lessonListCustomHeaderModel = if (json.isNullOrEmpty()) null
        else GsonFactory.fromJson(json, LessonListCustomHeader::class.java) as LessonListCustomHeader?
        val contents = lessonListCustomHeaderModel?.lessonContent
        // For example, with lang "vi" and blocks [ja, en], the en block is picked. With blocks
        // [ja] only, the ja block is picked. With no blocks, content is null.
        content = contents?.firstOrNull { it.lang == lang } ?: contents?.firstOrNull { it.lang == "en" }
                ?: contents?.firstOrNull()
    }

    fun isEnabledLessonListCustomHeaderScreen(): Boolean = lessonListCustomHeaderModel != null

    fun getFeatureId(): String = lessonListCustomHeaderModel?.featureId ?: ""

    /**
     * Intro and outro are read from the same introAudios entry, found by lessonId. The result is
     * null when no entry matches.
     */
    fun getIntroAudioUrl(lessonId: String?): String? =
        content?.introAudios?.firstOrNull { it.lessonId == lessonId }?.introAudio

    fun getOutroAudioUrl(lessonId: String?): String? =
        content?.introAudios?.firstOrNull { it.lessonId == lessonId }?.outroAudio

    /**
     * Picks at random on every read, so two reads can return different urls. The result is null
     * when the list is empty or absent.
     */
    val correctScoreAudioUrl: String?
        get() = content?.scoreAudio?.correctAudios?.randomOrNull()

    val incorrectScoreAudioUrl: String?
        get() = content?.scoreAudio?.incorrectAudios?.randomOrNull()

    val lessonContent: LessonContent?
        get() = content

    companion object {
        const val SCREEN_ID = "lesson_list"
    }
}
