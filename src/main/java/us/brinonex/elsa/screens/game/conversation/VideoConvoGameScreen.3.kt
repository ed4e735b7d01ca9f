package us.brinonex.elsa.screens.game.conversation

import android.annotation.SuppressLint
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import java.io.File
import us.brinonex.elsa.R
import us.brinonex.elsa.api.content.server.model.SpeakingContent
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult
import us.brinonex.elsa.score.GameScoreCalculator
import us.brinonex.elsa.score.ScoreFormatter
import us.brinonex.elsa.score.ScoreType
import us.brinonex.elsa.screens.game.base.GameBaseActivity
import us.brinonex.elsa.screens.game.base.GameInterface
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface
import us.brinonex.elsa.screens.game.curriculum.fragment.YoutubeVideoFragment
import us.brinonex.elsa.screens.game.helper.VideoConvoGameHelper
import us.brinonex.elsa.screens.helper.SoundPlayCallback
import us.brinonex.elsa.screens.home.NonScrollListView
import us.brinonex.elsa.screens.widget.CircularProgressBarRoundedCorners
import us.brinonex.elsa.screens.widget.TextViewWithImages
import us.brinonex.elsa.sound.PlaybackSpeed
import us.brinonex.elsa.sound.SoundPlayer
import us.brinonex.elsa.user.Language
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.ViewUtils

@SuppressLint("ClickableViewAccessibility")
class VideoConvoGameScreen: GameBaseActivity(), GameInterface, YoutubeVideoFragment.CallBackListener, GameV3Interface {

    // Convo specific variables
    private var scoreCalculator: GameScoreCalculator? = null
    private var convoHelper: VideoConvoGameHelper? = null

    private var speakerButton: ImageView? = null
    private var speechResult: SpeechRecorderResult? = null
    private var hasMoreTurns: Boolean = false
    /**
     * Starts at -1 and is only advanced before an autoplayed next turn.
     */
    private var currentExerciseIndex: Int = -1
    private var isSlowPlayback: Boolean = false
    private var sentenceText: TextView? = null
    private var chatMessagePart1: TextViewWithImages? = null
    private var microphoneIcon: ImageView? = null
    private var conversationList: NonScrollListView? = null
    private var bottomTransparentLayout: LinearLayout? = null
    private var userAvatarIcon: ImageView? = null
    private var blackView: View? = null
    private var exerScorePopupLayout: FrameLayout? = null
    private var circularProgressBar: CircularProgressBarRoundedCorners? = null
    private var drawerLayout: LinearLayout? = null
    private var controlsLayout: LinearLayout? = null
    private var resultLayout: RelativeLayout? = null
    private var exerScorePercentageText: TextView? = null
    private var autoPlayEnabled: Boolean = false
    /**
     * Cleared on every path through playAnswerAudio that plays or skips the answer, except the
     * autoplay-with-no-file branch.
     */
    private var autoPlayPending: Boolean = false

    private var questionAudioPath: String = ""
    private var answerAudioPath: String = ""

    private fun showSentenceFeedback(view: TextView?, calculator: GameScoreCalculator?, result: SpeechRecorderResult?,
                                     content: SpeakingContent?) {
        val sentence = content?.sentence ?: ""
        if (StringUtils.isNullOrEmpty(sentence)) {
            return
        }
        val len = content?.sentence?.length ?: 0
        val spannable = SpannableString(content?.sentence ?: "")
        // The plain sentence is shown first, so it stays visible when there is no calculator. The
        // coloured version replaces it at the end.
        view?.text = spannable
        if (calculator == null) {
            return
        }

        // Underline the decoded words
        if (result != null && !calculator.isShowErrorNotice) {
            for (word in result.wordFeedbackResults) {
                if (word.isDecoded) {
                    // Word end indexes are inclusive, so one is added to get the exclusive span
                    // end, clamped to the sentence length: with length 10, endIndex 4 gives 5 and
                    // endIndex 12 gives 10.
                    val end = if (word.endIndex >= len) len else word.endIndex + 1
                    spannable.setSpan(UnderlineSpan(), word.startIndex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }

        // Colour the scored phonemes
        val fullPhonemes = calculator.fullPhonemesWithResult
        if (fullPhonemes != null && fullPhonemes.isNotEmpty()) {
            for (phoneme in calculator.fullPhonemesWithResult ?: ArrayList()) {
                if (phoneme.startIndex < 0 || len <= phoneme.startIndex) {
                    continue
                }

                // Phonemes whose end falls outside the sentence, or that carry NO_SCORE, get no
                // colour. The end is inclusive, hence the +1 in the span below.
                if (phoneme.endIndex < 0 || len <= phoneme.endIndex || phoneme.scoreType == PhonemeScoreType.NO_SCORE) {
                    continue
                }

                // NORMAL maps to green and WARNING to the almost colour. Every other score type,
                // not only a clear error, falls through to red.
                val color = ContextCompat.getColor(this, if (phoneme.scoreType == PhonemeScoreType.NORMAL) R.color.darker_green
                        else if (phoneme.scoreType == PhonemeScoreType.WARNING) R.color.color_speak_almost else R.color.red)
                spannable.setSpan(ForegroundColorSpan(color), phoneme.startIndex, phoneme.endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        // set text
        view?.text = spannable
    }

    private fun playAnswerAudio(file: File?) {
        prepareForPlayback()
        // With autoplay off in zoom mode, the answer audio is never played. Any pending autoplay
        // is dropped and the flow moves straight on in zoom mode.
        if (!autoPlayEnabled && convoHelper?.isZoomMode == true) {
            if (autoPlayPending) {
                autoPlayPending = false
            }
            updateButtonVisibility()
            continueInZoomMode()
            return
        }
        if (file != null && file.exists()) {
            if (autoPlayPending) {
                autoPlayPending = false
            }
            playAudio(file, if (isSlowPlayback) PlaybackSpeed.SLOW else PlaybackSpeed.NORMAL, object : SoundPlayCallback {
                override fun onFinished() {
                    if (autoPlayEnabled) {
                        if (hasMoreTurns) {
                            // The index is advanced before playNextTurn, so the next turn reads
                            // the new exercise.
                            currentExerciseIndex++
                            playNextTurn()
                        } else {
                            updateButtonVisibility()
                        }
                    } else {
                        finishAnswerTurn()
                        if (convoHelper?.isZoomMode == true) {
                            continueInZoomMode()
                        } else {
                            continueInNormalMode()
                        }
                    }
                }

                override fun onStart() {}
            })
        } else if (autoPlayEnabled) {
            if (hasMoreTurns) {
                currentExerciseIndex++
                playNextTurn()
            } else {
                updateButtonVisibility()
            }
        } else {
            finishAnswerTurn()
            if (convoHelper?.isZoomMode == true) {
                if (autoPlayPending) {
                    autoPlayPending = false
                }
                continueInZoomMode()
            } else {
                continueInNormalMode()
            }
        }
    }

    private fun playAudio(file: File, speed: PlaybackSpeed, callback: SoundPlayCallback?) {
        // Any sound still playing is stopped first, so two clips never overlap.
        if (player.isPlaying) {
            player.onStop()
        }
        if (file.exists()) {
            player.playSound(file, speed, object : SoundPlayer.SoundPlayerCallback {
                override fun onFinished() {
                    // Buttons are refreshed before the caller's callback runs, so the caller sees
                    // the updated button state.
                    updateButtonVisibility()
                    callback?.onFinished()
                }

                override fun onStart() {
                    updateButtonVisibility()
                    callback?.onStart()
                }

                override fun onUpdate() {}
            })
        } else {
            // A missing file reports finished at once without onStart, letting callers carry on as
            // if playback ended.
            callback?.onFinished()
        }
    }

    private fun setAudioPaths(questionPath: String?, answerPath: String?) {
        // Null paths are stored as empty strings, so the fields are never null.
        questionAudioPath = questionPath ?: ""
        answerAudioPath = answerPath ?: ""
        onAudioPathsChanged()
    }

    private fun highlightPhonemes(phonemes: List<Phoneme>?, onlyUnderline: Boolean) {
        // Get all the phonemes and underline it
        val len = getContent()!!.sentence.length
        val spannable = SpannableString(getContent()!!.sentence)
        if (phonemes != null && phonemes.isNotEmpty()) {
            for (phoneme in phonemes) {
                if (phoneme.startIndex < 0 || len <= phoneme.startIndex) {
                    continue
                }

                if (phoneme.endIndex < 0 || len <= phoneme.endIndex) {
                    continue
                }

                // Set Underline
                spannable.setSpan(UnderlineSpan(), phoneme.startIndex, phoneme.endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                var color = R.color.darker_green

                // In underline-only mode, every in-range phoneme is underlined and coloured green
                // regardless of its score, NO_SCORE included.
                if (onlyUnderline) {
                    // Set colour for unmarked phonemes
                    color = ContextCompat.getColor(this, color)
                    spannable.setSpan(ForegroundColorSpan(color), phoneme.startIndex, phoneme.endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    continue
                }

                // In scored mode, NO_SCORE phonemes keep their underline but get no colour.
                if (phoneme.scoreType == PhonemeScoreType.NO_SCORE) {
                    continue
                }

                if (phoneme.scoreType == PhonemeScoreType.NORMAL) {
                    color = R.color.darker_green
                } else if (phoneme.scoreType == PhonemeScoreType.WARNING) {
                    color = R.color.color_speak_almost
                } else {
                    color = R.color.red
                }
                color = ContextCompat.getColor(this, color)
                spannable.setSpan(ForegroundColorSpan(color), phoneme.startIndex, phoneme.endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        // set text
        sentenceText?.text = spannable
    }

    private fun showScorePercentage(speechResult: SpeechRecorderResult?, calculator: GameScoreCalculator?,
                                    percentageTextView: TextView?, progressBar: CircularProgressBarRoundedCorners?,
                                    progressLayout: LinearLayout?) {
        val percentage = ScoreFormatter.getRoundedPercentage(speechResult?.epsScorePercentage)
        // The rounded value is shown with a percent sign, for example 87 becomes "87%".
        percentageTextView?.text = percentage.toString() + "%"

        val scoreType = calculator?.epsScoreType

        // A null score type leaves the progress layout's visibility as it was. Non-null types
        // other than the three handled ones hide it.
        if (scoreType != null) {
            progressLayout?.visibility = View.VISIBLE
            when (scoreType) {
                ScoreType.CORRECT -> {
                    val color = ContextCompat.getColor(this, R.color.convo_v2_feedback_green_color)
                    percentageTextView?.setTextColor(color)
                    styleProgressBar(percentage, color, progressBar)
                }
                ScoreType.ALMOST_CORRECT -> {
                    val color = ContextCompat.getColor(this, R.color.sound_game_v3_almost_correct_color)
                    percentageTextView?.setTextColor(color)
                    styleProgressBar(percentage, color, progressBar)
                }
                ScoreType.INCORRECT -> {
                    val color = ContextCompat.getColor(this, R.color.sound_game_v3_incorrect_color)
                    percentageTextView?.setTextColor(color)
                    styleProgressBar(percentage, color, progressBar)
                }
                else -> {
                    progressLayout?.visibility = View.GONE
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showExtendedScore(speechResult: SpeechRecorderResult?, calculator: GameScoreCalculator?,
                                  content: SpeakingContent?) {

        // Nothing is shown unless both a result and a calculator exist.
        if (speechResult == null || calculator == null) {
            return
        }
        exerScorePopupLayout?.visibility = View.VISIBLE
        // A null EPS score is shown and drawn as 0.
        exerScorePercentageText?.text = ScoreFormatter.getRoundedStringPercent(speechResult.epsScorePercentage?.toFloat()
                ?: 0f, true)
        circularProgressBar?.setProgress(ScoreFormatter.getRoundedPercentage(speechResult.epsScorePercentage
                ?: 0f))
        exerScorePercentageText?.setTextColor(ContextCompat.getColor(this,
                getFeedbackColor(calculator.epsScoreType)))
        circularProgressBar?.setProgressColor(ContextCompat.getColor(this, getFeedbackColor(calculator.epsScoreType)))
        circularProgressBar?.useRoundedCorners(true)
        circularProgressBar?.useGradientColors(false)
        circularProgressBar?.setBackgroundColor(ContextCompat.getColor(this,
                R.color.convo_v2_translation_disabled_text_color))
        // The stroke width is 4dp, converted to pixels for the current screen density.
        circularProgressBar?.setProgressWidth(ViewUtils.convertDpToPixel(4f, applicationContext))

        // The order added here, pronunciation, intonation, then fluency, is the order the adapter
        // lists them.
        val scores: MutableList<ExerciseMetricScore> = ArrayList()

        val intonationFeedback = getConversationExtendedFeedback(speechResult.conversationFeedbackResult,
                Language.getDefaultLanguage().languageCode, "intonation")
        val fluencyFeedback = getConversationExtendedFeedback(speechResult.conversationFeedbackResult,
                Language.getDefaultLanguage().languageCode, "fluency")

        //
        // Pronunciation tab
        //
        val pronunciationTitle = getString(R.string.pentagon_pronunciation)
        val pronunciationDescription = getString(R.string.pronunciation_percentage_description)
        val pronunciationPercent: String = ScoreFormatter.getRoundedStringPercent(calculator.overallScorePercentageUser, true)

        scores.add(ExerciseMetricScore("pronunciation", R.drawable.sound_game_icon_v2,
                pronunciationTitle, "", pronunciationDescription, pronunciationPercent))

        //
        // Intonation tab
        //
        val intonationTitle = getString(R.string.pentagon_intonation)
        val intonationDescription = getString(R.string.chart_intonation_game_description)
        // A missing intonation score shows "N/A" rather than 0%, so an absent score is not
        // mistaken for a failing one.
        val intonationPercent: String = if (speechResult.intonationScorePercentage != null) ScoreFormatter.getRoundedStringPercent(speechResult.intonationScorePercentage?.toFloat()
                ?: 0f, true) else "N/A"

        scores.add(ExerciseMetricScore("intonation",
                R.drawable.intonation_game_icon_v2, intonationTitle, intonationFeedback,
                intonationDescription, intonationPercent))

        //
        // Fluency tab
        //
        val fluencyTitle = getString(R.string.pentagon_fluency)
        val fluencyDescription = getString(R.string.fluency_percentage_description)
        // Fluency follows the same rule: null shows "N/A".
        val fluencyPercent: String = if (speechResult.sentenceFluencyScorePercentage != null) ScoreFormatter.getRoundedStringPercent(speechResult.sentenceFluencyScorePercentage?.toFloat()
                ?: 0f, true) else "N/A"

        scores.add(ExerciseMetricScore("fluency",
                R.drawable.fluency_game_icon_v2, fluencyTitle, fluencyFeedback, fluencyDescription, fluencyPercent))

        // Data for the score adapter

        val wordResultList = speechResult.wordFeedbackResults
        val fullPhoneList = calculator.fullPhonemesWithResult
        val scorePhoneList = calculator.resultPhonemes
        val resultData = ExerciseScoresAdapter.ExerciseResultData(content, wordResultList, fullPhoneList, scorePhoneList)

        val adapter = ExerciseScoresAdapter(this, R.layout.convo_metric_score_layout,
                scores, resultData, gameType, calculator.advancedLinkages)

        conversationList?.divider = null
        conversationList?.dividerHeight = 0
        conversationList?.adapter = adapter

        // The backdrop fades in while the drawer slides up, both over 300 ms. Visibility is set
        // right after the animations start.
        YoYo.with(Techniques.FadeIn).duration(300).playOn(blackView)
        YoYo.with(Techniques.SlideInUp).duration(300).playOn(drawerLayout)
        blackView?.visibility = View.VISIBLE
        drawerLayout?.visibility = View.VISIBLE

        // Track exercise screen activity
        trackExerciseScreenAction(speechResult.epsScorePercentage, calculator.overallScorePercentageUser,
                speechResult.sentenceFluencyScorePercentage, speechResult.intonationScorePercentage,
                "Score Extended")

        // Tapping the dimmed backdrop closes the panel.
        blackView?.setOnClickListener { view -> hideSlidePanel() }
    }

    private fun updateResultEntry(phonemeList: List<Phoneme>?, scorePhonemeList: List<Phoneme>?, mimickedPath: String?,
                                  audioScoreAndroidCombined: ScoreType?, scoreType: ScoreType?,
                                  epsScorePercentage: Double?, overallScorePercentage: Double?) {
        val gameHandler = getGameHandler()
        if (gameHandler != null) {
            val sentence = getQuestion().sentence
            // The question path and the answer path are built by different helpers: a resource
            // path for the question and a module asset path for the answer.
            val questionPath = buildResourcePath(getQuestion().audioPath)
            val answerSentence = getContent().sentence
            val answerPath = buildModuleAssetPath(getContent().audioPath)

            // Null EPS and overall percentages are passed on as 0.0, and an empty string goes in
            // the text slot.
            gameHandler.updateResultEntry(sentence, questionPath, answerSentence, answerPath, phonemeList, scorePhonemeList,
                    null, mimickedPath, audioScoreAndroidCombined, scoreType, epsScorePercentage
                    ?: 0.0, "", overallScorePercentage ?: 0.0, getExerciseId(),
                    translationData?.convTranslationAnswer, scoreCalculator, speechResult)
        }
    }

}
