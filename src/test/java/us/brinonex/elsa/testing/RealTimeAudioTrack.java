package us.brinonex.elsa.testing;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The test host's AudioTrack (registered in robolectric.properties): while playing, the playback
 * head moves with real time, up to what has been written, as on a device. Robolectric's own shadow
 * reports everything written as played, so media end as soon as they are decoded.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private boolean playing;
    private long baseFrames;
    private long baseNanos;

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        long written = super.getPlaybackHeadPosition();
        if (!playing) {
            return (int) Math.min(baseFrames, written);
        }
        long now = System.nanoTime();
        long head = baseFrames + (now - baseNanos) * track.getSampleRate() / 1_000_000_000L;
        if (head > written) {
            // Underrun: the head waits at the end of the data until more is written.
            baseFrames = written;
            baseNanos = now;
            return (int) written;
        }
        return (int) head;
    }

    @Implementation
    protected void native_start() {
        baseNanos = System.nanoTime();
        playing = true;
    }

    @Implementation
    protected void native_pause() {
        baseFrames = getPlaybackHeadPosition();
        playing = false;
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        baseFrames = 0;
        baseNanos = System.nanoTime();
    }
}
