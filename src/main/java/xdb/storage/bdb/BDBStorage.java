/*
 * Persists table records in a Berkeley DB JE environment, one database per table, with raw byte
 * keys and values. The constructor opens the transactional environment under the configured home
 * directory. start must then open each table's database and register it by name and id, since
 * every read and write looks the database up by table id. Writes from put, commit, replace and
 * remove pass no explicit transaction, and commits use no-sync durability, so checkpoint is what
 * forces the log to disk. close shuts each database and then the environment, and only does so
 * once.
 */
package xdb.storage.bdb;

import com.google.gson.JsonObject;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.Durability;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.Transaction;
import com.sleepycat.je.TransactionConfig;

import common.IOUtils;
import common.XError;
import common.collection.Int2ObjectHashMap;
import common.marshal.Octets;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xdb.Bean;
import xdb.IStorage;
import xdb.Table;
import xdb.TableData;
import xdb.Trace;

public final class BDBStorage implements IStorage {
    public static IStorage create(JsonObject jo, List<Table<?>> tables) {
        return new BDBStorage(jo, tables);
    }

    private final Environment env;
    private final DatabaseConfig dbConf;
    private final Map<String, Database> databaseByNames = new HashMap<>();
    /**
     * Both maps hold the same Database handles; the id map serves all record operations, while the
     * name map serves duplicate checks and close.
     */
    private final Int2ObjectHashMap<Database> databasesByIds = new Int2ObjectHashMap<>();
    private final List<Table> tables;
    /**
     * Guarded by the lock on this; it turns a second close into a no-op.
     */
    private boolean closed = false;
    private Durability txnDurability;

    private BDBStorage(JsonObject jo, List<Table<?>> tables) {
        this.tables = new ArrayList<>(tables);
        // Requires a "dbHome" string in the configuration; a missing key makes jo.get return null
        // and the call fails here.
        String dbHome = jo.get("dbHome").getAsString();
        IOUtils.makeDirectories(dbHome);
        EnvironmentConfig envConf = new EnvironmentConfig();
        envConf.setAllowCreate(true);
        envConf.setTransactional(true);
        // Commits reach the log without fsync, so recent writes can be lost in a system crash
        // until checkpoint flushes the log.
        this.txnDurability = Durability.COMMIT_NO_SYNC;
        envConf.setDurability(txnDurability);

        this.dbConf = new DatabaseConfig();
        dbConf.setAllowCreate(true);
        dbConf.setTransactional(true);
        TransactionConfig txnConf = new TransactionConfig();
        txnConf.setDurability(txnDurability);
        this.env = new Environment(new File(dbHome), envConf);
    }

    @Override
    public void start() {
        // Databases are opened here rather than in the constructor, so the record methods below
        // only work after start.
        for (Table table : tables) {
            addTable(table);
        }
    }

    private void addTable(Table table) {
        String dbname = table.getName();
        int dbid = table.getId();
        // allowCreate in dbConf creates the database on first open; the handle is opened before
        // the duplicate checks below.
        Database db = this.env.openDatabase(null, dbname, dbConf);
        Trace.debug("database open. id:{} name:{}", dbid, dbname);
        // A name clash throws before the id map is touched, while an id clash throws after the
        // name is already registered.
        if (this.databaseByNames.putIfAbsent(dbname, db) != null) {
            throw new XError("table:" + dbname + " exist");
        }
        if (this.databasesByIds.putIfAbsent(dbid, db) != null) {
            throw new XError("table:" + dbid + " exists");
        }
    }

    private boolean putData(Transaction txn, Database db, byte[] key, byte[] value) {
        Trace.debug("BDBStorage.putData  key:{}", key);
        DatabaseEntry keyEntry = new DatabaseEntry(key);
        DatabaseEntry data = new DatabaseEntry(value);
        // A null transaction on a transactional database makes JE auto-commit this single write,
        // so each record is committed on its own.
        OperationStatus status = db.put(txn, keyEntry, data);
        return status == OperationStatus.SUCCESS;
    }

    private boolean delData(Transaction txn, Database db, byte[] key) {
        Trace.debug("BDBStorage.delData. key:{}", key);
        DatabaseEntry keyEntry = new DatabaseEntry(key);
        // Deleting an absent key yields NOTFOUND and so false; the callers in this class ignore
        // the result.
        OperationStatus status = db.delete(txn, keyEntry);
        return status == OperationStatus.SUCCESS;
    }

    @Override
    public void close() {
        synchronized (this) {
            Trace.info("BDBStorage.close begin.");
            if (this.closed) {
                return;
            }
            this.closed = true;

            for (Map.Entry<String, Database> e : this.databaseByNames.entrySet()) {
                Database db = e.getValue();
                String tableName = e.getKey();
                String name = db.getDatabaseName();
                Trace.debug("BDBStorage.close table <{}, {}> close begin.", tableName, name);
                db.close();
                Trace.debug("BDBStorage.close table <{}, {}> close topEnd.", tableName, name);
            }
            // Every database handle is closed before the environment, as JE requires.
            this.env.close();
            Trace.info("BDBStorage.close end.");
        }
    }

    /**
     * Takes records grouped by table id, and an empty value deletes its key: {3: {k1: [7,8], k2:
     * []}} writes k1 and deletes k2 in table 3. Any exception is logged and turned into false, but
     * records written before it stay committed, since each write commits separately.
     */
    public boolean put(Map<Integer, Map<Octets, Octets>> tableDatasMap) {
        long t1 = System.currentTimeMillis();
        long t2 = System.currentTimeMillis();
        try {
            for (Map.Entry<Integer, Map<Octets, Octets>> e : tableDatasMap.entrySet()) {
                int tableid = e.getKey();
                Database db = this.databasesByIds.get(tableid);
                for (Map.Entry<Octets, Octets> e2 : e.getValue().entrySet()) {
                    Octets value = e2.getValue();
                    // an empty value marks a deleted record
                    if (value.size() != 0) {
                        putData(null, db, e2.getKey().array(), value.array());
                    } else {
                        delData(null, db, e2.getKey().array());
                    }
                }
            }
            long t3 = System.currentTimeMillis();
            Trace.info("BDBStorage.put subCommit cost time:{}, total cost time:{}", t3 - t2, t3 - t1);
            return true;
        } catch (Exception e) {
            Trace.error("BDBStorage.put ", e);
            return false;
        }
    }

    @Override
    public byte[] find(Table<?> table, byte[] key) {
        DatabaseEntry keyEntry = new DatabaseEntry(key);
        DatabaseEntry data = new DatabaseEntry();
        // READ_COMMITTED sees only committed data without holding a read lock; a missing key gives
        // NOTFOUND and so a null result.
        OperationStatus status = this.databasesByIds.get(table.getId()).get(null, keyEntry, data, LockMode.READ_COMMITTED);
        if (status == OperationStatus.SUCCESS) {
            return data.getData();
        }
        return null;
    }

    @Override
    public boolean replace(Table<?> table, byte[] key, byte[] value) {
        Trace.debug("BDBStorage.putData  key:{}", key);
        DatabaseEntry keyEntry = new DatabaseEntry(key);
        DatabaseEntry data = new DatabaseEntry(value);
        // put overwrites the value of an existing key or inserts a new one.
        OperationStatus status = this.databasesByIds.get(table.getId()).put(null, keyEntry, data);
        return status == OperationStatus.SUCCESS;
    }

    @Override
    public boolean remove(Table<?> table, byte[] key) {
        DatabaseEntry keyEntry = new DatabaseEntry(key);
        OperationStatus status = this.databasesByIds.get(table.getId()).delete(null, keyEntry);
        return status == OperationStatus.SUCCESS;
    }

    /**
     * TableData keys and values are parallel lists, entry i of one pairing with entry i of the
     * other, and a null value deletes the key. Both must be byte arrays or the casts throw.
     * Returns true without checking the individual write results.
     */
    @Override
    public boolean commit(Map<Table<?>, TableData> allTableDatas) {
        for (Map.Entry<Table<?>, TableData> e : allTableDatas.entrySet()) {
            Table<? extends Bean<?>> table = e.getKey();
            TableData data = e.getValue();
            Database db = this.databasesByIds.get(table.getId());
            int n = data.keys.size();
            for (int i = 0; i < n; i++) {
                Object key = data.keys.get(i);
                Object value = data.values.get(i);
                if (value != null) {
                    this.putData(null, db, (byte[]) key, (byte[]) value);
                } else {
                    this.delData(null, db, (byte[]) key);
                }
            }
        }
        return true;
    }

    @Override
    public void checkpoint() {
        // Passing true fsyncs the log, which makes writes done under COMMIT_NO_SYNC durable.
        this.env.flushLog(true);
        Trace.debug("BDBStorage.checkpoint succ.");
    }
}
