/*
 * Holds the packet index carried in the data part of a websocket acknowledgement message.
 */
package us.brinonex.elsa.api.speech.server.model.receiver.Websocket;

public class PacketAckData {

    private final int index;

    public PacketAckData(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
