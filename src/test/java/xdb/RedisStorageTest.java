package xdb;

import com.google.gson.JsonObject;

class RedisStorageTest extends StorageTestBase {
    @Override
    JsonObject storage() {
        JsonObject jo = new JsonObject();
        jo.addProperty("type", "redis");
        jo.addProperty("host", "127.0.0.1");
        jo.addProperty("port", 6379);
        jo.addProperty("maxWait", 5);
        jo.addProperty("maxTotal", 4);
        jo.addProperty("maxIdle", 4);
        jo.addProperty("minIdle", 0);
        jo.addProperty("testOnBorrow", false);
        jo.addProperty("testOnReturn", false);
        jo.addProperty("testWhileIdle", false);
        jo.addProperty("minEvictableIdleTime", 60);
        jo.addProperty("timeBetweenEvictionRuns", 30);
        jo.addProperty("numTestsPerEvictionRun", 3);
        jo.addProperty("blockWhenExhausted", true);
        return jo;
    }
}
