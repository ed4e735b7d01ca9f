/*
 * Plays a scripted chat from ChatActivityHelper as a RecyclerView list, with chatIndex walking the
 * script. showNextChat takes the next entry and either keeps going by itself (after ELSA's audio,
 * a skipped exercise, an untyped entry or the posted results) or adds a row and waits for a reply
 * button, a lesson button, the final button or a spoken answer. A spoken answer goes through
 * GameScreenHelper and returns in onStreamFinished, which stores lastScore for the following
 * feedback line, marks the exercise row and moves on. The stopped, pending and playing flags carry
 * a line cut off by onStop over to onStart, and waitingForLesson resumes the chat in onRestart
 * once the opened lesson is finished.
 */
package us.brinonex.elsa.screens.ftue.d0.chatbot

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import us.brinonex.elsa.R
import us.brinonex.elsa.api.content.server.model.GenericContent
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker
import us.brinonex.elsa.game.Game
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.score.GameScoreCalculator
import us.brinonex.elsa.score.ScoreFormatter
import us.brinonex.elsa.screens.ftue.d0.FTUED0Helper
import us.brinonex.elsa.screens.game.base.GameBaseActivity
import us.brinonex.elsa.screens.game.base.GameInterface
import us.brinonex.elsa.screens.game.helper.GameScreenHelper
import us.brinonex.elsa.screens.game.helper.UIHelper
import us.brinonex.elsa.sound.SoundPlayer

/**
 * The D0 chat-bot lesson: ELSA talks the user through the day's first lesson as a chat. ELSA's
 * lines are spoken and shown one after another; the user answers with reply buttons and by saying
 * the exercise words, and ELSA reacts to each score. After the exercises the lesson result is
 * posted, then buttons lead to the day's video conversation and intonation lessons.
 */
class ChatActivity : GameBaseActivity(), GameInterface {

    /**
     * Told once the lesson's results have been posted after its last exercise.
     */
    interface ExercisesFinishedListener {
        fun onAllExercisesFinished()
    }

    /**
     * A row of the chat holds its script entry and shown text; score is only ever set on exercise
     * rows.
     */
    private class ChatItem(val model: ChatModel, val text: String?) {
        var score: String? = null
    }

    private lateinit var chatHelper: ChatActivityHelper
    private lateinit var ftueHelper: FTUED0Helper
    private var chatList: RecyclerView? = null
    private var recordLayout: View? = null
    private var recordButton: View? = null
    private var gameScreenHelper: GameScreenHelper? = null
    private var uiHelper: UIHelper? = null
    private val chatItems = ArrayList<ChatItem>()
    private val adapter = ChatAdapter()
    /**
     * Index of the next script entry to play; only showNextChat advances it, and startChat sets
     * it.
     */
    private var chatIndex = 0
    private var lastElsaLine: String? = null
    /**
     * Score of the latest answer, read by the next feedback line. Before any answer it is 0, so
     * that line takes the low-score branch.
     */
    private var lastScore = 0f
    /**
     * True from showing an exercise until a scored result arrives; it gates recording and the
     * record layout.
     */
    private var waitingForAnswer = false
    /**
     * Set when a lesson button opens a lesson, and checked in onRestart.
     */
    private var waitingForLesson = false
    private var screenStopped = false
    /**
     * Set when a line finishes, or is cut off, while the screen is stopped; onStart clears it and
     * goes on.
     */
    private var nextChatPending = false
    private var elsaLinePlaying = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no game, or while finishing, all setup is skipped.
        if (currentGame == null || isFinishing) {
            return
        }

        setContentView(R.layout.activity_chat_bot_screen)
        val rootView = findViewById<View>(android.R.id.content)
        chatHelper = ChatActivityHelper()
        ftueHelper = FTUED0Helper(GlobalContext.get(GlobalContext.PREFS))

        chatList = findViewById(R.id.rv_list)
        chatList?.layoutManager = LinearLayoutManager(this)
        chatList?.adapter = adapter

        findViewById<ImageView>(R.id.iv_close).setOnClickListener { quitLevel() }

        recordLayout = findViewById(R.id.bottom_layout)
        // Hidden until an exercise asks for an answer.
        recordLayout?.visibility = View.GONE
        uiHelper = UIHelper(this, this, rootView)
        gameScreenHelper = GameScreenHelper(this, summaryTracker, player, recorderHelper, uiHelper)
        recordButton = uiHelper?.recordButtonView
        recordButton?.setOnClickListener { onRecordButtonClicked() }

        startChat()
    }

    override fun getScreenIdentifier(): String = "D0 Chat Screen"

    /**
     * A first visit starts with ELSA's introduction. A return after finished lessons shows ELSA's
     * earlier lines as history and goes on live from the line that follows the last lesson.
     */
    private fun startChat() {
        val chats = chatHelper.chats
        val resumeIndex = if (chatHelper.getFinishedLessonIndex() == -1) -1 else chats.indexOfFirst { it.lastFinishedChat }
        if (resumeIndex > 0) {
            for (i in 0 until resumeIndex) {
                val chat = chats[i]
                if (chat.chatType == ChatType.ELSA_GENERAL_MESSAGE) {
                    addChat(ChatItem(chat, getMessageText(chat.chatMessageId, chat.enChatMessage)))
                }
            }
            chatIndex = resumeIndex
        }
        showNextChat()
    }

    private fun showNextChat() {
        if (isActivityClosed() || chatIndex >= chatHelper.chats.size) {
            return
        }

        // The index moves on before the entry is handled, so any showNextChat called from the
        // handlers plays the next one.
        val chat = chatHelper.chats[chatIndex++]
        when (chat.chatType) {
            ChatType.ELSA_GENERAL_MESSAGE -> showElsaLine(chat, chat.chatMessageId, chat.enChatMessage, chat.audioId)
            ChatType.PRONUNCIATION_FEEDBACK -> {
                // Example: a score of 80 takes the high-score line and its audio, while 79.9 takes
                // the low-score line with lowScoreAudioId.
                if (lastScore >= PASS_SCORE) {
                    showElsaLine(chat, chat.messageScoreAboveOrEqual80Id, chat.enMessageScoreAboveOrEqual80, chat.audioId)
                } else {
                    showElsaLine(chat, chat.messageScoreBelow80Id, chat.enMessageScoreBelow80, chat.lowScoreAudioId)
                }
            }
            // A reply button stops the chat until it is tapped.
            ChatType.USER_CHOICE_BUTTON -> addChat(ChatItem(chat, chat.enChatMessage))
            ChatType.EXERCISE_BOX -> showExercise(chat)
            ChatType.CELEBRATION_IMAGE -> {
                addChat(ChatItem(chat, null))
                // The picture is added first, and the chat goes on only from the finished
                // callback.
                onGameFinished(object : ExercisesFinishedListener {
                    override fun onAllExercisesFinished() {
                        showNextChat()
                    }
                })
            }
            ChatType.VIDEO_CONVERSATION_BUTTON -> addChat(ChatItem(chat, getString(R.string.video_conversation)))
            ChatType.INTONATION_LESSON_BUTTON -> addChat(ChatItem(chat, getString(R.string.lets_practice_intonation)))
            ChatType.ELSA_FINAL_MESSAGE -> addChat(ChatItem(chat, getString(R.string.go_home)))
            // An entry without a type is skipped.
            null -> showNextChat()
        }
    }

    /**
     * Shows and speaks one of ELSA's lines, then moves on when the audio ends.
     */
    private fun showElsaLine(chat: ChatModel, messageId: Int, enMessage: String, audioId: Int) {
        val text = getMessageText(messageId, enMessage)
        addChat(ChatItem(chat, text))
        // The English text is kept for the reply events tracked on the next button tap.
        lastElsaLine = enMessage
        chatHelper.trackElsaMessage(enMessage)
        // -1 means the line has no audio, so the chat goes straight on.
        if (audioId == -1) {
            showNextChat()
            return
        }

        elsaLinePlaying = true
        player.playSound(audioId, SoundPlayer.SoundType.ELSA_SOUND, object : SoundPlayer.SoundPlayerCallback {
            override fun onStart() {
                updateButtonVisibility()
            }

            override fun onUpdate() {
                // Progress is not shown for ELSA's lines.
            }

            override fun onFinished() {
                // Moves to the UI thread before touching the flags and the list.
                runOnUiThread {
                    elsaLinePlaying = false
                    if (!screenStopped) {
                        showNextChat()
                    } else {
                        nextChatPending = true
                    }
                }
            }
        })
    }

    private fun showExercise(chat: ChatModel) {
        val exercises = getExercises()
        // Example: with three exercises and index 2 there is no next one, so the box is skipped
        // and the chat goes on.
        if (exercises == null || currentQuestionIndex + 1 >= exercises.size) {
            showNextChat()
            return
        }

        // The index moves before the base-class hooks run and before the row text is read.
        currentQuestionIndex++
        onMoveToNextQuestion()
        onNextQuestionShown()
        addChat(ChatItem(chat, getSentence()))
        waitingForAnswer = true
        recordLayout?.visibility = View.VISIBLE
        autoDownloadNextRefFile()
        updateButtonVisibility()
    }

    private fun onUserReply(item: ChatItem) {
        when (item.model.chatType) {
            ChatType.USER_CHOICE_BUTTON -> {
                // Only the newest row reacts. Once a tap has moved the chat on, the old button is
                // no longer last and further taps on it do nothing.
                if (item !== chatItems.lastOrNull()) {
                    return
                }
                chatHelper.trackUserRepliedEvent(lastElsaLine)
                showNextChat()
            }
            ChatType.VIDEO_CONVERSATION_BUTTON, ChatType.INTONATION_LESSON_BUTTON -> {
                // 2 for video conversation and 3 for intonation, handed to FTUED0Helper as the
                // order.
                val order = if (item.model.chatType == ChatType.VIDEO_CONVERSATION_BUTTON) 2 else 3
                waitingForLesson = true
                chatHelper.startLesson(this, item.model.lessonId, item.model.moduleId, item.model.gameType)
                // Missing lesson or module ids are passed on as empty strings.
                ftueHelper.startLesson(item.model.gameType, item.model.lessonId ?: "", item.model.moduleId ?: "", this, order)
            }
            ChatType.ELSA_FINAL_MESSAGE -> {
                chatHelper.trackUserRepliedEvent(lastElsaLine)
                finish()
            }
            else -> {
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        // A lesson opened from a chat button continues the chat once it has been played.
        val last = chatItems.lastOrNull()?.model
        // If the lesson is not finished yet, the flag stays set and the lesson button can be
        // tapped again.
        if (waitingForLesson && last != null && chatHelper.isLessonFinished(last.lessonId, last.moduleId)) {
            waitingForLesson = false
            showNextChat()
        }
    }

    private fun onRecordButtonClicked() {
        if (!waitingForAnswer) {
            return
        }

        val sentence = getSentence()
        // The same button starts and stops recording. When idle it stops playback and starts
        // recording. A running recording stops only once it is past the checking and just-started
        // stages, so taps during those stages only refresh the buttons.
        if (!recorderHelper.isRecording) {
            player.onStop()
            gameScreenHelper?.getStreamIdAndStartRecording(sentence)
        } else if (!recorderHelper.isRecorderChecking && !recorderHelper.isRecordingJustStarted) {
            gameScreenHelper?.onUserStoppedRecording(sentence)
        }
        updateButtonVisibility()
    }

    private fun addChat(item: ChatItem) {
        chatItems.add(item)
        adapter.notifyItemInserted(chatItems.size - 1)
        // Scrolls so the newest row is in view.
        chatList?.scrollToPosition(chatItems.size - 1)
    }

    private fun getMessageText(messageId: Int, enMessage: String): String {
        // -1 means there is no string resource, so the English text is shown.
        return if (messageId != -1) getString(messageId) else enMessage
    }

    override fun onResumeGameBase() {
        updateButtonVisibility()
    }

    override fun onStart() {
        super.onStart()
        screenStopped = false
        gameScreenHelper?.onActivityResume()
        // A line that ended or was cut off while the screen was stopped goes on here.
        if (nextChatPending) {
            nextChatPending = false
            showNextChat()
        }
    }

    override fun onStop() {
        super.onStop()
        screenStopped = true
        // Stopping the player above cuts the line off without onFinished, so the chat goes on at onStart.
        if (elsaLinePlaying) {
            elsaLinePlaying = false
            nextChatPending = true
        }
        gameScreenHelper?.onActivityStop()
    }

    override fun onBackPressed() {
        quitLevel()
    }

    /* GameInterface */

    override fun getActivity(): Activity = this

    override fun currentGame(): Game? = currentGame

    override fun currentExerciseIndex(): Int = currentQuestionIndex

    override fun getExerciseId(): Int = getCurriculumIndex()

    override fun currentTranscript(): List<TranscriptArpabet>? = getContent()?.transcriptionArpabet

    override fun getRefAudioUrl(): String? = getAudioLink()

    override fun getDefaultPhonemes(): List<Phoneme>? = getContent()?.phonemes

    override fun getDefaultStressMarkers(): List<WordStressMarker>? = getContent()?.stressMarkers

    override fun isScreenStopped(): Boolean = screenStopped

    /**
     * The score picks ELSA's reaction; the exercise row shows it and the chat goes on.
     */
    override fun onStreamFinished(result: SpeechRecorderResult?) {
        gameScreenHelper?.stopRecording(false)
        uiHelper?.hideDotProgress()
        val content = getContent()
        // Without a result or content, the row gets no score and waitingForAnswer stays set, so
        // the user can record again.
        if (result == null || content == null) {
            updateButtonVisibility()
            return
        }

        val scoreCalculator = GameScoreCalculator(GenericContent(content.sentence, content.stressMarkers, content.phonemes),
            currentGame.gameType, result, summaryTracker)
        // Read by the next feedback line to choose its branch.
        lastScore = scoreCalculator.overallScorePercentageUser
        val streamId = gameScreenHelper?.getStreamId(content.sentence)
        updateResultEntry(streamId, currentQuestionIndex, content.sentence, scoreCalculator)
        summaryTracker.onStreamFinished(gameScreenHelper?.getStreamInitInfo(content.sentence), content.sentence,
            scoreCalculator, result, gameScreenHelper?.averageUploadSpeed ?: -1)

        // The newest exercise row gets the formatted score and is redrawn.
        chatItems.lastOrNull { it.model.chatType == ChatType.EXERCISE_BOX }?.let {
            it.score = ScoreFormatter.getRoundedStringPercent(lastScore, true)
            adapter.notifyItemChanged(chatItems.indexOf(it))
        }
        // Cleared before moving on, so recording closes before the next entry plays.
        waitingForAnswer = false
        recordLayout?.visibility = View.GONE
        showNextChat()
    }

    override fun onStreamFailed(isSocketConnectionError: Boolean) {
        uiHelper?.hideDotProgress()
        updateButtonVisibility()
    }

    /**
     * No fake score is made up on a timeout; the user simply tries again.
     */
    override fun onTimeOut(showFakeResponse: Boolean): Boolean {
        uiHelper?.hideDotProgress()
        updateButtonVisibility()
        return false
    }

    override fun updateButtonVisibility() {
        // Recording is allowed only while an answer is awaited, nothing is playing and the
        // recorder is not checking. A running recording keeps the button enabled so that it can be
        // stopped.
        val canRecord = waitingForAnswer && !player.isPlaying && !recorderHelper.isRecorderChecking
        recordButton?.isEnabled = canRecord || recorderHelper.isRecording
        recordLayout?.visibility = if (waitingForAnswer) View.VISIBLE else View.GONE
    }

    override fun onStartShowingDotProgress() {
        // Any playing audio stops when the progress dots appear.
        player.onStop()
    }

    // The chat has no game menu, the only caller of resumeLevel and restartLevel.
    override fun resumeLevel() {
    }

    override fun quitLevel() {
        gameScreenHelper?.stopRecording(true)
        player.onStop()
        summaryTracker?.onQuitLevel(getSentence())
        chatHelper.onClose()
        finish()
    }

    override fun restartLevel() {
    }

    /**
     * ELSA's lines on the left, the user's buttons on the right, exercise cards with their score,
     * and the celebration picture.
     */
    private inner class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = chatItems.size

        override fun getItemViewType(position: Int): Int {
            // Feedback lines fall to the else branch and look like ELSA's general lines.
            return when (chatItems[position].model.chatType) {
                ChatType.USER_CHOICE_BUTTON, ChatType.VIDEO_CONVERSATION_BUTTON,
                ChatType.INTONATION_LESSON_BUTTON, ChatType.ELSA_FINAL_MESSAGE -> TYPE_BUTTON
                ChatType.EXERCISE_BOX -> TYPE_EXERCISE
                ChatType.CELEBRATION_IMAGE -> TYPE_CELEBRATION
                else -> TYPE_ELSA
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = when (viewType) {
                TYPE_BUTTON -> R.layout.chat_user_button_item
                TYPE_EXERCISE -> R.layout.chat_exercise_item
                TYPE_CELEBRATION -> R.layout.chat_celebration_item
                else -> R.layout.chat_elsa_message_item
            }
            // A plain holder; the views are looked up again on each bind.
            return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = chatItems[position]
            val view = holder.itemView
            when (getItemViewType(position)) {
                TYPE_BUTTON -> {
                    view.findViewById<TextView>(R.id.button_text).text = item.text
                    // The listener is set on every bind, so a reused view acts on the item it now
                    // shows.
                    view.setOnClickListener { onUserReply(item) }
                }
                TYPE_EXERCISE -> {
                    view.findViewById<TextView>(R.id.exercise_sentence).text = item.text
                    val scoreView = view.findViewById<TextView>(R.id.score_percentage_text)
                    scoreView.text = item.score ?: ""
                    // An unscored row shows no score view at all.
                    scoreView.visibility = if (item.score == null) View.GONE else View.VISIBLE
                }
                // Celebration rows need no binding.
                TYPE_ELSA -> view.findViewById<TextView>(R.id.chat_message).text = item.text
                else -> {
                }
            }
        }
    }

    companion object {
        private const val PASS_SCORE = 80f
        private const val TYPE_ELSA = 0
        private const val TYPE_BUTTON = 1
        private const val TYPE_EXERCISE = 2
        private const val TYPE_CELEBRATION = 3
    }
}
