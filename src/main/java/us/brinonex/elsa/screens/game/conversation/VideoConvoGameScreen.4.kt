package us.brinonex.elsa.screens.game.conversation

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.exoplayer2.SimpleExoPlayer
import us.brinonex.elsa.R
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult
import us.brinonex.elsa.score.GameScoreCalculator
import us.brinonex.elsa.score.ScoreType
import us.brinonex.elsa.screens.game.base.GameBaseActivity
import us.brinonex.elsa.screens.game.base.GameInterface
import us.brinonex.elsa.screens.game.curriculum.ElsaMessageType
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface
import us.brinonex.elsa.screens.game.curriculum.fragment.YoutubeVideoFragment
import us.brinonex.elsa.screens.game.helper.UIHelper
import us.brinonex.elsa.screens.game.helper.VideoConvoGameHelper
import us.brinonex.elsa.screens.handpointer.HandPointerHelper
import us.brinonex.elsa.screens.widget.CircularProgressBarRoundedCorners
import us.brinonex.elsa.screens.widget.TextViewWithImages
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.CustomProgressDialog
import us.brinonex.elsa.utils.FileUtils
import us.brinonex.elsa.utils.NetworkUtils
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.ViewUtils

@SuppressLint("ClickableViewAccessibility")
class VideoConvoGameScreen : GameBaseActivity(),
    GameInterface, YoutubeVideoFragment.CallBackListener, GameV3Interface {

    private var uiHelper: UIHelper? = null

    /*Private view*/

    private var speechTextView: TextView? = null

    private var chatMessagePart1: TextViewWithImages? = null

    private var bottomPanel: ConstraintLayout? = null

    private var audioIcon: ImageView? = null

    private var faceIcon: ImageView? = null

    private var chatBoxDownArrow: ImageView? = null

    /*Private variables */

    private var exoPlayer: SimpleExoPlayer? = null

    private var convoHelper: VideoConvoGameHelper? = null

    // line count of the chat message, used to expand or collapse it
    private var errorCount: Int = 0

    /*Private Data*/

    private var correctCount: Int = 0

    /*Calculator */
    private var scoreCalculator: GameScoreCalculator? = null


    /*common view*/
    private var resultLayout: RelativeLayout? = null

    private var contentLayout: RelativeLayout? = null

    private var messageText: TextView? = null

    private var circularProgressLayout: RelativeLayout? = null

    private var isCreated: Boolean = false

    /*handler*/
    private var handPointerHelper: HandPointerHelper? = null

    /*Score */
    private var speechResult: SpeechRecorderResult? = null


    /*playBackGame Variable*/
    private var isAnswerPhase: Boolean = false

    /**
     * When false, hints are shown through showScoreResult instead of in the chat feedback views.
     */
    private var feedbackEnabled: Boolean = false

    private fun showMessage(type: ElsaMessageType?) {
        showMessageState(type, false)
    }

    private fun showMessageState(type: ElsaMessageType?, isAutoPlayback: Boolean) {
        // While in the answer phase, no view is touched and the panel keeps what it last showed.
        if (isAnswerPhase) return
        // A null convoHelper makes this comparison false, so the panel is GONE then as well.
        bottomPanel?.visibility =
            if (convoHelper?.isZoomMode() == false && !isAnswerPhase) View.VISIBLE else View.GONE

        // Every view is hidden and its colour reset before the branch, so each type turns on only
        // what it needs. HINT changes the colours, so without the reset they would carry over to
        // later messages.
        audioIcon?.visibility = View.GONE

        chatMessagePart1?.visibility = View.GONE
        chatMessagePart1?.setTextColor(
            ContextCompat.getColor(this, R.color.sound_game_v3_chat_color)
        )

        messageText?.visibility = View.GONE
        messageText?.setTextColor(
            ContextCompat.getColor(this, R.color.sound_game_v3_chat_color)
        )
        circularProgressLayout?.visibility = View.GONE

        // A null type takes the same path as USER_TRY and unknown types.
        if (type != null) {
            when (type) {
                ElsaMessageType.INTRO -> {
                    messageText?.text =
                        getString(R.string.sound_game_v3_welcome)

                    chatMessagePart1?.text =
                        getString(R.string.sound_game_v3_press)

                    messageText?.visibility = View.VISIBLE
                    chatMessagePart1?.visibility = View.VISIBLE
                }

                ElsaMessageType.USER_TRY -> {
                    resetChatState()
                }

                ElsaMessageType.QUESTION -> {
                    // QUESTION requires getContent() to be non-null and throws otherwise.
                    val content = getContent()!!
                    chatMessagePart1?.text = "\"${content.sentence}\""
                    chatMessagePart1?.visibility = View.VISIBLE
                }

                ElsaMessageType.NOT_SURE -> {
                    // The order sets the priority: an undecoded sentence is reported before
                    // missing speech. With no speechResult, or with flagWarnNoSpeech false, the
                    // message is always background noise.
                    val errorText = resources.getString(
                        if (flagWarnNoSpeech) {
                            when {
                                speechResult != null && !speechResult!!.isSentenceDecoded -> {
                                    R.string.sentence_not_decoded_error
                                }

                                speechResult != null && !speechResult!!.isHasSpeech -> {
                                    R.string.elsa_didnt_hear
                                }

                                else -> {
                                    R.string.background_too_noisy
                                }
                            }
                        } else {
                            R.string.background_too_noisy
                        }
                    )
                    chatMessagePart1?.text = errorText
                    chatMessagePart1?.visibility = View.VISIBLE
                }

                ElsaMessageType.HINT -> {
                    val scoreType =
                        if (feedbackEnabled) scoreCalculator?.scoreType else scoreCalculator?.streamScoreTypeUser
                    // Without feedback, the hint is shown through showScoreResult rather than in
                    // the chat views.
                    if (feedbackEnabled) {
                        // A null score type clears the chat instead of showing a hint.
                        if (scoreType != null) {
                            when (scoreType) {
                                ScoreType.CORRECT -> {
                                    messageText?.text =
                                        getString(R.string.sound_game_v3_excellent)
                                    messageText?.visibility = View.VISIBLE
                                    messageText?.setTextColor(
                                        ContextCompat.getColor(
                                            this,
                                            R.color.sound_game_v3_correct_color
                                        )
                                    )
                                    chatMessagePart1?.text =
                                        getString(R.string.you_sound_native_speaker)
                                    chatMessagePart1?.visibility = View.VISIBLE

                                    // The animation plays only for auto playback; showMessage
                                    // always passes false.
                                    if (isAutoPlayback) {
                                        playAnimationRes(R.raw.love_emoji_anim)
                                        showAndPlayAnimation()
                                    }
                                }

                                ScoreType.INCORRECT, ScoreType.ALMOST_CORRECT -> {
                                    // This runs before getFeedbackInfo, so the first INCORRECT or
                                    // ALMOST_CORRECT hint passes 1.
                                    correctCount++
                                    if (feedbackEnabled) {
                                        feedbackInfo = getFeedbackInfo(
                                            correctCount,
                                            scoreCalculator,
                                            audioIcon,
                                            chatMessagePart1
                                        )
                                        // feedbackInfo is asserted non-null here, but its feedback
                                        // text may still be null or empty.
                                        val feedback = feedbackInfo!!.feedback
                                        val feedbackAudioFilePath = feedbackInfo!!.feedbackAudioFilePath

                                        // Empty feedback leaves chatMessagePart1 hidden from the
                                        // reset above, while the headline below is still shown.
                                        if (!feedback.isNullOrEmpty()) {
                                            summaryTracker?.let {
                                                if (feedbackInfo != null && !StringUtils.isNullOrEmpty(feedbackInfo!!.feedback)) {
                                                    summaryTracker?.onHintShown(feedbackInfo)
                                                }
                                            }
                                            chatMessagePart1?.text = feedback
                                            chatMessagePart1?.visibility = View.VISIBLE
                                        }

                                        messageText?.text = getString(
                                            if (scoreType == ScoreType.ALMOST_CORRECT) R.string.almost_not_quite
                                            else R.string.sound_game_v3_try_again
                                        )
                                        messageText?.setTextColor(
                                            ContextCompat.getColor(
                                                this,
                                                if (scoreType == ScoreType.ALMOST_CORRECT) R.color.sound_game_v3_almost_correct_color
                                                else R.color.sound_game_v3_incorrect_color
                                            )
                                        )
                                        messageText?.visibility = View.VISIBLE
                                        // INVISIBLE keeps the icon's space in the layout, so the
                                        // row does not shift when no audio file exists.
                                        audioIcon?.visibility =
                                            if (!feedbackAudioFilePath.isNullOrEmpty() && FileUtils.isFileExists(
                                                    feedbackAudioFilePath
                                                )
                                            )
                                                View.VISIBLE
                                            else
                                                View.INVISIBLE

                                        if (isAutoPlayback) {
                                            playAnimationRes(if (scoreType == ScoreType.ALMOST_CORRECT) R.raw.kiss_emoji_anim else R.raw.sad_emoji_anim)
                                        }
                                    }
                                }

                                else -> {
                                }
                            }
                        } else {
                            resetChatState()
                        }
                    } else {
                        showScoreResult(isAutoPlayback)
                    }
                }

                ElsaMessageType.VIDEO_PLAY_INPROGRESS -> {
                    removeAnimationListener()
                    (findViewById<View>(R.id.dot_progress_text) as TextView).text = ""
                    findViewById<View>(R.id.message_container).visibility =
                        View.GONE
                    uiHelper?.showDotProgress()
                    messageText?.visibility = View.VISIBLE
                    chatMessagePart1?.visibility =
                        View.VISIBLE
                }

                ElsaMessageType.RECORDING -> {
                    removeAnimationListener()

                    findViewById<View>(R.id.message_container).visibility =
                        View.GONE
                    (findViewById<View>(R.id.dot_progress_text) as TextView).text =
                        getString(R.string.i_am_listening)
                    uiHelper?.showDotProgressTextOnly()
                }

                ElsaMessageType.RECORDER_CHECKING -> {
                    removeAnimationListener()

                    (findViewById<View>(R.id.dot_progress_text) as TextView).text =
                        getString(R.string.lets_see)
                    findViewById<View>(R.id.message_container).visibility =
                        View.GONE
                }

                else -> {
                    resetChatState()
                }
            }
        } else {
            resetChatState()
        }

        // message_container is hidden in the three progress states and shown for every other type,
        // including null.
        if (type != ElsaMessageType.RECORDER_CHECKING && type != ElsaMessageType.RECORDING && type != ElsaMessageType.VIDEO_PLAY_INPROGRESS) findViewById<View>(R.id.message_container).visibility =
            View.VISIBLE

        // INVISIBLE keeps the panel's height, so the video area does not resize when there is
        // nothing to show.
        if (messageText?.text.isNullOrEmpty() && (chatMessagePart1?.text.isNullOrEmpty() && type != ElsaMessageType.VIDEO_PLAY_INPROGRESS)) bottomPanel?.visibility =
            if (isAnswerPhase) View.GONE else View.INVISIBLE

        // lineCount is only valid after layout, so it is read in a posted runnable. A message of 6
        // lines is capped at 4 and the down arrow is shown; 4 lines or fewer hides the arrow.
        chatMessagePart1?.post {
            errorCount = chatMessagePart1?.lineCount ?: throw NullPointerException()
            if (errorCount > 4) {
                chatMessagePart1?.maxLines = 4
                chatBoxDownArrow?.visibility = View.VISIBLE
                chatBoxDownArrow?.setImageResource(R.drawable.chatbox_down_arrow)
            } else {
                chatBoxDownArrow?.visibility = View.GONE
            }
        }

        // The listener is set again on every call and replaces the previous one. It toggles
        // between 4 lines and the full errorCount: with 6 lines, one tap shows 6 with the up
        // arrow, and the next tap returns to 4.
        chatBoxDownArrow?.setOnClickListener {
            if (chatMessagePart1?.maxLines == 4) {
                chatMessagePart1?.maxLines = errorCount
                chatBoxDownArrow?.setImageResource(R.drawable.chatbox_up_arrow)
            } else {
                chatMessagePart1?.maxLines = 4
                chatBoxDownArrow?.setImageResource(R.drawable.chatbox_down_arrow)
            }
        }
    }

    private fun styleProgressBar(corners: CircularProgressBarRoundedCorners) {
        corners.useRoundedCorners(true)
        corners.useGradientColors(false)
        // The progress and background colours are the same. The 3dp width is converted to pixels
        // for this device.
        corners.setProgressColor(
            ContextCompat.getColor(this, R.color.convo_v2_translation_disabled_text_color)
        )
        corners.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.convo_v2_translation_disabled_text_color
            )
        )
        corners.setProgressWidth(ViewUtils.convertDpToPixel(3F, applicationContext))
    }

    /**
     * This only acts while the activity is open and isCreated is true. A null dialog or a showing
     * dialog leads to the retry prompt; a dialog that is already dismissed does nothing.
     */
    private fun dismissLoadingDialog(progressDialog: CustomProgressDialog?) {
        if (!isActivityClosed() && isCreated) {
            // the video is still playing normally, nothing to report
            if (exoPlayer?.isPlaying!! && !exoPlayer?.isLoading!!) return
            if (progressDialog == null || progressDialog.isShowing) {
                progressDialog?.dismiss()
                NetworkUtils.isNetworkAvailable(true)
                // Playback is paused before the prompt, and resumes only on a successful retry.
                exoPlayer?.playWhenReady = false
                AlertUtils.showYesNoDialog(
                    this,
                    getString(R.string.app_name),
                    getString(R.string.failed_to_load_details_try_again),
                    object : AlertUtils.YesNoCallBack {
                        override fun onNoButtonPress() {
                            quitLevel()
                        }

                        override fun onYesButtonPress() {
                            if (NetworkUtils.isNetworkAvailable(true)) {
                                // isCreated is set before retrying so that later calls to
                                // dismissLoadingDialog pass their guard.
                                isCreated = true
                                startVideoPlayback()
                                exoPlayer?.playWhenReady = true
                            } else {
                                isCreated = true
                                // With no network this calls itself with a null dialog, which
                                // passes the null check and shows the same prompt again. The
                                // prompt repeats until the network returns or the user quits.
                                dismissLoadingDialog(null)
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * The weights in each pair sum to 1.0: 0.40/0.60 with a result, otherwise 0.25/0.75. A height
     * of 0 lets the parent LinearLayout split the space by weight.
     */
    private fun setPanelWeights(isAnswerWithResult: Boolean) {
        val resultParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            if (isAnswerWithResult) 0.40f else 0.25f
        )
        // New LayoutParams replace the old ones, so any margins set earlier are dropped.
        resultLayout?.layoutParams = resultParams

        val fragmentParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            if (isAnswerWithResult) 0.60f else 0.75f
        )
        contentLayout?.layoutParams = fragmentParams
    }
}
