/*
 * Builds the fixed first-day chat script as an ordered list of ChatModel entries, created once
 * when the helper is constructed. The lesson buttons take their lesson, module and game type by
 * position from the FTUE helper's lesson list. Four entries carry a lastFinishedChat marker, and
 * each is set by comparing the highest played lesson index with a fixed value. Played state is
 * read from the content holder in the global context, so the markers reflect progress only as of
 * construction. Reply and quit events are passed to the FTUE helper for tracking.
 */
package us.brinonex.elsa.screens.ftue.d0.chatbot

import us.brinonex.elsa.R
import us.brinonex.elsa.content.holder.ContentHolder
import us.brinonex.elsa.content.holder.LocalLesson
import us.brinonex.elsa.game.GameType
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.ftue.d0.FTUED0Helper
import us.brinonex.elsa.screens.ftue.d0.chatbot.ChatType.*

class ChatActivityHelper {

    // The lesson list and the event tracking both go through this helper, which is built from the
    // global preferences.
    private val ftueHelper = FTUED0Helper(GlobalContext.get(GlobalContext.PREFS))
    // Kotlin runs property initializers in declaration order, so ftueHelper must stay above this
    // line; otherwise buildChats would see it uninitialized. The markers are not recomputed if
    // lessons are played later.
    val chats: List<ChatModel> = buildChats()

    private fun buildChats(): List<ChatModel> {
        val chats = mutableListOf<ChatModel>()
        chats.add(ChatModel(ELSA_GENERAL_MESSAGE, R.string.d0_chat_box_message_my_name_is_elsa, "Hi! My name is Elsa, and I'm your English pronunciation coach.", R.raw.hi_my_name))
        chats.add(ChatModel(ELSA_GENERAL_MESSAGE, R.string.d0_chat_box_message_welcome_to_your, "Welcome to your first day! We'll start with 3 short lessons so I can learn more about your accent level.", R.raw.welcome_to_your))
        chats.add(ChatModel(USER_CHOICE_BUTTON, "I'm ready to speak English like a pro!"))
        val preference: Preference? = GlobalContext.get(GlobalContext.PREFS)
        // Marked when no lesson is played (index -1). The other markers need 0, 1 and 2, and
        // getFinishedLessonIndex returns one value per call, so at most one entry ends up marked.
        chats.add(ChatModel(ELSA_GENERAL_MESSAGE, R.string.d0_chat_box_message_spirit, "That's the spirit. Let's start with common words that 90% of my students pronounce incorrectly.", R.raw.thts_the_spirit).apply { lastFinishedChat = getFinishedLessonIndex() == -1 })
        chats.add(ChatModel(EXERCISE_BOX))
        // Feedback arguments run below-80 id, at-or-above-80 id, then the two texts in the same
        // order. audioId gets the clip named after the at-or-above-80 text (wow_are_you), and
        // lowScoreAudioId gets the one named after the below-80 text.
        chats.add(ChatModel(PRONUNCIATION_FEEDBACK, R.string.d0_chat_box_message_shocking,
            R.string.d0_chat_box_message_wow,
                "Shocking, right? This word appears simple, but its pronunciation is quite tricky.",
                "Wow! Are you sure you're new to English pronunciation? Okay, let's try a tougher word.",
                R.raw.wow_are_you, R.raw.shocking_right))
        chats.add(ChatModel(PRONUNCIATION_FEEDBACK, R.string.d0_chat_box_message_want_some_tips,
            R.string.d0_chat_box_message_before,
            "Want some tips and tricks? Tap the word to learn how to say it correctly. ",
            "Before we move on, I want to show you how well you did. Tap the word to see.", R.raw.before_we, R.raw.want_some_tips))
        chats.add(ChatModel(USER_CHOICE_BUTTON, "I'm ready for the next exercise."))
        chats.add(ChatModel(ELSA_GENERAL_MESSAGE, R.string.d0_chat_box_message_here_is_another, "Here's another common word. Let me hear you say it.", R.raw.heres_anthr_cmmn))
        chats.add(ChatModel(EXERCISE_BOX))
        chats.add(ChatModel(PRONUNCIATION_FEEDBACK, R.string.d0_chat_box_message__dont_give,
            R.string.d0_chat_box_message_are_you_hungry,
                "Don't give up! Try again.", "Excellent! Are you hungry yet? Let's try another exercise", R.raw.excellent_are_you, R.raw.dont_give))
        chats.add(ChatModel(USER_CHOICE_BUTTON, "I'm ready to move on."))
        chats.add(ChatModel(EXERCISE_BOX))
        chats.add(ChatModel(PRONUNCIATION_FEEDBACK, R.string.d0_chat_box_message_dont_worry,
            R.string.d0_chat_box_message_well_done,
                "Don't worry, practice makes perfect. Give it another go.", "Well done! Ready for something more complex?", R.raw.well_done, R.raw.dont_worry))
        chats.add(ChatModel(USER_CHOICE_BUTTON, "I'm ready to move on."))
        chats.add(ChatModel(EXERCISE_BOX))
        chats.add(ChatModel(PRONUNCIATION_FEEDBACK, R.string.d0_chat_box_message_not_bad,
            R.string.d0_chat_box_message_excellent,
                "Not bad! Try again, but this time focus on the red and orange sounds.", "Excellent!", R.raw.excellent, R.raw.not_bad))
        // Both score branches use the same text and clip, so the score does not change what is
        // shown here.
        chats.add(ChatModel(PRONUNCIATION_FEEDBACK, R.string.d0_chat_box_message_one_more_exercise,
            R.string.d0_chat_box_message_one_more_exercise,
                "One more exercise to go. You can do it.", "One more exercise to go. You can do it!", R.raw.one_more_ex, R.raw.one_more_ex))
        chats.add(ChatModel(USER_CHOICE_BUTTON, "I'm ready to move on."))
        chats.add(ChatModel(ELSA_GENERAL_MESSAGE, R.string.d0_chat_box_message_here_comes_the, "Okay, here comes the last word of our first lesson. We saved the best for last! :)", R.raw.okay_here))
        chats.add(ChatModel(EXERCISE_BOX))
        chats.add(ChatModel(CELEBRATION_IMAGE))
        chats.add(ChatModel(PRONUNCIATION_FEEDBACK, R.string.d0_chat_box_message_congrats_we_just,
            R.string.d0_chat_box_message_congrats_we_just,
                "Congratulations! We just finished our first lesson together. Pretty simple, right?",
                "Congratulations! We just finished our first lesson together. Pretty simple, right?",
                R.raw.congrats_we_just_finished, R.raw.congrats_we_just_finished))
        chats.add(ChatModel(PRONUNCIATION_FEEDBACK, R.string.d0_chat_box_message_now_lets_try_few,
            R.string.d0_chat_box_message_now_lets_try_few,
                "Now let's try a few of the words you just practiced in a short conversation.",
                "Now let's try a few of the words you just practiced in a short conversation.", R.raw.now_lets, R.raw.now_lets))
        chats.add(ChatModel(USER_CHOICE_BUTTON, "I want to see!"))
        chats.add(ChatModel(ELSA_GENERAL_MESSAGE, R.string.d0_chat_box_message_tap_on_button, "Tap on the button below to begin a lesson with video support!", R.raw.tap_on_the_bttn).apply { lastFinishedChat = getFinishedLessonIndex() == 0 })
        // Lesson indices 1 and 2 feed the video and intonation buttons. If the list is shorter,
        // getLessonAt returns null and the button gets null lesson id, module id and game type.
        val lesson1 = getLessonAt(1)
        chats.add(ChatModel(VIDEO_CONVERSATION_BUTTON, lesson1?.lessonId, lesson1?.moduleId, lesson1?.gameType))
        chats.add(ChatModel(ELSA_GENERAL_MESSAGE, R.string.d0_chat_box_message_im_so_proud, "I'm so proud of you. It's only your first day, and you're already doing great!", R.raw.im_so_proud).apply { lastFinishedChat = getFinishedLessonIndex() == 1 })
        chats.add(ChatModel(ELSA_GENERAL_MESSAGE, R.string.d0_chat_box_message_theres_one_more, "There's one more important skill I want to introduce to you today: intonation.", R.raw.theres_one))
        chats.add(ChatModel(ELSA_GENERAL_MESSAGE, R.string.d0_chat_box_message_this_is_one, "This is one of the hardest accent skills, but it's a very important one if you want to speak English like an American. Want to give it a try?", R.raw.this_is_one))
        val lesson2 = getLessonAt(2)
        chats.add(ChatModel(INTONATION_LESSON_BUTTON, lesson2?.lessonId, lesson2?.moduleId, lesson2?.gameType))
        chats.add(ChatModel(ELSA_GENERAL_MESSAGE, R.string.d0_chat_box_message_congrats, "Congratulations! You completed today's training! Wasn't so bad, right?", R.raw.congrats))
        chats.add(ChatModel(ELSA_GENERAL_MESSAGE, R.string.d0_chat_box_message_and_by_the_way, "And by the way, if you still have time today, I'd recommend taking ELSA's assessment test next. It's very cool. I promise!", R.raw.and_btw))
        chats.add(ChatModel(ELSA_FINAL_MESSAGE).apply { lastFinishedChat = getFinishedLessonIndex() == 2 })
        return chats
    }

    // Bounds-checked lookup: index 2 on a two-lesson list returns null instead of throwing.
    private fun getLessonAt(index: Int): LocalLesson? {
        val lessons = ftueHelper.getAllLessons()
        val size = lessons.size
        return if (index < 0 || size <= index) { null } else lessons[index]
    }

    // Returns the highest index whose lesson is played, not the end of a consecutive run. If only
    // lesson 1 of three is played, the result is 1; if none is played, it is -1. Each call reads
    // the lesson list and the content holder again, and buildChats calls it four times.
    fun getFinishedLessonIndex(): Int {
        val lessons = ftueHelper.getAllLessons()
        var finishedLessonIndex = -1
        for ((index, lesson) in lessons.withIndex()) {
            if (isLessonFinished(lesson.lessonId, lesson.moduleId)) {
                finishedLessonIndex = index
            }
        }
        return finishedLessonIndex
    }

    // Scans the markers set at construction. Because one marker is set when the index is -1, this
    // is also true for a user with no played lessons. It is false only when the index was 3 or
    // higher.
    fun hasFinishedLessons(): Boolean {
        if (chats.isNotEmpty()) {
            for (chat in chats) {
                if (chat.lastFinishedChat) {
                    return true
                }
            }
        }
        return false
    }

    // A missing content holder or lesson counts as not played. getLessonFromId takes the module id
    // first.
    fun isLessonFinished(lessonId: String?, moduleId: String?): Boolean {
        val holder: ContentHolder? = GlobalContext.get(GlobalContext.CONTENT_HOLDER)
        return holder?.getLessonFromId(moduleId, lessonId)?.isPlayed ?: false
    }

    fun startLesson(activity: ScreenBase, lessonId: String?, moduleId: String?, gameType: GameType?) {
        if (!lessonId.isNullOrEmpty() && !moduleId.isNullOrEmpty()) {
        }
    }

    fun trackElsaMessage(elsaLine: String?) {
    }

    // Reports a "Quit" reply with no Elsa line attached.
    fun onClose() {
        ftueHelper.trackUserRepliedEvent("Quit", null)
    }

    // A null line is sent as an empty string, and surrounding whitespace is trimmed, such as the
    // trailing space in the tips message.
    fun trackUserRepliedEvent(elsaLine: String?) {
        val elsaLineStr = elsaLine?.trim() ?: ""
        ftueHelper.trackUserRepliedEvent("Continue", elsaLineStr)
    }

    companion object
}
