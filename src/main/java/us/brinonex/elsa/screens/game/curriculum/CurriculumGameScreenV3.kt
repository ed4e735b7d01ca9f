/*
 * Runs one pronunciation exercise screen: it shows a sentence, plays its reference audio, records
 * the learner through gameScreenHelper, and turns the returned result into colored sentence spans,
 * a chat-box message, a score sound and a percentage ring. Control enters at onCreate, which binds
 * views in initViews and then calls nextQuestion; nextQuestion resets per-question state and calls
 * showQuestion, and a finished recording arrives in onStreamFinished, which builds a
 * GameScoreCalculator. The display methods share scoreCalculator, recorderResult, feedbackMode,
 * messageType and attemptCount and re-derive the screen from them. updateButtonVisibility runs
 * after most audio starts and finishes; it recomputes button enablement and rebuilds the look-up
 * pager, which offers a Continue page once the attempt rules in setupLookUpPager allow it.
 */
package us.brinonex.elsa.screens.game.curriculum

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.airbnb.lottie.LottieAnimationView
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.tabs.TabLayout

import java.io.File

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.content.server.model.GenericContent
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker
import us.brinonex.elsa.config.AppDirectoryPath
import us.brinonex.elsa.fonts.FontUtils
import us.brinonex.elsa.game.Game
import us.brinonex.elsa.game.GameType
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.libraryclass.CircularViewPager
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.prefs.helper.WordListDataPrefsHandler
import us.brinonex.elsa.score.GameScoreCalculator
import us.brinonex.elsa.score.ScoreFormatter
import us.brinonex.elsa.score.ScoreType
import us.brinonex.elsa.screens.game.SNRNoticeHandler
import us.brinonex.elsa.screens.game.base.GameBaseActivity
import us.brinonex.elsa.screens.game.base.GameInterface
import us.brinonex.elsa.screens.game.curriculum.adapter.VideoViewPagerAdapter
import us.brinonex.elsa.screens.game.curriculum.adapter.ViewPagerAdapterGameScreenV3
import us.brinonex.elsa.screens.game.curriculum.fragment.ContinueFragment
import us.brinonex.elsa.screens.game.curriculum.fragment.DefinitionFragment
import us.brinonex.elsa.screens.game.curriculum.fragment.ExampleFragment
import us.brinonex.elsa.screens.game.curriculum.fragment.IPAFragment
import us.brinonex.elsa.screens.game.curriculum.fragment.IllustrationFragment
import us.brinonex.elsa.screens.game.curriculum.fragment.YoutubeVideoFragment
import us.brinonex.elsa.screens.game.helper.FileDLHelper
import us.brinonex.elsa.screens.game.helper.GameScreenHelper
import us.brinonex.elsa.screens.game.helper.PlaybackSpeedHelper
import us.brinonex.elsa.screens.game.helper.UIHelper
import us.brinonex.elsa.screens.game.helper.server.handler.StreamInitInfo
import us.brinonex.elsa.screens.handpointer.HandPointerHelper
import us.brinonex.elsa.screens.helper.SoundPlayCallback
import us.brinonex.elsa.screens.helper.SuccessFailureCallback
import us.brinonex.elsa.screens.onboarding.OnBoardingHandler
import us.brinonex.elsa.screens.widget.AnimatedImageView
import us.brinonex.elsa.screens.widget.CircularProgressBarRoundedCorners
import us.brinonex.elsa.screens.widget.FeedbackModeToggleButton
import us.brinonex.elsa.screens.widget.FirasansToggleButton
import us.brinonex.elsa.screens.widget.ProgressBarAnimation
import us.brinonex.elsa.screens.widget.TextViewWithImages
import us.brinonex.elsa.sound.MusicHolder
import us.brinonex.elsa.sound.PlaybackSpeed
import us.brinonex.elsa.sound.SoundPlayer
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.DotProgressBar
import us.brinonex.elsa.utils.FileUtils
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.ViewUtils

/**
 * Activity for the sound game screen; its overrides receive stream results, time-outs and
 * dot-progress events, and the look-up fragments and video fragment call back into it for
 * continue, see-more and video-close actions.
 */
@SuppressLint("ClickableViewAccessibility")
class CurriculumGameScreenV3 : GameBaseActivity(), GameInterface, YoutubeVideoFragment.CallBackListener, GameV3Interface {

    /**
     * Created in initViews from the summary tracker, player, recorder helper and uiHelper; starts
     * and stops recording streams, shows word feedback dialogs and follows the activity's resume
     * and stop.
     */
    private var gameScreenHelper: GameScreenHelper? = null
    private var chatBoxDownArrow: ImageView? = null
    private var uiHelper: UIHelper? = null
    /**
     * Line count of chatMessage measured after layout in showMessageWithEmoji; the down-arrow
     * click expands the message to this many lines, and nextQuestion resets it to 0.
     */
    var lineCount = 0
    /**
     * Null means the current question has no scored attempt. nextQuestion and prepareForRecording
     * clear it, and onStreamFinished sets it; many display methods branch on this null check.
     */
    private var scoreCalculator: GameScoreCalculator? = null
    private var wordListDataPrefsHandler: WordListDataPrefsHandler? = null
    /**
     * Raw result of the last stream, cleared together with scoreCalculator; word underlines, the
     * NOT_SURE text and the native-speaker percentage are read from it.
     */
    private var recorderResult: SpeechRecorderResult? = null
    private var progressBar: RoundCornerProgressBar? = null
    private var progressBarAnimation: ProgressBarAnimation? = null
    private var recordButton: AnimatedImageView? = null
    private var micIcon: ImageView? = null
    private var speakerButton: ImageView? = null
    private var exerciseView: TextView? = null
    private var chatTitle: TextView? = null
    private var chatMessage: TextViewWithImages? = null
    private var elsaMessageLayout: ConstraintLayout? = null
    private var earIcon: ImageView? = null
    private var playHint: ImageView? = null
    private var slowPlaybackIcon: ImageView? = null
    private var videoIcon: ImageView? = null
    private var favIcon: ImageView? = null
    private var emojiAnimationView: LottieAnimationView? = null
    private var fireworkAnimationView: LottieAnimationView? = null
    private var elsaAvatarIcon: ImageView? = null
    private var toolTipPhraseLayout: RelativeLayout? = null
    private var toolTipLayout: LinearLayout? = null
    private var videoPagerLayout: LinearLayout? = null
    private var lookUpViewPager: CircularViewPager? = null
    private var pagerAdapter: ViewPagerAdapterGameScreenV3? = null
    /**
     * Mirrors the look-up toggle; when false setupLookUpPager builds an adapter with no content
     * and at most a Continue page.
     */
    private var lookUpEnabled: Boolean = false
    private var stopAudioView: View? = null
    private var circularProgressLayout: RelativeLayout? = null
    private var circularProgressBar: CircularProgressBarRoundedCorners? = null
    private var nativeSpeakerPercentageView: TextView? = null
    /**
     * Counts finished streams, plus time-outs from the second one on; one or more makes the ear
     * icon visible, and two or more lets setupLookUpPager offer Continue whatever the score.
     */
    private var attemptCount = 0
    /**
     * Passed to getFeedbackInfo; it grows each time a HINT message is shown for an ALMOST_CORRECT
     * or INCORRECT result in feedback mode, including re-shows after playback or a mode switch.
     */
    private var feedbackCount = 0
    /**
     * Number of time-outs for the current question; onTimeOut turns the second and later ones into
     * attempts.
     */
    private var timeOutCount = 0
    /**
     * True when the toggle selects per-phoneme feedback; it selects scoreCalculator.scoreType
     * instead of streamScoreTypeUser, and phoneme highlighting instead of word underlines plus the
     * percentage ring.
     */
    private var feedbackMode = false
    /**
     * Set on the first onStop and cleared in onResume; while true updateButtonVisibility does
     * nothing, and onResume replays the question.
     */
    private var screenStopped = false
    private var slowPlaybackEnabled = false
    /**
     * Message shown for the last result, HINT or NOT_SURE; playback finishes and mode switches
     * re-show it, and nextQuestion clears it.
     */
    private var messageType: ElsaMessageType? = null
    private var videoAdapter: VideoViewPagerAdapter? = null
    /**
     * True when either YouTube path for the question is non-empty; updateVideoIconVisibility shows
     * the video icon only if this holds.
     */
    private var videoAvailable: Boolean = false
    private var micFocusAnimation: LottieAnimationView? = null
    private var speakerFocusAnimation: LottieAnimationView? = null
    /**
     * Holds the delayed mic-focus callback posted by scheduleMicFocus; stopMicFocusAndHandler
     * removes autoAdvanceRunnable from it so a pending focus does not fire after the user acts.
     */
    private var handler: Handler? = null
    private var autoAdvanceRunnable: Runnable? = null
    private var analyticsTracker: AnalyticsTracker? = null
    /**
     * True only when the game is an onboarding game and OnBoardingHandler reports onboarding V4;
     * it hides menu, points, favorites and the video icon and changes the progress bar scale.
     */
    private var onBoardingGame: Boolean = false
    private var skipButtonText: TextView? = null
    private var seeMoreLayout: RelativeLayout? = null
    private var seeMoreMessage: TextView? = null
    private var closeLayout: LinearLayout? = null
    private var closeExitLayout: LinearLayout? = null
    private var handPointerHelper: HandPointerHelper? = null
    private var seeMoreContainer: LinearLayout? = null
    /**
     * Kept so showVideoPager and setupLookUpPager can remove the previous listener before adding a
     * new one; otherwise every rebuild would stack another listener on the same pager.
     */
    private var videoPageChangeListener: ViewPager.OnPageChangeListener? = null
    private var lookUpPageChangeListener: ViewPager.OnPageChangeListener? = null

    /*View Pager Page*/
    private val PAGE_CONTINUE = "PAGE_CONTINUE"
    /**
     * Keys compared with the entries of pagerAdapter.pages in the fragment factory of
     * setupLookUpPager; a page whose key matches none of them gets a null fragment.
     */
    private val PAGE_TRANSCRIPT = "PAGE_TRANSCRIPT"
    private val PAGE_DESCRIPTION_EN = "PAGE_DESCRIPTION_EN"
    private val PAGE_ILLUSTRATION = "PAGE_ILLUSTRATION"
    private val PAGE_EXAMPLE = "PAGE_EXAMPLE"
    private val PAGE_DESCRIPTION_MOTHER_TONGUE = "PAGE_DESCRIPTION_MOTHER_TONGUE"

    companion object

    /**
     * Removes any pending mic-focus callback, then stops and hides the focus animation, but only
     * if it is running; a hidden but running animation is stopped too.
     */
    private fun stopMicFocusAndHandler() {
        handler?.removeCallbacks(autoAdvanceRunnable)
        if (micFocusAnimation?.isAnimating == true) {
            micFocusAnimation?.cancelAnimation()
            micFocusAnimation?.visibility = View.INVISIBLE
        }
    }

    /**
     * Stops and hides the pulsing animation around the speaker button if it is running;
     * updateButtonVisibility calls it first, so any redraw of the buttons clears speaker focus.
     */
    private fun stopSpeakerFocus() {
        if (speakerFocusAnimation?.isAnimating == true) {
            speakerFocusAnimation?.cancelAnimation()
            speakerFocusAnimation?.visibility = View.INVISIBLE
        }
    }

    /**
     * Builds the result view of the sentence: decoded words are underlined from the recorder
     * result, and scored phonemes get green, warning or red color from the score calculator, then
     * the same spans go to both the exercise text and the tooltip phrase.
     */
    private fun displaySentence() {
        val exerciseSentenceLen = content!!.sentence.length
        val exerciseSentence = content!!.sentence
        val spannableString = SpannableString(exerciseSentence)

        // With no score calculator the method leaves both text views as they are; callers that
        // need the plain sentence use resetSentenceText instead.
        if (scoreCalculator == null) {
            return
        }

        // Word underlines need an actual result and are left out when the calculator reports an
        // error notice, so a failed recognition shows colors alone.
        if (recorderResult != null && scoreCalculator?.isShowErrorNotice != true) {
            //Show feedback only when there is an user's audio

            //Add underline
            recorderResult!!.wordFeedbackResults.forEach { feedbackResult ->
                if (feedbackResult.isDecoded) {
                    // Word end indices are inclusive and span ends are exclusive, hence the +1,
                    // clamped to the sentence length; for a 10-character sentence an endIndex of 9
                    // gives 10, and an endIndex of 12 is also clamped to 10.
                    val endIndex = if (feedbackResult.endIndex >= exerciseSentenceLen)
                        exerciseSentenceLen
                    else
                        feedbackResult.endIndex + 1

                    spannableString.setSpan(UnderlineSpan(), feedbackResult.startIndex,
                            endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }

        // Unlike word underlines, phoneme colors are drawn even when an error notice is shown, as
        // long as the calculator has phonemes with results.
        if (!scoreCalculator?.fullPhonemesWithResult.isNullOrEmpty()) {
            (scoreCalculator?.fullPhonemesWithResult ?: ArrayList<Phoneme>()).forEach {
                val startIndex = it.startIndex
                val endIndex = it.endIndex

                // Phonemes whose start falls outside the sentence are skipped rather than clamped,
                // so a bad index drops that phoneme's color only.
                if ((startIndex < 0) || (exerciseSentenceLen <= startIndex)) {
                    return@forEach
                }

                // An end index equal to the length is rejected as well, because the span below
                // ends at endIndex + 1.
                if ((endIndex < 0) || (exerciseSentenceLen <= endIndex)) {
                    return@forEach
                }

                // NO_SCORE phonemes stay in the default text color.
                if (it.scoreType == PhonemeScoreType.NO_SCORE) {
                    return@forEach
                }

                // NORMAL maps to green, WARNING to the almost color, and every other scored type
                // to red.
                val colorType =
                    if (it.scoreType == PhonemeScoreType.NORMAL)
                        R.color.darker_green
                    else if (it.scoreType == PhonemeScoreType.WARNING)
                        R.color.color_speak_almost
                    else
                        R.color.red

                // End index + 1 makes the inclusive phoneme end exclusive; a phoneme at 3..4
                // colors characters 3 and 4.
                spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, colorType)),
                    it.startIndex, it.endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        exerciseView?.text = spannableString

        // The onboarding tooltip shows the same colored sentence; touching it closes the tooltip
        // overlay, brings the exercise text back and opens word feedback for the touched spot.
        // Returning false leaves the touch unconsumed.
        findViewById<TextView>(R.id.tv_tool_tip_phrase).let {
            it.text = spannableString
            it.setOnTouchListener { _, motionEvent ->
                toolTipPhraseLayout?.visibility = View.GONE
                exerciseView?.visibility = View.VISIBLE
                showWordFeedbackAt(motionEvent)
                false
            }
        }
    }

    /**
     * The dot progress is left on screen while a recording is in progress, so the listening
     * indicator stays up during a redraw of the buttons.
     */
    private fun hideDotProgress() {
        if (!recorderHelper.isRecording) {
            uiHelper?.hideDotProgress()
        }
    }

    /**
     * Redraws the sentence for the current mode; with no result it falls back to the plain
     * sentence, and in feedback mode it also hides the ring because the ring belongs to the
     * percentage view.
     */
    private fun refreshFeedbackDisplay() {
        if (scoreCalculator == null) {
            // Nothing to show
            resetSentenceText()
            return
        }

        // Feedback mode colors resultPhonemes by score without word underlines; the other mode
        // uses displaySentence, whose ring is shown from showResultScore.
        if (feedbackMode) {
            highlightPhonemes(scoreCalculator?.resultPhonemes, false)
            circularProgressLayout?.visibility = View.GONE
        } else {
            displaySentence()
        }
    }

    /**
     * Picks a smaller text dimension as the sentence grows; 40 characters falls below 55 and gets
     * the two-line size, and 95 or more gets the five-line size.
     */
    private fun exerciseTextSize(exerciseSentenceLen: Int): Float {
        return when {
            exerciseSentenceLen < 35 -> resources.getDimension(R.dimen.advanced_curriculum_exercise_text_size)
            exerciseSentenceLen < 55 -> resources.getDimension(R.dimen.advanced_curriculum_exercise_text_size_2_line)
            exerciseSentenceLen < 75 -> resources.getDimension(R.dimen.advanced_curriculum_exercise_text_size_3_line)
            exerciseSentenceLen < 95 -> resources.getDimension(R.dimen.advanced_curriculum_exercise_text_size_4_line)
            else -> resources.getDimension(R.dimen.advanced_curriculum_exercise_text_size_5_line)
        }
    }

    /**
     * Draws the view's current appearance into a new ARGB_8888 bitmap of the given size;
     * Bitmap.createBitmap needs both sizes to be positive, so the view must already be laid out.
     */
    private fun createViewBitmap(v: View, width: Int, height: Int): Bitmap {
        val surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val bitmapCanvas = Canvas(surface)
        v.draw(bitmapCanvas)
        return surface
    }

    /**
     * Sets every ring property on each call, so the ring looks the same whichever score colored it
     * last; progress is the integer percentage.
     */
    private fun updateCircularProgress(progress: Int, color: Int) {
        circularProgressBar?.useGradientColors(false)
        circularProgressBar?.useRoundedCorners(true)
        circularProgressBar?.setProgressColor(color)
        circularProgressBar?.setProgressWidth(ViewUtils.convertDpToPixel(4f, this))
        circularProgressBar?.setBackgroundColor(ContextCompat.getColor(this, R.color.sound_game_v3_native_speaker_progress_bg_color))
        circularProgressBar?.setProgress(progress)
    }

    /**
     * Marks the dot at position as selected and all others as default; it expects the pager to
     * have no more pages than the dots list holds, which setupLookUpPager fills with six.
     */
    private fun updateIndicatorDots(position: Int, dots: ArrayList<ImageView>) {
        val pageCount = pagerAdapter?.pages?.size!!
        for (i in 0 until pageCount) {
            if (position == i) {
                dots[i].setImageResource(R.drawable.selected_dot)
            } else {
                dots[i].setImageResource(R.drawable.default_dot)
            }
        }
    }

    /**
     * Stops any sound already playing so the new one does not overlap, and refreshes the buttons
     * on start and finish before forwarding to the caller's callback.
     */
    private fun playSoundWithCallback(id: Int, callback: SoundPlayCallback?) {
        if (player.isPlaying) {
            player.onStop()
        }

        player.playSound(id, SoundPlayer.SoundType.ELSA_SOUND, object : SoundPlayer.SoundPlayerCallback {
            override fun onFinished() {
                updateButtonVisibility()
                callback?.onFinished()
            }

            override fun onStart() {
                updateButtonVisibility()
                callback?.onStart()
            }

            override fun onUpdate() {
            }
        })
    }

    /**
     * Ignored while recording or playing, and only on ACTION_DOWN; the touch x and y become a
     * character offset in exerciseView, or 0 if the view is missing, and the dialog gets that
     * offset with the current result and both audio paths.
     */
    private fun showWordFeedbackAt(event: MotionEvent) {
        if (isRecording() || player.isPlaying) {
            return
        }

        if (event.action == MotionEvent.ACTION_DOWN) {
            val offset: Int = exerciseView?.getOffsetForPosition(event.x, event.y) ?: 0

            gameScreenHelper?.showWordFeedbackDialog(
                offset,
                recorderResult,
                scoreCalculator,
                content!!.sentence,
                audioPath,
                AppDirectoryPath.USER_PRACTICE_ORIGINAL_SPEECH_PATH)
        }
    }

    /**
     * Plays the reference sentence at the given speed. Without a local reference file it downloads
     * one first, but only when lazy loading is flagged, and plays on success; a failed download
     * does nothing.
     */
    private fun onSpeakerClicked(speed: PlaybackSpeed) {
        if (!isReferenceFileAvailable()) {
            // No reference audio file yet, download it before playing.
            if (flagLazyLoadingSpeakerVisibility) {
                downloadFileWithProgress(audioLink, getAudioPath(false),
                    FileDLHelper.FileType.AUDIO_REFERENCE, "", object : SuccessFailureCallback {
                    override fun onFailure() {
                        // Do nothing
                    }

                    override fun onSuccess() {
                        summaryTracker?.trackSpeedMode(speed.speed)
                        playSpeakerAudio(speed)
                    }
                }, true)
            }
        } else {
            // Check if user is recording, then do nothing.
            if (isRecording()) {
                return
            }

            // Only normal-speed taps mark the speaker pointer as tapped and count as a native
            // speaker press; slow-speed taps are tracked only through the speed mode.
            if (speed == PlaybackSpeed.NORMAL) {
                if (!onBoardingGame) {
                    handPointerHelper?.onPointerAdvancedCurriculumSpeakerTapped()
                }
                summaryTracker.onNativeSpeakerPlayButtonPress()
            }

            // Reference audio file present, play audio.
            val audioFile = File(audioPath)
            // Plays only if the file at audioPath exists, even though isReferenceFileAvailable
            // returned true.
            if (audioFile.exists()) {
                summaryTracker?.trackSpeedMode(speed.speed)
                playSpeakerAudio(speed)
            }
        }
    }

    /**
     * Onboarding playback of the question audio: on start it cancels mic focus and shows the
     * sentence as a QUESTION; on finish it shows the your-turn text, plays the your_turn sound,
     * then refreshes buttons and starts the mic focus.
     */
    private fun playUserRecording(audioFile: File) {
        resetSentenceText()

        player.playSound(audioFile, object : SoundPlayer.SoundPlayerCallback {
            override fun onFinished() {
                showMessage(ElsaMessageType.USER_TRY)
                player.playSound(R.raw.your_turn, SoundPlayer.SoundType.ELSA_SOUND,
                    object : SoundPlayer.SoundPlayerCallback {
                        override fun onStart() {

                        }

                        override fun onUpdate() {

                        }

                        override fun onFinished() {
                            updateButtonVisibility()
                            playMicFocusAnimation()
                        }
                    })
            }

            override fun onStart() {
                updateButtonVisibility()

                stopMicFocusAndHandler()
                showMessage(ElsaMessageType.QUESTION)
            }

            override fun onUpdate() {
            }
        })
    }

    /**
     * Stops current playback, then plays the file with button refreshes around the caller's
     * callback; if the file is missing it calls onFinished at once so the caller's next step still
     * runs.
     */
    private fun playFileWithCallback(audioFile: File, callback: SoundPlayCallback?) {
        if (player.isPlaying) {
            player.onStop()
        }
        if (audioFile.exists()) {
            player.playSound(audioFile, object : SoundPlayer.SoundPlayerCallback {
                override fun onUpdate() {
                }

                override fun onStart() {
                    updateButtonVisibility()
                    callback?.onStart()
                }

                override fun onFinished() {
                    updateButtonVisibility()
                    callback?.onFinished()
                }
            })
        } else {
            callback?.onFinished()
        }
    }

    /**
     * Underlines each in-range phoneme; in native speaker mode every one is green, otherwise
     * scored ones take the green, warning or red color and NO_SCORE ones keep only the underline.
     * Out-of-range phonemes are skipped.
     */
    private fun highlightPhonemes(phonemes: List<Phoneme>?, nativeSpeakerMode: Boolean) {
        val exerciseSentence = content!!.sentence
        val exerciseSentenceLen = exerciseSentence.length
        val spannableString = SpannableString(exerciseSentence)

        phonemes?.forEach {
            val startIndex = it.startIndex
            val endIndex = it.endIndex
            if (startIndex < 0 || exerciseSentenceLen <= startIndex) {
                return@forEach
            }

            if (endIndex < 0 || exerciseSentenceLen <= endIndex) {
                return@forEach
            }

            spannableString.setSpan(UnderlineSpan(), it.startIndex,
                it.endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            if (nativeSpeakerMode) {
                spannableString.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(this,
                    R.color.darker_green)), it.startIndex,
                    it.endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else if (it.scoreType != PhonemeScoreType.NO_SCORE) {
                val colorType =
                    if (it.scoreType == PhonemeScoreType.NORMAL)
                        R.color.darker_green
                    else if (it.scoreType == PhonemeScoreType.WARNING)
                        R.color.color_speak_almost
                    else
                        R.color.red

                spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, colorType)),
                    it.startIndex, it.endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        //Set the sentence content, with the highlighting
        exerciseView?.text = spannableString
    }

    /**
     * Plays a random sound for the score type as a system sound; the total score, favorite button
     * and button states are updated only when the sound finishes, so they change after the sound
     * ends.
     */
    private fun playScoreSound(scoreType: ScoreType?) {
        player.playSound(MusicHolder.getRandomScoreMusic(scoreType), SoundPlayer.SoundType.SYSTEM_SOUND,
            object: SoundPlayer.SoundPlayerCallback {
                override fun onStart() {
                }

                override fun onUpdate() {
                }

                override fun onFinished() {
                    updateScoreView()
                    activateFavButton(favIcon, scoreCalculator, gameScreenHelper, true)
                    updateButtonVisibility()
                    updateFavVisibility(true)
                }
            })
    }

    /**
     * Shows a message with no emoji or firework animation.
     */
    private fun showMessage(type: ElsaMessageType?) {
        showMessageWithEmoji(type, false)
    }

    /**
     * Fills the chat box for the type. Title, message, hint button and ring are hidden and reset
     * to default colors first, so each type shows only what it sets; afterwards the box is hidden
     * if both texts are empty and long messages are clamped to four lines.
     */
    private fun showMessageWithEmoji(type: ElsaMessageType?, playEmoji: Boolean) {
        elsaMessageLayout?.visibility = View.VISIBLE
        playHint?.visibility = View.GONE
        chatMessage?.visibility = View.GONE
        chatMessage?.setTextColor(ContextCompat.getColor(this, R.color.sound_game_v3_chat_color))
        chatTitle?.visibility = View.GONE
        chatTitle?.setTextColor(ContextCompat.getColor(this, R.color.sound_game_v3_chat_color))
        circularProgressLayout?.visibility = View.GONE

        // A null type shows the your-turn text, the same as USER_TRY.
        if (type == null) {
            showYourTurnMessage()
        } else {
            when (type) {
                ElsaMessageType.INTRO -> {
                    chatTitle?.text = getString(R.string.sound_game_v3_welcome)
                    chatMessage?.text = getString(R.string.sound_game_v3_press)
                    chatTitle?.visibility = View.VISIBLE
                    chatMessage?.visibility = View.VISIBLE
                }

                ElsaMessageType.USER_TRY -> showYourTurnMessage()

                // Shows the sentence in quotes while the reference audio plays.
                ElsaMessageType.QUESTION -> {
                    chatMessage?.text = "\"" + content!!.sentence + "\""

                    chatMessage?.visibility = View.VISIBLE
                }

                // With flagWarnNoSpeech off the text is always background_too_noisy. With it on: a
                // result whose sentence was not decoded gives sentence_not_decoded_error, a
                // decoded result without speech gives elsa_didnt_hear, and anything else, a null
                // result included, gives background_too_noisy.
                ElsaMessageType.NOT_SURE -> {
                    val resources = this.resources
                    val localVar = recorderResult
                    val message: String = resources.getString(
                        when {
                            flagWarnNoSpeech -> if (localVar != null && !localVar.isSentenceDecoded) {
                                R.string.sentence_not_decoded_error
                            } else if (flagWarnNoSpeech) {
                                if (localVar != null && !localVar.isHasSpeech) R.string.elsa_didnt_hear else R.string.background_too_noisy
                            } else R.string.background_too_noisy
                            else -> {
                                R.string.background_too_noisy
                            }
                        })

                    // Set the message on the textview
                    chatMessage?.text = message

                    chatMessage?.visibility = View.VISIBLE
                }

                // The result type follows the mode: feedback mode reads scoreType, the other mode
                // streamScoreTypeUser; without a calculator it is null.
                ElsaMessageType.HINT -> {

                    val scoreType: ScoreType? = if (scoreCalculator != null) {
                        if (feedbackMode) scoreCalculator?.scoreType else scoreCalculator?.streamScoreTypeUser
                    } else {
                        null
                    }

                    // Feedback mode writes its own title and hint; the other mode hands off to
                    // showResultScore, which fills the title, the bold percentage and the ring.
                    if (feedbackMode) {
                        if (scoreType != null) {
                            when (scoreType) {
                                // A correct result shows the excellent title and native-speaker
                                // text, with the love emoji and firework only when the caller
                                // asked for emoji.
                                ScoreType.CORRECT -> {
                                    chatTitle?.text = getString(R.string.sound_game_v3_excellent)
                                    chatTitle?.visibility = View.VISIBLE
                                    chatTitle?.setTextColor(ContextCompat.getColor(this,
                                        R.color.sound_game_v3_correct_color))

                                    chatMessage?.text = getString(R.string.you_sound_native_speaker)
                                    chatMessage?.visibility = View.VISIBLE

                                    if (playEmoji) {
                                        playEmojiAnimation(R.raw.love_emoji_anim)
                                        playFireworkAnimation()
                                    }
                                }

                                // Both non-passing types fetch feedback for the current
                                // feedbackCount, so re-showing the message can pick a different
                                // hint; the hint is shown and tracked only when its text is
                                // non-empty.
                                ScoreType.ALMOST_CORRECT, ScoreType.INCORRECT -> {
                                    feedbackCount++
                                    if (feedbackMode) {
                                        // Feedback message
                                        feedbackInfo = getFeedbackInfo(feedbackCount, scoreCalculator,
                                                playHint, chatMessage)

                                        val hintMsg = feedbackInfo?.feedback
                                        val feedbackAudioPath = feedbackInfo?.feedbackAudioFilePath

                                        if (!hintMsg.isNullOrEmpty()) {
                                            if (summaryTracker != null && feedbackInfo != null
                                                    && !StringUtils.isNullOrEmpty(feedbackInfo?.feedback)) {
                                                summaryTracker.onHintShown(feedbackInfo)
                                            }

                                            chatMessage?.text = hintMsg
                                            chatMessage?.visibility = View.VISIBLE
                                        }

                                        // ALMOST_CORRECT gets the almost title and color;
                                        // INCORRECT gets try-again and the incorrect color.
                                        val message = if (scoreType == ScoreType.ALMOST_CORRECT)
                                            getString(R.string.almost_not_quite)
                                        else
                                            getString(R.string.sound_game_v3_try_again)

                                        chatTitle?.text = message

                                        chatTitle?.setTextColor(ContextCompat.getColor(this,
                                                if (scoreType == ScoreType.ALMOST_CORRECT)
                                                    R.color.sound_game_v3_almost_correct_color
                                                else
                                                    R.color.sound_game_v3_incorrect_color))
                                        chatTitle?.visibility = View.VISIBLE

                                        // The hint play button stays INVISIBLE, keeping its layout
                                        // space, unless the feedback audio path is set and the
                                        // file exists on disk.
                                        playHint?.visibility =
                                                if (feedbackAudioPath.isNullOrEmpty() || !FileUtils.isFileExists(feedbackAudioPath))
                                                    View.INVISIBLE
                                                else
                                                    View.VISIBLE

                                        // The kiss emoji goes with ALMOST_CORRECT and the sad
                                        // emoji with INCORRECT; no firework plays for either.
                                        if (playEmoji) {
                                            playEmojiAnimation(
                                                    if (scoreType == ScoreType.ALMOST_CORRECT)
                                                        R.raw.kiss_emoji_anim
                                                    else
                                                        R.raw.sad_emoji_anim)
                                        }
                                    }
                                }

                                else -> {
                                }
                            }
                        } else {
                            // Feedback mode with no score type falls back to the your-turn prompt.
                            showYourTurnMessage()
                        }
                    } else {
                        showResultScore(playEmoji)
                    }
                }
                // While recording the chat container is hidden and only the dot-progress text
                // reading the listening string is shown.
                ElsaMessageType.RECORDING -> {
                    this.findViewById<View>(R.id.message_container).visibility = View.GONE
                    findViewById<TextView>(R.id.dot_progress_text).let {
                        it.text = getString(R.string.i_am_listening)
                    }
                    uiHelper?.showDotProgressTextOnly()
                }
                // Checking after recording swaps the dot text; the container stays hidden until
                // onStopDotProgress or another message brings it back.
                ElsaMessageType.RECORDER_CHECKING -> {
                    findViewById<TextView>(R.id.dot_progress_text).let {
                        it.text = getString(R.string.lets_see)
                    }
                    this.findViewById<View>(R.id.message_container).visibility = View.GONE
                }
                //default is USER_TRY
                else -> {
                    showYourTurnMessage()
                }
            }
        }

        // Every type except the two recording states puts the chat container back, undoing the
        // hide from those states.
        if (type != ElsaMessageType.RECORDER_CHECKING && type != ElsaMessageType.RECORDING) {
            this.findViewById<View>(R.id.message_container).visibility = View.VISIBLE
        }

        // Both texts empty leaves an empty box, so the whole chat layout is hidden but keeps its
        // space.
        if (chatTitle?.text.isNullOrEmpty() && chatMessage?.text.isNullOrEmpty()) {
            elsaMessageLayout?.visibility = View.INVISIBLE
        }

        // Posted so lineCount is read after the new text is laid out; more than four lines clamps
        // the message to four and shows the down arrow.
        chatMessage?.post {
            lineCount = chatMessage?.lineCount!!
            if (lineCount > 4) {
                chatMessage?.maxLines = 4
                chatBoxDownArrow?.visibility = View.VISIBLE
                chatBoxDownArrow?.setImageResource(R.drawable.chatbox_down_arrow)
            } else {
                chatBoxDownArrow?.visibility = View.GONE
            }
        }

        // The arrow switches between four lines and the full measured count, flipping its icon;
        // the listener is set again on each message but reads the current lineCount.
        chatBoxDownArrow?.setOnClickListener {
            if (chatMessage != null && chatMessage?.maxLines == 4) {
                chatMessage?.maxLines = lineCount
                chatBoxDownArrow?.setImageResource(R.drawable.chatbox_up_arrow)
            } else {
                chatMessage?.maxLines = 4
                chatBoxDownArrow?.setImageResource(R.drawable.chatbox_down_arrow)
            }
        }
    }

    /**
     * Starts a question. If the sentence is missing it shows a failure toast and closes the
     * screen. Outside onboarding, the first time the speaker pointer is unseen it shows the intro
     * and returns without playing the question audio; otherwise it plays the question file when
     * autoPlay is true.
     */
    private fun showQuestion(autoPlay: Boolean) {
        val speakingContent = content
        if (speakingContent != null && !StringUtils.isNullOrEmpty(speakingContent.sentence)) {
            resetSentenceText()
            updateFavVisibility(false)
            // Onboarding records the first phrase screen for question index 0 or 1.
            if (onBoardingGame && currentQuestionIndex in 0..1) {
                analyticsTracker?.recordOnBoardingEvent(AnalyticsEvent.ONBOARDING_SCREEN_SHOWN, "phrase1")
            }
            // The question audio path is relative to resourcePath; if the file does not exist,
            // nothing is played and no message is set.
            val audioFile = File(resourcePath + speakingContent.audioPath)
            if (!onBoardingGame && handPointerHelper?.isPointerAdvancedCurriculumSpeakerShown == false) {
                // First time: welcome the user before the question is played
                showMessage(ElsaMessageType.INTRO)
                if (autoPlay) {
                    // After the welcome sound the speaker pointer is marked tapped, so the next
                    // showQuestion skips the intro; the stop button is disabled while the welcome
                    // plays.
                    playSoundWithCallback(R.raw.welcome, object : SoundPlayCallback {
                        override fun onFinished() {
                            if (!onBoardingGame) {
                                handPointerHelper?.onPointerAdvancedCurriculumSpeakerTapped()
                            }
                            stopAudioView?.isEnabled = true
                            resetSentenceText()
                            playSpeakerFocusAnimation()
                            if (onBoardingGame) {
                                recordButton?.isEnabled = false
                            }
                        }

                        override fun onStart() {
                            stopAudioView?.isEnabled = false
                        }
                    })
                }
                return
            }
            if (audioFile.exists()) {
                // The chat box is hidden while the question plays; with autoPlay false it stays
                // hidden and the user starts playback from the speaker button.
                elsaMessageLayout?.visibility = View.INVISIBLE
                if (autoPlay) {
                    // During playback feedback mode shows all reference phonemes in green; the
                    // other mode uses displaySentence, which changes nothing when no result exists
                    // yet.
                    if (feedbackMode) {
                        highlightPhonemes(content!!.phonemes, true)
                    } else {
                        displaySentence()
                    }
                    if (onBoardingGame) {
                        playUserRecording(audioFile)
                    } else {
                        // After the audio the plain sentence and your-turn text return, and mic
                        // focus is scheduled for five seconds later unless the user acts first.
                        playFileWithCallback(audioFile, object : SoundPlayCallback {
                            override fun onFinished() {
                                resetSentenceText()
                                elsaMessageLayout?.visibility = View.VISIBLE
                                showMessage(ElsaMessageType.USER_TRY)
                                scheduleMicFocus()
                            }

                            override fun onStart() {
                            }
                        })
                    }
                }
            }
        } else {
            // An empty lesson cannot be played, so the screen closes; the onboarding exit
            // animation is applied after finish.
            AlertUtils.showToast(resources.getString(R.string.failed_to_load_lesson))
            finish()
            configExitTransitionForOnboardingGameV4()
        }
    }

    /**
     * Screen coordinates of the view as [x, y], taken from getLocationOnScreen.
     */
    private fun getViewLocation(view: View): IntArray {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return location
    }

    /**
     * Cancelling the emoji fires the listener's cancel hook, which zooms the emoji out and
     * restores the avatar; the firework is hidden as well.
     */
    private fun stopEmojiAndFireworkAnimations() {
        if (emojiAnimationView?.isAnimating == true) {
            emojiAnimationView?.cancelAnimation()
        }
        if (fireworkAnimationView?.isAnimating == true) {
            fireworkAnimationView?.cancelAnimation()
            fireworkAnimationView?.visibility = View.INVISIBLE
        }
    }

    /**
     * Loads the raw Lottie resource and starts it; the listener set in setupEmojiAnimationListener
     * hides the avatar at start.
     */
    private fun playEmojiAnimation(animationRes: Int) {
        emojiAnimationView?.setAnimation(animationRes)
        emojiAnimationView?.playAnimation()
    }

    /**
     * Binds views and listeners once from onCreate. Views used by showQuestion and showMessage,
     * and the helpers, must be bound before the nextQuestion call near the end, because it shows
     * the first question at once.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initViews(rootView: View) {
        stopAudioView = rootView.findViewById(R.id.stop_audio)
        // Stops playback and restores the last result message when a result exists, otherwise the
        // your-turn text; the stop button hides itself even if nothing was playing.
        stopAudioView?.setOnClickListener {
            if (player.isPlaying) {
                player.onStop()
                showMessage(if (scoreCalculator != null && messageType != null) messageType else ElsaMessageType.USER_TRY)
            }
            stopAudioView?.visibility = View.GONE
            updateButtonVisibility()
        }

        val pointsLayout = findViewById<LinearLayout>(R.id.points_layout)
        // Points are INVISIBLE for word lists, keeping their space, and GONE for onboarding.
        pointsLayout.visibility = if (isFromWordList) View.INVISIBLE else if (onBoardingGame) View.GONE else View.VISIBLE
        val lookUpLayout = rootView.findViewById<LinearLayout>(R.id.ll_lookup)

        handPointerHelper = HandPointerHelper(GlobalContext.get(GlobalContext.PREFS))
        uiHelper = UIHelper(this, this, rootView, true)
        (findViewById<View>(R.id.dot_progress_bar) as DotProgressBar).init(R.color.black)
        // Needs uiHelper, so the order of these two constructions matters.
        gameScreenHelper = GameScreenHelper(this, summaryTracker, player, recorderHelper, uiHelper)
        slowPlaybackEnabled = PlaybackSpeedHelper().isSlowPlaybackEnabled

        progressBar = rootView.findViewById(R.id.game_progress_bar)
        progressBarAnimation = ProgressBarAnimation(progressBar)
        // Onboarding uses a 0–100 scale that nextQuestion fills in steps of 25; other games use
        // the exercise count, so progress counts questions. Word bank entries hide the bar and set
        // no maximum.
        progressBar?.visibility = if (isFromWordBank()) View.INVISIBLE else View.VISIBLE
        if (onBoardingGame) {
            setLightStatusBar()
            skipButtonText = rootView.findViewById(R.id.skip_button_text)
            skipButtonText?.visibility = View.INVISIBLE
            progressBar?.setMax(100f)
        } else if (!isFromWordBank()) {
            progressBar?.setMax(exercises.size.toFloat())
        }

        exerciseView = rootView.findViewById(R.id.exercise)
        // Opens word feedback on touch and returns false, so the text view still gets the event.
        exerciseView?.setOnTouchListener { _, event ->
            showWordFeedbackAt(event)
            false
        }

        chatTitle = rootView.findViewById(R.id.chat_title)
        chatMessage = rootView.findViewById(R.id.chat_message_part1)
        chatMessage?.typeface = FontUtils.getSFPRODISPLAYTextRegularTypeFace(this)
        // Tapping the hint text plays the hint audio, but only while the hint button is visible.
        chatMessage?.setOnClickListener {
            if (playHint?.visibility == View.VISIBLE) {
                playHint?.performClick()
            }
        }

        elsaAvatarIcon = findViewById(R.id.chat_icon)
        elsaMessageLayout = findViewById(R.id.elsa_chat_box)
        emojiAnimationView = findViewById(R.id.emoji_animation_view)
        setupEmojiAnimationListener()
        fireworkAnimationView = findViewById(R.id.firework_animation_view)
        favIcon = findViewById(R.id.fav_icon)

        earIcon = findViewById(R.id.ear_icon)
        // Replays the learner's last recording from the fixed practice path; it is ignored while
        // recording and shows a toast if no recording exists yet.
        earIcon?.setOnClickListener {
            if (!recorderHelper.isRecording) {
                stopSpeakerFocus()
                val userAudio = File(AppDirectoryPath.USER_PRACTICE_SPEECH_PATH)
                if (userAudio.exists()) {
                    summaryTracker.onUserPlaybackButtonPress()
                    playFileWithCallback(userAudio, object : SoundPlayCallback {
                        override fun onFinished() {
                            showMicFocus()
                        }

                        override fun onStart() {
                            hideMicFocusAnimation()
                        }
                    })
                } else {
                    AlertUtils.showShortToast(getString(R.string.curriculum_no_voice_recorder))
                }
            }
        }

        circularProgressLayout = findViewById(R.id.circular_progress_layout)
        circularProgressLayout?.visibility = View.GONE
        circularProgressBar = findViewById(R.id.circular_progressbar)
        nativeSpeakerPercentageView = findViewById(R.id.native_speaker_percentage)

        val menuBar = rootView.findViewById<ImageView>(R.id.menu_bar)
        menuBar.visibility = if (onBoardingGame) View.INVISIBLE else View.VISIBLE
        menuBar.setOnClickListener {
            onQuitRequested()
        }

        micIcon = findViewById(R.id.mic_icon)
        micFocusAnimation = findViewById(R.id.mic_focus_animation)
        recordButton = rootView.findViewById(R.id.record_button)
        recordButton?.lineColor = R.color.white
        recordButton?.setBackgroundResource(R.drawable.sound_game_v3_mic_selector)
        // Both a tap and a long press toggle recording; the long press returns true, so no tap
        // follows it.
        recordButton?.setOnClickListener {
            onRecordButtonClicked()
        }
        recordButton?.setOnLongClickListener {
            onRecordButtonClicked()
            true
        }

        speakerFocusAnimation = rootView.findViewById(R.id.speaker_focus_animation)
        speakerButton = rootView.findViewById(R.id.speaker_button)
        speakerButton?.setOnClickListener {
            onSpeakerClicked(PlaybackSpeed.NORMAL)
        }

        slowPlaybackIcon = rootView.findViewById(R.id.slow_playback_icon)
        // When slow playback is off the icon is removed and gets no listener.
        if (slowPlaybackEnabled) {
            slowPlaybackIcon?.setOnClickListener {
                onSpeakerClicked(PlaybackSpeed.SLOW)
            }
        } else {
            slowPlaybackIcon?.visibility = View.GONE
        }

        totalScoreView = rootView.findViewById(R.id.total_score_view)
        totalScoreView.text = "0"

        // The toggle's saved state sets the starting mode, but onboarding games and word lists
        // always run in the plain mode with the toggle hidden; wordListDataPrefsHandler is already
        // set by onCreate at this point.
        val toggle = findViewById<FeedbackModeToggleButton>(R.id.toggle_mode)
        feedbackMode = toggle.currentState
        if (isOnBoardingGame || wordListDataPrefsHandler != null) {
            feedbackMode = false
            toggle.visibility = View.INVISIBLE
        }
        summaryTracker.switchFeedbackMode(feedbackMode)
        // Switching mode redraws the sentence and, when a result exists, re-shows its message
        // under the new mode's score type.
        toggle.setOnStateChangeListener(object : FirasansToggleButton.OnStateChangeListener {
            override fun onStateChanged(state: Boolean) {
                feedbackMode = state
                summaryTracker.switchFeedbackMode(feedbackMode)
                refreshFeedbackDisplay()
                if (scoreCalculator != null && messageType != null) {
                    showMessage(messageType)
                }
            }
        })

        videoPagerLayout = findViewById(R.id.ll_video_pager)
        videoPagerLayout?.visibility = View.GONE
        // The video layer consumes all touches so they do not reach the game underneath.
        videoPagerLayout?.setOnTouchListener { _, _ -> true }

        videoIcon = findViewById(R.id.video_icon)
        videoIcon?.setOnClickListener {
            showVideoPager()
        }

        lookUpViewPager = findViewById(R.id.lookup_viewpager)

        playHint = findViewById(R.id.play_hint)
        playHint?.setOnClickListener {
            playHintAudio()
        }

        toolTipPhraseLayout = findViewById(R.id.rl_tooltip_phrase)
        toolTipLayout = findViewById(R.id.ll_tooltip)
        toolTipPhraseLayout?.visibility = View.GONE
        toolTipLayout?.visibility = View.GONE

        // Shows the first question; the see-more views and chat arrow below are still unbound
        // while it runs.
        nextQuestion()
        setupLookUpToggle()

        seeMoreLayout = findViewById(R.id.rl_see_more)
        seeMoreMessage = findViewById(R.id.tv_see_more_message)
        closeLayout = findViewById(R.id.ll_close)
        closeExitLayout = findViewById(R.id.ll_close_exit)
        seeMoreContainer = findViewById(R.id.ll_see_more)
        seeMoreLayout?.visibility = View.GONE
        closeLayout?.setOnClickListener {
            seeMoreLayout?.visibility = View.GONE
        }
        // Touching outside the see-more card closes it, while the container below consumes touches
        // so taps on the card itself do not close it.
        closeExitLayout?.setOnTouchListener { _, _ ->
            seeMoreLayout?.visibility = View.GONE
            true
        }
        seeMoreContainer?.setOnTouchListener { _, _ -> true }

        chatBoxDownArrow = findViewById(R.id.iv_chat_box_down_arrow)
        chatBoxDownArrow?.visibility = View.GONE
    }

    /**
     * Plays the reference audio at the given speed only if the file exists and no recording is
     * running. During playback the sentence shows result phonemes, or the reference phonemes when
     * no result exists, all in green.
     */
    private fun playSpeakerAudio(speed: PlaybackSpeed) {
        val audioFile = File(audioPath)
        if (audioFile.exists() && !isRecording()) {
            player.playSound(audioFile, speed,
                object : SoundPlayer.SoundPlayerCallback {
                    override fun onStart() {
                        updateButtonVisibility()

                        showMessage(ElsaMessageType.QUESTION)

                        stopEmojiAndFireworkAnimations()

                        val phonemes =
                            scoreCalculator?.resultPhonemes ?: content.phonemes
                        highlightPhonemes(phonemes, true)

                        hideMicFocusAnimation()
                    }

                    override fun onUpdate() {
                        //DO NOTHING
                    }

                    // Afterwards the result view and last message return; outside onboarding, if
                    // the mic pointer has not been shown yet the your-turn prompt plays, otherwise
                    // the mic focus is revealed if still running.
                    override fun onFinished() {
                        refreshFeedbackDisplay()

                        showMessage(if (scoreCalculator == null || messageType == null) ElsaMessageType.USER_TRY else messageType)

                        if (onBoardingGame) {
                            updateButtonVisibility()
                            showMicFocus()
                        } else if (handPointerHelper != null && !handPointerHelper!!.isPointerAdvancedCurriculumMicShown) {
                            playYourTurnPrompt()
                        } else {
                            updateButtonVisibility()
                            showMicFocus()
                        }
                    }
                })
        }
    }

    /**
     * Plain-mode result view: the percentage text, title color and ring are set from the score
     * type, and in feedback mode the ring is hidden instead.
     */
    private fun showResultScore(playEmoji: Boolean) {
        if (!feedbackMode) {
            // The percentage is truncated to an integer; 87.6 becomes 87.
            val percentageFloat = recorderResult?.nativenessScorePercentageUser?.toInt()

            val youSound = getString(R.string.you_sound, ScoreFormatter.formatPercentage(percentageFloat?.toFloat() ?: 0f, true, false))
            // Bolds the number and percent sign, assuming the formatted text has the integer
            // digits right before the first '%'; with 87 and '%' at index 12 the span is 10 to 13,
            // covering "87%".
            val indexOf = youSound.indexOf("%")
            val spanStart = indexOf - percentageFloat.toString().length
            val spanEnd = indexOf + 1
            val bold = SpannableString(youSound)
            bold.setSpan(StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            chatMessage?.text = bold

            val score = recorderResult?.scoreTypeUser

            val percentageSymbolView = findViewById<TextView>(R.id.percentage_symbol_view)

            nativeSpeakerPercentageView?.text = percentageFloat.toString()
            // With no score type the title stays hidden and the ring keeps its previous progress
            // and color.
            if (score != null) {
                when (score) {
                    ScoreType.CORRECT -> {
                        chatTitle?.text =  getString(R.string.sound_game_v3_excellent)
                        val color = ContextCompat.getColor(this, R.color.sound_game_v3_correct_color)
                        chatTitle?.setTextColor(color)
                        nativeSpeakerPercentageView?.setTextColor(color)
                        percentageSymbolView.setTextColor(color)
                        updateCircularProgress(percentageFloat ?: 0, color)

                        if (playEmoji) {
                            playEmojiAnimation(R.raw.love_emoji_anim)
                            playFireworkAnimation()
                        }
                    }
                    ScoreType.ALMOST_CORRECT -> {
                        chatTitle?.text =  getString(R.string.almost_not_quite)
                        val color = ContextCompat.getColor(this,
                                R.color.sound_game_v3_almost_correct_color)
                        chatTitle?.setTextColor(color)
                        nativeSpeakerPercentageView?.setTextColor(color)
                        percentageSymbolView.setTextColor(color)
                        updateCircularProgress(percentageFloat ?: 0, color)

                        if (playEmoji) {
                            playEmojiAnimation(R.raw.kiss_emoji_anim)
                        }
                    }
                    ScoreType.INCORRECT -> {
                        chatTitle?.text = getString(R.string.sound_game_v3_try_again)
                        val color = ContextCompat.getColor(this, R.color.sound_game_v3_incorrect_color)
                        chatTitle?.setTextColor(color)
                        nativeSpeakerPercentageView?.setTextColor(color)
                        percentageSymbolView.setTextColor(color)
                        updateCircularProgress(percentageFloat ?: 0, color)

                        if (playEmoji) {
                            playEmojiAnimation(R.raw.sad_emoji_anim)
                        }
                    }
                    else -> {
                    }
                }
                chatTitle?.visibility = View.VISIBLE
                chatMessage?.visibility = View.VISIBLE
            }

            if (onBoardingGame) {
                // The tooltip runs after this method has made the ring visible, so the ring has a
                // size and position when showTooltip copies it into a bitmap.
                Handler().postDelayed({
                    showTooltip()
                }, 500)
            }

            circularProgressLayout?.visibility = View.VISIBLE
        } else {
            circularProgressLayout?.visibility = View.GONE
        }
    }

    /**
     * While an emoji plays the Elsa avatar is hidden; start zooms the emoji in and both end and
     * cancel zoom it out over 400 ms and restore the avatar.
     */
    private fun setupEmojiAnimationListener() {
        emojiAnimationView?.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                val duration: Long = 400
                YoYo.with(Techniques.ZoomOut).duration(duration).playOn(emojiAnimationView)
                elsaAvatarIcon?.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator?) {
                val duration: Long = 400
                YoYo.with(Techniques.ZoomOut).duration(duration).playOn(emojiAnimationView)
                elsaAvatarIcon?.visibility = View.VISIBLE
            }

            override fun onAnimationStart(animation: Animator?) {
                elsaAvatarIcon?.visibility = View.INVISIBLE
                val duration: Long = 400
                YoYo.with(Techniques.ZoomIn).duration(duration).playOn(emojiAnimationView)
            }
        })
    }

    /**
     * The favorite icon appears only outside word lists and onboarding, and hides as INVISIBLE so
     * layout does not shift.
     */
    private fun updateFavVisibility(visible: Boolean) {
        favIcon?.visibility = if (visible && wordListDataPrefsHandler == null && !onBoardingGame) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Ignored while recording; word bank entries are handed to onSkipWordBankEntry, other games
     * stop celebration animations and advance.
     */
    private fun skipToNextQuestion() {
        if (!isRecording()) {
            handPointerHelper?.onPointerAdvancedCurriculumSkipTapped()
            summaryTracker.onSkipButtonPress()
            if (isFromWordBank()) {
                onSkipWordBankEntry()
            } else {
                stopEmojiAndFireworkAnimations()
                nextQuestion()
            }
        }
    }

    /**
     * Hides the mic focus but leaves it running, so showMicFocus can reveal it again after other
     * audio finishes.
     */
    private fun hideMicFocusAnimation() {
        if (micFocusAnimation?.isAnimating == true) {
            micFocusAnimation?.visibility = View.INVISIBLE
        }
    }

    /**
     * The video icon appears only after a non-passing result, when a video exists, outside
     * onboarding and while not recording.
     */
    private fun updateVideoIconVisibility() {
        val scoreType = if (feedbackMode) scoreCalculator?.scoreType else scoreCalculator?.streamScoreTypeUser
        videoIcon?.visibility = if (!onBoardingGame && videoAvailable &&
                (scoreType == ScoreType.ALMOST_CORRECT || scoreType == ScoreType.INCORRECT) && !isRecording())
            View.VISIBLE
        else
            View.GONE
    }

    /**
     * Each toggle change stores the state and rebuilds the look-up pager; tapping the surrounding
     * layout flips the toggle, which also fires the listener.
     */
    private fun setupLookUpToggle() {
        val toggleLookUp = findViewById<ToggleButton>(R.id.toggle_lookup)
        val lookUpToggleLayout = findViewById<LinearLayout>(R.id.ll_lookup_toggle)
        toggleLookUp.setOnCheckedChangeListener { _, isChecked ->
            lookUpEnabled = isChecked
            if (isChecked) {
                summaryTracker?.onMoreButtonPress()
            }
            setupLookUpPager()
        }
        lookUpToggleLayout.setOnClickListener {
            toggleLookUp.toggle()
        }
    }

    /**
     * On the last question (not word bank) the bar animates to its final value and the game
     * finishes; otherwise the index advances, per-question state is cleared, the bar animates and
     * the new question is shown. Onboarding steps are 25→50 for index 0, then current→75, and
     * 75→100 at the end.
     */
    private fun nextQuestion() {
        if (!isFromWordBank() && isLastQuestionShowing()) {
            progressBarAnimation?.applyAnimation(if (!onBoardingGame) currentQuestionIndex.toFloat() else 75f,
                    if (onBoardingGame) 100f else (currentQuestionIndex + 1).toFloat())
            progressBarAnimation?.duration = 400L
            progressBar?.startAnimation(progressBarAnimation)
            stopSpeakerFocus()
            stopMicFocusAndHandler()
            onGameFinished()
        } else {
            if (!isFromWordBank()) {
                // Word bank entries keep the index, since onMoveToNextQuestion supplies their
                // content.
                currentQuestionIndex++
            }
            onMoveToNextQuestion()
            // Cleared before showQuestion, because the display methods it calls read these fields.
            messageType = null
            scoreCalculator = null
            recorderResult = null
            attemptCount = 0
            feedbackCount = 0
            timeOutCount = 0
            lineCount = 0
            feedbackInfo = null
            progressBarAnimation?.duration = 400L
            if (onBoardingGame) {
                val from: Float? = if (currentQuestionIndex == 0) 25f else progressBar?.progress
                val to = if (currentQuestionIndex == 0) 50f else 75f
                progressBarAnimation?.applyAnimation(from, to)
                progressBar?.startAnimation(progressBarAnimation)
            } else if (!isFromWordBank()) {
                // With a question-count scale, index 3 animates 2→3; index 0 sets the bar to 0
                // without animation.
                if (currentQuestionIndex > 0) {
                    progressBarAnimation?.applyAnimation((currentQuestionIndex - 1).toFloat(), currentQuestionIndex.toFloat())
                    progressBar?.startAnimation(progressBarAnimation)
                } else {
                    progressBar?.setProgress(0f)
                }
            }

            videoAdapter?.clearYoutubeVideoFragment()

            // The question autoplays only when recording permission is granted and there is no
            // intro audio URL.
            showQuestion(isRecordingPermissionsGranted() && introAudioUrl.isNullOrEmpty())

            videoAvailable = youtubeVideoPathI18n.isNotEmpty() || youtubeVideoPath.isNotEmpty()
            videoIcon?.visibility = View.GONE
            setupLookUpPager()
            autoDownloadNextRefFile()
            updateButtonVisibility()
            onNextQuestionShown()
        }
    }

    /**
     * Toggles recording. Starting clears the previous result, marks the button active and asks the
     * helper for a stream; the listening message shows only if recording has already begun.
     * Stopping is refused while the recorder is checking or has just started, so a quick double
     * tap does not end it.
     */
    private fun onRecordButtonClicked() {
        if (!onBoardingGame) {
            handPointerHelper?.onPointerAdvancedCurriculumMicTapped()
        }
        (findViewById<View>(R.id.bottom_nav_layout) as RelativeLayout).clipChildren = false
        val sentence = content!!.sentence
        stopMicFocusAndHandler()
        if (!recorderHelper.isRecording) {
            prepareForRecording()
            recordButton?.active = true
            gameScreenHelper?.getStreamIdAndStartRecording(sentence)
            if (isRecording()) {
                showMessage(ElsaMessageType.RECORDING)
            }
            stopEmojiAndFireworkAnimations()
        } else if (!recorderHelper.isRecorderChecking && !recorderHelper.isRecordingJustStarted) {
            gameScreenHelper?.onUserStoppedRecording(sentence)
            micIcon?.visibility = View.VISIBLE
            recordButton?.stopRecordingAnimation()
            // The button stays disabled until a later updateButtonVisibility enables it again.
            recordButton?.isEnabled = false
        }
    }

    /**
     * Stops recording, videos and audio first so nothing keeps running behind the quit flow. Word
     * lists finish the game if an entry is available and otherwise quit; regular games ask for
     * confirmation and replay the question on No.
     */
    private fun onQuitRequested() {
        gameScreenHelper?.stopRecording(true)
        pauseVideos()
        player.onStop()
        if (isFromWordBank()) {
            onSkipWordBankEntry()
        } else if (wordListDataPrefsHandler != null) {
            if (gameHandler.isOneEntryAvailable()) {
                onGameFinished()
            } else {
                summaryTracker?.onQuitLevel(content.sentence)
                finish()
            }
        } else {
            showQuitLevelDialog(object : AlertUtils.YesNoCallBack {
                override fun onNoButtonPress() {
                    updateButtonVisibility()
                    restartQuestion()
                }

                override fun onYesButtonPress() {
                    quitLevel()
                }
            })
        }
    }

    /**
     * Clears the result so the sentence returns to its plain form and the favorite hides before a
     * new recording starts.
     */
    private fun prepareForRecording() {
        pauseVideos()
        scoreCalculator = null
        recorderResult = null
        clearFeedbackCheck()
        resetSentenceText()
        updateFavVisibility(false)
        updateButtonVisibility()
    }

    /**
     * Builds a new video adapter each time the icon is tapped; the previous page listener is
     * removed first so only one listener is attached.
     */
    private fun showVideoPager() {
        videoPagerLayout?.visibility = View.VISIBLE
        val videoPager = findViewById<ViewPager>(R.id.video_viewpager)
        videoAdapter = VideoViewPagerAdapter(this, supportFragmentManager, content, youtubeVideoPathI18n,
                youtubeVideoPath, lessonId, moduleId, false)
        videoPager.adapter = videoAdapter
        findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(videoPager, true)
        videoPageChangeListener?.let { videoPager.removeOnPageChangeListener(it) }
        videoPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                videoAdapter?.initYouTubePlayer(position)
                videoAdapter?.getTextAttr(position)
            }
        }.also { videoPageChangeListener = it })
    }

    private fun pauseVideos() {
        videoAdapter?.youtubeVideoFragment?.pauseVideo()
        videoAdapter?.youtubeVideoI18nFragment?.pauseVideo()
    }

    private fun playFireworkAnimation() {
        fireworkAnimationView?.visibility = View.VISIBLE
        fireworkAnimationView?.playAnimation()
    }

    /**
     * Plays the hint audio only if nothing else is playing, the feedback has an audio path, the
     * file exists and no recording is running.
     */
    private fun playHintAudio() {
        if (!player.isPlaying) {
            if (feedbackInfo != null && !StringUtils.isNullOrEmpty(feedbackInfo.feedbackAudioFilePath)) {
                val hintAudio = File(feedbackInfo.feedbackAudioFilePath)
                if (hintAudio.exists() && !isRecording()) {
                    summaryTracker?.onHintPlayButtonPress(feedbackInfo.isAutoHint)
                    playFileWithCallback(hintAudio, object : SoundPlayCallback {
                        override fun onFinished() {
                            showMicFocus()
                        }

                        override fun onStart() {
                            hideMicFocusAnimation()
                        }
                    })
                }
            }
        }
    }

    /**
     * Shows the your-turn text and plays its sound with the stop button disabled, then starts the
     * mic focus.
     */
    private fun playYourTurnPrompt() {
        showMessage(ElsaMessageType.USER_TRY)
        playSoundWithCallback(R.raw.your_turn, object : SoundPlayCallback {
            override fun onFinished() {
                stopAudioView?.isEnabled = true
                playMicFocusAnimation()
            }

            override fun onStart() {
                stopAudioView?.isEnabled = false
            }
        })
    }

    /**
     * Shows the sentence without result colors, sized by its length; in feedback mode the
     * reference phonemes are underlined so the learner sees which sounds are scored. Out-of-range
     * phonemes are skipped.
     */
    private fun resetSentenceText() {
        if (content != null && !content.sentence.isNullOrEmpty()) {
            val sentence = content.sentence
            val sentenceLength = sentence.length
            val spannableString = SpannableString(sentence)
            if (feedbackMode) {
                content.phonemes.forEach {
                    val startIndex = it.startIndex
                    val endIndex = it.endIndex
                    if (startIndex < 0 || sentenceLength <= startIndex) {
                        return@forEach
                    }

                    if (endIndex < 0 || sentenceLength <= endIndex) {
                        return@forEach
                    }

                    spannableString.setSpan(UnderlineSpan(), it.startIndex, it.endIndex + 1, 0)
                }
            }
            exerciseView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, exerciseTextSize(sentenceLength))
            exerciseView?.text = spannableString
        }
    }

    private fun restartQuestion() {
        showQuestion(true)
    }

    /**
     * Cancels any earlier pending focus, then starts the mic focus animation after 5000 ms unless
     * stopMicFocusAndHandler runs first.
     */
    private fun scheduleMicFocus() {
        stopMicFocusAndHandler()
        handler = Handler()
        autoAdvanceRunnable = Runnable {
            playMicFocusAnimation()
        }
        handler?.postDelayed(autoAdvanceRunnable, 5000L)
    }

    /**
     * Light status bar and screen background color, applied only on API 23 and above.
     */
    private fun setLightStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = resources.getColor(R.color.sound_game_v3_screen_bg, theme)
        }
    }

    /**
     * Rebuilds the look-up pager from scratch. Continue is offered when not in word bank, not
     * recording, not playing, and either two attempts were made, the result is ALMOST_CORRECT or
     * CORRECT, or one attempt was made in a word list or onboarding. One INCORRECT attempt in a
     * regular game gives false; a second gives true.
     */
    private fun setupLookUpPager() {
        val scoreType = if (feedbackMode) scoreCalculator?.scoreType else scoreCalculator?.streamScoreTypeUser
        val isPassed = scoreType != null && (scoreType == ScoreType.ALMOST_CORRECT || scoreType == ScoreType.CORRECT)
        val canContinue = !isFromWordBank() && !isRecording() && !player.isPlaying &&
                (attemptCount >= 2 || isPassed || attemptCount >= 1 && (isFromWordList || onBoardingGame))

        // An INCORRECT result that cannot continue yet draws attention back to the mic.
        if (!canContinue && scoreType == ScoreType.INCORRECT) {
            playMicFocusAnimation()
        }

        val indicatorLayout = findViewById<LinearLayout>(R.id.ll_indicator)
        val indicatorOne = findViewById<ImageView>(R.id.indicator_one)
        val indicatorTwo = findViewById<ImageView>(R.id.indicator_two)
        val indicatorThree = findViewById<ImageView>(R.id.indicator_three)
        val indicatorFour = findViewById<ImageView>(R.id.indicator_four)
        val indicatorFive = findViewById<ImageView>(R.id.indicator_five)
        val indicatorSix = findViewById<ImageView>(R.id.indicator_six)
        indicatorOne.visibility = View.GONE
        indicatorTwo.visibility = View.GONE
        indicatorThree.visibility = View.GONE
        indicatorFour.visibility = View.GONE
        indicatorFive.visibility = View.GONE
        indicatorSix.visibility = View.GONE

        val indicators = ArrayList<ImageView>()
        indicators.add(indicatorOne)
        indicators.add(indicatorTwo)
        indicators.add(indicatorThree)
        indicators.add(indicatorFour)
        indicators.add(indicatorFive)
        indicators.add(indicatorSix)

        // With look-up off the adapter gets no content; the pager has one page when Continue is
        // allowed and none otherwise, and the dots are hidden.
        if (!lookUpEnabled) {
            pagerAdapter = ViewPagerAdapterGameScreenV3(this, supportFragmentManager, null, "", "", "", "", "",
                    canContinue, this)
            if (canContinue) {
                lookUpViewPager?.setPageCount(1)
                lookUpViewPager?.setIsContinue(true)
            } else {
                lookUpViewPager?.setPageCount(0)
                lookUpViewPager?.setIsContinue(false)
            }
            indicatorLayout.visibility = View.INVISIBLE
        } else {
            // Swiping is disabled while the adapter is swapped and re-enabled 500 ms later by the
            // post below.
            lookUpViewPager?.disableSwiping(true)
            pagerAdapter = ViewPagerAdapterGameScreenV3(this, supportFragmentManager, content, resourcePath,
                    imagePath, imageLink, lessonId, moduleId, canContinue, this)
            lookUpViewPager?.setPageCount(pagerAdapter?.pages?.size!!)
            indicatorOne.setImageResource(R.drawable.selected_dot)
            // A single page hides the dots; otherwise one dot per page is shown.
            if (pagerAdapter?.pages?.size!! == 1) {
                indicatorLayout.visibility = View.INVISIBLE
            } else {
                indicatorLayout.visibility = View.VISIBLE
                val pageCount = pagerAdapter?.pages?.size!!
                for (x in 0 until pageCount) {
                    indicators[x].visibility = View.VISIBLE
                }
            }
        }

        lookUpViewPager?.adapter = pagerAdapter
        Handler().postDelayed({
            lookUpViewPager?.disableSwiping(false)
        }, 500)
        updateIndicatorDots(0, indicators)

        // Creates fragments by page key; pages with no matching key get null.
        lookUpViewPager?.setFragmentPagerAdapter(supportFragmentManager, object : CircularViewPager.GetFragmentItemListener {
            override fun getFragment(position: Int): Fragment? {
                return when (pagerAdapter?.pages?.get(position)) {
                    PAGE_CONTINUE -> ContinueFragment.newInstance()
                    PAGE_TRANSCRIPT -> IPAFragment.newInstance(pagerAdapter?.transcript, true,
                            this@CurriculumGameScreenV3)
                    PAGE_DESCRIPTION_EN -> DefinitionFragment.newInstance(pagerAdapter?.desEn, "en", true,
                            this@CurriculumGameScreenV3)
                    PAGE_DESCRIPTION_MOTHER_TONGUE -> DefinitionFragment.newInstance(pagerAdapter?.desMotherTongue,
                            pagerAdapter?.langMotherTongue, true, this@CurriculumGameScreenV3)
                    PAGE_ILLUSTRATION -> IllustrationFragment.newInstance(pagerAdapter?.basePath + imagePath,
                            imageLink, true)
                    PAGE_EXAMPLE -> ExampleFragment.newInstance(content.example, true, this@CurriculumGameScreenV3)
                    else -> null
                }
            }
        })

        lookUpPageChangeListener?.let { lookUpViewPager?.removeOnPageChangeListener(it) }
        lookUpViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Pager position 0 is the extra page, so position 3 selects dot 2; indexes past the
            // page list are ignored.
            override fun onPageSelected(position: Int) {
                // Position 0 is the circular pager's extra page
                if (position != 0) {
                    val index = position - 1
                    if (index < pagerAdapter?.pages?.size!!) {
                        updateIndicatorDots(index, indicators)
                    }
                }
            }
        }.also { lookUpPageChangeListener = it })
    }

    /**
     * Shows the onboarding tooltip once per install, using a preference flag set here. The real
     * ring is hidden and a bitmap copy is drawn in its place inside the highlight, and OK switches
     * to the phrase tooltip.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun showTooltip() {
        val preference: Preference? = GlobalContext.get(GlobalContext.PREFS)
        if (preference != null && !preference.toolTipShown) {
            val circularProgress = findViewById<RelativeLayout>(R.id.circular_progress_layout)
            val toolTipPhraseMessage = findViewById<LinearLayout>(R.id.ll_tooltip_phrase_message)
            val toolTipHighlightBulb = findViewById<LinearLayout>(R.id.ll_highlight_bulb)
            val toolTipOk = findViewById<TextView>(R.id.tv_tool_tip_ok)
            val toolTipPhrase = findViewById<TextView>(R.id.tv_tool_tip_phrase)
            val highlight = findViewById<ImageView>(R.id.iv_highlight)

            val bitmap = createViewBitmap(circularProgress, circularProgress.width, circularProgress.height)
            val prefs: Preference? = GlobalContext.get(GlobalContext.PREFS)
            prefs?.toolTipShown = true

            toolTipLayout?.visibility = View.VISIBLE
            toolTipLayout?.setOnTouchListener { _, _ -> true }

            highlight.visibility = View.VISIBLE
            val location = getViewLocation(circularProgress)
            val x = location[0].toFloat()
            val y = location[1].toFloat()
            val highlightSize = convertDpToPixel(78f, this)
            // The copy sits 39 dp left of the ring's left edge plus 24 dp, so 15 dp to the left,
            // and 39 dp above its top.
            highlight.x = x - highlightSize / 2f + convertDpToPixel(48f, this) / 2f
            highlight.y = y - convertDpToPixel(78f, this) / 2f
            highlight.setImageBitmap(bitmap)
            circularProgress.visibility = View.INVISIBLE

            analyticsTracker?.recordOnBoardingEvent(AnalyticsEvent.ONBOARDING_SCREEN_SHOWN, "tooltip1")

            // The bulb hint sits 51 dp below the ring's top: half the 78 dp highlight plus a 12 dp
            // gap.
            toolTipHighlightBulb.y = y + convertDpToPixel(78f, this) / 2f + convertDpToPixel(12f, this)

            toolTipOk.setOnClickListener {
                circularProgress.visibility = View.VISIBLE
                toolTipLayout?.visibility = View.GONE
                toolTipPhraseLayout?.visibility = View.VISIBLE
                toolTipPhraseLayout?.setOnTouchListener { _, _ -> true }

                val exerciseY: Float? = exerciseView?.let { getViewLocation(it) }?.get(1)?.toFloat()
                if (exerciseY != null) {
                    // The phrase copy is placed 30 dp above the exercise text and its message 72
                    // dp below; the real exercise text is hidden until the phrase is touched.
                    toolTipPhrase.y = exerciseY - convertDpToPixel(30f, this)
                    toolTipPhraseMessage.y = exerciseY + convertDpToPixel(50f, this) + convertDpToPixel(22f, this)
                }

                highlight.visibility = View.GONE
                exerciseView?.visibility = View.INVISIBLE
                analyticsTracker?.recordOnBoardingEvent(AnalyticsEvent.ONBOARDING_SCREEN_SHOWN, "tooltip2")
            }
        }
    }

    /**
     * Reveals the mic focus only if it is still running; a stopped animation stays hidden.
     */
    private fun showMicFocus() {
        if (micFocusAnimation?.isAnimating == true) {
            micFocusAnimation?.visibility = View.VISIBLE
        }
    }

    private fun showYourTurnMessage() {
        chatTitle?.text = getString(R.string.your_turn)
        chatMessage?.text = getString(R.string.tap_the_mic)
        chatTitle?.visibility = View.VISIBLE
        chatMessage?.visibility = View.VISIBLE
    }

    /**
     * Starts the mic focus only if it is not already running, so repeated calls do not restart it.
     */
    private fun playMicFocusAnimation() {
        if (micFocusAnimation?.isAnimating == false) {
            micFocusAnimation?.visibility = View.VISIBLE
            micFocusAnimation?.playAnimation()
        }
    }

    /**
     * Speaker focus starts only when the speaker button is visible and the animation is not
     * already running.
     */
    private fun playSpeakerFocusAnimation() {
        if (speakerButton?.visibility == View.VISIBLE) {
            if (speakerFocusAnimation?.isAnimating == false) {
                speakerFocusAnimation?.visibility = View.VISIBLE
                speakerFocusAnimation?.playAnimation()
            }
        }
    }

    /**
     * Fixes the font scale at 1.0 so exerciseTextSize's dimensions are not enlarged by the system
     * text size.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)
        // Ignore the system font scale
        val configuration = Configuration(newBase?.resources?.configuration)
        configuration.fontScale = 1.0f
        applyOverrideConfiguration(configuration)
    }

    override fun autoPlayReferenceAudio() {
        playSpeakerAudio(PlaybackSpeed.NORMAL)
    }

    fun configExitTransitionForOnboardingGameV4() {
        if (onBoardingGame) {
            overridePendingTransition(R.anim.flip_in_from_right, R.anim.flip_out_to_left)
        }
    }

    /**
     * densityDpi / 160 is the pixel density; at 480 dpi, 78 dp is 234 px.
     */
    fun convertDpToPixel(dp: Float, context: Context): Float {
        return dp * (context.resources.displayMetrics.densityDpi.toFloat() / 160)
    }

    override fun currentExerciseIndex(): Int {
        return currentQuestionIndex
    }

    override fun currentGame(): Game? {
        return currentGame
    }

    override fun currentTranscript(): List<TranscriptArpabet>? {
        return content.transcriptionArpabet
    }

    override fun getActivity(): Activity {
        return this
    }

    override fun getDefaultPhonemes(): List<Phoneme>? {
        return content.phonemes
    }

    override fun getDefaultStressMarkers(): List<WordStressMarker>? {
        return content.stressMarkers
    }

    override fun getExerciseId(): Int {
        return curriculumIndex
    }

    /**
     * No reference URL is supplied from this screen.
     */
    override fun getRefAudioUrl(): String? {
        return null
    }

    override fun getScreenIdentifier(): String {
        return "Sound Game V3"
    }

    override fun isScreenStopped(): Boolean {
        return screenStopped
    }

    /**
     * Reported as false here regardless of uiHelper's dot progress.
     */
    override fun isShowingDotProgress(): Boolean {
        return false
    }

    override fun onBackPressed() {
        onQuitRequested()
    }

    override fun onContinueButtonClick() {
        skipToNextQuestion()
    }

    /**
     * Without a current game the activity keeps no layout and never binds views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (currentGame == null) {
            return
        }
        setContentView(R.layout.activity_curriculum_game_screen_v3)
        onBoardingGame = isOnBoardingGame && OnBoardingHandler.isOnBoardingV4()
        // A word list resumes at the extra's index minus one because nextQuestion increments
        // before showing; an extra of 3 stores 2 and shows question 3.
        if (isFromWordList) {
            val preference: Preference? = GlobalContext.get(GlobalContext.PREFS)
            wordListDataPrefsHandler = preference?.wordListDataPrefsHandler
            val lastPlayedIndex = intent.getIntExtra("last.played.index.word.list", 0)
            if (lastPlayedIndex > 0) {
                currentQuestionIndex = lastPlayedIndex - 1
            }
        }
        val preference: Preference? = GlobalContext.get(GlobalContext.PREFS)
        preference?.updateLastPlayedGameType(GameType.PRONUNCIATION.gameType)
        analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER)
        initViews(findViewById(android.R.id.content))
    }

    /**
     * Returning from a stop replays the question; the flag is cleared before
     * updateButtonVisibility, which does nothing while it is set.
     */
    override fun onResume() {
        super.onResume()
        if (screenStopped) {
            restartQuestion()
        }
        screenStopped = false
        updateButtonVisibility()
        gameScreenHelper?.onActivityResume()
    }

    override fun onResumeGameBase() {
        restartQuestion()
    }

    /**
     * Shows the checking text with the chat container hidden, and the mic icon again.
     */
    override fun onShowDotProgress() {
        showMessage(ElsaMessageType.RECORDER_CHECKING)
        micIcon?.visibility = View.VISIBLE
    }

    override fun onStartShowingDotProgress() {
    }

    /**
     * Only the first stop notifies the helper; further stops before a resume do nothing.
     */
    override fun onStop() {
        super.onStop()
        if (!screenStopped) {
            screenStopped = true
            gameScreenHelper?.onActivityStop()
        }
    }

    /**
     * Brings the your-turn text back only if a recording state hid the chat container.
     */
    override fun onStopDotProgress() {
        if (findViewById<View>(R.id.message_container).visibility == View.GONE) {
            showMessage(ElsaMessageType.USER_TRY)
        }
    }

    override fun onStreamFailed(isSocketConnectionError: Boolean) {
    }

    /**
     * Scores a finished stream: counts the attempt, builds the calculator from the sentence,
     * stress markers and phonemes, picks HINT or NOT_SURE, saves the result, redraws and plays the
     * score sound. messageType is set before showMessageWithEmoji reads it.
     */
    override fun onStreamFinished(result: SpeechRecorderResult?) {
        attemptCount++
        recorderResult = result

        val genericContent = GenericContent(content!!.sentence, content!!.stressMarkers, content!!.phonemes)
        scoreCalculator = GameScoreCalculator(genericContent, currentGame.gameType, recorderResult,
                if (gameType.isPronunciationExercise) summaryTracker else null)

        val scoreType = if (feedbackMode) scoreCalculator?.scoreType else scoreCalculator?.streamScoreTypeUser

        messageType = ElsaMessageType.HINT
        val snrNoticeShown: Boolean
        // An error notice gives NOT_SURE without counting as an SNR notice; a low signal-to-noise
        // ratio, 0.0 when the result is null, also gives NOT_SURE and is reported as shown.
        if (scoreCalculator?.isShowErrorNotice == true) {
            messageType = ElsaMessageType.NOT_SURE
            snrNoticeShown = false
        } else if (SNRNoticeHandler.canShowSNRNotice(result?.snr ?: 0.0, scoreType)) {
            messageType = ElsaMessageType.NOT_SURE
            snrNoticeShown = true
        } else {
            snrNoticeShown = false
        }

        val streamId = gameScreenHelper?.getStreamId(content!!.sentence)
        updateResultEntry(streamId, currentQuestionIndex, content!!.sentence, scoreCalculator)

        refreshFeedbackDisplay()
        showMessageWithEmoji(messageType, true)
        playScoreSound(scoreType)

        val sentence = content!!.sentence
        val streamInitInfo: StreamInitInfo? = gameScreenHelper?.getStreamInitInfo(sentence)
        val prefsHandler = wordListDataPrefsHandler
        // Word lists store the result through the prefs handler, with an empty stream id and 0 %
        // when missing; other games save to the word bank, treating a missing score as INCORRECT.
        if (prefsHandler != null) {
            prefsHandler.onStreamFinish(streamInitInfo?.streamId ?: "", curriculumIndex, content!!.sentence,
                    scoreCalculator?.fullPhonemesWithResult ?: emptyList(),
                    scoreCalculator?.overallScorePercentageUser ?: 0f)
        } else {
            saveLearnedWordToWordBank(streamInitInfo?.streamId, currentQuestionIndex, content!!.sentence,
                    scoreCalculator?.streamScoreTypeUser?.scoreType ?: ScoreType.INCORRECT.scoreType,
                    scoreCalculator?.resultStressMarkers, scoreCalculator?.fullPhonemesWithResult,
                    scoreCalculator?.overallScorePercentageUser ?: 0f)
        }

        summaryTracker.onStreamFinished(streamInitInfo, sentence, scoreCalculator, result,
                gameScreenHelper?.averageUploadSpeed ?: 0, snrNoticeShown)
    }

    /**
     * The first time-out does not count; from the second on each one adds an attempt, so two
     * time-outs let Continue appear. Returns false.
     */
    override fun onTimeOut(showFakeResponse: Boolean): Boolean {
        timeOutCount++
        if (timeOutCount >= 2) {
            attemptCount++
        }
        showMessage(ElsaMessageType.USER_TRY)
        updateButtonVisibility()
        return false
    }

    override fun onVideoClosed() {
        videoPagerLayout?.visibility = View.GONE
    }

    /**
     * Tracks the quit with the current sentence, then closes the screen.
     */
    override fun quitLevel() {
        summaryTracker?.onQuitLevel(content.sentence)
        closeScreen()
    }

    override fun restartLevel() {
    }

    override fun resumeLevel() {
    }

    /**
     * Opens the see-more card with the text a look-up fragment passed in.
     */
    override fun seeMoreButtonClickCallback(message: String?) {
        seeMoreLayout?.visibility = View.VISIBLE
        seeMoreMessage?.text = message
    }

    /**
     * Recomputes controls from recording and playback state; skipped while the screen is stopped.
     * Each call also rebuilds the look-up pager, because canContinue depends on the same state.
     */
    override fun updateButtonVisibility() {
        if (screenStopped) {
            return
        }
        hideDotProgress()
        stopSpeakerFocus()
        val isPlaying = player.isPlaying
        micIcon?.visibility = if (isRecording()) View.GONE else View.VISIBLE
        recordButton?.setBackgroundResource(if (isRecording())
            R.drawable.sound_game_v3_mic_recording_selector
        else
            R.drawable.sound_game_v3_mic_selector)
        recordButton?.isEnabled = !isPlaying
        setupLookUpPager()
        updateSpeakerButtonVisibility()
        // The ear icon appears after the first attempt, since only then can a recording exist.
        earIcon?.visibility = if (attemptCount >= 1) View.VISIBLE else View.INVISIBLE
        earIcon?.isEnabled = !isRecording() && !player.isPlaying
        favIcon?.isEnabled = !isRecording() && !player.isPlaying
        stopAudioView?.visibility = if (isPlaying) View.VISIBLE else View.GONE
        updateVideoIconVisibility()
    }

    /**
     * The speaker shows when a reference file exists or lazy loading is flagged, so a tap can
     * download it; both speaker controls are enabled only while idle.
     */
    override fun updateSpeakerButtonVisibility() {
        if (isReferenceFileAvailable() || flagLazyLoadingSpeakerVisibility) {
            speakerButton?.visibility = View.VISIBLE
            slowPlaybackIcon?.visibility = if (slowPlaybackEnabled) View.VISIBLE else View.GONE
        } else {
            speakerButton?.visibility = View.INVISIBLE
            slowPlaybackIcon?.visibility = View.GONE
        }
        speakerButton?.isEnabled = !isRecording() && !player.isPlaying
        slowPlaybackIcon?.isEnabled = slowPlaybackEnabled && !isRecording() && !player.isPlaying
    }
}
