package xdb;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;

import java.util.Map;

import org.junit.jupiter.api.Test;

import xbean.Item;

class MysqlStorageTest extends StorageTestBase {
    @Override
    JsonObject storage() {
        JsonObject jo = new JsonObject();
        jo.addProperty("type", "mysql");
        jo.addProperty("userName", "root");
        jo.addProperty("password", "");
        jo.addProperty("url", "jdbc:mysql://db.server/test");
        jo.addProperty("db.servers", "127.0.0.1:3306");
        jo.addProperty("db.batch", true);
        jo.addProperty("initialSize", 1);
        jo.addProperty("maxTotal", 4);
        jo.addProperty("maxIdle", 4);
        jo.addProperty("minIdle", 0);
        jo.addProperty("maxWaitMillis", 5000);
        return jo;
    }

    @Test
    void aTableWhoseBatchFailsMakesTheCommitFail() {
        xtable.Item items = xtable.Item.getTable();
        // A separate storage built from the same configuration, started here and closed in
        // finally.
        IStorage storage = Xdb.getInstance().createStorage("mysql", storage());
        storage.start();
        try {
            TableData data = new TableData(items);
            // the id column holds 40 bytes at most
            data.add(items.marshalKey("k".repeat(60)), items.marshalValue(new Item()));
            // A 60-character key exceeds that column, so its batch fails and commit returns false
            // instead of throwing.
            assertFalse(storage.commit(Map.of(items, data)));
        } finally {
            storage.close();
        }
    }
}
