// Stands in for the network time server that utils/NTPClient asks: a UDP responder on 127.0.0.1
// (a free port) answering each NTP request with this machine's clock as a server reply.
package stubserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

final class TimeServer {

    private final DatagramSocket socket;

    TimeServer() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        Thread thread = new Thread(this::serve, "stub-ntp");
        thread.setDaemon(true);
        thread.start();
    }

    /** host:port, the form of the app's stag.ntp.url setting. */
    String address() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    void close() {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try {
                NtpV3Impl request = new NtpV3Impl();
                DatagramPacket in = request.getDatagramPacket();
                socket.receive(in);
                TimeStamp now = TimeStamp.getCurrentTime();
                NtpV3Impl reply = new NtpV3Impl();
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setVersion(request.getVersion());
                reply.setStratum(1);
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(now);
                reply.setReferenceTime(now);
                reply.setTransmitTime(now);
                DatagramPacket out = reply.getDatagramPacket();
                out.setSocketAddress(in.getSocketAddress());
                socket.send(out);
            } catch (IOException e) {
                // Closed, or one bad exchange: the loop ends or waits for the next request.
            }
        }
    }
}
