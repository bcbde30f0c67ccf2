/*
 * Owns the process-wide database: registries of tables and storage factories, the order of startup
 * and shutdown, id allocation, and the periodic checkpoint and shrink passes. start registers the
 * tables, builds a TableData buffer for each persistent table, creates the configured storage, and
 * then starts the checkpoint and the executor. checkpoint drains the dirty values queued by
 * committed transactions, together with the system table's dirties, into those buffers and commits
 * them to storage, firing events before and after.
 */
package xdb;

import com.google.gson.JsonObject;

import common.Time;
import common.XError;
import common.collection.Object2ObjectHashMap;
import common.event.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xdb.storage.bdb.BDBStorage;
import xdb.storage.mysql.MysqlStorage;
import xdb.storage.redis.RedisStorage;

public class Xdb
{
	private static final Xdb ins = new Xdb();

	/**
	 * Static registries: by table id in insertion order, and as a list in registration order;
	 * createStorage passes the list, non-persistent tables included.
	 */
	private static final Map<Integer, Table<?>> tableByIds = new LinkedHashMap<>();
	private static final List<Table<?>> tables = new ArrayList<>();

	private final static Map<String, IStorageFactory> storageFactories = new HashMap<>();
	
	private xdb.XdbConf conf;

	public static final class BeforeStop extends Event
	{
	}

	public static final class AfterStop extends Event
	{
	}

	public static final class BeforeCheckpoint extends Event
	{
	}

	public static final class AfterCheckpoint extends Event
	{
	}

	public static Xdb getInstance()
	{
		return ins;
	}

	/**
	 * A repeated id throws, and the table is then not added to the list.
	 */
	public static void register(Table table)
	{
		if (tableByIds.put(table.getId(), table) != null)
			throw new XError(String.format("table id:%d duplicate", table.getId()));
		tables.add(table);
	}

	public final XdbConf getConf()
	{
		return conf;
	}

	/**
	 * Can run only once, because a second call throws when the storage types are registered again.
	 * Class.forName initialises the generated table class after the system table is registered,
	 * and buffers are built after that, so they cover every table registered by then.
	 */
	public boolean start(XdbConf conf) throws Exception
	{
		this.conf = conf;

		registerStorage("bdb", BDBStorage::create);
		registerStorage("mysql", MysqlStorage::create);
		registerStorage("redis", RedisStorage::create);

		register(TableSys.getTable());
		Class.forName("xtable._Tables_");

        for (Table<?> t : tables) {
            if(t.isPersistent()) {
                allTableDatas.put(t, new TableData(t));
            }
        }

		// The storage object's type field names the factory; an unknown type throws.
		JsonObject jo = conf.getStorage();
		String type = jo.get("type").getAsString();

		storage = getInstance().createStorage(type, jo);
		if (storage == null) {
			throw new XError("storage:" + type + " create fail");
		}

		storage.start();

		for (Table table: tables) {
			table.setConf(getTableConf(table));
		}

		TableSys.getTable().init(conf.getLocalId());

		checkpoint = new Checkpoint();
		checkpoint.start();

		XdbExecutor xdbExecutor = XdbExecutor.getInstance();
		xdbExecutor.start();
		Time.startZeroTimeUpdate(xdbExecutor);

		return true;
	}
	
	public Map<Integer, Table<?>> getTables()
    {
        return tableByIds;
    }
	
	private IStorage storage;

	public IStorage getStorage()
	{
		return storage;
	}

	public interface IStorageFactory {
		IStorage create(JsonObject jo, List<Table<?>> tables);
	}

	/**
	 * Returns null for an unregistered type.
	 */
	public IStorage createStorage(String type, JsonObject jo)
	{
		IStorageFactory sf = storageFactories.get(type);
		return sf != null ? sf.create(jo, tables) : null;
	}

	public void registerStorage(String type, IStorageFactory factory)
	{
		if (storageFactories.putIfAbsent(type, factory) != null) {
			throw new XError("storage:" + type + " exists");
		}
	}

	/**
	 * The null checks let stop run after a start that failed partway; the executor stops before
	 * the checkpoint and storage close.
	 */
	public void stop()
	{
		new BeforeStop().trigger();

		XdbExecutor.getInstance().stop();

		if (checkpoint != null)
			checkpoint.close();

		if (storage != null)
			storage.close();

		new AfterStop().trigger();
	}

	private TableConf getTableConf(Table table)
	{
		String tableName = table.getName();
		TableConf tconf = conf.getTableConf(tableName);
		return tconf != null ? tconf : conf.getDefaultTableConf(tableName);
	}

	private static final int DEFAULT_ID_STEP = 4096;

	/**
	 * Ids come from the system table, grouped by table name here and by the given group below,
	 * using the local id and a step of 4096.
	 */
	public long nextId(Table table)
	{
		return TableSys.getTable().nextId(table.getName(), this.conf.getLocalId(), DEFAULT_ID_STEP);
	}

	public long nextId(String idGroup)
	{
		return TableSys.getTable().nextId(idGroup, this.conf.getLocalId(), DEFAULT_ID_STEP);
	}

	private Checkpoint checkpoint;
	private final Object2ObjectHashMap<Table<?>, TableData> allTableDatas = new Object2ObjectHashMap<>();

	void checkpoint()
	{
		Trace.debug("checkpoint begin.");
		long dirtyNum = 0;
		// Each pass reuses the same buffers, so they are cleared first.
		allTableDatas.values().forEach(TableData::clear);

		new BeforeCheckpoint().trigger();

		long t1 = System.currentTimeMillis();

        Set<TValue> otherDirties = Transaction.getAllTxnDirties();
		TableSys sys = TableSys.getTable();
		Map<Object, Object> sysDirties = sys.getDirties();
		for (Map.Entry<Object, Object> e : sysDirties.entrySet()) {
			Object key = e.getKey();
			Object value = e.getValue();
			dirtyNum += 1;
            // System-table dirties go in as given, without marshalling.
            allTableDatas.get(sys).add(key, value);
		}
		// A value with data is written marshalled, and one whose data is null is removed. Only
		// persistent tables queue dirties, so each table here has a buffer.
		for (TValue tvalue : otherDirties) {
			tvalue.saveAndClearDirty();
			Table<?> table = tvalue.getTable();
			Bean<?> data = tvalue.getData();
			Object key = tvalue.getKeyObject();
			TableData tableData = allTableDatas.get(table);
			if (data  != null) {
				tableData.add(key, table.marshalValue(data));
				Trace.debug("xdb:flush dirty. replace key:{}, value:{}", key, tvalue);
			} else {
				tableData.remove(key);
				Trace.debug("xdb:flush dirty. remove key:{}, value:{}", key, tvalue);
			}
			dirtyNum += 1;
		}
		// Clears the shared set that getAllTxnDirties returned.
		otherDirties.clear();
		long t2 = System.currentTimeMillis();
		storage.commit(allTableDatas);
		long t3 = System.currentTimeMillis();
		// t2-t1 covers draining and marshalling and t3-t2 the storage commit; nothing is logged
		// when no record was dirty.
		if (dirtyNum > 0L) {
			Trace.info("checkpoint end. save time:{} ms. commit time:{} ms, dirty num:{}",
					(t2-t1), (t3-t2), dirtyNum);
		}
        storage.checkpoint();
        new AfterCheckpoint().trigger();
	}

	void shrink(){
		Trace.debug("shrink begin.");
		long beginTime = System.currentTimeMillis();

		for (Table table : tables) {
			table.shrink();
		}

		long endTime = System.currentTimeMillis();
		Trace.debug("shrink end. cost time {} ms", endTime - beginTime);
	}
}
