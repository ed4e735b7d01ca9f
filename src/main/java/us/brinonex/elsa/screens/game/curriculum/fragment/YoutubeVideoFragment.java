/*
 * Plays one video whose path is kept in the arguments. initPlayer sets playRequested and starts at
 * once if the view exists; otherwise onViewCreated starts it, so adapters can call initPlayer from
 * getItem. startPlayer picks the player from the path: an http or https address, or an existing
 * file, goes to ExoPlayer in playerView, and anything else goes as a video id to a child YouTube
 * player fragment. releasePlayer, which also runs from onDestroyView, frees both players. The
 * first real playback is reported once to a GameBaseActivity host.
 */
package us.brinonex.elsa.screens.game.curriculum.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragmentX;

import java.io.File;

import us.brinonex.elsa.BuildConfig;
import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.game.base.GameBaseActivity;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Plays a lesson's tutorial video. A YouTube id plays in the YouTube player; a web address or a
 * downloaded file plays in ExoPlayer. The player is created only when the page is shown
 * (initPlayer), and a standalone video page has a close button.
 */
public class YoutubeVideoFragment extends Fragment {

    /**
     * Told when the user closes the video page.
     */
    public interface CallBackListener {
        void onVideoClosed();
    }

    private static final String ARG_VIDEO_PATH = "video.path";
    private static final String ARG_SHOW_CLOSE = "video.show.close";

    private FrameLayout youtubeContainer;
    private PlayerView playerView;
    private YouTubePlayerSupportFragmentX youTubeFragment;
    private YouTubePlayer youTubePlayer;
    private SimpleExoPlayer exoPlayer;
    /**
     * Set by initPlayer and cleared by releasePlayer. Because onDestroyView releases, a recreated
     * view does not restart until initPlayer is called again.
     */
    private boolean playRequested = false;
    /**
     * Never reset, so each fragment instance reports at most once, even if its player is rebuilt.
     */
    private boolean playReported = false;

    public static YoutubeVideoFragment newInstance(String videoPath, boolean showCloseButton) {
        YoutubeVideoFragment fragment = new YoutubeVideoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_PATH, videoPath);
        args.putBoolean(ARG_SHOW_CLOSE, showCloseButton);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_youtube_video, container, false);
        youtubeContainer = view.findViewById(R.id.youtube_container);
        playerView = view.findViewById(R.id.player_view);

        ImageView closeButton = view.findViewById(R.id.close_button);
        // Missing arguments hide the close button.
        closeButton.setVisibility(getArguments() != null && getArguments().getBoolean(ARG_SHOW_CLOSE)
                ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(v -> {
            // The pause comes first, so the video stops even when the host is not a
            // CallBackListener.
            pauseVideo();
            if (getActivity() instanceof CallBackListener) {
                ((CallBackListener) getActivity()).onVideoClosed();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Honours an initPlayer call that came before the view existed.
        if (playRequested) {
            startPlayer();
        }
    }

    public String getVideoPath() {
        // Gives "" when there are no arguments or no path, and startPlayer then returns without a
        // player.
        return getArguments() != null ? getArguments().getString(ARG_VIDEO_PATH, "") : "";
    }

    /**
     * Creates the player for this page, or only remembers the request until the view exists.
     */
    public void initPlayer() {
        playRequested = true;
        // While either player exists, a repeated call creates nothing new. It also does not resume
        // a paused video.
        if (getView() != null && youTubePlayer == null && exoPlayer == null) {
            startPlayer();
        }
    }

    public void pauseVideo() {
        // The YouTube player is paused only while it is playing. ExoPlayer just gets playWhenReady
        // set to false, which also holds it if it is still preparing.
        if (youTubePlayer != null && youTubePlayer.isPlaying()) {
            youTubePlayer.pause();
        }
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    public void releasePlayer() {
        // Clearing the request stops onViewCreated from rebuilding the player after a release.
        playRequested = false;
        if (youTubePlayer != null) {
            youTubePlayer.release();
            youTubePlayer = null;
        }
        if (exoPlayer != null) {
            exoPlayer.release();
            // Both players are nulled so a later initPlayer can build fresh ones.
            exoPlayer = null;
        }
        if (playerView != null) {
            playerView.setPlayer(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseVideo();
    }

    @Override
    public void onDestroyView() {
        // Releasing here ties each player's life to this view.
        releasePlayer();
        super.onDestroyView();
    }

    private void startPlayer() {
        String path = getVideoPath();
        if (StringUtils.isNullOrEmpty(path)) {
            return;
        }

        if (path.startsWith("http://") || path.startsWith("https://")) {
            startExoPlayer(Uri.parse(path));
        } else if (new File(path).exists()) {
            startExoPlayer(Uri.fromFile(new File(path)));
        } else {
            startYouTubePlayer(path);
        }
    }

    private void startExoPlayer(Uri uri) {
        Context context = requireContext();
        // Only one player surface is visible at a time.
        youtubeContainer.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
        exoPlayer = new SimpleExoPlayer.Builder(context).build();
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    reportVideoPlayed();
                }
            }
        });
        playerView.setPlayer(exoPlayer);
        exoPlayer.setMediaItem(MediaItem.fromUri(uri));
        // prepare loads the media, but playWhenReady keeps ExoPlayer's default of false, so
        // playback starts when the user presses play.
        exoPlayer.prepare();
    }

    private void startYouTubePlayer(String videoId) {
        playerView.setVisibility(View.GONE);
        youtubeContainer.setVisibility(View.VISIBLE);
        youTubeFragment = new YouTubePlayerSupportFragmentX();
        getChildFragmentManager().beginTransaction().replace(R.id.youtube_container, youTubeFragment).commit();
        // Initialization is asynchronous, and youTubePlayer stays null until it succeeds.
        youTubeFragment.initialize(BuildConfig.YOUTUBE_PLAYER_API_KEY, new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
                                                boolean wasRestored) {
                // If the page was removed during initialization, the new player is released at
                // once rather than kept.
                if (!isAdded()) {
                    player.release();
                    return;
                }

                youTubePlayer = player;
                player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
                    @Override
                    public void onPlaying() {
                        reportVideoPlayed();
                    }

                    @Override
                    public void onPaused() {
                        // Nothing to report; a paused video keeps its position.
                    }

                    @Override
                    public void onStopped() {
                        // Nothing to report; the user can play it again.
                    }

                    @Override
                    public void onBuffering(boolean isBuffering) {
                        // Buffering is shown by the player itself.
                    }

                    @Override
                    public void onSeekTo(int newPositionMillis) {
                        // Seeking needs no handling here.
                    }
                });
                if (!wasRestored) {
                    // cueVideo loads the video without playing it. A restored player skips this
                    // step and keeps its own state.
                    player.cueVideo(videoId);
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                // On failure the page is left without a visible video, and the null player makes
                // pauseVideo and releasePlayer skip it.
                youTubePlayer = null;
                youtubeContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The game's summary counts each page's first play.
     */
    private void reportVideoPlayed() {
        // Only a GameBaseActivity host hears of the play; under any other host nothing is reported
        // and playReported stays false.
        if (!playReported && getActivity() instanceof GameBaseActivity) {
            playReported = true;
            ((GameBaseActivity) getActivity()).onVideoPlayed();
        }
    }
}
