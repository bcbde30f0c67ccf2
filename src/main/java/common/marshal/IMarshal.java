package common.marshal;

public interface IMarshal {
	public static final int TAG_SHIFT = 4;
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

	default Octets marshal() {
		Octets octets = new Octets();
		marshal(octets);
		return octets;
	}
	
	void marshal(Octets octets);
	void unmarshal(Octets os);
	
	static void skipUnknownField(int tid, Octets _os_) throws MarshalException {
        int tag = tid & IMarshal.TAG_MASK;
        switch(tag) {
            case IMarshal.Tag.INT:
                _os_.readInt();
                break;
            case IMarshal.Tag.LONG:
                _os_.readLong();
                break;
            case IMarshal.Tag.STRING:
            case IMarshal.Tag.MAP:
            case IMarshal.Tag.SET:
            case IMarshal.Tag.LIST:
            case IMarshal.Tag.BYTES:
            case IMarshal.Tag.BEAN:
                _os_.skipBytes();
                break;
            case IMarshal.Tag.BOOL:
                _os_.readBool();
                break;
            case IMarshal.Tag.FLOAT:
                _os_.readFloat();
                break;
            case IMarshal.Tag.DOUBLE:
                _os_.readDouble();
                break;
            case IMarshal.Tag.BYTE:
                _os_.readByte();
                break;
            case IMarshal.Tag.SHORT:
                _os_.readInt();
                break;
            case IMarshal.Tag.SLONG:
                _os_.readSlong();
                break;
            case IMarshal.Tag.SINT:
                _os_.readSint();
                break;
            default:
                throw new MarshalException("unknown xdb.tag:" + tag);
        }
	}
}
