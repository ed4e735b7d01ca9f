package us.brinonex.elsa.screens.game.conversation

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File
import us.brinonex.elsa.R
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult
import us.brinonex.elsa.config.AppDirectoryPath
import us.brinonex.elsa.fonts.FontUtils
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.libraryclass.CircularViewPager
import us.brinonex.elsa.score.GameScoreCalculator
import us.brinonex.elsa.score.ScoreType
import us.brinonex.elsa.screens.game.base.GameBaseActivity
import us.brinonex.elsa.screens.game.base.GameInterface
import us.brinonex.elsa.screens.game.curriculum.ElsaMessageType
import us.brinonex.elsa.screens.game.curriculum.GameV3Interface
import us.brinonex.elsa.screens.game.curriculum.fragment.YoutubeVideoFragment
import us.brinonex.elsa.screens.game.helper.GameScreenHelper
import us.brinonex.elsa.screens.game.helper.UIHelper
import us.brinonex.elsa.screens.game.helper.VideoConvoGameHelper
import us.brinonex.elsa.screens.handpointer.HandPointerHelper
import us.brinonex.elsa.screens.helper.SoundPlayCallback
import us.brinonex.elsa.screens.home.NonScrollListView
import us.brinonex.elsa.screens.widget.AnimatedImageView
import us.brinonex.elsa.screens.widget.CircularProgressBarRoundedCorners
import us.brinonex.elsa.screens.widget.TextViewWithImages
import us.brinonex.elsa.sound.MusicHolder
import us.brinonex.elsa.sound.PlaybackSpeed
import us.brinonex.elsa.sound.SoundPlayer
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.DotProgressBar

@SuppressLint("ClickableViewAccessibility")
class VideoConvoGameScreen : GameBaseActivity(), GameInterface, YoutubeVideoFragment.CallBackListener, GameV3Interface {
    private var micButton: AnimatedImageView? = null
    private var circularProgressBar: CircularProgressBarRoundedCorners? = null
    private var starImage1: ImageView? = null
    private var exerScorePercentageText: TextView? = null
    private var speakerButton: ImageView? = null
    private var conversationList: NonScrollListView? = null
    private var sentenceText: TextView? = null
    private var messageText: TextView? = null
    private var chatMessagePart1: TextViewWithImages? = null
    private var earIcon: ImageView? = null
    private var audioIcon: ImageView? = null
    private var favIcon: ImageView? = null
    private var emojiAnimationView: LottieAnimationView? = null
    private var animationView: LottieAnimationView? = null
    private var chatIcon: ImageView? = null
    private var normalSpeakerButton: ImageView? = null
    private var overlayLayout: RelativeLayout? = null
    private var controlsLayout: LinearLayout? = null
    private var videoPlayerView: PlayerView? = null
    private var leftPlayButton: ImageView? = null
    private var pauseIcon: ImageView? = null
    private var exoPlayer: SimpleExoPlayer? = null
    private var autoPlayPending = false
    private var videoContainer: LinearLayout? = null
    private var playingIndicator: View? = null
    private var circularProgressLayout: RelativeLayout? = null
    private var slowPlaybackRequested = false
    private var circularProgressBar2: CircularProgressBarRoundedCorners? = null
    private var isAnswerPhase = false
    private var nativeSpeakerPercentage: TextView? = null
    private var menuBarIcon: ImageView? = null
    private var arrowImage: ImageView? = null
    private var currentExerciseIndex = -1
    private var currentMessageType: ElsaMessageType? = null
    private var containerLayout: LinearLayout? = null
    private var loadingAnimation: LottieAnimationView? = null
    private var micFocusAnimation: LottieAnimationView? = null
    private var isAutoPlayEnabled = true
    private var seeMoreLayout: RelativeLayout? = null
    private var seeMoreMessage: TextView? = null
    private var convoHelper: VideoConvoGameHelper? = null
    private var closeLayout: LinearLayout? = null
    private var handPointerHelper: HandPointerHelper? = null
    private var closeExitLayout: LinearLayout? = null
    private var seeMoreButtonLayout: LinearLayout? = null
    private var screenHelper: GameScreenHelper? = null
    private var uiHelper: UIHelper? = null
    private var chatBoxDownArrow: ImageView? = null
    private var scoreCalculator: GameScoreCalculator? = null
    private var exerScorePopupLayout: FrameLayout? = null
    private var speechResult: SpeechRecorderResult? = null
    private var blackView: View? = null
    private var currentPairCount: TextView? = null
    private var drawerLayout: LinearLayout? = null


    @SuppressLint("ClickableViewAccessibility")
    private fun initViews(root: View) {
        videoPlayerView = findViewById(R.id.video_payer)
        leftPlayButton = findViewById(R.id.play_icon)
        // In the answer phase this replays a line of the finished conversation. Otherwise it
        // resumes or restarts the video segment. prepareVideoPlayback always runs first.
        leftPlayButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                prepareVideoPlayback()
                if (isAnswerPhase) {
                    // An index of -1 means no exercise is selected, so the user's part plays by
                    // default.
                    if (currentExerciseIndex == -1) {
                        playUserPart()
                        return
                    }
                    val convoResult = convoHelper?.finalResults?.get(currentExerciseIndex)
                    // If there is no result for this index, or no helper, the tap does nothing.
                    convoResult?.let { it ->
                        if (it.part == EUPart.ELSA_PART) {
                            // Auto-play is switched off before an ELSA line is replayed.
                            isAutoPlayEnabled = false
                            playElsaPart()
                        } else {
                            playUserPart()
                        }
                    }
                } else {
                    // A pending auto-play resumes from the current position without seeking.
                    if (autoPlayPending) {
                        exoPlayer?.playWhenReady = true
                    } else {
                        // Restarts from the start time that the helper derives from the current
                        // position. If the player or helper is missing, it seeks to 0.
                        exoPlayer?.seekTo(convoHelper?.getCurrentStartTime(exoPlayer?.currentPosition ?: 0L) ?: 0L)
                        exoPlayer?.playWhenReady = true
                    }
                }

            }
        })
        pauseIcon = findViewById(R.id.pause_icon)
        pauseIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                exoPlayer?.playWhenReady = false
                updateButtonVisibility()
            }
        })
        setupPlaybackControls()
        playingIndicator = root.findViewById(R.id.stop_audio)
        playingIndicator?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Stopping playback brings back the current message. It falls back to USER_TRY
                // when there is no score calculator or message type yet.
                if (player.isPlaying()) {
                    player.onStop()
                    showMessage(
                        if (scoreCalculator == null || currentMessageType == null)
                            ElsaMessageType.USER_TRY
                        else
                            currentMessageType!!
                    )
                }
                // The indicator is hidden even if nothing was playing.
                playingIndicator?.visibility = View.GONE
                updateButtonVisibility()
            }
        })
        currentPairCount = root.findViewById(R.id.current_pair_count)
        val totalPairCount = root.findViewById<TextView>(R.id.total_pair_count)
        // Only the " / total" half is set here. Both counters are hidden in word bank mode.
        totalPairCount.text = TextUtils.concat(" / ${exercises.size}")
        if (isFromWordBank) {
            currentPairCount?.visibility = View.GONE
            totalPairCount.visibility = View.GONE
        }
        val textLookupList = root.findViewById<LinearLayout>(R.id.ll_lookup)
        handPointerHelper = HandPointerHelper(GlobalContext.get(GlobalContext.PREFS))
        // uiHelper must exist before GameScreenHelper is built, because it is passed into it.
        uiHelper = UIHelper(this, this, root, true)
        val mDotProgressBar = findViewById<View>(R.id.dot_progress_bar) as DotProgressBar
        mDotProgressBar.init(us.brinonex.elsa.R.color.black)
        // This local shadows the property and is copied into it just below.
        val screenHelper = GameScreenHelper(
            this@VideoConvoGameScreen,
            summaryTracker,
            player,
            recorderHelper,
            uiHelper
        )
        this.screenHelper = screenHelper

        sentenceText = root.findViewById(R.id.exercise)
        sentenceText?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                handleWordTouch(
                    event,
                    speechResult,
                    scoreCalculator,
                    content,
                    sentenceText
                )
                // Returning false lets the TextView continue its normal touch handling after the
                // word lookup.
                return false
            }
        })
        messageText = root.findViewById(R.id.chat_title)
        chatMessagePart1 = root.findViewById(R.id.chat_message_part1)
        chatMessagePart1?.setTypeface(FontUtils.getSFPRODISPLAYTextRegularTypeFace(this))
        chatMessagePart1?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tapping the message only forwards to the audio icon while that icon is visible.
                if (audioIcon?.visibility == View.VISIBLE) {
                    audioIcon?.performClick()
                }
            }
        })
        chatIcon = findViewById(R.id.chat_icon)
        emojiAnimationView = findViewById(R.id.emoji_animation_view)
        clearUserSearchDirectory()
        animationView = findViewById(R.id.firework_animation_view)
        favIcon = findViewById(R.id.fav_icon)
        earIcon = findViewById(R.id.ear_icon)
        earIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Playback of the user's recording is ignored while a recording is in progress.
                if (recorderHelper.isRecording) {
                    return
                }
                stopHintAnimation()
                val file =
                    File(AppDirectoryPath.USER_PRACTICE_SPEECH_PATH)
                // This plays the last saved practice recording. If none exists, a toast explains
                // it.
                if (file.exists()) {
                    summaryTracker.onUserPlaybackButtonPress()
                    this@VideoConvoGameScreen.playSound(file, PlaybackSpeed.NORMAL,
                        object : SoundPlayCallback {

                            override fun onStart() {
                                generateTranslation()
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
        // Hidden until a score is available to show.
        circularProgressLayout?.visibility = View.GONE
        circularProgressBar2 = findViewById(elsa.interlan.pro.R.id.circular_progressbar)
        nativeSpeakerPercentage = findViewById(R.id.native_speaker_percentage)
        arrowImage = findViewById(R.id.score_arrow)
        menuBarIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onMenuBarIconClicked()
            }
        })
        starImage1 = findViewById(R.id.mic_icon)
        micFocusAnimation = findViewById(R.id.mic_focus_animation)
        micButton = root.findViewById(R.id.record_button)
        micButton?.setLineColor(us.brinonex.elsa.R.color.white)
        micButton?.setBackgroundResource(us.brinonex.elsa.R.drawable.sound_game_v3_mic_selector)
        // A tap and a long press both toggle recording.
        micButton?.setOnClickListener(View.OnClickListener {
            toggleRecording()
        })
        micButton?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                toggleRecording()
                // Returning true consumes the long press, so a click does not fire after it and
                // toggle recording a second time.
                return true
            }
        })
        loadingAnimation = root.findViewById(R.id.speaker_focus_animation)
        speakerButton = root.findViewById(R.id.speaker_button)
        speakerButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                    // For non-zoom calls the video replays from the user's start time. For zoom
                    // calls the audio file at audioPath plays instead.
                    if (!isZoomCall()) {
                        exoPlayer?.seekTo(convoHelper?.userStartTime ?: 0L)
                        exoPlayer?.playWhenReady = true
                    } else {
                        val userAudioFile =
                            File(audioPath)
                        playAudioThenAdvance(userAudioFile)
                    }
            }
        })
        normalSpeakerButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                    if (!isZoomCall()) {
                        // The flag is set in both branches, so later code knows a slow replay was
                        // requested.
                        slowPlaybackRequested = true
                        val slowSpeedPlaybackParameters =
                            PlaybackParameters(PlaybackSpeed.SLOW.value)
                        // This changes the player's speed for all playback that follows, not just
                        // this replay.
                        exoPlayer?.playbackParameters = slowSpeedPlaybackParameters
                        exoPlayer?.seekTo(convoHelper?.userStartTime ?: 0L)
                        exoPlayer?.playWhenReady = true
                    } else {
                        slowPlaybackRequested = true
                        val userAudioFile =
                            File(audioPath)
                        playAudioThenAdvance(userAudioFile)
                    }
            }
        })
        videoContainer = findViewById(R.id.ll_video_pager)
        videoContainer?.visibility = View.GONE
        // Consumes every touch, so taps on the video pager do not reach the views behind it.
        videoContainer?.setOnTouchListener(View.OnTouchListener { _, _ -> true })
        val pager = findViewById<CircularViewPager>(R.id.lookup_viewpager)
        audioIcon = findViewById(R.id.play_hint)
        audioIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                playFeedbackAudio()

            }
        })
        overlayLayout = findViewById(R.id.rl_tooltip_phrase)
        controlsLayout = findViewById(R.id.ll_tooltip)
        overlayLayout?.visibility = View.GONE
        controlsLayout?.visibility = View.GONE
        exerScorePopupLayout = findViewById(R.id.score_popup_layout)
        blackView = findViewById(R.id.black_view)
        findViewById<View>(R.id.popup_handle)
        drawerLayout = findViewById(R.id.drawer_layout)
        circularProgressBar = findViewById(R.id.exer_score_percentage_progress)
        exerScorePercentageText = findViewById(R.id.exer_score_percentage_text)
        conversationList = findViewById(R.id.game_scores_list)
        // This runs after the score views above are looked up but before the see-more views below
        // it.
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
        // Any touch event, not just a completed tap, hides the see-more panel and is consumed.
        closeExitLayout?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                seeMoreLayout?.visibility = View.GONE
                return true
            }
        })
        // Touches on the see-more button area are consumed, so they do not reach views behind it.
        seeMoreButtonLayout?.setOnTouchListener(View.OnTouchListener { _, _ -> true })
        chatBoxDownArrow = findViewById(R.id.iv_chat_box_down_arrow)
        chatBoxDownArrow?.visibility = View.GONE
    }

    /**
     * Plays a random score sound for the given type. The score view and buttons refresh only after
     * the sound finishes.
     */
    private fun playScoreSound(type: ScoreType) {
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
}
