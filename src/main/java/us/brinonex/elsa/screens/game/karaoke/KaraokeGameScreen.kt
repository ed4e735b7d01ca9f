/*
 * Runs one karaoke round. The activity parses the lesson JSON passed in the intent and waits for
 * recording permission and an intro animation. It then plays a local media file with ExoPlayer.
 * While the song plays, a handler loop reads the playback position every 700 ms and uses it to do
 * four things: record the timed sentence under the playhead, scroll and highlight the lyrics, show
 * the remaining time, and turn per-sentence scores into a length-weighted percentage shown with
 * heart and emoji animations. The fields recording, currentSong, sentenceResults and
 * currentProgress are shared by that loop and the speech callbacks. When playback ends, the same
 * intent extras and the last percentage go to KaraokeResultScreen.
 */
package us.brinonex.elsa.screens.game.karaoke

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.FileDataSourceFactory
import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker
import us.brinonex.elsa.content.holder.LessonModule
import us.brinonex.elsa.firebase.model.CovidKaraokeJsonModel
import us.brinonex.elsa.firebase.model.SongMetaData
import us.brinonex.elsa.game.Game
import us.brinonex.elsa.game.GameType
import us.brinonex.elsa.game.QuestionType
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.gson.GsonFactory
import us.brinonex.elsa.score.ScoreFormatter
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.game.base.KaraokeGameInterface
import us.brinonex.elsa.screens.game.helper.GameScreenHelper
import us.brinonex.elsa.screens.game.helper.GameSummaryTracker
import us.brinonex.elsa.screens.game.helper.RecorderHelper
import us.brinonex.elsa.screens.game.helper.UIHelper
import us.brinonex.elsa.screens.helper.LevelScreenHelper
import us.brinonex.elsa.sound.SoundPlayer
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.CustomProgressDialog
import us.brinonex.elsa.utils.DotProgressBar
import us.brinonex.elsa.utils.TimeUtils
import java.io.File

/**
 * Activity that is also the KaraokeGameInterface handed to GameScreenHelper. Most interface
 * methods here return fixed values or do nothing. Scores come in through onStreamFinished(index,
 * result) and are consumed by the playback polling loop.
 */
class KaraokeGameScreen : ScreenBase(), KaraokeGameInterface {

    //Views
    private var progressBar: ProgressBar? = null
    private var topLayout: FrameLayout? = null
    private var centerLayout: LinearLayout? = null
    private var progressAnimation: KaraokeProgressAnimation? = null
    private var progressText: TextView? = null
    private var scoreLevelText: TextView? = null
    private var pauseIcon: ImageView? = null
    private var timerView: TextView? = null
    private var dotProgressBar: DotProgressBar? = null

    //Dark Layout & Intro Animation View
    private var darkLayout: RelativeLayout? = null
    private var introAnimation: LottieAnimationView? = null

    //Heart Animation
    private var heartMoreAnimation: LottieAnimationView? = null
    private var heartLessAnimation: LottieAnimationView? = null
    private var sadEmojiAnimation: LottieAnimationView? = null
    private var happyEmojiAnimation: LottieAnimationView? = null

    //listViews
    private var lyricsList: ListView? = null

    private var lyricsAdapter: KaraokeListAdapter? = null

    /**
     * Timed sentences to record, taken from karaokeModel in initViews after their start and end
     * strings are turned into startLong and endLong. The field is null before that, so index
     * lookups fall back to 0 and time lookups to null.
     */
    private var exercises: MutableList<SongMetaData>? = null
    /**
     * Sentence picked up by the last recording start. syncRecording compares it with the sentence
     * under the playhead to decide when to stop recording.
     */
    private var currentSong: SongMetaData? = null
    private var karaokeModel: CovidKaraokeJsonModel? = null

    /**
     * Main-thread handler for the polling loop. The runnable reposts itself only while the player
     * reports playing, so a pause or the end of the song ends the loop. The loop is started again
     * from STATE_READY or from the pause button.
     */
    private val handler = Handler()
    /**
     * Chooses the secondary or primary player view, the layout weights, and the "Mode" analytics
     * attribute ("Camera" or "Music").
     */
    private var cameraMode: Boolean = false
    /**
     * Last score percentage shown on screen. It changes only inside updateProgress and is
     * forwarded to the result screen.
     */
    private var currentProgress: Int = 0
    /**
     * Guards onPlaybackFinished, so a repeated STATE_ENDED opens the result screen only once.
     */
    private var resultRequested: Boolean = false
    /**
     * Set on the first score change and never cleared. After that, the dot indicator stays hidden
     * even while waiting for later sentences.
     */
    private var progressUpdated: Boolean = false

    //KaraokeInterface Implementation
    private var screenStopped = false

    // Helpers
    private var levelHelper: LevelScreenHelper? = null
    private var recorderHelper: RecorderHelper? = null
    private var summaryTracker: GameSummaryTracker? = null
    private var gameScreenHelper: GameScreenHelper? = null
    private var uiHelper: UIHelper? = null

    //Exoplayer
    private var player: Player? = null

    //Recording
    private var sentenceResults: MutableList<SentenceResult> = ArrayList()
    /**
     * True from the moment syncRecording picks up a sentence until that sentence is stopped by
     * syncRecording or stopRecording.
     */
    private var recording: Boolean = false

    //Media & GameInfo
    private var karaokeJsonKey: String? = ""
    private var mediaPath: String? = ""
    private var mediaUrl: String? = ""
    private var karaokeId: String? = ""
    private var proficiencyLevel: String? = ""

    //Analytics
    private var halfwayLogged: Boolean = false

    companion object {
        /**
         * Polling period in ms. Because of it, a sentence boundary is noticed up to 700 ms after
         * the playhead crosses it.
         */
        private const val PROGRESS_UPDATE_INTERVAL = 700L
        /**
         * Delay in ms between the end of the intro animation and the start of playback.
         */
        private const val OVERLAY_ANIM_DURATION = 300L
    }

    override fun getScreenIdentifier(): String {
        return "Karaoke Screen"
    }

    override fun getDefaultPhonemes(): MutableList<Phoneme>? {
        return null
    }

    override fun getRefAudioUrl(): String {
        return ""
    }

    override fun onStartShowingDotProgress() {}

    override fun onTimeOut(showFakeResponse: Boolean): Boolean {
        return true
    }

    override fun onStreamFailed(isSocketConnectionError: Boolean) {}

    override fun currentTranscript(): MutableList<TranscriptArpabet>? {
        return null
    }

    override fun resumeLevel() {}

    override fun restartLevel() {}

    override fun updateButtonVisibility() {}

    /**
     * Returns this activity, so helpers and the intro listener's activity.isFinishing check work
     * on the screen itself.
     */
    override fun getActivity(): Activity {
        return this
    }

    override fun onStreamFinished(result: SpeechRecorderResult?) {}

    override fun isScreenStopped(): Boolean {
        return screenStopped
    }

    override fun getExerciseId(): Int {
        return 0
    }

    /**
     * Builds a SimpleExoPlayer that reads the local file through FileDataSourceFactory and a
     * progressive source. It prepares the player but does not start it, because playWhenReady is
     * only set in startPlayback or by the pause button. The listener restarts polling on
     * STATE_READY, finishes the round on STATE_ENDED, and stops recording and hides the hearts on
     * a playback error.
     */
    private fun setupPlayer(view: PlayerView, mediaPath: File): SimpleExoPlayer {
        val trackSelector = DefaultTrackSelector()
        val loadControl = DefaultLoadControl()
        val simpleExoPlayer: SimpleExoPlayer =
            ExoPlayerFactory.newSimpleInstance(
                this,
                DefaultRenderersFactory(this),
                trackSelector,
                loadControl
            )
        val dataSourceFactory = FileDataSourceFactory()
        val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(Uri.fromFile(mediaPath))
        simpleExoPlayer.prepare(videoSource)
        simpleExoPlayer.addListener(object : Player.EventListener {

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // ExoPlayer also reports the state when playWhenReady changes, so this branch runs
                // again after the player is resumed.
                if (playbackState == Player.STATE_READY) {
                    resumeProgressUpdates()
                } else if (playbackState == Player.STATE_ENDED) {
                    onPlaybackFinished()
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                onPlaybackStopped()
            }
        })

        view.player = simpleExoPlayer
        return simpleExoPlayer
    }

    /**
     * Finds the position of data in exercises by equality. It returns 0 when the list is null or
     * when data is null or not in the list, so an unknown sentence maps to the first index.
     */
    private fun indexOfExercise(data: SongMetaData?): Int {
        exercises?.run {
            if (this.contains(data)) {
                if (this.contains(data)) {
                    return this.indexOf(data)
                }
            }
        }
        return 0
    }

    /**
     * Called when a recording stream ends. It looks the sentence up by index and stores its score
     * with the sentence's character count as its weight. A score of 0 or less, a missing index or
     * an empty sentence adds nothing, so those sentences do not lower the average in
     * calculateScore.
     */
    override fun onStreamFinished(index: Int, result: SpeechRecorderResult) {
        val sentence: SongMetaData? = getExerciseAt(index)
        if (sentence != null && sentence.sentence.isNotEmpty()) {
            if (result.nativenessScorePercentageUser > 0) {
                sentenceResults.add(
                    SentenceResult(
                        index,
                        result.nativenessScorePercentageUser.toFloat(),
                        sentence.sentence.length
                    )
                )
            }
        }
    }

    override fun currentExerciseIndex(): Int {
        return indexOfExercise(currentSong)
    }

    /**
     * Marks the screen stopped and hides the dots. If the song is playing, it triggers the pause
     * button, so the player pauses, recording stops and the icon changes exactly as for a user
     * tap.
     */
    override fun onPause() {
        super.onPause()
        screenStopped = true

        dotProgressBar?.visibility = View.GONE

        player?.run {
            if (this.isPlaying) {
                pauseIcon?.callOnClick()
            }
        }
    }

    override fun quitLevel() {
        finish()
    }

    /**
     * Returns the exercise at pos, or null when the list is null or pos is out of range (negative
     * included).
     */
    private fun getExerciseAt(pos: Int): SongMetaData? {
        exercises?.run {
            this.forEachIndexed { index, _ ->
                if (pos == index) {
                    return this[index]
                }
            }
        }
        return null
    }

    override fun onResume() {
        super.onResume()
        screenStopped = false
    }

    /**
     * The player is created in initViews and gameScreenHelper in onCreate, so this cleanup runs
     * only after a successful parse. It stops any active recording, releases the player and tells
     * the helper the activity has stopped.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (player != null || gameScreenHelper != null) {
            screenStopped = true
            onPlaybackStopped()
            player?.release()

            gameScreenHelper?.onActivityStop()
        }
    }

    /**
     * Reads the id, media URL, lesson JSON text and local media path from the intent, then parses
     * the JSON into CovidKaraokeJsonModel. If the model is missing, or its exercises or singalong
     * list is null or empty, a toast is shown and the screen closes. Otherwise it creates the
     * helpers and shows the dark intro overlay.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_karaoke_game_screen)

        //Get Extra from intent
        karaokeId = intent.getStringExtra("karaoke.id")
        mediaUrl = intent.getStringExtra("karaoke.media.url")
        karaokeJsonKey = intent.getStringExtra("karaoke.json.key")
        mediaPath = intent.getStringExtra("karaoke.media.path")


        karaokeModel = GsonFactory.fromJson(
            karaokeJsonKey,
            CovidKaraokeJsonModel::class.java
        ) as CovidKaraokeJsonModel?

        if (karaokeModel == null || karaokeModel?.exercises.isNullOrEmpty() || karaokeModel?.singalong.isNullOrEmpty()) {
            AlertUtils.showToast(this.getString(R.string.failed_to_load_lesson))
            finish()
        } else {
            levelHelper = LevelScreenHelper(this)
            summaryTracker = GameSummaryTracker(currentGame())
            recorderHelper = RecorderHelper(true)

            val contentView: View = findViewById<View>(android.R.id.content)
            uiHelper = UIHelper(this, contentView)
            gameScreenHelper = GameScreenHelper(
                this,
                summaryTracker,
                SoundPlayer(this),
                recorderHelper,
                uiHelper
            )

            dotProgressBar = findViewById(R.id.progress_dot_bar)
            dotProgressBar?.setDotsCount(3)
            dotProgressBar?.visibility = View.GONE

            darkLayout = findViewById(R.id.rl_dark)
            introAnimation = findViewById(R.id.lottie)
            darkLayout?.visibility = View.VISIBLE

            // Nothing plays until recording permission is held. Refusing the permission quits the
            // level.
            if (isRecordingPermissionsGranted()) {
                playIntroAnimation()
            } else {
                showAllRecordingPermissions(object : ScreenBase.PermissionsListener {
                    override fun onPermissionsGranted() {
                        playIntroAnimation()
                    }

                    override fun onPermissionsRejected() {
                        quitLevel()
                    }
                })
            }
        }
    }

    /**
     * Returns the first exercise whose inclusive [startLong, endLong] range contains timeMs, or
     * null in gaps. Example: with sentences at 1000–4000 and 4000–7000, time 4000 returns the
     * first one and 7500 returns null.
     */
    private fun getExerciseAtTime(timeMs: Long): SongMetaData? {
        exercises?.run {
            this.forEachIndexed { index, item ->
                if (timeMs >= this[index].startLong && timeMs <= this[index].endLong) {
                    return this[index]
                }
            }
        }

        return null
    }

    /**
     * Does nothing if the player is already playing. Otherwise it clears currentSong and the
     * collected results so the score starts from 0, and keeps the screen on during the song. It
     * also logs the 0 % progress event when starting from the very beginning.
     */
    private fun startPlayback() {
        if (player?.isPlaying != true) {
            currentSong = null
            sentenceResults = ArrayList()
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            player?.run {
                playWhenReady = true

                if (this.currentPosition == 0L) {
                    trackAnalyticsEvent(AnalyticsEvent.KARAOKE_PLAY_PROGRRESS, 0)
                }
            }
        }
    }

    /**
     * Length-weighted average of the rounded sentence scores, using integer division. Example:
     * rounded scores 80 for a 20-character sentence and 50 for a 10-character one give (1600 +
     * 500) / 30 = 70. With no results, requiredSum stays 0 and 0 is returned.
     */
    private fun calculateScore(): Int {
        var requiredSum = 0
        var requiredLength = 0
        sentenceResults.forEach { result ->
            requiredSum += ScoreFormatter.getRoundedPercentage(result.score) * result.length
            requiredLength += result.length
        }
        var finalScore = requiredSum
        if (sentenceResults.size != 0 && requiredLength != 0) {
            finalScore = finalScore / requiredLength
        }
        return finalScore
    }

    /**
     * Runs the bar animation and the heart and emoji animations only when the percentage actually
     * changes, animating from the old value to the new one over 1000 ms. Below 50 it shows the
     * heart-less animation with the kiss emoji in the sad slot; 50 and above show the heart-more
     * animation with the love emoji. Because currentProgress starts at 0, the hearts stay hidden
     * until the first nonzero score.
     */
    private fun updateProgress(progress: Int) {
        if (currentProgress != progress) {
            progressUpdated = true
            val previousProgress = currentProgress
            currentProgress = progress
            progressText?.text = TextUtils.concat(progress.toString() + "%")
            progressAnimation?.applyAnimation(
                (previousProgress).toFloat(),
                progress.toFloat()
            )
            progressAnimation?.duration = 1000
            progressBar?.startAnimation(progressAnimation)
            if (progress < 50) {
                heartLessAnimation?.visibility = View.VISIBLE
                heartMoreAnimation?.visibility = View.GONE
                heartMoreAnimation?.pauseAnimation()
                heartLessAnimation?.playAnimation()
                showEmojiAnimation(R.raw.kiss_emoji_anim, true)
            } else {
                showEmojiAnimation(R.raw.love_emoji_anim, false)
                heartLessAnimation?.visibility = View.GONE
                heartMoreAnimation?.visibility = View.VISIBLE
                heartMoreAnimation?.playAnimation()
                heartLessAnimation?.pauseAnimation()
            }
        }

        // The dots appear only while the song is playing, a sentence has been picked up and no
        // score has arrived yet, which means the screen is waiting for the first result.
        if (sentenceResults.isEmpty() && player?.isPlaying!! && !progressUpdated && currentSong != null) {
            dotProgressBar?.visibility = View.VISIBLE
        } else {
            dotProgressBar?.visibility = View.GONE
        }
        // The level label is filled in only once at least one sentence result exists.
        proficiencyLevel = levelHelper?.getProficiencyLevel(progress)
        if (sentenceResults.isNotEmpty()) {
            scoreLevelText?.text = proficiencyLevel
        }
    }

    /**
     * Converts each lyric line's time strings on every call and returns the index of the first
     * line whose inclusive range contains time. It returns -1 in gaps, and the caller then leaves
     * the list where it is.
     */
    private fun getSingalongIndexAtTime(time: Long): Int {
        karaokeModel?.singalong?.forEachIndexed { index, item ->
            val start = TimeUtils.timeConvert(item.startTime)
            val end = TimeUtils.timeConvert(item.endTime)
            if (time in start..end) {
                return index
            }
        }

        return -1
    }

    /**
     * Keeps exactly one of the two emoji views visible. isSad chooses which view shows and plays
     * the given animation resource.
     */
    private fun showEmojiAnimation(resId: Int, isSad: Boolean) {
        if (isSad) {
            happyEmojiAnimation?.visibility = View.GONE
            sadEmojiAnimation?.visibility = View.VISIBLE
            sadEmojiAnimation?.setAnimation(resId)
            sadEmojiAnimation?.playAnimation()
        } else {
            happyEmojiAnimation?.visibility = View.VISIBLE
            sadEmojiAnimation?.visibility = View.GONE
            happyEmojiAnimation?.setAnimation(resId)
            happyEmojiAnimation?.playAnimation()
        }

    }

    /**
     * Two-state machine driven by the playhead. When idle and a sentence is under the playhead, it
     * takes that sentence as currentSong and starts recording. When recording and the sentence
     * under the playhead differs, whether a new sentence or a gap, it stops recording. Example: at
     * a boundary from sentence 0 to 1, one tick stops sentence 0 and the next tick, about 700 ms
     * later, starts sentence 1.
     */
    private fun syncRecording(timeMs: Long) {
        val currentSentence = getExerciseAtTime(timeMs)
        if (!recording) {
            currentSentence?.run {
                currentSong = this
                val exerciseIndex = indexOfExercise(currentSentence)

                //Record only while the song is playing.
                player?.run {
                    if (this.isPlaying) {
                        gameScreenHelper?.getStreamIdAndStartRecording(
                            currentSentence.sentence,
                            exerciseIndex
                        )
                    }
                }

                // Set even when the player was not playing and nothing started, so that sentence
                // is not picked up again until the playhead leaves it.
                recording = true
            }
        } else if (recording && currentSong != currentSentence) {
            gameScreenHelper?.onUserStoppedRecordingKaraokeMode(indexOfExercise(currentSong), false)
            recording = false
        }
    }

    /**
     * One polling tick. It logs the halfway event, syncs recording, scrolls and highlights the
     * lyrics, shows the remaining time and recomputes the score display.
     */
    private fun onPlaybackPosition(timeMs: Long) {
        player?.run {
            // Fires once the position passes half of the content duration. Example: 90000 ms of
            // content logs 50 % at the first tick after 45000 ms.
            if (timeMs > (this.contentDuration) / 2 && !halfwayLogged) {
                halfwayLogged = true
                trackAnalyticsEvent(AnalyticsEvent.KARAOKE_PLAY_PROGRRESS, 50)
            }
        }

        syncRecording(timeMs)

        val index = getSingalongIndexAtTime(timeMs)
        if (index != -1) {
            // Scrolls the current lyric line to the top over 350 ms. The list is disabled, so only
            // playback moves it.
            lyricsList?.smoothScrollToPositionFromTop(index, 0, 350)
        }

        lyricsAdapter?.notifyTime(timeMs)
        // Shows the remaining time, which is the total duration minus the current position.
        timerView?.text = player?.let { TimeUtils.getTimeInVideoPlayerFormat(it.duration - timeMs) }
        updateProgress(calculateScore())
    }

    /**
     * Sends nothing when no tracker is registered in GlobalContext. The attributes are Video (when
     * a URL is present), From (the karaoke id plus "_hud"), and Mode. Only the play-press and
     * progress events are recorded. Progress is added only to progress events and only when it is
     * non-null.
     */
    private fun trackAnalyticsEvent(event: AnalyticsEvent, progress: Int?) {
        val analyticsTracker =
            GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER)
        analyticsTracker?.run {
            val eventAttributes: MutableMap<String, Any?> = HashMap()
            if (!mediaUrl.isNullOrEmpty()) {
                eventAttributes["Video"] = mediaUrl
            }
            if (!karaokeId.isNullOrEmpty()) {
                eventAttributes["From"] = karaokeId + "_hud"
            }
            eventAttributes["Mode"] = if (cameraMode) "Camera" else "Music"

            when (event) {

                AnalyticsEvent.KARAOKE_PLAY_BUTTON_PRESS -> {
                    analyticsTracker.recordEventWithParams(event, eventAttributes)
                }

                AnalyticsEvent.KARAOKE_PLAY_PROGRRESS -> {
                    progress?.run {
                        eventAttributes["Progress"] = this
                    }
                    analyticsTracker.recordEventWithParams(event, eventAttributes)
                }
                else -> {
                    //Do nothing
                }
            }
        }
    }

    /**
     * Heights are set to 0 with weights, so the LinearLayout splits the vertical space. The top
     * and center areas get 30/70 in music mode and 45/55 in camera mode.
     */
    private fun updateLayoutWeights() {
        topLayout = findViewById(R.id.top_layout)
        centerLayout = findViewById(R.id.center_layout)
        val topLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0
        )

        val playerLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0
        )

        if (cameraMode) {
            topLayoutParams.weight = 0.45f
            playerLayoutParams.weight = 0.55f
        } else {
            topLayoutParams.weight = 0.3f
            playerLayoutParams.weight = 0.7f
        }

        topLayout?.layoutParams = topLayoutParams
        centerLayout?.layoutParams = playerLayoutParams
    }

    /**
     * When the intro ends and the activity is not finishing, this hides the dark overlay and calls
     * initViews, which creates the player and finds the views. Playback starts 300 ms later. Until
     * then, the player and view fields are still null.
     */
    private fun playIntroAnimation() {
        introAnimation?.playAnimation()
        introAnimation?.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator?) {
                if (!activity.isFinishing) {
                    darkLayout?.visibility = View.GONE
                    initViews()
                    Handler().postDelayed(
                        { startPlayback() },
                        OVERLAY_ANIM_DURATION
                    )
                }

            }

            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationStart(animation: Animator?) {}
        })
    }

    /**
     * The first tick runs at once, then every 700 ms while playing. The chain ends itself on the
     * first tick that finds the player not playing. Each call starts its own chain.
     */
    private fun startProgressUpdates() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (player?.isPlaying == true) {
                    onPlaybackPosition(player?.currentPosition ?: 0)
                    handler.postDelayed(this, PROGRESS_UPDATE_INTERVAL)
                }
            }
        }, 0)
    }

    private fun resumeProgressUpdates() {
        startProgressUpdates()
    }

    private fun hideHeartIcons() {
        heartLessAnimation?.visibility = View.GONE
        heartMoreAnimation?.visibility = View.GONE
    }

    /**
     * Does nothing unless a sentence is being recorded. It passes true to the helper, where
     * syncRecording passes false.
     */
    private fun stopRecording() {
        if (recording) {
            gameScreenHelper?.onUserStoppedRecordingKaraokeMode(indexOfExercise(currentSong), true)
            recording = false
        }
    }

    /**
     * Shared cleanup for pause, player error, end of song and destroy.
     */
    private fun onPlaybackStopped() {
        stopRecording()
        hideHeartIcons()
    }

    /**
     * Runs at most once. It logs 100 % progress, shows a loading dialog, stops any recording and
     * then opens the result screen.
     */
    private fun onPlaybackFinished() {
        if (!resultRequested) {
            resultRequested = true

            trackAnalyticsEvent(
                AnalyticsEvent.KARAOKE_PLAY_PROGRRESS,
                100
            )

            val customProgressDialog: CustomProgressDialog = AlertUtils.getCustomProgressDialog(
                this,
                getString(R.string.loading)
            )
            customProgressDialog.show()

            onPlaybackStopped()
            openResultScreen(customProgressDialog)
        }
    }

    /**
     * After 1000 ms, if the activity is still open, it dismisses the dialog and starts the result
     * screen with the original extras plus currentProgress, then finishes so Back does not return
     * to the ended round. currentProgress is the value from the last polling tick and is not
     * recomputed here.
     */
    private fun openResultScreen(dialog: CustomProgressDialog) {
        val handler = Handler()
        handler.postDelayed({
            if (!isActivityClosed) {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }

                val resultIntent = Intent(this, KaraokeResultScreen::class.java)
                if (karaokeId != null) {
                    resultIntent.putExtra("karaoke.id", karaokeId)
                }
                resultIntent.putExtra("karaoke.media.path", mediaPath)
                resultIntent.putExtra("karaoke.progress", currentProgress)
                resultIntent.putExtra("karaoke.json.key", karaokeJsonKey)
                resultIntent.putExtra("karaoke.media.url", mediaUrl)
                resultIntent.putExtra("karaoke.id", karaokeId)
                startActivity(resultIntent)
                finish()
            }
        }, 1000)
    }

    /**
     * Wires the close and pause controls and picks the player view by mode. It creates the player
     * from mediaPath, converts the exercise and lyric times to Longs, attaches the lyrics adapter
     * and sets the score bar to 0..100. The hearts start hidden.
     */
    private fun initViews() {
        findViewById<ImageView>(R.id.close_icon).setOnClickListener {
            quitLevel()
        }
        //Find PlayerView
        val playerView: PlayerView = findViewById(R.id.primary_player)
        playerView.visibility = if (cameraMode) View.GONE else View.VISIBLE
        val secondaryPlayerView: PlayerView = findViewById(R.id.secondary_player)
        secondaryPlayerView.visibility = if (cameraMode) View.VISIBLE else View.GONE
        val playerViewLayout:CardView?  = findViewById(R.id.secondary_player_layout)
        playerViewLayout?.visibility = if (cameraMode) View.VISIBLE else View.GONE
        updateLayoutWeights()

        player =
            setupPlayer(if (cameraMode) secondaryPlayerView else playerView, File(mediaPath))
        pauseIcon = findViewById(R.id.pause_icon)

        val recordStatusLayout: LinearLayout = findViewById(R.id.record_status_layout)
        recordStatusLayout.setOnClickListener { pauseIcon?.callOnClick() }

        // Toggles on the player shown in the chosen view. Pausing stops recording and hides the
        // hearts. Resuming restarts polling and logs a play press. The icon becomes "play" after a
        // pause and "pause" after a resume.
        pauseIcon?.setOnClickListener {
            val selPlayer =
                if (cameraMode) secondaryPlayerView.player else playerView.player
            selPlayer?.run {
                val playing = this.isPlaying
                this.playWhenReady = !playing
                if (playing) {
                    onPlaybackStopped()
                } else {
                    resumeProgressUpdates()
                }

                if (!playing) {
                    trackAnalyticsEvent(
                        AnalyticsEvent.KARAOKE_PLAY_BUTTON_PRESS,
                        null
                    )
                }
                pauseIcon?.setImageResource(if (playing) R.drawable.karaoke_video_play else R.drawable.karaoke_video_pause)
            }
        }

        timerView = findViewById(R.id.timer_view)

        exercises = karaokeModel?.exercises

        // Must run before playback: getExerciseAtTime compares against startLong and endLong, and
        // those are filled in only here.
        exercises?.run {
            this.forEachIndexed { index, item ->
                this[index].startLong = TimeUtils.timeConvert(item.startTime)
                this[index].endLong = TimeUtils.timeConvert(item.endTime)
            }
        }

        // Stores Long times on each lyric line. getSingalongIndexAtTime still converts the
        // original strings itself.
        karaokeModel?.singalong?.run {
            this.forEachIndexed { index, item ->
                this[index].startLong = TimeUtils.timeConvert(item.startTime)
                this[index].endLong = TimeUtils.timeConvert(item.endTime)
            }
        }

        //Init Listview
        lyricsList = findViewById(R.id.rv_lyrics)
        lyricsAdapter = karaokeModel?.singalong?.let { KaraokeListAdapter(this, it, lyricsList!!) }
        lyricsList?.adapter = lyricsAdapter
        //disable scrolling for listview
        lyricsList?.isEnabled = false



        //Init Result Views

        progressText = findViewById(R.id.tv_progress)
        progressBar = findViewById(R.id.game_progress_bar)
        // The range matches the 0–100 percentage from calculateScore.
        progressBar?.progress = 0
        progressBar?.max = 100
        progressAnimation = KaraokeProgressAnimation(progressBar)

        //Init Heart Animation
        heartMoreAnimation = findViewById(R.id.lottie_heart_more)
        heartLessAnimation = findViewById(R.id.lottie_heart_less)
        sadEmojiAnimation = findViewById(R.id.lottie_sad_imojie)
        happyEmojiAnimation = findViewById(R.id.lottie_happy_imojie)
        heartMoreAnimation?.visibility = View.GONE
        heartLessAnimation?.visibility = View.GONE

        val sadIndex = findViewById<ImageView>(R.id.sad_index)
        val happyIndex = findViewById<ImageView>(R.id.happy_index)

        scoreLevelText = findViewById(R.id.score_level)

    }

    override fun getDefaultStressMarkers(): MutableList<WordStressMarker> {
        return super<KaraokeGameInterface>.getDefaultStressMarkers()
    }

    /**
     * Builds a new karaoke Game descriptor on every call: the KARAOKE module and game type with
     * NORMAL_QUESTION. All other fields are empty strings, null, 0 or -1.
     */
    override fun currentGame(): Game {
        return Game(
            LessonModule.KARAOKE.module,
            "",
            "",
            -1,
            GameType.KARAOKE,
            QuestionType.NORMAL_QUESTION,
            "",
            null,
            0,
            0,
            ""
        )
    }

    /**
     * Holds one sentence's score percentage and its character length, which serves as the weight
     * in calculateScore. index is a constructor parameter only and is not stored.
     */
    private class SentenceResult(index: Int, val score: Float, val length: Int) {}
}
