/*
 * Holds the region and host name of the server that ran a stream. Gson fills both from the JSON
 * keys named in the annotations, and nothing changes them afterwards.
 */
package us.brinonex.elsa.screens.game.helper.server.handler;

import com.google.gson.annotations.SerializedName;

/**
 * Where the speech server ran a stream, as reported in its start_stream_result.
 */
public class StreamServerInfo {
    @SerializedName("server_region")
    private final String serverRegion;

    @SerializedName("server_hostname")
    private final String serverHostname;

    public StreamServerInfo(String serverRegion, String serverHostname) {
        this.serverRegion = serverRegion;
        this.serverHostname = serverHostname;
    }

    public String getServerRegion() {
        return serverRegion;
    }

    public String getServerHostname() {
        return serverHostname;
    }
}
