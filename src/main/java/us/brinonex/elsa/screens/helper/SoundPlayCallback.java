/*
 * Pair of hooks for the start and end of a sound's playback.
 */
package us.brinonex.elsa.screens.helper;

public interface SoundPlayCallback {
    void onStart();

    void onFinished();
}
