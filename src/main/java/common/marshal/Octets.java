package common.marshal;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Growable byte buffer with a read position. Writes append at the end; reads consume from the read
 * position. Compact integers are base-128 varints, signed ones zigzag-encoded first; fixed-size
 * integers are big-endian.
 */
public class Octets {
    /**
     * Shared empty array: a buffer made without a capacity allocates nothing until its first
     * write.
     */
    private static final byte[] EMPTY = new byte[0];

    private byte[] buf;
    private int count;
    private int pos;

    public Octets() {
        this.buf = EMPTY;
    }

    public Octets(int capacity) {
        this.buf = new byte[capacity];
    }

    /**
     * Wraps the array without copying it; its whole length is the data held.
     */
    public static Octets wrap(byte[] bytes) {
        Octets os = new Octets();
        os.buf = bytes;
        os.count = bytes.length;
        return os;
    }

    public void clear() {
        count = 0;
        pos = 0;
    }

    /**
     * Copies bytes into this buffer in place of what it held, reading from the start again.
     */
    public void replace(byte[] bytes) {
        clear();
        append(bytes, 0, bytes.length);
    }

    /**
     * The bytes held, read or not.
     */
    public int size() {
        return count;
    }

    /**
     * Exactly the bytes held.
     */
    public byte[] array() {
        // When the array is exactly full, the backing array itself is returned, so writes to the
        // result show in this buffer.
        return buf.length == count ? buf : Arrays.copyOf(buf, count);
    }

    public byte[] copyRemainData() {
        return Arrays.copyOfRange(buf, pos, count);
    }

    /**
     * Copies the unread bytes into out; the read position stays where it is.
     */
    public void writeTo(ByteBuf out) {
        out.writeBytes(buf, pos, count - pos);
    }

    private void ensureCapacity(int extra) {
        int need = count + extra;
        if (need > buf.length) {
            // Grows to at least double and at least 16. For example, length 0 needing 3 gives 16,
            // 16 needing 17 gives 32, and 16 needing 50 gives 50.
            buf = Arrays.copyOf(buf, Math.max(need, Math.max(16, buf.length * 2)));
        }
    }

    private void append(byte[] bytes, int offset, int length) {
        ensureCapacity(length);
        System.arraycopy(bytes, offset, buf, count, length);
        count += length;
    }

    private void writeRawByte(int b) {
        ensureCapacity(1);
        buf[count++] = (byte) b;
    }

    private void need(int n) {
        // n < 0 stops a negative length read from corrupt data before it moves pos or reaches new
        // String.
        if (n < 0 || count - pos < n) {
            throw new MarshalException("read " + n + " bytes past the end, remain " + (count - pos));
        }
    }

    public void writeCompactUint(int v) {
        // Masking keeps the unsigned value, so a negative int takes five bytes: -1 writes ff ff ff
        // ff 0f.
        writeVarLong(v & 0xFFFFFFFFL);
    }

    public int readCompactUint() {
        // Keeping the low 32 bits brings back a negative int written by writeCompactUint.
        return (int) readVarLong();
    }

    public void writeCompactInt(int v) {
        // Zigzag maps 0, -1, 1, -2 to 0, 1, 2, 3, so small negatives stay one byte.
        writeCompactUint((v << 1) ^ (v >> 31));
    }

    public int readCompactInt() {
        int v = readCompactUint();
        // Undoes the zigzag: 3 gives -2 and 4 gives 2.
        return (v >>> 1) ^ -(v & 1);
    }

    private void writeVarLong(long v) {
        // The low 7 bits go first, with the high bit set on every byte but the last. For example,
        // 300 writes ac 02.
        while ((v & ~0x7FL) != 0) {
            writeRawByte((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        writeRawByte((int) v);
    }

    private long readVarLong() {
        long v = 0;
        // At most ten bytes are read (shifts 0 to 63); an eleventh continuation byte throws.
        for (int shift = 0; shift < 64; shift += 7) {
            long b = readByte();
            // b is sign-extended from the byte, so it must be masked before shifting.
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return v;
            }
        }
        throw new MarshalException("bad compact integer");
    }

    public void writeInt(int v) {
        ensureCapacity(4);
        buf[count++] = (byte) (v >> 24);
        buf[count++] = (byte) (v >> 16);
        buf[count++] = (byte) (v >> 8);
        buf[count++] = (byte) v;
    }

    public int readInt() {
        need(4);
        int v = ((buf[pos] & 0xFF) << 24) | ((buf[pos + 1] & 0xFF) << 16) | ((buf[pos + 2] & 0xFF) << 8)
                | (buf[pos + 3] & 0xFF);
        pos += 4;
        return v;
    }

    public void writeLong(long v) {
        writeInt((int) (v >> 32));
        writeInt((int) v);
    }

    public long readLong() {
        // The low half is masked so that its sign extension does not overwrite the high half.
        long high = readInt();
        return (high << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public void writeString(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not chars.
        writeCompactUint(bytes.length);
        append(bytes, 0, bytes.length);
    }

    public String readString() {
        int n = readCompactUint();
        need(n);
        String s = new String(buf, pos, n, StandardCharsets.UTF_8);
        pos += n;
        return s;
    }

    /**
     * Writes the unread bytes of o, length first.
     */
    public void writeOctets(Octets o) {
        // Only the unread part of o is copied, and o's read position does not move.
        writeCompactUint(o.count - o.pos);
        append(o.buf, o.pos, o.count - o.pos);
    }

    /**
     * Skips one length-prefixed block, as written by writeOctets or writeString.
     */
    public void skipBytes() {
        int n = readCompactUint();
        need(n);
        pos += n;
    }

    public boolean readBool() {
        return readByte() != 0;
    }

    public byte readByte() {
        need(1);
        return buf[pos++];
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * A signed compact int: zigzag, then varint.
     */
    public int readSint() {
        return readCompactInt();
    }

    /**
     * A signed compact long: zigzag, then varint.
     */
    public long readSlong() {
        long v = readVarLong();
        return (v >>> 1) ^ -(v & 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Octets)) {
            return false;
        }
        Octets that = (Octets) o;
        // Only the bytes held are compared, read or not; the read position and spare capacity are
        // ignored.
        return Arrays.equals(buf, 0, count, that.buf, 0, that.count);
    }

    @Override
    public int hashCode() {
        // Covers the same bytes as equals, so equal buffers hash alike.
        int h = 1;
        for (int i = 0; i < count; i++) {
            h = 31 * h + buf[i];
        }
        return h;
    }

    @Override
    public String toString() {
        return "Octets{size=" + count + ", pos=" + pos + "}";
    }
}
