package xio;

import common.marshal.IMarshal;
import common.marshal.Octets;

/**
 * Base of a game's messages: a body that marshals itself, under a type id of its own.
 */
public abstract class Protocol implements IMarshal {
	/**
	 * The receiving session's context, set by Xio before dispatch.
	 */
	private Object context;

	/**
	 * Must not be 0: Coder takes id 0 as a keep-alive and never dispatches it.
	 */
	public abstract int getTypeId();

	/**
	 * A fresh, empty message of the same type; the codec fills it by unmarshal.
	 */
	public abstract Protocol newObject();

	public Object getContext() {
		return context;
	}

	public void setContext(Object context) {
		this.context = context;
	}

	/**
	 * Appends one whole frame: the type id as a compact int, then the body, length first.
	 */
	public static void encode(Protocol p, Octets os) {
		// The id goes first, so the decoder can pick the stub before it reads the body.
		os.writeCompactInt(p.getTypeId());
		os.writeOctets(p.marshal());
	}
}
