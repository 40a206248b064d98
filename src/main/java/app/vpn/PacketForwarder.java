/*
 * Copies packets read from a TUN file descriptor, after PacketScrambler.scramble, onto a
 * DatagramChannel, on whatever thread executes run. run calls forwardPacket while each read
 * returns bytes; a read of zero or end of stream, or a channel closed during a write, ends the
 * loop and the channel is closed. Other exceptions close a connected channel and are passed to the
 * TunnelListener's onError.
 */
package app.vpn;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;

public final class PacketForwarder implements Runnable {

    private final DatagramChannel tunnel;
    private final ParcelFileDescriptor tunDescriptor;
    private final TunnelListener listener;

    public PacketForwarder(ParcelFileDescriptor pfd, DatagramChannel tunnel, TunnelListener listener) {
        this.tunDescriptor = pfd;
        this.tunnel = tunnel;
        this.listener = listener;
    }


    @Override
    public void run() {
        try {
            FileInputStream in = new FileInputStream(tunDescriptor.getFileDescriptor());
            // One heap buffer is reused for all packets; allocate gives it a backing array, which
            // read fills directly.
            ByteBuffer packet = ByteBuffer.allocate(2000);

            try {
                while (true) {
                    int length = forwardPacket(packet, in);
                    if (length > 0) {
                        continue;
                    }
                    break;
                }
            } catch (Exception e) {
                // Closed or interrupted channels end forwarding quietly, without closing again or
                // calling the listener.
                if (e instanceof ClosedByInterruptException || e instanceof ClosedChannelException) {
                    e.printStackTrace();
                    return;
                }
                if (tunnel.isConnected())
                    tunnel.close();
                listener.onError(e);
            }

            // Also reached after onError; closing an already closed channel has no effect.
            tunnel.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private int forwardPacket(ByteBuffer packet, FileInputStream in) throws IOException {

        // Read the outgoing packet from the input stream.
        int length = in.read(packet.array());
        if (length > 0) {
            // Limit is set to the bytes read before scrambling and writing, so only this packet's
            // bytes are sent.
            packet.limit(length);
            try {
                PacketScrambler.scramble(packet, length);
                tunnel.write(packet);
            } catch (ClosedChannelException e) {
                // Reported as 0, which stops run's loop without calling onError.
                return 0;
            }

            // Resets position and limit for the next packet.
            packet.clear();

            // There might be more outgoing packets.
            return length;
        }
        return length;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
