/*
 * Keeps a run-time set of Client connections keyed by server id. addServer builds a Client.Conf
 * from a host:port string, copies the work group, stubs and dispatcher from this manager's Conf,
 * registers a DynamicClient and starts its reconnecting connect loop; removeServer unregisters and
 * closes it. Each DynamicClient reports its session coming and going to onAddClient and
 * onDelClient, which subclasses override.
 */
package xio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import common.collection.Int2ObjectHashMap;
import common.marshal.Octets;

import io.netty.channel.ChannelFuture;
import io.netty.channel.nio.NioEventLoopGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DynamicMultiClientManager {

	public DynamicMultiClientManager(Conf conf) {
		this.conf = conf;
	}

	public static class Conf {

		NioEventLoopGroup workGroup;
		Int2ObjectHashMap<Protocol> stubs;
		Dispatcher dispatcher;

		public NioEventLoopGroup getWorkGroup() {
			return workGroup;
		}

		public Int2ObjectHashMap<Protocol> getStubs() {
			return stubs;
		}

		public Dispatcher getDispatcher() {
			return dispatcher;
		}

		/**
		 * Must run before addServer, which copies these three values into every new client's
		 * settings.
		 */
		public void init(NioEventLoopGroup workGroup, Int2ObjectHashMap<Protocol> stubs, Dispatcher dispatcher) {
			this.workGroup = workGroup;
			this.stubs = stubs;
			this.dispatcher = dispatcher;
		}

		public void parse(JsonObject jo) {
			JsonArray servers = jo.getAsJsonArray("servers");
			for (JsonElement e : servers) {
				Client.Conf c = new Client.Conf();
				c.parse((JsonObject) e);
			}
		}
	}

	private Conf conf;
	private static final Logger logger = LoggerFactory.getLogger(DynamicMultiClientManager.class);
	private Map<Integer, DynamicClient> servers = new ConcurrentHashMap<>();

	public static class DynamicClient extends Client<Session> {

		private final DynamicMultiClientManager manager;
		private volatile int serverId;

		public DynamicClient(DynamicMultiClientManager manager, int serverId, Client.Conf conf) {
			super(conf);
			this.serverId = serverId;
			this.manager = manager;
		}

		public int getServerId() {
			return serverId;
		}

		@Override
		protected Session newSession(Xio conn) {
			return new Session(conn);
		}

		@Override
		protected void onAddSession(Session session) {
			manager.onAddClient(this);
		}

		@Override
		protected void onDelSession(Session session) {
			manager.onDelClient(this);
		}

	}

	protected DynamicClient newClient(int serverId, Client.Conf config) {
		return new DynamicClient(this, serverId, config);
	}

	protected void onAddClient(DynamicClient client) {

	}

	protected void onDelClient(DynamicClient client) {

	}

	/**
	 * The id must be registered; an unknown id gives null here and the call throws
	 * NullPointerException.
	 */
	public ChannelFuture send(int serverId, Protocol msg) {
		DynamicClient s = servers.get(serverId);
		return s.send(msg);
	}

	public ChannelFuture send(int serverId, Octets msg) {
		DynamicClient s = servers.get(serverId);
		return s.send(msg);
	}

	public void addServer(int id, String addr, int timeout) {
		// addr must be host:port; without ':' link[1] throws ArrayIndexOutOfBoundsException, and a
		// non-numeric port throws NumberFormatException.
		String[] link = addr.split(":");
		Client.Conf c = new Client.Conf();
		c.ip = link[0];
		c.port = Integer.parseInt(link[1]);
		c.workGroup = conf.workGroup;
		c.stubs = conf.stubs;
		c.dispatcher = conf.dispatcher;
		// timeout is in seconds and drives keep-alives every max(timeout / 2, 1) seconds.
		c.expireTime = timeout;
		DynamicClient client = newClient(id, c);
		// On a duplicate id the existing client stays and the new one is never connected.
		if (servers.putIfAbsent(id, client) != null) {
			logger.error("link server id: {}, addr:{} duplicate", id, addr);
			return;
		}
		client.connect();
	}

	public void removeServer(int id) {
		// Removed first so send stops finding it; doClose then stops the reconnect loop.
		DynamicClient client = servers.remove(id);
		if (client != null) {
			client.doClose();
		}
	}
}
