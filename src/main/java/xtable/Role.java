/*
 * Binds the "role" table, keyed by long, to xbean.Role values through one shared instance that
 * unmarshals stored byte arrays into fresh beans.
 */
package xtable;

import xdb.ByteMarshals;
import xdb.TableLong;

public final class Role extends TableLong<xbean.Role> {
	private static final Role table = new Role();

	private Role() {
		super("role", true);
	}

	public static Role getTable() {
		return table;
	}

	@Override
	public xbean.Role newValue() {
		return new xbean.Role();
	}

	@Override
	public xbean.Role createValue(Object data) {
		return ByteMarshals.unmarshal(new xbean.Role(), (byte[]) data);
	}
}
