/*
 * Plays short audio for a screen: bundled raw resources, local recordings (whole, at a chosen
 * speed, or as a millisecond segment) and remote URLs. Most of these go through a fresh ExoPlayer
 * built for each request. Before starting a sound, each path calls onStop, which cancels a pending
 * segment stop, releases whichever ExoPlayer or MediaPlayer is live and clears the playing flag,
 * so one instance plays one sound at a time. Recordings under certain practice paths go to
 * MediaPlayer instead when the device SDK level appears in a remote-config list. Callbacks report
 * start, optional 100 ms progress ticks and finish, with errors also reported as a finish.
 */
package us.brinonex.elsa.sound;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

import us.brinonex.elsa.R;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.settings.VolumeType;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.StringUtils;

public class SoundPlayer {
    private final Activity activity;
    /**
     * After a play call at most one of these is non-null. Before the first play, only the
     * constructor's ExoPlayer exists.
     */
    private MediaPlayer mediaPlayer;
    private SimpleExoPlayer exoPlayer;
    /**
     * Set true when a play path starts and cleared only by onStop through resetPlayingState.
     * isPlaying and the progress loop read this flag rather than asking the players.
     */
    private boolean playing = false;
    private final Preference prefs;
    private final Handler handler;
    /**
     * The current progress loop. startProgressUpdates cancels and replaces it on each call.
     */
    private Runnable progressUpdater;
    /**
     * Read once at construction, so a later remote-config change does not affect this instance.
     */
    private final boolean buzzySoundAffected;
    private static final String pairSpeechPath = AppDirectoryPath.SPEECH_CONVERSATION_DIRECTORY + "/pair";
    /**
     * Posted with a delay equal to the segment length to end segment playback. onStop removes any
     * pending post first, so an old timer cannot cut off a later sound.
     */
    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            onStop();
        }
    };

    /************************************** METHODS **************************************/
    public SoundPlayer(Activity activity) {
        // The Handler is bound to the constructing thread's looper, so the player must be built on
        // a thread that has one.
        this.activity = activity;
        this.prefs = GlobalContext.get(GlobalContext.PREFS);
        this.handler = new Handler();
        // This player is released by the first play call's onStop and then replaced.
        this.exoPlayer = createExoPlayer();
        this.buzzySoundAffected = isBuzzySoundAffectedOs();
    }

    public enum SoundType {
        ELSA_SOUND,
        SYSTEM_SOUND
    }

    /**
     * onStart can fire more than once per play on ExoPlayer paths. onUpdate comes only from paths
     * that start the progress loop: file, MediaPlayer and URL playback, but not raw resources or
     * segments.
     */
    public interface SoundPlayerCallback {
        void onStart();

        void onFinished();

        void onUpdate();
    }

    //==============================================================================================
    // PRIVATE METHODS
    //==============================================================================================
    private SimpleExoPlayer createExoPlayer() {
        // Each call builds a new player from default track selection, load control and renderers.
        // Callers assign it only after onStop has released the previous instance.
        TrackSelector trackSelector = new DefaultTrackSelector();
        DefaultLoadControl loadControl = new DefaultLoadControl();
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(activity);
        return ExoPlayerFactory.newSimpleInstance(activity, renderersFactory, trackSelector, loadControl);
    }

    /**
     * MediaPlayer fallback for segments, with start and end in milliseconds. Playback begins only
     * once the seek completes, and stopRunnable is scheduled for end - start; for example, 1500 to
     * 4000 plays for 2500 ms.
     */
    private void playFileSegment(final int start, final int end, File file) {
        onStop();
        playing = true;

        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mediaPlayer = MediaPlayer.create(activity, Uri.fromFile(file));

        if (mediaPlayer != null) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    mp.start();
                    handler.postDelayed(stopRunnable, end - start);
                }
            });

            mediaPlayer.seekTo(start);
        }
    }

    /**
     * A missing file ends at once through notifyFinished. Matching recordings on listed SDK levels
     * go to MediaPlayer, which ignores playbackSpeed. Everything else gets a fresh ExoPlayer
     * reading the file directly.
     */
    private void playFileWithSpeed(boolean raiseVolume, File file, PlaybackSpeed playbackSpeed, final SoundPlayerCallback callback) {
        if (!file.exists()) {
            this.notifyFinished(callback);
            return;
        }

        // Plain substring test on the absolute path. A match and a listed SDK level are both
        // needed to take the MediaPlayer route.
        if ((file.getAbsolutePath().contains(AppDirectoryPath.USER_PRACTICE_SPEECH_PATH) ||
                file.getAbsolutePath().contains(pairSpeechPath) ||
                file.getAbsolutePath().contains(AppDirectoryPath.USER_PRACTICE_ORIGINAL_SPEECH_PATH) ||
                file.getAbsolutePath().contains("recordings/exercise")) &&
                buzzySoundAffected) {
            playFileWithMediaPlayer(raiseVolume, file, callback);
            return;
        }

        this.onStop();
        playing = true;
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // raiseVolume sets the device music stream to its maximum. This is a system-wide change
        // and nothing here restores it.
        if (raiseVolume && audioManager != null) {
            int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }

        // The previous player was released by onStop above, so a new one is required before
        // preparing.
        exoPlayer = createExoPlayer();
        DataSource.Factory dataSourceFactory = new FileDataSourceFactory();
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(file));
        // NORMAL keeps the default parameters; any other speed sets the rate from
        // playbackSpeed.getValue().
        if (playbackSpeed != PlaybackSpeed.NORMAL) {
            exoPlayer.setPlaybackParameters(new PlaybackParameters(playbackSpeed.getValue()));
        }

        exoPlayer.prepare(mediaSource);

        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // READY can be reported more than once, for example after buffering, and each
                // report calls onStart and restarts the progress loop.
                if (playbackState == ExoPlayer.STATE_READY) {
                    if (callback != null) {
                        callback.onStart();
                        startProgressUpdates(callback);
                    }
                } else if (playbackState == ExoPlayer.STATE_ENDED) {
                    notifyFinished(callback);
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Errors end the play the same way as a normal end, so the callback sees
                // onFinished either way.
                notifyFinished(callback);
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });

        // Playback begins once the source is buffered. The listener above then drives onStart,
        // progress and onFinished.
        exoPlayer.setPlayWhenReady(true);
    }

    /**
     * MediaPlayer.create prepares the file before returning. onStart therefore fires right after
     * start rather than on a ready event, and both completion and a failed create end through
     * notifyFinished.
     */
    private void playFileWithMediaPlayer(boolean raiseVolume, File file, final SoundPlayerCallback callback) {
        this.onStop();
        playing = true;
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (raiseVolume) {
            int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }

        mediaPlayer = MediaPlayer.create(activity, Uri.fromFile(file));

        if (mediaPlayer != null) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.start();
            if (callback != null) {
                callback.onStart();
                startProgressUpdates(callback);
            }

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    notifyFinished(callback, mp);
                }
            });
        } else {
            // create returned null, so the play ends immediately; onStop inside notifyFinished
            // clears playing again.
            notifyFinished(callback, mediaPlayer);
        }
    }

    /**
     * Releases the players and clears playing before calling onFinished. A callback that starts
     * another sound is therefore not undone by a stop that runs afterwards.
     */
    private void notifyFinished(final SoundPlayerCallback callback) {
        this.onStop();
        if (callback != null) {
            callback.onFinished();
        }
    }

    private void notifyFinished(final SoundPlayerCallback callback,
                                final MediaPlayer mediaPlayer) {
        this.onStop();
        if (callback != null) {
            callback.onFinished();
        }
    }

    /**
     * Cancels any earlier loop, then posts a runnable that calls onUpdate and reposts itself every
     * 100 ms while playing is true. Once onStop clears the flag or releases both players, the next
     * tick posts nothing and the loop ends.
     */
    private void startProgressUpdates(final SoundPlayerCallback callback) {
        if (progressUpdater != null) {
            handler.removeCallbacks(progressUpdater);
        }
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (callback == null || (exoPlayer == null && mediaPlayer == null)) {
                    return;
                }

                if (isPlaying()) {
                    callback.onUpdate();
                    handler.postDelayed(progressUpdater, 100);
                }
            }
        };

        // A delay of 0 queues the first tick on the handler instead of running it inline inside
        // the caller.
        handler.postDelayed(progressUpdater, 0);
    }

    /**
     * Reads a JSON array of SDK level strings from remote config, for example ["22","23"]. The
     * result is true only when the array parses and contains the current SDK_INT as text. An
     * absent config or empty value uses the built-in list, and malformed JSON gives false.
     */
    private boolean isBuzzySoundAffectedOs() {
        FirebaseRemoteConfig firebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        String affectedOsListJson = firebaseRemoteConfig != null ? firebaseRemoteConfig.getString("android_buzzy_sound_affected_os") : "";
        // With no usable config value, a device on SDK 22 is treated as affected and all others
        // are not.
        affectedOsListJson = StringUtils.isNullOrEmpty(affectedOsListJson) ? "[\"22\"]" : affectedOsListJson;

        if (StringUtils.isNullOrEmpty(affectedOsListJson)) {
            return false;
        }

        int currentAndroidSDK = Build.VERSION.SDK_INT;
        Type listType = new TypeToken<List<String>>() {
        }.getType();
        try {
            List<String> affectedOsList = (List<String>) GsonFactory.fromJson(affectedOsListJson, listType);
            return !ListUtils.isNullOrEmpty(affectedOsList) &&
                    affectedOsList.contains(String.valueOf(currentAndroidSDK));
        } catch (JsonSyntaxException e) {
            return false;
        }
    }

    private void resetPlayingState() {
        this.playing = false;
    }

    //==============================================================================================
    // PUBLIC METHODS
    //==============================================================================================
    public int getCurrentDuration() {
        if (this.exoPlayer != null) {
            return (int) this.exoPlayer.getCurrentPosition();
        } else if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /**
     * Length in milliseconds from whichever player is live, or 0 when onStop has released both.
     */
    public int getTotalDuration() {
        if (this.exoPlayer != null) {
            return (int) this.exoPlayer.getDuration();
        } else if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        } else {
            return 0;
        }
    }

    /**
     * Returns the flag, not the player's own state. It is true from the start of a play call until
     * onStop, including while buffering.
     */
    public boolean isPlaying() {
        return playing;
    }

    public void onStop() {
        // Runs first so that a pending segment timer cannot fire against the next sound.
        // removeCallbacks clears every queued instance of the runnable.
        handler.removeCallbacks(stopRunnable);
        // Each branch checks for null, so repeated calls only clear the flag again. The progress
        // loop is not removed here; it ends on its next tick.
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        this.resetPlayingState();
    }

    /**
     * Starts in REPEAT_MODE_ALL. The listener turns repeat off at the first automatic loop back,
     * so the sound plays twice and then reaches ENDED.
     */
    public void playRepeatingSound(int resId, final SoundType soundType, final SoundPlayerCallback callback) {
        playSound(resId, soundType, true, callback);
    }

    public void playSound(final int start, final int end, File file) {
        // Same path test as playFileWithSpeed. On listed SDK levels the segment is played by
        // MediaPlayer instead.
        if ((file.getAbsolutePath().contains(AppDirectoryPath.USER_PRACTICE_ORIGINAL_SPEECH_PATH) ||
                file.getAbsolutePath().contains(AppDirectoryPath.USER_PRACTICE_SPEECH_PATH) ||
                file.getAbsolutePath().contains(pairSpeechPath) ||
                file.getAbsolutePath().contains("recordings/exercise")) &&
                buzzySoundAffected) {
            playFileSegment(start, end, file);
            return;
        }

        onStop();
        playing = true;

        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        exoPlayer = createExoPlayer();

        DataSource.Factory dataSourceFactory = new FileDataSourceFactory();
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(file));

        exoPlayer.prepare(mediaSource);

        // The seek is queued before playback begins, so the segment starts at start and not at
        // zero.
        exoPlayer.seekTo(start);
        exoPlayer.setPlayWhenReady(true);

        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == ExoPlayer.STATE_READY) {
                    // READY can recur after buffering or a seek, and each time another stop timer
                    // is posted from that moment. onStop removes all of them when the first one
                    // fires.
                    handler.postDelayed(stopRunnable, end - start);
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // This path has no callback, so an error only stops and releases the player.
                onStop();
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            @Override
            public void onSeekProcessed() {
            }
        });
    }

    public void playSound(int resId, SoundType soundType) {
        playSound(resId, soundType, false, null);
    }

    public void playSound(int resId, final SoundType soundType, final SoundPlayerCallback callback) {
        playSound(resId, soundType, false, callback);
    }

    /**
     * onStop runs before the mute and missing-id checks, so even a skipped sound ends whatever was
     * playing.
     */
    public void playSound(int resId, final SoundType soundType, final boolean repeat, final SoundPlayerCallback callback) {
        this.onStop();

        // MUTE => IGNORE
        if (soundType == SoundType.SYSTEM_SOUND && prefs.getPhoneDefinedVolumeType().equals(VolumeType.MUTE_VOLUME_TYPE)) {
            if (callback != null) {
                callback.onFinished();
            }
            return;
        }

        playing = true;
        // playing is set before the id check; the notifyFinished call below clears it again
        // through onStop.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (resId == -1) {
            // MISSING FILE => SKIP
            this.notifyFinished(callback);
            return;
        }

        exoPlayer = createExoPlayer();

        // ELSA_SOUND keeps the player's full volume. Only system sounds are scaled by the user's
        // volume preference.
        if (soundType == SoundType.SYSTEM_SOUND) {
            float volume = prefs.getPhoneDefinedVolumeType().getPercentage();
            exoPlayer.setVolume(volume);
        }

        // The resource is opened only to check the id and get its resolved URI. A bad id throws,
        // and the play ends with onFinished.
        RawResourceDataSource rawResourceDataSource = new RawResourceDataSource(activity);
        try {
            DataSpec dataSpec = new DataSpec(RawResourceDataSource.buildRawResourceUri(resId));
            rawResourceDataSource.open(dataSpec);
        } catch (Exception e) {
            this.notifyFinished(callback);
            return;
        }

        // The URI is read while the source is still open, and that source is closed right after.
        // Playback goes through the separate factory below.
        Uri rawUri = rawResourceDataSource.getUri();
        try {
            rawResourceDataSource.close();
        } catch (Exception e) {
            // Closing only releases the descriptor opened above; playback uses its own source.
        }

        // DefaultDataSourceFactory also handles the raw-resource URI scheme, so the same kind of
        // factory serves bundled files and URLs.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(activity, Util.getUserAgent(activity, activity.getString(R.string.app_name)));
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(rawUri);

        exoPlayer.prepare(mediaSource);

        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // No progress loop starts on this path, so onUpdate never fires for raw resources.
                if (playbackState == ExoPlayer.STATE_READY) {
                    if (callback != null) {
                        callback.onStart();
                    }
                } else if (playbackState == ExoPlayer.STATE_ENDED) {
                    if (repeat) {
                        exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
                    }
                    notifyFinished(callback);
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                notifyFinished(callback);
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                // An automatic transition with repeat on means the first pass finished and looped.
                // Switching repeat off makes the second pass the last.
                if (reason == ExoPlayer.DISCONTINUITY_REASON_AUTO_TRANSITION && repeat) {
                    exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
                }
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });

        // Repeat is enabled after the listener is attached, so the first loop back reaches
        // onPositionDiscontinuity.
        if (repeat) {
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
        }

        exoPlayer.setPlayWhenReady(true);
    }

    public void playSound(File file, PlaybackSpeed playbackSpeed, final SoundPlayerCallback callback) {
        // raiseVolume is always false from this overload, so the device volume is left as it is.
        playFileWithSpeed(false, file, playbackSpeed, callback);
    }

    /**
     * Same as the speed overload at normal speed.
     */
    public void playSound(File file, final SoundPlayerCallback callback) {
        playFileWithSpeed(false, file, PlaybackSpeed.NORMAL, callback);
    }

    public void playSound(String url, final boolean showLoader, final SoundPlayerCallback callback) {
        // The dialog is built before the empty-URL check. An empty URL therefore returns without
        // showing it, without stopping the current sound and without any callback.
        final CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(activity, activity.getString(R.string.pleaseWait));
        // Not cancelable, so the listener below must dismiss it on the first state change or on an
        // error.
        progressDialog.setCancelable(false);

        if (StringUtils.isNullOrEmpty(url)) {
            return;
        }

        this.onStop();

        if (showLoader) {
            progressDialog.show();
        }

        playing = true;
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        exoPlayer = createExoPlayer();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(activity, Util.getUserAgent(activity, activity.getString(R.string.app_name)));
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));

        // Network loading starts here; the listener attached next handles the buffering delay.
        exoPlayer.prepare(mediaSource);

        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Whatever state is reported first dismisses the loader, so it covers only the
                // initial load.
                if (showLoader) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                }

                if (playbackState == ExoPlayer.STATE_READY) {
                    if (callback != null) {
                        callback.onStart();
                        // Progress ticks run only for the URL path and the local-file paths,
                        // driven by the shared playing flag.
                        startProgressUpdates(callback);
                    }
                } else if (playbackState == ExoPlayer.STATE_ENDED) {
                    notifyFinished(callback);
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // The dialog is also dismissed on error; otherwise a non-cancelable dialog would
                // stay over the screen.
                if (showLoader) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                }
                notifyFinished(callback);
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });

        // The request to play is set last, after the listener is in place, so the READY and ENDED
        // events reach it.
        exoPlayer.setPlayWhenReady(true);
    }
}
