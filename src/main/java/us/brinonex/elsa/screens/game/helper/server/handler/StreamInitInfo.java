package us.brinonex.elsa.screens.game.helper.server.handler;

/**
 * A started speech stream: its id, the address its audio goes to ("" over the websocket, where
 * packets travel on the socket itself) and the server that runs it.
 */
public class StreamInitInfo {
    private final String streamId;
    private final String streamUrl;
    private final StreamServerInfo serverInfo;

    public StreamInitInfo(String streamId, String streamUrl, StreamServerInfo serverInfo) {
        this.streamId = streamId;
        this.streamUrl = streamUrl;
        this.serverInfo = serverInfo;
    }

    public String getStreamId() {
        return streamId;
    }

    public StreamServerInfo getServerInfo() {
        return serverInfo;
    }
}
