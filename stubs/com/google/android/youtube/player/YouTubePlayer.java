// Stand-in for the YouTube Android Player API's YouTubePlayer interface and its nested listener types.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    /**
     * Only DEFAULT is defined in this stub; the YouTube Player API's PlayerStyle also has MINIMAL
     * and CHROMELESS.
     */
    enum PlayerStyle {
        DEFAULT
    }

    void release();

    void loadVideo(String videoId);

    void cueVideo(String videoId);

    void cueVideo(String videoId, int timeMillis);

    void pause();

    boolean isPlaying();

    int getCurrentTimeMillis();

    void setPlayerStyle(PlayerStyle style);

    void setPlaybackEventListener(PlaybackEventListener listener);
}
