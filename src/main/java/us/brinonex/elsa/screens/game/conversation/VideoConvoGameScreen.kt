package us.brinonex.elsa.screens.game.conversation

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView

import java.io.File
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL
import java.util.HashMap

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult
import us.brinonex.elsa.game.ConvoGameResultEntry
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.score.GameScoreCalculator
import us.brinonex.elsa.screens.game.base.GameBaseActivity
import us.brinonex.elsa.screens.game.base.GameInterface
import us.brinonex.elsa.screens.game.curriculum.ElsaMessageType
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface
import us.brinonex.elsa.screens.game.curriculum.adapter.VideoViewPagerAdapter
import us.brinonex.elsa.screens.game.curriculum.fragment.YoutubeVideoFragment
import us.brinonex.elsa.screens.game.helper.GameScreenHelper
import us.brinonex.elsa.screens.game.helper.UIHelper
import us.brinonex.elsa.screens.game.helper.VideoConvoGameHelper
import us.brinonex.elsa.screens.handpointer.HandPointerHelper
import us.brinonex.elsa.screens.home.NonScrollListView
import us.brinonex.elsa.screens.widget.AnimatedImageView
import us.brinonex.elsa.screens.widget.CircularProgressBarRoundedCorners
import us.brinonex.elsa.screens.widget.TextViewWithImages
import us.brinonex.elsa.sound.PlaybackSpeed
import us.brinonex.elsa.user.Language
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.CustomProgressDialog
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.TimeConvertor

// This file is part 1 of a longer class. It holds the screen's fields and the
// methods that drive the conversation video: the result summary, playback,
// the prompt labels and the playback polling.
// Members used here and declared in other parts:
//   private fun resetPlaybackSpeed()
//   private fun updateSubtitles()
//   private fun showScoreFeedback()
//   private fun requestRecordingPermissions(): Long
//   private fun createLoadControl(): LoadControl
//   private fun clearPendingCallbacks()
//   private fun prepareChatItemPlayback()
//   private fun setPanelWeights(value: Boolean)
//   private fun playAudioThenAdvance(file: File)
//   private fun showMessage(type: ElsaMessageType)
//   private fun prepareVideoPlayer(uri: Uri, dialog: CustomProgressDialog)
//   private fun updateTranslationVisibility(value: Boolean)
//   private fun moveToNextTurn(value: Boolean = ...)
//   fun updateButtonVisibility()
//   inner class PlayBackViewAdapter
@SuppressLint("ClickableViewAccessibility")
class VideoConvoGameScreen : GameBaseActivity(), GameInterface, YoutubeVideoFragment.CallBackListener, GameV3Interface {

    private var micButton: AnimatedImageView? = null
    private var circularProgressBar2: CircularProgressBarRoundedCorners? = null
    private var nextButton: ImageView? = null
    private var nativeSpeakerPercentage: TextView? = null
    private var earIcon: ImageView? = null
    private var conversationList: NonScrollListView? = null
    private var exerScorePercentageText: TextView? = null
    private var speakingActivityLayout: LinearLayout? = null
    private var sentenceText: TextView? = null
    private var elsaInfo: TextView? = null
    private var messageText: TextViewWithImages? = null
    private var arrowImage: ImageView? = null
    private var videoContainer: ConstraintLayout? = null
    private var favIconLayout: LinearLayout? = null
    private var audioIcon: ImageView? = null
    private var favIcon: ImageView? = null
    private var chatIcon: ImageView? = null
    private var animationView: LottieAnimationView? = null
    private var flagIcon: ImageView? = null
    private var animationView2: LottieAnimationView? = null
    private var languageSentenceText: TextView? = null
    private var normalSpeakerButton: ImageView? = null
    private var elsaProfileImage: ImageView? = null
    private var chatImageLayout: RelativeLayout? = null
    private var favTextIcon: ImageView? = null
    private var conversationLayout: LinearLayout? = null
    private var videoPlayerView: PlayerView? = null
    private var audioTextIcon: TextView? = null
    private var leftPlayButton: ImageView? = null
    private var playbackLayout: RelativeLayout? = null
    private var rightPlayButton: ImageView? = null
    private var finishedRecyclerView: RecyclerView? = null
    private var exoPlayer: SimpleExoPlayer? = null
    private var playbackButtonLayout: LinearLayout? = null
    private var continueButton: TextView? = null
    private var isAnswerReady = false
    private var exerciseLayout: RelativeLayout? = null
    private var autoPlayPending = false
    private var drawerLayout: LinearLayout? = null
    private var hasSpokenAnswer: Boolean = false
    private var zoomToggle: ToggleButton? = null
    private var isCreated: Boolean = false
    private var bottomBlackOverlay: FrameLayout? = null
    private var translationLayout: LinearLayout? = null
    private var playingIndicator: View? = null
    private var preference: Preference? = null
    private var circularProgressLayout: RelativeLayout? = null
    private var isScreenPaused = false
    private var circularProgressBar: CircularProgressBarRoundedCorners? = null
    private var isAnswerPhase = false
    private var seeMoreMessage: TextView? = null
    private var menuBarIcon: ImageView? = null
    private var micIcon: ImageView? = null
    private var hasMoreTurns = false
    private var attemptCount: Int = 0
    private var correctCount: Int = 0
    private var seeMoreLayout: RelativeLayout? = null
    private var errorCount: Int = 0
    private var physicalButtonLayout: RelativeLayout? = null
    private var streakCount: Int = 0
    private var seeMoreButtonLayout: LinearLayout? = null
    private var isHintShown = false
    private var closeExitLayout: LinearLayout? = null
    private var isExerciseStarted = false
    private var zoomAgainContinueLayout: LinearLayout? = null
    private var currentMessageType: ElsaMessageType? = null
    private var overlayLayout: RelativeLayout? = null
    private var videoPagerAdapter: VideoViewPagerAdapter? = null
    private var continueLayout: LinearLayout? = null
    private var loadingAnimation: LottieAnimationView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var emojiAnimationView: LottieAnimationView? = null
    private var popupWindow: PopupWindow? = null
    private var hintHandler: Handler? = null
    private var hintRunnable: Runnable? = null
    private var analyticsTracker: AnalyticsTracker? = null
    private var contentLayout: RelativeLayout? = null
    private var messageTextView: TextView? = null
    private var convoHelper: VideoConvoGameHelper? = null
    private var yourTurnLayout: LinearLayout? = null
    private var handPointerHelper: HandPointerHelper? = null
    private var closeLayout: LinearLayout? = null
    private var screenHelper: GameScreenHelper? = null
    private var bottomLayout: LinearLayout? = null
    private var uiHelper: UIHelper? = null
    private var replayButton: ImageView? = null
    private var scoreCalculator: GameScoreCalculator? = null
    private var exerScorePopupLayout: FrameLayout? = null
    private var speechResult: SpeechRecorderResult? = null
    private var blackView: View? = null
    private var yourTurnText: TextView? = null
    private var addedToStudySetLayout: LinearLayout? = null
    /**
     * Created on the thread that constructs the activity. The polling loop posts to it.
     */
    private val handler = Handler()
    private var isHintEnabled = true
    private var questionAudioPath: String = ""
    private var answerAudioPath: String = ""
    private var displayText: String = ""
    private var currentExerciseIndex = -1
    private var isAutoPlayEnabled = true
    private var isZoomMode: Boolean = false


    /**
     * Builds the chat model from the exercises and the recorded results, then shows the playback
     * summary.
     */
    private fun showResultSummary() {
        // Generate list
        val finalExercises = exercises
        val results: List<ConvoGameResultEntry> = gameHandler.convoGameResultEntries
        val finalGeneratedList = VideoConvoModelGenerator(finalExercises, results).generateChatModel()

        convoHelper?.finalResults = finalGeneratedList

        // A null or empty result list skips the summary and finishes straight away. Zoom mode
        // counts as false when there is no helper.
        if (convoHelper?.finalResults.isNullOrEmpty()) {
            onGameFinished(convoHelper?.isZoomMode() ?: false)
        } else {
            menuBarIcon?.visibility = View.GONE
            analyticsTracker?.let {
                val properties = HashMap<String, String>()
                properties["Module ID"] = moduleId
                properties["سطح ID"] = lessonId
                it.recordEventWithParams(AnalyticsEvent.VIDEO_CONVERSATION_SUMMARY_SCREEN_SHOWN, properties)
            }
            setPanelWeights(false)
            isAnswerPhase = true

            playbackLayout?.visibility = View.VISIBLE
            exerciseLayout?.visibility = View.GONE
            videoContainer?.visibility = View.GONE

            val adapter = PlayBackViewAdapter(convoHelper?.finalResults ?: emptyList(), this)
            layoutManager = LinearLayoutManager(this)
            finishedRecyclerView?.layoutManager = layoutManager
            finishedRecyclerView?.adapter = adapter

            playbackButtonLayout?.setOnClickListener {
                onPlaybackClicked()
            }

            continueButton?.setOnClickListener {
                // Any playback in progress is stopped before the game finishes.
                resetExerciseState()
                analyticsTracker?.let {
                    val map = HashMap<String, String>()
                    map[AnalyticsEvent.BUTTON] = "Continue"
                    it.recordEventWithParams(AnalyticsEvent.VIDEO_CONVERSATION_SUMMARY_SCREEN_ACTION, map)
                }
                onGameFinished(convoHelper?.isZoomMode() ?: false)
            }
        }
    }

    /**
     * autoPlayPending is consumed once. A pending autoplay shows the mic hint, and otherwise the
     * score feedback is shown.
     */
    private fun handleAutoPlayState() {
        if (autoPlayPending) {
            autoPlayPending = false
            updateButtonVisibility()
            showMicHintAnimation()
        } else {
            updateButtonVisibility()
            showScoreFeedback()
        }
    }

    private fun setupLanguage() {
        // Step 1: set text & flag
        if (!StringUtils.isNullOrEmpty(questionAudioPath) && !StringUtils.isNullOrEmpty(answerAudioPath)) {
            flagIcon?.setImageResource(Language.getFlagByCode(answerAudioPath))
            languageSentenceText?.text = questionAudioPath
        }
        updateTranslationVisibility(isHintEnabled)
    }

    private fun initExoPlayer() {
        try {
            // The URL-to-URI round trip rejects malformed addresses before the player is created.
            // In that case only the stack trace is printed and exoPlayer stays unset.
            val uri = Uri.parse(URL(getLessonVideoUrl()).toURI().toString())
            val trackSelector =  DefaultTrackSelector()
             exoPlayer = ExoPlayerFactory.newSimpleInstance(this,
                     DefaultRenderersFactory(this), trackSelector, createLoadControl())
            // The built-in controller is hidden, so playback is driven only by this screen's own
            // buttons.
            videoPlayerView?.useController = false
            videoPlayerView?.player = exoPlayer
            val progressDialog: CustomProgressDialog = AlertUtils.getCustomProgressDialog(this, getString(R.string.loading))
            // The dialog is shown only once the screen is created, but it is always passed on to
            // prepareVideoPlayer.
            if (isCreated) {
                progressDialog.show()
            }

            prepareVideoPlayer(uri, progressDialog)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
    }

    /**
     * Only makes an animation that is already running visible. It never starts one.
     */
    private fun showLoadingAnimation() {
        if (loadingAnimation!=null && loadingAnimation?.isAnimating!!){
            loadingAnimation?.visibility = View.VISIBLE
        }
    }

    /**
     * An index outside the result list resets the state to -1 and stops playback.
     */
    private fun playCurrentExercise() {
        val index = currentExerciseIndex

        if (index < 0 ||
                index >= (convoHelper?.finalResults?.size ?: 0)) {
            resetExerciseState()
            return
        }
        val exercise = convoHelper?.finalResults?.get(currentExerciseIndex)
                ?: return resetExerciseState()

        // For an ELSA entry, the player seeks to the segment start, converted to milliseconds, and
        // plays. hasSpokenAnswer is cleared so the polling loop treats this as a question or
        // answer segment, not padding.
        if (exercise.part == EUPart.ELSA_PART) {
            prepareChatItemPlayback()
            hasSpokenAnswer = false
            exoPlayer?.seekTo(
                    TimeConvertor().convertToMillis(exercise.conversationContent?.lessonVideo?.startTime)
            )
            exoPlayer?.playWhenReady = true
            return
        } else {
            moveToNextTurn()
            return
        }
    }

    private fun showYourTurnLabels() {
        // Show the "your turn" heading and the instruction text
        sentenceText?.text = getString(R.string.your_turn)
        messageText?.text = getString(R.string.tap_the_mic)
        sentenceText?.visibility = View.VISIBLE
        messageText?.visibility = View.VISIBLE
    }

    private fun showMicHintAnimation() {
        // The hint plays only when it is not already running and the mic button exists and is
        // enabled.
        if (loadingAnimation!=null && !loadingAnimation?.isAnimating!! && micButton != null && micButton?.isEnabled!!){
            loadingAnimation?.visibility = View.VISIBLE
            loadingAnimation?.playAnimation()
        }
    }



    /**
     * Starts a loop that polls the player and stops the current segment at its end. isAnswerReady
     * stays true while the loop runs and is cleared on every path that ends it. The first check
     * runs after 100 ms. Later checks are re-posted with zero delay, so the loop runs about once
     * per main-looper pass.
     */
    private fun startPlaybackPolling() {
        isAnswerReady = true
        // Polls the player until the current segment has finished playing
        val checkHandler = object : Runnable {
            override fun run() {
                // The loop ends quietly once the player is released or paused. Restarting needs a
                // new call to this method.
                if (exoPlayer == null || !exoPlayer!!.isPlaying) {
                    isAnswerReady = false
                    return
                }

                val endTime = exoPlayer?.currentPosition ?: 0L

                // While the padding segment plays, the question and answer end checks are skipped.
                // Each time the padding reaches its end, playback jumps back to the padding start,
                // so the padding repeats until hasSpokenAnswer is cleared or playback stops.
                if (hasSpokenAnswer) {
                    val isFinished =
                            convoHelper?.isPaddingVideoFinished(endTime)
                            ?: false
                    if (isFinished) {
                        seekToPaddingVideo()
                    }
                    handler.postDelayed(this, 0)
                    return
                }

                // In the answer phase, the stop point is the value returned by
                // requestRecordingPermissions(), compared with the player position in
                // milliseconds. Otherwise the helper decides whether the current question segment
                // has ended.
                val shouldStop = if (isAnswerPhase) {
                    val finishedAnswer = endTime >= requestRecordingPermissions()
                    finishedAnswer
                } else {
                    val isFinished =
                            convoHelper?.isCurrentQuestionFinished(endTime)
                            ?: false
                    isFinished
                }

                if (shouldStop) {
                    exoPlayer?.playWhenReady = false
                    // Speed goes back to normal at every stop, so the next segment never inherits
                    // a changed speed.
                    exoPlayer?.playbackParameters = PlaybackParameters(PlaybackSpeed.NORMAL.value)

                    // Seeking into the padding sets hasSpokenAnswer and resumes playback.
                    if (isZoomMode && isAutoPlayEnabled) {
                        seekToPaddingVideo()
                    }

                    // Turning autoplay off lasts for a single stop. It is switched back on here.
                    if (!isAutoPlayEnabled) {
                        isAutoPlayEnabled = true
                    }



                    // In a zoom call, the answer phase moves to the next turn while turns remain,
                    // and otherwise only refreshes the buttons. The question phase hands the file
                    // at audioPath to playAudioThenAdvance.
                    if (isZoomCall()) {
                        if (isAnswerPhase) {
                            if (hasMoreTurns) {
                                currentExerciseIndex++
                                moveToNextTurn()
                            } else {

                                updateButtonVisibility()
                            }
                        } else {
                            val filePathToPlay = File(audioPath)
                            playAudioThenAdvance(filePathToPlay)
                        }
                    } else handleAutoPlayState()
                    isAnswerReady = false
                    return
                } else {
                    // The next check is posted before the subtitle and message updates run. The
                    // in-progress message is shown only while the dot progress is hidden.
                    handler.postDelayed(this, 0)
                    updateSubtitles()
                    if (uiHelper != null && !uiHelper!!.isDotProgressShowing())
                        showMessage(ElsaMessageType.VIDEO_PLAY_INPROGRESS)
                }
            }
        }
        handler.postDelayed(checkHandler, 100)
    }


    /**
     * A start time of -1 means there is no padding segment, and nothing changes. Otherwise
     * hasSpokenAnswer switches the polling loop to padding handling, and the play buttons and the
     * buffering indicator are hidden while the padding plays.
     */
    private fun seekToPaddingVideo() {
        val seekPadding = convoHelper?.paddingVideoStartTime ?: -1L
        if (seekPadding != -1L) {
            hasSpokenAnswer = true
            exoPlayer?.seekTo(seekPadding)
            videoPlayerView?.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
            exoPlayer?.playWhenReady = true
            leftPlayButton?.visibility = View.INVISIBLE
            rightPlayButton?.visibility = View.INVISIBLE
        }
    }


    /**
     * Replays the summary from the start. resetExerciseState sets the index to -1, so the
     * increment below makes it 0. With an empty result list, 0 >= 0 fails the range check and the
     * state is reset.
     */
    private fun onPlaybackClicked() {
        isAutoPlayEnabled = true
        analyticsTracker?.let {
            val map = HashMap<String, String>()
            map[AnalyticsEvent.BUTTON] = "Playback"
            it.recordEventWithParams(AnalyticsEvent.VIDEO_CONVERSATION_SUMMARY_SCREEN_ACTION, map)
        }
        resetPlaybackSpeed()
        resetExerciseState()
        // This must follow resetExerciseState, which clears hasMoreTurns.
        hasMoreTurns = true
        stopPlayback()
        currentExerciseIndex++

        if (currentExerciseIndex < 0 || currentExerciseIndex >= (convoHelper?.finalResults?.size
                        ?: 0)) {
            resetExerciseState()
            return
        }
        val exercise = convoHelper?.finalResults?.get(currentExerciseIndex)
        if (exercise == null) {
            return
        }
        // Entries that are neither ELSA_PART nor USER_PART end the playback.
        if (exercise.part == EUPart.ELSA_PART) {
            prepareChatItemPlayback()
            playCurrentExercise()
            return
        } else if (exercise.part == EUPart.USER_PART) {
            prepareChatItemPlayback()
            moveToNextTurn()
        } else {
            resetExerciseState()
            return
        }
    }

    /**
     * Stops recording, pending callbacks, the audio player and the video. Buttons are refreshed
     * last, so they reflect the stopped state.
     */
    private fun stopPlayback() {
        resetPlaybackSpeed()
        screenHelper?.stopRecording(true)
        clearPendingCallbacks()
        this.player.onStop()
        exoPlayer?.playWhenReady = false
        hasSpokenAnswer = false

        updateButtonVisibility()
    }

    private fun cancelHintAnimation() {
        // The pending hint runnable is removed first, so it cannot restart the animation after the
        // cancel.
        hintHandler?.removeCallbacks(hintRunnable)
        if (loadingAnimation!=null && loadingAnimation?.isAnimating!!){
            loadingAnimation?.cancelAnimation()
            loadingAnimation?.visibility = View.INVISIBLE
        }
    }

    /**
     * An index of -1 means no entry is selected. The next playback click increments it to 0.
     */
    private fun resetExerciseState() {
        currentExerciseIndex = -1
        stopPlayback()
        hasMoreTurns = false
    }

    companion object {
        const val VIEW_TYPE_USER_CHAT = 1
        const val VIEW_TYPE_ELSA_CHAT = 2
    }
}
