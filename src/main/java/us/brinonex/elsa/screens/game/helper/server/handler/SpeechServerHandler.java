package us.brinonex.elsa.screens.game.helper.server.handler;

import java.io.File;

import us.brinonex.elsa.api.speech.server.model.post.StreamDetailsBody;

/**
 * A connection to the speech server that scores recordings. Streams are keyed by the caller's
 * stream key (the exercise sentence) and numbered by exercise index; recorded audio goes up as
 * numbered packets, the last one flagged.
 */
public interface SpeechServerHandler {

    void fetchStreamId(String streamKey, int streamNumber, StreamDetailsBody streamDetails, boolean isResume);

    void forwardPacket(String streamKey, int packetId, File packetFile, boolean lastPacket);

    void forwardDummyPacket(String streamKey, int streamNumber);

    void onStop(boolean immediately);

    void onActivityResume();

    void onActivityStop();

    SpeechServerConnectionMode getMode();

    boolean isStreamStarted(String streamKey);

    String getStreamId(String streamKey);

    StreamInitInfo getStreamInfo(String streamKey);

    int getAverageUploadSpeed();

    boolean isStreamInProgress();

    String getPacketType();
}
