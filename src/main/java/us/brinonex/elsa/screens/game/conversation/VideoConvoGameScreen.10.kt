package us.brinonex.elsa.screens.game.conversation

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import us.brinonex.elsa.R
import us.brinonex.elsa.api.content.server.model.GenericContent
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult
import us.brinonex.elsa.config.AppDirectoryPath
import us.brinonex.elsa.score.GameScoreCalculator
import us.brinonex.elsa.score.ScoreType
import us.brinonex.elsa.screens.game.SNRNoticeHandler
import us.brinonex.elsa.screens.game.base.GameBaseActivity
import us.brinonex.elsa.screens.game.base.GameInterface
import us.brinonex.elsa.screens.game.curriculum.ElsaMessageType
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface
import us.brinonex.elsa.screens.game.curriculum.fragment.YoutubeVideoFragment
import us.brinonex.elsa.screens.game.helper.GameScreenHelper
import us.brinonex.elsa.screens.game.helper.VideoConvoGameHelper
import us.brinonex.elsa.screens.helper.ProfilePicHandler
import us.brinonex.elsa.screens.widget.AnimatedImageView
import us.brinonex.elsa.utils.FileUtils

@SuppressLint("ClickableViewAccessibility")
class VideoConvoGameScreen : GameBaseActivity(), GameInterface, YoutubeVideoFragment.CallBackListener, GameV3Interface {

    //UI Vars
    private var micButton: AnimatedImageView? = null
    private var micIcon: ImageView? = null
    private var speakerButton: ImageView? = null
    private var replayButton: ImageView? = null
    private var bottomPanel: ConstraintLayout? = null
    private var earIcon: ImageView? = null
    private var favIcon: ImageView? = null
    private var animationView: LottieAnimationView? = null
    private var normalSpeakerButton: ImageView? = null
    private var videoPlayerView: PlayerView? = null
    private var leftPlayButton: ImageView? = null
    private var rightPlayButton: ImageView? = null
    private var exoPlayer: SimpleExoPlayer? = null
    private var isHintEnabled: Boolean = true
    private var autoPlayPending: Boolean = false
    private var hasSpokenAnswer: Boolean = false
    private var zoomToggle: ToggleButton? = null
    private var controlsFrame: FrameLayout? = null
    private var videoContainer: LinearLayout? = null
    private var playingIndicator: View? = null

    //State Vars
    private var isAnswerPhase = false
    private var isCompleted = false
    private var isScreenPaused = false
    private var feedbackEnabled = false
    private var attemptCount = 0
    private var streakCount = 0
    private lateinit var currentMessageType: ElsaMessageType

    //Feedback cache
    private var speechResult: SpeechRecorderResult? = null
    private var scoreCalculator: GameScoreCalculator? = null

    //Handlers
    private var convoHelper: VideoConvoGameHelper? = null
    private var screenHelper: GameScreenHelper? = null

    override fun onStreamFinished(result: SpeechRecorderResult?) {
        // Counted before scoring, so the ear icon can appear from the first finished stream on,
        // even if the result turns out unsure.
        attemptCount++
        speechResult = result

        scoreCalculator = GameScoreCalculator(
            GenericContent(content!!.sentence, content!!.stressMarkers, content!!.phonemes),
            currentGame.gameType,
            speechResult,
            if (gameType.isPronunciationExercise) summaryTracker else null
        )

        // With feedback enabled the regular score type drives the notice and sound; otherwise the
        // eps score type is used.
        val scoreType = if (this.feedbackEnabled) scoreCalculator?.scoreType else scoreCalculator?.epsScoreType
        currentMessageType = ElsaMessageType.HINT

        // Set only on the SNR path, so the summary tracker can tell a noisy recording from a
        // scoring error notice, which takes precedence.
        var isSNR = false
        if (scoreCalculator?.isShowErrorNotice == true) {
            currentMessageType = ElsaMessageType.NOT_SURE
        } else if (SNRNoticeHandler.canShowSNRNotice(result?.snr ?: 0.0, scoreType)) {
            currentMessageType = ElsaMessageType.NOT_SURE
            isSNR = true
        }

        //Zoom
        if (convoHelper?.isZoomMode == true && currentMessageType == ElsaMessageType.NOT_SURE) {
            handleZoomNotSure()
            updateButtonVisibility()
            return
        }

        val streamId = screenHelper?.getStreamId(content?.sentence)

        //Result entry update
        val resultEntryAdded = updateResultEntry(streamId, currentQuestionIndex, content?.sentence, scoreCalculator)

        var audioFilePath: String? = ""
        // Only save audio if the result entry was updated
        if (resultEntryAdded) {
            // Named by question index, so a later accepted attempt on the same question writes to
            // the same file; the path stays empty when no result entry was added.
            audioFilePath = GameBaseActivity.CONVERSATION_DIRECTORY_PATH + "/" + "pair_" + currentQuestionIndex + ".wav"
            FileUtils.copyAudioFile(AppDirectoryPath.USER_PRACTICE_SPEECH_PATH, audioFilePath)
            submitResultEntry(scoreCalculator?.resultPhonemes, scoreCalculator?.fullPhonemesWithResult, audioFilePath,scoreType,ScoreType.ALMOST_CORRECT,scoreCalculator?.overallScorePercentageUser,scoreCalculator?.epsScorePercentage?.toDouble())
        }

        val sentence = content!!.sentence
        val streamInfo = screenHelper?.getStreamInitInfo(sentence)
        saveLearnedWordToWordBank(streamInfo?.streamId,currentQuestionIndex,content!!.sentence,scoreCalculator?.epsScoreType?.scoreType ?: ScoreType.INCORRECT.scoreType,scoreCalculator?.resultStressMarkers,scoreCalculator?.fullPhonemesWithResult,scoreCalculator?.epsScorePercentage ?: 0.0F)

        summaryTracker.onStreamFinished(streamInfo, sentence, scoreCalculator, result, screenHelper?.averageUploadSpeed ?: 0, isSNR)

        if (convoHelper?.isZoomMode == true) {
            zoomToggle?.isEnabled = false
            micButton?.setBackgroundResource(R.drawable.zoom_button_recording_checked)
            micIcon?.setImageResource(R.drawable.ic_check_mark_zoom_conversation)
            // The toggle stays disabled for the 1500 ms before moving on, so zoom mode cannot
            // change while the check mark is shown.
            Handler(Looper.getMainLooper()).postDelayed({
                micIcon?.setImageResource(R.drawable.mic_icon)
                advanceToNextQuestion()
                summaryTracker.onSkipButtonPress()
                zoomToggle?.isEnabled = true
            }, 1500)
        } else {
            showScoreFeedback()
            showMessageState(currentMessageType, true)
            playScoreSound(scoreType)
        }
    }

    override fun onTimeOut(showFakeResponse: Boolean): Boolean {
        streakCount++
        if (streakCount >= 2) attemptCount++
        showMessage(ElsaMessageType.USER_TRY)
        updateButtonVisibility()
        return false
    }

    override fun restartLevel() {}

    override fun onVideoClosed() {
        videoContainer?.visibility = View.GONE
    }

    override fun quitLevel() {
        summaryTracker?.onQuitLevel(content.sentence)
        closeScreen()
    }

    override fun resumeLevel() {}

    // See more
    private var seeMoreLayout: RelativeLayout? = null
    private var  seeMoreMessage :TextView? = null

    override fun seeMoreButtonClickCallback(message: String?) {
        seeMoreLayout?.visibility = View.VISIBLE
        seeMoreMessage?.text = message
    }

    override fun updateButtonVisibility() {
        // While paused the views keep their last state; the next call after resuming refreshes
        // them.
        if (isScreenPaused) return

        updateRecordingState()
        stopHintAnimation()

        // Video playback blocks the mic only until an answer has been spoken; after that, only the
        // main audio player counts as busy.
        val isAudioBusy = player.isPlaying || (!hasSpokenAnswer && exoPlayer?.isPlaying == true)
        val isZoom = convoHelper?.isZoomMode == true

        // The mic icon is hidden while recording, except when the recorder is still checking after
        // an answer was spoken.
        micIcon?.visibility = if (isRecording() && !(recorderHelper?.isRecorderChecking == true && hasSpokenAnswer)) View.GONE else View.VISIBLE
        micButton?.setBackgroundResource(if (isRecording()) R.drawable.sound_game_v3_mic_recording_selector else R.drawable.sound_game_v3_mic_selector)
        micButton?.isEnabled = !isAudioBusy
        updateNextButtonVisibility()
        updateSpeakerButtonVisibility()

        // A null helper makes this comparison false, so the ear icon stays hidden until the helper
        // exists and zoom mode is off.
        earIcon?.visibility = if (attemptCount >= 1 && isPracticeFileExists() && convoHelper?.isZoomMode == false) View.VISIBLE else View.INVISIBLE
        earIcon?.isEnabled = !isRecording() && !isAudioBusy

        playingIndicator?.visibility = if (isAudioBusy) View.VISIBLE else View.GONE

        // The left button shows while the video is paused and the right one while it plays;
        // neither shows while autoplay is pending or after an answer was spoken.
        leftPlayButton?.visibility = if (!autoPlayPending && exoPlayer?.isPlaying == false) View.VISIBLE else View.INVISIBLE
        rightPlayButton?.visibility = if (!autoPlayPending && exoPlayer?.isPlaying == true) View.VISIBLE else View.INVISIBLE
        if (hasSpokenAnswer) {
            leftPlayButton?.visibility = View.INVISIBLE
            rightPlayButton?.visibility = View.INVISIBLE
        }
        val canTapPlay = player?.isPlaying == false && !isRecording()
        leftPlayButton?.isEnabled = canTapPlay
        rightPlayButton?.isEnabled = canTapPlay

        // UI Visibility Logic
        controlsFrame?.visibility = if (isZoom) View.GONE else View.VISIBLE
        speakerButton?.visibility = if (isZoom) View.GONE else View.VISIBLE
        normalSpeakerButton?.visibility = if (isZoom) View.GONE else View.VISIBLE
        favIcon?.visibility = if (isZoom) View.GONE else View.VISIBLE
        bottomPanel?.visibility = if (isZoom) View.GONE else View.VISIBLE

        updateTranslationVisibility(isHintEnabled)

        // Runs after the zoom rules above, so in the answer phase the bottom panel is hidden even
        // outside zoom mode.
        if (isAnswerPhase) {
            hideBottomPanel()
        }
    }

    override fun updateSpeakerButtonVisibility() {
        speakerButton?.let { it.isEnabled = !isRecording() && !player.isPlaying &&  exoPlayer?.isPlaying != true}
        favIcon?.let { it.isEnabled = !isRecording() && !player.isPlaying &&  exoPlayer?.isPlaying != true }
        normalSpeakerButton?.let { it.isEnabled = !isRecording() && !player.isPlaying &&  exoPlayer?.isPlaying != true }

        // The translation refresh is the same in both branches; only the replay button depends on
        // whether anything is recording or playing.
        if (isRecording() || player.isPlaying ||  exoPlayer?.isPlaying == true) {
            updateTranslationVisibility(isHintEnabled)
            replayButton?.let { it.isEnabled = false }
        } else {
            updateTranslationVisibility(isHintEnabled)
            replayButton?.let { it.isEnabled = true }
        }
    }

    inner class PlayBackViewAdapter(videoConvoChatModeList: List<VideoConvoModelGenerator.VideoConvoChatModel>, context: Context)
        : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        val profilePicHandler = ProfilePicHandler(this@VideoConvoGameScreen)
        val videoConvoChatModeList: List<VideoConvoModelGenerator.VideoConvoChatModel> = videoConvoChatModeList
        private val context: Context = context

        val colors = profilePicHandler.userPicBgColors
        /**
         * Picked once per adapter, so every row of this adapter shares the same background color.
         */
        val randomColor = colors.random()

        /**
         * View type 1 is a user part and uses the answer layout; every other part is type 2 and
         * uses the question layout.
         */
        override fun getItemViewType(position: Int): Int { return if (videoConvoChatModeList[position].part == EUPart.USER_PART) 1 else 2 }
        override fun getItemCount(): Int = videoConvoChatModeList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 1) {
                val view = LayoutInflater.from(context).inflate(R.layout.video_answer_chat_layout, parent, false)
                chatViewHolder(view)
            } else {
                val view = LayoutInflater.from(context).inflate(R.layout.video_question_chat_layout, parent, false)
                QuestionViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (getItemViewType(position) == 1) (holder as chatViewHolder).bind(position) else (holder as QuestionViewHolder).bind(position)
        }
    }
}
