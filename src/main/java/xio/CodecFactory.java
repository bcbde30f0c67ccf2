/*
 * Builds the byte-to-message codec for one Xio connection from its settings.
 */
package xio;

import io.netty.handler.codec.ByteToMessageCodec;

public interface CodecFactory {
    ByteToMessageCodec<Object> create(final Xio conn, final Xio.Conf conf);
}
