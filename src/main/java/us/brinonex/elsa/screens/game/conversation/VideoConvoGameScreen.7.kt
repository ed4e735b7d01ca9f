package us.brinonex.elsa.screens.game.conversation

import android.animation.Animator
import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.nineoldandroids.animation.Animator as NineOldAnimator

import java.io.File
import us.brinonex.elsa.R
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.score.GameScoreCalculator
import us.brinonex.elsa.score.ScoreFormatter
import us.brinonex.elsa.score.ScoreType
import us.brinonex.elsa.screens.game.base.GameBaseActivity
import us.brinonex.elsa.screens.game.base.GameInterface
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface
import us.brinonex.elsa.screens.game.curriculum.fragment.YoutubeVideoFragment
import us.brinonex.elsa.screens.game.helper.VideoConvoGameHelper
import us.brinonex.elsa.screens.handpointer.HandPointerHelper
import us.brinonex.elsa.screens.widget.CircularProgressBarRoundedCorners
import us.brinonex.elsa.screens.widget.TextViewWithImages
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.TimeConvertor

@SuppressLint("ClickableViewAccessibility")
class VideoConvoGameScreen : GameBaseActivity(),
    GameInterface,
    YoutubeVideoFragment.CallBackListener,
    GameV3Interface {

    private var speechResult: SpeechRecorderResult? = null

    private var overlayLayout2: RelativeLayout? = null

    private var conversationLayout: LinearLayout? = null
    private var questionAudioPath: String = ""
    private var answerAudioPath: String = ""
    private var sentenceText: TextView? = null
    private var messageText: TextView? = null
    private var translationLayout: LinearLayout? = null
    private var videoPlayerView: PlayerView? = null
    private var overlayLayout: RelativeLayout? = null
    private var replayButton: ImageView? = null
    private var addedToStudySetText: TextView? = null
    private var pronunciationRepeatText: TextView? = null
    private var translationButton: ImageView? = null
    private var chatMessagePart1: TextViewWithImages? = null
    private var zoomButtonLayout: LinearLayout? = null
    private var zoomToggle: ToggleButton? = null
    private var addedToStudySetLayout: LinearLayout? = null
    private var bottomPanel: ConstraintLayout? = null
    private var bottomLayout: LinearLayout? = null
    private var bottomTransparentLayout: LinearLayout? = null
    private var bottomContinueButtonsLayout: LinearLayout? = null
    private var chatIcon: ImageView? = null
    private var emojiAnimationView: LottieAnimationView? = null
    private var circularProgressLayout: RelativeLayout? = null
    private var circularProgressBar2: CircularProgressBarRoundedCorners? = null
    private var arrowImage: ImageView? = null

    private var convoHelper: VideoConvoGameHelper? = null
    private var handPointerHelper: HandPointerHelper? = null
    private var scoreCalculator: GameScoreCalculator? = null
    private var exoPlayer: SimpleExoPlayer? = null

    private var preference: Preference? = null
    private var loadingAnimation: LottieAnimationView? = null
    private var popupWindow: PopupWindow? = null
    private var drawerLayout: LinearLayout? = null
    private var overlayFrame: FrameLayout? = null
    private var blackView: View? = null
    private var isAnswerPhase = false
    private var hasSpokenAnswer = false
    private var feedbackEnabled = false
    private var nativeSpeakerPercentage: TextView? = null

    /**
     * -1 means no exercise is current yet.
     */
    private var currentExerciseIndex = -1

    private fun updateTranslationVisibility(show: Boolean) {
        // Translation controls are left untouched during the answer phase.
        if (isAnswerPhase) return
        // Both audio paths are required. If either is empty, the replay button and translation are
        // hidden whatever show says.
        if (StringUtils.isNullOrEmpty(questionAudioPath) || StringUtils.isNullOrEmpty(answerAudioPath)) {
            replayButton?.visibility = View.GONE
            translationLayout?.visibility = View.GONE
            return
        }
        if (show) {
            if (!StringUtils.isNullOrEmpty(questionAudioPath) && !StringUtils.isNullOrEmpty(answerAudioPath)) {
                // The replay button appears only when zoom mode is known to be off. A null helper
                // also hides it, since null == false is false.
                replayButton?.visibility =
                    if (convoHelper?.isZoomMode() == false) View.VISIBLE else View.GONE
                replayButton?.setImageResource(R.drawable.ic_translation_active)
                translationLayout?.visibility = View.VISIBLE
            } else {
                replayButton?.visibility = View.GONE
                translationLayout?.visibility = View.GONE
            }
        } else {
            translationLayout?.visibility = View.VISIBLE
            translationLayout?.visibility = View.GONE
            replayButton?.setImageResource(R.drawable.ic_translation_unselcted)
        }
    }

    private fun buildResourcePath(path: String?): String {
        // The path is the base directory, then moduleId, lessonId and path joined by "/". For
        // example, "a.mp3" becomes MODULE_BASE_DIRECTORY + "m1/l2/a.mp3". A null path gives "".
        return if (path != null) MODULE_BASE_DIRECTORY + moduleId + "/" + lessonId + "/" + path else ""
    }

    /**
     * The zoom tip popup shows at most once per mode. The flag for the current mode is stored
     * right after the popup is shown. A null preference shows nothing.
     */
    private fun downloadExerciseAudio() {
        if (convoHelper?.isZoomMode() == true) {
            if (preference?.shownZoomToolTipZomMode() == false) {
                showZoomTipPopup(this, zoomToggle)
                preference?.updateZoomToolTipZoomMode(true)
            }
        } else {
            if (preference?.shownZoomToolTipNonZomMode() == false) {
                showZoomTipPopup(this, zoomToggle)
                preference?.updateZoomToolTipNonZoomMode(true)
            }

        }
    }

    private fun startPlayback(isAutoplay: Boolean) {
        // Autoplay is held back while the popup is showing. Starting playback clears
        // hasSpokenAnswer and seeks to the helper's start time, or to 0 when there is no helper.
        if (isAutoplay && (popupWindow == null || !popupWindow!!.isShowing)) {
            hasSpokenAnswer = false
            videoPlayerView?.setShowBuffering(1)
            exoPlayer?.seekTo(convoHelper?.getStartTime() ?: 0L)
            exoPlayer?.playWhenReady = true
        }
    }

    /**
     * Zooms the emoji animation in and out while it plays, hiding the chat icon meanwhile.
     */
    private fun clearUserSearchDirectory() {
        emojiAnimationView?.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
                chatIcon?.visibility = View.INVISIBLE
                YoYo.with(Techniques.ZoomIn)
                    .duration(400)
                    .playOn(emojiAnimationView)
            }

            override fun onAnimationEnd(animation: Animator?) {
                YoYo.with(Techniques.ZoomOut)
                    .duration(400)
                    .playOn(emojiAnimationView)
                chatIcon?.visibility = View.VISIBLE
            }

            // A zero-duration zoom out hides the emoji at once when its animation is cancelled,
            // and the chat icon comes back either way.
            override fun onAnimationCancel(animation: Animator?) {
                YoYo.with(Techniques.ZoomOut)
                    .duration(0)
                    .playOn(emojiAnimationView)
                chatIcon?.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }
        })


    }

    private fun setSentenceText(sentence: String?) {
        sentence?.let {
            val length = it.length

            val spannableText = SpannableString(it)

            // The text size is in pixels and comes from showPermissionDeniedDialog(length). A null
            // sentence leaves both size and text as they were.
            sentenceText?.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                showPermissionDeniedDialog(length)
            )
            sentenceText?.text = spannableText
        }
    }

    private fun playResultAudio(isAnswer: Boolean) {
        // currentExerciseIndex starts at -1, and a null helper or null results give an empty
        // range, so both cases end in onNoCurrentResult.
        if (currentExerciseIndex in 0 until (convoHelper?.getFinalResults()?.size ?: 0)) {
            val exercise = convoHelper?.getFinalResults()?.get(currentExerciseIndex)
            if (exercise == null) {
                onNoCurrentResult()
            } else if (exercise.getPart() == EUPart.USER_PART) {
                scrollToCurrentMessage()
                // When isAnswer is true, this plays the reference speaking audio. Otherwise it
                // plays the user's recorded answer. A missing path on either side becomes "".
                val subpath: String = when {
                    isAnswer -> includeResourcePath(exercise.getSpeakingContent()?.audioPath ?: "")

                    else -> exercise.getResultEntry()?.userAnswerAudioResPath ?: ""
                }
                playAudioThenAdvance(File(subpath))

            } else {
                onNonUserPart()
            }
        } else {
            onNoCurrentResult()
        }
    }

    private fun resolveRecommendedBy() {
        // Skip is ignored while recording.
        if (!isRecording()) {
            handPointerHelper?.onPointerAdvancedCurriculumSkipTapped()
            // Word bank sessions take their own continue path instead of advancing.
            if (isFromWordBank()) {
                onWordBankContinueButtonPress()
            } else {
                // Skip the current exercise and move to the next one.
                resetPlaybackSpeed()
                showLoadingDialog()
                advanceToNextQuestion()
                summaryTracker.onSkipButtonPress()
            }
        }
    }

    private fun showToast(message: String?) {
        addedToStudySetText?.text = message
            addedToStudySetLayout?.visibility = View.VISIBLE

        // The study set notice hides itself 2000 ms after being shown.
        Handler().postDelayed(object : Runnable{
            override fun run() {
                addedToStudySetLayout?.visibility = View.GONE
            }
        },2000)
    }

    private fun showScoreResult(showAnimation: Boolean) {
        // Nothing changes during the answer phase. With feedback enabled, only the score circle is
        // hidden.
        if (!isAnswerPhase) {

            if (!feedbackEnabled) {
                val formattedPercentage =
                    ScoreFormatter.getRoundedPercentage(speechResult?.epsScorePercentage)
                // A null result counts as 0 percent.
                val percentage = speechResult?.epsScorePercentage ?: 0f
                val messagePart1 = getString(
                    R.string.you_sound, "" +
                            ScoreFormatter.formatPercentage(percentage, true, false)
                )
                // Bolds the digits just before the first "%" plus the sign itself. For example,
                // with a rounded value of 85 and "%" at index 12, the span runs from 10 to 13.
                val percentIndex = messagePart1!!.indexOf("%")

                val startIndex = percentIndex - (formattedPercentage.toString().length)
                val endIndex = percentIndex + 1
                val spannableString = SpannableString(messagePart1)
                spannableString.setSpan(
                    android.text.style.StyleSpan(Typeface.BOLD),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // Apply the SpannableString to the TextView
                chatMessagePart1?.setText(spannableString)

                val scoreType = scoreCalculator?.getEpsScoreType()
                // The percent sign view is looked up by id on every call, and it must exist in the
                // layout or this throws.
                val percentageSymbolView: TextView = findViewById(R.id.percentage_symbol_view)

                nativeSpeakerPercentage?.text = formattedPercentage.toString()

                // With a null score type, no colours or messages are set and messageText and
                // chatMessagePart1 keep their old visibility. The progress circle and arrow below
                // are shown anyway.
                scoreType?.let {
                    when {
                        it == ScoreType.CORRECT -> {
                            messageText?.text = getString(R.string.sound_game_v3_excellent)
                            val correctColor = ContextCompat.getColor(
                                this,
                                R.color.sound_game_v3_correct_color
                            )
                            messageText?.setTextColor(correctColor)
                            nativeSpeakerPercentage?.setTextColor(correctColor)
                            arrowImage?.setImageResource(R.drawable.convo_score_green_arrow)
                            percentageSymbolView.setTextColor(correctColor)
                            styleProgressBar(
                                formattedPercentage,
                                correctColor,
                                circularProgressBar2
                            )
                            // Only a correct score also calls showAndPlayAnimation after setting
                            // the animation resource.
                            if (showAnimation) {
                                playAnimationRes(R.raw.love_emoji_anim)
                                showAndPlayAnimation()
                            }

                        }

                        it == ScoreType.ALMOST_CORRECT -> {
                            messageText?.text = getString(R.string.almost_not_quite)
                            val colorId = ContextCompat.getColor(
                                this,
                                R.color.sound_game_v3_almost_correct_color
                            )
                            messageText?.setTextColor(colorId)
                            nativeSpeakerPercentage?.setTextColor(colorId)
                            arrowImage?.setImageResource(R.drawable.convo_score_orange_arrow)
                            percentageSymbolView.setTextColor(colorId)
                            styleProgressBar(
                                formattedPercentage,
                                colorId,
                                circularProgressBar2
                            )
                            if (showAnimation) {
                                playAnimationRes(R.raw.kiss_emoji_anim)
                            }
                        }

                        it == ScoreType.INCORRECT -> {
                            messageText?.text = getString(R.string.sound_game_v3_try_again)
                            val colorId =
                                ContextCompat.getColor(this, R.color.sound_game_v3_incorrect_color)
                            messageText?.setTextColor(colorId)

                            nativeSpeakerPercentage?.setTextColor(colorId)
                            arrowImage?.setImageResource(R.drawable.convo_score_red_arrow)
                            percentageSymbolView.setTextColor(colorId)
                            styleProgressBar(
                                formattedPercentage,
                                colorId,
                                circularProgressBar2
                            )
                            if (showAnimation) {
                                playAnimationRes(R.raw.sad_emoji_anim)
                            }

                        }
                    }
                    messageText?.visibility = View.VISIBLE
                    chatMessagePart1?.visibility = View.VISIBLE

                }

                circularProgressLayout?.visibility = View.VISIBLE
                arrowImage?.visibility=View.VISIBLE
                // Set click listener for extended score display
                circularProgressLayout?.setOnClickListener {
                    // The lambda reads speechResult and scoreCalculator when tapped, so it shows
                    // their values at that moment rather than those at setup.
                    showExtendedScore(
                        speechResult,
                        scoreCalculator,
                        content
                    )
                }
            } else {
                circularProgressLayout?.visibility = View.GONE
            }
        }
    }

    private fun requestRecordingPermissions(): Long {
        // Same bounds rule as playResultAudio. With no valid exercise, or no final result at that
        // index, the value is 0 ms.
        if (currentExerciseIndex in 0 until (convoHelper?.getFinalResults()?.size ?: 0)) {
            val finalResult = convoHelper?.getFinalResults()?.get(currentExerciseIndex)
            if (finalResult != null) {
                // The video end time of the current exercise is converted to milliseconds.
                val timeConvertor = TimeConvertor()
                val endTime = finalResult.getConversationContent()?.lessonVideo?.endTime
                return timeConvertor.convertToMillis(endTime)
            }
        }
        return 0L
    }

    // Buffers 50 s of video and needs 1 s buffered to start or resume playback.
    private fun buildLoadControl(): LoadControl {
        val builder = DefaultLoadControl.Builder()
        builder.setBufferDurationsMs(50000, 50000, 1000, 1000)
        return builder.createDefaultLoadControl()
    }

    private fun hideLoadingAnimation() {
        // The view is hidden only while it is animating, and the animation itself is not stopped.
        if (loadingAnimation?.isAnimating == true) {
            loadingAnimation?.visibility = View.INVISIBLE
        }
    }

    private fun hideBottomPanel() {
        // Both the bottom layout and the panel must be hidden, since each is toggled on its own.
        bottomLayout?.visibility = View.GONE
        bottomPanel?.visibility = View.GONE
    }

    private fun hideSlidePanel() {
        // This acts only when the drawer is visible. The slide and fade run together for 300 ms,
        // and each view is set to GONE only at the end of its own animation. A cancelled animation
        // leaves the views visible.
        if (drawerLayout?.visibility == View.VISIBLE) {
            YoYo.with(Techniques.SlideOutDown)
                .duration(300)
                .withListener(object : NineOldAnimator.AnimatorListener {
                    override fun onAnimationStart(animation: NineOldAnimator?) {
                    }

                    override fun onAnimationEnd(animation: NineOldAnimator?) {
                        drawerLayout?.visibility = View.GONE
                    }

                    override fun onAnimationCancel(animation: NineOldAnimator?) {
                    }

                    override fun onAnimationRepeat(animation: NineOldAnimator?) {
                    }
                })
                .playOn(drawerLayout)

            YoYo.with(Techniques.FadeOut)
                .duration(300)
                .withListener(object : NineOldAnimator.AnimatorListener {
                    override fun onAnimationStart(animation: NineOldAnimator?) {
                    }

                    override fun onAnimationEnd(animation: NineOldAnimator?) {
                        blackView?.visibility = View.GONE
                        overlayFrame?.visibility = View.GONE
                    }

                    override fun onAnimationCancel(animation: NineOldAnimator?) {
                    }

                    override fun onAnimationRepeat(animation: NineOldAnimator?) {
                    }
                })
                .playOn(blackView)
        }
    }

    private fun showRecordingLayouts() {
        conversationLayout?.visibility = View.VISIBLE
        // The second overlay is hidden while the conversation and continue buttons are shown.
        overlayLayout2?.visibility = View.GONE
        bottomContinueButtonsLayout?.visibility = View.VISIBLE
        bottomTransparentLayout?.visibility = View.VISIBLE
    }

   
}
