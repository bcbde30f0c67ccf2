/*
 * Contract for types that serialize into and out of Octets buffers, with a numbering for field
 * types. A field id carries its type tag in its low TAG_SHIFT bits. skipUnknownField extracts that
 * tag to consume a field it does not recognize, which leaves the stream at the next field.
 */
package common.marshal;

public interface IMarshal {
	public static final int TAG_SHIFT = 4;
	/**
	 * Mask of the low four bits (value 15); for example, tid 0x25 gives tag 5, which is BOOL.
	 */
	public static final int TAG_MASK  = (1 << TAG_SHIFT) - 1;

	public static final class Tag {
		public final static int INT    = 0;
		public final static int LONG   = 1;
		public final static int STRING = 2;
		public final static int MAP    = 3;
		public final static int BEAN   = 4;
		public final static int BOOL   = 5;
		public final static int FLOAT  = 6;
		public final static int DOUBLE = 7;
		public final static int SET    = 8;
		public final static int LIST   = 9;
		public final static int BYTE   = 10;
		public final static int SHORT  = 11;
		public final static int BYTES  = 12;
		public final static int SINT   = 13;
		public final static int SLONG  = 14; 
	}

	/**
	 * Convenience overload that allocates a fresh buffer and fills it through marshal(Octets).
	 */
	default Octets marshal() {
		Octets octets = new Octets();
		marshal(octets);
		return octets;
	}
	
	void marshal(Octets octets);
	void unmarshal(Octets os);
	
	static void skipUnknownField(int tid, Octets os) throws MarshalException {
        int tag = tid & IMarshal.TAG_MASK;
        switch(tag) {
            case IMarshal.Tag.INT:
                os.readInt();
                break;
            case IMarshal.Tag.LONG:
                os.readLong();
                break;
            case IMarshal.Tag.STRING:
            case IMarshal.Tag.MAP:
            case IMarshal.Tag.SET:
            case IMarshal.Tag.LIST:
            case IMarshal.Tag.BYTES:
            case IMarshal.Tag.BEAN:
                // Variable-length kinds are consumed as one block through skipBytes rather than
                // decoded.
                os.skipBytes();
                break;
            case IMarshal.Tag.BOOL:
                os.readBool();
                break;
            case IMarshal.Tag.FLOAT:
                os.readFloat();
                break;
            case IMarshal.Tag.DOUBLE:
                os.readDouble();
                break;
            case IMarshal.Tag.BYTE:
                os.readByte();
                break;
            case IMarshal.Tag.SHORT:
                os.readInt();
                break;
            case IMarshal.Tag.SLONG:
                os.readSlong();
                break;
            case IMarshal.Tag.SINT:
                os.readSint();
                break;
            // After masking, only tag 15 is unassigned; it aborts decoding with MarshalException.
            default:
                throw new MarshalException("unknown xdb.tag:" + tag);
        }
	}
}
