package us.brinonex.elsa.screens.game.conversation

import android.annotation.SuppressLint
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView

import java.io.File

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult
import us.brinonex.elsa.config.AppDirectoryPath
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.score.GameScoreCalculator
import us.brinonex.elsa.score.ScoreType
import us.brinonex.elsa.screens.game.base.GameBaseActivity
import us.brinonex.elsa.screens.game.base.GameInterface
import us.brinonex.elsa.screens.game.curriculum.ElsaMessageType
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface
import us.brinonex.elsa.screens.game.curriculum.adapter.VideoViewPagerAdapter
import us.brinonex.elsa.screens.game.curriculum.fragment.YoutubeVideoFragment
import us.brinonex.elsa.screens.game.helper.GameScreenHelper
import us.brinonex.elsa.screens.game.helper.VideoConvoGameHelper
import us.brinonex.elsa.screens.handpointer.HandPointerHelper
import us.brinonex.elsa.screens.widget.AnimatedImageView
import us.brinonex.elsa.utils.AlertUtils

@SuppressLint("ClickableViewAccessibility")
// Game screen
class VideoConvoGameScreen : GameBaseActivity(), GameInterface, YoutubeVideoFragment.CallBackListener,
    GameV3Interface {

    companion object

    private var micButton: AnimatedImageView? = null
    private var micIcon: ImageView? = null
    private var addedToStudySetLayout: LinearLayout? = null
    private var addedToStudySetText: TextView? = null
    private var replayButton: ImageView? = null
    private var bottomPanel: ConstraintLayout? = null
    private var translationLayout: LinearLayout? = null
    private var header: ImageView? = null
    private var favIcon: ImageView? = null
    private var flagIcon: ImageView? = null
    private var animationView: LottieAnimationView? = null
    private var languageSentenceText: TextView? = null
    private var earIcon: ImageView? = null
    private var normalSpeakerButton: ImageView? = null
    private var nextButton: ImageView? = null
    private var videoPlayerView: PlayerView? = null
    private var messageTextView: TextView? = null
    private var playbackLayout: RelativeLayout? = null
    private var lineImage: ImageView? = null
    private var finishedRecyclerView: RecyclerView? = null
    private var exoPlayer: SimpleExoPlayer? = null
    private var playbackButtonLayout: LinearLayout? = null
    private var continueButton: TextView? = null
    private var isAnswerReady: Boolean = false
    private var exerciseLayout: RelativeLayout? = null
    private var autoPlayPending: Boolean = false
    private var bottomLayout: LinearLayout? = null
    private var hasSpokenAnswer: Boolean = false
    private var zoomToggle: ToggleButton? = null
    private var controlsFrame: FrameLayout? = null
    private var isZoomMode = false
    private var preference: Preference? = null
    private var isAnswerPhase: Boolean = false
    private var menuBarIcon: ImageView? = null
    private var attemptCount: Int = 0
    private var correctCount: Int = 0
    private var resultLayout: RelativeLayout? = null
    private var streakCount: Int = 0
    private var contentLayout: RelativeLayout? = null
    private var errorCount: Int = 0
    private var bottomContinueButtonsLayout: LinearLayout? = null
    private var bottomTransparentLayout: LinearLayout? = null
    private var conversationLayout: LinearLayout? = null
    private var currentMessageType: ElsaMessageType? = null
    private var shareOverlay: RelativeLayout? = null
    private var videoPagerAdapter: VideoViewPagerAdapter? = null
    private var containerLayout: LinearLayout? = null
    private var popupWindow: PopupWindow? = null
    private var analyticsTracker: AnalyticsTracker? = null
    private var convoHelper: VideoConvoGameHelper? = null
    private var handPointerHelper: HandPointerHelper? = null
    private var screenHelper: GameScreenHelper? = null
    private var scoreCalculator: GameScoreCalculator? = null
    private var exerScorePopupLayout: FrameLayout? = null
    private var speechResult: SpeechRecorderResult? = null
    private var currentPairCount: TextView? = null
    private var isHintEnabled: Boolean = true

    private fun setupClickListeners() {
        favIcon?.setOnClickListener {
            showBookmarkDialog(curriculumIndex, content)

        }
        replayButton?.setOnClickListener {
            trackExerciseScreenAction("Translation")
            // Each tap flips the hint state; the analytics event is recorded before the flip.
            isHintEnabled = !isHintEnabled
            updateTranslationVisibility(isHintEnabled)
        }

        nextButton?.setOnClickListener {
            resolveRecommendedBy()
        }
    }

    private fun initViews() {
        preference = GlobalContext.get(GlobalContext.PREFS)

        // isZoomMode still holds its initial false here; every branch below sets the helper's
        // isZoomMode explicitly afterwards.
        convoHelper = VideoConvoGameHelper(
            exercises, currentQuestionIndex, isFromWordBank, isZoomMode, isZoomCall, this
        )

        menuBarIcon = findViewById(R.id.menu_bar)
        addedToStudySetLayout = findViewById(R.id.ll_added_to_study_set)
        addedToStudySetText = findViewById(R.id.tv_added_study_set)
        messageTextView = findViewById(R.id.tv_transcription)
        playbackLayout = findViewById(R.id.rl_playback)
        replayButton = findViewById(R.id.translation_icon)
        translationLayout = findViewById(R.id.ll_translation)
        flagIcon = findViewById(R.id.iv_flag)
        languageSentenceText = findViewById(R.id.tv_language_sentence)
        normalSpeakerButton = findViewById(R.id.slow_playback_icon)
        finishedRecyclerView = findViewById(R.id.rv_finished)
        playbackButtonLayout = findViewById(R.id.playback_button)
        continueButton = findViewById(R.id.continue_button)
        exerciseLayout = findViewById(R.id.rl_exercise)
        resultLayout = findViewById(R.id.rl_video)
        bottomPanel = findViewById(R.id.elsa_chat_box)
        contentLayout = findViewById(R.id.rl_content)
        conversationLayout = findViewById(R.id.ll_conversation)
        shareOverlay = findViewById(R.id.ll_share)
        val shareCloseButton = findViewById<ImageView>(R.id.share_close)
        val shareVideoButton = findViewById<ImageView>(R.id.iv_share_video)
        val shareChatButton = findViewById<ImageView>(R.id.iv_share_chat)
        nextButton = findViewById(R.id.next_button)
        bottomContinueButtonsLayout = findViewById(R.id.bottom_continue_buttons_layout)
        bottomTransparentLayout = findViewById(R.id.ll_bottom_transparent_view)
        val shareButtonLayout = findViewById<RelativeLayout>(R.id.ll_share_button)
        controlsFrame = findViewById(R.id.speaker_button_layout)
        bottomLayout = findViewById(R.id.ll_zoom_call)
        zoomToggle = findViewById(R.id.toggle_lookup)
        containerLayout = findViewById(R.id.share_layout)

        playbackLayout?.visibility = View.GONE
        exerciseLayout?.visibility = View.VISIBLE
        bottomPanel?.visibility = View.VISIBLE

        // Word bank practice forces zoom mode off whatever the saved preference says; only normal
        // zoom-call practice reads isZoomConversationMode.
        if (isZoomCall) {
            if (isFromWordBank) {
                // Hide zoom call layout for word bank practice
                bottomLayout?.visibility = View.GONE
                isZoomMode = false
                convoHelper?.isZoomMode = false
                zoomToggle?.isChecked = false
                setPanelWeights(false)
                // Initialize views immediately on main thread
                val view = findViewById<View>(android.R.id.content)
                initViews(view)
                setupClickListeners()
            } else {

                // A null preference reads as false, so zoom mode stays off.
                if (preference?.isZoomConversationMode == true) {
                    // Normal practice mode - restore saved zoom preference
                    isZoomMode = true
                    convoHelper?.isZoomMode = true
                    zoomToggle?.isChecked = true
                    setPanelWeights(true)
                    summaryTracker?.setZoomCall(true)
                } else {
                    // Normal practice mode - restore saved zoom preference
                    isZoomMode = false
                    convoHelper?.isZoomMode = false
                    zoomToggle?.isChecked = false
                    setPanelWeights(false)
                }
                bottomLayout?.visibility = View.VISIBLE
                // Runs once the root layout has been laid out
                findViewById<RelativeLayout>(R.id.rl_root).post(Runnable {
                    downloadExerciseAudio()

                    // Initialize views first
                    val view = findViewById<View>(android.R.id.content)
                    initViews(view)

                    // Setup UI elements
                    setupClickListeners()

                })



            }
        } else {
            // Hide zoom call layout
            bottomLayout?.visibility = View.GONE
            // Initialize views immediately on main thread
            val view = findViewById<View>(android.R.id.content)
            initViews(view)
            setupClickListeners()
        }
        // Order matters: playback is stopped before the mode flips, the choice is persisted, and
        // the screen, helper and summary tracker are all brought to the new mode before audio is
        // fetched and playback restarts.
        zoomToggle?.setOnCheckedChangeListener { _, isChecked ->

            analyticsTracker?.let { tracker ->

                val params = hashMapOf<String, String>().apply {
                    put(AnalyticsEvent.BUTTON, if (isChecked) "On" else "Off")
                    put("Module ID", moduleId)
                }
                tracker.recordEventWithParams(
                    AnalyticsEvent.ZOOM_CALL_TOGGLE_PRESS, params
                )

            }
            stopPlayback()
            preference?.updateZoomConversationMode(isChecked)

            isZoomMode = isChecked
            convoHelper?.isZoomMode = isZoomMode

            // Falls back to false when the helper is null.
            summaryTracker?.let { tracker ->
                tracker.setZoomCall(convoHelper?.isZoomMode ?: false)
            }

            setPanelWeights(convoHelper?.isZoomMode ?: false)
            updateButtonVisibility()

            // Posted so the download and restart run after the new panel weights and button
            // visibility are applied.
            findViewById<RelativeLayout>(R.id.rl_root).post(Runnable {
                downloadExerciseAudio()

                // Start playback only when no popup is showing
                if (popupWindow == null || popupWindow?.isShowing() == false) {
                    startPlayback(true)
                }
            })

            showContentAndTranslation()


        }
    }

    /**
     * Check if the profile picture directory is empty
     */
    private fun isProfilePictureDirectoryEmpty(): Boolean {
        // listFiles returns null when the path is missing, is not a directory or cannot be read;
        // that case counts as empty.
        val directory = File(AppDirectoryPath.PROFILE_PICTURE_PATH)
        val files = directory.listFiles()
        return files == null || files.isEmpty()
    }

    private fun advanceToNextQuestion() {
        // Last question reached: finish the game
        if (!isFromWordBank && isLastQuestionShowing) {
            stopHintAnimation()
            stopAudioPlayback()
            stopPlayback()
            if (isZoomCall) {

                onZoomCallFinished()

                updateButtonVisibility()

            } else {
                onGameFinished(convoHelper?.isZoomMode ?: false)
            }
        } else {

            // Increment question index unless practicing from the word bank
            if (!isFromWordBank) {
                // The word bank keeps the same index, so the same exercise is practised again.
                currentQuestionIndex++
            }
            currentPairCount?.let {
                // The counter is 1-based: index 2 shows "3".
                it.text = (currentQuestionIndex + 1).toString()
            }
            convoHelper?.moveToNextQuestion()

            clearPracticeDirectory()

            onMoveToNextQuestion()

            // Per-question state is cleared so a score or count from the previous question can't
            // reveal the next button.
            autoPlayPending = true
            isAnswerReady = false
            currentMessageType = null
            scoreCalculator = null
            speechResult = null

            // Reset counts
            attemptCount = 0
            correctCount = 0
            streakCount = 0
            errorCount = 0
            feedbackInfo = null
            videoPagerAdapter?.clearYoutubeVideoFragment()

            // Start playback
            startPlayback(
                isRecordingPermissionsGranted && introAudioUrl.isNullOrEmpty()
            )

            if (youtubeVideoPathI18n.isNotEmpty() || youtubeVideoPath.isNotEmpty()) {
            }

            // Update button visibility
            updateNextButtonVisibility()
            updateButtonVisibility()
            onNextQuestionShown()


        }
    }

    private fun updateNextButtonVisibility() {
        val adjustedIndex = scoreCalculator
        // Branch order sets precedence: while recording or while either player is playing, the
        // button stays hidden even after a correct score.
        val showNextButton = when {
            isRecording -> false
            player.isPlaying -> false
            exoPlayer?.isPlaying == true -> false // Check video player specifically
            adjustedIndex?.streamScoreTypeUser == ScoreType.ALMOST_CORRECT || adjustedIndex?.streamScoreTypeUser == ScoreType.CORRECT -> true

            // After two attempts the learner may move on regardless of score.
            attemptCount >= 2 -> true // Show after 2 attempts
            else -> false
        }

        if (!showNextButton) {
            // Runs on every hidden-button refresh with an incorrect score, including while
            // recording or playback is active.
            if (adjustedIndex?.scoreType == ScoreType.INCORRECT) {
                onIncorrectScore()
            }
        }
        // Never shown in zoom mode; a null helper also hides it, because null == false is false.
        nextButton?.visibility =
            if (showNextButton && convoHelper?.isZoomMode == false) View.VISIBLE else View.GONE
    }

    private fun toggleRecording() {
        handPointerHelper?.onPointerAdvancedCurriculumMicTapped()

        // Throws if content is null.
        val exercise = content!!.sentence
        stopAudioPlayback()

        if (!recorderHelper.isRecording) {
            resetFeedbackState()

            micButton?.setActive(true)
            screenHelper?.getStreamIdAndStartRecording(exercise)
            // Checked after the start call, so the recording message only appears once recording
            // has actually begun.
            if (isRecording) {
                showMessage(ElsaMessageType.RECORDING)
                // The zoom-mode hook runs only while hasSpokenAnswer is false.
                if (isZoomMode && !hasSpokenAnswer) {
                    onZoomModeRecording()
                }
            }
            showLoadingDialog()
        } else {

            // A stop tap while the recorder is still checking or has just started is ignored, and
            // the mic state is left unchanged.
            if (recorderHelper.isRecorderChecking || recorderHelper.isRecordingJustStarted) {
                return
            }

            screenHelper?.onUserStoppedRecording(exercise)
            micIcon?.visibility = View.VISIBLE
            micButton?.stopRecordingAnimation()
            // Disabled after stopping; nothing in this method enables it again.
            micButton?.isEnabled = false
        }
    }

    /**
     * Back handling order: an open score popup is closed first; word bank entries skip without
     * asking; only curriculum entries get the quit dialog.
     */
    private fun handleQuitRequest() {
        stopPlayback()
        if (exerScorePopupLayout?.visibility == View.VISIBLE) {
            hideSlidePanel()
        } else if (isFromWordBank) {
            onSkipWordBankEntry()
        } else {
            // Show confirmation dialog for regular curriculum entries
            showQuitLevelDialog(object : AlertUtils.YesNoCallBack {
                override fun onNoButtonPress() {
                    updateButtonVisibility()
                    // Declining to quit restarts playback only outside the answer phase.
                    if (!isAnswerPhase) refreshPlayback()
                }

                override fun onYesButtonPress() {
                    quitLevel()
                }
            })
        }
    }

    /**
     * Clears the previous score before a new recording so the next-button logic does not act on a
     * stale result.
     */
    private fun resetFeedbackState() {
        doNothing()
        scoreCalculator = null
        speechResult = null
        clearFeedbackCheck()

        showContentAndTranslation()
        updateButtonVisibility()
    }

    // Intentionally empty
    private fun doNothing() {
    }

    private fun showAndPlayAnimation() {
        animationView?.apply {
            visibility = View.VISIBLE
            playAnimation() // Starts the animation
        }
    }


}
