/*
 * Codec factory whose shared DEFAULT instance builds a new Coder for each connection.
 */
package xio.codec;

import io.netty.handler.codec.ByteToMessageCodec;

import xio.CodecFactory;
import xio.Xio;

public class WMCodec implements CodecFactory
{
    public static final CodecFactory DEFAULT = new WMCodec();

    @Override
    public ByteToMessageCodec<Object> create(Xio conn, Xio.Conf conf)
    {
        // A new instance per call is needed because Netty's ByteToMessageCodec keeps per-channel
        // state and cannot be shared.
        return new Coder(conn, conf);
    }
}
