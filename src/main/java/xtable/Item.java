/*
 * Binds the "item" table, keyed by String, to xbean.Item values through one shared instance: keys
 * are marshalled to bytes, and stored byte arrays are unmarshalled into fresh beans.
 */
package xtable;

import xdb.ByteMarshals;
import xdb.TableRef;

public final class Item extends TableRef<String, xbean.Item> {
	private static final Item table = new Item();

	private Item() {
		super("item", true);
	}

	public static Item getTable() {
		return table;
	}

	@Override
	public Object marshalKey(Object key) {
		return ByteMarshals.marshal((String) key);
	}

	@Override
	public xbean.Item newValue() {
		return new xbean.Item();
	}

	@Override
	public xbean.Item createValue(Object data) {
		return ByteMarshals.unmarshal(new xbean.Item(), (byte[]) data);
	}
}
