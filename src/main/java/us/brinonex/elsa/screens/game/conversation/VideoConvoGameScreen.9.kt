package us.brinonex.elsa.screens.game.conversation

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.SimpleExoPlayer

import java.io.File

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker
import us.brinonex.elsa.firestore.model.CustomList
import us.brinonex.elsa.game.Game
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.score.GameScoreCalculator
import us.brinonex.elsa.screens.game.base.GameBaseActivity
import us.brinonex.elsa.screens.game.base.GameInterface
import us.brinonex.elsa.screens.game.curriculum.ElsaMessageType
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface
import us.brinonex.elsa.screens.game.curriculum.fragment.YoutubeVideoFragment
import us.brinonex.elsa.screens.game.helper.GameScreenHelper
import us.brinonex.elsa.screens.game.helper.UIHelper
import us.brinonex.elsa.screens.game.helper.VideoConvoGameHelper
import us.brinonex.elsa.screens.helper.SoundPlayCallback
import us.brinonex.elsa.sound.PlaybackSpeed
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.NetworkUtils
import us.brinonex.elsa.utils.StringUtils

@SuppressLint("ClickableViewAccessibility")
class VideoConvoGameScreen : GameBaseActivity(), GameInterface,
    YoutubeVideoFragment.CallBackListener,
    GameV3Interface {

    private var messageText: TextView? = null
    private var emojiAnimationView: LottieAnimationView? = null
    private var micIcon: ImageView? = null
    private var overlayLayout: RelativeLayout? = null
    private var overlayLayout2: RelativeLayout? = null
    private var controlsLayout: LinearLayout? = null
    private var resultIcon: ImageView? = null
    private var exoPlayer: SimpleExoPlayer? = null
    private var hasSpokenAnswer = false
    private var isCreated = false
    private var isAnswerPhase = false
    private var isScreenPaused = false

    private var layoutManager: LinearLayoutManager? = null
    private var analyticsTracker: AnalyticsTracker? = null
    private var convoHelper: VideoConvoGameHelper? = null
    private var screenHelper: GameScreenHelper? = null
    private var uiHelper: UIHelper? = null
    private var scoreCalculator: GameScoreCalculator? = null
    private var speechResult: SpeechRecorderResult? = null
    /**
     * -1 means no exercise is current yet.
     */
    private var currentExerciseIndex: Int = -1
    private var currentPairCount: TextView? = null


    override fun isShowingDotProgress(): Boolean {
        return false
    }

    override fun autoPlayReferenceAudio() {
    }


    private fun playFeedbackAudio() {
        // Skips when another sound is playing or a recording is running, so feedback audio never
        // overlaps either.
        if (!this.player.isPlaying && feedbackInfo != null) {
            if (!StringUtils.isNullOrEmpty(feedbackInfo?.feedbackAudioFilePath)) {
                val audioFilePath = feedbackInfo!!.feedbackAudioFilePath
                val file = File(audioFilePath)
                if (file.exists() && !isRecording) {
                    summaryTracker?.onHintPlayButtonPress(feedbackInfo?.isAutoHint == true)
                    playSound(file, PlaybackSpeed.NORMAL,
                        object : SoundPlayCallback {
                            override fun onStart() {
                                // Translation starts with the audio rather than after it.
                                generateTranslation()
                            }

                            override fun onFinished() {
                                onHintFinished()
                            }
                        })
                }
            }
        }
    }

    private fun stopAnimations2() {
        emojiAnimationView?.clearAnimation()
        emojiAnimationView?.cancelAnimation()
    }

    private fun showContentAndTranslation() {
        setSentenceText(content?.sentence)
        if (isZoomCall) {
            setAudioPaths(
                translationData?.convTranslationAnswer ?: "",
                translationData?.langMotherTongue ?: ""
            )
            displayMessage(true, "", content?.transcription ?: "")
        }
    }

    private fun refreshPlayback() {
        // Speed is reset before replay so a slowed playback does not carry over.
        resetPlaybackSpeed()
        startPlayback(true)
    }

    override fun isScreenStopped(): Boolean {
        return isScreenPaused
    }

    private fun scrollToCurrentMessage() {
        // Scrolls only for a set index (not -1) that is even and no larger than the result count;
        // odd indexes never trigger a scroll.
        if (layoutManager != null && currentExerciseIndex != -1 && currentExerciseIndex <= (convoHelper?.finalResults?.size
            ?: 0) && currentExerciseIndex % 2 == 0) {
            layoutManager?.scrollToPositionWithOffset(currentExerciseIndex, 20)
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)
        val configuration = newBase?.resources?.configuration
        val localConfiguration = Configuration(configuration)
        // Pins font scale to 1.0 on a copy of the incoming configuration, so the system font-size
        // setting cannot resize this screen's text and break its fixed layout.
        localConfiguration.fontScale = 1.0f
        applyOverrideConfiguration(localConfiguration)
    }

    fun convertDpToPixel(dp: Float, context: Context): Float {
        val resources = context.resources
        val metrics = resources.displayMetrics
        // Android treats 160 dpi as the baseline density, e.g. 20 dp at 480 dpi gives 20 * 3 = 60
        // px.
        return dp * (metrics.densityDpi.toFloat() / 160f)
    }

    override fun onResumeGameBase() {
        refreshPlayback()
    }

    override fun getExerciseId(): Int {
        return curriculumIndex
    }

    override fun currentExerciseIndex(): Int {
        return currentQuestionIndex
    }

    override fun getRefAudioUrl(): String? {
        return null
    }

    override fun getScreenIdentifier(): String {
        return "Video Conversation Game Screen"
    }

    override fun currentGame(): Game? {
        return currentGame
    }

    override fun getDefaultStressMarkers(): List<WordStressMarker>? {
        return content.stressMarkers
    }

    override fun currentTranscript(): List<TranscriptArpabet>? {
        return content.transcriptionArpabet
    }

    override fun getDefaultPhonemes(): List<Phoneme>? {
        return content.phonemes
    }

    override fun getActivity(): Activity {
        return this
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The chosen list arrives through GlobalContext rather than the Intent, so the binding is
        // cleared below whatever the result code, keeping a stale list from being read later.
        if (requestCode == 2580) {
            if (resultCode == Activity.RESULT_OK) {
                screenHelper?.dismissCustomListDialog()
                val customList = GlobalContext.get<CustomList>(GlobalContext.CUSTOM_LIST_POP_UP)
                if (customList != null && screenHelper?.customLists != null) {
                    // Inserted at the front so the newest list appears first in the helper's list.
                    screenHelper?.customLists?.add(0, customList)
                    // The toast confirms only when the list really holds this exercise's phrase.
                    if (customList.phraseIds.contains(curriculumIndex.toString())) {
                        trackExerciseCustomListFinishAction()
                        val message =
                            if (StringUtils.isNullOrEmpty(customList.name)) getString(R.string.added_to_your_study_set) else getString(
                                R.string.added_to,
                                '\"'.toString() + customList.name + "\""
                            )
                        showToast(message)
                    }
                }
            }
            GlobalContext.bind(GlobalContext.CUSTOM_LIST_POP_UP, null)
        }
    }

    override fun onBackPressed() {
        // While the second overlay is shown, back returns to the recording layouts instead of
        // starting the quit flow.
        if (overlayLayout2 != null && overlayLayout2?.visibility == View.VISIBLE) {
            showRecordingLayouts()
            return
        }
        handleQuitRequest()
    }

    override fun onContinueButtonClick() {
        resolveRecommendedBy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no game, setContentView is never called and isCreated stays false.
        if (currentGame == null) {
            return
        }

        // No video URL means nothing can be played, so the screen closes with a toast before any
        // view is built.
        if (TextUtils.isEmpty(lessonVideoUrl)) {
            finish()
            AlertUtils.showToast(getString(R.string.failed_to_load_lesson))
            return
        }
        analyticsTracker = GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER)
        isCreated = true
        setContentView(R.layout.activity_video_conv_game_screen_v3)
        initViews()
        setupClickListeners()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared custom-list bindings so a later screen does not read values left by
        // this one.
        GlobalContext.bind(GlobalContext.CUSTOM_LIST_POP_UP, null)
        GlobalContext.bind(GlobalContext.CUSTOM_LIST_PHRASE, null)
        exoPlayer?.apply {
            stop()
            release()
        }
    }

    /**
     * Only pauses the video; the player itself is stopped and released in onDestroy.
     */
    override fun onPause() {
        super.onPause()
        exoPlayer?.playWhenReady = false
    }


    override fun onResume() {
        super.onResume()

        // isScreenPaused is set by onStop, so this resume branch runs only after the screen was
        // actually stopped, and picks up the answer phase or the video depending on where the user
        // was.
        if (isScreenPaused) {
            if (isAnswerPhase) {
                resumeAnswerPhase()
            } else {
                refreshPlayback()
            }
        }

        isScreenPaused = false
        updateButtonVisibility()
        if (screenHelper != null) {
            if (screenHelper != null) {
                screenHelper?.onActivityResume()
            }
        }
    }

    override fun onShowDotProgress() {
        if (hasSpokenAnswer) {
            micIcon?.visibility = View.VISIBLE
        }

        // The checking message appears only while the video is not playing and no result icon is
        // visible.
        if ((exoPlayer == null || !exoPlayer!!.isPlaying) && (resultIcon == null || resultIcon!!.visibility != View.VISIBLE)) {
            showMessage(ElsaMessageType.RECORDER_CHECKING)
            micIcon?.visibility = View.VISIBLE
        }
    }

    override fun onStartShowingDotProgress() {
    }

    override fun onStop() {
        super.onStop()

        // The flag keeps onActivityStop from being called again until onResume clears it.
        if (!isScreenPaused) {
            isScreenPaused = true
            screenHelper?.onActivityStop()
        }
    }

    override fun onStopDotProgress() {
        val container = findViewById<View>(R.id.message_container)
        // The try prompt is shown only when no message is already on screen.
        if (container.visibility == View.GONE) {
            showMessage(ElsaMessageType.USER_TRY)
        }
    }


    override fun onStreamFailed(isSocketConnectionError: Boolean) {
        // A stream failure is ignored while a spoken answer exists and the video is still playing.
        if (hasSpokenAnswer) {
            if (exoPlayer != null && exoPlayer!!.isPlaying) {
                return
            }
        }

        NetworkUtils.isNetworkAvailable()
    }

}
