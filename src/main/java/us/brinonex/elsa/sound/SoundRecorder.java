/*
 * startRecording runs a new Session on its own thread. The session reads the microphone in 100 ms
 * blocks and turns the samples into little-endian bytes. It collects them into a packet buffer and
 * writes each full packet with writeWav before posting it to the listener. stopRecording and a new
 * startRecording only set the session's volatile flags, which the read loop checks once per block,
 * so the thread ends on its own shortly after. mergeWaveFiles works apart from any session: it
 * reads packet files back by walking their RIFF chunks, joins their sample data and writes one WAV
 * with the same header layout.
 */
package us.brinonex.elsa.sound;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.screens.game.helper.GameScreenHelper;
import us.brinonex.elsa.utils.FileUtils;

/**
 * Records the microphone at 16 kHz, mono, 16 bit and cuts the sound into WAV packets of half a
 * second, named "<prefix>_<index>.wav" in the given folder. Each packet is reported to the
 * listener (on the main thread) as soon as it is written. Once the game screen helper reports that the user stopped
 * this exercise, the samples read so far go out as one last, shorter packet and recording ends.
 * Errors and levels are reported from the recording thread.
 */
public class SoundRecorder {

    /**
     * onRecorderError and onSoundRecordingSampleAvailable arrive on the recording thread;
     * onWavPacketAvailable arrives on the main thread.
     */
    public interface EventListener {
        void onRecorderError(int errorCode);

        void onSoundRecordingSampleAvailable(double amplitude);

        void onWavPacketAvailable(int packetIndex, String fileName, int exerciseIndex);
    }

    private static final int SAMPLE_RATE = SamplingRateInHz.DEFAULT_SAMPLING_RATE_16KHZ;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Two bytes per sample, matching 16-bit PCM in mono.
     */
    private static final int BYTES_PER_SAMPLE = 2;
    // 100 ms per read, which is also how often the level is reported.
    private static final int READ_SAMPLES = SAMPLE_RATE / 10;
    // 500 ms per packet.
    private static final int PACKET_SAMPLES = SAMPLE_RATE / 2;
    /**
     * Size of the header wavHeader builds: the 12-byte RIFF part, a 24-byte fmt chunk and the
     * 8-byte data chunk header.
     */
    private static final int WAV_HEADER_SIZE = 44;
    /**
     * Group 2 is the index. The greedy first group lets a prefix that itself holds underscores and
     * digits still match the last "_N". The prefix is not compared, so mergeWaveFiles takes any
     * file of this form in the folder.
     */
    private static final Pattern PACKET_NAME = Pattern.compile("^(.+)_(\\d+)\\.wav$");

    private final boolean keepRawRecording;
    /**
     * Volatile because the recording thread reads it. Each use copies it to a local first, so a
     * listener set to null mid-call is not dereferenced.
     */
    private volatile EventListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The one live session; it is read and replaced only inside the synchronized start and stop
     * methods.
     */
    private Session session;

    /**
     * @param keepRawRecording also keep the whole recording as one WAV file in the raw recorder
     *                         folder.
     */
    public SoundRecorder(boolean keepRawRecording) {
        this.keepRawRecording = keepRawRecording;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Starts recording on a background thread. A recording still running is stopped first and
     * its samples are flushed as a final packet.
     */
    public synchronized void startRecording(String directory, String filePrefix, int exerciseIndex,
                                            GameScreenHelper gameScreenHelper) {
        if (session != null) {
            // The old thread is not joined. It keeps running until its loop next sees the flag,
            // and may write its last packet after the new session has started.
            session.stop(false);
        }
        session = new Session(directory, safeName(filePrefix), exerciseIndex, gameScreenHelper);
        Thread thread = new Thread(session, "SoundRecorder");
        thread.start();
    }

    /**
     * Ends the current recording. Unless cancelled, samples not yet sent go out as a last packet.
     */
    public synchronized void stopRecording(boolean cancelled) {
        if (session != null) {
            session.stop(cancelled);
            // Clearing the field makes a second stop call do nothing.
            session = null;
        }
    }

    /**
     * Joins the packets found in the folder, in index order, into one WAV file at outputPath and
     * keeps a copy as the original speech. When the result names the last packet the server
     * processed, later packets are left out.
     */
    public void mergeWaveFiles(File packetDirectory, String outputPath, SpeechRecorderResult result) {
        File[] files = packetDirectory.listFiles();
        if (files == null) {
            return;
        }
        // A result naming packet 3 keeps packets 0 to 3; no result, or an index of 0 or less,
        // keeps every packet.
        int lastIndex = (result != null && result.getLastPacketIndexProcessed() > 0) ?
                result.getLastPacketIndexProcessed() : Integer.MAX_VALUE;
        List<File> packets = new ArrayList<>();
        for (File file : files) {
            int index = packetIndex(file);
            if (index >= 0 && index <= lastIndex) {
                packets.add(file);
            }
        }
        if (packets.isEmpty()) {
            return;
        }
        // Sorted by number, so packet 10 follows packet 9, where a name sort would put "_10"
        // before "_2".
        Collections.sort(packets, new Comparator<File>() {
            @Override
            public int compare(File first, File second) {
                return Integer.compare(packetIndex(first), packetIndex(second));
            }
        });

        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int sampleRate = SAMPLE_RATE;
        try {
            for (int i = 0; i < packets.size(); i++) {
                int rate = readPcm(packets.get(i), pcm);
                // The merged header takes the first packet's rate and assumes later packets share
                // it. 16 kHz is used if the first packet has no fmt chunk.
                if (i == 0 && rate > 0) {
                    sampleRate = rate;
                }
            }
            byte[] data = pcm.toByteArray();
            writeWav(new File(outputPath), data, sampleRate);
            // Comparing absolute paths keeps the same file from being written twice when
            // outputPath already is the original-speech path.
            if (!new File(outputPath).getAbsolutePath().equals(
                    new File(AppDirectoryPath.USER_PRACTICE_ORIGINAL_SPEECH_PATH).getAbsolutePath())) {
                writeWav(new File(AppDirectoryPath.USER_PRACTICE_ORIGINAL_SPEECH_PATH), data, sampleRate);
            }
        } catch (IOException e) {
            // Only the output file is removed on failure; a copy already written to the
            // original-speech path stays.
            new File(outputPath).delete();
        }
    }

    private static int packetIndex(File file) {
        Matcher matcher = PACKET_NAME.matcher(file.getName());
        // Directories and other names give -1 and are left out of the merge.
        if (!file.isFile() || !matcher.matches()) {
            return -1;
        }
        try {
            return Integer.parseInt(matcher.group(2));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Appends the sample bytes of the file's "data" chunk and returns its sample rate.
     */
    private static int readPcm(File wavFile, ByteArrayOutputStream out) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(wavFile))) {
            byte[] riff = new byte[12];
            // Skips "RIFF", the size and "WAVE" without checking them.
            in.readFully(riff);
            int sampleRate = 0;
            byte[] chunkHeader = new byte[8];
            while (true) {
                try {
                    in.readFully(chunkHeader);
                } catch (IOException e) {
                    return sampleRate;
                }
                String id = new String(chunkHeader, 0, 4, "US-ASCII");
                int size = littleEndianInt(chunkHeader, 4);
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[size];
                    in.readFully(fmt);
                    // The rate sits 4 bytes into the fmt body, after the format tag and channel
                    // count.
                    sampleRate = littleEndianInt(fmt, 4);
                    // RIFF chunks are padded to an even length, so an odd size is followed by one
                    // pad byte.
                    if ((size & 1) == 1) {
                        in.skipBytes(1);
                    }
                } else if (id.equals("data")) {
                    // Copies at most size bytes and stops early if the file is shorter.
                    copy(in, out, size);
                    return sampleRate;
                } else {
                    in.skipBytes(size + (size & 1));
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out, int length) throws IOException {
        byte[] buffer = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            // Reads never go past the chunk, so trailing chunks are not copied.
            int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read == -1) {
                break;
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
    }

    private static int littleEndianInt(byte[] bytes, int offset) {
        // Masking with 0xff stops each byte from sign-extending, so bytes FF 00 00 00 give 255,
        // not -1.
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8)
                | ((bytes[offset + 2] & 0xff) << 16) | ((bytes[offset + 3] & 0xff) << 24);
    }

    static void writeWav(File file, byte[] pcm, int sampleRate) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wavHeader(pcm.length, sampleRate));
            out.write(pcm);
        }
    }

    private static byte[] wavHeader(int dataLength, int sampleRate) {
        // Mono 16-bit, so 16000 Hz gives 32000 bytes per second.
        int byteRate = sampleRate * BYTES_PER_SAMPLE;
        byte[] header = new byte[WAV_HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        // The RIFF size counts everything after its own 8 bytes: the remaining 36 header bytes
        // plus the data.
        putInt(header, 4, 36 + dataLength);
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        // These fields are the fmt chunk size 16, format 1 (PCM), one channel, block align 2 and
        // 16 bits per sample. The header always declares mono 16-bit, whatever the data holds.
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, 1);
        putInt(header, 24, sampleRate);
        putInt(header, 28, byteRate);
        putShort(header, 32, BYTES_PER_SAMPLE);
        putShort(header, 34, 16);
        putAscii(header, 36, "data");
        putInt(header, 40, dataLength);
        return header;
    }

    private static void putAscii(byte[] target, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            // Each char is cast straight to a byte, so only ASCII text comes out right.
            target[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
        target[offset + 2] = (byte) (value >> 16);
        target[offset + 3] = (byte) (value >> 24);
    }

    private static void putShort(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
    }

    /**
     * The prefix is the exercise's sentence, so anything but letters and digits becomes '_'.
     */
    private static String safeName(String prefix) {
        // For example, "Hello, world!" becomes "Hello__world_".
        String name = prefix == null ? "" : prefix.replaceAll("[^A-Za-z0-9]", "_");
        if (name.length() > 40) {
            name = name.substring(0, 40);
        }
        // A null or empty prefix becomes "speech", so packet names never start with "_".
        return name.isEmpty() ? "speech" : name;
    }

    private class Session implements Runnable {
        private final String directory;
        private final String prefix;
        private final int exerciseIndex;
        private final GameScreenHelper gameScreenHelper;
        /**
         * Set from the caller's thread in stop and read by the recording loop, hence volatile.
         */
        private volatile boolean stopped = false;
        private volatile boolean cancelled = false;

        Session(String directory, String prefix, int exerciseIndex, GameScreenHelper gameScreenHelper) {
            this.directory = directory;
            this.prefix = prefix;
            this.exerciseIndex = exerciseIndex;
            this.gameScreenHelper = gameScreenHelper;
        }

        void stop(boolean cancel) {
            // cancelled is written before the volatile stopped, so a loop that sees stopped also
            // sees the cancel value.
            cancelled = cancel;
            stopped = true;
        }

        @Override
        public void run() {
            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_ENCODING);
            // An unsupported format is reported as a sampling error before any recorder is built.
            if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                reportError(GameScreenHelper.SAMPLING_ERROR);
                return;
            }

            AudioRecord audioRecord;
            try {
                // The buffer holds at least two reads: 1600 samples × 2 bytes × 2 = 6400 bytes.
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG,
                        AUDIO_ENCODING, Math.max(minBufferSize, READ_SAMPLES * BYTES_PER_SAMPLE * 2));
            } catch (IllegalArgumentException | SecurityException e) {
                reportError(GameScreenHelper.MICROPHONE_ERROR);
                return;
            }

            try {
                // An AudioRecord can be constructed without initialising, for example when the
                // microphone cannot be opened.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    reportError(GameScreenHelper.MICROPHONE_ERROR);
                    return;
                }
                audioRecord.startRecording();
                // startRecording can return without recording, for example when the microphone is
                // already in use.
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    reportError(GameScreenHelper.MICROPHONE_ERROR);
                    return;
                }
                record(audioRecord);
            } catch (IllegalStateException e) {
                reportError(GameScreenHelper.MICROPHONE_ERROR);
            } catch (IOException | RuntimeException e) {
                reportError(GameScreenHelper.UNKNOWN_RECORDER_ERROR);
            } finally {
                // Runs on every exit path, so the recorder is stopped if still running and always
                // released.
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
            }
        }

        private void record(AudioRecord audioRecord) throws IOException {
            short[] buffer = new short[READ_SAMPLES];
            byte[] chunk = new byte[READ_SAMPLES * BYTES_PER_SAMPLE];
            ByteArrayOutputStream packet = new ByteArrayOutputStream(PACKET_SAMPLES * BYTES_PER_SAMPLE);
            ByteArrayOutputStream whole = keepRawRecording ? new ByteArrayOutputStream() : null;
            // Packet numbering starts at 0 for each session.
            int packetIndex = 0;
            long startTime = System.currentTimeMillis();
            long samplesRead = 0;

            while (!stopped) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                // Negative values are error codes; the loop ends without flushing the packet.
                if (read < 0) {
                    reportError(read == AudioRecord.ERROR_INVALID_OPERATION || read == AudioRecord.ERROR_DEAD_OBJECT ?
                            GameScreenHelper.MICROPHONE_ERROR : GameScreenHelper.UNKNOWN_RECORDER_ERROR);
                    return;
                }
                // An empty read waits 10 ms and tries again; the loop still checks stopped each
                // time.
                if (read == 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }

                // A source that answers faster than real time is held to real time.
                samplesRead += read;
                // After three reads of 1600 samples (300 ms of audio) with 250 ms elapsed, ahead
                // is 50 and the thread sleeps 50 ms.
                long ahead = samplesRead * 1000 / SAMPLE_RATE - (System.currentTimeMillis() - startTime);
                if (ahead > 0) {
                    try {
                        Thread.sleep(ahead);
                    } catch (InterruptedException e) {
                        return;
                    }
                }

                double sumOfSquares = 0;
                // One pass builds both the sum of squares for the level and the little-endian
                // bytes WAV expects.
                for (int i = 0; i < read; i++) {
                    short sample = buffer[i];
                    sumOfSquares += (double) sample * sample;
                    chunk[2 * i] = (byte) sample;
                    chunk[2 * i + 1] = (byte) (sample >> 8);
                }
                packet.write(chunk, 0, read * BYTES_PER_SAMPLE);
                if (whole != null) {
                    whole.write(chunk, 0, read * BYTES_PER_SAMPLE);
                }
                EventListener currentListener = listener;
                if (currentListener != null) {
                    // Root mean square of this block in sample units, from 0 for silence up to
                    // about 32767.
                    currentListener.onSoundRecordingSampleAvailable(Math.sqrt(sumOfSquares / read));
                }

                // Polled once per block, roughly ten times a second.
                boolean userStopped = gameScreenHelper != null && gameScreenHelper.isUserStoppedRecording(exerciseIndex);
                // A full packet is 16000 bytes, or five blocks of 3200. When the user stops, the
                // partial packet goes out at once.
                if (packet.size() >= PACKET_SAMPLES * BYTES_PER_SAMPLE || userStopped) {
                    emitPacket(packetIndex++, packet.toByteArray());
                    packet.reset();
                }
                if (userStopped) {
                    // Ends the loop; the packet was just reset, so the flush below writes nothing
                    // more.
                    stopped = true;
                }
            }

            // Reached after stop(false), and the leftover samples take the next index. An early
            // return above, on an error or an interrupt, skips this.
            if (!cancelled && packet.size() > 0) {
                emitPacket(packetIndex, packet.toByteArray());
            }
            if (whole != null && !cancelled) {
                // The whole recording is written as "<prefix>.wav" in the raw recorder folder,
                // replacing any file of that name.
                writeWav(new File(FileUtils.getRawRecorderDirectory(), prefix + ".wav"), whole.toByteArray(), SAMPLE_RATE);
            }
        }

        private void emitPacket(final int index, byte[] pcm) throws IOException {
            // The name matches PACKET_NAME, so mergeWaveFiles can find and order it.
            final File packetFile = new File(directory, prefix + "_" + index + ".wav");
            writeWav(packetFile, pcm, SAMPLE_RATE);
            // The listener is captured now, so a later setListener does not redirect this post.
            final EventListener currentListener = listener;
            if (currentListener != null) {
                // The game screen helper updates views when the last packet arrives, so packets
                // are handed over on the main thread, in order.
                mainHandler.post(() -> currentListener.onWavPacketAvailable(index, packetFile.getAbsolutePath(), exerciseIndex));
            }
        }

        private void reportError(int errorCode) {
            // Only the first error is reported, and none after a stop; setting stopped ends the
            // read loop.
            if (stopped) {
                return;
            }
            stopped = true;
            EventListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onRecorderError(errorCode);
            }
        }
    }
}
