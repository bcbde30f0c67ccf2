/*
 * Keeps one outbound TCP connection to a configured host and port and reopens it after it drops.
 * connect queues a task on a single-thread executor that builds a one-thread Netty loop, connects,
 * schedules keep-alives on the shared work group and blocks until the channel closes. Its finally
 * block then cancels the keep-alive, shuts the loop and, unless closed is set, waits 3 seconds and
 * queues the next attempt. onConnect publishes the volatile session that send and keep-alive use,
 * and onClose clears it.
 */
package xio;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import common.collection.Int2ObjectHashMap;
import common.marshal.Octets;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xio.codec.KeepAlive;
import xio.codec.WMCodec;

public abstract class Client<T extends Session> extends Manager<T> {

	protected static final Logger logger = LoggerFactory.getLogger(Client.class);
	private final Conf conf;
	private volatile boolean closed = false;
	private volatile T session;
	private ScheduledFuture<?> keepAliveFuture;
	/**
	 * One thread means at most one connect attempt runs at a time; later submissions wait in its
	 * queue.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	public static class Conf {
		public String ip;
		public int port;
		public boolean noDelay = true;
		public int socketSendBuff = 0x80000;
		public int socketRecvBuff = 0x80000;
		public int sessionSendBuff = 0x80000;
		public int sessionRecvBuff = 0x80000;
		public int maxMsgSize = 0x4000000;
		public boolean reconnect = true;
		public int initReconnectInterval = 1;
		public int maxReconnectInterval = 64;
		public int expireTime = 10;
		public CodecFactory codecFactory = WMCodec.DEFAULT;

		/**
		 * Not read by parse; these must be set in code before connect, and workGroup runs the
		 * keep-alive task.
		 */
		public NioEventLoopGroup workGroup;
		public Int2ObjectHashMap<Protocol> stubs;
		public Dispatcher dispatcher;

		/**
		 * Only keys present overwrite fields; unknown keys are ignored, and the JSON key addr
		 * fills ip.
		 */
		public void parse(JsonObject jo) {
			for (Map.Entry<String, JsonElement> e : jo.entrySet()) {
				JsonElement v = e.getValue();
				switch (e.getKey()) {
					case "addr":
						ip = v.getAsString();
						break;
					case "port":
						port = v.getAsInt();
						break;
					case "socketSendBuff":
						socketSendBuff = v.getAsInt();
						break;
					case "socketRecvBuff":
						socketRecvBuff = v.getAsInt();
						break;
					case "sessionSendBuff":
						sessionSendBuff = v.getAsInt();
						break;
					case "sessionRecvBuff":
						sessionRecvBuff = v.getAsInt();
						break;
					case "maxMsgSize":
						maxMsgSize = v.getAsInt();
						break;
					case "expireTime":
						expireTime = v.getAsInt();
						break;
					case "noDelay":
						noDelay = v.getAsBoolean();
						break;
				}
			}
		}

		public Xio.Conf newConnectionConf() {
			return new Xio.Conf(this.noDelay, this.socketSendBuff, this.socketRecvBuff, this.sessionSendBuff,
								this.sessionRecvBuff, this.maxMsgSize, this.expireTime, this.codecFactory, this.stubs);
		}
	}

	public Client(Conf conf) {
		this.conf = conf;
	}

	public void connect() {
		executor.submit(() -> {
			EventLoopGroup group = new NioEventLoopGroup(1);
			try {
				Bootstrap b = new Bootstrap();
				b.group(group).channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, conf.noDelay)
				 .option(ChannelOption.SO_SNDBUF, conf.socketSendBuff)
				 .option(ChannelOption.SO_RCVBUF, conf.socketRecvBuff).handler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						// Each new channel takes the next id from the inherited counter, so the
						// first is 1 and every reconnect gets a new one.
						new Xio(Client.this, conf.newConnectionConf(), sessionId.incrementAndGet(), ch, conf.dispatcher);
					}
				});
				// Blocks the executor thread; a failed connect throws here, is logged, and the
				// finally block retries.
				ChannelFuture f = b.connect(conf.ip, conf.port).sync();
				final Channel channel = f.channel();
				// Seconds, by integer division: expireTime 10 gives 5, while 1 gives 0 and is
				// raised to 1.
				long keepAliveSendInterval = Math.max(conf.expireTime / 2, 1);
				keepAliveFuture = conf.workGroup
						.scheduleWithFixedDelay(this::doKeepAlive, keepAliveSendInterval, keepAliveSendInterval, TimeUnit.SECONDS);
				// Blocking until close holds the single thread for the connection's lifetime, so
				// no second attempt starts alongside it.
				channel.closeFuture().sync();
			} catch (Exception e) {
				logger.error("Client {} connect error!", this, e);
			} finally {
				if (keepAliveFuture != null) {
					keepAliveFuture.cancel(true);
					keepAliveFuture = null;
				}
				group.shutdownGracefully();
				if (!closed) {
					try {
						TimeUnit.SECONDS.sleep(3);
						// Queues a new task rather than recursing: this task ends first, then the
						// executor runs the next attempt.
						connect();
					} catch (Exception e) {
						logger.error("Client {} reconnect error!", this, e);
					}
				} else {
					// A closed client connects no more, so its executor thread ends with this task.
					executor.shutdown();
				}
			}
		});
	}

	public Conf getConf() {
		return conf;
	}

	private void doKeepAlive() {
		logger.debug("== do keep alive ==");
		// Reads the volatile field once so the check and send use the same session even if onClose
		// clears it meanwhile.
		Session c = session;
		if (c != null) {
			c.send(KeepAlive.InsData);
		}
	}

	/**
	 * Setting closed before closing the session stops the connect loop from resubmitting when the
	 * channel's close future completes. A connection still being made is closed by onConnect.
	 */
	public void doClose() {
		this.closed = true;
		Session c = session;
		if (c != null) {
			c.close();
		}
	}

	@Override
	protected void onConnect(Xio conn) {
		session = newSession(conn);
		conn.setContext(session);
		onAddSession(session);
		if (closed) {
			session.close();
		}
	}

	@Override
	protected void onClose(Xio conn) {
		// A close from a connection that is no longer current is ignored, so it cannot clear a
		// newer session.
		if (session == null || session.getXio() != conn) {
			return;
		}
		if (session != null) {
			onDelSession(session);
			session = null;
		}
	}

	@Override
	public T getSession(long sid) {
		throw new UnsupportedOperationException();
	}

	public T getSession() {
		return session;
	}

	public ChannelFuture send(Protocol msg) {
		// Needs a live connection: session is null before the first connect and after each close
		// until onConnect runs again.
		return session.send(msg);
	}

	public ChannelFuture send(Octets msg) {
		return session.send(msg);
	}

	public ChannelFuture send(final Collection<Protocol> msgs) {
		return session.send(msgs);
	}

	public ChannelFuture send2(final Collection<Octets> msgs) {
		return session.send2(msgs);
	}

	@Override
	public String toString() {
		return "Client{" + "ip='" + conf.ip + '\'' + ", port=" + conf.port + ", session=" + session + '}';
	}
}
