/*
 * Runs plain JUnit tests, without Robolectric, of Packet framing and acks, of IdHolder and of
 * ErrorInterpreter. Each test builds its input with the bytes helper. It then checks encode and
 * decode round trips, id order and rewinding, or error timestamps against the current clock.
 */
package it.zenralor.app;

import static org.junit.Assert.*;

import it.zenralor.app.bluetooth.Packet;
import it.zenralor.app.errors.CuError;
import it.zenralor.app.errors.ErrorInterpreter;
import it.zenralor.app.files.IdHolder;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The rules under every link job: framing, acks, ids and error times. */
public class ProtocolRulesTest {

    /**
     * Keeps the low eight bits of each int, so 0xFF gives the byte -1 and hex values above 0x7F
     * need no casts.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void framesSplitBytesIntoNibblesWithAChecksumAndDecodeBack() {
        // An empty PING frame is 8 bytes: the 0xA0 start, a length of 0, four command nibbles and
        // two checksum nibbles.
        assertArrayEquals(bytes(0xA0, 0, 0, 0, 0, 1, 0x0A, 1), new Packet(Packet.PING, null).encode());
        Packet setParam = new Packet(Packet.SET_PARAM, bytes(4, 0xFF, 0xFE));
        byte[] frame = setParam.encode();
        // 14 = 1 start + 1 length (3) + 4 command nibbles + 6 data nibbles + 2 checksum nibbles;
        // the data 4, 0xFF, 0xFE splits into 0,4,F,F,F,E.
        assertEquals(14, frame.length);
        assertArrayEquals(bytes(0xA0, 3, 0, 1, 0, 6, 0, 4, 0x0F, 0x0F, 0x0F, 0x0E), Arrays.copyOf(frame, 12));
        // The last two nibbles, high first, rebuild the checksum byte.
        assertEquals((byte) ((frame[12] << 4) + frame[13]), setParam.getChecksum());
        assertEquals(setParam, Packet.decode(frame));
        // Fifteen data bytes is the largest payload, and it round-trips.
        Packet full = new Packet(Packet.SEND_PARAMS, new byte[15]);
        assertEquals(full, Packet.decode(full.encode()));
    }

    @Test
    public void badFramesDecodeToNothing() {
        byte[] frame = new Packet(Packet.GET_STATE_ACK, bytes(3)).encode();
        byte[] corrupt = frame.clone();
        // Flips a bit in the first data nibble, which comes after the start, the length and the
        // four command nibbles.
        corrupt[6] ^= 1;
        assertNull(Packet.decode(corrupt));
        // A frame missing its checksum, a 7-byte stub, and null all decode to null.
        assertNull(Packet.decode(Arrays.copyOf(frame, frame.length - 2)));
        assertNull(Packet.decode(Arrays.copyOf(frame, 7)));
        assertNull(Packet.decode(null));
        try {
            // The constructor refuses 16 data bytes and a one-byte command.
            new Packet(Packet.SEND_PARAMS, new byte[16]);
            fail("16 data bytes");
        } catch (IllegalArgumentException expected) {
        }
        try {
            new Packet(new byte[] {1}, null);
            fail("1-byte command");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void anAckIsTheCommandWithItsTopBitAndAnswersForItself() {
        Packet connect = new Packet(Packet.CONNECT, bytes(0, 0, 1, 2));
        assertFalse(connect.isAck());
        // getAck gives a packet with the command CONNECT_ACK and no data.
        assertArrayEquals(Packet.CONNECT_ACK, connect.getAck().getCommand());
        assertNull(connect.getAck().getData());
        Packet ack = new Packet(Packet.GET_STATE_ACK, bytes(0x83));
        assertTrue(ack.isAck());
        // An ack, and also an ERROR packet, answer for themselves: getAck returns the same object.
        assertSame(ack, ack.getAck());
        Packet error = new Packet(Packet.ERROR, bytes(0xF0));
        assertTrue(error.isError());
        assertFalse(error.isAck());
        assertSame(error, error.getAck());
    }

    @Test
    public void idHolderKeepsUniqueIdsInOrderAndRewinds() {
        IdHolder ids = new IdHolder();
        assertNull(ids.getNextId());
        assertFalse(ids.hasChanged());
        // addId reports whether the id was new, and the duplicate is refused.
        assertTrue(ids.addId(bytes(0, 0, 1, 2)));
        assertTrue(ids.addId(bytes(0xFF, 0, 0, 1)));
        assertFalse(ids.addId(bytes(0, 0, 1, 2)));
        assertTrue(ids.hasChanged());
        // getNextId walks the ids in insertion order and returns null at the end until reset
        // rewinds it.
        assertArrayEquals(bytes(0, 0, 1, 2), ids.getNextId());
        assertArrayEquals(bytes(0xFF, 0, 0, 1), ids.getNextId());
        assertNull(ids.getNextId());
        ids.reset();
        assertArrayEquals(bytes(0, 0, 1, 2), ids.getNextId());
        try {
            ids.addId(bytes(1, 2, 3));
            fail("3-byte id");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void errorTimesCountFromTheUnitsClock() {
        long before = System.currentTimeMillis();
        // The unit's clock, 0x0E10 = 3600, as four big-endian bytes.
        ErrorInterpreter interpreter = new ErrorInterpreter(bytes(0, 0, 0x0E, 0x10));
        ArrayList<Byte> records = new ArrayList<Byte>();
        // Two 5-byte records, each a code then a time: code 2 at 0x0BB8 = 3000, which is 600 s
        // before the clock, and code 9 at 0.
        for (byte b : bytes(2, 0, 0, 0x0B, 0xB8, 9, 0, 0, 0, 0)) {
            records.add(b);
        }
        ArrayList<CuError> errors = interpreter.interpret(records);
        assertEquals(2, errors.size());
        assertEquals(2, errors.get(0).getError());
        long at = errors.get(0).getTimestamp();
        // 600 s back from the phone's time at the call is 600,000 ms, bounded by the times read
        // before and after.
        assertTrue(at >= before - 600_000 && at <= System.currentTimeMillis() - 600_000);
        // A record time of 0 gives timestamp 0, not a time relative to the clock.
        assertEquals(0, errors.get(1).getTimestamp());
        // Nine bytes are left, which is not a whole number of records, so interpret throws.
        records.remove(0);
        try {
            interpreter.interpret(records);
            fail("partial record");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // The clock must be four bytes.
            new ErrorInterpreter(bytes(1, 2));
            fail("2-byte clock");
        } catch (IllegalArgumentException expected) {
        }
    }
}
