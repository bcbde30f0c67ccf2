/*
 * Stores table rows in Redis as plain string values, one Redis key per row. The constructor
 * records a "name:" prefix per table id and builds the pool settings, and start must run before
 * any read or write because it is what creates the pool. Every key handed in is rewritten by
 * makeKey into prefix plus key, so tables share one keyspace without colliding. commit replays the
 * pending rows one by one as SET or DEL, with no transaction around them.
 */
package xdb.storage.redis;

import com.google.gson.JsonObject;

import common.collection.Int2ObjectHashMap;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

import xdb.IStorage;
import xdb.Table;
import xdb.TableData;

public class RedisStorage implements IStorage {
    private JedisPool jedisPool;
    private final String host;
    private final int port;
    private final JedisPoolConfig jedisPoolConfig;

    public static RedisStorage create(JsonObject jo, List<Table<?>> tables) {
        return new RedisStorage(jo, tables);
    }

    /**
     * Maps table id to the bytes of "tableName:", encoded with the platform default charset.
     */
    private final Int2ObjectHashMap<byte[]> tablePrefixBytes = new Int2ObjectHashMap<>();

    private RedisStorage(JsonObject jo, List<Table<?>> tables) {
        for (Table<?> t : tables) {
            tablePrefixBytes.put(t.getId(), (t.getName() + ":").getBytes());
        }
        this.host = jo.get("host").getAsString();
        this.port = jo.get("port").getAsInt();
        jedisPoolConfig = new JedisPoolConfig();
        // The wait setting is read in seconds and converted to milliseconds, as are the two
        // eviction times below.
        jedisPoolConfig.setMaxWaitMillis(Duration.ofSeconds((jo.get("maxWait").getAsInt())).toMillis());
        jedisPoolConfig.setMaxTotal(jo.get("maxTotal").getAsInt());
        jedisPoolConfig.setMaxIdle(jo.get("maxIdle").getAsInt());
        jedisPoolConfig.setMinIdle(jo.get("minIdle").getAsInt());
        jedisPoolConfig.setTestOnBorrow(jo.get("testOnBorrow").getAsBoolean());
        jedisPoolConfig.setTestOnReturn(jo.get("testOnReturn").getAsBoolean());
        jedisPoolConfig.setTestWhileIdle(jo.get("testWhileIdle").getAsBoolean());
        jedisPoolConfig.setMinEvictableIdleTimeMillis(Duration.ofSeconds((jo.get("minEvictableIdleTime").getAsInt())).toMillis());
        jedisPoolConfig.setTimeBetweenEvictionRunsMillis(Duration.ofSeconds((jo.get("timeBetweenEvictionRuns").getAsInt())).toMillis());
        jedisPoolConfig.setNumTestsPerEvictionRun(jo.get("numTestsPerEvictionRun").getAsInt());
        jedisPoolConfig.setBlockWhenExhausted(jo.get("blockWhenExhausted").getAsBoolean());
    }

    @Override
    public void start() {
        // The pool is created here rather than in the constructor, so getConn and everything built
        // on it needs start to have been called.
        jedisPool = new JedisPool(jedisPoolConfig, host, port);
    }

    @Override
    public void close() {
        // Assumes start has run; before that the pool field is still null.
        jedisPool.close();
    }

    public Jedis getConn() {
        return jedisPool.getResource();
    }

    /**
     * Builds prefix followed by key; for table "role" and key {1,2} the result is the 5 bytes of
     * "role:" then 1,2, 7 bytes in all.
     */
    private byte[] makeKey(Table<?> table, byte[] key) {
        final byte[] keyPrefixBytes = tablePrefixBytes.get(table.getId());
        int prefixLength = keyPrefixBytes.length;
        int newLength = prefixLength + key.length;
        byte[] newKey = new byte[newLength];
        System.arraycopy(keyPrefixBytes, 0, newKey, 0, prefixLength);
        System.arraycopy(key, 0, newKey, prefixLength, key.length);
        return newKey;
    }

    @Override
    public byte[] find(Table<?> table, byte[] key) {
        try (Jedis jedis = getConn()) {
            // Jedis returns null for a missing key, so an absent row comes back as null.
            return jedis.get(makeKey(table, key));
        }
    }

    @Override
    public boolean replace(Table<?> table, byte[] key, byte[] value) {
        try (Jedis jedis = getConn()) {
            jedis.set(makeKey(table, key), value);
        }
        // Always true: SET gives no count of new versus overwritten keys that is checked here.
        return true;
    }

    @Override
    public boolean remove(Table<?> table, byte[] key) {
        try (Jedis jedis = getConn()) {
            jedis.del(makeKey(table, key));
        }
        // Always true, even when the key did not exist.
        return true;
    }

    @Override
    public boolean commit(Map<Table<?>, TableData> allTableDatas) {
        // Each row borrows its own connection, so rows written before a failure remain in Redis.
        for (Map.Entry<Table<?>, TableData> e : allTableDatas.entrySet()) {
            Table<?> table = e.getKey();
            TableData data = e.getValue();
            int n = data.keys.size();
            for (int i = 0; i < n; i++) {
                Object key = data.keys.get(i);
                Object value = data.values.get(i);
                if (value != null) {
                    replace(table, (byte[]) key, (byte[]) value);
                } else {
                    remove(table, (byte[]) key);
                }
            }
        }
        return true;
    }

    @Override
    public void checkpoint() {
    }
}
