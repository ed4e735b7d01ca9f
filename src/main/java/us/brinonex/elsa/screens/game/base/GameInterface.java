/*
 * Declares how recording and scoring code reads a game screen's state and reports back to it.
 * Reads cover the activity, game, exercise index and id, transcript, reference audio, and default
 * phonemes and stress markers. Reports cover finished or failed streams, time-outs, button and
 * progress updates, and resuming, quitting or restarting the level.
 */
package us.brinonex.elsa.screens.game.base;

import android.app.Activity;

import java.util.List;

import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.game.Game;

/**
 * What the recording and scoring helpers need from a game screen.
 */
public interface GameInterface {

    Activity getActivity();

    Game currentGame();

    int currentExerciseIndex();

    int getExerciseId();

    List<TranscriptArpabet> currentTranscript();

    String getRefAudioUrl();

    List<Phoneme> getDefaultPhonemes();

    /**
     * KaraokeGameInterface overrides this with a default that returns a new empty list.
     */
    List<WordStressMarker> getDefaultStressMarkers();

    boolean isScreenStopped();

    void onStreamFinished(SpeechRecorderResult result);

    void onStreamFailed(boolean isSocketConnectionError);

    boolean onTimeOut(boolean showFakeResponse);

    void updateButtonVisibility();

    void onStartShowingDotProgress();

    void resumeLevel();

    void quitLevel();

    void restartLevel();
}
