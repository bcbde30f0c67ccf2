/*
 * Wraps one Netty connection as a session: the constructor applies socket options and installs a
 * read-timeout handler, a codec built by the configured factory, and the session itself as the
 * last pipeline handler. Inbound bytes pass through the timeout and codec stages and arrive here
 * as decoded Protocol objects. Each one is stamped with the session's context object and handed to
 * the dispatcher. Activation and closing are reported to the Manager, and any pipeline exception
 * closes the channel, which then triggers the close report.
 */
package xio;

import common.collection.Int2ObjectHashMap;
import common.marshal.Octets;

import io.netty.channel.Channel;
import io.netty.channel.ChannelConfig;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Xio extends ChannelDuplexHandler
{
    private static final Logger logger = LoggerFactory.getLogger(Xio.class);
    
    /**
     * 会话管理
     */
    private final Manager manager;

    /**
     * Session Id
     */
    private final long sessionId;

    /**
     * Netty 的 Channel
     */
    private final Channel channel;

    /**
     * 协议分发器
     */
    private final Dispatcher dispatcher;

    /**
     * Session 配置
     */
    private final Conf conf;

    /**
     * Caller-owned value attached to every received message in onRecv; messages read before
     * setContext is called carry the earlier value, null at first.
     */
    private Object context;

    public Xio(Manager manager, Conf conf, long sessionId, Channel channel, Dispatcher dispatcher)
    {
        this.manager = manager;
        this.conf = conf;
        this.sessionId = sessionId;
        this.channel = channel;
        this.dispatcher = dispatcher;

        ChannelConfig cc = channel.config();
        cc.setOption(ChannelOption.TCP_NODELAY, conf.noDelay);
        cc.setOption(ChannelOption.SO_SNDBUF, conf.socketSendBuff);
        cc.setOption(ChannelOption.SO_RCVBUF, conf.socketRecvBuff);

        // add handler to pipeline
        ChannelPipeline pipeline = channel.pipeline();
        // Netty's int constructor takes seconds; if nothing is read within expireTime seconds, the
        // handler raises a timeout through exceptionCaught below, which closes the channel.
        pipeline.addLast("ReadTimeout", new ReadTimeoutHandler(conf.expireTime));
        // Order matters: inbound data passes the timeout, then this codec, so channelRead here
        // receives whatever the codec decodes, while writes made on the channel pass back out
        // through the codec.
        pipeline.addLast("coder", conf.codecFactory.create(this, conf));
        pipeline.addLast("dispatcher", this);
    }

    @Override
    public String toString()
    {
        return "Xio{" + "sid=" + sessionId + ", channel=" + channel + '}';
    }

    public Manager getManager()
    {
        return manager;
    }

    public long getSessionId()
    {
        return sessionId;
    }

    public String getAddress()
    {
        // Requires the channel to be a SocketChannel; yields the remote IP text only, without the
        // port.
        return ((SocketChannel) channel).remoteAddress().getAddress().getHostAddress();
    }

    public Object getContext()
    {
        return context;
    }

    public void setContext(Object context)
    {
        this.context = context;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx)
    {
        logger.info("channel inactive, {}", ctx);
        manager.onClose(this);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception
    {
        logger.info("channel active, {}", ctx);
        manager.onConnect(this);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception
    {
        logger.info("channel exception, {}", ctx, cause);
        // Closing fires channelInactive, which reports the session to the manager, so an error
        // needs no separate cleanup here.
        ctx.close();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg)
    {
        // The cast requires the codec to emit Protocol objects; any other type throws
        // ClassCastException, which Netty passes to exceptionCaught.
        onRecv((Protocol) msg);
    }

    /**
     * 绑定会话上下文并分发解码后的协议
     *
     * @param msg 协议对象
     */
    private void onRecv(Protocol msg)
    {
        msg.setContext(context);
        logger.debug("== recv:{}", msg);
        dispatcher.dispatch(msg);
    }

    public ChannelFuture send(Protocol msg)
    {
        logger.debug("== send:{}", msg);
        return channel.writeAndFlush(msg);
    }

    public ChannelFuture send(Octets msg)
    {
        logger.debug("== send:{}", msg);
        return channel.writeAndFlush(msg);
    }

    public ChannelFuture send(Collection<Protocol> msgs)
    {
        // Messages are queued without flushing and flushed once after the loop, so the batch goes
        // out together.
        for (Protocol msg : msgs) {
            channel.write(msg);
        }
        // The returned future is created already succeeded and is not tied to the outcome of the
        // individual writes.
        return channel.flush().newSucceededFuture();
    }

    public ChannelFuture send2(Collection<Octets> msgs)
    {
        for (Octets msg : msgs) {
            channel.write(msg);
        }
        return channel.flush().newSucceededFuture();
    }

    public void close()
    {
        channel.close();
    }

    /**
     * Settings shared by sessions: the socket values are applied in the Xio constructor,
     * expireTime feeds the read timeout, and the whole object is passed to the codec factory,
     * which may read the remaining fields.
     */
    public static class Conf
    {
        public final boolean noDelay;
        public final int socketSendBuff;
        public final int socketRecvBuff;
        public final int sessionSendBuff;
        public final int sessionRecvBuff;
        public final int maxMsgSize;
        public final int expireTime;
        public final CodecFactory codecFactory;
        public Int2ObjectHashMap<Protocol> stubs;

        public Conf(boolean noDelay, int socketSendBuff, int socketRecvBuff, int sessionSendBuff, int sessionRecvBuff,
                int maxMsgSize, int expireTime, CodecFactory codecFactory, Int2ObjectHashMap<Protocol> stubs)
        {
            this.noDelay = noDelay;
            this.socketSendBuff = socketSendBuff;
            this.socketRecvBuff = socketRecvBuff;
            this.sessionSendBuff = sessionSendBuff;
            this.sessionRecvBuff = sessionRecvBuff;
            this.maxMsgSize = maxMsgSize;
            this.expireTime = expireTime;
            this.codecFactory = codecFactory;
            this.stubs = stubs;
        }
    }
}
