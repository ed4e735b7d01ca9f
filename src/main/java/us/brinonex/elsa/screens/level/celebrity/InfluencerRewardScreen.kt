/*
 * Shows one reward video for a topic after a game, then returns to the score screen. onCreate
 * picks the video by order through the topic's helper. Depending on the video's type, it either
 * hosts a YouTube fragment or prepares an ExoPlayer that waits for the user to press play. Both
 * players report the first real start of playback to analytics once, through the shared
 * hasStartedPlayback flag. contentType later tells stopPlayback which player to pause when the
 * screen is paused, and which to release when it is destroyed or left. Leaving always forwards the
 * original intent extras to GameScoreScreen.
 */
package us.brinonex.elsa.screens.level.celebrity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment

import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL
import java.util.HashMap

import us.brinonex.elsa.BuildConfig
import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.content.holder.ContentHolder
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.screens.game.result.GameScoreScreen
import us.brinonex.elsa.screens.helper.InfluencerTopicsHelper

class InfluencerRewardScreen : ScreenBase() {

    private var playerView: PlayerView? = null
    private var player: SimpleExoPlayer? = null
    /**
     * Type of the chosen reward video. "youtube" routes stopPlayback to the YouTube player; any
     * other value, including null when no video was found, routes it to the ExoPlayer.
     */
    private var contentType: String? = null
    /**
     * Set by whichever player first reports a user-started playback, so trackVideoPlay runs at
     * most once per screen instance.
     */
    private var hasStartedPlayback = false

    private var moduleId: String? = null
    private var youTubePlayer: YouTubePlayer? = null

    override fun getScreenIdentifier(): String {
        return "Influencer Reward Screen"
    }

    /**
     * Back leaves through the same path as the close button, so playback stops and the score
     * screen opens instead of returning to the previous screen.
     */
    override fun onBackPressed() {
        navigateToGameScore()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.influencer_reward_screen)

        val topicId = intent.getStringExtra("topic.id.key")
        moduleId = intent.getStringExtra("module.id.key")

        val contentHolder = GlobalContext.get<ContentHolder>(GlobalContext.CONTENT_HOLDER)
        val topic = contentHolder?.getTopicFromId(topicId)

        val influencerHelper = InfluencerTopicsHelper(topic)
        // The game screens pass the topic's played-lesson count: the reward it unlocked is count / mode.
        val order = intent.getIntExtra("next.video.reward.order.key", intent.getIntExtra("topic.lessons.played.count.key", 0) / influencerHelper.getMode())
        //getting video contents w.r.t videoOrder
        val rewardVideoModel = influencerHelper.getNextRewardVideoModel(order)
        contentType = rewardVideoModel?.type
        val frameLayout = findViewById<FrameLayout>(R.id.celebrity_youtube_player)
        playerView = findViewById(R.id.player_view)

        // With no matching reward video, nothing is played and both player containers keep their
        // layout visibility.
        rewardVideoModel?.let {
            it.type?.let { type: String ->
                when (type) {
                    "youtube" -> {
                        playerView?.visibility = View.GONE
                        frameLayout.visibility = View.VISIBLE
                        //initialize youtube player
                        it.url?.let { url: String -> initYoutubeIntroPlayer(url, it.order) }
                    }

                    else -> {
                        playerView?.visibility = View.VISIBLE
                        frameLayout.visibility = View.GONE
                        it.url?.let { url: String ->
                            try {
                                // Round-tripping through URL and URI rejects malformed strings. On
                                // either exception the error is only printed, no player is created
                                // and the screen shows no video.
                                val uri = Uri.parse(URL(url).toURI().toString())
                                // Creates the ExoPlayer only once, before loading media, because
                                // initPlayer attaches it to playerView and installs the
                                // start-of-playback listener.
                                if (player == null) {
                                    initPlayer(it.order)
                                }
                                loadMediaSource(uri)
                            } catch (e: MalformedURLException) {
                                e.printStackTrace()
                            } catch (e: URISyntaxException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }

        findViewById<ImageView>(R.id.close_button).setOnClickListener {
            navigateToGameScore()
        }
    }

    private fun loadMediaSource(uri: Uri) {
        val userAgent = Util.getUserAgent(this, getString(R.string.app_name))
        val bandwidthMeter = DefaultBandwidthMeter.Builder(this).build()
        val dataSourceFactory = DefaultDataSourceFactory(this, userAgent, bandwidthMeter)
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri)

        // Preparing with playWhenReady false buffers the video without starting it. Playback
        // begins only when the user presses play in the PlayerView controls, which flips
        // playWhenReady and triggers the listener in initPlayer.
        player?.prepare(mediaSource)
        player?.playWhenReady = false
    }

    private fun initPlayer(order: Int?) {
        // Create default track selector.
        val mediaTrackSelectionFactory = DefaultTrackSelector()

        //Create an Instance of Load Control
        val loadControl = DefaultLoadControl()

        player = ExoPlayerFactory.newSimpleInstance(this, DefaultRenderersFactory(this),
                mediaTrackSelectionFactory, loadControl)

        playerView?.player = player
        // Called on every state change, but only the first change with playWhenReady true is
        // reported, so resumes after pauses are not counted again.
        player?.addListener(object : Player.EventListener {

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                if (playWhenReady && !hasStartedPlayback) {
                    // Report start of playback.
                    trackVideoPlay(order)
                    hasStartedPlayback = true
                }
            }
        })
    }

    override fun onDestroy() {
        // Passing false releases the player rather than just pausing it.
        stopPlayback(false)
        super.onDestroy()
    }

    override fun onPause() {
        // Passing true only pauses, keeping the player so the user can resume after returning.
        stopPlayback(true)
        super.onPause()
    }

    /*************************** Youtube Video Support Methods    ***********************************/
    private fun initYoutubeIntroPlayer(url: String, order: Int?) {
        val youTubePlayerSupportFragment = YouTubePlayerSupportFragment()

        // The fragment goes into the celebrity_youtube_player container that onCreate made
        // visible, and the transaction is added to the back stack.
        supportFragmentManager.beginTransaction()
                .add(R.id.celebrity_youtube_player, youTubePlayerSupportFragment, "")
                .addToBackStack(null)
                .commit()

        youTubePlayerSupportFragment.initialize(BuildConfig.YOUTUBE_PLAYER_API_KEY, object : YouTubePlayer.OnInitializedListener {
            override fun onInitializationSuccess(provider: YouTubePlayer.Provider, youTubePlayer: YouTubePlayer, b: Boolean) {
                this@InfluencerRewardScreen.youTubePlayer = youTubePlayer
                youTubePlayer.setPlaybackEventListener(object: YouTubePlayer.PlaybackEventListener {
                    // The first onPlaying comes from the automatic start after loadVideo and is
                    // cancelled by pausing; every later one is treated as a user play.
                    private var skipNextPlay = true

                    override fun onPlaying() {
                        // Pause player since youtube video is played as soon as youtube-player is loaded
                        if (skipNextPlay) {
                            youTubePlayer.pause()
                            skipNextPlay = false
                        } else if (!hasStartedPlayback) {
                            // Report start of playback.
                            trackVideoPlay(order)
                            hasStartedPlayback = true
                        }
                    }

                    override fun onPaused() {}

                    override fun onStopped() {}

                    override fun onBuffering(isBuffering: Boolean) {}

                    override fun onSeekTo(timeMillis: Int) {}
                })
                // loadVideo starts playback at once, which is why the listener above skips its
                // first onPlaying.
                youTubePlayer.loadVideo(url)
                youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT)
            }

            override fun onInitializationFailure(provider: YouTubePlayer.Provider, youTubeInitializationResult: YouTubeInitializationResult) {
                // YouTube error
            }
        })
    }

    /*************************** Player Control Methods    *******************************************/
    private fun stopPlayback(activityGoesInBackground: Boolean) {
        // Chooses the player by contentType rather than by which field is set. A null or
        // non-YouTube type always takes the ExoPlayer branch, which does nothing while player is
        // null.
        when (contentType) {
            "youtube" -> {
                if (youTubePlayer?.isPlaying() == true) {
                    youTubePlayer?.pause()
                }
                if (!activityGoesInBackground) {
                    // The YouTube player is released and cleared, so a later call, such as the one
                    // from onDestroy after navigateToGameScore, finds it null and does nothing.
                    youTubePlayer?.release()
                    youTubePlayer = null
                }
            }

            else -> {
                player?.playWhenReady = false
                if (!activityGoesInBackground) {
                    player?.stop()
                    player?.release()
                }
            }
        }
    }

    /*************************** Screen Navigation Methods    ***************************************/
    private fun navigateToGameScore() {
        stopPlayback(false)
        // Copying the current intent keeps all its extras, such as the topic and module ids, for
        // GameScoreScreen. finish then removes this screen, so back from the score screen does not
        // return here.
        intent = Intent(intent).setClass(this, GameScoreScreen::class.java)
        startActivity(intent)
        finish()
    }

    /*************************** Methods for Tracking Analytics ************************************/
    private fun trackVideoPlay(order: Int?) {
        val analyticsTracker = GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER)
        if (analyticsTracker != null) {
            // Module Id and Order are left out of the event when null rather than sent as null
            // values.
            val params = HashMap<String, Any?>()
            params["Tag"] = "gift_video"
            if (moduleId != null) {
                params["Module Id"] = moduleId
            }
            if (order != null) {
                params["Order"] = order
            }
            params["From"] = "Reward Screen"
            analyticsTracker.recordEventWithParams(AnalyticsEvent.INFLUENCER_VIDEO_PLAY_BUTTON_PRESS, params)
        }
    }
}
