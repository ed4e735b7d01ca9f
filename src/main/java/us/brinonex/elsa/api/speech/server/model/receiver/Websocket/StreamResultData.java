/*
 * Carries the stream id and the identity of the serving host (region, hostname, id) from a
 * start-stream reply. Every field is a String mapped from a snake_case JSON key and read only
 * through getters.
 */
package us.brinonex.elsa.api.speech.server.model.receiver.Websocket;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StreamResultData {

    @Expose
    @SerializedName("stream_id")
    private final String streamId;

    @Expose
    @SerializedName("server_region")
    private final String serverRegion;

    @Expose
    @SerializedName("server_hostname")
    private final String serverHostname;

    @Expose
    @SerializedName("server_id")
    private final String serverId;

    /**
     * The argument order is stream id, region, hostname, server id, which differs from the getter
     * order below; all four are Strings, so swapped arguments still compile.
     */
    public StreamResultData(String streamId, String serverRegion, String serverHostname, String serverId) {
        this.streamId = streamId;
        this.serverRegion = serverRegion;
        this.serverHostname = serverHostname;
        this.serverId = serverId;
    }

    public String getServerHostname() {
        return serverHostname;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerRegion() {
        return serverRegion;
    }

    public String getStreamId() {
        return streamId;
    }
}
