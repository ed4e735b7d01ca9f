/*
 * Pairs a message type string with its PacketAckData, and only the data part has a getter.
 */
package us.brinonex.elsa.api.speech.server.model.receiver.Websocket;

public class PacketAckMessage {

    private final String type;
    private final PacketAckData data;

    public PacketAckMessage(String type, PacketAckData data) {
        this.type = type;
        this.data = data;
    }

    public PacketAckData getData() {
        return data;
    }
}
