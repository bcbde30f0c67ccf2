/*
 * Drives MongodbStorage directly against an in-memory MongoServer bound to a free local port,
 * without starting xdb. It checks the single-key operations replace, find and remove. It also
 * checks commit of TableData batches that write and then remove keys. The storage is closed before
 * the server shuts down.
 */
package xdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import xdb.storage.mongodb.MongodbStorage;

class MongodbStorageTest {
    @Test
    void replaceFindRemoveAndCommitDocuments() {
        Table<?> table = xtable.Item.getTable();
        MongoServer server = new MongoServer(new MemoryBackend());
        // Port 0 lets the system pick a free port, which is read back through getLocalAddress for
        // the connection URL.
        server.bind("127.0.0.1", 0);
        JsonObject jo = new JsonObject();
        jo.addProperty("database", "test");
        jo.addProperty("connectionUrl", "mongodb://127.0.0.1:" + server.getLocalAddress().getPort());
        MongodbStorage storage = MongodbStorage.create(jo, List.of(table));
        storage.start();
        try {
            assertTrue(storage.replace(table, "a", new Document("count", 1)));
            // replace acts as an upsert: overwriting an existing key also returns true.
            assertTrue(storage.replace(table, "a", new Document("count", 2)));
            // The stored document gains an _id field equal to the key, ahead of its own fields.
            assertEquals(new Document("_id", "a").append("count", 2), storage.find(table, "a"));
            assertTrue(storage.remove(table, "a"));
            // Removing a key that is already gone returns false rather than throwing.
            assertFalse(storage.remove(table, "a"));
            assertNull(storage.find(table, "a"));

            TableData data = new TableData(table);
            data.add("b", new Document("count", 3));
            data.add("c", new Document("count", 4));
            assertTrue(storage.commit(Map.of(table, data)));
            // After clear, the second commit carries only the removal of "b", so "c" keeps its
            // committed count of 4.
            data.clear();
            data.remove("b");
            assertTrue(storage.commit(Map.of(table, data)));
            assertNull(storage.find(table, "b"));
            assertEquals(new Document("_id", "c").append("count", 4), storage.find(table, "c"));
        } finally {
            storage.close();
            server.shutdownNow();
        }
    }
}
