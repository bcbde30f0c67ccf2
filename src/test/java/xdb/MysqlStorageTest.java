package xdb;

import com.google.gson.JsonObject;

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
}
