package xio.codec;

import common.marshal.Octets;

/**
 * The keep-alive frame: type id 0, which no game message may take, with an empty body. Each side
 * sends it every expireTime / 2 seconds, so the peer's read timeout sees traffic on an idle link.
 */
public final class KeepAlive
{
    public static final int TYPE_ID = 0;

    /**
     * Encoded once and shared: sending copies its bytes without consuming them.
     */
    public static final Octets InsData = new Octets();

    static
    {
        // Id 0 and body length 0: Coder reads the header and the empty body, then drops the frame.
        InsData.writeCompactInt(TYPE_ID);
        InsData.writeCompactUint(0);
    }

    private KeepAlive()
    {
    }
}
