/*
 * Tests the xio networking layer end to end over loopback, with real servers and clients sharing
 * one two-thread Netty event loop group. Received messages are looked up in a stub map by type id,
 * decoded, and handed by a ProtocolDispatcher to processors that push them into per-test queues.
 * Session add and delete callbacks append strings to the events queue, and awaitEvents drains it,
 * which is how tests wait for asynchronous connects and closes. Most tests start their own server
 * on a free port, closeServer closes it after each test, and the group is shut down once after all
 * tests.
 */
package xio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.IOUtils;
import common.collection.Int2ObjectHashMap;
import common.marshal.Octets;

import io.netty.channel.nio.NioEventLoopGroup;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XioTest {
    /**
     * Type id 1 with a single string body; the instance kept in stubs acts as a prototype whose
     * newObject gives a fresh Msg to unmarshal into. text starts empty so marshal is never handed
     * null.
     */
    static class Msg extends Protocol {
        String text = "";

        Msg() {
        }

        Msg(String text) {
            this.text = text;
        }

        @Override
        public int getTypeId() {
            return 1;
        }

        @Override
        public Protocol newObject() {
            return new Msg();
        }

        @Override
        public void marshal(Octets os) {
            os.writeString(text);
        }

        @Override
        public void unmarshal(Octets os) {
            text = os.readString();
        }
    }

    /** A message type with a stub but no processor. */
    static class Unhandled extends Msg {
        /**
         * Type id 2 is put in stubs so it decodes, but no dispatcher in this class registers a
         * processor for it; the test expects that to close the link.
         */
        @Override
        public int getTypeId() {
            return 2;
        }

        @Override
        public Protocol newObject() {
            return new Unhandled();
        }
    }

    /**
     * Static, so every test reuses it as boss and work group for servers and as work group for
     * clients; stopGroup shuts it down after the last test.
     */
    static final NioEventLoopGroup group = new NioEventLoopGroup(2);
    /**
     * Keyed by the same numbers getTypeId returns; filled once in stubs() before any test.
     */
    static final Int2ObjectHashMap<Protocol> stubs = new Int2ObjectHashMap<>();
    /**
     * JUnit's default lifecycle builds a new instance for each test method, so these queues and
     * the counter start empty in every test.
     */
    final BlockingQueue<Msg> serverGot = new LinkedBlockingQueue<>();
    final BlockingQueue<Msg> clientGot = new LinkedBlockingQueue<>();
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    final AtomicInteger keepAlives = new AtomicInteger();
    TestServer server;

    class TestServer extends Server<Session> {
        TestServer(Conf conf) {
            super(conf);
        }

        @Override
        protected void onAddSession(Session s) {
            events.add("server add");
        }

        @Override
        protected void onDelSession(Session c) {
            events.add("server del");
        }

        @Override
        public void onKeepAlive(Xio conn) {
            keepAlives.incrementAndGet();
        }

        /**
         * Exposes the protected register so a test can map a server id to a session.
         */
        void registerServerId(int serverId, Session s) {
            register(serverId, s);
        }
    }

    class TestClient extends Client<Session> {
        TestClient(Conf conf) {
            super(conf);
        }

        @Override
        protected Session newSession(Xio conn) {
            return new Session(conn);
        }

        @Override
        protected void onAddSession(Session s) {
            events.add("client add");
        }

        @Override
        protected void onDelSession(Session c) {
            events.add("client del");
        }
    }

    @BeforeAll
    static void stubs() {
        stubs.put(1, new Msg());
        stubs.put(2, new Unhandled());
    }

    @AfterAll
    static void stopGroup() {
        group.shutdownGracefully();
    }

    int startServer(int maxMsgSize, int expireTime) throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the
        // server can bind that port.
        try (ServerSocket ss = new ServerSocket(0)) {
            port = ss.getLocalPort();
        }
        ProtocolDispatcher d = new ProtocolDispatcher();
        // Records the message, then echoes it back through the session the server set as the
        // message context.
        d.register(Msg.class, msg -> {
            serverGot.add(msg);
            ((Session) msg.getContext()).send(new Msg("echo " + msg.text));
        });
        Server.Conf conf = new Server.Conf();
        conf.ip = "127.0.0.1";
        conf.port = port;
        conf.maxMsgSize = maxMsgSize;
        conf.expireTime = expireTime;
        conf.bossGroup = group;
        conf.workGroup = group;
        conf.stubs = stubs;
        conf.dispatcher = d;
        server = new TestServer(conf);
        server.open();
        return port;
    }

    @AfterEach
    void closeServer() {
        if (server != null) {
            server.close();
        }
    }

    Client.Conf clientConf(int port, int expireTime) {
        ProtocolDispatcher d = new ProtocolDispatcher();
        d.register(Msg.class, clientGot::add);
        Client.Conf c = new Client.Conf();
        c.ip = "127.0.0.1";
        c.port = port;
        c.expireTime = expireTime;
        c.workGroup = group;
        c.stubs = stubs;
        c.dispatcher = d;
        return c;
    }

    /**
     * Returns only once both sides have reported the new session, so the link is usable on each
     * end.
     */
    TestClient connect(int port, int expireTime) throws Exception {
        TestClient c = new TestClient(clientConf(port, expireTime));
        c.connect();
        awaitEvents("client add", "server add");
        return c;
    }

    /**
     * Waits for each expected event in any order; events not in the set are taken off the queue
     * and dropped. Each poll waits up to 8 seconds, and a timeout fails with the events still
     * missing.
     */
    void awaitEvents(String... expected) throws Exception {
        java.util.Set<String> want = new java.util.HashSet<>(java.util.List.of(expected));
        while (!want.isEmpty()) {
            String e = events.poll(8, TimeUnit.SECONDS);
            assertNotNull(e, "waiting for " + want);
            want.remove(e);
        }
    }

    /**
     * Rechecks every 20 ms and fails once 8 seconds have passed.
     */
    static void await(BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!cond.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    @Test
    void clientAndServerExchangeMessagesThroughTheDispatcher() throws Exception {
        int port = startServer(1024, 60);
        TestClient client = connect(port, 60);
        client.send(new Msg("hello"));
        Msg got = serverGot.poll(5, TimeUnit.SECONDS);
        assertEquals("hello", got.text);
        // On a fresh server the test expects its first session under id 1.
        Session serverSession = server.getSession(1);
        assertSame(serverSession, got.getContext());
        Msg echo = clientGot.poll(5, TimeUnit.SECONDS);
        assertEquals("echo hello", echo.text);
        assertSame(client.getSession(), echo.getContext());
        client.doClose();
    }

    @Test
    void aMessageWithNoProcessorOrOverTheSizeLimitClosesTheLink() throws Exception {
        // With a 32-byte limit, the 100-character message sent later is over the size and must
        // close the link.
        int port = startServer(32, 60);
        TestClient client = connect(port, 60);
        client.send(new Unhandled());
        awaitEvents("client del", "server del");
        client.doClose();

        TestClient big = connect(port, 60);
        big.send(new Msg("x".repeat(100)));
        awaitEvents("client del", "server del");
        // The oversized message never reached the server processor.
        assertNull(serverGot.poll());
        big.doClose();
    }

    @Test
    void anIdleLinkStaysOpenThroughKeepAlives() throws Exception {
        // An expire time of 2 s and a 4.5 s sleep span more than two expire periods, so the link
        // survives only if keep-alives arrive; at least 2 are counted.
        int port = startServer(1024, 2);
        TestClient client = connect(port, 2);
        Thread.sleep(4500);
        assertNull(events.poll(), "the idle link closed");
        assertTrue(keepAlives.get() >= 2);
        assertEquals(1, server.getSessionCount());
        client.doClose();
    }

    @Test
    void broadcastReachesEverySession() throws Exception {
        int port = startServer(1024, 60);
        TestClient a = connect(port, 60);
        TestClient b = connect(port, 60);
        // Both clients write into the shared clientGot queue, so one poll per client is expected.
        server.broadcast(new Msg("all"));
        assertEquals("all", clientGot.poll(5, TimeUnit.SECONDS).text);
        assertEquals("all", clientGot.poll(5, TimeUnit.SECONDS).text);
        a.doClose();
        b.doClose();
    }

    @Test
    void aRegisteredServerIdGoesWithItsSession() throws Exception {
        int port = startServer(1024, 60);
        TestClient client = connect(port, 60);
        Session s = server.getSession(1);
        server.registerServerId(42, s);
        int serverId = 42;
        assertSame(s, server.getServer(serverId));
        client.doClose();
        awaitEvents("client del", "server del");
        // Closing the session also drops its server id mapping.
        assertNull(server.getServer(serverId));
    }

    @Test
    void dynamicClientsAreAddedUsedAndRemoved() throws Exception {
        int port = startServer(1024, 60);
        DynamicMultiClientManager.Conf conf = new DynamicMultiClientManager.Conf();
        ProtocolDispatcher d = new ProtocolDispatcher();
        d.register(Msg.class, clientGot::add);
        conf.init(group, stubs, d);
        DynamicMultiClientManager mgr = new DynamicMultiClientManager(conf) {
            @Override
            protected void onAddClient(DynamicClient client) {
                events.add("client add " + client.getServerId());
            }

            @Override
            protected void onDelClient(DynamicClient client) {
                events.add("client del " + client.getServerId());
            }
        };
        // The address is given as "ip:port"; id 5 is the key used by send and removeServer.
        mgr.addServer(5, "127.0.0.1:" + port, 60);
        awaitEvents("client add 5", "server add");
        mgr.send(5, new Msg("via manager"));
        assertEquals("via manager", serverGot.poll(5, TimeUnit.SECONDS).text);
        mgr.removeServer(5);
        awaitEvents("client del 5", "server del");

        // removed while still connecting: the link that comes up afterwards is closed
        mgr.addServer(6, "127.0.0.1:" + port, 60);
        // Removed before its link is up: the server still sees the link come up and go down, and
        // its session count falls back to 0.
        mgr.removeServer(6);
        awaitEvents("server add", "server del");
        await(() -> server.getSessionCount() == 0);
    }

    @Test
    void aClientConnectsAgainAfterTheServerDropsIt() throws Exception {
        int port = startServer(1024, 60);
        TestClient client = connect(port, 60);
        // The server closes the link; the client reconnects by itself, so a del pair is followed
        // by a second add pair.
        server.getSession(1).close();
        awaitEvents("client del", "server del");
        awaitEvents("client add", "server add");
        // The add event can come before the client's session is set, so this waits for it before
        // sending.
        await(() -> client.getSession() != null);
        client.send(new Msg("again"));
        assertEquals("again", serverGot.poll(5, TimeUnit.SECONDS).text);
        client.doClose();
    }

    @Test
    void ioUtilsEncodesAndDecodesAMessage() {
        byte[] bytes = IOUtils.encodeProtocolBytes(new Msg("bytes"));
        Msg back = (Msg) IOUtils.decodeProtocolBytes(bytes, stubs);
        assertEquals("bytes", back.text);
        Int2ObjectHashMap<Protocol> none = new Int2ObjectHashMap<>();
        // With an empty stub map the type id is unknown and decoding yields null.
        assertNull(IOUtils.decodeProtocolBytes(bytes, none));
    }
}
