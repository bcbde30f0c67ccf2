package xdb;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;

/**
 * Starts the one Xdb of the test JVM on a storage of the caller's choice.
 */
public final class TestXdb {
    public static JsonObject bdb(Path dbHome) {
        JsonObject storage = new JsonObject();
        // The "type" value picks the storage implementation and is read back to open a second
        // instance on the same config.
        storage.addProperty("type", "bdb");
        storage.addProperty("dbHome", dbHome.toString());
        return storage;
    }

    /**
     * Top level of the config as XdbConf.parse reads it; checkpoints and shrinks are left to the
     * test (an hour apart).
     */
    public static JsonObject conf(JsonObject storage) {
        JsonObject jo = new JsonObject();
        jo.addProperty("localId", 1);
        jo.addProperty("checkpointPeriod", 3600);
        jo.addProperty("shrinkPeriod", 3600);
        jo.addProperty("defaultCacheRecordNum", 10000);
        jo.addProperty("defaultRecordExpireTime", 3600);
        // No per-table entries, so the tables used run on the defaults above.
        jo.add("tables", new JsonArray());
        jo.add("storage", storage);
        return jo;
    }

    public static void start(JsonObject conf) throws Exception {
        // Parsing comes first, so a config that XdbConf rejects fails before Xdb starts.
        XdbConf c = new XdbConf();
        c.parse(conf);
        Xdb.getInstance().start(c);
    }
}
