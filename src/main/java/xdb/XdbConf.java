/*
 * Holds database settings parsed from a JSON object: the local id, the checkpoint and shrink
 * periods, per-table cache settings with defaults for unlisted tables, and the storage section
 * handed to the storage factory.
 */
package xdb;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import common.XError;

import java.util.HashMap;
import java.util.Map;

public final class XdbConf
{
	/**
	 * Transient, so default Java and Gson serialization skip it.
	 */
	private final transient Map<String, TableConf> tablesByName = new HashMap<>();
	private int localId;
	private int checkpointPeriod;
	private int shrinkPeriod;
	private int defaultCacheRecordNum;
	private int defaultRecordExpireTime;
	private JsonObject storage;

	/**
	 * Each key is read unconditionally. Cache record counts are floored at 10000, so a configured
	 * 500 becomes 10000, and a table name listed twice throws.
	 */
	public void parse(JsonObject jo)
	{
		localId = jo.get("localId").getAsInt();
		checkpointPeriod = jo.get("checkpointPeriod").getAsInt();
		shrinkPeriod = jo.get("shrinkPeriod").getAsInt();
		defaultCacheRecordNum = Math.max(jo.get("defaultCacheRecordNum").getAsInt(), 10000);
		defaultRecordExpireTime = jo.get("defaultRecordExpireTime").getAsInt();
		JsonArray ja = jo.getAsJsonArray("tables");
		for (JsonElement e : ja) {
			JsonObject o = (JsonObject)e;
			TableConf c = new TableConf(o.get("name").getAsString(),
					Math.max(o.get("maxCacheRecordNum").getAsInt(), 10000),
					o.get("recordExpireTime").getAsInt());
			if (tablesByName.put(c.name, c) != null)
				throw new XError("XdbConfig table:" + c.name + " config duplicate");
		}
		this.storage = jo.getAsJsonObject("storage");
	}

	public int getLocalId()
	{
		return localId;
	}

	public void setLocalId(int localId)
	{
		this.localId = localId;
	}

	public int getCheckpointPeriod()
	{
		return checkpointPeriod;
	}

	public Map<String, TableConf> getTableByNames()
	{
		return tablesByName;
	}

	public TableConf getTableConf(String name)
	{
		return tablesByName.get(name);
	}

	/**
	 * Built fresh on each call from the defaults, for tables that have no entry of their own.
	 */
	public TableConf getDefaultTableConf(String name)
	{
		return new TableConf(name, defaultCacheRecordNum, defaultRecordExpireTime);
	}

	public int getShrinkPeriod()
	{
		return shrinkPeriod;
	}

	public JsonObject getStorage()
	{
		return storage;
	}
}
