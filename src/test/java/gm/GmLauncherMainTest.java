/*
 * Runs GmLauncher.main end to end from a JSON file that joins the database settings with a "gm"
 * section of ports, paths and accounts. Main runs on a daemon thread while the test polls the
 * console port until it listens; with test mode off, it logs in with the configured account and
 * then lists the tables.
 */
package gm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xdb.TestXdb;

class GmLauncherMainTest {
    @Test
    void mainStartsXdbAndConsoleFromConfig(@TempDir Path dir) throws Exception {
        int gmport = GmLauncherTest.freePort();
        JsonObject gm = new JsonObject();
        gm.addProperty("test", false);
        gm.addProperty("gmport", gmport);
        gm.addProperty("csport", GmLauncherTest.freePort());
        gm.addProperty("httpport", GmLauncherTest.freePort());
        gm.addProperty("httpContext", "gm");
        gm.addProperty("scriptReloadPath", dir.toString());
        JsonObject accounts = new JsonObject();
        accounts.addProperty("admin", "pw");
        gm.add("accounts", accounts);
        JsonObject conf = TestXdb.conf(TestXdb.bdb(dir.resolve("bdb")));
        conf.add("gm", gm);
        Path file = Files.writeString(dir.resolve("gm-config.json"), conf.toString());

        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Any throwable from main is kept and fails the next poll instead of leaving the loop to
        // run to its timeout.
        Thread main = new Thread(() -> {
            try {
                GmLauncher.main(new String[] {file.toString()});
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        main.setDaemon(true);
        main.start();
        Telnet c = null;
        // Polls every 100 ms for up to 30 s; a refused connection only means the console is not
        // listening yet.
        for (long end = System.currentTimeMillis() + 30_000; c == null; Thread.sleep(100)) {
            assertNull(failure.get());
            assertTrue(System.currentTimeMillis() < end, "console did not open");
            try {
                c = new Telnet(gmport);
            } catch (ConnectException e) {
                // not listening yet
            }
        }
        try (Telnet console = c) {
            assertEquals("登陆成功, account = admin", console.ask("admin login admin pw"));
            String tables = console.ask("xdb gettables");
            // role and item, registered in _Tables_, and _sys_ must all appear.
            assertTrue(tables.contains("\"role\"") && tables.contains("\"item\"") && tables.contains("\"_sys_\""), tables);
        }
    }
}
