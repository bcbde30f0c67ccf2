/*
 * Accepts inbound TCP connections on a configured address and keeps a session for each. open binds
 * with the boss and work groups, choosing an epoll or NIO server channel by the boss group's type;
 * each accepted channel gets an Xio with the next id, and onConnect stores its Session by that id.
 * register also indexes a session by a server id, onClose removes it from both maps, and a
 * fixed-delay task on the work group sends keep-alives to every session until close.
 */
package xio;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import common.collection.Int2ObjectHashMap;
import common.collection.LongConcurrentHashMap;
import common.marshal.Octets;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xio.codec.KeepAlive;
import xio.codec.WMCodec;

public abstract class Server<T extends Session> extends Manager<T> {

	protected static final Logger logger = LoggerFactory.getLogger(Server.class);
	private final LongConcurrentHashMap<T> sessions = new LongConcurrentHashMap<>();
	/**
	 * Filled only by register, so sessions that never register are absent.
	 */
	private final LongConcurrentHashMap<T> sessionsByServerId = new LongConcurrentHashMap<>();
	private final Conf conf;
	private ServerChannel serverChannel;
	private ScheduledFuture<?> keepAliveFuture;

	public static class Conf {
		/**
		 * Binds all local IPv4 interfaces unless parse sets addr.
		 */
		public String ip = "0.0.0.0";
		public int port;
		public boolean noDelay = true;
		public int backlog = 1024;
		public int socketSendBuff = 0x80000;
		public int socketRecvBuff = 0x80000;
		public int sessionSendBuff = 0x80000;
		public int sessionRecvBuff = 0x80000;
		public int maxMsgSize = 0x4000000;
		public int expireTime = 60;
		public transient CodecFactory codecFactory = WMCodec.DEFAULT;

		/**
		 * transient keeps these runtime objects out of Gson and Java serialization; they are set
		 * in code, not by parse.
		 */
		public transient EventLoopGroup bossGroup;
		public transient EventLoopGroup workGroup;
		public transient Int2ObjectHashMap<Protocol> stubs;
		public transient Dispatcher dispatcher;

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
					case "backlog":
						backlog = v.getAsInt();
						break;
				}
			}
		}

		public Xio.Conf newConnectionConf() {
			return new Xio.Conf(this.noDelay, this.socketSendBuff, this.socketRecvBuff, this.sessionSendBuff,
								this.sessionRecvBuff, this.maxMsgSize, this.expireTime, this.codecFactory, this.stubs);
		}
	}

	public Server(Conf conf) {
		this.conf = conf;
	}

	public void open() {
		ServerBootstrap b = new ServerBootstrap();
		// The channel class must match the event loop type, since an epoll group cannot run NIO
		// channels and the reverse; open does not wait for the bind to finish.
		serverChannel = (ServerChannel) b.group(conf.bossGroup, conf.workGroup)
		 .channel(conf.bossGroup instanceof EpollEventLoopGroup
				  ? EpollServerSocketChannel.class
				  : NioServerSocketChannel.class)
		 .option(ChannelOption.SO_BACKLOG, conf.backlog).childHandler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) throws Exception {
				new Xio(Server.this, conf.newConnectionConf(), sessionId.incrementAndGet(), ch, conf.dispatcher);
			}
		}).bind(conf.ip, conf.port).channel();
		// Integer division: expireTime 60 gives 30 seconds, and anything below 2 is raised to 1.
		long keepAliveSendInterval = Math.max(conf.expireTime / 2, 1);
		keepAliveFuture =
				conf.workGroup
						.scheduleWithFixedDelay(this::doKeepAlive, keepAliveSendInterval, keepAliveSendInterval, TimeUnit.SECONDS);
		logger.info("{} bind {}:{}", this.getClass().getName(), conf.ip, conf.port);
	}

	@Override
	protected T newSession(Xio conn) {
		// Unchecked cast: a subclass whose T is not Session itself must override this.
		return (T) new Session(conn);
	}

	@Override
	public T getSession(long sid) {
		return sessions.get(sid);
	}

	/**
	 * Counts connections accepted and not yet closed.
	 */
	public int getSessionCount() {
		return sessions.size();
	}

	public T getServer(long serverId) {
		return sessionsByServerId.get(serverId);
	}

	@Override
	protected void onDelSession(T c) {
	}

	/**
	 * A later register with the same server id replaces the index entry; the old session stays
	 * connected and in sessions.
	 */
	protected void register(int serverId, Session session) {
		session.setServerId(serverId);
		T oldSession = sessionsByServerId.put(serverId, (T) session);
		logger.info("{} register session id:{} server id:{}, replaced old session:{}",
					this.getClass().getName(),
					session.getSessionId(),
					serverId,
					oldSession);
	}

	public Conf getConf() {
		return conf;
	}

	/**
	 * A second call does nothing; open sessions are not closed here.
	 */
	public void close() {
		if (serverChannel != null) {
			serverChannel.close();
			serverChannel = null;
			// false lets a keep-alive pass already running finish.
			keepAliveFuture.cancel(false);
			keepAliveFuture = null;
		}
	}

	private void doKeepAlive() {
		logger.debug("== do keep alive ==");
		Iterator<T> it = sessions.valuesIterator();
		while (it.hasNext()) {
			T s = it.next();
			s.send(KeepAlive.InsData);
		}
	}

	public void broadcast(Protocol msg) {
		// Skips encoding when nobody is connected.
		if (sessions.isEmpty()) {
			return;
		}
		Octets data = new Octets();
		// Encoded once and the same bytes sent to every session.
		Protocol.encode(msg, data);
		Iterator<T> it = sessions.valuesIterator();
		while (it.hasNext()) {
			T s = it.next();
			s.send(data);
		}
	}

	public void broadcast(Octets data) {
		if (sessions.isEmpty()) {
			return;
		}
		Iterator<T> it = sessions.valuesIterator();
		while (it.hasNext()) {
			T s = it.next();
			s.send(data);
		}
	}

	@Override
	protected void onConnect(Xio conn) {
		T session = newSession(conn);
		conn.setContext(session);
		// Stored before onAddSession so the hook can already find it through getSession.
		this.sessions.put(conn.getSessionId(), session);
		logger.info("{} onAddSession session:{}", this.getClass().getName(), conn);
		onAddSession(session);
	}

	@Override
	protected void onClose(Xio conn) {
		T session = this.sessions.remove(conn.getSessionId());
		// Removes only while the mapping still points at this session, so closing a replaced
		// session leaves its successor indexed.
		boolean remove = this.sessionsByServerId.remove(session.getServerId(), session);
		logger.info("{} onDelSession session:{} removed {}, server id:{}",
					this.getClass().getName(),
					session,
					remove,
					session.getServerId());
		onDelSession(session);
	}

	/**
	 * sid must belong to an open session; an unknown id throws NullPointerException.
	 */
	public ChannelFuture send(long sid, Protocol msg) {
		return sessions.get(sid).send(msg);
	}

	public ChannelFuture send(long sid, Octets msg) {
		return sessions.get(sid).send(msg);
	}

	public ChannelFuture send(long sid, Collection<Protocol> msgs) {
		return sessions.get(sid).send(msgs);
	}

	public ChannelFuture send2(long sid, Collection<Octets> msgs) {
		return sessions.get(sid).send2(msgs);
	}
}
