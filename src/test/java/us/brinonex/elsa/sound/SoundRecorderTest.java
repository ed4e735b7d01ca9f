package us.brinonex.elsa.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static us.brinonex.elsa.screens.game.curriculum.GameTestSupport.feedTone;
import static us.brinonex.elsa.screens.game.curriculum.GameTestSupport.pass;
import static us.brinonex.elsa.screens.game.curriculum.GameTestSupport.waitFor;

import android.media.AudioRecord;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import us.brinonex.elsa.screens.game.helper.GameScreenHelper;
import us.brinonex.elsa.sound.flac.encoder.FLAC_FileEncoder;

@RunWith(RobolectricTestRunner.class)
public class SoundRecorderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<File> packets = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    private boolean offMainThread;

    private SoundRecorder recorder() {
        SoundRecorder recorder = new SoundRecorder(false);
        recorder.setListener(new SoundRecorder.EventListener() {
            @Override
            public void onRecorderError(int errorCode) {
                errors.add(errorCode);
            }

            @Override
            public void onSoundRecordingSampleAvailable(double amplitude) {
            }

            @Override
            public void onWavPacketAvailable(int packetIndex, String fileName, int exerciseIndex) {
                offMainThread |= Looper.myLooper() != Looper.getMainLooper();
                assertEquals(packets.size(), packetIndex);
                packets.add(new File(fileName));
            }
        });
        return recorder;
    }

    private static long dataBytes(File wav) {
        return wav.length() - 44;
    }

    @Test
    public void halfSecondPacketsAndStopSendsTheRest() throws Exception {
        feedTone();
        SoundRecorder recorder = recorder();
        recorder.startRecording(folder.getRoot().getPath(), "think it", 0, null);
        pass(1300);
        recorder.stopRecording(false);
        waitFor(() -> packets.size() >= 3);
        pass(200);

        assertTrue(errors.isEmpty());
        assertTrue("packets are handed over on the main thread", !offMainThread);
        assertEquals("think_it_0.wav", packets.get(0).getName());
        assertEquals(16000, dataBytes(packets.get(0)));
        File last = packets.get(packets.size() - 1);
        assertTrue("the rest goes out shorter", dataBytes(last) > 0 && dataBytes(last) < 16000);
    }

    @Test
    public void cancelDropsTheRest() {
        feedTone();
        SoundRecorder recorder = recorder();
        recorder.startRecording(folder.getRoot().getPath(), "x", 0, null);
        pass(1300);
        recorder.stopRecording(true);
        pass(400);
        assertTrue(packets.size() >= 1);
        for (File packet : packets) {
            assertEquals(16000, dataBytes(packet));
        }
    }

    @Test
    public void aFailingMicrophoneIsReported() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        recorder().startRecording(folder.getRoot().getPath(), "x", 0, null);
        waitFor(() -> !errors.isEmpty());
        assertEquals(GameScreenHelper.MICROPHONE_ERROR, (int) errors.get(0));
        assertTrue(packets.isEmpty());
    }

    @Test
    public void aPacketEncodesToFlacOfTheSameLength() throws Exception {
        feedTone();
        SoundRecorder recorder = recorder();
        recorder.startRecording(folder.getRoot().getPath(), "x", 0, null);
        waitFor(() -> packets.size() >= 1);
        recorder.stopRecording(true);

        File flac = new File(folder.getRoot(), "0.flac");
        assertEquals(FLAC_FileEncoder.Status.FULL_ENCODE, new FLAC_FileEncoder().encode(packets.get(0), flac));
        byte[] head = new byte[42];
        try (RandomAccessFile in = new RandomAccessFile(flac, "r")) {
            in.readFully(head);
        }
        assertEquals("fLaC", new String(head, 0, 4, "US-ASCII"));
        // STREAMINFO: 20 bits sample rate at byte 18, then channels, bits per sample, 36 bits of samples.
        int sampleRate = ((head[18] & 0xff) << 12) | ((head[19] & 0xff) << 4) | ((head[20] & 0xff) >> 4);
        long samples = ((long) (head[21] & 0x0f) << 32) | ((head[22] & 0xffL) << 24) | ((head[23] & 0xff) << 16)
                | ((head[24] & 0xff) << 8) | (head[25] & 0xff);
        assertEquals(16000, sampleRate);
        assertEquals(8000, samples);
        assertTrue("compressed", flac.length() < packets.get(0).length());
    }
}
