/*
 * Checks two small rules. PacketScrambler.scramble inverts every bit of the first length bytes in
 * place, so applying it twice restores the packet. ServerRoundTripTime counts its milliseconds in
 * both equals and hashCode.
 */
package app.vpn;

import static org.junit.Assert.*;

import org.junit.Test;

import java.nio.ByteBuffer;

public class PacketAndServerRulesTest {
    @Test
    public void scrambleInvertsOnlyTheFirstLengthBytesAndUndoesItself() {
        ByteBuffer packet = ByteBuffer.wrap(new byte[]{0, 0x0F, (byte) 0xFF, 7});
        PacketScrambler.scramble(packet, 3);
        // Worked through: 0x00 becomes 0xFF, 0x0F becomes 0xF0 and 0xFF becomes 0x00, while byte 3
        // lies past the length of 3 and stays 7.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xF0, 0, 7}, packet.array());
        PacketScrambler.scramble(packet, 3);
        assertArrayEquals(new byte[]{0, 0x0F, (byte) 0xFF, 7}, packet.array());
    }

    @Test
    public void roundTripTimeTakesPartInEqualityAndHash() {
        ServerRoundTripTime a = new ServerRoundTripTime("f", "L", "h", 5);
        ServerRoundTripTime b = new ServerRoundTripTime("f", "L", "h", 5);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        b.setMilliSec(6);
        assertNotEquals(a, b);
        assertNotEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new ServerRoundTripTime("f", "L", "other", 5));
    }
}
