/*
 * Stand-in for the app's VPN server, which is not on this machine: a small UDP server on
 * loopback that speaks the app's wire protocol. It runs alone with
 * `java stubs/host/vpnserver/VpnServer.java [port]` (port 8000 unless told otherwise), and
 * in-process for the tests and the start.
 *
 * On the wire: a ping is one 0x00 byte and gets one byte back; a disconnect is one 0xFF byte and
 * ends that client's session. Everything else has every bit inverted: a control packet is byte 0
 * and then its payload (the client's handshake carries its 8-byte version code, the answer carries
 * the configuration), any other packet is a tunnelled IP packet. An IPv4 ICMP echo request is
 * answered with its echo reply, as the far host would; anything else is only recorded.
 */
package vpnserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class VpnServer implements Runnable, AutoCloseable {
    public static final String CONFIG = "m,1400 a,10.0.0.2,32 d,8.8.8.8 r,0.0.0.0,0";

    private final DatagramSocket socket;
    private final String config;
    private final Map<SocketAddress, Long> sessions = new HashMap<>();
    private final List<String> events = new ArrayList<>();
    private final List<byte[]> packets = new ArrayList<>();
    private final Thread thread = new Thread(this, "VpnServer");

    public VpnServer(int port, String config) throws SocketException {
        this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.config = config;
    }

    public static void main(String[] args) throws Exception {
        new VpnServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000, CONFIG).run();
    }

    public VpnServer start() {
        thread.start();
        return this;
    }

    @Override
    public void close() throws InterruptedException {
        socket.close();
        thread.join();
    }

    /** What the server received, one line each: "ping", "handshake version=N", "disconnect", "packet N bytes". */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    /** The tunnelled packets received, unscrambled. */
    public synchronized List<byte[]> packets() {
        return new ArrayList<>(packets);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        System.out.println("VpnServer: listening on " + socket.getLocalSocketAddress());
        while (!socket.isClosed()) {
            DatagramPacket received = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(received);
                handle(received.getSocketAddress(),
                        Arrays.copyOf(received.getData(), received.getLength()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void handle(SocketAddress client, byte[] data) throws IOException {
        if (data.length == 1 && data[0] == 0) {
            record(client, "ping");
            send(client, new byte[]{0});
            return;
        }
        if (data.length == 1 && data[0] == (byte) 0xFF) {
            synchronized (this) {
                sessions.remove(client);
            }
            record(client, "disconnect");
            return;
        }
        scramble(data);
        if (data[0] == 0) {
            long version = ByteBuffer.wrap(data, 1, data.length - 1).getLong();
            synchronized (this) {
                sessions.put(client, version);
            }
            record(client, "handshake version=" + version);
            byte[] payload = config.getBytes(StandardCharsets.UTF_8);
            byte[] answer = new byte[payload.length + 1];
            System.arraycopy(payload, 0, answer, 1, payload.length);
            send(client, scramble(answer));
            return;
        }
        synchronized (this) {
            packets.add(data);
        }
        record(client, "packet " + data.length + " bytes");
        boolean inSession;
        synchronized (this) {
            inSession = sessions.containsKey(client);
        }
        if (inSession && isEchoRequest(data)) {
            send(client, scramble(echoReply(data)));
        }
    }

    private synchronized void record(SocketAddress client, String event) {
        events.add(event);
        System.out.println("VpnServer: " + client + " " + event);
    }

    private void send(SocketAddress client, byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length, client));
    }

    private static byte[] scramble(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ~data[i];
        }
        return data;
    }

    private static boolean isEchoRequest(byte[] ip) {
        int headerLength = (ip[0] & 0x0F) * 4;
        return (ip[0] & 0xF0) == 0x40 && ip.length > headerLength && ip[9] == 1 && ip[headerLength] == 8;
    }

    // Swaps the addresses, turns the ICMP type into 0 (echo reply) and recomputes both checksums.
    private static byte[] echoReply(byte[] request) {
        byte[] reply = request.clone();
        int headerLength = (reply[0] & 0x0F) * 4;
        System.arraycopy(request, 16, reply, 12, 4);
        System.arraycopy(request, 12, reply, 16, 4);
        reply[headerLength] = 0;
        putChecksum(reply, 10, 0, headerLength);
        putChecksum(reply, headerLength + 2, headerLength, reply.length);
        return reply;
    }

    public static void putChecksum(byte[] data, int at, int from, int to) {
        data[at] = 0;
        data[at + 1] = 0;
        long sum = 0;
        for (int i = from; i < to; i += 2) {
            sum += ((data[i] & 0xFF) << 8) | (i + 1 < to ? data[i + 1] & 0xFF : 0);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        data[at] = (byte) (~sum >> 8);
        data[at + 1] = (byte) ~sum;
    }
}
