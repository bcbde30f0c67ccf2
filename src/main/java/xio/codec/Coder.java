package xio.codec;

import common.IOUtils;
import common.marshal.Octets;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;
import io.netty.handler.codec.TooLongFrameException;

import java.util.List;

import xio.Protocol;
import xio.Xio;

/**
 * Codec of one connection. A frame is the type id (compact int), the body length (compact uint)
 * and the body, as Protocol.encode writes it.
 */
public class Coder extends ByteToMessageCodec<Object>
{
    private static final Encoder.ProtocolEncoder protocolEncoder = Encoder.protocolEncoder();
    private static final Encoder.OctetsEncoder octetsEncoder = Encoder.octetsEncoder();
    private final Xio xio;
    private final Xio.Conf conf;

    public Coder(Xio xio, Xio.Conf conf)
    {
        this.xio = xio;
        this.conf = conf;
    }

    /**
     * A Protocol is framed by Protocol.encode, an Octets goes out as it stands.
     */
    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) throws Exception
    {
        if (msg instanceof Protocol) {
            protocolEncoder.encode(ctx, (Protocol) msg, out);
        } else {
            // Anything that is not a Protocol must be an Octets, or the cast throws.
            octetsEncoder.encode(ctx, (Octets) msg, out);
        }
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception
    {
        while (true) {
            in.markReaderIndex();
            long type = readVarint(in);
            // A negative type means its bytes have not all arrived, so the length is not read.
            long size = type < 0 ? -1 : readVarint(in);
            if (size < 0) {
                // the header itself is not complete yet
                in.resetReaderIndex();
                return;
            }
            // Checked before allocating, so a bad length cannot force a huge array.
            if (size > conf.maxMsgSize) {
                throw new TooLongFrameException("message size " + size + " over " + conf.maxMsgSize + ", " + xio);
            }
            if (in.readableBytes() < size) {
                // Rewinds to the frame start, so the whole header is read again when more bytes
                // arrive.
                in.resetReaderIndex();
                return;
            }
            byte[] body = new byte[(int) size];
            in.readBytes(body);
            // Zigzag decoding: 3 becomes -2 and 2 becomes 1.
            int typeId = ((int) type >>> 1) ^ -((int) type & 1);
            if (typeId == KeepAlive.TYPE_ID) {
                xio.getManager().onKeepAlive(xio);
                // Keep-alives go only to the manager and never to the pipeline.
                continue;
            }
            Octets os = Octets.wrap(body);
            // Without stubs, every message goes to onUnknownMessage.
            Protocol p = conf.stubs != null ? IOUtils.decodeProtocolBodyOctets(typeId, os, conf.stubs) : null;
            if (p != null) {
                out.add(p);
            } else {
                xio.getManager().onUnknownMessage(xio, typeId, os);
            }
        }
    }

    /**
     * Reads one base-128 varint, or returns -1 when its bytes have not all arrived.
     */
    private static long readVarint(ByteBuf in)
    {
        long v = 0;
        // Reads five bytes at most; if the fifth has its high bit set, this throws.
        for (int shift = 0; shift < 35; shift += 7) {
            if (!in.isReadable()) {
                return -1;
            }
            int b = in.readByte();
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return v;
            }
        }
        throw new TooLongFrameException("bad compact integer");
    }
}
