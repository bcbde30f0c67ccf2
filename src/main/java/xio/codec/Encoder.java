/*
 * Outbound encoders: one copies an Octets value straight into Netty's output buffer, the other
 * first serializes a Protocol into a per-thread scratch Octets and then copies that.
 */
package xio.codec;

import common.marshal.Octets;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import xio.Protocol;

public class Encoder
{
    public static OctetsEncoder octetsEncoder()
    {
        return new OctetsEncoder();
    }

    public static ProtocolEncoder protocolEncoder()
    {
        return new ProtocolEncoder();
    }

    /**
     * 写出 Octets 类型数据
     */
    static class OctetsEncoder extends MessageToByteEncoder<Octets>
    {
        @Override
        protected void encode(ChannelHandlerContext ctx, Octets msg, ByteBuf out) throws Exception
        {
            msg.writeTo(out);
        }
    }

    /**
     * 写出协议
     */
    static class ProtocolEncoder extends MessageToByteEncoder<Protocol>
    {
        /**
         * Each encoding thread keeps one scratch buffer with a starting capacity of 10 * 1024,
         * reused across messages so no new Octets is allocated per message.
         */
        private static final ThreadLocal<Octets> localOss = ThreadLocal.withInitial(() -> {
            return new Octets(10 * 1024);
        });

        @Override
        protected void encode(ChannelHandlerContext ctx, Protocol msg, ByteBuf out) throws Exception
        {
            Octets outputBuff = getAndClear();

            // encode 协议内容
            Protocol.encode(msg, outputBuff);
            outputBuff.writeTo(out);
        }

        private static Octets getAndClear()
        {
            Octets bs = localOss.get();
            // Clearing is required because the buffer still holds the previous message's bytes.
            bs.clear();
            return bs;
        }
    }
}
