package xdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xdb.Proc.call;

import com.google.gson.JsonObject;

import common.Time;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xbean.Item;
import xbean.Role;

class ShrinkTest {
    @TempDir
    static Path dbHome;

    @BeforeAll
    static void start() throws Exception {
        JsonObject conf = TestXdb.conf(TestXdb.bdb(dbHome));
        // a record counts as idle as soon as the xdb clock has moved past its last access
        conf.addProperty("defaultRecordExpireTime", 0);
        TestXdb.start(conf);
    }

    @AfterAll
    static void stop() {
        Xdb.getInstance().stop();
    }

    /**
     * Per table 10002 cached keys, above the cache limit of 10000: key 0 saved and clean, keys up
     * to 2999 read but absent (clean), the other 7002 changed since the checkpoint. Shrink may drop
     * at most 3000 clean ones before reaching its target of 6666, so it walks every record.
     */
    @Test
    void shrinkDropsIdleCleanRecordsAndKeepsDirtyOnes() throws Exception {
        xtable.Role roles = xtable.Role.getTable();
        xtable.Item items = xtable.Item.getTable();
        int clean = 3000;
        int n = 10002;
        assertTrue(call(() -> {
            Role r = new Role();
            r.getItems().put(1, new Item());
            roles.insert(0, r);
            items.insert("k0", new Item());
            return true;
        }));
        Xdb.getInstance().checkpoint();
        Role savedRole = roles.select(0);
        Item savedItem = items.select("k0");
        for (int i = 1; i < clean; i++) {
            roles.select(i);
            items.select("k" + i);
        }
        assertTrue(call(() -> {
            for (int i = clean; i < n; i++) {
                roles.insert(i, new Role());
                items.insert("k" + i, new Item());
            }
            return true;
        }));
        long accessed = System.currentTimeMillis();
        while (Time.currentTimeMillis() <= accessed && System.currentTimeMillis() < accessed + 5000)
            Thread.sleep(5);

        Xdb.getInstance().shrink();

        // a dropped record is loaded again from the storage as a new bean
        assertNotSame(savedRole, roles.select(0));
        assertNotSame(savedItem, items.select("k0"));
        for (int i = clean; i < n; i++) {
            assertNotNull(roles.select(i));
            assertNotNull(items.select("k" + i));
        }

        // the reloaded record hands its root down to the bean in its map, so a change there is saved
        assertTrue(call(() -> {
            roles.get(0).getItems().get(1).setCount(5);
            return true;
        }));
        Xdb.getInstance().checkpoint();
        IStorage storage = Xdb.getInstance().getStorage();
        assertEquals(5, roles.createValue(storage.find(roles, roles.marshalKey(0))).getItems().get(1).getCount());
    }
}
