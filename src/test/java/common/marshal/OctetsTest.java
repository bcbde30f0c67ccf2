/*
 * Tests Octets writing and reading: every writer's output reads back to the same values, reads
 * past the end raise MarshalException, and skipUnknownField steps over each tagged field kind.
 */
package common.marshal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class OctetsTest {
    @Test
    void everyWriterReadsBackAndTheBytesHeldAreExact() {
        Octets os = new Octets(2);
        // Compact ints are zigzag varints of 7 bits per byte, so these values sit on both sides of
        // a byte limit: 63 becomes 126 and -64 becomes 127 in one byte, while 64 becomes 128 and
        // needs two.
        int[] ints = {0, 1, -1, 63, -64, 64, 127, 128, Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (int v : ints) {
            os.writeCompactInt(v);
            os.writeCompactUint(v);
            os.writeInt(v);
        }
        os.writeLong(Long.MIN_VALUE);
        os.writeLong(0x0102030405060708L);
        os.writeString("héllo, 世界");
        os.writeString("");
        Octets inner = new Octets();
        inner.writeInt(7);
        os.writeOctets(inner);

        Octets in = Octets.wrap(os.array());
        assertEquals(os.size(), in.size());
        for (int v : ints) {
            assertEquals(v, in.readCompactInt());
            assertEquals(v, in.readCompactUint());
            assertEquals(v, in.readInt());
        }
        assertEquals(Long.MIN_VALUE, in.readLong());
        assertEquals(0x0102030405060708L, in.readLong());
        assertEquals("héllo, 世界", in.readString());
        assertEquals("", in.readString());
        // writeOctets put the inner length first: one int is 4 bytes, so the prefix reads 4 and
        // the bytes left are exactly inner's.
        assertEquals(4, in.readCompactUint());
        assertArrayEquals(inner.array(), in.copyRemainData());
        // Equality and hash go by content: a wrap of the same bytes equals the Octets that wrote
        // them.
        assertEquals(Octets.wrap(inner.array()), inner);
        assertEquals(Octets.wrap(inner.array()).hashCode(), inner.hashCode());
    }

    @Test
    void aReadPastTheEndThrows() {
        Octets os = new Octets();
        // A length prefix of 10 followed by only 4 bytes, so readString and skipBytes would have
        // to read past the end.
        os.writeCompactUint(10);
        os.writeInt(1);
        assertThrows(MarshalException.class, () -> Octets.wrap(os.array()).readString());
        assertThrows(MarshalException.class, () -> Octets.wrap(os.array()).skipBytes());
        // Three bytes are one short of an int, and a lone 0x80 promises a further varint byte that
        // never comes.
        assertThrows(MarshalException.class, () -> Octets.wrap(new byte[3]).readInt());
        assertThrows(MarshalException.class, () -> Octets.wrap(new byte[] {(byte) 0x80}).readCompactInt());
    }

    @Test
    void skipUnknownFieldSkipsEachTagAndRejectsAnUnknownOne() {
        Octets os = new Octets();
        os.writeInt(1);                          // INT
        os.writeLong(2);                         // LONG
        os.writeString("s");                     // STRING
        for (int i = 0; i < 4; i++) {
            os.writeOctets(Octets.wrap(new byte[] {1, 2, 3})); // MAP, BEAN, SET, LIST
        }
        os.writeString("b");                     // BYTES
        os.writeCompactInt(1);                   // BOOL, one byte
        os.writeInt(Float.floatToIntBits(1.5f)); // FLOAT
        os.writeLong(Double.doubleToLongBits(2.5)); // DOUBLE
        os.writeCompactInt(-3);                  // BYTE, one byte
        os.writeInt(4);                          // SHORT
        os.writeCompactInt(-300);                // SINT
        os.writeCompactInt(-5);                  // SLONG, zigzag varint
        // A sentinel after the last field: reading it back intact proves each skip consumed
        // exactly its own field's bytes.
        os.writeInt(0x5EED);

        Octets in = Octets.wrap(os.array());
        int[] tags = {IMarshal.Tag.INT, IMarshal.Tag.LONG, IMarshal.Tag.STRING, IMarshal.Tag.MAP,
                IMarshal.Tag.BEAN, IMarshal.Tag.SET, IMarshal.Tag.LIST, IMarshal.Tag.BYTES, IMarshal.Tag.BOOL,
                IMarshal.Tag.FLOAT, IMarshal.Tag.DOUBLE, IMarshal.Tag.BYTE, IMarshal.Tag.SHORT,
                IMarshal.Tag.SINT, IMarshal.Tag.SLONG};
        for (int tag : tags) {
            // the field id sits above the tag bits
            IMarshal.skipUnknownField((9 << IMarshal.TAG_SHIFT) | tag, in);
        }
        assertEquals(0x5EED, in.readInt());
        // Tag value 15, with field id 0, is expected to be refused.
        assertThrows(MarshalException.class, () -> IMarshal.skipUnknownField(15, Octets.wrap(new byte[8])));
    }
}
