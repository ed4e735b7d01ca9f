/*
 * Tracks the current exercise of a video conversation lesson and answers timing questions about
 * the playing video, given the playback position the caller passes in milliseconds. Segment times
 * come from each exercise's speaking and conversation content and are converted with TimeConvertor
 * before comparison. Both contents stay null until moveToNextQuestion loads them, so callers must
 * call it before the time and text getters are meaningful. isZoomCall decides whether the
 * conversation or the speaking segment counts as the current question.
 */
package us.brinonex.elsa.screens.game.helper

import us.brinonex.elsa.api.content.server.model.ConversationContent
import us.brinonex.elsa.api.content.server.model.Exercise
import us.brinonex.elsa.api.content.server.model.SpeakingContent
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.game.TranslationData
import us.brinonex.elsa.screens.game.conversation.VideoConvoModelGenerator
import us.brinonex.elsa.utils.TimeConvertor

class VideoConvoGameHelper(val exercises: List<Exercise>?, var currentQuestionIndex: Int, val isFromWordBank: Boolean, var toggleZoom: Boolean, var isZoomCall: Boolean, val activity: ScreenBase) {

    /**
     * Only read and written through getFinalResults and setFinalResults; no other method here
     * touches it.
     */
    var results: MutableList<VideoConvoModelGenerator.VideoConvoChatModel>? = null
    /**
     * This and the next three fields hold the last values computed by getDisplayText and are
     * overwritten on every call.
     */
    var desMotherTongue: String = ""
    var langMotherTongue: String = ""
    var transcript: String = ""
    var isSpeakingContent: Boolean = true
    private var speakingContent: SpeakingContent? = null
    private var conversationContent: ConversationContent? = null

    data class ContentSentences(var displayTex: String? = "", var desMotherTongue: String? = "", var langMotherTongue: String? = "", var transcript:String? = "", var isSpeakingContent: Boolean = true)

    fun getFinalResults(): MutableList<VideoConvoModelGenerator.VideoConvoChatModel>? {
        return results
    }

    fun setFinalResults(updatedList: MutableList<VideoConvoModelGenerator.VideoConvoChatModel>?) {
        results = updatedList
    }

    /**
     * Example: a conversation video from 10000 to 15000 ms at position 12000 gives the
     * conversation sentence, the question translation and isSpeakingContent false; at 16000 it
     * gives the speaking sentence and the answer translation. Both bounds are inclusive, and
     * langMotherTongue is the same in both cases.
     */
    fun getDisplayText(duration: Long, convoData: TranslationData?): ContentSentences {
        var displayTextContent = speakingContent?.sentence ?: ""
        desMotherTongue = convoData?.convTranslationAnswer ?: ""
        langMotherTongue = convoData?.langMotherTongue ?: ""
        isSpeakingContent = true
        transcript = speakingContent?.transcription ?: ""
        // Inside the conversation part of the video the conversation line is shown instead of the speaking line
        val lessonVideo = conversationContent?.lessonVideo
        if (lessonVideo != null) {
            val startTimeSecs = TimeConvertor().convertToMillis(lessonVideo.startTime)
            val endTimeSecs = TimeConvertor().convertToMillis(lessonVideo.endTime)
            if(duration >= startTimeSecs && duration <=endTimeSecs) {
                // An empty or null conversation sentence keeps the speaking sentence, yet the
                // translation, transcript and flag still switch to the conversation values.
                displayTextContent = conversationContent?.sentence.takeUnless { it.isNullOrEmpty() } ?: displayTextContent
                desMotherTongue = convoData?.convTranslationQuestion ?: ""
                isSpeakingContent = false
                transcript = conversationContent?.transcription ?: ""
            }
        }
        return ContentSentences(displayTex = displayTextContent, desMotherTongue = desMotherTongue, langMotherTongue = langMotherTongue, transcript = transcript, isSpeakingContent = isSpeakingContent)
    }

    /**
     * Zoom mode needs both an active zoom call and the toggle being on.
     */
    fun isZoomMode():Boolean{
        return isZoomCall && toggleZoom
    }

    fun setZoomMode(toggleMode:Boolean){
        toggleZoom = toggleMode
    }

    fun getPaddingVideoStartTime():Long{
        return TimeConvertor().convertToMillis(speakingContent?.paddingVideo?.startTime)
    }

    private fun getPaddingVideoEndTime():Long{
        return TimeConvertor().convertToMillis(speakingContent?.paddingVideo?.endTime)
    }

    private fun getSpeakingEndTime():Long{
        return TimeConvertor().convertToMillis(speakingContent?.lessonVideo?.endTime)
    }

    private fun getConversationEndTime():Long {
        return TimeConvertor().convertToMillis(conversationContent?.lessonVideo?.endTime)
    }

    fun getStartTime():Long{
        return TimeConvertor().convertToMillis(conversationContent?.lessonVideo?.startTime)
    }

    /**
     * Example: speaking ends at 8000 and the conversation starts at 10000; position 9000 returns
     * 10000 and position 5000 returns 5000. A position equal to the speaking end, or no
     * conversation video, leaves the position unchanged.
     */
    fun getCurrentStartTime(duration: Long):Long{
        var duration = duration
        if(duration> getSpeakingEndTime()){
            conversationContent?.lessonVideo?.let {
                duration = TimeConvertor().convertToMillis(it.startTime)
            }
        }
        return duration
    }

    fun getUserStartTime():Long {
        // A zoom call starts the user at the conversation segment, otherwise at the speaking
        // segment.
        return TimeConvertor().convertToMillis( if(isZoomCall) conversationContent?.lessonVideo?.startTime else speakingContent?.lessonVideo?.startTime)
    }

    /**
     * Finished means the position has reached the end of the conversation segment in a zoom call,
     * or the speaking segment otherwise; reaching the end exactly counts.
     */
    fun isCurrentQuestionFinished(duration: Long) : Boolean {
       return if (isZoomCall) {
            (duration >= getConversationEndTime())
        } else {
            (duration >= getSpeakingEndTime())
        }
    }

    fun isPaddingVideoFinished(duration: Long) : Boolean {
        return duration >= getPaddingVideoEndTime()
    }

    /**
     * From the word bank the index stays put and the same exercise is reloaded; List.get throws if
     * the index has gone past the last exercise, and null exercises leave both contents null.
     */
    fun moveToNextQuestion() {
        if (!isFromWordBank) {
            currentQuestionIndex++
        }
        conversationContent = exercises?.get(currentQuestionIndex)?.conversationContent
        speakingContent = exercises?.get(currentQuestionIndex)?.speakingContent
    }
}
