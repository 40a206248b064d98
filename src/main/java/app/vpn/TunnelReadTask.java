/*
 * Pumps packets from the server's UDP channel into the VPN interface. Each datagram of up to 2000
 * bytes is read, bit-unscrambled, and written to the tun descriptor unless its first byte is 0.
 * The loop ends quietly when the channel is disconnected, a read returns no data, or the channel
 * is closed or the thread interrupted. Any other exception closes the channel and is passed to the
 * listener.
 */
package app.vpn;

import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;

public final class TunnelReadTask implements Runnable {
    private final ParcelFileDescriptor tun;
    private final DatagramChannel tunnel;
    private final TunnelListener listener;

    public TunnelReadTask(ParcelFileDescriptor tun, DatagramChannel tunnel, TunnelListener listener) {
        this.tun = tun;
        this.tunnel = tunnel;
        this.listener = listener;
    }

    private boolean readPacket(ByteBuffer packet, FileOutputStream tunnelWriter) throws IOException {
        int length;
        try {
            // An interrupt closes the channel; the task then ends without reporting an error.
            length = tunnel.read(packet);
        } catch (ClosedByInterruptException ignore) {
            return false;
        }
        // A zero or negative length ends the loop rather than retrying.
        if (length > 0) {
            writePacket(packet, tunnelWriter, length);
            return true;
        }
        return false;
    }

    // Unscrambles the packet and forwards it unless it is a control packet (first byte 0).
    private void writePacket(ByteBuffer packet, FileOutputStream tunnelWriter, int length)
            throws IOException {
        PacketScrambler.scramble(packet, length);
        if (packet.get(0) != (byte) 0) {
            tunnelWriter.write(packet.array(), 0, length);
        }
        // clear resets position and limit so the next read fills the buffer from index 0, which
        // the get(0) check and the array write rely on.
        packet.clear();
    }

    private void handleError(Exception error) {
        if (tunnel.isConnected()) {
            try {
                tunnel.close();
            } catch (IOException exception) {
                // A failed close escapes as an unchecked throw, so listener.onError is skipped.
                throw sneakyThrow(exception);
            }
        }
        listener.onError(error);
    }

    @Override
    public void run() {
        FileOutputStream tunnelWriter = new FileOutputStream(tun.getFileDescriptor());
        ByteBuffer packet = ByteBuffer.allocate(2000);
        while (true) {
            try {
                if (!tunnel.isConnected()) {
                    return;
                }
                if (!readPacket(packet, tunnelWriter)) {
                    return;
                }
            } catch (Exception exception) {
                // These two mean the channel was shut from outside and count as a normal stop;
                // only other failures reach the listener.
                if (!(exception instanceof ClosedByInterruptException ||
                        exception instanceof ClosedChannelException)) {
                    handleError(exception);
                } else {
                    exception.printStackTrace();
                }
                return;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
