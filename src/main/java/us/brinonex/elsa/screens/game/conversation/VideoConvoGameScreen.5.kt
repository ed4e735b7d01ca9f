package us.brinonex.elsa.screens.game.conversation

import android.annotation.SuppressLint
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.SimpleExoPlayer
import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.score.GameScoreCalculator
import us.brinonex.elsa.screens.game.base.GameBaseActivity
import us.brinonex.elsa.screens.game.base.GameInterface
import us.brinonex.elsa.screens.game.curriculum.ElsaMessageType
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface
import us.brinonex.elsa.screens.game.curriculum.fragment.YoutubeVideoFragment
import us.brinonex.elsa.screens.game.helper.UIHelper
import us.brinonex.elsa.screens.game.helper.VideoConvoGameHelper
import us.brinonex.elsa.screens.widget.TextViewWithImages
import us.brinonex.elsa.utils.StringUtils

@SuppressLint("ClickableViewAccessibility")
class VideoConvoGameScreen : GameBaseActivity(), GameInterface, YoutubeVideoFragment.CallBackListener, GameV3Interface {

    private var videoConvoGameHelper: VideoConvoGameHelper? = null
    private var preference: Preference? = null

    private var playHints: ImageView? = null
    private var micIcon: ImageView? = null
    private var contentsView: TextView? = null
    private var animationView: LottieAnimationView? = null
    private var lottieEmojiView: LottieAnimationView? = null

    private var elsaMessageType: ElsaMessageType? = null
    private var scoreCalculator: GameScoreCalculator? = null
    private var analyticsTracker: AnalyticsTracker? = null
    private var shareLayout: LinearLayout? = null
    private var ivChatBoxDownArrow: ImageView? = null

    private var elsaChatMessage: TextViewWithImages? = null
    private var messageTextView: TextView? = null

    private var recorderResult: SpeechRecorderResult? = null

    private var popupWindow: PopupWindow? = null
    private var isFirstPlayInProgress = false
    private var isPlayBckMode = false

    private var isPaddingAnswerInProgress = false
    private var exerScoreBlackBgView: View? = null
    private var uiHelper: UIHelper? = null
    private var simpleExoPlayer: SimpleExoPlayer? = null

    private var stopAudio: View? = null

    private var elsaAvatarIcon: ImageView? = null

    private var zoomToggle: ToggleButton? = null

    private var isRegularModeOn = false

    private var exerScoreDrawerView: LinearLayout? = null
    private var isPlayBackInProgress = false

    private var isSlowBackMode = false

    private var rlSeeMore: RelativeLayout? = null
    private var llAddedToStudySet: LinearLayout? = null
    private var exerScorePopupLayout: FrameLayout? = null

    private var displayText: String? = ""

    private fun displayMessage(isFullMessage: Boolean, sentence: String?, examSentence: String?) {
        // Nothing is shown while playback mode is on
        if (isPlayBckMode) {
            return
        }

        // The scored sentence is shown only for a partial message. A full message, or a missing
        // sentence, falls back to the exam sentence.
        if (!sentence.isNullOrEmpty() && !isFullMessage) {
            displayText = sentence
        } else {
            displayText = examSentence
        }

        // Plain spaces are swapped for three-per-em spaces (U+2004)
        val messageText = if (StringUtils.isNullOrEmpty(sentence)) sentence else sentence?.replace(' ', '\u2004')
        // A space is swapped for exactly one character, so the text keeps its length and the IPA
        // indices still point at the same characters.
        displayText = if (StringUtils.isNullOrEmpty(displayText)) displayText else displayText?.replace(' ', '\u2004')

        if (!sentence.isNullOrEmpty() && !isFullMessage) {
            // Regular mode colours only the result phonemes. Otherwise the full phoneme list with
            // results is used.
            val phonemeList = if (isRegularModeOn) scoreCalculator?.resultPhonemes else scoreCalculator?.fullPhonemesWithResult
            if (!phonemeList.isNullOrEmpty()) {
                // Change text color based on the score.
                val messageTextLength = messageText!!.length
                val spannable = SpannableString(messageText)
                for (phoneme in phonemeList) {
                    val perPhonemes = phoneme.perPhonemes
                    if (perPhonemes.isNullOrEmpty()) {
                        // Phonemes whose indices fall outside the text are skipped rather than
                        // passed to setSpan, which would throw. Unscored phonemes keep the default
                        // colour.
                        if (phoneme.startIndexIPA >= 0 && messageTextLength > phoneme.startIndexIPA &&
                            phoneme.endIndexIPA >= 0 && messageTextLength > phoneme.endIndexIPA && phoneme.scoreType != null && phoneme.scoreType != PhonemeScoreType.NO_SCORE) {
                            // NORMAL maps to green and WARNING to orange. Any other scored type
                            // maps to red.
                            val color = when {
                                phoneme.scoreType == PhonemeScoreType.NORMAL -> ContextCompat.getColor(this, R.color.darker_green)
                                phoneme.scoreType == PhonemeScoreType.WARNING -> ContextCompat.getColor(this, R.color.phrase_orange)
                                else -> ContextCompat.getColor(this, R.color.red)
                            }
                            // Phoneme end indices are inclusive while setSpan's end is exclusive,
                            // hence the +1. For start 2 and end 4, characters 2 to 4 are coloured
                            // with setSpan(2, 5). The length check above keeps end+1 at or below
                            // the text length.
                            spannable.setSpan(ForegroundColorSpan(color), (phoneme.startIndexIPA), (phoneme.endIndexIPA + 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    } else {
                        // When a phoneme has per-phoneme entries, each entry is coloured on its
                        // own range and the parent's range is not coloured.
                        for (nestedPhoneme in perPhonemes) {
                            if (nestedPhoneme != null) {
                                if (nestedPhoneme.startIndexIPA >= 0 && messageTextLength > nestedPhoneme.startIndexIPA &&
                                    nestedPhoneme.endIndexIPA >= 0 && messageTextLength > nestedPhoneme.endIndexIPA && phoneme.scoreType != null && nestedPhoneme.scoreType != PhonemeScoreType.NO_SCORE) {
                                    val color = when {
                                        nestedPhoneme.scoreType == PhonemeScoreType.NORMAL -> ContextCompat.getColor(this, R.color.darker_green)
                                        nestedPhoneme.scoreType == PhonemeScoreType.WARNING -> ContextCompat.getColor(this, R.color.phrase_orange)
                                        else -> ContextCompat.getColor(this, R.color.red)
                                    }
                                    spannable.setSpan(ForegroundColorSpan(color), (nestedPhoneme.startIndexIPA), (nestedPhoneme.endIndexIPA + 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                }
                            }
                        }
                    }
                }
                messageTextView?.text = spannable
            } else {
                // With no phoneme results, the sentence is shown uncoloured.
                messageTextView?.text = messageText
            }
            messageTextView?.visibility = View.VISIBLE
        } else if (!StringUtils.isNullOrEmpty(displayText)) {
            messageTextView?.visibility = View.VISIBLE
            messageTextView?.text = displayText
        } else {
            // The view is hidden without keeping its space when there is no text.
            messageTextView?.visibility = View.GONE
        }
    }

    /**
     * With two or more words, the first letter of each of the first two is taken, and a one-letter
     * word adds nothing: "Good morning" gives "Gm", "a cat" gives "c". A single word gives its
     * first two characters: "Hello" gives "He". Empty or null input gives "".
     */
    private fun getInitials(sentence: String?): String {
        return if (StringUtils.isNullOrEmpty(sentence)) "" else {
            var initial = ""
            sentence?.split(" ")?.let {
                if (it.size > 1) {
                    initial = "${if (it[0].length > 1) it[0][0] else ""}${if (it[1].length > 1) it[1][0] else ""}"
                } else if (it.size == 1) {
                    initial = if (it[0].length > 2) sentence.substring(0, 2) else sentence
                }
            }
            initial
        }
    }

    private fun showLoadingDialog() {
        if (lottieEmojiView?.isAnimating == true) {
            lottieEmojiView?.cancelAnimation()
        }
        // animationView is hidden only if it was animating. INVISIBLE keeps its layout space.
        if (animationView?.isAnimating == true) {
            animationView?.cancelAnimation()
            animationView?.visibility = View.INVISIBLE
        }
    }

    private fun playAnimationRes(animRes: Int) {
        lottieEmojiView?.setAnimation(animRes)
        lottieEmojiView?.playAnimation()
    }
}
