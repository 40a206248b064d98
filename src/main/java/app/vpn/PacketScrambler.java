package app.vpn;

import java.nio.ByteBuffer;

public final class PacketScrambler {
    // Inverts every bit of the first length bytes in place.
    public static void scramble(ByteBuffer stream, int length) {
        for (int i = 0; i < length; ++i) {
            stream.put(i, (byte) ~stream.get(i));
        }
    }

}
