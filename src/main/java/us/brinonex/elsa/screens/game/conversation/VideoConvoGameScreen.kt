/*
 * Runs a video conversation exercise: an ExoPlayer plays the lesson video one dialogue segment at
 * a time, the user records a reply, and the speech result is scored, saved and shown as coloured
 * text, a percentage ring and chat messages. The player's ready listener starts a main-thread
 * polling loop that pauses the video at each segment end. Recordings return in onStreamFinished,
 * which scores them and, in zoom mode, moves on by itself. After the last zoom-call question a
 * summary list replays segments and recordings by stepping currentExerciseIndex. Shared flags
 * drive all of this, and updateButtonVisibility recomputes the controls from them.
 */
package us.brinonex.elsa.screens.game.conversation

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.nineoldandroids.animation.Animator as NineOldAnimator

import java.io.File
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL
import java.util.ArrayList
import java.util.HashMap

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.content.server.MapUtility
import us.brinonex.elsa.api.content.server.model.GenericContent
import us.brinonex.elsa.api.content.server.model.SpeakingContent
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker
import us.brinonex.elsa.config.AppDirectoryPath
import us.brinonex.elsa.firestore.model.CustomList
import us.brinonex.elsa.fonts.FontUtils
import us.brinonex.elsa.game.ConvoGameResultEntry
import us.brinonex.elsa.game.Game
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.libraryclass.CircularViewPager
import us.brinonex.elsa.prefs.Preference
import us.brinonex.elsa.score.GameScoreCalculator
import us.brinonex.elsa.score.ScoreFormatter
import us.brinonex.elsa.score.ScoreType
import us.brinonex.elsa.screens.dialogs.CustomListDialog
import us.brinonex.elsa.screens.game.SNRNoticeHandler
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
import us.brinonex.elsa.screens.helper.LessonArtFetcher
import us.brinonex.elsa.screens.helper.ProfilePicHandler
import us.brinonex.elsa.screens.helper.SoundPlayCallback
import us.brinonex.elsa.screens.home.NonScrollListView
import us.brinonex.elsa.screens.widget.AnimatedImageView
import us.brinonex.elsa.screens.widget.CircularProgressBarRoundedCorners
import us.brinonex.elsa.screens.widget.TextViewWithImages
import us.brinonex.elsa.sound.MusicHolder
import us.brinonex.elsa.sound.PlaybackSpeed
import us.brinonex.elsa.sound.SoundPlayer
import us.brinonex.elsa.sound.UrlCache
import us.brinonex.elsa.user.FacebookUserProfile
import us.brinonex.elsa.user.Language
import us.brinonex.elsa.user.UserProfileType
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.CustomProgressDialog
import us.brinonex.elsa.utils.DotProgressBar
import us.brinonex.elsa.utils.FileUtils
import us.brinonex.elsa.utils.NetworkUtils
import us.brinonex.elsa.utils.StringUtils
import us.brinonex.elsa.utils.TimeConvertor
import us.brinonex.elsa.utils.ViewUtils

/**
 * Screen: Video Conversation Game
 */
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
    private var messageText: TextView? = null
    private var arrowImage: ImageView? = null
    private var videoContainer: LinearLayout? = null
    private var favIconLayout: LinearLayout? = null
    private var playHintIcon: ImageView? = null
    private var favIcon: ImageView? = null
    private var chatIcon: ImageView? = null
    private var animationView: LottieAnimationView? = null
    private var flagIcon: ImageView? = null
    private var animationView2: LottieAnimationView? = null
    private var languageSentenceText: TextView? = null
    private var slowPlaybackIcon: ImageView? = null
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
    /**
     * Video player for the lesson video. initExoPlayer creates it, and onDestroy releases it; it
     * is also released before a new one is built when the user retries a failed load. Its
     * currentPosition in milliseconds is what the polling loop, the subtitles and every segment
     * seek are measured against.
     */
    private var exoPlayer: SimpleExoPlayer? = null
    private var playbackButtonLayout: LinearLayout? = null
    private var continueButton: TextView? = null
    /**
     * True while a polling loop from startPlaybackPolling is scheduled. The player's ready
     * listener starts a loop only when this is false, so a second ready event does not start a
     * parallel loop. The loop clears it when it exits, and clearPendingCallbacks and
     * advanceToNextQuestion clear it too.
     */
    private var isAnswerReady = false
    private var exerciseLayout: RelativeLayout? = null
    /**
     * Set for each new question by advanceToNextQuestion. While it is true, both play buttons stay
     * hidden, and tapping the left one resumes without seeking. handleAutoPlayState and
     * playAnswerAudio clear it the first time they run, so the mic hint after the first segment
     * plays once per question.
     */
    private var autoPlayPending = false
    private var drawerLayout: LinearLayout? = null
    /**
     * True while the looping padding segment plays, and set only by seekToPaddingVideo. In this
     * state the polling loop loops the padding instead of stopping, both play buttons stay hidden,
     * and the video no longer counts as busy audio. startPlayback, stopPlayback and
     * playCurrentExercise clear it.
     */
    private var hasSpokenAnswer: Boolean = false
    private var zoomToggle: ToggleButton? = null
    /**
     * True from onCreate until the video first reaches the ready state, and again after a retry.
     * It gates showing the loading dialog. It also lets the 20 s fail-safe in dismissLoadingDialog
     * act only while the first load has not finished.
     */
    private var isCreated: Boolean = false
    private var bottomBlackOverlay: FrameLayout? = null
    private var translationLayout: LinearLayout? = null
    private var playingIndicator: View? = null
    private var preference: Preference? = null
    private var circularProgressLayout: RelativeLayout? = null
    /**
     * Set in onStop and cleared in onResume. While it is set, updateButtonVisibility does nothing.
     * onResume uses it to tell a return from the background, which restarts playback, from an
     * ordinary resume.
     */
    private var isScreenPaused = false
    private var circularProgressBar: CircularProgressBarRoundedCorners? = null
    /**
     * Summary phase flag, set only by showResultSummary. When true, updateSubtitles,
     * showScoreFeedback, showMessageState, showScoreResult and updateTranslationVisibility return
     * at once. The polling loop then stops at getCurrentExerciseEndTime, and the left play button
     * plays summary entries.
     */
    private var isAnswerPhase = false
    private var seeMoreMessage: TextView? = null
    private var menuBarIcon: ImageView? = null
    private var micIcon: ImageView? = null
    /**
     * True while the summary plays its entries in sequence; when one entry finishes, the index
     * advances and the next entry starts. onPlaybackClicked sets it and resetExerciseState clears
     * it. Bookmark taps in the summary rows do nothing while it is true.
     */
    private var hasMoreTurns = false
    /**
     * Counts recorded results and repeated time-outs for the current question, and
     * advanceToNextQuestion resets it. One attempt makes the ear button available. Two attempts
     * show the Next button even without a passing score.
     */
    private var attemptCount: Int = 0
    /**
     * Incremented each time a HINT message shows an INCORRECT or ALMOST_CORRECT result with
     * feedback enabled. The value is passed to getFeedbackInfo and reset for each question.
     */
    private var correctCount: Int = 0
    private var seeMoreLayout: RelativeLayout? = null
    // line count of the chat message, used to expand or collapse it
    private var errorCount: Int = 0
    private var physicalButtonLayout: RelativeLayout? = null
    /**
     * Time-outs for the current question. From the second time-out on, each one also counts as an
     * attempt (see onTimeOut).
     */
    private var streakCount: Int = 0
    private var seeMoreButtonLayout: LinearLayout? = null
    private var isHintShown = false
    private var closeExitLayout: LinearLayout? = null
    private var isExerciseStarted = false
    private var zoomAgainContinueLayout: LinearLayout? = null
    /**
     * Message type chosen by the last onStreamFinished, either HINT or NOT_SURE, and null for a
     * new question. The stop-audio button shows it again after stopping a sound, and falls back to
     * USER_TRY when there is no score.
     */
    private var currentMessageType: ElsaMessageType? = null
    private var tooltipPhraseLayout: RelativeLayout? = null
    private var videoPagerAdapter: VideoViewPagerAdapter? = null
    private var continueLayout: LinearLayout? = null
    private var loadingAnimation: LottieAnimationView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var emojiAnimationView: LottieAnimationView? = null
    /**
     * Zoom tip popup while it exists. startPlayback does not autoplay while it is showing, and
     * resumeAfterZoomTip sets it back to null on dismissal.
     */
    private var popupWindow: PopupWindow? = null
    private var hintHandler: Handler? = null
    private var hintRunnable: Runnable? = null
    private var analyticsTracker: AnalyticsTracker? = null
    private var contentLayout: RelativeLayout? = null
    private var transcriptionText: TextView? = null
    private var convoHelper: VideoConvoGameHelper? = null
    private var yourTurnLayout: LinearLayout? = null
    private var handPointerHelper: HandPointerHelper? = null
    private var closeLayout: LinearLayout? = null
    private var screenHelper: GameScreenHelper? = null
    private var zoomCallLayout: LinearLayout? = null
    private var uiHelper: UIHelper? = null
    private var translationIcon: ImageView? = null
    private var scoreCalculator: GameScoreCalculator? = null
    private var exerScorePopupLayout: FrameLayout? = null
    private var speechResult: SpeechRecorderResult? = null
    private var blackView: View? = null
    private var yourTurnText: TextView? = null
    private var addedToStudySetLayout: LinearLayout? = null
    /**
     * Created when the activity object is constructed, which happens on the main thread, so the
     * polling loop and the subtitle updates posted here run there. clearPendingCallbacks removes
     * everything posted to it.
     */
    private val handler = Handler()
    /**
     * Translation toggle state, flipped by the translation icon. updateTranslationVisibility
     * receives it at every call.
     */
    private var isHintEnabled = true
    /**
     * Holds the translation text shown in languageSentenceText. It is set only through
     * setAudioPaths.
     */
    private var questionAudioPath: String = ""
    /**
     * Holds the value handed to Language.getFlagByCode for the flag icon, and is set only through
     * setAudioPaths. The translation row shows only when both this and questionAudioPath are
     * non-empty.
     */
    private var answerAudioPath: String = ""
    /**
     * Text that displayMessage last chose to show: either the scored IPA sentence or the full
     * transcript, with its spaces already swapped.
     */
    private var displayText: String? = ""
    /**
     * Index into the summary list returned by convoHelper.getFinalResults, where -1 means no entry
     * is selected. The playback methods check the range and call resetExerciseState when the index
     * falls outside it.
     */
    private var currentExerciseIndex = -1
    /**
     * Cleared when the user taps a single ELSA entry in the summary, so the polling loop then
     * stops without starting the padding video. The loop sets it back to true once it stops, and
     * onPlaybackClicked sets it as well.
     */
    private var isAutoPlayEnabled = true
    /**
     * Mirrors convoHelper's zoom mode. initViews sets it from the saved preference, and the zoom
     * toggle updates it.
     */
    private var isZoomMode: Boolean = false

    private var coachIcon: ImageView? = null
    private var micAnimationView: LottieAnimationView? = null
    private var playIcon: ImageView? = null
    private var questionLayout: ImageView? = null
    private var replayIcon: ImageView? = null
    /**
     * Chains summary playback. prepareChatItemPlayback sets it and resetPlaybackSpeed clears it.
     * playAnswerAudio reads it to choose between moving to the next turn and finishing a practice
     * turn; in zoom mode a false value also skips the audio.
     */
    private var autoPlayEnabled = false
	/**
	 * Picks the feedback style. True uses phoneme highlighting and the HINT texts; false uses the
	 * coloured sentence and the percentage ring from showScoreResult. The summary rows follow the
	 * same switch.
	 */
	private var feedbackEnabled = false
    private var userInitialsLayout: LinearLayout? = null
    private var hintAnimationView: LottieAnimationView? = null

    private var currentSentenceIndex = -1
    private var isFirstPlay = true

    private var speakerButton: ImageView? = null
    /**
     * Speed for the next answer audio. prepareForPlayback takes it from slowPlaybackRequested, and
     * finishAnswerTurn clears it.
     */
    private var isSlowPlayback: Boolean = false
    private var chatMessagePart1: TextViewWithImages? = null
    private var microphoneIcon: ImageView? = null
    private var bottomTransparentLayout: LinearLayout? = null
    private var userAvatarIcon: ImageView? = null
    private var tooltipLayout: LinearLayout? = null
    private var resultLayout: RelativeLayout? = null

    /*Private view*/

    private var speechTextView: TextView? = null

    private var elsaChatBox: ConstraintLayout? = null

    private var faceIcon: ImageView? = null

    private var chatBoxDownArrow: ImageView? = null

    private var videoConvoGameHelper: VideoConvoGameHelper? = null

    private var playHints: ImageView? = null
    private var contentsView: TextView? = null
    private var lottieEmojiView: LottieAnimationView? = null

    private var elsaMessageType: ElsaMessageType? = null
    private var shareLayout: LinearLayout? = null
    private var ivChatBoxDownArrow: ImageView? = null

    private var elsaChatMessage: TextViewWithImages? = null

    private var recorderResult: SpeechRecorderResult? = null

    private var isFirstPlayInProgress = false
    /**
     * While true, displayMessage leaves the transcription line untouched.
     */
    private var isPlayBckMode = false

    private var isPaddingAnswerInProgress = false
    private var exerScoreBlackBgView: View? = null
    private var simpleExoPlayer: SimpleExoPlayer? = null

    private var stopAudio: View? = null

    private var elsaAvatarIcon: ImageView? = null

    /**
     * Selects which phoneme list displayMessage colours: resultPhonemes when true,
     * fullPhonemesWithResult otherwise.
     */
    private var isRegularModeOn = false

    private var exerScoreDrawerView: LinearLayout? = null
    private var isPlayBackInProgress = false

    private var isSlowBackMode = false

    private var rlSeeMore: RelativeLayout? = null
    private var llAddedToStudySet: LinearLayout? = null

    private var starImage1: ImageView? = null
    private var pauseIcon: ImageView? = null
    /**
     * One-shot request from the slow playback button. prepareForPlayback moves it into
     * isSlowPlayback and clears it.
     */
    private var slowPlaybackRequested = false
    private var containerLayout: LinearLayout? = null
    private var micFocusAnimation: LottieAnimationView? = null
    private var currentPairCount: TextView? = null

    private var overlayLayout2: RelativeLayout? = null

    private var addedToStudySetText: TextView? = null
    private var pronunciationRepeatText: TextView? = null
    private var translationButton: ImageView? = null
    private var zoomButtonLayout: LinearLayout? = null
    private var bottomContinueButtonsLayout: LinearLayout? = null

    private var overlayFrame: FrameLayout? = null

    private var header: ImageView? = null
    private var lineImage: ImageView? = null
    private var speakerButtonLayout: FrameLayout? = null
    private var shareOverlay: RelativeLayout? = null

    private var resultIcon: ImageView? = null

    private var isCompleted = false

    private lateinit var avatarIcon: ImageView

    /**
     * Builds the end-of-game summary from the exercises and the game handler's result entries,
     * then switches the screen into the summary phase. When there is nothing to list, it finishes
     * the game at once. The Playback and Continue buttons are wired here, so they only act after
     * this has run.
     */
    private fun showResultSummary() {
        // Generate list
        val finalExercises = exercises
        val results: List<ConvoGameResultEntry> = getGameHandler().convoGameResultEntries
        // The generated list is stored on the helper. Every later summary step reads it back
        // through getFinalResults instead of keeping this local.
        val finalGeneratedList = VideoConvoModelGenerator(finalExercises, results).generateChatModel()

        convoHelper?.setFinalResults(finalGeneratedList)

        // A null helper also counts as empty here, so the game then finishes directly with zoom
        // mode false.
        if (convoHelper?.getFinalResults().isNullOrEmpty()) {
            onGameFinished(convoHelper?.isZoomMode() ?: false)
        } else {
            menuBarIcon?.visibility = View.GONE
            analyticsTracker?.let {
                val properties = HashMap<String, String>()
                properties["Module ID"] = moduleId
                properties["سطح ID"] = lessonId
                it.recordEventWithParams(AnalyticsEvent.VIDEO_CONVERSATION_SUMMARY_SCREEN_SHOWN, properties)
            }
            // The summary layout gives the result panel a weight of 0.25 and the content a weight
            // of 0.75.
            setPanelWeights(false)
            // Set before the list is shown. From here on, question-phase methods return early and
            // the polling loop uses summary end times.
            isAnswerPhase = true

            playbackLayout?.visibility = View.VISIBLE
            exerciseLayout?.visibility = View.GONE
            videoContainer?.visibility = View.GONE

            // The rows read the same list as the playback methods, so a row's position equals the
            // currentExerciseIndex it sets when tapped.
            val adapter = PlayBackViewAdapter(convoHelper?.getFinalResults() ?: emptyList(), this)
            layoutManager = LinearLayoutManager(this)
            finishedRecyclerView?.layoutManager = layoutManager
            finishedRecyclerView?.adapter = adapter

            // Plays the whole conversation from the first entry, with each entry starting the next
            // one when it ends.
            playbackButtonLayout?.setOnClickListener {
                onPlaybackClicked()
            }

            // Stops any playback first, so no summary audio or video keeps running after the game
            // finishes.
            continueButton?.setOnClickListener {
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
     * Chooses what follows a finished question segment. For a new question (autoPlayPending), the
     * mic hint is shown once. Afterwards the last score feedback is applied again, so a replayed
     * segment, whose subtitles replaced the sentence text, ends with the scored sentence showing.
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

    /**
     * The flag and translation text are set only when both values are present. Otherwise the old
     * ones stay, and updateTranslationVisibility hides the row anyway.
     */
    private fun setupLanguage() {
        // Step 1: set text & flag
        if (!StringUtils.isNullOrEmpty(questionAudioPath) && !StringUtils.isNullOrEmpty(answerAudioPath)) {
            flagIcon?.setImageResource(Language.getFlagByCode(answerAudioPath))
            languageSentenceText?.text = questionAudioPath
        }
        updateTranslationVisibility(isHintEnabled)
    }

    /**
     * Builds a new player with a 50 s buffer, attaches it to the player view with the built-in
     * controls off, and prepares the lesson video. The URL is first parsed as a URL and then as a
     * URI. If either step throws, the exception is printed before any player is created, so
     * exoPlayer keeps its previous value.
     */
    private fun initExoPlayer() {
        try {
            val uri = Uri.parse(URL(getLessonVideoUrl()).toURI().toString())
            val trackSelector =  DefaultTrackSelector()
             exoPlayer = ExoPlayerFactory.newSimpleInstance(this,
                     DefaultRenderersFactory(this), trackSelector, buildLoadControl())
            videoPlayerView?.useController = false
            videoPlayerView?.player = exoPlayer
            val progressDialog: CustomProgressDialog = AlertUtils.getCustomProgressDialog(this, getString(R.string.loading))
            // The dialog shows only for the first load and for a retry, that is, while isCreated
            // is true.
            if (isCreated) {
                progressDialog.show()
            }

            // The ready listener dismisses the dialog. If it never fires, the 20 s fail-safe
            // inside prepareVideoPlayer handles the failure.
            prepareVideoPlayer(uri, progressDialog)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
    }

    /**
     * Makes the animation visible again only when it is already running; it never starts it.
     */
    private fun showLoadingAnimation() {
        if (loadingAnimation!=null && loadingAnimation?.isAnimating!!){
            loadingAnimation?.visibility = View.VISIBLE
        }
    }

    /**
     * Plays the summary entry at currentExerciseIndex. An ELSA entry is seeked to its segment
     * start in milliseconds and played; the polling loop started by the player's ready listener
     * then pauses it at getCurrentExerciseEndTime. A user entry goes to moveToNextTurn, which
     * plays its recording. An index outside the list resets the summary state.
     */
    private fun playCurrentExercise() {
        val index = currentExerciseIndex

        if (index < 0 ||
                index >= (convoHelper?.getFinalResults()?.size ?: 0)) {
            resetExerciseState()
            return
        }
        val exercise = convoHelper?.getFinalResults()?.get(currentExerciseIndex)
                ?: return resetExerciseState()

        if (exercise.part == EUPart.ELSA_PART) {
            prepareChatItemPlayback()
            // Cleared so the polling loop treats this as a segment with an end, not as looping
            // padding.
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
        messageText?.text = getString(R.string.your_turn)
        chatMessagePart1?.text = getString(R.string.tap_the_mic)
        messageText?.visibility = View.VISIBLE
        chatMessagePart1?.visibility = View.VISIBLE
    }

    /**
     * Plays the mic hint only when it is not already running and the mic is enabled.
     * updateButtonVisibility disables the mic while a sound or the question video plays, so no
     * hint shows over playback.
     */
    private fun showMicHintAnimation() {
        if (loadingAnimation!=null && !loadingAnimation?.isAnimating!! && micButton != null && micButton?.isEnabled!!){
            loadingAnimation?.visibility = View.VISIBLE
            loadingAnimation?.playAnimation()
        }
    }



    /**
     * Runs a main-thread loop that follows the video position. The first check runs 100 ms after
     * the call, and each later check is reposted with no delay, so it runs on every pass of the
     * message queue. The loop ends as soon as the player is missing or not playing, which includes
     * pausing and buffering. onPlayerStateChanged fires again when playback resumes, and the ready
     * listener then starts a new loop.
     */
    private fun startPlaybackPolling() {
        isAnswerReady = true
        // Polls the player until the current segment has finished playing
        val checkHandler = object : Runnable {
            override fun run() {
                if (exoPlayer == null || !exoPlayer!!.isPlaying) {
                    isAnswerReady = false
                    return
                }

                // Despite its name, this holds the current playback position in milliseconds.
                val endTime = exoPlayer?.currentPosition ?: 0L

                // Padding mode never stops by itself. When the helper reports the padding segment
                // finished, the video seeks back to its start, so it keeps looping until something
                // clears hasSpokenAnswer.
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
                // getCurrentExerciseEndTime(), compared with the player position in
                // milliseconds. Otherwise the helper decides whether the current question segment
                // has ended.
                val shouldStop = if (isAnswerPhase) {
                    // Example: an end time of 12,000 ms stops the video at the first check where
                    // the position reads 12,000 or more. An out-of-range index gives 0, which
                    // stops the video at once.
                    endTime >= getCurrentExerciseEndTime()
                } else {
                    convoHelper?.isCurrentQuestionFinished(endTime)
                            ?: false
                }

                if (shouldStop) {
                    exoPlayer?.playWhenReady = false
                    // A slow request from the slow button lasts only one segment, because every
                    // stop resets the speed to normal here.
                    exoPlayer?.playbackParameters = PlaybackParameters(PlaybackSpeed.NORMAL.value)

                    // In zoom mode with autoplay on, the padding segment starts right after the
                    // question segment. A single summary entry tapped by the user has
                    // isAutoPlayEnabled false, so it stays paused.
                    if (isZoomMode && isAutoPlayEnabled) {
                        seekToPaddingVideo()
                    }

                    // The one-segment opt-out is now used up, so the next segment behaves
                    // normally.
                    if (!isAutoPlayEnabled) {
                        isAutoPlayEnabled = true
                    }



                    // In a zoom call, the answer phase moves to the next turn while turns remain,
                    // and otherwise only refreshes the buttons. The question phase hands the file
                    // at audioPath to playAnswerAudio.
                    if (isZoomCall()) {
                        if (isAnswerPhase) {
                            if (hasMoreTurns) {
                                // The index is advanced before moveToNextTurn reads it. Past the
                                // last entry, moveToNextTurn resets the summary.
                                currentExerciseIndex++
                                moveToNextTurn()
                            } else {

                                updateButtonVisibility()
                            }
                        } else {
                            val filePathToPlay = File(audioPath)
                            playAnswerAudio(filePathToPlay)
                        }
                    } else handleAutoPlayState()
                    // Cleared before returning, so the next ready event can start a fresh loop.
                    isAnswerReady = false
                    return
                } else {
                    // While the segment runs, the subtitles follow the position. The in-progress
                    // dots are shown unless they are already visible.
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
     * Starts the looping padding segment. A value of -1 from the helper, or a null helper, means
     * there is no padding and nothing changes. The buffering spinner is turned off, and both play
     * buttons are hidden at once, matching what updateButtonVisibility does while hasSpokenAnswer
     * is set.
     */
    private fun seekToPaddingVideo() {
        val seekPadding = convoHelper?.getPaddingVideoStartTime() ?: -1L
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
     * Starts sequential playback of the whole summary. resetExerciseState sets the index to -1 and
     * clears hasMoreTurns, so hasMoreTurns has to be set after that call. The increment then gives
     * 0, the first entry. An empty list resets again and nothing plays.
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
        hasMoreTurns = true
        stopPlayback()
        currentExerciseIndex++

        if (currentExerciseIndex < 0 || currentExerciseIndex >= (convoHelper?.getFinalResults()?.size
                        ?: 0)) {
            resetExerciseState()
            return
        }
        val exercise = convoHelper?.getFinalResults()?.get(currentExerciseIndex)
        if (exercise == null) {
            return
        }
        // An ELSA entry plays its video segment, and a user entry plays its recording through
        // moveToNextTurn. Any other part ends the sequence.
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
     * Halts every kind of playback. The speed returns to normal, which also ends summary chaining.
     * Recording stops through the screen helper, and all handler callbacks are removed so the
     * polling loop ends. The sound player stops and the video pauses. Padding mode is cleared
     * before the controls are refreshed.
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

    /**
     * Removes the scheduled hint, and hides the hint animation if it is running.
     */
    private fun cancelHintAnimation() {
        hintHandler?.removeCallbacks(hintRunnable)
        if (loadingAnimation!=null && loadingAnimation?.isAnimating!!){
            loadingAnimation?.cancelAnimation()
            loadingAnimation?.visibility = View.INVISIBLE
        }
    }

    /**
     * Ends summary playback. The index goes back to -1 before stopPlayback, and hasMoreTurns is
     * cleared, so any finishing callback finds both chaining flags off.
     */
    private fun resetExerciseState() {
        currentExerciseIndex = -1
        stopPlayback()
        hasMoreTurns = false
    }

    /**
     * Plays the summary entry at currentExerciseIndex: an ELSA entry as its video segment, a user
     * entry as recorded audio. An index outside the list resets the state.
     */
    private fun moveToNextTurn() {
        // getOrNull turns an index past the end, which is reached after the last turn's increment,
        // into the reset branch.
        val exercise = convoHelper?.getFinalResults()?.getOrNull(currentExerciseIndex)
        if (exercise == null) {
            resetExerciseState()
        } else if (exercise.part == EUPart.ELSA_PART) {
            playCurrentExercise()
        } else {
            playResultAudio(false)
        }
    }

    /**
     * Summary entries played in sequence advance on their own once their audio finishes.
     */
    private fun prepareChatItemPlayback() {
        autoPlayEnabled = true
        // Only even indices scroll the list (see scrollToCurrentMessage).
        scrollToCurrentMessage()
    }

    /**
     * Consumes the one-shot slow request, so only the next answer audio plays slowly. It also
     * cancels the mic hint.
     */
    private fun prepareForPlayback() {
        cancelHintAnimation()
        isSlowPlayback = slowPlaybackRequested
        slowPlaybackRequested = false
    }

    /**
     * Ends a practice answer turn, so the next play runs at normal speed.
     */
    private fun finishAnswerTurn() {
        isSlowPlayback = false
        updateButtonVisibility()
    }

    /**
     * In the summary only the buttons are refreshed. In the question phase, the mic hint or the
     * score feedback follows.
     */
    private fun continueInNormalMode() {
        if (isAnswerPhase) updateButtonVisibility() else handleAutoPlayState()
    }

    /**
     * In zoom mode the padding video keeps playing while the user answers.
     */
    private fun continueInZoomMode() {
        // Starts padding only in the question phase and only if it is not already looping, so a
        // running padding segment is not sent back to its start.
        if (!isAnswerPhase && !hasSpokenAnswer) seekToPaddingVideo()
        continueInNormalMode()
    }

    /**
     * Called from toggleRecording only when padding is not running yet, so the video keeps moving
     * while the user records in zoom mode.
     */
    private fun onZoomModeRecording() {
        seekToPaddingVideo()
    }

    /**
     * Zoom mode hides the chat box, so the NOT_SURE case is reported with a toast instead.
     */
    private fun handleZoomNotSure() {
        AlertUtils.showToast(getString(R.string.elsa_didnt_hear))
    }

    /**
     * Called by updateNextButtonVisibility when Next stays hidden after an INCORRECT score. The
     * hint is skipped during recording.
     */
    private fun onIncorrectScore() {
        if (!isRecording) showMicHintAnimation()
    }

    /**
     * After the user's own recording or a hint plays back, the controls come back and the mic hint
     * plays.
     */
    private fun onPlaybackFinished() {
        updateButtonVisibility()
        showMicHintAnimation()
    }

    /**
     * Stops the mic's recording animation once recording has ended.
     */
    private fun updateRecordingState() {
        if (!isRecording) micButton?.stopRecordingAnimation()
    }

    /**
     * Also ends the playback polling loop, so isAnswerReady is cleared for the next start.
     */
    private fun clearPendingCallbacks() {
        handler.removeCallbacksAndMessages(null)
        hintHandler?.removeCallbacksAndMessages(null)
        isAnswerReady = false
    }

    /**
     * The pause icon is the button shown while the video plays. The player is created once the
     * player view is looked up.
     */
    private fun setupPlaybackControls() {
        rightPlayButton = pauseIcon
        initExoPlayer()
    }

    /**
     * Posting to the handler means clearPendingCallbacks also cancels an update that has not run
     * yet.
     */
    private fun scheduleSubtitleUpdates() {
        handler.post { updateSubtitles() }
    }

    /**
     * Clearing popupWindow lifts the autoplay block in startPlayback.
     */
    private fun resumeAfterZoomTip() {
        popupWindow = null
        updateButtonVisibility()
    }

    /**
     * Runs first in the left play button handler, before any seek or summary audio starts.
     */
    private fun prepareVideoPlayback() {
        stopPlayer()
        cancelHintAnimation()
    }

    /**
     * Shows the answer's translation while the user's recording or a hint plays.
     */
    private fun showAnswerTranslation() {
        setAudioPaths(translationData.convTranslationAnswer, translationData.langMotherTongue)
    }

    /**
     * Besides restoring normal speed, this clears autoPlayEnabled. Every caller (stopPlayback,
     * onSkipPressed, refreshPlayback, onPlaybackClicked) therefore also ends summary chaining
     * until prepareChatItemPlayback sets it again.
     */
    private fun resetPlaybackSpeed() {
		val speedParams = PlaybackParameters(PlaybackSpeed.NORMAL.getValue())
		exoPlayer?.setPlaybackParameters(speedParams)
		autoPlayEnabled = false
	}

	private fun stopHintAnimation() {
		if (this.hintAnimationView?.isAnimating == true) {
			this.hintAnimationView?.cancelAnimation()
			this.hintAnimationView?.visibility = View.INVISIBLE
		}
	}
	/**
	 * Works in the question phase only. The helper maps the current position to a dialogue entry,
	 * which sets the sentence text and size, the translation row and the transcript. A null helper
	 * or entry yields empty strings, which hide the translation row and the transcription.
	 */
	private fun updateSubtitles() {
		questionLayout?.visibility
		if (isAnswerPhase) return

		exoPlayer?.let { player ->
			val dialog = convoHelper?.getDisplayText(player.currentPosition, getTranslationData())
			val displayText = dialog?.displayTex ?: ""

			setSentenceText(displayText)
			setAudioPaths(
				dialog?.desMotherTongue ?: "",
				dialog?.langMotherTongue ?: ""
			)
			displayMessage(true, "", dialog?.transcript ?: "")

		}
	}

	private fun hideDotProgressIfIdle() {
		if (!recorderHelper.isRecording) {
			uiHelper?.hideDotProgress()
		}
	}

	/**
	 * Applies the last score to the sentence again. Without a calculator, either because nothing
	 * has been recorded yet or because the state was just reset, the plain sentence and
	 * translation are shown instead. The IPA line follows with isFullMessage false, so
	 * displayMessage colours it when a sentence IPA exists.
	 */
	private fun showScoreFeedback() {
		if (isAnswerPhase) return

		val score = scoreCalculator ?: run {
			showContentAndTranslation()
			return
		}

		if (feedbackEnabled) {
			highlightPhonemes(score.resultPhonemes, false)
			circularProgressLayout?.visibility = View.GONE
		} else {
			showSentenceFeedback(
				sentenceText,
				score,
				speechResult,
				getContent()
			)
		}

		displayMessage(
			false,
			speechResult?.sentenceIpa ?: "",
			""
		)
	}

	/**
	 * Picks a pixel size by character count, not by measured lines. The bounds are inclusive: 50
	 * characters get the one-line size, 51 to 70 the two-line size, 71 to 90 the three-line size,
	 * and 91 or more the four-line size.
	 */
	private fun textSizeForLineCount(length: Int): Float =
		when {
			length <= 50 -> resources.getDimension(R.dimen.video_conv_text_size_1_line)
			length <= 70 -> resources.getDimension(R.dimen.video_conv_text_size_2_line)
			length <= 90 -> resources.getDimension(R.dimen.video_conv_text_size_3_line)
			else -> resources.getDimension(R.dimen.video_conv_text_size_4_line)
		}

	/**
	 * The float result is truncated, so 2.9 px becomes 2.
	 */
	private fun dpToPx(dp: Float): Int =
		ViewUtils.convertDpToPixel(dp, this).toInt()

	/**
	 * Returns a color resource id, not a color; callers pass it through ContextCompat.getColor.
	 * Types without a match, including null, get the normal text color.
	 */
	private fun getFeedbackColor(type: ScoreType?): Int {
		return when (type) {
			ScoreType.CORRECT -> R.color.convo_v2_feedback_green_color
			ScoreType.ALMOST_CORRECT -> R.color.convo_v2_feedback_yellow_color
			ScoreType.INCORRECT -> R.color.convo_v2_feedback_red_color
			else -> R.color.convo_v2_normal_text_color
		}
	}

	/**
	 * Renders the view at its current size into a new bitmap. The view has to be laid out first,
	 * because a width or height of 0 makes Bitmap.createBitmap throw.
	 */
	private fun captureView(view: View?): Bitmap? {
		return view?.let { createViewBitmap(it, view.width, view.height) }
	}

	private fun createViewBitmap(view: View?, width: Int, height: Int): Bitmap {
		val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
		view?.draw(Canvas(bitmap))
		return bitmap
	}

	/**
	 * Builds a path below the module base directory from the module id, the lesson id and the
	 * given relative path; null gives an empty string. buildResourcePath builds the same path.
	 */
	private fun buildModuleAssetPath(path: String?): String {
		if (path == null) return ""
		return MODULE_BASE_DIRECTORY + getModuleId() + "/" + getLessonId() + "/" + path
	}

	/**
	 * Uses the description language that MapUtility picks for this activity. No language or no
	 * value gives an empty string, never null.
	 */
	private fun getLocalizedDescription(descriptions: Map<String, String>?): String {
		val language = MapUtility.getDescriptionLanguage(descriptions, getActivity())
		val value = if (!StringUtils.isNullOrEmpty(language)) {
			MapUtility.loadValueFromLang(language, descriptions, null, false)
		} else ""
		return if (StringUtils.isNullOrEmpty(value)) "" else value.orEmpty()
	}

	/**
	 * Despite its name, colorRes receives a resolved color int from each caller here. The ring is
	 * 3 dp wide, with a grey track and no gradient.
	 */
	private fun styleProgressBar(progress: Int, colorRes: Int, progressBar: CircularProgressBarRoundedCorners?) {
		progressBar?.useGradientColors(false)
		progressBar?.useRoundedCorners(true)
		progressBar?.setProgressColor(colorRes)
		progressBar?.setProgressWidth(ViewUtils.convertDpToPixel(3f, this))
		progressBar?.setBackgroundColor(ContextCompat.getColor(this, R.color.convo_v2_translation_disabled_text_color))
		progressBar?.setProgress(progress)
	}

	/**
	 * Opens the study-set dialog for one phrase, and the network check runs first. The index
	 * parameter only becomes the phrase id; the -1 check reads the screen's own
	 * currentQuestionIndex, which the parameter shadows. A banner confirms when the dialog closes
	 * with at least one list added.
	 */
	private fun showBookmarkDialog(currentQuestionIndex: Int, content: SpeakingContent?) {
		// Nothing happens while recording, while audio plays or when the video player is missing or playing
		if (!NetworkUtils.isNetworkAvailable(true) || isRecording || player.isPlaying || exoPlayer?.isPlaying != false) return

		if (this.currentQuestionIndex != -1 && !StringUtils.isNullOrEmpty(content?.sentence)) {
			screenHelper?.showCustomListDialog(
				screenHelper, currentQuestionIndex.toString(), content?.sentence ?: "",
				object : CustomListDialog.ViewClosedCallBack {
					override fun onViewClosed(addedCustomList: ArrayList<String>) {
						if (addedCustomList.isNotEmpty()) {
							showToast(getString(R.string.added_to_your_study_set))
						}
					}
				}
			)
		} else {
			AlertUtils.showToast(getActivity().getString(R.string.something_went_wrong))
		}

		// Reached whenever the first guard passes, so the action is tracked whether the dialog
		// opened or the error toast showed.
		trackExerciseScreenAction("Bookmark")
	}

	/**
	 * Shows the tip below the given view, with text for the current zoom mode. The popup is
	 * focusable, and any touch on it dismisses it. Dismissal clears popupWindow and starts the
	 * question video when recording permission is granted and there is no intro audio.
	 */
	private fun showZoomTipPopup(context: Context, view: View?) {
		try {
			val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
			val popupView = layoutInflater.inflate(R.layout.disclaimer_popup_video_conversation, null) ?: return

			val tip = popupView.findViewById<TextView?>(R.id.tv_too_tip)

			if (convoHelper?.isZoomMode() == true) {
				tip?.text = getString(R.string.zoom_toggle_tip_info_zoom_mode)
			} else {
				tip?.text = getString(R.string.zoom_toggle_tip_info_non_zoom_mode)
			}

			popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

			val loc = AlertUtils.locateView(view)
			popupWindow?.showAtLocation(view, Gravity.TOP, loc.left, loc.bottom)
			popupView.setOnTouchListener { _, _ ->
				popupWindow?.dismiss()
				true
			}

			popupWindow?.setOnDismissListener {
				resumeAfterZoomTip()
				startPlayback(isRecordingPermissionsGranted && getIntroAudioUrl().isNullOrEmpty())
			}

		} catch (e: Exception) {
		}
	}

		/**
		 * Prepares the video through a cache layered over the default data source, and attaches
		 * the ready listener. A 20 s fail-safe calls dismissLoadingDialog. That method only acts
		 * while isCreated is still true, which means the first ready event never came.
		 */
		private fun prepareVideoPlayer(uri: Uri, progressDialog: CustomProgressDialog) {
		val failSafe = Handler()
		failSafe.postDelayed(object : Runnable {
			override fun run() {
				dismissLoadingDialog(progressDialog)
			}
		}, 20000)

        //Exo Player requirement to prepare the stream
        val dataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)), null)

        //Enabling Video Caching.
        val cacheFactory = CacheDataSourceFactory(UrlCache.get(this), dataSourceFactory)
        val mediaSource = ProgressiveMediaSource.Factory(cacheFactory).createMediaSource(uri)
        exoPlayer?.prepare(mediaSource)

        //Attaching the listener
        exoPlayer?.addListener(object : Player.EventListener {

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Only READY matters here. onPlayerStateChanged also fires in this state on play
                // and pause, and after a seek finishes buffering.
                if (playbackState == Player.STATE_READY) {

                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
	
					// Cleared on the first ready event, which disarms the 20 s fail-safe.
					if (isCreated) {
						isCreated = false
					}
	
					// A loop that is already running is left alone. While padding loops, the
					// button refresh, subtitle update and hint stop are skipped.
					if (!isAnswerReady) {
                       startPlaybackPolling()
						if (!hasSpokenAnswer) {
							updateButtonVisibility()
							scheduleSubtitleUpdates()
							stopHintAnimation()
						}
					}
				}
			}
		})
	}

    /**
     * Opens the word feedback dialog for the character under the finger. It acts only on
     * ACTION_DOWN, and never while recording or while a sound plays. content has to be non-null. A
     * null text view gives offset 0, the first character.
     */
    private fun handleWordTouch(
        event: MotionEvent,
        result: SpeechRecorderResult?,
        calculator: GameScoreCalculator?,
        content: SpeakingContent?,
        sentenceText: TextView?
    ) {
        if (isRecording || player.isPlaying || event.action != MotionEvent.ACTION_DOWN) return

        val index = sentenceText?.getOffsetForPosition(event.x, event.y) ?: 0

        screenHelper?.showWordFeedbackDialog(
            index, result, calculator, content!!.sentence, getAudioPath(),
            AppDirectoryPath.USER_PRACTICE_ORIGINAL_SPEECH_PATH
        )
    }

	/**
	 * Looks up the question's character icon by its id through LessonArtFetcher; a null question
	 * gives an empty id. With no URL, the coach drawable is shown; otherwise Glide loads the URL
	 * into the view.
	 */
	private fun loadQuestionIcon(imageView: ImageView) {
		val path = if (getQuestion() != null) getQuestion().iconId else ""
		val url = LessonArtFetcher().getUrlFromCharId(path)

		if (!StringUtils.isNullOrEmpty(url)) {
			ViewUtils.setGlideImage(
				this,
				imageView,
				Uri.parse(url),
				R.drawable.convo_chat_netral_icon_disabled
			)
		} else {
			imageView.setImageResource(R.drawable.coach)
		}
	}




    /**
     * Fills a chat row's avatar, and a saved profile picture takes priority. Without one, a
     * Facebook user's picture is loaded by id. Anyone else gets initials on an oval of colorRes,
     * which is resolved with ContextCompat.getColor and so has to be a color resource id.
     */
    private fun showUserAvatar(
        userProfileIcon: ImageView,
        userNameLayout: LinearLayout,
        userProfileText: TextView,
        colorRes: Int
    ) {
        val pref: Preference = GlobalContext.get(GlobalContext.PREFS)
        val profilePicHandler = ProfilePicHandler(this)
        val userProfile = pref.userProfile

        profilePicHandler.checkFetchStatus(pref)

        if (isProfilePictureDirectoryEmpty()) {
            if (userProfile != null && userProfile.userType == UserProfileType.FACEBOOK_USER) {
                val facebookUserProfile = userProfile as FacebookUserProfile
                val facebookUserProfileUrl = "http://=${facebookUserProfile.facebookId}/picture?type=large"

                profilePicHandler.checkFbProfilePicUploadStatus(pref, facebookUserProfileUrl)
                ViewUtils.setGlideRoundImage(
                    activity,
                    userProfileIcon,
                    Uri.parse(facebookUserProfileUrl),
                    R.drawable.profile_default_icon
                )
            } else {
                val drawable = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(ContextCompat.getColor(this@VideoConvoGameScreen, colorRes))
                }

                userProfileText.text = getInitials(userProfile?.username)
                userNameLayout.background = drawable
                userProfileIcon.visibility = View.GONE
                userNameLayout.visibility = View.VISIBLE
            }
        } else {
            // isProfilePictureDirectoryEmpty has just returned false, so the list has an entry.
            // File.listFiles guarantees no order, so with several files any one of them may be
            // shown.
            val file = File(AppDirectoryPath.PROFILE_PICTURE_PATH).listFiles()!![0]
            val profileUri = Uri.parse("file://" + file.absolutePath)

            ViewUtils.setGlideRoundImage(
                activity,
                userProfileIcon,
                profileUri,
                R.drawable.profile_default_icon
            )
        }
    }

    /**
     * Colours a sentence by score. The plain sentence is set first, so the early returns still
     * leave readable text. Decoded words are underlined when no error notice is shown. Scored
     * phonemes are then coloured green, warning or red. All indices are inclusive, hence the +1 on
     * span ends.
     */
    private fun showSentenceFeedback(view: TextView?, calculator: GameScoreCalculator?, result: SpeechRecorderResult?,
                                     content: SpeakingContent?) {
        val sentence = content?.sentence ?: ""
        if (StringUtils.isNullOrEmpty(sentence)) {
            return
        }
        val len = content?.sentence?.length ?: 0
        val spannable = SpannableString(content?.sentence ?: "")
        view?.text = spannable
        if (calculator == null) {
            return
        }

        // Underline the decoded words
        if (result != null && !calculator.isShowErrorNotice) {
            for (word in result.wordFeedbackResults) {
                if (word.isDecoded) {
                    // A word that ends at or past the end of the text is clipped. With 10
                    // characters and endIndex 12, the span ends at 10; with endIndex 4, it ends at
                    // 5.
                    val end = if (word.endIndex >= len) len else word.endIndex + 1
                    spannable.setSpan(UnderlineSpan(), word.startIndex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }

        // Colour the scored phonemes
        val fullPhonemes = calculator.fullPhonemesWithResult
        if (fullPhonemes != null && fullPhonemes.isNotEmpty()) {
            for (phoneme in calculator.fullPhonemesWithResult ?: ArrayList()) {
                // Phonemes whose start or end falls outside 0..len-1, or that have no score, are
                // skipped rather than clipped.
                if (phoneme.startIndex < 0 || len <= phoneme.startIndex) {
                    continue
                }

                if (phoneme.endIndex < 0 || len <= phoneme.endIndex || phoneme.scoreType == PhonemeScoreType.NO_SCORE) {
                    continue
                }

                val color = ContextCompat.getColor(this, if (phoneme.scoreType == PhonemeScoreType.NORMAL) R.color.darker_green
                        else if (phoneme.scoreType == PhonemeScoreType.WARNING) R.color.color_speak_almost else R.color.red)
                spannable.setSpan(ForegroundColorSpan(color), phoneme.startIndex, phoneme.endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        // set text
        view?.text = spannable
    }

    /**
     * Plays an answer recording and decides what comes next. In summary playback
     * (autoPlayEnabled), the end of the audio, or a missing file, advances to the next turn while
     * hasMoreTurns is set. In a practice turn it ends with finishAnswerTurn and the zoom or normal
     * continuation. In zoom mode outside summary playback, the audio is skipped altogether and the
     * turn continues at once.
     */
    private fun playAnswerAudio(file: File?) {
        prepareForPlayback()
        if (!autoPlayEnabled && convoHelper?.isZoomMode() == true) {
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
            // The speed is read after prepareForPlayback, so a slow request made just before this
            // call applies here.
            playAudio(file, if (isSlowPlayback) PlaybackSpeed.SLOW else PlaybackSpeed.NORMAL, object : SoundPlayCallback {
                override fun onFinished() {
                    if (autoPlayEnabled) {
                        if (hasMoreTurns) {
                            // The index is advanced before moveToNextTurn, so the next turn reads
                            // the new exercise.
                            currentExerciseIndex++
                            moveToNextTurn()
                        } else {
                            updateButtonVisibility()
                        }
                    } else {
                        finishAnswerTurn()
                        if (convoHelper?.isZoomMode() == true) {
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
                moveToNextTurn()
            } else {
                updateButtonVisibility()
            }
        } else {
            finishAnswerTurn()
            if (convoHelper?.isZoomMode() == true) {
                if (autoPlayPending) {
                    autoPlayPending = false
                }
                continueInZoomMode()
            } else {
                continueInNormalMode()
            }
        }
    }

    /**
     * Any sound already playing is stopped first. A missing file calls onFinished at once, so
     * callers that chain on it move on without waiting.
     */
    private fun playAudio(file: File, speed: PlaybackSpeed, callback: SoundPlayCallback?) {
        if (player.isPlaying) {
            player.onStop()
        }
        if (file.exists()) {
            player.playSound(file, speed, object : SoundPlayer.SoundPlayerCallback {
                override fun onFinished() {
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
            callback?.onFinished()
        }
    }

    /**
     * Null values become empty strings, which hide the translation row.
     */
    private fun setAudioPaths(questionPath: String?, answerPath: String?) {
        questionAudioPath = questionPath ?: ""
        answerAudioPath = answerPath ?: ""
        setupLanguage()
    }

    /**
     * Colours the current sentence by phoneme, and requires getContent() to be non-null. Every
     * in-range phoneme is underlined first. With onlyUnderline, each one is then painted green.
     * Otherwise, NO_SCORE phonemes stay underlined but uncoloured, and the rest get green, warning
     * or red.
     */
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

                if (onlyUnderline) {
                    // Set colour for unmarked phonemes
                    color = ContextCompat.getColor(this, color)
                    spannable.setSpan(ForegroundColorSpan(color), phoneme.startIndex, phoneme.endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    continue
                }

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

    /**
     * Fills a summary row's percentage and ring. Both take the color of the eps score type. A null
     * type leaves the layout as it was, and any type other than the three scored ones hides it.
     */
    private fun showScorePercentage(speechResult: SpeechRecorderResult?, calculator: GameScoreCalculator?,
                                    percentageTextView: TextView?, progressBar: CircularProgressBarRoundedCorners?,
                                    progressLayout: LinearLayout?) {
        val percentage = ScoreFormatter.getRoundedPercentage(speechResult?.epsScorePercentage)
        percentageTextView?.text = percentage.toString() + "%"

        val scoreType = calculator?.epsScoreType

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

    /**
     * Opens the drawer with three metric rows (pronunciation, intonation, fluency) for one result,
     * and needs both the result and the calculator. Intonation and fluency show N/A when their
     * percentage is null. Tapping the dark overlay slides the drawer away again.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun showExtendedScore(speechResult: SpeechRecorderResult?, calculator: GameScoreCalculator?,
                                  content: SpeakingContent?) {

        if (speechResult == null || calculator == null) {
            return
        }
        exerScorePopupLayout?.visibility = View.VISIBLE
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
        circularProgressBar?.setProgressWidth(ViewUtils.convertDpToPixel(4f, applicationContext))

        val scores: MutableList<ExerciseMetricScore> = ArrayList()

        // The feedback texts come from the result's conversation feedback in the default language,
        // looked up by the keys "intonation" and "fluency".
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
        val fluencyPercent: String = if (speechResult.sentenceFluencyScorePercentage != null) ScoreFormatter.getRoundedStringPercent(speechResult.sentenceFluencyScorePercentage?.toFloat()
                ?: 0f, true) else "N/A"

        scores.add(ExerciseMetricScore("fluency",
                R.drawable.fluency_game_icon_v2, fluencyTitle, fluencyFeedback, fluencyDescription, fluencyPercent))

        // Data for the score adapter

        val wordResultList = speechResult.wordFeedbackResults
        val fullPhoneList = calculator.fullPhonemesWithResult
        val scorePhoneList = calculator.resultPhonemes
        // The adapter also receives the word results and both phoneme lists, together with the
        // content.
        val resultData = ExerciseScoresAdapter.ExerciseResultData(content, wordResultList, fullPhoneList, scorePhoneList)

        val adapter = ExerciseScoresAdapter(this, R.layout.convo_metric_score_layout,
                scores, resultData, gameType, calculator.advancedLinkages)

        conversationList?.divider = null
        conversationList?.dividerHeight = 0
        conversationList?.adapter = adapter

        YoYo.with(Techniques.FadeIn).duration(300).playOn(blackView)
        YoYo.with(Techniques.SlideInUp).duration(300).playOn(drawerLayout)
        blackView?.visibility = View.VISIBLE
        drawerLayout?.visibility = View.VISIBLE

        // Track exercise screen activity
        trackExerciseScreenAction(speechResult.epsScorePercentage, calculator.overallScorePercentageUser,
                speechResult.sentenceFluencyScorePercentage, speechResult.intonationScorePercentage,
                "Score Extended")

        blackView?.setOnClickListener { view -> hideSlidePanel() }
    }

    /**
     * Stores this question's result in the game handler. The entry holds the question sentence and
     * path, the answer sentence and path, the phoneme lists, the saved recording path, the score
     * types and percentages, the translation and the scorer. Null percentages are stored as 0.0.
     * With no game handler, nothing is stored.
     */
    private fun updateResultEntry(phonemeList: List<Phoneme>?, scorePhonemeList: List<Phoneme>?, mimickedPath: String?,
                                  audioScoreAndroidCombined: ScoreType?, scoreType: ScoreType?,
                                  epsScorePercentage: Double?, overallScorePercentage: Double?) {
        val gameHandler = getGameHandler()
        if (gameHandler != null) {
            val sentence = getQuestion().sentence
            val questionPath = buildResourcePath(getQuestion().audioPath)
            val answerSentence = getContent().sentence
            val answerPath = buildModuleAssetPath(getContent().audioPath)

            gameHandler.updateResultEntry(sentence, questionPath, answerSentence, answerPath, phonemeList, scorePhonemeList,
                    null, mimickedPath, audioScoreAndroidCombined, scoreType, epsScorePercentage
                    ?: 0.0, "", overallScorePercentage ?: 0.0, getExerciseId(),
                    translationData?.convTranslationAnswer, scoreCalculator, speechResult)
        }
    }

    /**
     * The non-automatic variant: a HINT shown this way plays no emoji or firework.
     */
    private fun showMessage(type: ElsaMessageType?) {
        showMessageState(type, false)
    }

    /**
     * Resets the chat box and then fills it for the given message type; it does nothing in the
     * summary. The box is visible only outside zoom mode. Every message starts hidden in the chat
     * color, and the ring layout is hidden. Dot-progress types hide the message container, and all
     * other types show it. isAutoPlayback only decides whether emoji and firework animations play
     * with a HINT.
     */
    private fun showMessageState(type: ElsaMessageType?, isAutoPlayback: Boolean) {
        if (isAnswerPhase) return
        elsaChatBox?.visibility =
            if (convoHelper?.isZoomMode() == false && !isAnswerPhase) View.VISIBLE else View.GONE

        playHintIcon?.visibility = View.GONE

        chatMessagePart1?.visibility = View.GONE
        chatMessagePart1?.setTextColor(
            ContextCompat.getColor(this, R.color.sound_game_v3_chat_color)
        )

        messageText?.visibility = View.GONE
        messageText?.setTextColor(
            ContextCompat.getColor(this, R.color.sound_game_v3_chat_color)
        )
        circularProgressLayout?.visibility = View.GONE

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
                    showYourTurnLabels()
                }

                ElsaMessageType.QUESTION -> {
                    val content = getContent()!!
                    chatMessagePart1?.text = "\"${content.sentence}\""
                    chatMessagePart1?.visibility = View.VISIBLE
                }

                ElsaMessageType.NOT_SURE -> {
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
                    // Feedback mode reads the calculator's scoreType. Without feedback, the
                    // message is built entirely by showScoreResult below.
                    val scoreType =
                        if (feedbackEnabled) scoreCalculator?.scoreType else scoreCalculator?.streamScoreTypeUser
                    if (feedbackEnabled) {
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

                                    if (isAutoPlayback) {
                                        playAnimationRes(R.raw.love_emoji_anim)
                                        showAndPlayAnimation()
                                    }
                                }

                                ScoreType.INCORRECT, ScoreType.ALMOST_CORRECT -> {
                                    correctCount++
                                    if (feedbackEnabled) {
                                        feedbackInfo = getFeedbackInfo(
                                            correctCount,
                                            scoreCalculator,
                                            playHintIcon,
                                            chatMessagePart1
                                        )
                                        // Assumes getFeedbackInfo returned a non-null value.
                                        val feedback = feedbackInfo!!.feedback
                                        val feedbackAudioFilePath = feedbackInfo!!.feedbackAudioFilePath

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
                                        // The hint play icon shows only when the feedback audio
                                        // file exists. Otherwise it stays invisible and keeps its
                                        // space.
                                        playHintIcon?.visibility =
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
                            showYourTurnLabels()
                        }
                    } else {
                        showScoreResult(isAutoPlayback)
                    }
                }

                // While the video plays, only the dot progress shows, with empty text, and the
                // message container is hidden.
                ElsaMessageType.VIDEO_PLAY_INPROGRESS -> {
                    stopAnimations2()
                    (findViewById<View>(R.id.dot_progress_text) as TextView).text = ""
                    findViewById<View>(R.id.message_container).visibility =
                        View.GONE
                    uiHelper?.showDotProgress()
                    messageText?.visibility = View.VISIBLE
                    chatMessagePart1?.visibility =
                        View.VISIBLE
                }

                // While recording, only the dots and the listening text show.
                ElsaMessageType.RECORDING -> {
                    stopAnimations2()

                    findViewById<View>(R.id.message_container).visibility =
                        View.GONE
                    (findViewById<View>(R.id.dot_progress_text) as TextView).text =
                        getString(R.string.i_am_listening)
                    uiHelper?.showDotProgressTextOnly()
                }

                ElsaMessageType.RECORDER_CHECKING -> {
                    stopAnimations2()

                    (findViewById<View>(R.id.dot_progress_text) as TextView).text =
                        getString(R.string.lets_see)
                    findViewById<View>(R.id.message_container).visibility =
                        View.GONE
                }

                else -> {
                    showYourTurnLabels()
                }
            }
        } else {
            showYourTurnLabels()
        }

        if (type != ElsaMessageType.RECORDER_CHECKING && type != ElsaMessageType.RECORDING && type != ElsaMessageType.VIDEO_PLAY_INPROGRESS) findViewById<View>(R.id.message_container).visibility =
            View.VISIBLE

        // With no title and no message, the box becomes INVISIBLE and keeps its space.
        // VIDEO_PLAY_INPROGRESS is exempt, because it uses the dots instead.
        if (messageText?.text.isNullOrEmpty() && (chatMessagePart1?.text.isNullOrEmpty() && type != ElsaMessageType.VIDEO_PLAY_INPROGRESS)) elsaChatBox?.visibility =
            if (isAnswerPhase) View.GONE else View.INVISIBLE

        // Posted so the line count is read after the new text is laid out. Example: with six
        // lines, maxLines becomes 4 and a down arrow appears. A tap expands the text to six lines
        // with the up arrow, and another tap collapses it again.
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

        // The listener is replaced on each call, and it reads errorCount at tap time.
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

    /**
     * Grey placeholder styling for a summary row's ring, applied before showScorePercentage
     * colours it.
     */
    private fun styleProgressBar(corners: CircularProgressBarRoundedCorners) {
        corners.useRoundedCorners(true)
        corners.useGradientColors(false)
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
     * Handles a video that failed to load. It acts only while the activity is open and isCreated
     * shows the first load has not finished, and returns when the video is actually playing.
     * Otherwise it pauses and asks whether to retry. Yes with a network rebuilds the player, Yes
     * without one asks again, and No quits the level.
     */
    private fun dismissLoadingDialog(progressDialog: CustomProgressDialog?) {
        if (!isActivityClosed() && isCreated) {
            // the video is still playing normally, nothing to report
            if (exoPlayer?.isPlaying!! && !exoPlayer?.isLoading!!) return
            if (progressDialog == null || progressDialog.isShowing) {
                progressDialog?.dismiss()
                NetworkUtils.isNetworkAvailable(true)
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
                                // isCreated is set again, so the new player shows its loading
                                // dialog and gets its own fail-safe.
                                isCreated = true
                                exoPlayer?.release()
                                initExoPlayer()
                                exoPlayer?.playWhenReady = true
                            } else {
                                isCreated = true
                                // Passing null skips the showing check, so the retry dialog
                                // appears again straight away.
                                dismissLoadingDialog(null)
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * Splits the screen height between the video panel and the content by weight: 0.40/0.60 when
     * true and 0.25/0.75 otherwise, with callers passing the zoom mode. A height of 0 lets the
     * weights decide.
     */
    private fun setPanelWeights(isAnswerWithResult: Boolean) {
        val resultParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            if (isAnswerWithResult) 0.40f else 0.25f
        )
        resultLayout?.layoutParams = resultParams

        val fragmentParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            if (isAnswerWithResult) 0.60f else 0.75f
        )
        contentLayout?.layoutParams = fragmentParams
    }

    /**
     * Sets the transcription line. A non-empty sentence with isFullMessage false is shown coloured
     * by phoneme IPA ranges. Otherwise examSentence is shown plain, and when it is empty the line
     * is hidden. For example, updateSubtitles passes (true, "", transcript) and gets the
     * transcript, while showScoreFeedback passes (false, sentenceIpa, "").
     */
    private fun displayMessage(isFullMessage: Boolean, sentence: String?, examSentence: String?) {
        // Nothing is shown while playback mode is on
        if (isPlayBckMode) {
            return
        }

        if (!sentence.isNullOrEmpty() && !isFullMessage) {
            displayText = sentence
        } else {
            displayText = examSentence
        }

        // Plain spaces are swapped for three-per-em spaces (U+2004)
        val messageText = if (StringUtils.isNullOrEmpty(sentence)) sentence else sentence?.replace(' ', '\u2004')
        // Replacing one character with one keeps every IPA index valid for the spans below.
        displayText = if (StringUtils.isNullOrEmpty(displayText)) displayText else displayText?.replace(' ', '\u2004')

        if (!sentence.isNullOrEmpty() && !isFullMessage) {
            val phonemeList = if (isRegularModeOn) scoreCalculator?.resultPhonemes else scoreCalculator?.fullPhonemesWithResult
            if (!phonemeList.isNullOrEmpty()) {
                // Change text color based on the score.
                val messageTextLength = messageText!!.length
                val spannable = SpannableString(messageText)
                for (phoneme in phonemeList) {
                    // A phoneme with sub-phonemes is coloured only through them. Its own range is
                    // used only when it has none.
                    val perPhonemes = phoneme.perPhonemes
                    if (perPhonemes.isNullOrEmpty()) {
                        // Both ends have to lie inside the text and the phoneme needs a score.
                        // Spans end one past endIndexIPA.
                        if (phoneme.startIndexIPA >= 0 && messageTextLength > phoneme.startIndexIPA &&
                            phoneme.endIndexIPA >= 0 && messageTextLength > phoneme.endIndexIPA && phoneme.scoreType != null && phoneme.scoreType != PhonemeScoreType.NO_SCORE) {
                            val color = when {
                                phoneme.scoreType == PhonemeScoreType.NORMAL -> ContextCompat.getColor(this, R.color.darker_green)
                                phoneme.scoreType == PhonemeScoreType.WARNING -> ContextCompat.getColor(this, R.color.phrase_orange)
                                else -> ContextCompat.getColor(this, R.color.red)
                            }
                            spannable.setSpan(ForegroundColorSpan(color), (phoneme.startIndexIPA), (phoneme.endIndexIPA + 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    } else {
                        for (nestedPhoneme in perPhonemes) {
                            if (nestedPhoneme != null) {
                                if (nestedPhoneme.startIndexIPA >= 0 && messageTextLength > nestedPhoneme.startIndexIPA &&
                                    nestedPhoneme.endIndexIPA >= 0 && messageTextLength > nestedPhoneme.endIndexIPA && nestedPhoneme.scoreType != null && nestedPhoneme.scoreType != PhonemeScoreType.NO_SCORE) {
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
                transcriptionText?.text = spannable
            } else {
                transcriptionText?.text = messageText
            }
            transcriptionText?.visibility = View.VISIBLE
        } else if (!StringUtils.isNullOrEmpty(displayText)) {
            transcriptionText?.visibility = View.VISIBLE
            transcriptionText?.text = displayText
        } else {
            transcriptionText?.visibility = View.GONE
        }
    }

    /**
     * Returns up to two initials. With several words, it takes the first letter of each of the
     * first two words, skipping any word of one character. One word gives its first two
     * characters, or the whole word if it is that short. Examples: "red fox" gives "rf", "x ray"
     * gives "r", "sky" gives "sk", "ab" gives "ab".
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

    /**
     * Cancels the emoji and firework animations; only the firework view is hidden.
     */
    private fun stopFeedbackAnimations() {
        if (lottieEmojiView?.isAnimating == true) {
            lottieEmojiView?.cancelAnimation()
        }
        if (animationView?.isAnimating == true) {
            animationView?.cancelAnimation()
            animationView?.visibility = View.INVISIBLE
        }
    }

    /**
     * Loads a raw Lottie resource into the emoji view and plays it.
     */
    private fun playAnimationRes(animRes: Int) {
        lottieEmojiView?.setAnimation(animRes)
        lottieEmojiView?.playAnimation()
    }

    /**
     * Looks up and wires the exercise views under root. Two steps have side effects.
     * setupPlaybackControls creates the video player. advanceToNextQuestion loads the first
     * question and may start its video, so the views it uses, such as the pair counter, are found
     * before it; views looked up after it are still null while that first question loads.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initViews(root: View) {
        videoPlayerView = findViewById(R.id.video_payer)
        leftPlayButton = findViewById(R.id.play_icon)
        leftPlayButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                prepareVideoPlayback()
                // In the summary, the left button plays the selected entry once. An ELSA segment
                // plays with isAutoPlayEnabled false, so it pauses at its end without padding.
                if (isAnswerPhase) {
                    // With nothing selected, playResultAudio sees -1 and resets the state.
                    if (currentExerciseIndex == -1) {
                        playResultAudio(false)
                        return
                    }
                    val convoResult = convoHelper?.getFinalResults()?.get(currentExerciseIndex)
                    convoResult?.let { it ->
                        if (it.part == EUPart.ELSA_PART) {
                            isAutoPlayEnabled = false
                            playCurrentExercise()
                        } else {
                            playResultAudio(false)
                        }
                    }
                } else {
                    // While a new question's first playback is pending, the video simply resumes.
                    // Afterwards it replays from the start of the segment containing the current
                    // position.
                    if (autoPlayPending) {
                        exoPlayer?.playWhenReady = true
                    } else {
                        exoPlayer?.seekTo(convoHelper?.getCurrentStartTime(exoPlayer?.currentPosition ?: 0L) ?: 0L)
                        exoPlayer?.playWhenReady = true
                    }
                }

            }
        })
        pauseIcon = findViewById(R.id.pause_icon)
        pauseIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Pausing ends the polling loop on its next check, since the loop stops once the
                // player is not playing.
                exoPlayer?.playWhenReady = false
                updateButtonVisibility()
            }
        })
        setupPlaybackControls()
        playingIndicator = root.findViewById(R.id.stop_audio)
        playingIndicator?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Stopping a sound shows the last result's message again, or USER_TRY when nothing
                // was scored.
                if (player.isPlaying()) {
                    player.onStop()
                    showMessage(
                        if (scoreCalculator == null || currentMessageType == null)
                            ElsaMessageType.USER_TRY
                        else
                            currentMessageType!!
                    )
                }
                playingIndicator?.visibility = View.GONE
                updateButtonVisibility()
            }
        })
        currentPairCount = root.findViewById(R.id.current_pair_count)
        val totalPairCount = root.findViewById<TextView>(R.id.total_pair_count)
        // Shows " / 8" for eight exercises. advanceToNextQuestion sets the current number.
        totalPairCount.text = TextUtils.concat(" / ${exercises.size}")
        if (isFromWordBank) {
            currentPairCount?.visibility = View.GONE
            totalPairCount.visibility = View.GONE
        }
        val textLookupList = root.findViewById<LinearLayout>(R.id.ll_lookup)
        handPointerHelper = HandPointerHelper(GlobalContext.get(GlobalContext.PREFS))
        uiHelper = UIHelper(this, this, root, true)
        val mDotProgressBar = findViewById<View>(R.id.dot_progress_bar) as DotProgressBar
        mDotProgressBar.init(us.brinonex.elsa.R.color.black)
        val screenHelper = GameScreenHelper(
            this@VideoConvoGameScreen,
            summaryTracker,
            player,
            recorderHelper,
            uiHelper
        )
        this.screenHelper = screenHelper

        sentenceText = root.findViewById(R.id.exercise)
        // Returning false leaves the touch to the TextView's own handling.
        sentenceText?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                handleWordTouch(
                    event,
                    speechResult,
                    scoreCalculator,
                    content,
                    sentenceText
                )
                return false
            }
        })
        messageText = root.findViewById(R.id.chat_title)
        chatMessagePart1 = root.findViewById(R.id.chat_message_part1)
        chatMessagePart1?.setTypeface(FontUtils.getSFPRODISPLAYTextRegularTypeFace(this))
        // Tapping the message acts like tapping the hint play icon, but only when that icon is
        // shown.
        chatMessagePart1?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (playHintIcon?.visibility == View.VISIBLE) {
                    playHintIcon?.performClick()
                }
            }
        })
        chatIcon = findViewById(R.id.chat_icon)
        emojiAnimationView = findViewById(R.id.emoji_animation_view)
        addEmojiZoomAnimation()
        animationView = findViewById(R.id.firework_animation_view)
        favIcon = findViewById(R.id.fav_icon)
        earIcon = findViewById(R.id.ear_icon)
        // Replays the user's last practice recording. It is ignored while recording, and shows a
        // toast when no file exists.
        earIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (recorderHelper.isRecording) {
                    return
                }
                stopHintAnimation()
                val file =
                    File(AppDirectoryPath.USER_PRACTICE_SPEECH_PATH)
                if (file.exists()) {
                    summaryTracker.onUserPlaybackButtonPress()
                    this@VideoConvoGameScreen.playAudio(file, PlaybackSpeed.NORMAL,
                        object : SoundPlayCallback {

                            override fun onStart() {
                                showAnswerTranslation()
                            }

                            override fun onFinished() {
                                onPlaybackFinished()
                            }
                        })
                } else {
                    AlertUtils.showShortToast(getString(us.brinonex.elsa.R.string.curriculum_no_voice_recorder))
                }
            }
        })
        circularProgressLayout = findViewById(R.id.circular_progress_layout)
        circularProgressLayout?.visibility = View.GONE
        circularProgressBar2 = findViewById(R.id.circular_progressbar)
        nativeSpeakerPercentage = findViewById(R.id.native_speaker_percentage)
        arrowImage = findViewById(R.id.score_arrow)
        // menuBarIcon is looked up in initViews() before this runs, so the listener attaches.
        menuBarIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                handleQuitRequest()
            }
        })
        starImage1 = findViewById(R.id.mic_icon)
        micFocusAnimation = findViewById(R.id.mic_focus_animation)
        micButton = root.findViewById(R.id.record_button)
        micButton?.lineColor = us.brinonex.elsa.R.color.white
        micButton?.setBackgroundResource(us.brinonex.elsa.R.drawable.sound_game_v3_mic_selector)
        // A tap and a long press both toggle recording. The long press returns true, so no click
        // follows it.
        micButton?.setOnClickListener(View.OnClickListener {
            toggleRecording()
        })
        micButton?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                toggleRecording()
                return true
            }
        })
        loadingAnimation = root.findViewById(R.id.speaker_focus_animation)
        speakerButton = root.findViewById(R.id.speaker_button)
        speakerButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                    // Outside a zoom call, the user's line is replayed from the video. In a zoom
                    // call, the user's own recording at audioPath is played.
                    if (!isZoomCall()) {
                        exoPlayer?.seekTo(convoHelper?.getUserStartTime() ?: 0L)
                        exoPlayer?.playWhenReady = true
                    } else {
                        val userAudioFile =
                            File(audioPath)
                        playAnswerAudio(userAudioFile)
                    }
            }
        })
        // Works like the speaker button, but slow. For the video the slow speed lasts one segment,
        // because the polling loop resets it; for a recording, playAnswerAudio consumes the
        // one-shot request.
        slowPlaybackIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                    if (!isZoomCall()) {
                        slowPlaybackRequested = true
                        val slowSpeedPlaybackParameters =
                            PlaybackParameters(PlaybackSpeed.SLOW.value)
                        exoPlayer?.playbackParameters = slowSpeedPlaybackParameters
                        exoPlayer?.seekTo(convoHelper?.getUserStartTime() ?: 0L)
                        exoPlayer?.playWhenReady = true
                    } else {
                        slowPlaybackRequested = true
                        val userAudioFile =
                            File(audioPath)
                        playAnswerAudio(userAudioFile)
                    }
            }
        })
        videoContainer = findViewById(R.id.ll_video_pager)
        videoContainer?.visibility = View.GONE
        // Consumes every touch, so nothing behind the video container reacts.
        videoContainer?.setOnTouchListener(View.OnTouchListener { _, _ -> true })
        val pager = findViewById<CircularViewPager>(R.id.lookup_viewpager)
        playHintIcon = findViewById(R.id.play_hint)
        playHintIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                playFeedbackAudio()

            }
        })
        tooltipPhraseLayout = findViewById(R.id.rl_tooltip_phrase)
        tooltipLayout = findViewById(R.id.ll_tooltip)
        tooltipPhraseLayout?.visibility = View.GONE
        tooltipLayout?.visibility = View.GONE
        exerScorePopupLayout = findViewById(R.id.score_popup_layout)
        blackView = findViewById(R.id.black_view)
        findViewById<View>(R.id.popup_handle)
        drawerLayout = findViewById(R.id.drawer_layout)
        circularProgressBar = findViewById(R.id.exer_score_percentage_progress)
        exerScorePercentageText = findViewById(R.id.exer_score_percentage_text)
        conversationList = findViewById(R.id.game_scores_list)
        // Loads the first question, once per call of this method.
        advanceToNextQuestion()
        seeMoreLayout = findViewById(R.id.rl_see_more)
        seeMoreMessage = findViewById(R.id.tv_see_more_message)
        closeLayout = findViewById(R.id.ll_close)
        closeExitLayout = findViewById(R.id.ll_close_exit)
        seeMoreButtonLayout = findViewById(R.id.ll_see_more)
        seeMoreLayout?.visibility = View.GONE
        closeLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                seeMoreLayout?.visibility = View.GONE
            }
        })
        // A touch on the exit area closes the see-more panel. Touches on the button area are
        // consumed without closing it.
        closeExitLayout?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                seeMoreLayout?.visibility = View.GONE
                return true
            }
        })
        seeMoreButtonLayout?.setOnTouchListener(View.OnTouchListener { _, _ -> true })
        chatBoxDownArrow = findViewById(R.id.iv_chat_box_down_arrow)
        chatBoxDownArrow?.visibility = View.GONE
    }

    /**
     * Plays a random score sound for the type as a system sound. The score view and controls
     * update when it ends.
     */
    private fun playScoreSound(type: ScoreType?) {
        player.playSound(MusicHolder.getRandomScoreMusic(type), SoundPlayer.SoundType.SYSTEM_SOUND, object : SoundPlayer.SoundPlayerCallback {
            override fun onStart() {

            }

            override fun onFinished() {
                updateScoreView()
                updateButtonVisibility()
            }

            override fun onUpdate() {

            }
        })
    }

    /**
     * Shows or hides the translation row; nothing changes in the summary. Either value being empty
     * hides both the icon and the row. When shown, the icon appears only outside zoom mode, in its
     * active image. When hidden, the row is gone and the icon switches to its inactive image but
     * keeps its visibility.
     */
    private fun updateTranslationVisibility(show: Boolean) {
        if (isAnswerPhase) return
        if (StringUtils.isNullOrEmpty(questionAudioPath) || StringUtils.isNullOrEmpty(answerAudioPath)) {
            translationIcon?.visibility = View.GONE
            translationLayout?.visibility = View.GONE
            return
        }
        if (show) {
            if (!StringUtils.isNullOrEmpty(questionAudioPath) && !StringUtils.isNullOrEmpty(answerAudioPath)) {
                translationIcon?.visibility =
                    if (convoHelper?.isZoomMode() == false) View.VISIBLE else View.GONE
                translationIcon?.setImageResource(R.drawable.ic_translation_active)
                translationLayout?.visibility = View.VISIBLE
            } else {
                translationIcon?.visibility = View.GONE
                translationLayout?.visibility = View.GONE
            }
        } else {
            translationLayout?.visibility = View.VISIBLE
            translationLayout?.visibility = View.GONE
            translationIcon?.setImageResource(R.drawable.ic_translation_unselcted)
        }
    }

    private fun buildResourcePath(path: String?): String {
        return if (path != null) MODULE_BASE_DIRECTORY + moduleId + "/" + lessonId + "/" + path else ""
    }

    /**
     * Shows the tip once per mode. Each mode has its own stored flag, which is set as soon as the
     * tip is shown.
     */
    private fun showZoomTipOnce() {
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

    /**
     * Starts the current question's video from the helper's start time, but only when autoplay is
     * requested and no popup is showing. Padding mode is cleared, so the polling loop treats this
     * as a question segment.
     */
    private fun startPlayback(isAutoplay: Boolean) {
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
    private fun addEmojiZoomAnimation() {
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

            // The text size is in pixels and comes from textSizeForLineCount(length). A null
            // sentence leaves both size and text as they were.
            sentenceText?.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                textSizeForLineCount(length)
            )
            sentenceText?.text = spannableText
        }
    }

    /**
     * Plays a summary entry. A user entry plays either the reference answer audio (isAnswer true,
     * from the summary speaker button) or the user's saved recording. An ELSA entry plays its
     * video segment.
     */
    private fun playResultAudio(isAnswer: Boolean) {
        // currentExerciseIndex starts at -1, and a null helper or null results give an empty
        // range, so both cases end in resetExerciseState.
        if (currentExerciseIndex in 0 until (convoHelper?.getFinalResults()?.size ?: 0)) {
            val exercise = convoHelper?.getFinalResults()?.get(currentExerciseIndex)
            if (exercise == null) {
                resetExerciseState()
            } else if (exercise.getPart() == EUPart.USER_PART) {
                scrollToCurrentMessage()
                val subpath: String = when {
                    isAnswer -> includeResourcePath(exercise.getSpeakingContent()?.audioPath ?: "")

                    else -> exercise.getResultEntry()?.userAnswerAudioResPath ?: ""
                }
                playAnswerAudio(File(subpath))

            } else {
                playCurrentExercise()
            }
        } else {
            resetExerciseState()
        }
    }

    /**
     * Ignored while recording. Word-bank practice goes to its continue handling. Otherwise the
     * speed is reset, the animations stop, and the next question loads, or the game ends after the
     * last one.
     */
    private fun onSkipPressed() {
        if (!isRecording()) {
            handPointerHelper?.onPointerAdvancedCurriculumSkipTapped()
            if (isFromWordBank()) {
                onWordBankContinueButtonPress()
            } else {
                // Skip the current exercise and move to the next one.
                resetPlaybackSpeed()
                stopFeedbackAnimations()
                advanceToNextQuestion()
                summaryTracker.onSkipButtonPress()
            }
        }
    }

    /**
     * Shows the in-screen banner for 2000 ms, and is used for the study-set messages.
     */
    private fun showToast(message: String?) {
        addedToStudySetText?.text = message
            addedToStudySetLayout?.visibility = View.VISIBLE

        Handler().postDelayed(object : Runnable{
            override fun run() {
                addedToStudySetLayout?.visibility = View.GONE
            }
        },2000)
    }

    /**
     * Builds the score message for non-feedback mode: the title, the percentage in bold, and the
     * arrow and ring in the score type's color, plus an emoji when showAnimation is set. It does
     * nothing in the summary, and in feedback mode it only hides the ring.
     */
    private fun showScoreResult(showAnimation: Boolean) {
        if (!isAnswerPhase) {

            if (!feedbackEnabled) {
                val formattedPercentage =
                    ScoreFormatter.getRoundedPercentage(speechResult?.epsScorePercentage)
                val percentage = speechResult?.epsScorePercentage ?: 0f
                val messagePart1 = getString(
                    R.string.you_sound, "" +
                            ScoreFormatter.formatPercentage(percentage, true, false)
                )
                val percentIndex = messagePart1!!.indexOf("%")

                // Bolds the number and its percent sign. Example: with 87 and a '%' at index 14,
                // the span covers 12 to 15, that is "87%". This relies on the formatted text
                // having the rounded digits directly before the first '%'.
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
                val percentageSymbolView: TextView = findViewById(R.id.percentage_symbol_view)

                nativeSpeakerPercentage?.text = formattedPercentage.toString()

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

    /**
     * End time of the selected entry in milliseconds. It is 0 when the index is out of range or
     * the entry is null.
     */
    private fun getCurrentExerciseEndTime(): Long {
        if (currentExerciseIndex in 0 until (convoHelper?.getFinalResults()?.size ?: 0)) {
            val finalResult = convoHelper?.getFinalResults()?.get(currentExerciseIndex)
            if (finalResult != null) {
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
        if (loadingAnimation?.isAnimating == true) {
            loadingAnimation?.visibility = View.INVISIBLE
        }
    }

    /**
     * Used in the summary to hide the zoom-call controls and the chat box.
     */
    private fun hideBottomPanel() {
        zoomCallLayout?.visibility = View.GONE
        elsaChatBox?.visibility = View.GONE
    }

    /**
     * Slides the drawer down and fades the overlay, and makes each one GONE when its animation
     * ends. It does nothing if the drawer is not visible.
     */
    private fun hideSlidePanel() {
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

    /**
     * Brings back the conversation and bottom buttons and hides the overlay. onBackPressed uses it
     * to close the overlay instead of quitting.
     */
    private fun showRecordingLayouts() {
        conversationLayout?.visibility = View.VISIBLE
        overlayLayout2?.visibility = View.GONE
        bottomContinueButtonsLayout?.visibility = View.VISIBLE
        bottomTransparentLayout?.visibility = View.VISIBLE
    }

    /**
     * The favourite icon opens the bookmark dialog, the translation icon flips isHintEnabled, and
     * Next skips. setOnClickListener replaces earlier listeners, so repeated calls leave one
     * listener each. In the zoom-call branch, the call from onCreate runs before favIcon is looked
     * up, and only the posted call wires it.
     */
    private fun setupClickListeners() {
        favIcon?.setOnClickListener {
            showBookmarkDialog(curriculumIndex, content)

        }
        translationIcon?.setOnClickListener {
            trackExerciseScreenAction("Translation")
            isHintEnabled = !isHintEnabled
            updateTranslationVisibility(isHintEnabled)
        }

        nextButton?.setOnClickListener {
            onSkipPressed()
        }
    }

    /**
     * Creates the helper, looks up the screen-level views, then chooses the layout. Word-bank
     * practice in a zoom call forces zoom mode off. A normal zoom call restores the saved mode
     * and, after layout, shows the tip and binds the exercise views. Without a zoom call, the zoom
     * controls are hidden. The zoom toggle is wired last.
     */
    private fun initViews() {
        preference = GlobalContext.get(GlobalContext.PREFS)

        // The helper gets the question index as it is now, before advanceToNextQuestion moves both
        // forward.
        convoHelper = VideoConvoGameHelper(
            exercises, currentQuestionIndex, isFromWordBank, isZoomMode, isZoomCall, this
        )

        menuBarIcon = findViewById(R.id.menu_bar)
        addedToStudySetLayout = findViewById(R.id.ll_added_to_study_set)
        addedToStudySetText = findViewById(R.id.tv_added_study_set)
        transcriptionText = findViewById(R.id.tv_transcription)
        playbackLayout = findViewById(R.id.rl_playback)
        translationIcon = findViewById(R.id.translation_icon)
        translationLayout = findViewById(R.id.ll_translation)
        flagIcon = findViewById(R.id.iv_flag)
        languageSentenceText = findViewById(R.id.tv_language_sentence)
        slowPlaybackIcon = findViewById(R.id.slow_playback_icon)
        finishedRecyclerView = findViewById(R.id.rv_finished)
        playbackButtonLayout = findViewById(R.id.playback_button)
        continueButton = findViewById(R.id.continue_button)
        exerciseLayout = findViewById(R.id.rl_exercise)
        resultLayout = findViewById(R.id.rl_video)
        elsaChatBox = findViewById(R.id.elsa_chat_box)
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
        speakerButtonLayout = findViewById(R.id.speaker_button_layout)
        zoomCallLayout = findViewById(R.id.ll_zoom_call)
        zoomToggle = findViewById(R.id.toggle_lookup)
        containerLayout = findViewById(R.id.share_layout)

        playbackLayout?.visibility = View.GONE
        exerciseLayout?.visibility = View.VISIBLE
        elsaChatBox?.visibility = View.VISIBLE

        if (isZoomCall) {
            if (isFromWordBank) {
                // Hide zoom call layout for word bank practice
                zoomCallLayout?.visibility = View.GONE
                isZoomMode = false
                convoHelper?.setZoomMode(false)
                zoomToggle?.isChecked = false
                setPanelWeights(false)
                // Initialize views immediately on main thread
                val view = findViewById<View>(android.R.id.content)
                initViews(view)
                setupClickListeners()
            } else {

                if (preference?.isZoomConversationMode == true) {
                    // Normal practice mode - restore saved zoom preference
                    isZoomMode = true
                    convoHelper?.setZoomMode(true)
                    zoomToggle?.isChecked = true
                    setPanelWeights(true)
                    summaryTracker?.setZoomCall(true)
                } else {
                    // Normal practice mode - restore saved zoom preference
                    isZoomMode = false
                    convoHelper?.setZoomMode(false)
                    zoomToggle?.isChecked = false
                    setPanelWeights(false)
                }
                zoomCallLayout?.visibility = View.VISIBLE
                // Runs once the root layout has been laid out
                findViewById<RelativeLayout>(R.id.rl_root).post(Runnable {
                    // Posted to run after the root layout. The tip appears before the exercise
                    // views are bound, so the first question's autoplay waits until the popup is
                    // dismissed.
                    showZoomTipOnce()

                    // Initialize views first
                    val view = findViewById<View>(android.R.id.content)
                    initViews(view)

                    // Setup UI elements
                    setupClickListeners()

                })



            }
        } else {
            // Hide zoom call layout
            zoomCallLayout?.visibility = View.GONE
            // Initialize views immediately on main thread
            val view = findViewById<View>(android.R.id.content)
            initViews(view)
            setupClickListeners()
        }
        // Switching modes stops everything, saves the choice, and updates the helper and tracker.
        // It then resizes the panels and, after layout, shows the tip for the new mode or restarts
        // the question video.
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
            convoHelper?.setZoomMode(isZoomMode)

            summaryTracker?.let { tracker ->
                tracker.setZoomCall(convoHelper?.isZoomMode() ?: false)
            }

            setPanelWeights(convoHelper?.isZoomMode() ?: false)
            updateButtonVisibility()

            findViewById<RelativeLayout>(R.id.rl_root).post(Runnable {
                showZoomTipOnce()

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
        val directory = File(AppDirectoryPath.PROFILE_PICTURE_PATH)
        val files = directory.listFiles()
        return files == null || files.isEmpty()
    }

    /**
     * Moves to the next question, or ends the game after the last one: a zoom call shows the
     * summary, and anything else finishes directly. Word-bank practice never ends here and keeps
     * its index. Per-question state is reset before the video starts, so the new question begins
     * with no score, no attempts and autoplay pending.
     */
    private fun advanceToNextQuestion() {
        // Last question reached: finish the game
        if (!isFromWordBank && isLastQuestionShowing) {
            stopHintAnimation()
            stopPlayer()
            stopPlayback()
            if (isZoomCall) {

                showResultSummary()

                updateButtonVisibility()

            } else {
                onGameFinished(convoHelper?.isZoomMode() ?: false)
            }
        } else {

            // Increment question index unless practicing from the word bank
            if (!isFromWordBank) {
                currentQuestionIndex++
            }
            currentPairCount?.let {
                // The counter is 1-based, so index 2 shows "3".
                it.text = (currentQuestionIndex + 1).toString()
            }
            convoHelper?.moveToNextQuestion()

            clearPracticeDirectory()

            onMoveToNextQuestion()

            // The first stop of the new question's video then shows the mic hint through
            // handleAutoPlayState.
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

    /**
     * Shows Next outside zoom mode once the stream score is CORRECT or ALMOST_CORRECT, or after
     * two attempts. It never shows while recording or while a sound or the video plays, because
     * those checks come first in the when. When Next stays hidden after an INCORRECT score, the
     * mic hint plays.
     */
    private fun updateNextButtonVisibility() {
        val adjustedIndex = scoreCalculator
        val showNextButton = when {
            isRecording -> false
            player.isPlaying -> false
            exoPlayer?.isPlaying == true -> false // Check video player specifically
            adjustedIndex?.streamScoreTypeUser == ScoreType.ALMOST_CORRECT || adjustedIndex?.streamScoreTypeUser == ScoreType.CORRECT -> true

            attemptCount >= 2 -> true // Show after 2 attempts
            else -> false
        }

        if (!showNextButton) {
            if (adjustedIndex?.scoreType == ScoreType.INCORRECT) {
                onIncorrectScore()
            }
        }
        nextButton?.visibility =
            if (showNextButton && convoHelper?.isZoomMode() == false) View.VISIBLE else View.GONE
    }

    /**
     * Starts or stops recording of the current sentence. Starting clears the last feedback, starts
     * a stream through the screen helper and, once recording is on, shows the listening message;
     * in zoom mode it also starts the padding video. Stopping is ignored while the recorder is
     * checking or has just started. Otherwise the stop goes to the screen helper and the mic is
     * disabled until a later updateButtonVisibility enables it.
     */
    private fun toggleRecording() {
        handPointerHelper?.onPointerAdvancedCurriculumMicTapped()

        val exercise = content!!.sentence
        stopPlayer()

        if (!recorderHelper.isRecording) {
            resetFeedbackState()

            micButton?.active = true
            screenHelper?.getStreamIdAndStartRecording(exercise)
            if (isRecording) {
                showMessage(ElsaMessageType.RECORDING)
                if (isZoomMode && !hasSpokenAnswer) {
                    onZoomModeRecording()
                }
            }
            stopFeedbackAnimations()
        } else {

            if (recorderHelper.isRecorderChecking || recorderHelper.isRecordingJustStarted) {
                return
            }

            screenHelper?.onUserStoppedRecording(exercise)
            micIcon?.visibility = View.VISIBLE
            micButton?.stopRecordingAnimation()
            micButton?.isEnabled = false
        }
    }

    /**
     * Stops playback first. It then closes the score drawer if it is open, skips in word-bank
     * mode, or asks whether to quit. Declining refreshes the controls and, outside the summary,
     * replays the question video.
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
                    if (!isAnswerPhase) refreshPlayback()
                }

                override fun onYesButtonPress() {
                    quitLevel()
                }
            })
        }
    }

    /**
     * Clears the last score and feedback check, so the sentence returns to plain text before a new
     * recording.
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

    override fun isShowingDotProgress(): Boolean {
        return false
    }

    override fun autoPlayReferenceAudio() {
    }


    /**
     * Plays the feedback hint audio. Nothing happens while a sound plays, while recording, or when
     * feedbackInfo has no existing audio file.
     */
    private fun playFeedbackAudio() {
        if (!this.player.isPlaying && feedbackInfo != null) {
            if (!StringUtils.isNullOrEmpty(feedbackInfo?.feedbackAudioFilePath)) {
                val audioFilePath = feedbackInfo!!.feedbackAudioFilePath
                val file = File(audioFilePath)
                if (file.exists() && !isRecording) {
                    summaryTracker?.onHintPlayButtonPress(feedbackInfo?.isAutoHint == true)
                    playAudio(file, PlaybackSpeed.NORMAL,
                        object : SoundPlayCallback {
                            override fun onStart() {
                                showAnswerTranslation()
                            }

                            override fun onFinished() {
                                onPlaybackFinished()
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

    /**
     * Always shows the sentence. A zoom call also gets the answer translation and the full
     * transcription.
     */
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

    /**
     * Restores normal speed, which ends summary chaining, and plays the current question video
     * from its start unless a popup blocks autoplay.
     */
    private fun refreshPlayback() {
        resetPlaybackSpeed()
        startPlayback(true)
    }

    override fun isScreenStopped(): Boolean {
        return isScreenPaused
    }

    /**
     * Only even indices scroll, with an offset of 20 px from the top. Example: index 4 scrolls
     * item 4 into place, while index 3 leaves the list alone.
     */
    private fun scrollToCurrentMessage() {
        if (layoutManager != null && currentExerciseIndex != -1 && currentExerciseIndex <= (convoHelper?.getFinalResults()?.size
            ?: 0) && currentExerciseIndex % 2 == 0) {
            layoutManager?.scrollToPositionWithOffset(currentExerciseIndex, 20)
        }
    }

    /**
     * Pins the font scale to 1.0, so the system font size setting does not enlarge text, including
     * the pixel sizes from textSizeForLineCount.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)
        val configuration = newBase?.resources?.configuration
        val localConfiguration = Configuration(configuration)
        localConfiguration.fontScale = 1.0f
        applyOverrideConfiguration(localConfiguration)
    }

    /**
     * Computes dp times densityDpi / 160; for example, 3 dp at 480 dpi is 9 px.
     */
    fun convertDpToPixel(dp: Float, context: Context): Float {
        val resources = context.resources
        val metrics = resources.displayMetrics
        return dp * (metrics.densityDpi.toFloat() / 160f)
    }

    /**
     * Base-class resume hook; it restarts the current question video.
     */
    override fun onResumeGameBase() {
        refreshPlayback()
    }

    override fun getExerciseId(): Int {
        return curriculumIndex
    }

    /**
     * Returns the question index, not the summary's currentExerciseIndex field.
     */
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

    /**
     * Handles the return from creating a study set. The new list goes first in the dialog's lists.
     * When the list already holds this phrase, the add is tracked and a banner names the list. The
     * shared pop-up slot is cleared for every result code of this request.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CustomListDialog.REQUEST_CODE_CREATE_LIST) {
            if (resultCode == Activity.RESULT_OK) {
                screenHelper?.dismissCustomListDialog()
                val customList = GlobalContext.get<CustomList>(GlobalContext.CUSTOM_LIST_POP_UP)
                if (customList != null && screenHelper?.customLists != null) {
                    screenHelper?.customLists?.add(0, customList)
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

    /**
     * An open overlay is closed first; otherwise back works like the quit button.
     */
    override fun onBackPressed() {
        if (overlayLayout2 != null && overlayLayout2?.visibility == View.VISIBLE) {
            showRecordingLayouts()
            return
        }
        handleQuitRequest()
    }

    override fun onContinueButtonClick() {
        onSkipPressed()
    }

    /**
     * Order matters here. isCreated and the analytics tracker have to be set before initViews,
     * which creates the player (showing the loading dialog only while isCreated) and wires the
     * zoom toggle that records analytics. Without a current game nothing is set up, and an empty
     * video URL closes the screen with a toast.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (currentGame == null) {
            return
        }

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
        GlobalContext.bind(GlobalContext.CUSTOM_LIST_POP_UP, null)
        GlobalContext.bind(GlobalContext.CUSTOM_LIST_PHRASE, null)
        // Stops and releases the player, which also frees its buffers and decoders.
        exoPlayer?.apply {
            stop()
            release()
        }
    }

    /**
     * Pausing ends the polling loop at its next check. onResume restarts playback only after
     * onStop.
     */
    override fun onPause() {
        super.onPause()
        exoPlayer?.playWhenReady = false
    }


    /**
     * After a return from the background, the summary is reset or the question replays from its
     * start. The pause flag is cleared before updateButtonVisibility, which does nothing while the
     * flag is set.
     */
    override fun onResume() {
        super.onResume()

        if (isScreenPaused) {
            if (isAnswerPhase) {
                resetExerciseState()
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

    /**
     * While padding runs, the mic icon is shown. The checking message appears only when the video
     * is idle and no result icon is visible.
     */
    override fun onShowDotProgress() {
        if (hasSpokenAnswer) {
            micIcon?.visibility = View.VISIBLE
        }

        if ((exoPlayer == null || !exoPlayer!!.isPlaying) && (resultIcon == null || resultIcon!!.visibility != View.VISIBLE)) {
            showMessage(ElsaMessageType.RECORDER_CHECKING)
            micIcon?.visibility = View.VISIBLE
        }
    }

    override fun onStartShowingDotProgress() {
    }

    /**
     * Marks the screen paused once, and tells the screen helper.
     */
    override fun onStop() {
        super.onStop()

        if (!isScreenPaused) {
            isScreenPaused = true
            screenHelper?.onActivityStop()
        }
    }

    /**
     * Restores the USER_TRY message when the dot progress hid the message container.
     */
    override fun onStopDotProgress() {
        val container = findViewById<View>(R.id.message_container)
        if (container.visibility == View.GONE) {
            showMessage(ElsaMessageType.USER_TRY)
        }
    }


    /**
     * A stream failure while the padding video plays is ignored; otherwise the network state is
     * checked.
     */
    override fun onStreamFailed(isSocketConnectionError: Boolean) {
        if (hasSpokenAnswer) {
            if (exoPlayer != null && exoPlayer!!.isPlaying) {
                return
            }
        }

        NetworkUtils.isNetworkAvailable()
    }

    /**
     * Scores a finished recording. The calculator is built from the sentence, stress markers and
     * phonemes. The message type becomes HINT, or NOT_SURE on an error notice or when
     * SNRNoticeHandler allows its notice. In zoom mode, a NOT_SURE result only shows a toast and
     * saves nothing, so the user can record again. Otherwise the result entry, a copy of the
     * recording and the word bank are updated; then the feedback is shown or, in zoom mode, the
     * next question loads after 1.5 s.
     */
    override fun onStreamFinished(result: SpeechRecorderResult?) {
        attemptCount++
        speechResult = result

        scoreCalculator = GameScoreCalculator(
            GenericContent(content!!.sentence, content!!.stressMarkers, content!!.phonemes),
            currentGame.gameType,
            speechResult,
            if (gameType.isPronunciationExercise) summaryTracker else null
        )

        // Feedback mode uses the full score type and otherwise the eps score type. This choice
        // decides the SNR notice and the score sound.
        val scoreType = if (this.feedbackEnabled) scoreCalculator?.scoreType else scoreCalculator?.epsScoreType
        currentMessageType = ElsaMessageType.HINT

        var isSNR = false
        if (scoreCalculator?.isShowErrorNotice == true) {
            currentMessageType = ElsaMessageType.NOT_SURE
        } else if (SNRNoticeHandler.canShowSNRNotice(result?.snr ?: 0.0, scoreType)) {
            currentMessageType = ElsaMessageType.NOT_SURE
            isSNR = true
        }

        //Zoom
        if (convoHelper?.isZoomMode() == true && currentMessageType == ElsaMessageType.NOT_SURE) {
            handleZoomNotSure()
            updateButtonVisibility()
            return
        }

        val streamId = screenHelper?.getStreamId(content?.sentence)

        //Result entry update
        val resultEntryAdded = updateResultEntry(streamId, currentQuestionIndex, content?.sentence, scoreCalculator)

        // The recording is copied only when the entry was updated, to pair_<index>.wav in the
        // conversation directory, for example pair_2.wav for index 2. That path is then stored
        // with the entry.
        var audioFilePath: String? = ""
        // Only save audio if the result entry was updated
        if (resultEntryAdded) {
            audioFilePath = GameBaseActivity.CONVERSATION_DIRECTORY_PATH + "/" + "pair_" + currentQuestionIndex + ".wav"
            FileUtils.copyAudioFile(AppDirectoryPath.USER_PRACTICE_SPEECH_PATH, audioFilePath)
            updateResultEntry(scoreCalculator?.resultPhonemes, scoreCalculator?.fullPhonemesWithResult, audioFilePath,scoreType,scoreCalculator?.streamScoreTypeUser,scoreCalculator?.overallScorePercentageUser?.toDouble(),scoreCalculator?.epsScorePercentage?.toDouble())
        }

        val sentence = content!!.sentence
        val streamInfo = screenHelper?.getStreamInitInfo(sentence)
        // A missing score is saved as INCORRECT with 0 percent.
        saveLearnedWordToWordBank(streamInfo?.streamId,currentQuestionIndex,content!!.sentence,scoreCalculator?.epsScoreType?.scoreType ?: ScoreType.INCORRECT.scoreType,scoreCalculator?.resultStressMarkers,scoreCalculator?.fullPhonemesWithResult,scoreCalculator?.epsScorePercentage ?: 0.0F)

        summaryTracker.onStreamFinished(streamInfo, sentence, scoreCalculator, result, screenHelper?.averageUploadSpeed ?: 0, isSNR)

        if (convoHelper?.isZoomMode() == true) {
            zoomToggle?.isEnabled = false
            micButton?.setBackgroundResource(R.drawable.zoom_button_recording_checked)
            micIcon?.setImageResource(R.drawable.ic_check_mark_zoom_conversation)
            // After 1.5 s the check mark reverts and the next question loads. The toggle is
            // disabled meanwhile, so the mode cannot change during that wait.
            Handler(Looper.getMainLooper()).postDelayed({
                micIcon?.setImageResource(R.drawable.mic_icon)
                advanceToNextQuestion()
                summaryTracker.onSkipButtonPress()
                zoomToggle?.isEnabled = true
            }, 1500)
        } else {
            // Outside zoom mode, this shows the coloured sentence, the message with its
            // animations, and the score sound, whose end refreshes the controls.
            showScoreFeedback()
            showMessageState(currentMessageType, true)
            playScoreSound(scoreType)
        }
    }

    override fun onTimeOut(showFakeResponse: Boolean): Boolean {
        // Example: three time-outs add two attempts, which is enough to show the Next button. The
        // method always returns false.
        streakCount++
        if (streakCount >= 2) attemptCount++
        showMessage(ElsaMessageType.USER_TRY)
        updateButtonVisibility()
        return false
    }

    override fun restartLevel() {}

    override fun onVideoClosed() {
        videoContainer?.visibility = View.GONE
    }

    override fun quitLevel() {
        summaryTracker?.onQuitLevel(content.sentence)
        closeScreen()
    }

    override fun resumeLevel() {}

    // See more

    override fun seeMoreButtonClickCallback(message: String?) {
        seeMoreLayout?.visibility = View.VISIBLE
        seeMoreMessage?.text = message
    }

    /**
     * Central refresh of the controls from the shared flags; it does nothing while paused. Padding
     * video does not count as busy, so the mic stays usable while it loops, but the question video
     * and any sound do count. The left play button shows while the video is paused and the pause
     * icon while it plays, and both hide while autoplay is pending or padding loops. Zoom mode
     * hides the speaker, slow, favourite and chat box, and the summary hides the bottom panel.
     */
    override fun updateButtonVisibility() {
        if (isScreenPaused) return

        updateRecordingState()
        stopHintAnimation()

        val isAudioBusy = player.isPlaying || (!hasSpokenAnswer && exoPlayer?.isPlaying == true)
        val isZoom = convoHelper?.isZoomMode() == true

        // The mic icon hides during recording, except while the recorder is checking an answer
        // given during padding.
        micIcon?.visibility = if (isRecording() && !(recorderHelper?.isRecorderChecking == true && hasSpokenAnswer)) View.GONE else View.VISIBLE
        micButton?.setBackgroundResource(if (isRecording()) R.drawable.sound_game_v3_mic_recording_selector else R.drawable.sound_game_v3_mic_selector)
        micButton?.isEnabled = !isAudioBusy
        updateNextButtonVisibility()
        updateSpeakerButtonVisibility()

        earIcon?.visibility = if (attemptCount >= 1 && isPracticeFileExists() && convoHelper?.isZoomMode() == false) View.VISIBLE else View.INVISIBLE
        earIcon?.isEnabled = !isRecording() && !isAudioBusy

        playingIndicator?.visibility = if (isAudioBusy) View.VISIBLE else View.GONE

        leftPlayButton?.visibility = if (!autoPlayPending && exoPlayer?.isPlaying == false) View.VISIBLE else View.INVISIBLE
        rightPlayButton?.visibility = if (!autoPlayPending && exoPlayer?.isPlaying == true) View.VISIBLE else View.INVISIBLE
        if (hasSpokenAnswer) {
            leftPlayButton?.visibility = View.INVISIBLE
            rightPlayButton?.visibility = View.INVISIBLE
        }
        val canTapPlay = player?.isPlaying == false && !isRecording()
        leftPlayButton?.isEnabled = canTapPlay
        rightPlayButton?.isEnabled = canTapPlay

        // UI Visibility Logic
        speakerButtonLayout?.visibility = if (isZoom) View.GONE else View.VISIBLE
        speakerButton?.visibility = if (isZoom) View.GONE else View.VISIBLE
        slowPlaybackIcon?.visibility = if (isZoom) View.GONE else View.VISIBLE
        favIcon?.visibility = if (isZoom) View.GONE else View.VISIBLE
        elsaChatBox?.visibility = if (isZoom) View.GONE else View.VISIBLE

        updateTranslationVisibility(isHintEnabled)

        if (isAnswerPhase) {
            hideBottomPanel()
        }
    }

    /**
     * The speaker, favourite, slow and translation controls are enabled only when nothing is
     * recording or playing. The translation row is refreshed in both cases.
     */
    override fun updateSpeakerButtonVisibility() {
        speakerButton?.let { it.isEnabled = !isRecording() && !player.isPlaying &&  exoPlayer?.isPlaying != true}
        favIcon?.let { it.isEnabled = !isRecording() && !player.isPlaying &&  exoPlayer?.isPlaying != true }
        slowPlaybackIcon?.let { it.isEnabled = !isRecording() && !player.isPlaying &&  exoPlayer?.isPlaying != true }

        if (isRecording() || player.isPlaying ||  exoPlayer?.isPlaying == true) {
            updateTranslationVisibility(isHintEnabled)
            translationIcon?.let { it.isEnabled = false }
        } else {
            updateTranslationVisibility(isHintEnabled)
            translationIcon?.let { it.isEnabled = true }
        }
    }

    /**
     * Summary list adapter. User entries (view type 1) use the answer layout, and every other
     * entry (type 2) uses the question layout. One avatar color is picked at random per adapter,
     * so all user rows share it.
     */
    inner class PlayBackViewAdapter(videoConvoChatModeList: List<VideoConvoModelGenerator.VideoConvoChatModel>, context: Context)
        : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        val profilePicHandler = ProfilePicHandler(this@VideoConvoGameScreen)
        val videoConvoChatModeList: List<VideoConvoModelGenerator.VideoConvoChatModel> = videoConvoChatModeList
        private val context: Context = context

        val colors = profilePicHandler.userPicBgColors
        val randomColor = colors.random()

        override fun getItemViewType(position: Int): Int { return if (videoConvoChatModeList[position].part == EUPart.USER_PART) 1 else 2 }
        override fun getItemCount(): Int = videoConvoChatModeList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 1) {
                val view = LayoutInflater.from(context).inflate(R.layout.video_answer_chat_layout, parent, false)
                chatViewHolder(view)
            } else {
                val view = LayoutInflater.from(context).inflate(R.layout.video_question_chat_layout, parent, false)
                QuestionViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (getItemViewType(position) == 1) (holder as chatViewHolder).bind(position) else (holder as QuestionViewHolder).bind(position)
        }

        private inner class chatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val answerFaceIcon: ImageView = itemView.findViewById(R.id.answer_face_icon)
            private val nameLettersLayout: LinearLayout = itemView.findViewById(R.id.name_letters_layout)
            private val nameLettersText: TextView = itemView.findViewById(R.id.name_letters_text)
            private val answerText: TextView = itemView.findViewById(R.id.answer_text)
            private val translationText: TextView = itemView.findViewById(R.id.translation_text)
            private val translationButton: TextView = itemView.findViewById(R.id.translation_button)
            private val answerSpeakerButton: ImageView = itemView.findViewById(R.id.answer_speaker_button)
            private val answerEarButton: ImageView = itemView.findViewById(R.id.answer_ear_button)
            private val favIcon: ImageView = itemView.findViewById(R.id.fav_icon)
            private val scorePercentageProgressLayout: LinearLayout = itemView.findViewById(R.id.score_percentage_progress_layout)
            private val scorePercentageProgress: CircularProgressBarRoundedCorners = itemView.findViewById(R.id.score_percentage_progress)
            private val scorePercentageText: TextView = itemView.findViewById(R.id.score_percentage_text)
            private val rootLayout: RelativeLayout = itemView.findViewById(R.id.rl_root)

            /**
             * Binds one user row. Its listeners capture the position, which equals the summary
             * index because the rows read the same list.
             */
            fun bind(position: Int) {
                val chatModel = videoConvoChatModeList[position]

                styleProgressBar(scorePercentageProgress)
                showUserAvatar(answerFaceIcon, nameLettersLayout, nameLettersText, randomColor!!)

                // Play back page.
                if (feedbackEnabled){
                    answerText.text = chatModel.speakingContent?.sentence
                } else {
                    showSentenceFeedback(answerText,chatModel.resultEntry?.scoreCalculator,chatModel.resultEntry?.recorderResult,chatModel.speakingContent)
                }
                translationText.text = chatModel.resultEntry?.translation
                translationButton.visibility = if (StringUtils.isNullOrEmpty(chatModel.resultEntry?.translation)) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                // Toggles the translation and swaps the button text between close and translation.
                translationButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (translationText.visibility == View.GONE) {
                            translationText.visibility = View.VISIBLE
                            translationButton.setText(R.string.convo_v2_close)
                        } else {
                            translationText.visibility = View.GONE
                            translationButton.setText(R.string.d0_translation)
                        }
                    }
                })

                answerSpeakerButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Reset comes first, because it sets the index back to -1. The row's index
                        // then selects this entry, with chaining off.
                        resetExerciseState()
                        currentExerciseIndex = position

                        // Plays the reference answer audio for this line.
                        playResultAudio(isAnswer = true)
                    }
                })

                val answerPath = chatModel.resultEntry?.userAnswerAudioResPath ?: ""
                val file = File(answerPath)
                // The ear button appears only when the saved recording exists.
                answerEarButton.visibility = if (file.exists()) View.VISIBLE else View.GONE
                answerEarButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        resetExerciseState()
                        currentExerciseIndex = position
                        playResultAudio(false)
                    }
                })

                favIcon.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Bookmarking is blocked while the whole summary plays.
                        if (!hasMoreTurns) {
                            showBookmarkDialog(chatModel.exerciseIndex,chatModel.speakingContent)
                        }
                    }
                })

                if (!feedbackEnabled) {
                    scorePercentageProgressLayout.visibility = View.VISIBLE
                    showScorePercentage(chatModel.resultEntry?.recorderResult, chatModel.resultEntry?.scoreCalculator ?: null, scorePercentageText, scorePercentageProgress, scorePercentageProgressLayout)
                } else {
                    scorePercentageProgressLayout.visibility = View.GONE
                }

                scorePercentageProgressLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        showExtendedScore(chatModel.resultEntry?.recorderResult, chatModel.resultEntry?.scoreCalculator ?: null, chatModel.speakingContent)
                    }
                })

                answerText.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                        if (!feedbackEnabled && event != null ) {
                            handleWordTouch(event, chatModel.resultEntry?.recorderResult, chatModel.resultEntry?.scoreCalculator, chatModel.speakingContent, answerText)
                        }
                        return false
                    }
                })

                // The last row gets 140 dp of bottom padding. Rows are recycled, so the other rows
                // reset it to 0.
                if (position == videoConvoChatModeList.size - 1) {
                    rootLayout.setPadding(dpToPx(0f), dpToPx(0f), dpToPx(0f), dpToPx(140f))
                } else {
                    rootLayout.setPadding(dpToPx(0f), dpToPx(0f), dpToPx(0f), dpToPx(0f))
                }
            }

            fun getTranslationText(): TextView {
                return translationText
            }

            fun getTranslationButton(): TextView {
                return translationButton
            }

            fun getAnswerText(): TextView {
                return answerText
            }

        }

        private inner class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val questionFaceIcon: ImageView = itemView.findViewById(R.id.question_face_icon)
            private val questionSpeakerButton: ImageView = itemView.findViewById(R.id.question_speaker_button)
            private val questionFaceLayout: RelativeLayout = itemView.findViewById(R.id.question_face_layout)
            private val questionText: TextView = itemView.findViewById(R.id.question_text)
            private val translationText: TextView = itemView.findViewById(R.id.translation_text)
            private val translationButton: TextView = itemView.findViewById(R.id.translation_button)
            private val rootLayout: RelativeLayout = itemView.findViewById(R.id.rl_root)

            /**
             * Binds one ELSA row: the avatar, the sentence, and the translation from the
             * sentence's localized descriptions.
             */
            fun bind(position: Int) {
                val chatModel = videoConvoChatModeList[position]
                loadQuestionIcon(questionFaceIcon)

                questionFaceLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Single-segment replay: chaining is off after the reset, and
                        // isAutoPlayEnabled false keeps the padding video from starting.
                        isAutoPlayEnabled = false
                        resetExerciseState()
                        currentExerciseIndex = position
                        playCurrentExercise()
                    }
                })

                questionText.text = chatModel.conversationContent?.sentence
                val translation = getLocalizedDescription(chatModel.conversationContent?.sentenceI18n)
                translationText.text = translation ?: ""
                translationButton.visibility = if (StringUtils.isNullOrEmpty(translation)) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                translationButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (translationText.visibility == View.GONE) {
                            translationText.visibility = View.VISIBLE
                            translationButton.setText(R.string.convo_v2_close)
                        } else {
                            translationText.visibility = View.GONE
                            translationButton.setText(R.string.d0_translation)
                        }
                    }
                })

                if (position == videoConvoChatModeList.size - 1) {
                    rootLayout.setPadding(dpToPx(0f), dpToPx(0f), dpToPx(0f), dpToPx(140f))
                } else {
                    rootLayout.setPadding(dpToPx(0f), dpToPx(0f), dpToPx(0f), dpToPx(0f))
                }
            }

            fun getTranslationText(): TextView {
                return translationText
            }

            fun getTranslationButton(): TextView {
                return translationButton
            }
        }
    }

    /**
     * Same values as the literals in getItemViewType: 1 for user rows and 2 for ELSA rows.
     */
    companion object {
        const val VIEW_TYPE_USER_CHAT = 1
        const val VIEW_TYPE_ELSA_CHAT = 2
    }
}
