/*
 * Stores table records as BSON documents in MongoDB, one collection per table name, with each
 * record's key in the _id field. The constructor only reads the "database" name and
 * "connectionUrl" settings. start creates the client, and every record call goes through
 * getCollection, so these calls only work between start and close. Records are handled through the
 * Object overloads, while the byte-array overloads throw UnsupportedOperationException. commit
 * replays a batch of changes as separate writes with no transaction around them.
 */
package xdb.storage.mongodb;

import com.google.gson.JsonObject;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import java.util.List;
import java.util.Map;

import org.bson.Document;

import xdb.Bean;
import xdb.IStorage;
import xdb.Table;
import xdb.TableData;

public class MongodbStorage implements IStorage {
    private MongoClient clientPool;
    private final String database;
    private final String connectionUrl;

    public static MongodbStorage create(JsonObject jo, List<Table<?>> tables) {
        return new MongodbStorage(jo, tables);
    }

    public MongodbStorage(JsonObject jo, List<Table<?>> tables) {
        this.database = jo.get("database").getAsString();
        this.connectionUrl = jo.get("connectionUrl").getAsString();
    }

    private MongoCollection<Document> getCollection(Table<?> table) {
        // The collection is looked up by table name on each call rather than cached.
        return clientPool.getDatabase(this.database).getCollection(table.getName());
    }

    @Override
    public void start() {
        this.clientPool = MongoClients.create(this.connectionUrl);
    }

    @Override
    public void close() {
        if (clientPool != null) {
            // Nulling the client turns a second close into a no-op.
            clientPool.close();
            clientPool = null;
        }
    }

    /**
     * Does nothing for this storage; each write is sent to the server as it happens.
     */
    @Override
    public void checkpoint() {
    }

    @Override
    public Object find(Table<?> table, Object key) {
        MongoCollection<Document> collection = getCollection(table);
        return collection.find(Filters.eq("_id", key)).first();
    }

    @Override
    public boolean replace(Table<?> table, Object key, Object value) {
        MongoCollection<Document> collection = getCollection(table);
        // Upsert inserts a new document when no _id matches, so this always returns true; value
        // must be a Document or the cast throws.
        collection.replaceOne(Filters.eq("_id", key), (Document) value, new ReplaceOptions().upsert(true));
        return true;
    }

    @Override
    public boolean remove(Table<?> table, Object key) {
        MongoCollection<Document> collection = getCollection(table);
        // True only when a document with that _id existed and was deleted.
        return collection.deleteOne(Filters.eq("_id", key)).getDeletedCount() > 0;
    }

    @Override
    public byte[] find(Table<?> table, byte[] key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean replace(Table<?> table, byte[] key, byte[] value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Table<?> table, byte[] key) {
        throw new UnsupportedOperationException();
    }

    /**
     * key and value are typed Object, so the calls below resolve to the Object overloads, not the
     * throwing byte[] ones. A null value removes the record and any other value replaces it; a
     * failure partway leaves the earlier writes applied.
     */
    @Override
    public boolean commit(Map<Table<?>, TableData> allTableDatas) {
        for (Map.Entry<Table<?>, TableData> e : allTableDatas.entrySet()) {
            Table<? extends Bean<?>> table = e.getKey();
            TableData data = e.getValue();
            int n = data.keys.size();
            for (int i = 0; i < n; i++) {
                Object key = data.keys.get(i);
                Object value = data.values.get(i);
                if (value != null) {
                    this.replace(table, key, value);
                } else {
                    this.remove(table, key);
                }
            }
        }
        return true;
    }
}
