package xdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xdb.Proc.call;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

import xbean.Item;
import xbean.Role;

/**
 * Starts Xdb on the storage of the subclass, stops it and reads the records back cold through a
 * new storage instance. Keys come from the clock, since MySQL and Redis keep rows across runs.
 */
abstract class StorageTestBase {
    abstract JsonObject storage();

    @Test
    void recordsAndIdsStandInStorageAfterStop() throws Exception {
        JsonObject storage = storage();
        TestXdb.start(TestXdb.conf(storage));
        xtable.Role roles = xtable.Role.getTable();
        xtable.Item items = xtable.Item.getTable();
        long id = System.currentTimeMillis();
        String key = "k" + id;
        String group = "g" + id;
        assertTrue(call(() -> {
            Role r = new Role();
            r.setName("n");
            r.getScores().add(5);
            r.getTitles().add("t");
            r.getItems().put(1, new Item());
            roles.insert(id, r);
            roles.insert(id + 1, new Role());
            Item item = new Item();
            item.setCount(3);
            items.insert(key, item);
            return true;
        }));
        // Saving here puts the first transaction in storage, so the second one tests changes made
        // on top of saved records.
        Xdb.getInstance().checkpoint();
        // after the save: a change deep inside one record, and a saved record removed
        assertTrue(call(() -> {
            roles.get(id).getItems().get(1).setCount(9);
            roles.delete(id + 1);
            return true;
        }));
        long nextId = Xdb.getInstance().nextId(group);
        Xdb.getInstance().stop();

        // A separate storage instance of the same type and config reads what was written, not what
        // Xdb still caches.
        IStorage cold = Xdb.getInstance().createStorage(storage.get("type").getAsString(), storage);
        cold.start();
        try {
            assertEquals("Role{name=n, scores={5}, titles={t}, items={1=Item{count=9}}}",
                    roles.createValue(cold.find(roles, roles.marshalKey(id))).toString());
            assertNull(cold.find(roles, roles.marshalKey(id + 1)));
            assertEquals(3, items.createValue(cold.find(items, items.marshalKey(key))).getCount());
            TableSys sys = TableSys.getTable();
            // The saved counter for the group must be the last id handed out plus 4096.
            assertEquals(nextId + 4096, sys.createValue(cold.find(sys, sys.marshalKey(1))).nextids.get(group));
        } finally {
            // Closed in finally so a failed assertion still releases the storage.
            cold.close();
        }
    }
}
