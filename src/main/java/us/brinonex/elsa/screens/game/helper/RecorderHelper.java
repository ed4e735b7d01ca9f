package us.brinonex.elsa.screens.game.helper;

import java.io.File;

import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.sound.SoundRecorder;
import us.brinonex.elsa.utils.FileUtils;

// Used to capture actions between the game-UI and the sound-recorder.
public class RecorderHelper {

    // Recorder states.
    private enum RecorderState {
        /**
         * Disabled and Checking can be set from any state. Ready is reachable only from Disabled
         * or Checking, and Recording only from Ready.
         */
        Disabled,
        Ready,
        Recording,
        Checking,
    }

    // Recorder impl.
    private final SoundRecorder soundRecorder;

    // Used to keep track of the recorder state.
    private RecorderState recorderState;

    // Time when we started the recorder.
    private long recordingStartTime = -1;

    public RecorderHelper() {
        this(false);
    }

    // Create an instance with given 'recordingEnabled' state.
    public RecorderHelper(boolean recordingEnabled) {
        soundRecorder = new SoundRecorder(recordingEnabled);
        // Every instance begins Disabled whatever recordingEnabled is. setRecorderReady must run
        // before setRecorderStarted has any effect.
        recorderState = RecorderState.Disabled;
    }

    // Getter for 'recorderState'.
    public RecorderState getRecorderState() {
        return recorderState;
    }

    // Getter for 'soundRecorder'.
    public SoundRecorder getSoundRecorder() {
        return soundRecorder;
    }

    // Are we checking out the device?
    public boolean isRecorderChecking() {
        return recorderState == RecorderState.Checking;
    }

    // Is the recorder disabled?
    public boolean isRecorderDisabled() {
        return recorderState == RecorderState.Disabled;
    }

    // Is the recorder ready to start recording?
    public boolean isRecorderReady() {
        return recorderState == RecorderState.Ready;
    }

    // Are we recording anything?
    public boolean isRecording() {
        return recorderState == RecorderState.Recording;
    }

    // Was recording just started?
    public boolean isRecordingJustStarted() {
        // recordingStartTime is -1 before the first start and after every stop, so this is false
        // then. Otherwise it is true for the first 1000 ms after startRecording.
        return ((recordingStartTime != -1) && ((System.currentTimeMillis() - recordingStartTime) <= 1000));
    }

    // Save user's voice in current practice.
    public void saveUserPracticeVoice(SpeechRecorderResult speechRecorderResult) {
        // Merges wave files from the speech directory into practice.wav in the practice recorder
        // directory.
        soundRecorder.mergeWaveFiles(new File(AppDirectoryPath.APP_SPEECH_DIRECTORY),
                FileUtils.getPracticeRecorderDirectory().getAbsolutePath() + "/practice.wav", speechRecorderResult);
    }

    // Sets the recorder state to 'checking-audio'.
    public void setRecorderChecking() {
        if (recorderState != RecorderState.Checking) {
            recorderState = RecorderState.Checking;
        }
    }

    // Sets the recorder state to 'disabled'.
    public void setRecorderDisabled() {
        if (recorderState != RecorderState.Disabled) {
            recorderState = RecorderState.Disabled;
        }
    }

    // Set a listener for sound-recorder events.
    public void setRecorderListener(SoundRecorder.EventListener eventListener) {
        soundRecorder.setListener(eventListener);
    }

    // Marks the recorder as ready if it was disabled or checking.
    public void setRecorderReady() {
        if ((recorderState == RecorderState.Disabled) ||
                (recorderState == RecorderState.Checking)) {
            recorderState = RecorderState.Ready;
        }
    }

    // Sets the recorder state to 'recording-started'.
    public void setRecorderStarted() {
        if (recorderState == RecorderState.Ready) {
            recorderState = RecorderState.Recording;
        }
    }

    // Start the recorder.
    public void startRecording(final String filePrefix, int duration, GameScreenHelper gameScreenHelper) {
        // Starting and stopping leave recorderState unchanged; callers move it with
        // setRecorderStarted and the other setters.
        soundRecorder.startRecording(FileUtils.getSpeechRecorderDirectory().getAbsolutePath(),
                filePrefix, duration, gameScreenHelper);

        // Save recording start time.
        recordingStartTime = System.currentTimeMillis();
    }

    // Stop the recorder.
    public void stopRecording(boolean cancelled) {

        // Reset recording start time.
        recordingStartTime = -1;

        // Stop recording.
        soundRecorder.stopRecording(cancelled);
    }
}
