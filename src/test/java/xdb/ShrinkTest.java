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
        // a record counts as idle once the xdb clock is a second past its last access
        conf.addProperty("defaultRecordExpireTime", 1);
        TestXdb.start(conf);
    }

    @AfterAll
    static void stop() {
        Xdb.getInstance().stop();
    }

    static void waitUntilIdle() throws InterruptedException {
        long accessed = System.currentTimeMillis();
        // Polls the xdb clock, which decides idleness, and stops after six wall-clock seconds if
        // it falls behind.
        while (Time.currentTimeMillis() <= accessed + 1000 && System.currentTimeMillis() < accessed + 6000)
            Thread.sleep(5);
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
        // The checkpoint saves key 0 and leaves it clean before the other keys are touched.
        Xdb.getInstance().checkpoint();
        // Kept so the test can later tell whether shrink dropped the record and it was reloaded.
        Role savedRole = roles.select(0);
        Item savedItem = items.select("k0");
        // Reads of missing keys 1 to 2999 only fill the cache with clean absent entries.
        for (int i = 1; i < clean; i++) {
            roles.select(i);
            items.select("k" + i);
        }
        // Inserted after the checkpoint, so these 7002 keys per table stay dirty.
        assertTrue(call(() -> {
            for (int i = clean; i < n; i++) {
                roles.insert(i, new Role());
                items.insert("k" + i, new Item());
            }
            return true;
        }));
        waitUntilIdle();

        Xdb.getInstance().shrink();

        // a dropped record is loaded again from the storage as a new bean
        assertNotSame(savedRole, roles.select(0));
        assertNotSame(savedItem, items.select("k0"));
        // Dirty records survive shrink and still read back.
        for (int i = clean; i < n; i++) {
            assertNotNull(roles.select(i));
            assertNotNull(items.select("k" + i));
        }

        // the reloaded record hands its root down to the bean in its map, so a change there is saved
        assertTrue(call(() -> {
            roles.get(0).getItems().get(1).setCount(5);
            return true;
        }));
        // Saved, then read straight from storage, not through the cache.
        Xdb.getInstance().checkpoint();
        IStorage storage = Xdb.getInstance().getStorage();
        assertEquals(5, roles.createValue(storage.find(roles, roles.marshalKey(0))).getItems().get(1).getCount());
    }

    @Test
    void aRecordPutOrRemovedByATransactionStaysCachedUntilItCommits() throws Exception {
        xtable.Role roles = xtable.Role.getTable();
        assertTrue(call(() -> {
            roles.insert(20000, new Role());
            roles.insert(20001, new Role());
            return true;
        }));
        // After this checkpoint, 20000 and 20001 are clean, so shrink could drop them.
        Xdb.getInstance().checkpoint();
        // over the cache limit with records changed since the checkpoint, which shrink keeps
        assertTrue(call(() -> {
            // 10002 more records, which keeps the table over its cache limit of 10000.
            for (int i = 20002; i < 30004; i++)
                roles.insert(i, new Role());
            return true;
        }));
        waitUntilIdle();
        assertTrue(call(() -> {
            Role r = new Role();
            r.setName("put");
            roles.put(20000, r);
            roles.remove(20001);
            // Shrink runs while 20000 and 20001 are changed but not yet committed; dropping them
            // now would lose the put and the remove.
            Xdb.getInstance().shrink();
            return true;
        }));
        assertTrue(call(() -> roles.get(20000).getName().equals("put") && roles.get(20001) == null));
    }
}
