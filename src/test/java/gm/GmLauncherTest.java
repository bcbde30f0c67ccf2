/*
 * Runs one GmLauncher for all tests and drives it through the text console on gmport, the HTTP
 * pages under /gm/ and the length-framed XML service on csport. Setup starts the database in a
 * shared temporary directory, adds a fixed admin account and starts the launcher in test mode with
 * script directories for run, reload and source code. Tests that switch test mode off turn it back
 * on in finally, because Gm's mode and the running launcher are shared by every test.
 */
package gm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gm.common.Admin;
import gm.scan.Reloadable;
import gm.scan.sub.CsModule;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xdb.Procedure;
import xdb.TestXdb;

class GmLauncherTest {
    @TempDir
    static Path dir;
    static int gmport;
    static int csport;
    static String http;

    /**
     * Binds port 0 so the system picks a free port, then closes the socket and returns the number
     * for the launcher to bind later.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        TestXdb.start(TestXdb.conf(TestXdb.bdb(dir.resolve("bdb"))));
        Admin.addFixedAccount("admin", "pw");
        gmport = freePort();
        csport = freePort();
        int httpport = freePort();
        http = "http://127.0.0.1:" + httpport + "/gm/";
        // In test mode commands run without login, as the console and xdb tests rely on; the cs
        // module they call comes from gm.scan.sub, below the scanned package.
        new GmLauncher().test(true).gmport(gmport).csport(csport).httpport(httpport)
                .autoScanGmPackage("gm.scan.*")
                .scriptRunPath(Files.createDirectory(dir.resolve("run")).toString())
                .scriptReloadPath(Files.createDirectory(dir.resolve("reload")).toString())
                .scriptCodePath(Files.createDirectory(dir.resolve("code")).toString())
                .start();
    }

    @Test
    void console() throws Exception {
        try (Telnet c = new Telnet(gmport)) {
            assertTrue(c.welcome.contains("help -all"));
            // Plain help gives the usage line; -all lists every module, each starting a line of
            // its own.
            assertTrue(c.ask("help").startsWith("[moduleName] [cmdName] [arg1]"));
            String all = c.ask("HELP -all");
            for (String module : new String[] {"meta", "script", "xdb", "admin", "cs"}) {
                assertTrue(all.contains("\n" + module), all);
            }
            String cmdHelp = c.ask("help cs echo");
            assertTrue(cmdHelp.startsWith("cs echo\techo"), cmdHelp);
            // Names match in any case (HELP, ECHO) and arguments split on runs of spaces and tabs;
            // echo answers its two arguments as JSON, with n as a number.
            assertEquals("{\"text\":\"hi\",\"n\":2}", c.ask("cs  ECHO\thi   2"));
            String wrongCount = c.ask("cs echo hi");
            // One argument too few is answered with an error text followed by the command's own
            // help.
            assertTrue(wrongCount.endsWith(cmdHelp) && wrongCount.length() > cmdHelp.length(), wrongCount);
            // An unknown module is answered with a text that begins with its name.
            assertTrue(c.ask("nosuch cmd").startsWith("nosuch"));
            assertEquals("bye", c.ask("quit"));
            // After quit the server closes the connection, so the next read gives end of stream.
            assertNull(c.in.readLine());
        }
        // a client that leaves without exit has its socket closed too
        try (Socket s = new Socket("127.0.0.1", gmport)) {
            s.setSoTimeout(10_000);
            // Shutting down output sends end of stream without a quit; the read loop ends only
            // once the server closes its side.
            s.shutdownOutput();
            InputStream in = s.getInputStream();
            while (in.read() != -1) {
            }
        }
    }

    @Test
    void theAcceptorGoesOnAfterOneClientFails() throws Exception {
        int port = freePort();
        BlockingQueue<Socket> handled = new LinkedBlockingQueue<>();
        AtomicBoolean first = new AtomicBoolean(true);
        // The handler throws for the first client only; the acceptor must close that socket and
        // still hand the next one to the handler.
        GmLauncher.AcceptThread.startWithPort(port, client -> {
            if (first.getAndSet(false)) {
                throw new IllegalStateException("the first client fails");
            }
            handled.add(client);
        });
        try (Socket failed = new Socket("127.0.0.1", port); Socket next = new Socket("127.0.0.1", port)) {
            failed.setSoTimeout(10_000);
            // -1 shows the failed client's socket was closed rather than left open.
            assertEquals(-1, failed.getInputStream().read());
            Socket accepted = handled.poll(10, TimeUnit.SECONDS);
            assertNotNull(accepted);
            accepted.close();
        }
    }

    @Test
    void adminLoginRaisesLevel() throws Exception {
        // Switching test mode off makes commands need a login; finally restores it for the tests
        // that rely on it.
        Gm.setTest(false);
        try (Telnet c = new Telnet(gmport)) {
            // refused: an error with an empty text, which the console does not write
            c.send("xdb gettables");
            // The refused command wrote nothing, so this ask reads the login's own answer.
            assertEquals("登陆成功, account = admin", c.ask("admin login admin pw"));
            String tables = c.ask("xdb gettables");
            assertTrue(tables.contains("\"role\"") && tables.contains("\"item\"") && tables.contains("\"_sys_\""), tables);
            // exit answers bye just as quit does.
            assertEquals("bye", c.ask("exit"));
        } finally {
            Gm.setTest(true);
        }
    }

    @Test
    void xdbCommandsOnShippedTables() throws Exception {
        // Inserts role 1 with a name, scores 10 and 20, title t1 and item 1 of count 3, plus an
        // empty item under key "k", in one procedure.
        new Procedure() {
            @Override
            protected boolean process() {
                xbean.Role r = new xbean.Role();
                r.setName("n1");
                r.getScores().add(10);
                r.getScores().add(20);
                r.getTitles().add("t1");
                xbean.Item i = new xbean.Item();
                i.setCount(3);
                r.getItems().put(1, i);
                xtable.Role.getTable().insert(1L, r);
                xtable.Item.getTable().insert("k", new xbean.Item());
                return true;
            }
        }.call();
        try (Telnet c = new Telnet(gmport)) {
            // Commands take the key first, then a path of table, field and map key.
            assertEquals("n1", c.ask("xdb get 1 role.name"));
            // set answers the old value, 3, before storing 5.
            assertEquals("3", c.ask("xdb set 1 role.items.1.count 5"));
            assertEquals("5", c.ask("xdb get 1 role.items.1.count"));
            // insertsonbean adds a fresh bean under map key 2, so items grows from one to two;
            // removing key 1 brings it back to one.
            c.ask("xdb insertsonbean 1 role.items.2");
            assertEquals("2", c.ask("xdb size 1 role.items"));
            c.ask("xdb remove 1 role.items.1");
            assertEquals("1", c.ask("xdb size 1 role.items"));
            // clear answers the content it removed, here t1.
            assertTrue(c.ask("xdb clear 1 role.titles").contains("t1"));
            assertEquals("0", c.ask("xdb size 1 role.titles"));
            // scores was not touched by the commands above and still holds 10 and 20.
            assertEquals("2", c.ask("xdb size 1 role.scores"));
            assertEquals("succ", c.ask("xdb del 1 role"));
            assertEquals("null", c.ask("xdb get 1 role"));
            // A String-keyed table takes its key the same way: "k" for item.
            assertEquals("succ", c.ask("xdb del k item"));
            assertEquals("null", c.ask("xdb get k item"));
        }
    }

    /**
     * Sends a GET with a 10 second timeout and returns the body as text.
     */
    static String get(HttpClient client, String url) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void http() throws Exception {
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        String ok = "{\"ret_code\":0,\"result\":{\"text\":\"hi\",\"n\":2}}";
        // The same echo answer comes from a query string and from a form body sent by POST,
        // wrapped with ret_code 0.
        assertEquals(ok, get(client, http + "cs/echo?text=hi&n=2"));
        assertEquals(ok, client.send(HttpRequest.newBuilder(URI.create(http + "cs/echo")).timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.ofString("text=hi&n=2")).build(), HttpResponse.BodyHandlers.ofString()).body());
        // INDEXHTML frames LEFTHTML and a right frame; LEFTHTML links each command to its
        // RIGHTHTML form, which posts to the command's URL.
        String index = get(client, http + "INDEXHTML");
        assertTrue(index.contains("src=\"LEFTHTML\"") && index.contains("name=\"right\""), index);
        String left = get(client, http + "LEFTHTML");
        assertTrue(left.contains("href=\"RIGHTHTML/cs/echo\" target=\"right\""), left);
        String right = get(client, http + "RIGHTHTML/cs/echo");
        assertTrue(right.contains("action=\"/gm/cs/echo\"") && right.contains("type=\"submit\"") && right.contains("</form>"), right);
        Gm.setTest(false);
        try {
            // With test mode off and no login, HTTP answers ret_code 4 with "forbid".
            assertEquals("{\"ret_code\":4,\"err_msg\":\"forbid\"}", get(client, http + "cs/echo?text=hi&n=2"));
        } finally {
            Gm.setTest(true);
        }
    }

    @Test
    void customServiceAnswersCsiModule() throws Exception {
        try (Socket s = new Socket("127.0.0.1", csport)) {
            s.setSoTimeout(10_000);
            // n is absent: it gets int's default
            byte[] req = "<cmd cmd_data=\"echo\" text=\"hi\"/>".getBytes(StandardCharsets.UTF_8);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // Each request is a 4-byte big-endian length, as DataOutputStream.writeInt writes it,
            // then that many bytes of UTF-8 XML; answer reads replies framed the same way.
            out.writeInt(req.length);
            out.write(req);
            DataInputStream in = new DataInputStream(s.getInputStream());
            String xml = answer(in);
            assertTrue(xml.startsWith("<cmd_command ") && xml.contains("return=\"true\"")
                    && xml.contains("text=\"hi\"") && xml.contains("n=\"0\""), xml);

            // a request over 1 KB and a second one, sent in one write: both are answered
            String text = "x".repeat(3000);
            byte[] big = ("<cmd cmd_data=\"echo\" text=\"" + text + "\" n=\"1\"/>").getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream both = new ByteArrayOutputStream();
            DataOutputStream two = new DataOutputStream(both);
            two.writeInt(big.length);
            two.write(big);
            two.writeInt(req.length);
            two.write(req);
            out.write(both.toByteArray());
            // The server must split the two by their length prefixes and answer them in the order
            // sent.
            assertTrue(answer(in).contains("text=\"" + text + "\""));
            assertTrue(answer(in).contains("text=\"hi\""));
        }
    }

    static String answer(DataInputStream in) throws Exception {
        byte[] answer = new byte[in.readInt()];
        in.readFully(answer);
        return new String(answer, StandardCharsets.UTF_8);
    }

    @Test
    void scanIsRecursiveOnlyWhenAsked() {
        // Without recursion only classes directly in gm.scan are found; CsModule sits in
        // gm.scan.sub and needs the recursive scan.
        Set<Class<?>> flat = PackageScanner.scan("gm.scan", false);
        assertTrue(flat.contains(Reloadable.class));
        assertFalse(flat.contains(CsModule.class));
        assertTrue(PackageScanner.scan("gm.scan", true).contains(CsModule.class));
    }

    @Test
    void scriptRunAndReload() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src"));
        Files.writeString(src.resolve("ScriptTask.java"),
                "public class ScriptTask implements Runnable { public void run() { System.setProperty(\"gm.script\", \"ran\"); } }");
        Files.writeString(src.resolve("Reloadable.java"),
                "package gm.scan; public class Reloadable { public static String value() { return \"new\"; } }");
        Path out = dir.resolve("out");
        // ScriptTask is compiled into the run directory, where script run loads its class by name.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", dir.resolve("run").toString(), src.resolve("ScriptTask.java").toString()));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", out.toString(), src.resolve("Reloadable.java").toString()));
        // The new Reloadable goes into the reload directory under its package-qualified file name,
        // gm.scan.Reloadable.class.
        Files.copy(out.resolve("gm/scan/Reloadable.class"), dir.resolve("reload/gm.scan.Reloadable.class"));
        // Only source goes to the code directory; compileandrun compiles it there before running.
        Files.writeString(dir.resolve("code/CodeTask.java"),
                "public class CodeTask implements Runnable { public void run() { System.setProperty(\"gm.code\", \"ran\"); } }");
        try (Telnet c = new Telnet(gmport)) {
            assertEquals("succ", c.ask("script run ScriptTask"));
            // Each task sets a system property, so a set property proves the class ran.
            assertEquals("ran", System.getProperty("gm.script"));
            assertEquals("succ", c.ask("script compileandrun CodeTask"));
            assertEquals("ran", System.getProperty("gm.code"));
            // a source that no longer compiles is not run from the class left by the last compile
            Files.writeString(dir.resolve("code/CodeTask.java"), "public class CodeTask implements Runnable { }");
            System.clearProperty("gm.code");
            String failed = c.ask("script compileandrun CodeTask");
            assertTrue(failed.contains("compile failed"), failed);
            assertNull(System.getProperty("gm.code"));
            // Before reload the Reloadable from the test classes still answers old; after script
            // reload, which reports succ per file, calls answer new.
            assertEquals("old", Reloadable.value());
            assertEquals("{\"gm.scan.Reloadable.class\":\"succ\"}", c.ask("script reload"));
            assertEquals("new", Reloadable.value());
        }
    }
}
