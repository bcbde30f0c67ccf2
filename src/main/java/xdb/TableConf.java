/*
 * Per-table cache limits: how many records to keep, and how many seconds an idle record may stay.
 */
package xdb;

final class TableConf {
	public final String name;
	public final int maxCacheRecordNum;
	public final int recordExpireTime;

	TableConf(String name, int maxCacheRecordNum, int recordExpireTime) {
		this.name = name;
		this.maxCacheRecordNum = maxCacheRecordNum;
		this.recordExpireTime = recordExpireTime;
	}
}
