/*
 * Runs one pronunciation exercise screen. It shows a sentence, plays its reference audio, records
 * the learner, scores the take and shows feedback in a chat box, then steps through the lesson's
 * questions. Each question starts in advanceToNextQuestion, which clears per-question state and
 * calls startQuestion. The mic button records through GameScreenHelper, and onStreamFinished
 * builds a GameScoreCalculator that refreshFeedbackView, showElsaMessage and refreshQuestionViews
 * then read. The feedbackMode flag switches between a regular view with phoneme hints and an
 * advanced view with a percentage ring. Playback callbacks generally end in
 * updateButtonVisibility, which recomputes what is visible and enabled from isRecording,
 * player.isPlaying, attemptCount and the current score.
 */
package us.brinonex.elsa.screens.game.curriculum

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.airbnb.lottie.LottieAnimationView
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.tabs.TabLayout

import java.io.File

import kotlin.math.roundToInt

import org.jetbrains.annotations.Nullable

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.content.server.model.GenericContent
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker
import us.brinonex.elsa.config.AppDirectoryPath
import us.brinonex.elsa.firestore.model.CustomList
import us.brinonex.elsa.fonts.FontUtils
import us.brinonex.elsa.game.Game
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.prefs.helper.WordListDataPrefsHandler
import us.brinonex.elsa.score.GameScoreCalculator
import us.brinonex.elsa.score.ScoreFormatter
import us.brinonex.elsa.score.ScoreType
import us.brinonex.elsa.screens.dialogs.CustomListDialog
import us.brinonex.elsa.screens.game.SNRNoticeHandler
import us.brinonex.elsa.screens.game.ask.elsa.UserSearchWordYouglishScreen
import us.brinonex.elsa.screens.game.base.GameBaseActivity
import us.brinonex.elsa.screens.game.base.GameInterface
import us.brinonex.elsa.screens.game.curriculum.adapter.VideoViewPagerAdapter
import us.brinonex.elsa.screens.game.curriculum.fragment.YoutubeVideoFragment
import us.brinonex.elsa.screens.game.curriculum.helper.LinkageGenerator
import us.brinonex.elsa.screens.game.helper.FileDLHelper
import us.brinonex.elsa.screens.game.helper.GameScreenHelper
import us.brinonex.elsa.screens.game.helper.PlaybackSpeedHelper
import us.brinonex.elsa.screens.game.helper.PronunciationGameExerciseHelper
import us.brinonex.elsa.screens.game.helper.UIHelper
import us.brinonex.elsa.screens.handpointer.HandPointerHelper
import us.brinonex.elsa.screens.helper.SoundPlayCallback
import us.brinonex.elsa.screens.helper.SuccessFailureCallback
import us.brinonex.elsa.screens.widget.AnimatedImageView
import us.brinonex.elsa.screens.widget.CircularProgressBarRoundedCorners
import us.brinonex.elsa.screens.widget.FeedbackModeToggleButton
import us.brinonex.elsa.screens.widget.FirasansToggleButton
import us.brinonex.elsa.screens.widget.ProgressBarAnimation
import us.brinonex.elsa.screens.widget.TextViewWithImages
import us.brinonex.elsa.sound.MusicHolder
import us.brinonex.elsa.sound.PlaybackSpeed
import us.brinonex.elsa.sound.SoundPlayer
import us.brinonex.elsa.user.Language
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.DotProgressBar
import us.brinonex.elsa.utils.FileUtils
import us.brinonex.elsa.utils.NetworkUtils
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.ViewUtils

/**
 * Activity that hosts the exercise and answers GameInterface and
 * YoutubeVideoFragment.CallBackListener calls. The lint suppression covers the touch listeners set
 * on the exercise text and the video pager, which do not call performClick.
 */
@SuppressLint("ClickableViewAccessibility")
class CurriculumGameScreenV4 : GameBaseActivity(), GameInterface, YoutubeVideoFragment.CallBackListener {

    ///////////////////////////////////////////////////////////////////////////
    // Private properties
    ///////////////////////////////////////////////////////////////////////////
    private var uiHelper: UIHelper? = null
    /**
     * Set in onCreate only when isFromWordList is true. When it is non-null, results are saved
     * through it instead of the word bank, the mode toggle is hidden with feedbackMode forced to
     * false, and onMenuClicked closes the screen without asking.
     */
    private var wordListPrefsHandler: WordListDataPrefsHandler? = null

    private var recordButton: AnimatedImageView? = null
    private var speakerButton: ImageView? = null
    private var favIcon: ImageView? = null
    private var micIcon: ImageView? = null
    private var earIcon: ImageView? = null
    private var translationIcon: ImageView? = null
    private var exerciseText: TextView? = null

    private var slowPlaybackIcon: ImageView? = null
    private var slowPlaybackLayout: FrameLayout? = null
    /**
     * Ring inside circularProgressLayout that shows the rounded native-speaker percentage in
     * advanced mode. updateProgressRing restyles it for each result.
     */
    private var circularProgressBar: CircularProgressBarRoundedCorners? = null
    private var circularProgressLayout: RelativeLayout? = null
    private var nativeSpeakerPercentageText: TextView? = null
    private var rlChatBox: RelativeLayout? = null
    private var chatBoxDownArrow: ImageView? = null
    private var videoIcon: ImageView? = null
    private var videoIconLayout: FrameLayout? = null
    private var videoPagerLayout: LinearLayout? = null
    private var videoAdapter: VideoViewPagerAdapter? = null
    /**
     * Kept so showVideoPager can remove the listener it added the last time before it adds a new
     * one. Without this, each opening of the pager would stack another listener on the same
     * ViewPager.
     */
    private var videoPageChangeListener: ViewPager.OnPageChangeListener? = null
    /**
     * Recomputed for each question in advanceToNextQuestion from the two video paths.
     * updateVideoIconVisibility also needs an ALMOST_CORRECT or INCORRECT score before the video
     * icon shows.
     */
    private var videoAvailable = false

    private var playHintIcon: ImageView? = null
    @Nullable private var chatTitle: TextView? = null
    @Nullable private var chatMessage: TextViewWithImages? = null
    private var elsaAvatarIcon: ImageView? = null
    private var elsaChatBox: ConstraintLayout? = null
    /**
     * Hidden twin of the chat box. It is handed to ElsaChatBoxLineCalculator so the message can be
     * measured for its line count before the visible box shows it.
     */
    private var elsaChatBoxDummy: ConstraintLayout? = null

    private var emojiAnimationView: LottieAnimationView? = null
    private var fireworkAnimationView: LottieAnimationView? = null
    private var exerciseHelper: PronunciationGameExerciseHelper? = null

    /**
     * Pulsing hint over the mic. It starts after 5 s of idle, at the end of the spoken your-turn
     * prompt, or on an INCORRECT result that does not yet allow moving on. hide/show only toggle
     * its visibility while it keeps running; cancel stops it.
     */
    private var micFocusAnimation: LottieAnimationView? = null
    private var speakerFocusAnimation: LottieAnimationView? = null

    /**
     * Scored tries on the current question, reset to 0 in advanceToNextQuestion. Each finished
     * stream adds one, and each timeout from the second on adds one. Two or more lets the learner
     * move on whatever the score, and one or more shows the ear button for replaying their own
     * recording.
     */
    private var attemptCount = 0
    /**
     * Failed results shown in regular mode, passed to getFeedbackInfo as the attempt number. It
     * grows only on a new, animated result or on the first display, so redrawing the same result
     * does not advance it.
     */
    private var wrongAttemptCount = 0
    /**
     * Timeouts on the current question. The first costs nothing; each later one counts as an
     * attempt (see onTimeOut).
     */
    private var timeoutCount = 0
    /**
     * true means the regular view, tracked as "Regular Tab"; false means the advanced view with
     * the percentage ring, tracked as "Advanced Tab". It decides which score type of
     * scoreCalculator the views read.
     */
    private var feedbackMode = false

    /**
     * Whether the learner wants the mother-tongue translation shown. translationIcon toggles it,
     * and it is kept across questions.
     */
    private var translationVisible = true
    /**
     * Last text chosen by updateTranscription: the recognized IPA of the last result when there is
     * one, otherwise the content's own transcription.
     */
    private var transcription: String? = null

    /**
     * Built fresh in onStreamFinished from the latest result, and cleared on a new recording or
     * question. While it is null, refreshFeedbackView resets the sentence view and the
     * regular-mode HINT message falls back to the your-turn text.
     */
    @Nullable private var scoreCalculator: GameScoreCalculator? = null
    private var recorderResult: SpeechRecorderResult? = null
    /**
     * Message type chosen for the last result, HINT or NOT_SURE. The stop button, the end of
     * reference playback and the mode toggle redisplay it, but only while scoreCalculator is
     * non-null.
     */
    private var elsaMessageType: ElsaMessageType? = null
    private var slowPlaybackEnabled = false
    private var flagIcon: ImageView? = null
    private var languageSentenceText: TextView? = null
    /**
     * These four strings are cleared and refilled from translationData by loadTranslationData each
     * time refreshQuestionViews runs. An empty string hides the matching section.
     */
    private var translationMotherTongue: String = ""
    private var translationLangCode: String = ""
    private var definition: String = ""
    private var contentExample: String = ""

    private var definitionText: TextView? = null
    private var definitionDescriptionText: TextView? = null
    private var exampleSentenceText: TextView? = null
    private var exampleDescriptionText: TextView? = null
    /**
     * Chat message size in pixels, read from a dimension in bindViews. It is applied to the
     * message and also passed to the line calculator, so the measured text and the shown text use
     * the same size.
     */
    private var chatTextSize = 0.0F
    /**
     * Set in onStop and cleared in onResume. While it is true, updateButtonVisibility returns at
     * once, so audio callbacks that finish in the background leave the views alone. It also makes
     * onStop call gameScreenHelper.onActivityStop only once per stop.
     */
    private var screenStopped = false

    /**
     * Handler and runnable for the 5 s idle timer. startIdleTimer replaces both, and
     * cancelMicFocusAnimation removes the pending runnable.
     */
    private var idleHandler: Handler? = null
    private var idleRunnable: Runnable? = null

    @Nullable private var gameScreenHelper: GameScreenHelper? = null
    @Nullable private var addedToStudySetLayout: LinearLayout? = null
    @Nullable private var addedToStudySetText: TextView? = null
    /**
     * True while a hint audio plays. It lets the stop button end the hint without redrawing the
     * chat message, and it is reset when a new question starts.
     */
    private var hintPlaying = false

    @Nullable
    private var handPointerHelper: HandPointerHelper? = null

    /**
     * Blocks the next button for 800 ms after a press, so a double tap cannot skip two questions.
     */
    private var nextClickLocked = false

    private var nextButton: ImageView? = null

    @Nullable private var expandLayout: LinearLayout? = null
    @Nullable private var expandSearchIcon: ImageView? = null
    @Nullable private var expandText: TextView? = null
    @Nullable private var expandableLayout: LinearLayout? = null

    @Nullable private var translationLayout: LinearLayout? = null
    @Nullable private var watchMoreLayout: LinearLayout? = null
    @Nullable private var watchMoreIcon: ImageView? = null
    @Nullable private var watchMoreText: TextView? = null
    @Nullable private var stopAudioView: View? = null
    @Nullable private var transcriptionText: TextView? = null

    /**
     * Whether the extra information section is open. It is kept across questions and reapplied by
     * refreshQuestionViews when the question has a definition or an example.
     */
    private var extraInfoExpanded = false

    /**
     * Bar whose max is the number of exercises outside word bank mode. progressAnimation moves it
     * forward one step per question, 400 ms per step.
     */
    @Nullable private var gameProgressBar: RoundCornerProgressBar? = null
    @Nullable private var progressAnimation: ProgressBarAnimation? = null

    ///////////////////////////////////////////////////////////////////////////
    // Stream Callback Methods
    ///////////////////////////////////////////////////////////////////////////
    override fun onStreamFinished(result: SpeechRecorderResult?) {
        // Handles a finished stream. It counts the attempt first, so later button refreshes see
        // the new count. Then it scores the take, picks the message, stores the entry and redraws.
        // Finally it plays score music, saves the result to the word list or word bank, and hands
        // everything to the summary tracker.
        attemptCount++
        this.recorderResult = result

        // The content's sentence, stress markers, phonemes and linkages are the reference the
        // calculator scores against.
        val genericContent = GenericContent(content!!.sentence, content!!.stressMarkers, content!!.phonemes, content.linkageList)

        // Calculate score with latest result
        this.scoreCalculator = GameScoreCalculator(genericContent, this.currentGame.gameType, this.recorderResult,
                if (this.gameType.isPronunciationExercise) summaryTracker else null)

        // Regular mode reads scoreType and advanced mode reads advancedScoreType. This choice
        // feeds the SNR check and the score music.
        val scoreType = if (feedbackMode) scoreCalculator?.scoreType else scoreCalculator?.advancedScoreType
        elsaMessageType = ElsaMessageType.HINT

        // HINT is the default message. NOT_SURE replaces it when the calculator asks for an error
        // notice, or when SNRNoticeHandler accepts the signal-to-noise ratio (0.0 if the result is
        // null) for this score type. Only the second case sets animateSNRNotice for the tracker.
        var animateSNRNotice = false
        if (scoreCalculator != null && scoreCalculator!!.isShowErrorNotice) {
            this.elsaMessageType = ElsaMessageType.NOT_SURE
        } else if (SNRNoticeHandler.canShowSNRNotice(result?.snr ?: 0.0, scoreType)) {
            this.elsaMessageType = ElsaMessageType.NOT_SURE
            animateSNRNotice = true
        }

        // Update data for item that is played
        updateResultEntry(
                if (gameScreenHelper != null) gameScreenHelper!!.getStreamId(content!!.sentence) else null,
                currentQuestionIndex, content!!.sentence, this.scoreCalculator)

        // Update regular/advanced contents.
        refreshFeedbackView()

        // Show message in the Elsa chat box.
        showElsaMessage(this.elsaMessageType, true)

        // Play score music.
        playScoreMusic(scoreType)

        // The stream id comes from gameScreenHelper's init info for this sentence. An empty id and
        // a score of 0 are used when a value is missing.
        val sentence = content!!.sentence
        val streamInitInfo = gameScreenHelper?.getStreamInitInfo(sentence)
        // Word list sessions save through wordListPrefsHandler with the curriculum index. Other
        // sessions save to the word bank with the question index, and fall back to the INCORRECT
        // score type when no type is available.
        if (wordListPrefsHandler != null) {
            wordListPrefsHandler!!.onStreamFinish(streamInitInfo?.streamId ?: "", curriculumIndex, content!!.sentence,
                    scoreCalculator?.fullPhonemesWithResult ?: emptyList(), scoreCalculator?.overallScorePercentageUser ?: 0.0f)
        } else {
            saveLearnedWordToWordBank(streamInitInfo?.streamId, currentQuestionIndex, content!!.sentence,
                    scoreCalculator?.streamScoreTypeUser?.scoreType ?: ScoreType.INCORRECT.scoreType,
                    scoreCalculator?.resultStressMarkers, scoreCalculator?.fullPhonemesWithResult,
                    scoreCalculator?.overallScorePercentageUser ?: 0.0f)
        }

        // Besides the result, the tracker gets the average upload speed (0 without a helper) and
        // whether the SNR notice was animated.
        summaryTracker.onStreamFinished(streamInitInfo, sentence, scoreCalculator, result,
                gameScreenHelper?.averageUploadSpeed ?: 0, animateSNRNotice)
    }

    /**
     * Also removes the pending idle timer, so the mic hint cannot restart 5 s after it was
     * cancelled.
     */
    private fun cancelMicFocusAnimation() {
        idleHandler?.removeCallbacks(idleRunnable)
        if (micFocusAnimation?.isAnimating == true) {
            micFocusAnimation?.cancelAnimation()
            micFocusAnimation?.visibility = View.INVISIBLE
        }
    }

    /**
     * Hides the speaker hint only if it is running. updateButtonVisibility calls this every time,
     * so the hint disappears on any button redraw.
     */
    private fun cancelSpeakerFocusAnimation() {
        if (speakerFocusAnimation?.isAnimating == true) {
            speakerFocusAnimation?.cancelAnimation()
            speakerFocusAnimation?.visibility = View.INVISIBLE
        }
    }

    override fun onStreamFailed(isSocketConnectionError: Boolean) {

    }

    /**
     * Always returns false to the caller. The first timeout only shows the your-turn message; from
     * the second on, each timeout also counts as an attempt. For example, two timeouts on a fresh
     * question give attemptCount 1, and a third gives 2, which shows the next button.
     */
    override fun onTimeOut(showFakeResponse: Boolean): Boolean {
        timeoutCount++

        if (timeoutCount >= 2) {
            // Once user timeout more than 1 times, then mark as wrong attempt.
            attemptCount++
        }

        showElsaMessage(ElsaMessageType.USER_TRY)
        updateButtonVisibility()
        return false
    }

    ///////////////////////////////////////////////////////////////////////////
    // Support methods
    ///////////////////////////////////////////////////////////////////////////
    private fun updateProgressRing(score: Int, color: Int) {
        // Gradients are turned off so the flat color of the score type is used. The stroke is 4
        // dp, converted by ViewUtils for the current density.
        circularProgressBar?.useGradientColors(false)

        // Rounded corner if needed.
        circularProgressBar?.useRoundedCorners(true)

        // This color is used when gradient color is not in use.
        circularProgressBar?.setProgressColor(color)

        // We need to adjust width on different screen density.
        circularProgressBar?.setProgressWidth(ViewUtils.convertDpToPixel(4f, this))

        circularProgressBar?.setBackgroundColor(ContextCompat.getColor(this, R.color.sound_game_v3_native_speaker_progress_bg_color))

        // Set progress.
        circularProgressBar?.setProgress(score)
    }

    /**
     * Plays a bundled voice clip as an ELSA_SOUND. Stopping any current audio first keeps only one
     * sound playing. Both start and finish redraw the buttons before the optional callback runs.
     */
    private fun playElsaSound(resId: Int, callback: SoundPlayCallback?) {
        // Stop current audio if needed. (just to make sure we don't have more than one audio playing)
        if (player.isPlaying) {
            player.onStop()
        }

        // Now play Elsa sound.
        player.playSound(resId, SoundPlayer.SoundType.ELSA_SOUND, object : SoundPlayer.SoundPlayerCallback {
            override fun onFinished() {
                updateButtonVisibility()
                callback?.onFinished()
            }

            override fun onUpdate() {

            }

            override fun onStart() {
                updateButtonVisibility()
                callback?.onStart()
            }
        })
    }

    /**
     * Opens the per-word feedback dialog for the character under the finger. It is ignored while
     * recording or playing audio, and only ACTION_DOWN acts. The offset stays 0 if the text view
     * is missing. The listener in setupViews returns false, so the touch still reaches the view.
     */
    private fun handleTextTouch(event: MotionEvent) {
        // Disable word touch while recording or playing.
        if (isRecording || player.isPlaying) {
            return
        }

        // Handle touch event here.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                trackExerciseScreenAction("Advanced Feedback")
                var offset = 0
                if (exerciseText != null) {
                    offset = exerciseText!!.getOffsetForPosition(event.x, event.y)
                }
                gameScreenHelper?.showWordFeedbackDialog(offset, recorderResult, scoreCalculator, content!!.sentence,
                        audioPath, AppDirectoryPath.USER_PRACTICE_ORIGINAL_SPEECH_PATH)
            }

        }
    }

    /**
     * When the file is missing, callback.onFinished runs at once and onStart never runs, so the
     * callers' finish steps, such as the message and the idle timer, still happen.
     */
    private fun playFileWithCallback(file: File, callback: SoundPlayCallback?) {
        // Stop current audio if needed. (just to make sure we don't have more than one audio playing)
        if (player.isPlaying) {
            player.onStop()
        }

        if (file.exists()) {
            // Now play audio file.
            player.playSound(file, object : SoundPlayer.SoundPlayerCallback {
                override fun onFinished() {
                    updateButtonVisibility()
                    callback?.onFinished()
                }

                override fun onUpdate() {

                }

                override fun onStart() {
                    updateButtonVisibility()
                    callback?.onStart()
                }
            })
        } else {
            callback?.onFinished()
        }
    }

    /**
     * Shown only for a CORRECT result; cancelEmojiAnimations hides it again.
     */
    private fun playFireworkAnimation() {
        fireworkAnimationView?.visibility = View.VISIBLE
        fireworkAnimationView?.playAnimation()
    }

    /**
     * Builds a new adapter each time the video icon is tapped, from both video paths plus the
     * lesson and module ids, and links the dot tabs to the pager.
     */
    private fun showVideoPager() {
        // Show video pager.
        videoPagerLayout?.visibility = View.VISIBLE

        // Setup pager.
        val viewPager: ViewPager = findViewById(R.id.video_viewpager)
        videoAdapter = VideoViewPagerAdapter(this, supportFragmentManager,
                content, youtubeVideoPathI18n, youtubeVideoPath, lessonId, moduleId, false)
        viewPager.adapter = videoAdapter

        // Setup dot indicator.
        val tabLayout: TabLayout = findViewById(R.id.tab_layout)
        tabLayout.setupWithViewPager(viewPager, true)

        // Removes the listener from the previous opening before adding a fresh one; `also` stores
        // the new one.
        videoPageChangeListener?.let { viewPager.removeOnPageChangeListener(it) }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // On each page change, the adapter sets up the player and the text for that page.
            override fun onPageSelected(position: Int) {
                videoAdapter?.initYouTubePlayer(position)
                videoAdapter?.getTextAttr(position)
            }
        }.also { videoPageChangeListener = it })
    }

    /**
     * Pauses both video fragments if the adapter created them. Called before a recording starts
     * and when leaving through the menu.
     */
    private fun pauseVideos() {
        videoAdapter?.youtubeVideoFragment?.pauseVideo()
        videoAdapter?.youtubeVideoI18nFragment?.pauseVideo()
    }

    /**
     * Plays the reference audio at the given speed. Without a local reference file, it downloads
     * only when flagLazyLoadingSpeakerVisibility is set and plays on success; a failed download is
     * ignored. With a local file, it plays unless a recording runs. Only normal speed counts as a
     * speaker tap for the hand pointer and the native-speaker tracker.
     */
    private fun playAtSpeed(speed: PlaybackSpeed) {
        if (speed == PlaybackSpeed.NORMAL) {
            trackExerciseScreenAction("Playback")
        } else if (speed == PlaybackSpeed.SLOW) {
            trackExerciseScreenAction("Slow Mode")
        }

        // If reference file is not available, then download it first. Otherwise, play it locally.
        if (!isReferenceFileAvailable) {
            // Download audio file and play at expected speed.
            if (flagLazyLoadingSpeakerVisibility) {
                downloadFileWithProgress(audioLink, getAudioPath(false), FileDLHelper.FileType.AUDIO_REFERENCE, "",
                        object : SuccessFailureCallback {
                            override fun onSuccess() {
                                summaryTracker?.trackSpeedMode(speed.speed)
                                playLocalAudio(speed)
                            }

                            override fun onFailure() {

                            }
                        }, true)
            }
        } else if (!isRecording) {
            if (speed == PlaybackSpeed.NORMAL) {
                handPointerHelper?.onPointerAdvancedCurriculumSpeakerTapped()
                // Track native speaker play button press
                summaryTracker.onNativeSpeakerPlayButtonPress()
            }

            // Play the audio file from local storage.
            if (File(audioPath).exists()) {
                summaryTracker?.trackSpeedMode(speed.speed)
                playLocalAudio(speed)
            }
        }
    }

    /**
     * Draws the advanced view from the content, the calculator and the whole result; the last two
     * may be null before the first take.
     */
    private fun updateAdvancedContents() {
        exerciseHelper?.updateContentsViewInAdvancedMode(content, scoreCalculator, recorderResult)
    }

    private fun updateRegularContents(phonemes: List<Phoneme>?, animate: Boolean) {
        // Prefers the linkages computed for the result, and falls back to the content's own list
        // when the calculator has none or an empty list.
        val linkages = if (scoreCalculator?.regularLinkages != null && scoreCalculator!!.regularLinkages.isNotEmpty()) {
            this.scoreCalculator!!.regularLinkages
        } else {
            content?.linkageList
        }

        exerciseHelper?.updateContentsViewInRegularMode(content, phonemes, linkages, animate)
    }

    private fun playScoreMusic(scoreType: ScoreType?) {
        // Picks a random clip for the score type. The clip's end, not the stream's, triggers
        // updateScoreView and the button refresh, so the next button appears after the music.
        player.playSound(MusicHolder.getRandomScoreMusic(scoreType), SoundPlayer.SoundType.SYSTEM_SOUND,
                object : SoundPlayer.SoundPlayerCallback {
                    override fun onFinished() {
                        this@CurriculumGameScreenV4.updateScoreView()
                        updateButtonVisibility()
                    }

                    override fun onUpdate() {
                    }

                    override fun onStart() {
                    }
                })
    }

    /**
     * Restarts the current question with sound and animation. Used on resume and after the learner
     * declines to quit.
     */
    private fun replayQuestion() {
        startQuestion(true)
    }

    private fun showElsaMessage(elsaMessageType: ElsaMessageType?) {
        showElsaMessage(elsaMessageType, false)
    }

    private fun updateResultScore(animate: Boolean) {
        // Advanced-mode result: the percentage is shown in bold in the message, and the ring and
        // title are colored by advancedScoreType. In regular mode only the ring is hidden.
        if (!feedbackMode) {
            // Show overall score percentage text
            val score = ScoreFormatter.getRoundedPercentage(recorderResult?.nativenessScorePercentageUser)
            // The bold span runs from the digits before the first % through the % itself. For
            // example, if the formatted text holds "87%" with % at index 12 and the rounded score
            // is 87, the span is [10, 13). This needs the text to contain % and the shown digits
            // to have as many characters as the rounded score.
            val text = getString(R.string.you_sound, ScoreFormatter.formatPercentage(
                    recorderResult?.nativenessScorePercentageUser ?: 0f, true, false))
            val startIndex = text.indexOf("%") - score.toString().length
            val endIndex = text.indexOf("%") + 1
            val scoreText = SpannableString(text)
            scoreText.setSpan(StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            chatMessage?.text = scoreText

            // Title, percentage and ring share one color per score type. Emoji and fireworks play
            // only when animate is true, that is, on a fresh result rather than a redraw.
            val scoreType = scoreCalculator?.advancedScoreType
            val percentageSymbolView = findViewById<TextView>(R.id.percentage_symbol_view)

            nativeSpeakerPercentageText?.text = score.toString()

            scoreType?.let {
                when (scoreType) {
                    ScoreType.CORRECT -> {
                        // Show score text.
                        chatTitle?.text = (getString(R.string.sound_game_v3_excellent))
                        val color = ContextCompat.getColor(this, R.color.sound_game_v3_correct_color)
                        chatTitle?.setTextColor(color)
                        nativeSpeakerPercentageText?.setTextColor(color)
                        percentageSymbolView.setTextColor(color)
                        updateProgressRing(score, color)

                        if (animate) {
                            // Play animation.
                            playEmojiAnimation(R.raw.love_emoji_anim)
                            playFireworkAnimation()
                        }
                    }

                    ScoreType.ALMOST_CORRECT -> {
                        // Show score text.
                        chatTitle?.text = (getString(R.string.almost_not_quite))
                        val color = ContextCompat.getColor(this, R.color.sound_game_v3_almost_correct_color)
                        chatTitle?.setTextColor(color)
                        nativeSpeakerPercentageText?.setTextColor(color)
                        percentageSymbolView.setTextColor(color)
                        updateProgressRing(score, color)

                        if (animate) {
                            // Play animation.
                            playEmojiAnimation(R.raw.kiss_emoji_anim)
                        }
                    }

                    ScoreType.INCORRECT -> {
                        // Show score text.
                        chatTitle?.text = (getString(R.string.sound_game_v3_try_again))
                        val color = ContextCompat.getColor(this, R.color.sound_game_v3_incorrect_color)
                        chatTitle?.setTextColor(color)
                        nativeSpeakerPercentageText?.setTextColor(color)
                        percentageSymbolView.setTextColor(color)
                        updateProgressRing(score, color)

                        if (animate) {
                            // Play animation.
                            playEmojiAnimation(R.raw.sad_emoji_anim)
                        }
                    }

                    else -> {
                    }
                }

                // Show title text.
                chatTitle?.visibility = View.VISIBLE
            }

            // Show circular progress
            circularProgressLayout?.visibility = View.VISIBLE

        } else {
            circularProgressLayout?.visibility = View.GONE
        }
    }

    /**
     * First resets the chat box: margins cleared, title and message hidden, colors back to the
     * default chat color, hint icon and ring hidden. The branch for the type then sets the texts.
     * The message itself becomes visible only after its lines are measured at the end.
     */
    private fun showElsaMessage(elsaMessageType: ElsaMessageType?, animate: Boolean) {

        ViewUtils.setMargins(chatMessage, 0, 0, 0, 0)
        elsaChatBox?.visibility = View.VISIBLE
        playHintIcon?.visibility = View.GONE
        chatMessage?.visibility = View.GONE
        chatMessage?.setTextColor(ContextCompat.getColor(this, R.color.sound_game_v3_chat_color))

        chatTitle?.visibility = View.GONE
        chatTitle?.setTextColor(ContextCompat.getColor(this, R.color.sound_game_v3_chat_color))
        circularProgressLayout?.visibility = View.GONE

        elsaMessageType?.let {
            when (elsaMessageType) {
                ElsaMessageType.INTRO -> {
                    chatTitle?.text = getString(R.string.sound_game_v3_welcome)
                    chatMessage?.text = getString(R.string.sound_game_v3_press)
                    chatTitle?.visibility = View.VISIBLE


                }

                ElsaMessageType.USER_TRY -> {
                    showYourTurnText()

                }

                // QUESTION wraps the sentence in double quotes, for example Hello becomes "Hello".
                ElsaMessageType.QUESTION -> {
                    // Show question text.
                    val text = "\"" + content!!.sentence + "\""
                    chatMessage?.text = text

                }

                ElsaMessageType.NOT_SURE -> {
                    // Show "Not Sure" text.
                    val res = resources
                    // The wording depends on flagWarnNoSpeech and the result, checked in order.
                    // Flag set and a result whose sentence was not decoded gives the not-decoded
                    // text. Flag set and either no result or a result with speech gives too noisy.
                    // Flag set otherwise (decoded, no speech) gives did not hear. Flag clear gives
                    // too noisy.
                    val errorMsg = if (flagWarnNoSpeech && recorderResult != null && !recorderResult!!.isSentenceDecoded) {
                        R.string.sentence_not_decoded_error
                    } else if (flagWarnNoSpeech && (recorderResult == null || recorderResult!!.isHasSpeech)) {
                        R.string.background_too_noisy
                    } else if (flagWarnNoSpeech) {
                        R.string.elsa_didnt_hear
                    } else {
                        R.string.background_too_noisy
                    }

                    val displayMsg = res.getString(errorMsg)
                    chatMessage?.text = displayMsg
                }

                ElsaMessageType.HINT -> {
                    // Regular mode rates by scoreType and advanced mode by streamScoreTypeUser.
                    // With no calculator the type is null, which shows the your-turn text in
                    // regular mode.
                    val scoreType = if (this.scoreCalculator != null) {
                        if (feedbackMode) this.scoreCalculator!!.scoreType else this.scoreCalculator!!.streamScoreTypeUser
                    } else null

                    if (feedbackMode) {
                        if (scoreType != null) {
                            // Regular mode.
                            when (scoreType) {
                                ScoreType.CORRECT -> {
                                    // Correct text.
                                    val text = getString(R.string.sound_game_v3_excellent)
                                    chatTitle?.text = text
                                    chatTitle?.visibility = View.VISIBLE
                                    chatTitle?.setTextColor(ContextCompat.getColor(this,
                                            R.color.sound_game_v3_correct_color))
                                    chatMessage?.text = getString(R.string.you_sound_native_speaker)

                                    if (animate) {
                                        // Play animation.
                                        playEmojiAnimation(R.raw.love_emoji_anim)
                                        playFireworkAnimation()
                                    }
                                }

                                ScoreType.ALMOST_CORRECT, ScoreType.INCORRECT -> {
                                    // For example: a first INCORRECT result with animate true
                                    // gives 1. Toggling modes redraws with animate false and keeps
                                    // 1. A second failed take gives 2, so getFeedbackInfo receives
                                    // a higher attempt number.
                                    if (animate || wrongAttemptCount == 0) wrongAttemptCount++
                                    var attempt = wrongAttemptCount
                                    if (feedbackMode) {
                                        // getFeedbackInfo supplies the hint for this attempt. Its
                                        // text is tracked and shown only when it is non-empty;
                                        // otherwise the message keeps the text it already had.
                                        feedbackInfo = getFeedbackInfo(attempt, scoreCalculator, playHintIcon, chatMessage)
                                        val feedback = feedbackInfo?.feedback
                                        val audioPath = feedbackInfo?.feedbackAudioFilePath
                                        if (feedback != null && feedback.isNotEmpty()) {
                                            if (summaryTracker != null && feedbackInfo != null &&
                                                    !StringUtils.isNullOrEmpty(feedbackInfo!!.feedback)) {
                                                summaryTracker!!.onHintShown(feedbackInfo)
                                            }

                                            // Display hint message.
                                            chatMessage?.text = (feedback)
                                        }

                                        // Try again text or "Almost! try again".
                                        val text = if (scoreType == ScoreType.ALMOST_CORRECT)
                                            getString(R.string.almost_not_quite)
                                            else getString(R.string.sound_game_v3_try_again)
                                        chatTitle?.text = text

                                        val color = if (scoreType == ScoreType.ALMOST_CORRECT)
                                            ContextCompat.getColor(this, R.color.sound_game_v3_almost_correct_color)
                                            else ContextCompat.getColor(this, R.color.sound_game_v3_incorrect_color)
                                        chatTitle?.setTextColor(color)
                                        chatTitle?.visibility = View.VISIBLE

                                        // Show play audio button if audio file exists.
                                        var showAudio = false
                                        // When there is no audio file, the hint play button is
                                        // INVISIBLE rather than GONE, so it keeps its space in the
                                        // layout.
                                        if (!audioPath.isNullOrEmpty() && FileUtils.isFileExists(audioPath)) {
                                            showAudio = true

                                        }

                                        playHintIcon?.visibility = if (showAudio) View.VISIBLE else View.INVISIBLE

                                        if (animate) {
                                            playEmojiAnimation(if (scoreType == ScoreType.ALMOST_CORRECT) R.raw
                                                    .kiss_emoji_anim else R.raw.sad_emoji_anim)
                                        }
                                    }
                                }

                                else -> {
                                    // Show "Not Sure" text.
                                    val res = resources
                                    // Same not-sure wording rules as the NOT_SURE branch, used for
                                    // regular-mode score types other than the three handled above.
                                    val errorMsg = if (flagWarnNoSpeech && recorderResult != null &&
                                            !recorderResult!!.isSentenceDecoded) {
                                        R.string.sentence_not_decoded_error
                                    } else if (flagWarnNoSpeech && (recorderResult == null || recorderResult!!.isHasSpeech)) {
                                        R.string.background_too_noisy
                                    } else if (flagWarnNoSpeech) {
                                        R.string.elsa_didnt_hear
                                    } else {
                                        R.string.background_too_noisy
                                    }

                                    val displayMsg = res.getString(errorMsg)
                                    chatMessage?.text = (displayMsg)
                                }
                            }
                        } else {
                            showYourTurnText()
                        }

                    } else {
                        // Advanced mode.
                        updateResultScore(animate)
                    }
                }

                // Recording hides the message container and asks uiHelper to show only the
                // listening dots text.
                ElsaMessageType.RECORDING -> {
                    // Hide chat box.
                    this@CurriculumGameScreenV4.findViewById<View>(R.id.message_container).visibility =
                            View.GONE

                    // Show dot animation only.
                    val dotProgressTextView = findViewById<TextView>(R.id.dot_progress_text)
                    dotProgressTextView.text = getString(R.string.i_am_listening)
                    uiHelper?.showDotProgressTextOnly()
                }

                ElsaMessageType.RECORDER_CHECKING -> {
                    // Show dot animation only.
                    val dotProgressTextView = findViewById<TextView>(R.id.dot_progress_text)
                    // Sets the dots text to the checking wording and hides the message container.
                    // Unlike RECORDING, this branch does not call uiHelper.
                    dotProgressTextView.text = getString(R.string.lets_see)
                    this@CurriculumGameScreenV4.findViewById<View>(R.id.message_container).visibility =
                            View.GONE
                }

                else -> {
                    showYourTurnText()
                }
            }
        } ?: run {
            // A null type shows the your-turn text.
            showYourTurnText()
        }

        // With no title and no message text, the box becomes INVISIBLE, keeping its layout space,
        // and measuring is skipped.
        if (TextUtils.isEmpty(chatTitle?.text) && TextUtils.isEmpty(chatMessage?.text)) {
            elsaChatBox?.visibility = View.INVISIBLE
            return
        }

        // For the two recorder states the message shows at once, in bold and without an arrow. For
        // the other states the container is shown and the text is measured first.
        if (elsaMessageType == ElsaMessageType.RECORDER_CHECKING ||
                elsaMessageType == ElsaMessageType.RECORDING) {
            ViewUtils.setMargins(chatMessage, 0, 0, 0, 0)
            chatBoxDownArrow?.visibility = View.GONE
            chatMessage?.visibility = View.VISIBLE
            chatMessage?.setTypeface(null, Typeface.BOLD)

        } else {
            this@CurriculumGameScreenV4.findViewById<View>(R.id.message_container).visibility =
                    View.VISIBLE
            chatMessage?.setTypeface(null, Typeface.NORMAL)

            // The calculator measures the text using the dummy box and the chat size, then reports
            // lineCount. Over two lines, the message is clipped to two with a down arrow and a 2
            // dp bottom margin for it. The arrow then toggles between two lines and the full
            // count.
            ElsaChatBoxLineCalculator(this, elsaChatBox, elsaChatBoxDummy, chatTextSize,
                    object : ElsaChatBoxLineCalculator.LineCountCallBack {
                        override fun onFinish(lineCount: Int) {
                            if (lineCount > 2) {
                                // Show down arrow.
                                chatMessage?.maxLines = 2
                                chatBoxDownArrow?.visibility = View.VISIBLE
                                var arrowHeight = ViewUtils.convertDpToPixel(2f, this@CurriculumGameScreenV4.getActivity())
                                ViewUtils.setMargins(chatMessage,0,0,0,arrowHeight.roundToInt())
                                chatBoxDownArrow?.setImageResource(R.drawable.chatbox_down_arrow)
                            } else {
                                ViewUtils.setMargins(chatMessage,0,0,0,0)
                                chatBoxDownArrow?.visibility = View.GONE
                            }

                            // Only show chat message text after eliminating the pixel-jumps
                            if (!StringUtils.isNullOrEmpty(chatMessage?.text?.toString())) {
                                chatMessage?.visibility = View.VISIBLE
                            }

                            chatBoxDownArrow?.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(view: View) {
                                    // maxLines of 2 means collapsed; tapping expands to the
                                    // lineCount from this measurement.
                                    if (chatMessage != null && chatMessage!!.maxLines == 2) {
                                        chatMessage?.maxLines = lineCount
                                        chatBoxDownArrow?.setImageResource(R.drawable.chatbox_up_arrow)
                                    } else {
                                        chatMessage?.maxLines = 2
                                        chatBoxDownArrow?.setImageResource(R.drawable.chatbox_down_arrow)
                                    }
                                }
                            })
                        }
                    })
        }
    }

    /**
     * Undoes hideMicFocusAnimation: it makes a still-running animation visible again and never
     * starts one.
     */
    private fun showMicFocusIfAnimating() {
        if (micFocusAnimation?.isAnimating == true) {
            micFocusAnimation?.visibility = View.VISIBLE
        }
    }

    /**
     * Starts the speaker hint only while the speaker button is visible and the hint is not
     * running. A null animation view leaves it off, because null == false is false.
     */
    private fun startSpeakerFocusAnimation() {
        if (speakerButton != null && speakerButton!!.visibility == View.VISIBLE &&
                speakerFocusAnimation?.isAnimating == false) {
            speakerFocusAnimation?.visibility = View.VISIBLE
            speakerFocusAnimation?.playAnimation()
        }
    }

    /**
     * Sets the prompt texts; showElsaMessage decides when the message line becomes visible.
     */
    private fun showYourTurnText() {
        chatTitle?.text = getString(R.string.your_turn)
        chatMessage?.text = getString(R.string.tap_the_mic)
        chatTitle?.visibility = View.VISIBLE
    }

    /**
     * Leaves the screen with a toast when the content or its sentence is missing. Otherwise it
     * resets the sentence view and then takes one of two paths. Until the speaker pointer has been
     * shown, it shows the intro. Otherwise, when animate is set and the question audio exists, it
     * quotes the sentence, plays it, then asks for the learner's turn and starts the idle timer.
     */
    private fun startQuestion(animate: Boolean) {
        if (content == null || StringUtils.isNullOrEmpty(content!!.sentence)) {
            AlertUtils.showToast(resources.getString(R.string.failed_to_load_lesson))
            finish()
            return
        }

        resetPronunciationView()

        // The question audio path is resourcePath followed by the content's audio path.
        val audioFileUrl = resourcePath + content!!.audioPath
        val audioFile = File(audioFileUrl)

        // Users who have not seen the speaker pointer yet get the intro message first.
        if (handPointerHelper?.isPointerAdvancedCurriculumSpeakerShown() == false) {
            showElsaMessage(ElsaMessageType.INTRO)

            // The stop button is disabled while the welcome clip plays. At the end of the clip,
            // the speaker pointer is marked tapped through handPointerHelper and the speaker hint
            // starts.
            if (animate) {
                playElsaSound(R.raw.welcome, object : SoundPlayCallback {
                    override fun onFinished() {
                        handPointerHelper?.onPointerAdvancedCurriculumSpeakerTapped()
                        stopAudioView?.isEnabled = true

                        resetPronunciationView()
                        startSpeakerFocusAnimation()
                    }

                    override fun onStart() {
                        stopAudioView?.isEnabled = false
                    }
                })
            }

        } else {
            // Show question text
            if (audioFile.exists() && animate) {
                showElsaMessage(ElsaMessageType.QUESTION)

                // Show regular/advanced mode contents
                if (feedbackMode) {
                    updateRegularContents(content!!.phonemes, true)
                } else {
                    updateAdvancedContents()
                }

                // Play audio file for current question.
                playFileWithCallback(audioFile, object : SoundPlayCallback {
                    override fun onFinished() {
                        resetPronunciationView()

                        showElsaMessage(ElsaMessageType.USER_TRY)
                        startIdleTimer()
                    }

                    override fun onStart() {

                    }
                })
            }
        }
    }

    private fun refreshQuestionViews() {
        // Decides whether the learner may move on, and refreshes the translation, transcription,
        // definition, example and extra-info sections. The next button shows when nothing is
        // recording or playing and one of these holds: two attempts were made, the result is
        // CORRECT or ALMOST_CORRECT, or a word-list session has one attempt. For example, one
        // INCORRECT take outside a word list keeps next hidden and starts the mic hint.
        val scoreType = if (this.feedbackMode) this.scoreCalculator?.scoreType else this.scoreCalculator?.streamScoreTypeUser
        val playNext = !this.isRecording && !player.isPlaying && (this.attemptCount >= 2 ||
                scoreType == ScoreType.CORRECT || scoreType == ScoreType.ALMOST_CORRECT || (this.isFromWordList && attemptCount >= 1))

        if (!playNext && scoreType == ScoreType.INCORRECT) {
            startMicFocusAnimation()
        }

        nextButton?.visibility = if (playNext) View.VISIBLE else View.GONE
        loadTranslationData()
        updateTranscription()
        // The flag and the translated sentence are set only when both the language code and the
        // text exist; otherwise updateTranslationIcon hides the section.
        if (!StringUtils.isNullOrEmpty(translationMotherTongue) && !StringUtils.isNullOrEmpty(translationLangCode)) {
            val flagResId = Language.getFlagByCode(translationLangCode)
            flagIcon?.setImageResource(flagResId)

            languageSentenceText?.text = translationMotherTongue
        }

        updateTranslationIcon(translationVisible)

        if (!StringUtils.isNullOrEmpty(definition)) {
            definitionDescriptionText?.text = definition
            definitionText?.visibility = View.VISIBLE
            definitionDescriptionText?.visibility = View.VISIBLE
        } else {
            definitionText?.visibility = View.GONE
            definitionDescriptionText?.visibility = View.GONE
        }

        if (!StringUtils.isNullOrEmpty(contentExample)) {
            exampleSentenceText?.visibility = View.VISIBLE
            exampleDescriptionText?.visibility = View.VISIBLE
            exampleDescriptionText?.text = contentExample
        } else {
            exampleSentenceText?.visibility = View.GONE
            exampleDescriptionText?.visibility = View.GONE
        }

        // Watch more needs a sentence to search for. With neither definition nor example, the
        // expand toggle is hidden and the expandable section is forced open whenever watch more is
        // visible. Otherwise the saved expanded state is applied.
        watchMoreLayout?.visibility = if (StringUtils.isNullOrEmpty(content?.sentence)) View.GONE else View.VISIBLE
        if (StringUtils.isNullOrEmpty(definition) && StringUtils.isNullOrEmpty(contentExample)) {
            expandLayout?.visibility = View.GONE

            if (watchMoreLayout != null && watchMoreLayout!!.visibility == View.VISIBLE) {
                expandableLayout?.visibility = View.VISIBLE
            }
        } else {
            expandLayout?.visibility = View.VISIBLE
            setExpandedState(extraInfoExpanded)
        }
    }

    /**
     * Clears the four strings first, so a question without translation data does not keep the
     * previous question's text.
     */
    private fun loadTranslationData() {
        definition = ""
        translationMotherTongue = ""
        translationLangCode = ""
        contentExample = ""

        content?.let { speakingContent ->
            transcription = speakingContent.transcription ?: ""

            // translationData is read once for the current content; null fields become empty
            // strings.
            val translation = translationData
            definition = translation.desEn ?: ""
            translationMotherTongue = translation.desMotherTongue ?: ""
            translationLangCode = translation.langMotherTongue ?: ""
            contentExample = translation.contentExample ?: ""
        }
    }

    /**
     * Swaps the icon and the label between the collapse and extra-information states, and shows or
     * hides the section to match.
     */
    private fun setExpandedState(expanded: Boolean) {
        if (expanded) {
            expandSearchIcon?.setImageResource(R.drawable.sound_game_v4_collapse_selector)
            expandText?.text = getString(R.string.collapse)
            expandableLayout?.visibility = View.VISIBLE
        } else {
            expandSearchIcon?.setImageResource(R.drawable.sound_game_v4_search_selector)
            expandText?.text = getString(R.string.extra_information)
            expandableLayout?.visibility = View.GONE
        }
    }

    private fun updateVideoIconVisibility() {
        // The video icon and its frame show only when a video exists, the current mode's score is
        // ALMOST_CORRECT or INCORRECT, and no recording is running.
        val scoreType = if (feedbackMode) scoreCalculator?.scoreType else scoreCalculator?.streamScoreTypeUser
        val showVideo = videoAvailable && (scoreType == ScoreType.ALMOST_CORRECT || scoreType == ScoreType.INCORRECT) && !isRecording
        videoIcon?.visibility = if (showVideo) View.VISIBLE else View.GONE
        videoIconLayout?.visibility = if (videoAvailable && (scoreType == ScoreType.ALMOST_CORRECT || scoreType == ScoreType.INCORRECT) && !isRecording) View.VISIBLE else View.GONE
    }

    /**
     * useContent forces the content's transcription even when a result exists. playLocalAudio uses
     * it while the reference plays and restores the result view afterward.
     */
    private fun updateTranscription(useContent: Boolean = false) {
        val arpabetTranscription = recorderResult?.sentenceIpa
        val hasArpabet = !StringUtils.isNullOrEmpty(arpabetTranscription) && !useContent

        transcription = if (hasArpabet) arpabetTranscription else (content?.transcription ?: "")

        // Spaces become U+2004 one for one, so the string length is unchanged and the phonemes'
        // IPA indices still point at the right characters.
        val softArpabetTranscription = if (!StringUtils.isNullOrEmpty(arpabetTranscription)) arpabetTranscription?.replace(' ', '\u2004') else arpabetTranscription
        val softTranscription = if (!StringUtils.isNullOrEmpty(transcription)) transcription?.replace(' ', '\u2004') else transcription

        if (hasArpabet) {
            // Display arpabet.
            val phonemes: List<Phoneme>? = if (feedbackMode) scoreCalculator?.resultPhonemes else scoreCalculator?.fullPhonemesWithResult
            // Regular mode colors by resultPhonemes, advanced mode by fullPhonemesWithResult.
            if (!phonemes.isNullOrEmpty()) {
                val arpabetLength = softArpabetTranscription!!.length
                val spannableArpabet = SpannableString(softArpabetTranscription)
                // Each phoneme colors its own IPA range, unless it has child phonemes, which then
                // color their ranges instead. A range is skipped if either index is outside the
                // string or the score is missing or NO_SCORE. NORMAL is green, WARNING is orange,
                // and any other score is red.
                for (phoneme in phonemes) {
                    if (phoneme.perPhonemes == null || phoneme.perPhonemes.isEmpty()) {
                        if (phoneme.startIndexIPA >= 0 && arpabetLength > phoneme.startIndexIPA &&
                                phoneme.endIndexIPA >= 0 && arpabetLength > phoneme.endIndexIPA &&
                                phoneme.scoreType != null && phoneme.scoreType != PhonemeScoreType.NO_SCORE) {
                            val phonemeColor = if (phoneme.scoreType == PhonemeScoreType.NORMAL) ContextCompat.getColor(this, R.color.darker_green) else
                                if (phoneme.scoreType == PhonemeScoreType.WARNING) ContextCompat.getColor(this, R.color.phrase_orange) else
                                    ContextCompat.getColor(this, R.color.red)
                            // endIndexIPA is inclusive, so the span end adds 1. For example, start
                            // 3 and end 4 color characters 3 and 4 through the span [3, 5).
                            spannableArpabet.setSpan(ForegroundColorSpan(phonemeColor), phoneme.startIndexIPA,
                                    phoneme.endIndexIPA + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    } else {
                        // Loop and color child phonemes.
                        for (perPhoneme in phoneme.perPhonemes) {
                            if (perPhoneme != null && perPhoneme.startIndexIPA >= 0 && arpabetLength > perPhoneme.startIndexIPA &&
                                    perPhoneme.endIndexIPA >= 0 && arpabetLength > perPhoneme.endIndexIPA &&
                                    perPhoneme.scoreType != null && perPhoneme.scoreType != PhonemeScoreType.NO_SCORE) {
                                val phonemeColor = if (perPhoneme.scoreType == PhonemeScoreType.NORMAL) ContextCompat.getColor(this, R.color.darker_green) else
                                    if (perPhoneme.scoreType == PhonemeScoreType.WARNING) ContextCompat.getColor(this, R.color.phrase_orange) else
                                        ContextCompat.getColor(this, R.color.red)
                                spannableArpabet.setSpan(ForegroundColorSpan(phonemeColor), perPhoneme.startIndexIPA,
                                        perPhoneme.endIndexIPA + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                        }
                    }
                }
                transcriptionText?.text = spannableArpabet

            } else {
                // With no scored phonemes, the spaced IPA is shown uncolored.
                transcriptionText?.text = softArpabetTranscription
            }
            transcriptionText?.visibility = View.VISIBLE

        } else {
            // Display transcription.
            if (!StringUtils.isNullOrEmpty(transcription)) {
                transcriptionText?.visibility = View.VISIBLE
                transcriptionText?.text = softTranscription
            } else {
                transcriptionText?.visibility = View.GONE
            }
        }
    }

    /**
     * With the toggle on but no translation, both the icon and the section are hidden. With the
     * toggle off, the section hides and the icon shows its unselected state.
     */
    private fun updateTranslationIcon(isVisible: Boolean?) {
        if (isVisible == true) {
            if (StringUtils.isNullOrEmpty(translationMotherTongue) || StringUtils.isNullOrEmpty(translationLangCode)) {
                translationIcon?.visibility = View.GONE
                translationLayout?.visibility = View.GONE
            } else {
                translationIcon?.setImageResource(R.drawable.ic_translation_active)
                translationLayout?.visibility = View.VISIBLE
            }
        } else {
            translationLayout?.visibility = View.GONE
            translationIcon?.setImageResource(R.drawable.ic_translation_unselcted)
        }
    }

    /**
     * The emoji view's visibility is left to its animator listener, while the firework is hidden
     * here.
     */
    private fun cancelEmojiAnimations() {
        if (emojiAnimationView?.isAnimating == true) {
            emojiAnimationView?.cancelAnimation()
        }
        if (fireworkAnimationView?.isAnimating == true) {
            fireworkAnimationView?.cancelAnimation()
            fireworkAnimationView?.visibility = View.INVISIBLE
        }
    }

    /**
     * Replaces the emoji animation and starts it; the listener from attachEmojiAnimatorListener
     * swaps it with the avatar.
     */
    private fun playEmojiAnimation(animId: Int) {
        emojiAnimationView?.setAnimation(animId)
        emojiAnimationView?.playAnimation()
    }

    /**
     * Plays the reference file from audioPath at the given speed. Nothing happens if the file is
     * missing or a recording runs.
     */
    private fun playLocalAudio(speed: PlaybackSpeed) {
        val file = File(audioPath)

        if (file.exists() && !isRecording) {
            player.playSound(file, speed, object : SoundPlayer.SoundPlayerCallback {
                // Restores the result view and its message, or the your-turn message when there is
                // no result. If the mic pointer has not been shown yet, the spoken your-turn
                // prompt plays. Otherwise the buttons refresh and a hidden mic hint reappears.
                override fun onFinished() {
                    updateTranscription()
                    refreshFeedbackView()
                    showElsaMessage(if (scoreCalculator != null && elsaMessageType != null) elsaMessageType!! else ElsaMessageType.USER_TRY)
                    if (handPointerHelper?.isPointerAdvancedCurriculumMicShown == false) {
                        playYourTurnPrompt()
                    } else {
                        updateButtonVisibility()
                        showMicFocusIfAnimating()
                    }
                }

                override fun onUpdate() {

                }

                override fun onStart() {
                    // While the reference plays, the sentence is shown as the question in its
                    // reference colors (result phonemes if any, else the content's). The content
                    // transcription replaces the recognized one, and celebrations and the mic hint
                    // are hidden.
                    updateButtonVisibility()
                    showElsaMessage(ElsaMessageType.QUESTION)

                    // Cancel any emoji animations.
                    cancelEmojiAnimations()
                    updateRegularContents(scoreCalculator?.resultPhonemes ?: content.phonemes, true)
                    hideMicFocusAnimation()
                    updateTranscription(true)
                }

            })
        }
    }

    /**
     * Moves to the next question, or ends the game after the last one outside word bank mode. Word
     * bank sessions keep the same index and only reset state. The question gets sound and
     * animation only when recording permission is granted and there is no intro audio URL.
     */
    private fun advanceToNextQuestion() {
        // If current mode is last question, then show game complete step
        if (!isFromWordBank && isLastQuestionShowing) {
            // On the last question the bar animates from the current index to one past it. For
            // example, index 4 of 5 exercises fills 4 to 5 before onGameFinished.
            progressAnimation?.applyAnimation(currentQuestionIndex.toFloat(), currentQuestionIndex + 1f)
            progressAnimation?.duration = 400
            gameProgressBar?.startAnimation(progressAnimation)

            cancelSpeakerFocusAnimation()
            cancelMicFocusAnimation()
            onGameFinished()
            return
        }

        if (!isFromWordBank) {
            // Advance to next question
            currentQuestionIndex++
        }

        // Called after the index has been incremented.
        onMoveToNextQuestion()

        // Reset data
        elsaMessageType = null
        // Per-question state is cleared, so no score, message, count, hint or feedback carries
        // into the new question.
        scoreCalculator = null
        recorderResult = null
        attemptCount = 0
        wrongAttemptCount = 0
        timeoutCount = 0

        hintPlaying = false
        feedbackInfo = null

        progressAnimation?.duration = 400
        // Linkages are regenerated with LinkageGenerator before the question is drawn.
        content.linkageList = LinkageGenerator().getLinkage(content)

        if (!isFromWordBank) {
            // Moving to index 3 animates the bar from 2 to 3; index 0 sets it to 0 without
            // animation.
            if (currentQuestionIndex > 0) {
                progressAnimation?.applyAnimation(currentQuestionIndex - 1f, currentQuestionIndex.toFloat())
                gameProgressBar?.startAnimation(progressAnimation)

            } else {
                gameProgressBar?.progress = 0f
            }
        }

        // Clear out video fragments
        videoAdapter?.clearYoutubeVideoFragment()

        // Now show a item for current game type
        startQuestion(isRecordingPermissionsGranted() && introAudioUrl.isNullOrEmpty())

        // Show video button.
        videoAvailable = youtubeVideoPathI18n.isNotEmpty() || youtubeVideoPath.isNotEmpty()

        // The video icons stay hidden on a new question until a result lets
        // updateVideoIconVisibility show them.
        videoIcon?.visibility = View.GONE
        videoIconLayout?.visibility = View.GONE

        refreshQuestionViews()

        autoDownloadNextRefFile()

        updateButtonVisibility()
        onNextQuestionShown()
    }

    /**
     * Starts a recording when idle. A tap during recording stops it, except while the recorder is
     * still checking or has only just started; then the tap is ignored. Starting first drops the
     * previous result, so the old score no longer shows.
     */
    private fun onMicClicked() {
        handPointerHelper?.onPointerAdvancedCurriculumMicTapped()
        val item = content!!.sentence
        cancelMicFocusAnimation()

        if (!recorderHelper.isRecording) {
            // Update current state, record button/message and get stream id
            resetRecordingState()

            recordButton?.active = true

            gameScreenHelper?.getStreamIdAndStartRecording(item)

            // Show "I'm listening" if recording has started.
            if (isRecording) {
                // Shown only if the recording actually started; RECORDING replaces the chat text
                // with the listening dots.
                showElsaMessage(ElsaMessageType.RECORDING)
            }

            // Cancel any emoji animations.
            cancelEmojiAnimations()

        } else if (!recorderHelper.isRecorderChecking && !recorderHelper.isRecordingJustStarted) {
            // After a stop, the mic icon returns and the record button stays disabled until a
            // later updateButtonVisibility re-enables it while no audio plays.
            gameScreenHelper?.onUserStoppedRecording(item)

            // Show mic button and hide progress bar.
            micIcon?.visibility = View.VISIBLE
            recordButton?.stopRecordingAnimation()
            recordButton?.isEnabled = false

        }
    }

    private fun hideDotProgressIfIdle() {
        if (!recorderHelper.isRecording) {
            uiHelper?.hideDotProgress()
        }
    }

    /**
     * Central redraw of button states, called from many playback and recording callbacks, and
     * skipped while the screen is stopped. Recording or audio playback disables most controls. The
     * ear button appears once there has been an attempt.
     */
    override fun updateButtonVisibility() {
        if (screenStopped) return

        hideDotProgressIfIdle()
        cancelSpeakerFocusAnimation()

        val isAudioPlaying = player.isPlaying

        micIcon?.visibility = if (isRecording) View.GONE else View.VISIBLE
        recordButton?.setBackgroundResource(if (isRecording) R.drawable.sound_game_v3_mic_recording_selector else R.drawable.sound_game_v3_mic_selector)
        recordButton?.isEnabled = !isAudioPlaying

        refreshQuestionViews()

        updateSpeakerButtonVisibility()

        earIcon?.visibility = if (attemptCount >= 1) View.VISIBLE else View.INVISIBLE
        earIcon?.isEnabled = !isRecording && !isAudioPlaying

        stopAudioView?.visibility = if (isAudioPlaying) View.VISIBLE else View.GONE
        expandLayout?.isEnabled = !isRecording && !isAudioPlaying
        expandSearchIcon?.isEnabled = !isRecording && !isAudioPlaying
        expandText?.isEnabled = !isRecording && !isAudioPlaying
        watchMoreIcon?.isEnabled = !isRecording && !isAudioPlaying
        watchMoreText?.isEnabled = !isRecording && !isAudioPlaying
        watchMoreLayout?.isEnabled = !isRecording && !isAudioPlaying
        videoIcon?.isEnabled = !isRecording && !isAudioPlaying

        // While busy, the translation and bookmark icons switch to disabled artwork. Otherwise the
        // translation icon reflects translationVisible.
        if (isRecording || isAudioPlaying) {
            translationIcon?.setImageResource(R.drawable.ic_translation_inactive)
            translationIcon?.isEnabled = false
            favIcon?.setImageResource(R.drawable.sound_game_v3_fav_button_tapped_disabled)
            favIcon?.isEnabled = false
        } else {
            updateTranslationIcon(translationVisible)
            translationIcon?.isEnabled = true
            favIcon?.setImageResource(R.drawable.sound_game_v3_fav_button)
            favIcon?.isEnabled = true
        }

        updateVideoIconVisibility()
    }

    /**
     * Ignored during a recording. Word bank sessions hand off to onWordBankContinueButtonPress;
     * other sessions track the skip and show the next question.
     */
    private fun skipQuestion() {
        if (isRecording) {
            return
        }

        handPointerHelper?.onPointerAdvancedCurriculumSkipTapped()

        if (isFromWordBank) {
            onWordBankContinueButtonPress()
            return
        }

        summaryTracker.onSkipButtonPress()

        cancelEmojiAnimations()
        advanceToNextQuestion()
    }

    private fun resetPronunciationView() {
        exerciseHelper?.resetContentView(content, feedbackMode)
    }

    /**
     * Runs before each new recording: videos pause, the old result and feedback check are dropped,
     * and the view and buttons redraw without a score.
     */
    private fun resetRecordingState() {
        pauseVideos()

        scoreCalculator = null
        recorderResult = null
        clearFeedbackCheck()

        resetPronunciationView()
        updateButtonVisibility()
    }

    /**
     * Plays the current hint audio when it exists and nothing is recording or playing, and hides
     * the mic hint while it plays.
     */
    private fun onPlayHintClicked() {
        if (player.isPlaying) {
            return
        }

        feedbackInfo?.let { feedbackInfo ->
            if (!StringUtils.isNullOrEmpty(feedbackInfo.feedbackAudioFilePath)) {
                val file = File(feedbackInfo.feedbackAudioFilePath)
                if (file.exists() && !isRecording) {
                    summaryTracker?.onHintPlayButtonPress(feedbackInfo.isAutoHint)
                    playFileWithCallback(file, object : SoundPlayCallback {
                        override fun onFinished() {
                            hintPlaying = false
                            showMicFocusIfAnimating()
                        }

                        override fun onStart() {
                            hintPlaying = true
                            hideMicFocusAnimation()
                        }
                    })
                }
            }
        }
    }

    /**
     * Shows a banner for 2 s (2 * 1000 ms) and then hides it.
     */
    private fun showAddedToStudySetMessage(message: String) {
        addedToStudySetText?.text = message
        addedToStudySetLayout?.visibility = View.VISIBLE

        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                addedToStudySetLayout?.visibility = View.GONE
            }
        }, (2 * 1000).toLong())
    }

    /**
     * After 5 s the mic hint starts unless cancelled first. Any earlier timer is cancelled before
     * the new one is posted, and cancelMicFocusAnimation, for example on a mic tap, removes it.
     */
    private fun startIdleTimer() {
        cancelMicFocusAnimation()
        idleHandler = Handler()
        idleRunnable = object : Runnable {
            override fun run() {
                startMicFocusAnimation()
            }
        }
        idleHandler?.postDelayed(idleRunnable, (5 * 1000).toLong())
    }

    /**
     * Shows and speaks the your-turn prompt. The stop button is disabled while the prompt plays,
     * and the mic hint starts when it ends.
     */
    private fun playYourTurnPrompt() {
        showElsaMessage(ElsaMessageType.USER_TRY)

        playElsaSound(R.raw.your_turn, object : SoundPlayCallback {
            override fun onFinished() {
                stopAudioView?.isEnabled = true
                startMicFocusAnimation()
            }

            override fun onStart() {
                stopAudioView?.isEnabled = false
            }
        })
    }

    /**
     * Starts only when the animation is not already running; a null view does nothing.
     */
    private fun startMicFocusAnimation() {
        if (micFocusAnimation?.isAnimating == false) {
            micFocusAnimation?.visibility = View.VISIBLE
            micFocusAnimation?.playAnimation()
        }
    }

    /**
     * Redraws the sentence for the current mode from the stored result; with no result it resets
     * to the plain sentence. Called after each result, on a mode toggle and after reference
     * playback.
     */
    private fun refreshFeedbackView() {
        if (this.scoreCalculator == null) {
            resetPronunciationView()
            return
        }

        if (feedbackMode) {
            updateRegularContents(this.scoreCalculator?.resultPhonemes, false)
            circularProgressLayout?.visibility = View.GONE
        } else {
            updateAdvancedContents()
        }

        // Update transcription
        updateTranscription()
    }

    /**
     * Hides the animation without stopping it, so showMicFocusIfAnimating can bring it back after
     * playback.
     */
    private fun hideMicFocusAnimation() {
        if (micFocusAnimation?.isAnimating == true) {
            micFocusAnimation?.visibility = View.INVISIBLE
        }
    }

    /**
     * While an emoji plays, the avatar is hidden. The emoji zooms in over 400 ms on start and
     * zooms out on end or cancel, and then the avatar returns.
     */
    private fun attachEmojiAnimatorListener() {
        emojiAnimationView?.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {
            }

            override fun onAnimationEnd(p0: Animator?) {
                YoYo.with(Techniques.ZoomOut)
                        .duration(400)
                        .playOn(emojiAnimationView)

                // Show Elsa avatar icon.
                elsaAvatarIcon?.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(p0: Animator?) {
                YoYo.with(Techniques.ZoomOut)
                        .duration(400)
                        .playOn(emojiAnimationView)

                // Show Elsa avatar icon.
                elsaAvatarIcon?.visibility = View.VISIBLE
            }

            override fun onAnimationStart(p0: Animator?) {
                // Hide Elsa avatar icon.
                elsaAvatarIcon?.visibility = View.INVISIBLE

                YoYo.with(Techniques.ZoomIn)
                        .duration(400)
                        .playOn(emojiAnimationView)
            }
        })
    }

    /**
     * Handles the menu and back buttons. It stops recording, videos and audio, then leaves
     * according to the mode. Word bank skips the entry. A word list with one entry available
     * finishes the game; any other word list records the quit and closes. Other sessions ask for
     * confirmation: Yes quits and No replays the question.
     */
    private fun onMenuClicked() {
        gameScreenHelper?.stopRecording(true)
        pauseVideos()

        this.player.onStop()

        if (isFromWordBank) {
            // This is being played from user word bank
            onSkipWordBankEntry()

        } else if (wordListPrefsHandler != null && this.gameHandler.isOneEntryAvailable) {
            onGameFinished()
        } else if (wordListPrefsHandler != null && !this.gameHandler.isOneEntryAvailable) {
            summaryTracker?.onQuitLevel(content.sentence)
            finish()
        } else {
            showQuitLevelDialog(object : AlertUtils.YesNoCallBack {
                override fun onYesButtonPress() {
                    quitLevel()
                }

                override fun onNoButtonPress() {
                    updateButtonVisibility()
                    replayQuestion()
                }
            })
        }
    }

    /**
     * Binds the translation, definition, example, transcription, extra-info and study-set views.
     * It must run before setupViews, whose first question fills them.
     */
    private fun bindViews() {
        chatTextSize = resources.getDimension(R.dimen.text_size_14)
        nextButton = findViewById(R.id.next_button)
        expandLayout = findViewById(R.id.ll_expand)
        expandSearchIcon = findViewById(R.id.iv_expand_search)
        expandText = findViewById(R.id.tv_expand)
        expandableLayout = findViewById(R.id.ll_expandable_layout)
        definitionText = findViewById(R.id.tv_definition)
        definitionDescriptionText = findViewById(R.id.tv_definition_description)
        exampleSentenceText = findViewById(R.id.tv_example_sentence)
        exampleDescriptionText = findViewById(R.id.tv_example_sentence_description)
        flagIcon = findViewById(R.id.iv_flag)
        languageSentenceText = findViewById(R.id.tv_language_sentence)
        translationLayout = findViewById(R.id.ll_translation)
        translationIcon = findViewById(R.id.translation_icon)
        transcriptionText = findViewById(R.id.tv_transcription)
        watchMoreLayout = findViewById(R.id.ll_watch_more)
        watchMoreText = findViewById(R.id.tv_watch_more)
        watchMoreIcon = findViewById(R.id.iv_watch_more)
        addedToStudySetLayout = findViewById(R.id.ll_added_to_study_set)
        addedToStudySetText = findViewById(R.id.tv_added_study_set)
    }

    /**
     * Binds the remaining views, creates the helpers, sets the listeners and the mode, and ends by
     * showing the first question. The helpers and mode that the question code reads must therefore
     * be set above the advanceToNextQuestion call.
     */
    private fun setupViews(view: View) {
        stopAudioView = view.findViewById(R.id.stop_audio)
        // Stopping a hint just ends it. Stopping any other audio also restores the result message,
        // or the your-turn message when there is no result.
        stopAudioView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (player.isPlaying) {
                    if (hintPlaying) {
                        player.onStop()
                        hintPlaying = false
                    } else {
                        player.onStop()
                        showElsaMessage(if (scoreCalculator != null && elsaMessageType != null) elsaMessageType!! else ElsaMessageType.USER_TRY)
                    }
                }

                stopAudioView?.visibility = View.GONE
                updateButtonVisibility()
            }
        })

        // Init HandPointerHelper
        handPointerHelper = HandPointerHelper(GlobalContext.get(GlobalContext.PREFS))

        uiHelper = UIHelper(this, this, view, true)

        (findViewById<View>(R.id.dot_progress_bar) as DotProgressBar).init(R.color.black)

        // GameScreenHelper shares the summary tracker, player, recorder helper and uiHelper, so
        // uiHelper must exist first.
        gameScreenHelper = GameScreenHelper(this, summaryTracker, player, recorderHelper, uiHelper)
        slowPlaybackEnabled = PlaybackSpeedHelper().isSlowPlaybackEnabled

        gameProgressBar = view.findViewById(R.id.game_progress_bar)
        progressAnimation = ProgressBarAnimation(gameProgressBar)

        // Outside word bank mode, the bar's max equals the number of exercises, one step per
        // question.
        if (!isFromWordBank) {
            gameProgressBar?.max = exercises.size.toFloat()
        } else {
            showWordBankProgress(gameProgressBar, progressAnimation)
        }

        exerciseText = view.findViewById(R.id.exercise)
        exerciseHelper = PronunciationGameExerciseHelper(this, exerciseText, gameType)
        exerciseText?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(p0: View?, event: MotionEvent): Boolean {
                handleTextTouch(event)
                return false
            }
        })

        chatTitle = view.findViewById(R.id.chat_title)
        chatMessage = view.findViewById(R.id.chat_message_part1)
        chatMessage?.setTextSize(TypedValue.COMPLEX_UNIT_PX, chatTextSize)
        chatMessage?.typeface = FontUtils.getSFPRODISPLAYTextRegularTypeFace(this)
        // Tapping the message plays the hint when its play icon is visible.
        chatMessage?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (playHintIcon?.visibility == View.VISIBLE) {
                    playHintIcon?.performClick()
                }
            }
        })

        elsaAvatarIcon = findViewById(R.id.chat_icon)
        elsaChatBox = findViewById(R.id.elsa_chat_box)

        elsaChatBoxDummy = findViewById(R.id.elsa_chat_box_dummy)

        emojiAnimationView = findViewById(R.id.emoji_animation_view)

        rlChatBox = findViewById(R.id.rl_chat_box)
        rlChatBox?.setBackgroundResource(0)

        attachEmojiAnimatorListener()

        fireworkAnimationView = findViewById(R.id.firework_animation_view)

        favIcon = findViewById(R.id.fav_icon)
        earIcon = findViewById(R.id.ear_icon)
        // Plays the learner's last recording from USER_PRACTICE_SPEECH_PATH, or shows a toast when
        // no such file exists. Ignored while recording.
        earIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // No playback while recording.
                if (recorderHelper.isRecording) {
                    return
                }

                cancelSpeakerFocusAnimation()

                val file = File(AppDirectoryPath.USER_PRACTICE_SPEECH_PATH)
                if (file.exists()) {
                    summaryTracker.onUserPlaybackButtonPress()

                    playFileWithCallback(file, object : SoundPlayCallback {
                        override fun onFinished() {
                            showMicFocusIfAnimating()
                        }

                        override fun onStart() {
                            hideMicFocusAnimation()
                        }
                    })

                } else {
                    AlertUtils.showShortToast(getString(R.string.curriculum_no_voice_recorder))
                }
            }
        })

        circularProgressLayout = findViewById(R.id.circular_progress_layout)
        circularProgressLayout?.visibility = View.GONE

        circularProgressBar = findViewById(R.id.circular_progressbar)
        nativeSpeakerPercentageText = findViewById(R.id.native_speaker_percentage)

        val menuView = view.findViewById<ImageView>(R.id.menu_bar)
        menuView.visibility = View.VISIBLE
        menuView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onMenuClicked()
            }
        })

        micIcon = findViewById(R.id.mic_icon)
        micFocusAnimation = findViewById(R.id.mic_focus_animation)

        recordButton = view.findViewById(R.id.record_button)
        recordButton?.lineColor = R.color.white
        recordButton?.setBackgroundResource(R.drawable.sound_game_v3_mic_selector)

        recordButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onMicClicked()
            }
        })

        // A long press acts like a tap and returns true so it is consumed.
        recordButton?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                // Press, not hold.
                this@CurriculumGameScreenV4.onMicClicked()
                return true
            }
        })

        speakerFocusAnimation = view.findViewById(R.id.speaker_focus_animation)
        speakerButton = view.findViewById(R.id.speaker_button)
        speakerButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                playAtSpeed(PlaybackSpeed.NORMAL)
            }
        })

        slowPlaybackIcon = view.findViewById(R.id.slow_playback_icon)
        slowPlaybackLayout = view.findViewById(R.id.slow_playback_layout)

        // With slow playback off, the slow icon and its frame are hidden and get no listener.
        // updateSpeakerButtonVisibility applies the same rule later.
        if (slowPlaybackEnabled) {
            slowPlaybackIcon?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    playAtSpeed(PlaybackSpeed.SLOW)
                }
            })
        } else {
            slowPlaybackIcon?.visibility = View.GONE
            slowPlaybackLayout?.visibility = View.GONE
        }

        val toggleButton: FeedbackModeToggleButton = findViewById(R.id.toggle_mode)
        // The mode starts from the toggle's saved state but is forced to advanced (false) for
        // onboarding, word list and word bank sessions, where the toggle is hidden. Word bank also
        // disables its clicks.
        feedbackMode = toggleButton.currentState
        if (isOnBoardingGame || wordListPrefsHandler != null) {
            feedbackMode = false
            toggleButton.visibility = View.INVISIBLE
        }

        if (isFromWordBank) {
            toggleButton.visibility = View.INVISIBLE
            toggleButton.enableClick(false)
            feedbackMode = false
        }

        summaryTracker?.switchFeedbackMode(feedbackMode)
        // Switching modes redraws the sentence and, when a result exists, its message without
        // animation, so emojis do not replay and the wrong-attempt count does not advance.
        toggleButton.setOnStateChangeListener(object : FirasansToggleButton.OnStateChangeListener {
            override fun onStateChanged(state: Boolean) {
                // Update current mode.
                feedbackMode = state
                trackExerciseScreenAction(if (feedbackMode) "Regular Tab" else "Advanced Tab")

                // Update summary for tracker
                summaryTracker?.switchFeedbackMode(feedbackMode)

                // Refresh views
                refreshFeedbackView()

                // Show result message if available
                if (scoreCalculator != null && elsaMessageType != null)
                    showElsaMessage(elsaMessageType)
            }
        })

        // Show video view pager.
        videoPagerLayout = findViewById(R.id.ll_video_pager)
        // The pager starts hidden until the video icon is tapped.
        videoPagerLayout?.visibility = View.GONE

        // Consume touches so they don't pass through.
        videoPagerLayout?.setOnTouchListener { _, _ -> true }

        videoIcon = findViewById(R.id.video_icon)
        videoIconLayout = findViewById(R.id.video_icon_layout)
        videoIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showVideoPager()
            }
        })

        playHintIcon = findViewById(R.id.play_hint)
        playHintIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onPlayHintClicked()
            }
        })
        // Shows the first question, after the mode, helpers and listeners above are ready.
        advanceToNextQuestion()

        chatBoxDownArrow = findViewById(R.id.iv_chat_box_down_arrow)
        chatBoxDownArrow?.visibility = View.GONE
    }

    /**
     * Must run after setupViews, which binds favIcon; the other views wired here are bound in
     * bindViews.
     */
    private fun setupClickListeners() {
        nextButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!nextClickLocked) {
                    nextClickLocked = true
                    skipQuestion()

                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            nextClickLocked = false
                        }
                    }, 800)
                }
            }
        })

        translationIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                trackExerciseScreenAction("Translation")
                translationVisible = !translationVisible
                updateTranslationIcon(translationVisible)
            }
        })

        expandLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                trackExerciseScreenAction("Extra Information")
                extraInfoExpanded = !extraInfoExpanded
                setExpandedState(extraInfoExpanded)
            }
        })

        watchMoreLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Opens the search screen with the sentence under the extra key search.word.key;
                // nothing happens without a sentence.
                val string = content?.sentence
                if (!StringUtils.isNullOrEmpty(string)) {
                    trackExerciseScreenAction("Watch More")

                    val intent = Intent(this@CurriculumGameScreenV4, UserSearchWordYouglishScreen::class.java)
                    intent.putExtra("search.word.key", content?.sentence)
                    startActivity(intent)
                }
            }
        })

        if (favIcon != null) {
            favIcon!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Bookmarking needs a network, no recording, no audio playing and a question
                    // index other than -1. The dialog's close callback shows the banner only when
                    // at least one list was added. The action is tracked even when a toast is
                    // shown instead.
                    if (!NetworkUtils.isNetworkAvailable(true) || isRecording) {
                        return
                    }

                    if (player.isPlaying) {
                        return
                    }

                    if (currentQuestionIndex != -1) {
                        val sentenceVal = content?.sentence ?: ""
                        if (!StringUtils.isNullOrEmpty(sentenceVal)) {
                            // Show custom list dialog.
                            if (gameScreenHelper != null) {
                                gameScreenHelper?.showCustomListDialog(gameScreenHelper,
                                        curriculumIndex.toString(), sentenceVal,
                                        object : CustomListDialog.ViewClosedCallBack {
                                            override fun onViewClosed(addedCustomList: ArrayList<String>) {
                                                if (addedCustomList.isNotEmpty()) {
                                                    val message = getString(R.string.added_to_your_study_set)
                                                    showAddedToStudySetMessage(message)
                                                }
                                            }
                                        })
                            }
                        } else {
                            AlertUtils.showToast(getActivity().getString(R.string.something_went_wrong))
                        }
                    } else {
                        AlertUtils.showToast(getActivity().getString(R.string.something_went_wrong))
                    }

                    trackExerciseScreenAction("Bookmark")
                }
            })
        }
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline; for example, 4 dp at 480 dpi gives 12 px.
     */
    fun convertDpToPixel(dp: Float, context: Context): Float {
        return dp * (context.resources.displayMetrics.densityDpi.toFloat() / 160)
    }

    ///////////////////////////////////////////////////////////////////////////
    // GameInterface methods.
    ///////////////////////////////////////////////////////////////////////////
    override fun isShowingDotProgress(): Boolean = false

    ///////////////////////////////////////////////////////////////////////////
    // ContextWrapper methods
    ///////////////////////////////////////////////////////////////////////////
    override fun attachBaseContext(base: Context?) {
        // The override is applied here, before resources are first read, so every view is measured
        // with a font scale of 1.0.
        super.attachBaseContext(base)

        // Set normal font size (prevent user to override font size)
        val configuration = Configuration(base?.resources?.configuration)
        configuration.fontScale = 1.0f
        applyOverrideConfiguration(configuration)
    }

    ///////////////////////////////////////////////////////////////////////////
    // GameBaseActivity methods
    ///////////////////////////////////////////////////////////////////////////
    override fun updateSpeakerButtonVisibility() {
        // The speaker shows when a local reference exists, or when lazy loading allows a download
        // on tap. Otherwise it is INVISIBLE, keeping its space, while the slow controls are GONE.
        // Both are disabled while recording or playing.
        if (isReferenceFileAvailable || flagLazyLoadingSpeakerVisibility) {
            speakerButton?.visibility = View.VISIBLE
            slowPlaybackIcon?.visibility = if (slowPlaybackEnabled)
                View.VISIBLE else View.GONE
            slowPlaybackLayout?.visibility = if (slowPlaybackEnabled)
                View.VISIBLE else View.GONE
        } else {
            speakerButton?.visibility = View.INVISIBLE
            slowPlaybackIcon?.visibility = View.GONE
            slowPlaybackLayout?.visibility = View.GONE
        }

        speakerButton?.isEnabled = !isRecording && !player.isPlaying
        slowPlaybackIcon?.isEnabled = slowPlaybackEnabled && !isRecording && !player.isPlaying
    }

    ///////////////////////////////////////////////////////////////////////////
    // GameActivity methods
    ///////////////////////////////////////////////////////////////////////////
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If there is no game, then finish
        if (currentGame == null) {
            return
        }

        setContentView(R.layout.activity_curriculam_game_screen_v4)

        bindViews()

        // For a saved word list, the index is set one below the saved position, because
        // advanceToNextQuestion at the end of setupViews increments it. For example, a saved 3
        // becomes 2 and question 3 shows. A saved 0 keeps the base value.
        if (isFromWordList) {
            // Load previously saved word list data
            wordListPrefsHandler = GlobalContext.get(GlobalContext.PREFS)?.wordListDataPrefsHandler
            var startIndex = intent.getIntExtra("last.played.index.word.list", 0)
            // Check if user had previously played this word list, if so initialize the game with that previous data
            if (startIndex > 0) {
                currentQuestionIndex = startIndex - 1
            }
        }

        val prefs = GlobalContext.get(GlobalContext.PREFS)
        // Records this game type as the last one played.
        prefs?.updateLastPlayedGameType(gameType.gameType)

        val tracker: AnalyticsTracker? = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)

        val view = findViewById<View>(android.R.id.content)
        setupViews(view)
        setupClickListeners()
    }

    override fun onBackPressed() {
        onMenuClicked()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clear up bridge values (so we don't leak)
        GlobalContext.bind(GlobalContext.CUSTOM_LIST_PHRASE, null)
        GlobalContext.bind(GlobalContext.CUSTOM_LIST_POP_UP, null)
    }

    override fun onResume() {
        super.onResume()
        // Clears the stop flag before redrawing, since updateButtonVisibility does nothing while
        // the flag is set.
        screenStopped = false

        updateButtonVisibility()

        gameScreenHelper?.onActivityResume()
    }

    override fun onStop() {
        super.onStop()

        // The guard limits onActivityStop to one call until onResume clears the flag.
        if (!screenStopped) {
            screenStopped = true
            gameScreenHelper?.onActivityStop()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // After the create-list screen returns OK, the dialog closes and the new list is inserted
        // first in the helper's lists. The banner shows only if that list holds this curriculum
        // index, quoting the list's name when there is one. The pop-up binding is cleared for any
        // result.
        if (requestCode == CustomListDialog.REQUEST_CODE_CREATE_LIST) {
            if (resultCode == Activity.RESULT_OK) {
                gameScreenHelper?.dismissCustomListDialog()

                // The added phrase might be from the given custom list.
                val customList: CustomList? = GlobalContext.get(GlobalContext.CUSTOM_LIST_POP_UP)
                if (customList != null && gameScreenHelper?.customLists != null) {

                    // By default, the given list always comes first.
                    gameScreenHelper?.customLists?.add(0, customList)

                    // Make sure this is the one we are looking at.
                    if (customList.phraseIds.contains(curriculumIndex.toString())) {
                        trackExerciseCustomListFinishAction()

                        val message = if (StringUtils.isNullOrEmpty(customList.name)) {
                            getString(R.string.added_to_your_study_set)
                        } else {
                            getString(R.string.added_to, '"'.toString() + customList.name + "\"")
                        }

                        showAddedToStudySetMessage(message)
                    }
                }
            }
            GlobalContext.bind(GlobalContext.CUSTOM_LIST_POP_UP, null)
        }
    }

    override fun onResumeGameBase() {
        // Replays the current question with sound and animation.
        replayQuestion()
    }

    override fun onStartShowingDotProgress() {

    }

    override fun onShowDotProgress() {
        // While the recorder checks, the checking dots text replaces the chat text and the mic
        // icon shows again.
        showElsaMessage(ElsaMessageType.RECORDER_CHECKING)

        micIcon?.visibility = View.VISIBLE
    }

    override fun onStopDotProgress() {
        // Restores the your-turn message only if the container is still hidden by the recording or
        // checking state.
        val v = findViewById<View>(R.id.message_container)
        if (v.visibility == View.GONE) {
            showElsaMessage(ElsaMessageType.USER_TRY)
        }
    }

    override fun quitLevel() {
        // Tracks the quit with the sentence when content exists, then closes the screen.
        if (content != null) {
            summaryTracker?.onQuitLevel(content.sentence)
        }
        closeScreen()
    }

    override fun resumeLevel() {

    }

    override fun restartLevel() {

    }

    override fun getActivity(): Activity {
        return this
    }

    override fun currentGame(): Game? {
        return currentGame
    }

    override fun getExerciseId(): Int {
        return curriculumIndex
    }

    override fun autoPlayReferenceAudio() {
        // Plays the reference at normal speed, subject to the same file and recording checks as
        // playLocalAudio.
        playLocalAudio(PlaybackSpeed.NORMAL)
    }

    override fun getDefaultPhonemes(): MutableList<Phoneme>? {
        return content.phonemes
    }

    override fun getDefaultStressMarkers(): MutableList<WordStressMarker>? {
        return content.stressMarkers
    }

    override fun onVideoClosed() {
        // Close video layout
        videoPagerLayout?.visibility = View.GONE
    }

    override fun isScreenStopped(): Boolean = screenStopped

    override fun getScreenIdentifier(): String = "Sound Game V3"

    override fun currentExerciseIndex(): Int = currentQuestionIndex

    override fun currentTranscript(): MutableList<TranscriptArpabet>? {
        return content.transcriptionArpabet
    }

    override fun getRefAudioUrl(): String? {
        return null
    }

    companion object {}
}
