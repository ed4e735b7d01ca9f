/*
 * Probes the audio recorder for the first rate in an ascending list, starting at 16000 Hz, that
 * reports a usable minimum buffer for mono 16-bit PCM. The result is kept in a static constant.
 */
package us.brinonex.elsa.sound;

import android.media.AudioFormat;
import android.media.AudioRecord;

public class SamplingRateInHz {
    public static final int DEFAULT_SAMPLING_RATE_16KHZ = 16000;
    /**
     * Evaluated once during class initialisation, so the probe runs on the first use of this
     * class.
     */
    public static final int LOWEST_SAMPLING_RATE_SUPPORTED = findLowestSupportedSamplingRate();

    private static int findLowestSupportedSamplingRate() {
        int lowest = DEFAULT_SAMPLING_RATE_16KHZ;
        for (int sampleRate : getSupportedSamplingRates()) {
            int minInternalBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for an unsupported rate. The loop
            // stops at the first rate that passes, so if 16000 fails and 22050 passes, the result
            // is 22050. If no rate passes, 16000 is kept.
            if (minInternalBufferSize != AudioRecord.ERROR &&
                    minInternalBufferSize != AudioRecord.ERROR_BAD_VALUE &&
                    minInternalBufferSize > 0) {
                lowest = sampleRate;
                break;
            }
        }
        return lowest;
    }

    public static int[] getSupportedSamplingRates() {
        return new int[]{16000, 22050, 32000, 44100, 48000};
    }
}
