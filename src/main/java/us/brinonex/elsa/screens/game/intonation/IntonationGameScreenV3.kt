/*
 * Runs a sentence-stress practice screen in which each exercise sentence is shown with its
 * stressed words in heavy type, the reference audio plays, the user records, and the result is
 * drawn back onto the sentence. advanceQuestion moves to the next exercise, clears all
 * per-question state and autoplays the reference. onMicClicked starts or stops recording through
 * GameScreenHelper, and the base class then calls back onStreamFinished with the result. That
 * callback builds a GameScoreCalculator, redraws the sentence, picks a chat message and plays a
 * score sound; when the sound finishes, the feedback-mode toggle is unlocked. feedbackModeEnabled
 * chooses between two views: word-level stress feedback (showColoredSentence, tap a word for
 * hints) and phoneme colouring with a nativeness score (colorSentenceSpans, showNativenessScore).
 * scoreCalculator, speechResult, automatedFeedback and allCorrect are shared by these paths and
 * are valid only for the current question.
 */
package us.brinonex.elsa.screens.game.intonation

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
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

import java.io.File

import org.apache.commons.lang.StringUtils as ApacheStringUtils

import us.brinonex.elsa.R
import us.brinonex.elsa.api.content.server.model.GenericContent
import us.brinonex.elsa.api.speech.server.model.post.websocket.IntonationTargetInfo
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet
import us.brinonex.elsa.api.speech.server.model.receiver.WordProminenceMarker
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker
import us.brinonex.elsa.config.AppDirectoryPath
import us.brinonex.elsa.fonts.FontUtils
import us.brinonex.elsa.game.Game
import us.brinonex.elsa.game.GameType
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.global.RunTimeConfig
import us.brinonex.elsa.libraryclass.CircularViewPager
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.score.GameScoreCalculator
import us.brinonex.elsa.score.ScoreFormatter
import us.brinonex.elsa.score.ScoreType
import us.brinonex.elsa.screens.game.base.GameBaseActivity
import us.brinonex.elsa.screens.game.curriculum.ElsaMessageType
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface
import us.brinonex.elsa.screens.game.curriculum.adapter.ViewPagerAdapterGameScreenV3
import us.brinonex.elsa.screens.game.curriculum.fragment.ContinueFragment
import us.brinonex.elsa.screens.game.curriculum.fragment.DefinitionFragment
import us.brinonex.elsa.screens.game.curriculum.fragment.ExampleFragment
import us.brinonex.elsa.screens.game.curriculum.fragment.IPAFragment
import us.brinonex.elsa.screens.game.curriculum.fragment.IllustrationFragment
import us.brinonex.elsa.screens.game.helper.GameScreenHelper
import us.brinonex.elsa.screens.game.helper.PlaybackSpeedHelper
import us.brinonex.elsa.screens.game.helper.UIHelper
import us.brinonex.elsa.screens.helper.SoundPlayCallback
import us.brinonex.elsa.screens.widget.AnimatedImageView
import us.brinonex.elsa.screens.widget.CircularProgressBarRoundedCorners
import us.brinonex.elsa.screens.widget.ColoredBackgroundSpan
import us.brinonex.elsa.screens.widget.CustomTypefaceSpan
import us.brinonex.elsa.screens.widget.FeedbackModeToggleButton
import us.brinonex.elsa.screens.widget.FirasansToggleButton
import us.brinonex.elsa.screens.widget.ProgressBarAnimation
import us.brinonex.elsa.screens.widget.TextViewWithImages
import us.brinonex.elsa.sound.MusicHolder
import us.brinonex.elsa.sound.PlaybackSpeed
import us.brinonex.elsa.sound.SoundPlayer
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.DotProgressBar
import us.brinonex.elsa.utils.ListUtils
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.ViewUtils

/**
 * Activity that also serves as the callback target for the game interfaces, so the base class and
 * its helpers call back into it, for example through onStreamFinished, updateButtonVisibility,
 * onShowDotProgress and seeMoreButtonClickCallback. Nearly every view field is nullable and is
 * only set once initViews has run.
 */
class IntonationGameScreenV3 : GameBaseActivity(), IntonationGameInterface, GameV3Interface {
    /**
     * Cleared in onResume. While it is true, updateButtonVisibility and
     * hideDotProgressIfNotRecording return without touching any view.
     */
    private var isPaused: Boolean = false
    /**
     * True shows the word-stress feedback view and false shows the phoneme and nativeness view. It
     * starts true for every question and afterwards changes only through the toggle listener.
     */
    private var feedbackModeEnabled: Boolean = false
    /**
     * Computed in showColoredSentence. It is true only when every prominence marker of the current
     * result passes both the prominence check and the duration check. It chooses the correct or
     * incorrect feedback message set.
     */
    private var allCorrect = false
    /**
     * Tracks whether the mic-focus Lottie animation is running. hideMicFocus and showMicFocus
     * change visibility only while it is true, and startMicFocusAnimation uses it to avoid
     * restarting the animation.
     */
    private var isMicFocusAnimating = false
    /**
     * Counts finished streams for the current question, plus every timeout after the first. Once
     * it reaches 1, the ear icon appears and the pager offers its continue page.
     */
    private var attemptCount = 0
    private var incorrectCount = 0
    /**
     * Timeouts for the current question; onTimeOut compares it with 2 to decide when a timeout
     * also counts as an attempt.
     */
    private var timeoutCount = 0
    /**
     * Rotation position in the correct-message set. It has its own counterpart for incorrect
     * results, and both restart at 0 on each question.
     */
    private var correctFeedbackIndex = 0
    private var incorrectFeedbackIndex = 0
    private var isSlowPlaybackEnabled: Boolean = false
    /**
     * Mirrors the look-up toggle. setupPagerAdapter builds the full content pager when it is true
     * and the bare continue pager when it is false.
     */
    private var isLookUp: Boolean = false
    /**
     * setupPagerAdapter runs on every button refresh, so this flag makes sure the page-change
     * listener is attached only once.
     */
    private var isPageChangeListenerAdded: Boolean = false
    /**
     * Line count of the chat message, measured after layout. The down-arrow click uses it to
     * expand a message that was capped at four lines.
     */
    var lineCount: Int = 0

    // Views
    private var exerciseView: TextView? = null
    /**
     * Holds the most recent coloured sentence and is passed to updateResultEntry. advanceQuestion
     * resets it to the plain sentence.
     */
    var intonationResultSpan: SpannableString? = null
    private var feedbackModeToggle: FeedbackModeToggleButton? = null
    private var favIcon: ImageView? = null
    private var earIcon: ImageView? = null
    private var speakerButton: ImageView? = null
    private var slowPlaybackIcon: ImageView? = null
    private var chatTitleView: TextView? = null

    private var recordButton: AnimatedImageView? = null
    private var circularProgressBar: CircularProgressBarRoundedCorners? = null
    private var nativeSpeakerPercentageView: TextView? = null

    private var hintTextView: TextView? = null
    private var hintUpArrow: ImageView? = null
    private var hintLayout: LinearLayout? = null
    private var lookUpViewPager: CircularViewPager? = null
    private var pagerAdapter: ViewPagerAdapterGameScreenV3? = null

    private var seeMoreLayout: RelativeLayout? = null
    private var closeLayout: LinearLayout? = null
    private var closeExitLayout: LinearLayout? = null
    private var seeMoreButtonLayout: LinearLayout? = null
    private var chatMessageView: TextViewWithImages? = null
    private var seeMoreMessageView: TextView? = null
    private var chatBoxDownArrow: ImageView? = null
    private var circularProgressLayout: RelativeLayout? = null
    private var emojiAnimationView: LottieAnimationView? = null
    private var fireworkAnimationView: LottieAnimationView? = null
    private var elsaChatBox: ConstraintLayout? = null
    private var elsaAvatarIcon: ImageView? = null
    private var stopAudioView: View? = null
    private var micFocusAnimation: LottieAnimationView? = null
    /**
     * Handler and runnable for the delayed mic-focus start. They are removed in
     * cancelMicFocusAnimation and onDestroy so the animation cannot start after the question
     * changes or the activity goes away.
     */
    private var hideHandler: Handler? = null
    private var hideRunnable: Runnable? = null
    /**
     * Null means the current question has no scored attempt yet. resetSentenceState, the touch
     * handlers and the message logic all branch on this.
     */
    private var scoreCalculator: GameScoreCalculator? = null
    /**
     * Raw recognizer result for the last attempt. Its wordProminenceMarkers drive the word
     * colouring and the tap feedback.
     */
    private var speechResult: SpeechRecorderResult? = null
    /**
     * Feedback for the word the user last tapped. Its start and end indices decide which incorrect
     * word gets the highlighted background.
     */
    private var automatedFeedback: IntonationGameHelper.AutomatedFeedback? = null
    /**
     * Result message to bring back after a mode switch or a manual reference replay: HINT
     * normally, or NOT_SURE when the calculator raised an error notice.
     */
    private var elsaMessageType: ElsaMessageType? = null
    private var gameProgressBar: RoundCornerProgressBar? = null
    private var progressBarAnimation: ProgressBarAnimation? = null
    /**
     * Cached HINT message, reused so that redrawing does not move the feedback rotation forward.
     */
    private var feedbackMessage: FeedbackMessage? = null
    private var micIcon: ImageView? = null

    private var topImage: ImageView? = null
    private var tutorialPopupLayout: RelativeLayout? = null
    private var gotItView: TextView? = null

    private var gameScreenHelper: GameScreenHelper? = null
    private var uiHelper: UIHelper? = null

    /**
     * Check if the user has seen the Intonation Sentence Stress game tutorial popup.
     */
    fun isTutorialShown(): Boolean {
        // When preferences are unavailable this reports the tutorial as already seen, so the popup
        // is skipped.
        val prefs = GlobalContext.get<Preference>(GlobalContext.PREFS) ?: return true
        return prefs.isIntonationTutorialShown()
    }

    /**
     * Without a current game the method returns before any layout is set, and none of the view
     * fields get initialised.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (currentGame == null) return

        setContentView(R.layout.activity_intonation_game_screen_v3)
        val rootView = findViewById<View>(android.R.id.content)
        initViews(rootView)
    }

    /**
     * Drops a pending mic-focus start so the runnable cannot touch views after the activity is
     * destroyed.
     */
    override fun onDestroy() {
        hideHandler?.removeCallbacks(hideRunnable)
        super.onDestroy()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initViews(view: View) {
        val playHintView: ImageView = findViewById(R.id.play_hint)

        topImage = findViewById(R.id.iv_top_image)
        tutorialPopupLayout = findViewById(R.id.rl_tutorial_popup)
        tutorialPopupLayout?.visibility = View.GONE
        // The popup header bitmap is rounded by ViewUtils with radius 10. The four boolean flags
        // passed after it decide which corners are rounded.
        val image = BitmapFactory.decodeResource(resources, R.drawable.intonationv3_popup_top_image)
        val w = image.width
        val h = image.height
        val convertedImage = ViewUtils.getRoundedCornerBitmap(
            this,
            image,
            w,
            h,
            10,
            true,
            true,
            false,
            false
        )
        topImage?.setImageBitmap(convertedImage)

        var prefs = GlobalContext.get<Preference>(GlobalContext.PREFS)
        // Records this screen's game type as the last one played.
        prefs?.updateLastPlayedGameType(GameType.SENTENCE_STRESS.gameType)

        // Initialize Helpers
        uiHelper = UIHelper(this, this, view, true)

        val dotBar = findViewById<View>(R.id.dot_progress_bar)
        val progressBar = dotBar as DotProgressBar
        progressBar.init(R.color.black)

        // Takes the base class's summary tracker, player and recorder helper, so all recording and
        // stream calls go through this helper.
        gameScreenHelper = GameScreenHelper(this, summaryTracker, player, recorderHelper, uiHelper)

        gameProgressBar = findViewById(R.id.game_progress_bar)
        progressBarAnimation = ProgressBarAnimation(gameProgressBar)
        progressBarAnimation?.duration = 400L
        // The maximum equals the exercise count, and each advance animates from index to index +
        // 1. With 5 exercises, finishing the last one (index 4) animates from 4 to 5 and fills the
        // bar.
        gameProgressBar?.max = exercises.size.toFloat()

        stopAudioView = view.findViewById(R.id.stop_audio)
        // Stops reference or user playback on demand, then refreshes the buttons so the record and
        // speaker controls are enabled again.
        stopAudioView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(vv: View) {
                if (player.isPlaying) {
                    player.onStop()
                }

                stopAudioView?.visibility = View.GONE
                updateButtonVisibility()
            }
        })

        feedbackModeToggle = findViewById(R.id.toggle_mode)
        // The toggle stays locked until playScoreSound's completion unlocks it for a valid result
        // in feedback mode.
        feedbackModeToggle?.enableClick(false)
        feedbackModeToggle?.enableOffButton(false)
        // On a switch, the sentence is redrawn for the new mode and the last result message is
        // shown again without animation and with cacheResult false, so the same feedback text is
        // kept. Turning feedback mode off is reported to the tracker as an intonation-tab press.
        feedbackModeToggle?.setOnStateChangeListener(object : FirasansToggleButton.OnStateChangeListener {
            override fun onStateChanged(isOn: Boolean) {
                feedbackModeEnabled = isOn
                if (!feedbackModeEnabled) {
                    summaryTracker.onIntonationTabPress()
                }
                resetSentenceState()
                if(scoreCalculator != null && elsaMessageType != null){
                    showMessageType(elsaMessageType, false, false)
                }

                updateHintView()
                updateSlowPlaybackVisibility()
            }
        })
        // Set after the listener is attached, so setting the starting mode here does not trigger
        // the listener.
        feedbackModeEnabled = true

        /***** Bottom Layout *****/
        favIcon = findViewById(R.id.fav_icon)
        earIcon = findViewById(R.id.ear_icon)
        // Plays back the user's last recording from the practice path. The tap is ignored while
        // recording, and a toast appears if no file exists yet. Mic focus is hidden during
        // playback and shown again afterwards.
        earIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(vv: View) {
                if (recorderHelper.isRecording) return
                val searchAudioFile = File(AppDirectoryPath.USER_PRACTICE_SPEECH_PATH)
                if (searchAudioFile.exists()) {
                    summaryTracker.onUserPlaybackButtonPress()
                    playSoundFile(searchAudioFile, object : SoundPlayCallback {
                        override fun onStart() {
                            updateButtonVisibility()
                            hideMicFocus()
                        }

                        override fun onFinished() {
                            updateButtonVisibility()
                            showMicFocus()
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
        nativeSpeakerPercentageView = findViewById(R.id.native_speaker_percentage)

        chatTitleView = view.findViewById(R.id.chat_title)
        chatTitleView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_14))
        chatMessageView = view.findViewById(R.id.chat_message_part1)
        chatMessageView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_14))
        chatMessageView?.setTypeface(FontUtils.getSFPRODISPLAYTextRegularTypeFace(this))
        elsaChatBox = findViewById(R.id.elsa_chat_box)
        elsaAvatarIcon = findViewById(R.id.chat_icon)
        emojiAnimationView = findViewById(R.id.emoji_animation_view)
        initEmojiAnimationListener()
        fireworkAnimationView = findViewById(R.id.firework_animation_view)

        exerciseView =  view.findViewById(R.id.exercise)
        // The sentence is tappable in both modes. Feedback mode opens word hints and the other
        // mode opens the phoneme dialog. Returning false leaves the event unconsumed.
        exerciseView?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (feedbackModeEnabled) {
                    handleAutomatedFeedbackTouch(event)
                } else {
                    handlePhonemeTouch(event)
                }
                return false
            }
        })

        findViewById<ImageView>(R.id.menu_bar).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showQuitDialog()
            }
        })

        speakerButton = findViewById(R.id.speaker_button) //playReference
        // Manual replay at normal speed. Passing false for auto-play means the tracker records the
        // press and the last result message returns afterwards.
        speakerButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(vv: View) {
                playReferenceAudio(false, PlaybackSpeed.NORMAL)
            }
        })

        //enable slow playback
        isSlowPlaybackEnabled = PlaybackSpeedHelper().isSlowPlaybackEnabled
        // The icon gets a listener only when slow playback is enabled.
        // updateSlowPlaybackVisibility later shows it only outside feedback mode.
        slowPlaybackIcon = view.findViewById(R.id.slow_playback_icon)
        if (isSlowPlaybackEnabled) {
            slowPlaybackIcon?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(vv: View) {
                    playReferenceAudio(false, PlaybackSpeed.SLOW)
                }
            })
        } else {
            slowPlaybackIcon?.visibility = View.GONE
        }

        micIcon = findViewById(R.id.mic_icon) //ask user to speak
        micFocusAnimation = findViewById(R.id.mic_focus_animation)

        recordButton = view.findViewById<AnimatedImageView>(R.id.record_button)
        recordButton?.lineColor = R.color.white
        recordButton?.setBackgroundResource(R.drawable.sound_game_v3_mic_selector)
        // A tap and a long press both call onMicClicked, which starts recording or stops it
        // depending on the recorder state.
        recordButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(vv: View) {
                onMicClicked()
            }
        })
        recordButton?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                onMicClicked()
                return true
            }
        })

        gotItView = findViewById(R.id.tv_got_it)
        // Dismissing the tutorial starts the first question, the same as the back key does while
        // the popup is visible.
        gotItView?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(vv: View) {
                tutorialPopupLayout?.visibility = View.GONE
                advanceQuestion()
            }
        })

        //enable help i18n
        hintTextView = findViewById(R.id.tv_hint)
        hintUpArrow = findViewById(R.id.iv_hint_up_arrow)
        hintLayout = findViewById(R.id.ll_hint)

        //enable lookup
        lookUpViewPager = findViewById<CircularViewPager>(R.id.lookup_viewpager)
        initLookUpToggle()

        //enable see more message
        seeMoreLayout = findViewById(R.id.rl_see_more)
        seeMoreMessageView = findViewById(R.id.tv_see_more_message)
        closeLayout = findViewById(R.id.ll_close)
        closeExitLayout = findViewById(R.id.ll_close_exit)
        seeMoreButtonLayout = findViewById(R.id.ll_see_more)
        seeMoreLayout?.visibility = View.GONE
        // Two ways to close the see-more overlay: a click on the close row, or any touch on the
        // outer exit area. The exit area consumes the touch.
        closeLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(vv: View) {
                seeMoreLayout?.visibility = View.GONE
            }
        })
        closeExitLayout?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(vv: View?, event: MotionEvent?): Boolean {
                seeMoreLayout?.visibility = View.GONE
                return true
            }
        })

        seeMoreButtonLayout?.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(vv: View, event: MotionEvent?): Boolean {
                // Consume the touch event to prevent it from passing through
                return true
            }
        })

        // Tutorial popup phrase with the stressed words highlighted
        val tvPopupPhraseText: TextView = findViewById(R.id.tv_popup_phrase_text)
        var spanTx = SpannableString("${"I went"} to ${"the store"}")

        spanTx.setSpan(RelativeSizeSpan(1.5f), 2, 6, 0)
        spanTx.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, android.R.color.black)), 2, 6, 0)
        spanTx.setSpan(CustomTypefaceSpan(FontUtils.getSFPRODISPLAYTextHeavyTypeFace(this)), 2, 6,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        spanTx.setSpan(RelativeSizeSpan(1.5f), 14, 19, 0)
        spanTx.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, android.R.color.black)), 14, 19, 0)
        spanTx.setSpan(CustomTypefaceSpan(FontUtils.getSFPRODISPLAYTextHeavyTypeFace(this)), 14, 19,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        tvPopupPhraseText.setText(spanTx)

        // The run-time flag can force the popup even after the preference says it was seen.
        // Showing it clears both the flag and the preference.
        var runtimeConfig : RunTimeConfig? = GlobalContext.get(GlobalContext.RUN_TIME_CONFIG)
        if (isTutorialShown() && (runtimeConfig == null || !runtimeConfig.isAppOpenIntonationPopupShow)) {

            // With an intro audio URL present, this path does not advance here.
            if (getIntroAudioUrl().isNullOrEmpty()) advanceQuestion() // Move to Next Question
        } else {
            tutorialPopupLayout?.visibility = View.VISIBLE
            // The popup consumes every touch so the game views underneath cannot be used until
            // "got it" or back is pressed.
            tutorialPopupLayout?.setOnTouchListener(object :View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    return true
                }
            })
            runtimeConfig?.isAppOpenIntonationPopupShow = false
            prefs?.setIntonationTutorialShownStatus(true)
        }

        chatBoxDownArrow = findViewById(R.id.iv_chat_box_down_arrow)
        chatBoxDownArrow?.visibility = View.GONE
    }

    /**
     * The slow icon is visible only in the phoneme view, and only when slow playback is enabled.
     */
    private fun updateSlowPlaybackVisibility() {
        slowPlaybackIcon?.visibility =
                if (!feedbackModeEnabled && isSlowPlaybackEnabled) View.VISIBLE else View.GONE
    }

    /**
     * Shows the translated hint only in feedback mode and only when one exists. The layout is
     * chosen after a post, because the line count is known only once the TextView has been laid
     * out.
     */
    private fun updateHintView() {
        val topLayout = findViewById<LinearLayout>(R.id.ll_hint_parent)
        topLayout.visibility = View.GONE

        val hint18i = helpI18n
        if(feedbackModeEnabled && !StringUtils.isNullOrEmpty(hint18i)) {
            topLayout.visibility = View.VISIBLE
            summaryTracker.onIntonationHintShown()
            hintTextView?.text = hint18i

            hintTextView?.post(Runnable {
                // One line: the hint is centred on plain white with no arrow. More than one line:
                // it is collapsed to one line with a "... More" expander on the arrow background.
                val lineCount = hintTextView?.getLineCount()
                if (lineCount != null && lineCount == 1) {
                    hintLayout?.gravity = Gravity.CENTER
                    hintUpArrow?.visibility = View.GONE
                    hintLayout?.background =
                        ContextCompat.getDrawable(this, R.color.white)
                } else {
                    hintLayout?.gravity = Gravity.START
                    hintUpArrow?.visibility = View.VISIBLE
                    hintLayout?.background =
                        ContextCompat.getDrawable(this, R.drawable.hint_background)

                    ViewUtils.makeHintTextViewResizable(hintTextView, 1, "... More", hint18i, true)
                }
            })
        }
    }

    /**
     * Draws the phoneme view. Stressed words are set in heavy type, and each scored phoneme is
     * coloured green, amber or red by its score type. NO_SCORE phonemes keep the default colour.
     * Indices are inclusive, so end + 1 is used. A phoneme at 3..5 gets the span [3,6).
     */
    private fun colorSentenceSpans() {
        val sentenceLength: Int = getContent()!!.sentence.length
        val spantext = SpannableString(getContent()!!.sentence)

        if (scoreCalculator == null) {
            return
        }

        exerciseView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        val stressMarkers = getContent()?.stressMarkers
        if (!stressMarkers.isNullOrEmpty()) {
            for (stressMarker in stressMarkers) {
                // Both ends must be valid indexes into the sentence. A marker that reaches past
                // the end is skipped whole rather than clamped.
                if (stressMarker?.wordStartIndex in 0 until sentenceLength) {
                    if (stressMarker.wordEndIndex in 0 until sentenceLength) {
                        spantext.setSpan(
                            CustomTypefaceSpan(FontUtils.getSFPRODISPLAYTextHeavyTypeFace(this)),
                            stressMarker.wordStartIndex,
                            stressMarker.wordEndIndex + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }
        }

        val fullPhonemesAvailable = scoreCalculator?.fullPhonemesWithResult
        if (!fullPhonemesAvailable.isNullOrEmpty()) {
            // Colours are set per phoneme, so adjacent phonemes in one word can show different
            // colours.
            for(phoneme in scoreCalculator?.fullPhonemesWithResult ?: ArrayList<Phoneme>()){
                if (phoneme.startIndex in 0 until sentenceLength) {
                    if (phoneme.endIndex in 0 until sentenceLength) {
                        if (phoneme.scoreType != PhonemeScoreType.NO_SCORE) {
                            val scoreColor = if (phoneme.scoreType == PhonemeScoreType.NORMAL) {
                                R.color.darker_green
                            } else if (phoneme.scoreType == PhonemeScoreType.WARNING) {
                                R.color.color_speak_almost
                            } else {
                                R.color.red
                            }

                            spantext.setSpan(
                                ForegroundColorSpan(ContextCompat.getColor(this, scoreColor)),
                                phoneme.startIndex,
                                phoneme.endIndex + 1,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                }
            }
        }
        exerciseView?.text = spantext
    }

    /**
     * Plays a Lottie resource in the emoji view. The listener from initEmojiAnimationListener
     * hides the avatar while it runs.
     */
    private fun showAnimation(resourceId: Int) {
        emojiAnimationView?.setAnimation(resourceId)
        emojiAnimationView?.playAnimation()
    }

    /**
     * Cancelling the emoji triggers its cancel callback, which zooms it out and brings the avatar
     * back. The firework view is hidden only if it was still animating.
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
     * The dot progress stays visible while recording, and this method hides it otherwise.
     */
    private fun hideDotProgressIfNotRecording(){
        if (isPaused) return
        if(!recorderHelper.isRecording){
            uiHelper?.hideDotProgress()
        }
    }

    override fun onStartShowingDotProgress() {}

    override fun onStopDotProgress() {}

    /**
     * The recorder is busy with the result, so the "checking" text replaces the chat message and
     * the mic icon shows again.
     */
    override fun onShowDotProgress() {
        showMessageType(ElsaMessageType.RECORDER_CHECKING)
        micIcon?.visibility = View.VISIBLE
    }

    /**
     * Scores one attempt. The order matters: resetSentenceState runs showColoredSentence, which
     * sets allCorrect, before showMessageType reads allCorrect to choose the HINT text. Passing
     * cacheResult true forces a fresh feedback message for the new result.
     */
    override fun onStreamFinished(result: SpeechRecorderResult?) {
        attemptCount++
        speechResult = result
        allCorrect = false
        var genericContent = GenericContent(getSentence(), getContent().stressMarkers, getContent().phonemes)
        // The summary tracker is handed to the calculator only for pronunciation exercises.
        scoreCalculator = GameScoreCalculator(genericContent, currentGame.gameType, speechResult, if(gameType.isPronunciationExercise)summaryTracker else null)
        // Feedback mode counts the attempt by the calculator's score type, and the phoneme view
        // counts it by the user stream score type.
        val scoreType = if (feedbackModeEnabled) scoreCalculator?.scoreType else scoreCalculator?.streamScoreTypeUser
        if (scoreType != ScoreType.CORRECT) {
            incorrectCount++
        }

        elsaMessageType = ElsaMessageType.HINT

        // An error notice replaces the hint with a "not sure" message, and playScoreSound then
        // leaves the toggle locked.
        if(scoreCalculator != null && scoreCalculator?.isShowErrorNotice ?: false){
            elsaMessageType = ElsaMessageType.NOT_SURE
        }

        resetSentenceState()
        showMessageType(elsaMessageType, true, true)

        playScoreSound(scoreType)

        // The prominence percentage is truncated to an Int, and 0 is used when no calculator value
        // exists.
        summaryTracker.setIntonationScore(
            scoreCalculator?.getSentenceProminenceScorePercentage()?.toInt() ?: 0)
        updateResultEntry(
            gameScreenHelper?.getStreamId(getSentence()),
            currentQuestionIndex,
            getSentence(),
            scoreCalculator,
            intonationResultSpan
        )
        val streamInitInfo = gameScreenHelper?.getStreamInitInfo(getSentence())
        summaryTracker.onStreamFinished(
            streamInitInfo,
            getSentence(),
            scoreCalculator,
            result,
            gameScreenHelper?.getAverageUploadSpeed() ?: 0,
            false
        )
    }

    override fun onStreamFailed(isSocketConnectionError: Boolean) {}

    override fun onTimeOut(showFakeResponse: Boolean): Boolean {
        // The first timeout of a question is free. From the second one on, each timeout also
        // counts as an attempt.
        timeoutCount++
        if (timeoutCount >= 2) attemptCount++
        return false
    }

    /**
     * Back behaves like "got it" while the tutorial is visible, and otherwise asks whether to
     * quit.
     */
    override fun onBackPressed() {
        if (tutorialPopupLayout != null && tutorialPopupLayout!!.visibility == View.VISIBLE) {
            tutorialPopupLayout?.visibility = View.GONE
            advanceQuestion()
        } else {
            showQuitDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        updateButtonVisibility()
        gameScreenHelper?.onActivityResume()
    }

    override fun getRefAudioUrl(): String {
        return getContent().audioLink
    }

    /**
     * Builds the stress targets sent with the stream from the exercise's stress markers.
     */
    override fun getIntonationTargetInfos(): List<IntonationTargetInfo>? {
        return buildIntonationTargetInfos()
    }

    override fun currentExerciseIndex(): Int {
        return currentQuestionIndex
    }

    override fun currentGame(): Game {
        return currentGame
    }

    override fun currentTranscript(): List<TranscriptArpabet>? {
        return getContent()?.transcriptionArpabet
    }

    /**
     * No default phoneme list is supplied for this game.
     */
    override fun getDefaultPhonemes(): List<Phoneme>? {
        return null
    }

    override fun getExerciseId(): Int {
        return curriculumIndex
    }

    override fun getActivity(): Activity {
        return this
    }

    override fun getScreenIdentifier(): String {
        return "Intonation Game Screen"
    }

    override fun isScreenStopped(): Boolean {
        return false
    }

    /**
     * Central refresh, called after every change in playback or recording state. Recording is
     * disabled during playback. The speaker, slow and ear buttons are disabled during playback or
     * recording. The ear icon stays invisible until the first attempt.
     */
    override fun updateButtonVisibility() {
        if (isPaused) return
        hideDotProgressIfNotRecording()
        val isRecording = isRecording()
        val isPlayingAnyAudio = player.isPlaying

        stopAudioView?.visibility = if (isPlayingAnyAudio) View.VISIBLE else View.GONE

        micIcon?.visibility = if (isRecording) View.GONE else View.VISIBLE

        recordButton?.setBackgroundResource(
            if (isRecording) R.drawable.sound_game_v3_mic_recording_selector else R.drawable.sound_game_v3_mic_selector
        )
        recordButton?.isEnabled = !isPlayingAnyAudio

        recordButton?.isEnabled = !isPlayingAnyAudio

        speakerButton?.isEnabled = !(isPlayingAnyAudio || isRecording)
        slowPlaybackIcon?.isEnabled = !(isPlayingAnyAudio || isRecording)
        earIcon?.visibility = if (attemptCount < 1) View.INVISIBLE else View.VISIBLE
        earIcon?.isEnabled = !(isRecording || isPlayingAnyAudio)

        // The pager is rebuilt on every refresh, because its continue page depends on the idle
        // state and the attempt count.
        setupPagerAdapter()
    }

    override fun resumeLevel() {
        updateButtonVisibility()
    }

    override fun restartLevel() {}

    /**
     * The pager's continue page goes through the same path as skip: it is ignored while recording,
     * and otherwise it is tracked and the game advances.
     */
    override fun onContinueButtonClick() {
        skipQuestion()
    }

    /**
     * Starts or resumes the flow unless the tutorial popup is up. In that case, dismissing the
     * popup advances instead.
     */
    override fun onResumeGameBase() {
        if (tutorialPopupLayout == null || tutorialPopupLayout!!.visibility != View.VISIBLE) {
            advanceQuestion()
        }
    }

    /**
     * Marks one dot as selected and the rest as default. It throws when the adapter has no pages
     * list, and it needs at most six pages because only six dots exist.
     */
    private fun updatePageIndicators(position: Int, indicators: ArrayList<ImageView>) {
        for (i in 0 until (pagerAdapter?.pages?.size ?: throw NullPointerException())) {
            if (position == i) {
                indicators[i].setImageResource(R.drawable.selected_dot)
            } else {
                indicators[i].setImageResource(R.drawable.default_dot)
            }
        }
    }

    override fun seeMoreButtonClickCallback(message: String?) {
        seeMoreLayout?.visibility = View.VISIBLE
        seeMoreMessageView?.text = message
    }

    /**
     * Skipping is ignored while recording, so an in-flight stream is never orphaned.
     */
    private fun skipQuestion() {
        if (isRecording()) return

        summaryTracker.onSkipButtonPress()
        cancelEmojiAnimations()
        advanceQuestion()
    }

    override fun quitLevel() {
        summaryTracker.onQuitLevel(getContent().sentence)
        finish()
    }

    private fun hideMicFocus(){
        if(isMicFocusAnimating){
            micFocusAnimation?.visibility = View.INVISIBLE
        }
    }

    private fun showMicFocus(){
        if(isMicFocusAnimating){
            micFocusAnimation?.visibility = View.VISIBLE
        }
    }

    /**
     * Tapping the surrounding layout flips the toggle, which fires the same listener as a direct
     * tap. Turning look-up on is tracked and the pager is rebuilt either way.
     */
    private fun initLookUpToggle() {
        val lookUpToggle = findViewById<ToggleButton>(R.id.toggle_lookup)
        val lookUpToggleLayout = findViewById<LinearLayout>(R.id.ll_lookup_toggle)
        lookUpToggle.setOnCheckedChangeListener { _, isChecked ->
            isLookUp = isChecked
            if (isChecked) {
                summaryTracker?.onMoreButtonPress()
            }
            setupPagerAdapter()
        }
        lookUpToggleLayout.setOnClickListener { lookUpToggle.isChecked = !lookUpToggle.isChecked }
    }

    /**
     * Turns every non-null stress marker into a target carrying its inclusive word indices,
     * prominence and duration. With no markers it returns an empty list.
     */
    private fun buildIntonationTargetInfos(): List<IntonationTargetInfo> {
        val targetInfos = ArrayList<IntonationTargetInfo>()
        if (!ListUtils.isNullOrEmpty(getContent()?.stressMarkers)) {
            val stressMarkers = getContent()?.stressMarkers ?: ArrayList<WordStressMarker>()
            for (marker in stressMarkers) {
                if (marker != null) {
                    targetInfos.add(IntonationTargetInfo(marker.wordStartIndex, marker.wordEndIndex, marker.prominence, marker.duration))
                }
            }
        }
        return targetInfos
    }

    /**
     * On the last question this fills the progress bar, stops mic focus and finishes the game.
     * Otherwise it increments the index and clears every per-question field before drawing the new
     * sentence and autoplaying its reference. The base class's onMoveToNextQuestion has to run
     * before getSentence and getContent are read again.
     */
    private fun advanceQuestion() {
        if (isLastQuestionShowing()) {
            // Last Question, finish the game
            animateProgress(currentQuestionIndex.toFloat(),(currentQuestionIndex + 1).toFloat())
            cancelMicFocusAnimation()

            onGameFinished()
        } else {
            currentQuestionIndex++
            onMoveToNextQuestion()
            updateHelpi18Hints()
            feedbackMessage = null
            correctFeedbackIndex = 0
            incorrectFeedbackIndex = 0
            elsaMessageType = null
            scoreCalculator = null
            speechResult = null
            attemptCount = 0
            incorrectCount = 0
            timeoutCount = 0
            lineCount = 0
            feedbackInfo = null
            // The toggle returns to feedback mode and stays locked until the first valid result of
            // the new question.
            feedbackModeToggle?.resetToggle()
            feedbackModeEnabled = true
            allCorrect = false
            feedbackModeToggle?.enableClick(false)
            feedbackModeToggle?.enableOffButton(false)
            automatedFeedback = null

            // Moving to index 2 animates the bar from 1 to 2. At index 0 there is nothing to
            // animate, so the bar is set to 0.
            if (currentQuestionIndex > 0) {
                animateProgress((currentQuestionIndex - 1).toFloat(),(currentQuestionIndex).toFloat())
            } else {
                gameProgressBar?.setProgress(0f)
            }

            resetQuestionView()
            // The result span starts as the plain sentence, so a result entry always has text even
            // before colouring.
            intonationResultSpan = SpannableString(getSentence())
            setupPagerAdapter()
            // The next exercise's reference file is downloaded ahead of time, while the current
            // one autoplays.
            autoDownloadNextRefFile()
            playReferenceAudio(true, PlaybackSpeed.NORMAL)
            updateButtonVisibility()

            onNextQuestionShown()
            updateHintView()
            updateSlowPlaybackVisibility()

        }
    }

    private fun animateProgress(from: Float, to: Float) {
        progressBarAnimation?.applyAnimation(from,to)
        gameProgressBar?.startAnimation(progressBarAnimation)
    }

    /**
     * Plays nothing if the file is missing or a recording is active. During playback the stressed
     * sentence and the quoted question are shown. Afterwards, a manual replay brings back the last
     * result message, while autoplay shows the practice prompt and schedules mic focus after 5
     * seconds.
     */
    private fun playReferenceAudio(isAutoPlay: Boolean, speed: PlaybackSpeed) {
        val referenceFile = File(getAudioPath())
        if (referenceFile.exists() && !isRecording()) {
            player?.playSound(referenceFile, speed, object : SoundPlayer.SoundPlayerCallback {
                override fun onStart() {
                    if (!isAutoPlay) {
                        summaryTracker.onNativeSpeakerPlayButtonPress()
                    }
                    updateButtonVisibility()
                    showStressedSentence()
                    showMessageType(ElsaMessageType.QUESTION)
                    cancelEmojiAnimations()
                    if (!isAutoPlay) {
                        hideMicFocus()
                    }
                }

                override fun onFinished() {
                    resetSentenceState()
                    updateButtonVisibility()
                    // The stored result message comes back only for manual replays of an
                    // already-scored question. Otherwise the practice intro is shown.
                    showMessageType(
                        if (!isAutoPlay && scoreCalculator != null && elsaMessageType != null) elsaMessageType
                        else ElsaMessageType.USER_TRY,
                        false, false
                    )
                    if (isAutoPlay) {
                        scheduleMicFocusAnimation()
                    } else {
                        showMicFocus()
                    }
                }

                override fun onUpdate() {}
            })
        }
    }

    /**
     * Shorthand with no animation and no new message.
     */
    private fun showMessageType(messageType: ElsaMessageType){
        showMessageType(messageType,false, false)
    }

    /**
     * Resets the chat box, draws the message for the given type, then applies shared layout rules.
     * The container is hidden during the recording states. The box becomes invisible when both
     * texts are empty. Long messages are capped at four lines with an expand arrow.
     */
    private fun showMessageType(messageType: ElsaMessageType?,
                                isAnimate: Boolean, cacheResult: Boolean) {
        elsaChatBox?.visibility = View.VISIBLE
        chatMessageView?.visibility = View.GONE
        chatMessageView?.setTextColor(ContextCompat.getColor(this, R.color.black))

        chatTitleView?.visibility = View.GONE
        chatTitleView?.setTextColor(ContextCompat.getColor(this, R.color.black))

        circularProgressLayout?.visibility = View.GONE

        val res = resources

        when (messageType) {

            ElsaMessageType.QUESTION -> {
                // Shows the exercise sentence in quotes while the reference plays.
                val question = "\"${getContent()!!.sentence}\""
                chatMessageView?.text = question
                chatMessageView?.visibility = View.VISIBLE
            }

            ElsaMessageType.USER_TRY -> showPracticeIntroMessage()

            // Hides the chat container and shows only the "listening" dot text.
            ElsaMessageType.RECORDING -> {
                val layoutContainer = findViewById<View>(R.id.message_container)
                layoutContainer.visibility = View.GONE
                val dotProgressText = findViewById<TextView>(R.id.dot_progress_text)
                dotProgressText?.typeface = FontUtils.getSFPRODISPLAYTextMediumTypeFace(this)
                dotProgressText?.setTextColor(ContextCompat.getColor(this, R.color.black))
                dotProgressText?.text = getString(R.string.i_am_listening)
                uiHelper?.showDotProgressTextOnly()
            }

            // Like RECORDING, but with the "let's see" text and without calling
            // showDotProgressTextOnly.
            ElsaMessageType.RECORDER_CHECKING -> {
                val layoutContainer = findViewById<View>(R.id.message_container)
                layoutContainer.visibility = View.GONE

                val dotProgressText = findViewById<TextView>(R.id.dot_progress_text)
                dotProgressText?.typeface = FontUtils.getSFPRODISPLAYTextMediumTypeFace(this)
                dotProgressText?.setTextColor(ContextCompat.getColor(this, R.color.black))
                dotProgressText?.text = getString(R.string.lets_see)
            }

            // Priority: sentence not decoded, then no speech heard, then background too noisy. The
            // first two apply only when flagWarnNoSpeech is set, so without it the noisy message
            // is always used.
            ElsaMessageType.NOT_SURE -> {
                val message =
                    if (flagWarnNoSpeech && speechResult != null && !speechResult!!.isSentenceDecoded) {
                        res.getString(R.string.sentence_not_decoded_error)
                    } else {
                        if (flagWarnNoSpeech && speechResult != null && !speechResult!!.isHasSpeech) {
                            res.getString(R.string.elsa_didnt_hear)
                        } else {
                            res.getString(R.string.background_too_noisy)
                        }
                    }
                chatMessageView?.text = message
                chatMessageView?.visibility = View.VISIBLE
            }

            // Formats as "word - hint", with the word part bold and red. For the word "store" the
            // spans cover [0,5). If no feedback is set, the text contains "null" and the length is
            // 0.
            ElsaMessageType.AUTOMATED_FEEDBACK -> {
                chatMessageView?.visibility = View.VISIBLE

                var fullFeedbackText = "${automatedFeedback?.word} - ${automatedFeedback?.feedbackHint}"

                val word: String? = automatedFeedback?.word
                val wordLength: Int = word?.length ?: 0

                val spantext = SpannableString(fullFeedbackText)
                spantext.setSpan(CustomTypefaceSpan(FontUtils.getSFPRODISPLAYTextBoldTypeFace(this)), 0, wordLength,0)
                spantext.setSpan(ForegroundColorSpan(ContextCompat.getColor(this,
                    R.color.intonation_word_red_color)), 0, wordLength, 0)
                chatMessageView?.text = spantext

            }

            // In the phoneme view HINT shows the nativeness score instead of a feedback message.
            ElsaMessageType.HINT -> {
                if (feedbackModeEnabled) {
                    // A new message is built only for a new result, or when the correct/incorrect
                    // outcome changed. Otherwise the cached one is reused, so redrawing does not
                    // advance nextFeedbackMessage's rotation.
                    if (feedbackMessage == null || cacheResult || feedbackMessage?.isAllCorrect != allCorrect) {
                        feedbackMessage = nextFeedbackMessage()
                    }

                    if (allCorrect) {
                        chatTitleView?.setText(feedbackMessage?.chatTitleId ?: -1)
                        chatTitleView?.visibility = View.VISIBLE
                        chatTitleView?.setTextColor(ContextCompat.getColor(this, R.color.sound_game_v3_correct_color))

                        // The message resources are parsed as HTML, so they can carry markup such
                        // as bold text.
                        chatMessageView?.let { view: TextView ->
                            view.text = fromHtmlText(getString(feedbackMessage?.chatMessageId ?: -1))

                        }
                        chatMessageView?.visibility = View.VISIBLE

                        if (isAnimate) {
                            showAnimation(R.raw.love_emoji_anim)
                            playFireworks()
                        }
                    } else {
                        chatTitleView?.setText(feedbackMessage?.chatTitleId ?: -1)
                        chatTitleView?.setTextColor(ContextCompat.getColor(this, R.color.sound_game_v3_incorrect_color))
                        chatTitleView?.visibility = View.VISIBLE

                        chatMessageView?.let { view: TextView ->
                            view.text = fromHtmlText(getString(feedbackMessage?.chatMessageId ?: -1))
                        }
                        chatMessageView?.visibility = View.VISIBLE

                        if (isAnimate) {
                            showAnimation(R.raw.sad_emoji_anim)
                        }
                    }
                } else {
                    showNativenessScore(isAnimate)
                }
            }
            else -> showPracticeIntroMessage()
        }

        // After the recording states the container stays hidden, and every other message type
        // shows it again.
        if (messageType != ElsaMessageType.RECORDER_CHECKING && messageType != ElsaMessageType.RECORDING) {
            val layoutContainer = findViewById<View>(R.id.message_container)
            layoutContainer.visibility = View.VISIBLE
        }

        // INVISIBLE rather than GONE keeps the box's space, so the layout does not jump.
        if ((chatTitleView?.getText().isNullOrEmpty()) && (chatMessageView?.getText().isNullOrEmpty())){
            elsaChatBox?.visibility = View.INVISIBLE
        }

        // The line count is available only after layout. With 6 lines the message is capped at 4
        // and the down arrow appears, and lineCount keeps 6 for expanding.
        chatMessageView?.post(Runnable {
            lineCount = chatMessageView?.getLineCount() ?: throw NullPointerException()
            if (lineCount > 4) {
                chatMessageView?.maxLines = 4
                chatBoxDownArrow?.visibility = View.VISIBLE
                chatBoxDownArrow?.setImageResource(R.drawable.chatbox_down_arrow)
            } else {
                chatBoxDownArrow?.visibility = View.GONE
            }
        })

        // The listener is replaced on each call. It toggles between the 4-line cap and the full
        // measured count and swaps the arrow icon.
        chatBoxDownArrow?.setOnClickListener(object:View.OnClickListener{
            override fun onClick(vv: View?) {
                if(chatMessageView != null && chatMessageView?.maxLines == 4){
                    chatMessageView?.maxLines = lineCount
                    chatBoxDownArrow?.setImageResource(R.drawable.chatbox_up_arrow)
                }else{
                    chatMessageView?.maxLines = 4
                    chatBoxDownArrow?.setImageResource(R.drawable.chatbox_down_arrow)
                }
            }
        })
    }

    /**
     * Default prompt used for USER_TRY and any type without its own branch.
     */
    private fun showPracticeIntroMessage(){
        chatTitleView?.text = getString(R.string.lets_practice_intonation)
        chatMessageView?.setText(R.string.emphasize_bold_words)
        chatTitleView?.visibility = View.VISIBLE
        chatMessageView?.visibility = View.VISIBLE
    }

    private fun playFireworks() {
        fireworkAnimationView?.visibility = View.VISIBLE
        fireworkAnimationView?.playAnimation()
    }

    /**
     * Plays a random sound for the score type. When it finishes, the result views refresh, and the
     * toggle unlocks only in feedback mode for a result without an error notice.
     */
    private fun playScoreSound(scoreType: ScoreType?) {
        player.playSound(MusicHolder.getRandomScoreMusic(scoreType), SoundPlayer.SoundType.SYSTEM_SOUND, object : SoundPlayer.SoundPlayerCallback {
            override fun onStart() {}

            override fun onFinished() {
                // Refresh the result views and allow switching feedback modes
                updateScoreView()
                updateButtonVisibility()
                updateEarIcon(true)
                if (feedbackModeEnabled && scoreCalculator != null && !scoreCalculator!!.isShowErrorNotice) {
                    feedbackModeToggle?.enableClick(true)
                    feedbackModeToggle?.enableOffButton(true)
                }
            }

            override fun onUpdate() {}
        })
    }

    /**
     * The emoji and the avatar share one spot. The avatar hides while the emoji zooms in over 400
     * ms, and it returns when the emoji ends or is cancelled.
     */
    private fun initEmojiAnimationListener(){

        emojiAnimationView?.addAnimatorListener(object: Animator.AnimatorListener{
            override fun onAnimationStart(animation: Animator?) {
                elsaAvatarIcon?.visibility = View.INVISIBLE
                YoYo.with(Techniques.ZoomIn).duration(400).playOn(emojiAnimationView)
            }

            override fun onAnimationEnd(animation: Animator?) {
                YoYo.with(Techniques.ZoomOut).duration(400).playOn(emojiAnimationView)
                elsaAvatarIcon?.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator?) {
                YoYo.with(Techniques.ZoomOut).duration(400).playOn(emojiAnimationView)
                elsaAvatarIcon?.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animator?) {}
        })
    }

    /**
     * Without a result the sentence shows plain stress marks. With one, it shows the word-stress
     * colouring in feedback mode or the phoneme colouring otherwise.
     */
    private fun resetSentenceState() {
        if (scoreCalculator == null) {
            showStressedSentence()
        } else {
            if (feedbackModeEnabled) {
                showColoredSentence(false)
            } else {
                colorSentenceSpans()
            }
        }
    }

    /**
     * New question: stressed sentence, with the ear icon hidden until an attempt is scored.
     */
    private fun resetQuestionView() {
        showStressedSentence()
        updateEarIcon(false)
    }

    /**
     * The favourite icon is hidden in every case.
     */
    private fun updateEarIcon(enable: Boolean) {
        earIcon?.visibility = if (enable) View.VISIBLE else View.INVISIBLE
        favIcon?.visibility = View.GONE
    }

    /**
     * Colours each recognised word green or red by comparing it with the exercise stress marker
     * that starts at the same index. In feedback mode incorrect words are underlined, or get a
     * background highlight when showFeedback is set and the word is the tapped one. Matched words
     * are also enlarged and set in heavy type. When markers are empty, the method returns without
     * changing allCorrect or the text.
     */
    private fun showColoredSentence(showFeedback: Boolean){
        val spantext = SpannableString(getContent().sentence)
        var markers: List<WordProminenceMarker?>? = null
        if (speechResult != null){
            markers = speechResult?.wordProminenceMarkers
        }

        // On an error notice the sentence keeps whatever was drawn before.
        if (scoreCalculator != null && scoreCalculator?.isShowErrorNotice ?: false) return

        exerciseView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)

        if (ListUtils.isNullOrEmpty(markers)) return

        // This is reset to true for each pass and cleared by any failing word, so with a single
        // failing word out of three it ends false.
        allCorrect = true
        for (marker in markers ?: emptyList<WordProminenceMarker>()) {
            val matchingMarker = findMatchingStressMarker(marker)
            val isCorrect = isProminenceAcceptable(marker, matchingMarker) && isDurationAcceptable(marker, matchingMarker)

            if (!isCorrect) {
                allCorrect = false
            }
            // Both branches use the word colour resources, so the text colour alone shows whether
            // the word passed.
            val backgroundColor = if (isCorrect) R.color.intonation_word_green_color else R.color.intonation_word_red_color
            val color = ContextCompat.getColor(this, backgroundColor)

            if (matchingMarker != null) {
                if (matchingMarker.wordStartIndex >= 0 && matchingMarker.wordStartIndex < spantext.length && matchingMarker.wordEndIndex >= 0 && matchingMarker.wordEndIndex < spantext.length) {
                    if (feedbackModeEnabled && !isCorrect) {
                        var elseProcessed = false
                        // The tapped word must start exactly at the stress word's start and may
                        // end at or before its end, which is the same rule
                        // findMatchingStressMarker uses.
                        if (showFeedback && automatedFeedback != null && automatedFeedback?.startIndex == matchingMarker.wordStartIndex && (automatedFeedback?.endIndex ?: 0) <= matchingMarker.wordEndIndex) {
                            spantext.setSpan(
                                ColoredBackgroundSpan(exerciseView, matchingMarker.wordStartIndex, matchingMarker.wordEndIndex + 1,
                                    ContextCompat.getColor(this, R.color.intonation_v3_word_feedback_bg_color), 3),
                                matchingMarker.wordStartIndex,
                                matchingMarker.wordEndIndex + 1,
                                0
                            )
                            elseProcessed = true
                        }

                        if (!elseProcessed) {
                            spantext.setSpan(UnderlineSpan(), matchingMarker.wordStartIndex, matchingMarker.wordEndIndex + 1, 0)
                        }
                    }
                    // These apply to every matched word in range, correct or not, while underline
                    // and highlight go only to incorrect ones.
                    spantext.setSpan(ForegroundColorSpan(color), matchingMarker.wordStartIndex, matchingMarker.wordEndIndex + 1, 0)
                    spantext.setSpan(RelativeSizeSpan(1.5f), matchingMarker.wordStartIndex, matchingMarker.wordEndIndex + 1, 0)
                    val typeface: Typeface = FontUtils.getSFPRODISPLAYTextHeavyTypeFace(this)
                    spantext.setSpan(CustomTypefaceSpan(typeface), matchingMarker.wordStartIndex, matchingMarker.wordEndIndex + 1, 0)

                }
            } else if (marker != null && marker.wordStartIndex >= 0 && marker.wordStartIndex < spantext.length && marker.wordEndIndex >= 0 && marker.wordEndIndex < spantext.length) {

                spantext.setSpan(
                    ForegroundColorSpan(color),
                    marker.wordStartIndex,
                    marker.wordEndIndex + 1,
                    0
                )
                if (feedbackModeEnabled && !isCorrect) {
                    var elseProcessed = false
                    // Unmatched words need an exact start and end match with the tap, and their
                    // highlight uses the feedback's own indices.
                    if (showFeedback && automatedFeedback != null && automatedFeedback?.startIndex == marker.wordStartIndex && automatedFeedback?.endIndex == marker.wordEndIndex) {
                        spantext.setSpan(
                            ColoredBackgroundSpan(exerciseView, automatedFeedback?.startIndex ?: 0, (automatedFeedback?.endIndex ?: 0) + 1,
                                ContextCompat.getColor(this, R.color.intonation_v3_word_feedback_bg_color), 3),
                            automatedFeedback?.startIndex ?: 0 ,
                            (automatedFeedback?.endIndex ?: 0) + 1,
                            0
                        )
                        elseProcessed = true
                    }

                    if (!elseProcessed) {
                        spantext.setSpan(UnderlineSpan(), marker.wordStartIndex, marker.wordEndIndex + 1, 0)
                    }
                }
            }
        }
        // The result span is kept so onStreamFinished can store it in the result entry.
        intonationResultSpan = spantext
        exerciseView?.text = intonationResultSpan
    }

    /**
     * Returns the first stress marker with the same start whose end is at or after the recognised
     * word's end. A recognised word at 2..5 matches a stress marker at 2..5 or 2..7, but not one
     * at 3..5.
     */
    private fun findMatchingStressMarker(marker: WordProminenceMarker?): WordStressMarker? {
        val stressMarkers = getContent()?.stressMarkers ?: ArrayList<WordStressMarker>()
        for (stressMarker in stressMarkers) {
            if (marker != null) {
                if (marker.wordStartIndex == stressMarker.wordStartIndex && marker.wordEndIndex <= stressMarker.wordEndIndex) {
                    return stressMarker
                }
            }
        }
        return null
    }

    /**
     * A word passes unless its prominence is "error", in any case. For an error on an unmatched
     * word, it fails only when the feedback is "lower". For a matched word, it fails when the
     * feedback contains the stress marker's prominence, ignoring case. Feedback "lower" against
     * marker prominence "low" therefore fails.
     */
    private fun isProminenceAcceptable(marker: WordProminenceMarker?, matchingMarker: WordStressMarker?): Boolean {
        return if (matchingMarker == null) {
            if (marker == null || StringUtils.isNullOrEmpty(marker.prominence)) {
                true
            } else if (!marker.prominence.equals("error", ignoreCase = true)) {
                true
            } else {
                StringUtils.isNullOrEmpty(marker.prominenceFeedback) || !marker.prominenceFeedback
                    .equals("lower", ignoreCase = true)
            }
        } else if (marker == null || StringUtils.isNullOrEmpty(marker.prominence)) {
            true
        } else if (!marker.prominence.equals("error", ignoreCase = true)) {
            true
        } else {
            val expectedProminence: String? = marker.prominenceFeedback
            val actualProminence: String? = matchingMarker.prominence
            StringUtils.isNullOrEmpty(expectedProminence) || StringUtils.isNullOrEmpty(actualProminence) || !ApacheStringUtils.containsIgnoreCase(
                expectedProminence,
                actualProminence
            )
        }
    }

    /**
     * A word passes unless its duration is "error". For an unmatched word, it fails only when the
     * feedback is "faster". For a matched word, it fails when the feedback contains the marker's
     * duration, or when the marker says "normal" and the feedback says "faster". Because && binds
     * tighter than ||, normal with faster also fails.
     */
    private fun isDurationAcceptable(marker: WordProminenceMarker?, matchingMarker: WordStressMarker?): Boolean {
        return if (matchingMarker == null) {
            if (marker == null || StringUtils.isNullOrEmpty(marker.duration)) {
                true
            } else if (!marker.duration.equals("error", ignoreCase = true)) {
                true
            } else {
                StringUtils.isNullOrEmpty(marker.durationFeedback) || !marker.durationFeedback
                    .equals("faster", ignoreCase = true)
            }
        } else if (marker == null || StringUtils.isNullOrEmpty(marker.duration)) {
            true
        } else if (!marker.duration.equals("error", ignoreCase = true)) {
            true
        } else {
            val expectedDuration: String? = marker.durationFeedback
            val actualDuration: String? = matchingMarker.duration
            val isNormalForFaster = (!StringUtils.isNullOrEmpty(actualDuration) && !StringUtils.isNullOrEmpty(
                expectedDuration
            )
                    && actualDuration.equals("normal", ignoreCase = true) && expectedDuration.equals(
                "faster",
                ignoreCase = true
            ))

            StringUtils.isNullOrEmpty(expectedDuration) || StringUtils.isNullOrEmpty(
                actualDuration
            ) || !ApacheStringUtils.containsIgnoreCase(
                expectedDuration,
                actualDuration
            ) && !isNormalForFaster
        }
    }

    /**
     * Works only when idle and holding a valid result. On touch-down it maps the touch to a
     * character offset and asks IntonationGameHelper for that word's feedback. A tap outside any
     * word returns null and changes nothing.
     */
    private fun handleAutomatedFeedbackTouch(event: MotionEvent) {
        if (isRecording() || player.isPlaying) return
        if (scoreCalculator == null || scoreCalculator?.isShowErrorNotice ?: (false) || speechResult == null) {
            return
        }

        if (event.action == MotionEvent.ACTION_DOWN) {
            val offset = exerciseView?.getOffsetForPosition(event.x, event.y) ?: 0
            // -1 stands for "no previous word", so the first tap always counts as a new press.
            val previousIndex = if (automatedFeedback != null) automatedFeedback?.startIndex ?: -1 else -1

            automatedFeedback = IntonationGameHelper(this).getAutomatedFeedback(
                speechResult?.wordProminenceMarkers?.toList(),
                offset,
                getContent()?.sentence ?: ""
            )

            if (automatedFeedback != null) {
                // Tapping the same word again redraws it but is not tracked a second time.
                if (previousIndex != automatedFeedback?.startIndex) {
                    summaryTracker.onIntonationFeedbackPress()
                }

                showColoredSentence(true)
                showMessageType(ElsaMessageType.AUTOMATED_FEEDBACK)
            }
        }
    }

    /**
     * Indexes wrap once they pass 2, so successive messages use 0, 1, 2, 0 and so on. The counters
     * for correct and incorrect results advance independently. A third correct result uses index
     * 2, its counter becomes 3, and the next correct result wraps back to 0.
     */
    private fun nextFeedbackMessage(): FeedbackMessage{
        // Cycles through three feedback variants for correct and incorrect results
        if (allCorrect) {
            correctFeedbackIndex = if (correctFeedbackIndex > 2) {
                0
            } else {
                correctFeedbackIndex
            }
        } else {
            incorrectFeedbackIndex = if (incorrectFeedbackIndex > 2) {
                0
            } else {
                incorrectFeedbackIndex
            }
        }

        val feedbackIndex = if (allCorrect) correctFeedbackIndex else incorrectFeedbackIndex
        val translatedMessage = when (feedbackIndex) {
            0 -> {
                FeedbackMessage(
                    if (allCorrect) R.string.great_job else R.string.good_try,
                    if (allCorrect) R.string.emphasized_right_words else R.string.tap_red_word_to_see_feedback,
                    allCorrect
                )
            }
            1 -> {
                FeedbackMessage(
                    if (allCorrect) R.string.well_done else R.string.intonation_try_again,
                    if (allCorrect) R.string.intonation_sounds_good else R.string.tap_red_word_to_get_help,
                    allCorrect
                )
            }
            2 -> {
                FeedbackMessage(
                    if (allCorrect) R.string.intonation_wow else R.string.keep_practicing,
                    if (allCorrect) R.string.love_your_voice else R.string.tap_red_word_to_learn_to_improve,
                    allCorrect
                )
            }
            else -> FeedbackMessage(
                 if (allCorrect) R.string.great_job else R.string.good_try,
                if (allCorrect) R.string.emphasized_right_words else R.string.tap_red_word_to_see_feedback,
                allCorrect
            )
        }

        // The counter advances after the message is chosen, so the next call picks the following
        // variant.
        if (allCorrect) {
            correctFeedbackIndex++
        } else {
            incorrectFeedbackIndex++
        }
        return translatedMessage
    }

    /**
     * Only in the phoneme view. It shows the user's nativeness percentage in the message, with the
     * digits and "%" in bold, and colours the title, number and ring by score type. If the
     * formatted text puts "%" at index 12 and the score is 85, the bold span is [10,13).
     */
    private fun showNativenessScore(isAnimate: Boolean){
        if (!feedbackModeEnabled) {
            // The percentage is truncated, so 85.9 is shown as 85.
            var userScore = speechResult?.nativenessScorePercentageUser?.toInt()
            val percentage: Float? = userScore?.toFloat()
            val sentence: String = getString(R.string.you_sound, ScoreFormatter.formatPercentage(percentage ?: 0f, true, false))
            val percentageEndIndex = sentence.indexOf("%", 0, false)
            val percentageStartIndex = percentageEndIndex - userScore.toString().length
            val spannableString = SpannableString(sentence)
            spannableString.setSpan(StyleSpan(Typeface.BOLD), percentageStartIndex, (percentageEndIndex + 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            chatMessageView?.text = spannableString
            val scoreType = speechResult?.scoreTypeUser
            val percentSymbol = findViewById< TextView>(R.id.percentage_symbol_view)
            nativeSpeakerPercentageView?.text = userScore.toString()
            when (scoreType) {
                ScoreType.CORRECT -> {
                    val message = getString(R.string.sound_game_v3_excellent)
                    chatTitleView?.text = message
                    val userScoreColor = ContextCompat.getColor(this, R.color.sound_game_v3_correct_color)
                    chatTitleView?.setTextColor(userScoreColor)
                    nativeSpeakerPercentageView?.setTextColor(userScoreColor)
                    percentSymbol.setTextColor(userScoreColor)
                    updateNativeSpeakerProgress(userScore ?: 0, userScoreColor)
                    // Fireworks play only for a correct score, and only when the message is
                    // animated.
                    if (isAnimate) {
                        showAnimation(R.raw.love_emoji_anim)
                        playFireworks()
                    }
                }
                ScoreType.ALMOST_CORRECT -> {
                    val message = getString(R.string.almost_not_quite)
                    chatTitleView?.text = message
                    val userScoreColor = ContextCompat.getColor(this, R.color.sound_game_v3_almost_correct_color)
                    chatTitleView?.setTextColor(userScoreColor)
                    nativeSpeakerPercentageView?.setTextColor(userScoreColor)
                    percentSymbol.setTextColor(userScoreColor)
                    updateNativeSpeakerProgress(userScore ?: 0, userScoreColor)
                    if (isAnimate) {
                        showAnimation(R.raw.kiss_emoji_anim)
                    }
                }
                ScoreType.INCORRECT -> {
                    val message = getString(R.string.sound_game_v3_try_again)
                    chatTitleView?.text = message
                    val userScoreColor = ContextCompat.getColor(this, R.color.sound_game_v3_incorrect_color)
                    chatTitleView?.setTextColor(userScoreColor)
                    nativeSpeakerPercentageView?.setTextColor(userScoreColor)
                    percentSymbol.setTextColor(userScoreColor)
                    updateNativeSpeakerProgress(userScore ?: 0, userScoreColor)
                    if (isAnimate) {
                        showAnimation(R.raw.sad_emoji_anim)
                    }
                }
                else -> {}

            }

            // The title and message are shown only for a known score type, while the ring is
            // always shown in this mode.
            if (scoreType != null) {
                chatTitleView?.visibility = View.VISIBLE
                chatMessageView?.visibility = View.VISIBLE
            }

            circularProgressLayout?.visibility = View.VISIBLE
        } else {
            circularProgressLayout?.visibility = View.GONE
        }
    }

    /**
     * The first tap cancels mic focus, clears the previous result and starts a stream. A later tap
     * stops the stream, but not while the recorder is still checking or has only just started.
     * After stopping, the record button stays disabled until the next updateButtonVisibility.
     */
    private fun onMicClicked() {
        val sentence = getSentence()
        // Start/ Stop recording
        if (!recorderHelper.isRecording) {
            if (recordButton != null) recordButton!!.active = true
            cancelMicFocusAnimation()
            resetRecordingState()
            gameScreenHelper?.getStreamIdAndStartRecording(sentence)
            // The listening message appears only if recording really began after the start
            // request.
            if (isRecording()) {
                showMessageType(ElsaMessageType.RECORDING)
            }
            cancelEmojiAnimations()
        } else if (!recorderHelper.isRecorderChecking && !recorderHelper.isRecordingJustStarted) {
            gameScreenHelper?.onUserStoppedRecording(sentence)
            micIcon?.visibility = View.VISIBLE
            recordButton?.stopRecordingAnimation()
            recordButton?.isEnabled = false
        }
    }

    /**
     * Clears the previous result so the sentence goes back to plain stress marks, the ear icon
     * hides and no stale feedback check is left.
     */
    private fun resetRecordingState() {
        scoreCalculator = null
        speechResult = null
        clearFeedbackCheck()
        showStressedSentence()
        updateButtonVisibility()
        updateEarIcon(false)
    }

    private fun showStressedSentence() {
        if (getContent() != null) {
            if (!getContent().sentence.isNullOrEmpty()) {
                applyStressSpans()
            }
        }
    }

    /**
     * Replaces any pending request and starts mic focus after 5000 ms. The no-argument Handler
     * posts to the looper of the thread that calls this method.
     */
    private fun scheduleMicFocusAnimation() {
        cancelMicFocusAnimation()
        hideHandler = Handler()
        hideRunnable = Runnable { startMicFocusAnimation() }
        hideHandler?.postDelayed(hideRunnable, 5000)
    }

    /**
     * Draws stress marks from the exercise. Indices are inclusive, so end + 1 is used, and a
     * marker past the sentence end is skipped. Feedback mode uses 18sp text with the stressed
     * words enlarged 1.5x. The phoneme view uses 24sp with no enlargement.
     */
    private fun applyStressSpans() {
        val stressMarkers = getContent().stressMarkers
        if (stressMarkers != null && stressMarkers.size > 0) {
            val sentence: String = getContent().sentence
            val spannableString = SpannableString(sentence)

            exerciseView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (feedbackModeEnabled) 18f else 24f)

            for (marker in stressMarkers) {
                var startIndex = 0
                var endIndex = 0
                try {
                    startIndex = marker!!.wordStartIndex
                    endIndex = marker.wordEndIndex + 1
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // A word at 14..18 in a 19-character sentence gives end 19 and is kept. An end of
                // 20 would be skipped.
                if (endIndex > spannableString.length) continue

                if (feedbackModeEnabled) {
                    spannableString.setSpan(RelativeSizeSpan(1.5f), startIndex, endIndex, 0)
                }
                spannableString.setSpan(ForegroundColorSpan(Color.BLACK), startIndex, endIndex, 0)
                val typeface: Typeface = FontUtils.getSFPRODISPLAYTextHeavyTypeFace(this)
                spannableString.setSpan(CustomTypefaceSpan(typeface), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            exerciseView?.text = spannableString
        }
    }

    /**
     * Starts the pulse only once. isMicFocusAnimating stays true until cancelMicFocusAnimation
     * clears it.
     */
    private fun startMicFocusAnimation() {
        if (!isMicFocusAnimating) {
            micFocusAnimation?.visibility = View.VISIBLE
            micFocusAnimation?.playAnimation()
            isMicFocusAnimating = true
        }
    }

    /**
     * Also removes a pending scheduled start, so a cancel right after scheduling stops the
     * animation from appearing 5 seconds later.
     */
    private fun cancelMicFocusAnimation() {
        hideHandler?.removeCallbacks(hideRunnable)
        if (isMicFocusAnimating) {
            micFocusAnimation?.cancelAnimation()
            micFocusAnimation?.visibility = View.INVISIBLE
            isMicFocusAnimating = false
        }
    }

    /**
     * Stops recording and playback before asking. "No" only refreshes the buttons and does not
     * resume the audio that was stopped.
     */
    private fun showQuitDialog() {
        gameScreenHelper?.stopRecording(true)
        player.onStop()
        AlertUtils.showYesNoDialog(
                this,
                resources.getString(R.string.test_quit_confirmation_title),
                resources.getString(R.string.test_quit_confirmation_description),
                object : AlertUtils.YesNoCallBack {
                    override fun onYesButtonPress() {
                        quitLevel()
                    }

                    override fun onNoButtonPress() {
                        updateButtonVisibility()
                    }
                })
    }

    /**
     * Works only when idle. It passes the tapped offset, the result, the reference audio path and
     * the user's original recording path to the helper's word-feedback dialog.
     */
    private fun handlePhonemeTouch(event: MotionEvent) {
        if (isRecording() || player.isPlaying) return
        if (event.action == MotionEvent.ACTION_DOWN) {
            val offset = exerciseView?.getOffsetForPosition(event.x, event.y) ?: (0)
            gameScreenHelper?.showWordFeedbackDialog(
                offset,
                speechResult,
                scoreCalculator,
                getContent()!!.sentence,
                getAudioPath(),
                AppDirectoryPath.USER_PRACTICE_ORIGINAL_SPEECH_PATH
            )
        }
    }

    /**
     * Rebuilds the look-up pager. playbackAndRecordingAllowed means idle with at least one
     * attempt. With look-up off, the pager has a continue page only when that holds. With look-up
     * on, it has the full content pages plus one indicator dot per page, up to six.
     */
    private fun setupPagerAdapter() {
        val playbackAndRecordingAllowed = !isRecording() && !player.isPlaying && attemptCount >= 1

        // While busy, a last score that was incorrect starts the mic-focus pulse.
        if (!playbackAndRecordingAllowed && scoreCalculator?.scoreType == ScoreType.INCORRECT) {
            startMicFocusAnimation()
        }

        val linearLayout = findViewById<LinearLayout>(R.id.ll_indicator)
        val pageOne = findViewById<ImageView>(R.id.indicator_one)
        val pageTwo = findViewById<ImageView>(R.id.indicator_two)
        val pageThree = findViewById<ImageView>(R.id.indicator_three)
        val pageFour = findViewById<ImageView>(R.id.indicator_four)
        val pageFive = findViewById<ImageView>(R.id.indicator_five)
        val pageSix = findViewById<ImageView>(R.id.indicator_six)
        pageOne.visibility = View.GONE
        pageTwo.visibility = View.GONE
        pageThree.visibility = View.GONE
        pageFour.visibility = View.GONE
        pageFive.visibility = View.GONE
        pageSix.visibility = View.GONE

        val indicators = ArrayList<ImageView>()
        indicators.add(pageOne)
        indicators.add(pageTwo)
        indicators.add(pageThree)
        indicators.add(pageFour)
        indicators.add(pageFive)
        indicators.add(pageSix)

        if (!isLookUp) {
            // No content and empty paths, so this adapter carries only the continue control.
            pagerAdapter = ViewPagerAdapterGameScreenV3(this, supportFragmentManager, null, "", "", "", "", "", playbackAndRecordingAllowed, this)

            if (playbackAndRecordingAllowed) {
                lookUpViewPager?.setPageCount(1)
                lookUpViewPager?.setIsContinue(true)
            } else {
                lookUpViewPager?.setPageCount(0)
                lookUpViewPager?.setIsContinue(false)
            }

            linearLayout.visibility = View.INVISIBLE
        } else {
            // Disable swiping while the adapter is being set up
            lookUpViewPager?.disableSwiping(true)
            // The full adapter builds its pages from the exercise content, image paths, lesson and
            // module.
            pagerAdapter = ViewPagerAdapterGameScreenV3(this, supportFragmentManager, getContent(),
                    resourcePath, getImagePath(), getImageLink(), getLessonId(), getModuleId(), playbackAndRecordingAllowed, this)

            if (lookUpViewPager != null) {
                lookUpViewPager?.setPageCount(pagerAdapter?.pages?.size ?: throw NullPointerException())
            }

            pageOne.setImageResource(R.drawable.selected_dot)

            // With 3 pages, the first three dots are shown and the first is selected. A single
            // page hides the dot row.
            val size = pagerAdapter?.pages?.size ?: throw NullPointerException()
            if (size == 1) {
                linearLayout.visibility = View.INVISIBLE
            } else {
                linearLayout.visibility = View.VISIBLE
                for (i in 0 until (pagerAdapter?.pages?.size ?: throw NullPointerException())) {
                    indicators[i].visibility = View.VISIBLE
                }
            }
        }
        lookUpViewPager?.setAdapter(pagerAdapter)

        // Enable swiping again
        Handler().postDelayed(Runnable { lookUpViewPager?.disableSwiping(false) }, 500)

        updatePageIndicators(0, indicators)
        // Maps each page name to its fragment. An unknown name yields null.
        lookUpViewPager?.setFragmentPagerAdapter(supportFragmentManager, object : CircularViewPager.GetFragmentItemListener {
            override fun getFragment(position: Int): Fragment? {
                var fragment: Fragment? = null
                var pageName: String? = pagerAdapter?.pages?.get(position)

                if (pageName != null) {
                    when (pageName) {
                        "PAGE_ILLUSTRATION" -> {
                            fragment = IllustrationFragment.newInstance(pagerAdapter?.basePath + getImagePath(), getImageLink(), true)
                        }
                        "PAGE_TRANSCRIPT" -> {
                            fragment = IPAFragment.newInstance(pagerAdapter?.transcript, true, this@IntonationGameScreenV3)
                        }
                        "PAGE_CONTINUE" -> {
                            fragment = ContinueFragment.newInstance()
                        }
                        "PAGE_DESCRIPTION_MOTHER_TONGUE" -> {
                            fragment = DefinitionFragment.newInstance(pagerAdapter?.desMotherTongue, pagerAdapter?.langMotherTongue, true, this@IntonationGameScreenV3)
                        }
                        "PAGE_DESCRIPTION_EN" -> {
                            fragment = DefinitionFragment.newInstance(pagerAdapter?.desEn, "en", true, this@IntonationGameScreenV3)
                        }
                        "PAGE_EXAMPLE" -> {
                            fragment = ExampleFragment.newInstance(getContent().example, true, this@IntonationGameScreenV3)
                        }
                    }
                }
                return fragment
            }
        })

        // Later rebuilds reuse the listener added first, which still refers to the indicator list
        // of that first call.
        if (isPageChangeListenerAdded) return
        isPageChangeListenerAdded = true
        lookUpViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Pager positions are shifted by one against the dots. Position 3 selects dot 2, and
            // position 0 changes nothing.
            override fun onPageSelected(position: Int) {
                if (position != 0) {
                    if (position - 1 < (pagerAdapter?.pages?.size ?: throw NullPointerException())) {
                        updatePageIndicators(position - 1, indicators)
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * From API 24 the call uses the mode flag. Older platforms use the one-argument form.
     */
    private fun fromHtmlText(text: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(text)
        }
    }

    /**
     * Draws the score ring as a flat 4dp stroke in the score colour over the fixed background
     * colour.
     */
    private fun updateNativeSpeakerProgress(score: Int, colorAvatar: Int){
        circularProgressBar?.useGradientColors(false)
        circularProgressBar?.useRoundedCorners(true)
        circularProgressBar?.setProgressColor(colorAvatar)
        circularProgressBar?.setProgressWidth(ViewUtils.convertDpToPixel(4f, this))
        circularProgressBar?.setBackgroundColor(ContextCompat.getColor(this, R.color.sound_game_v3_native_speaker_progress_bg_color))
        circularProgressBar?.setProgress(score)
    }

    /**
     * String resource IDs for one chat title and message. isAllCorrect records which outcome the
     * message was built for, and the HINT branch compares it with allCorrect to decide whether the
     * cached message is still valid.
     */
    class FeedbackMessage(var chatTitleId: Int? = -1,
                          var chatMessageId: Int? = -1,
                          var isAllCorrect: Boolean?)

    companion object
}
