/*
 * Factory helpers that pick the list or map implementation by whether values are beans; sets
 * always get XSet1.
 */
package xdb.collection;

public final class Utils {

    public static <E> XList<E> newBeanList(boolean valueTypeIsBean) {
		return valueTypeIsBean ? new XList2() : new XList1<>();
	}

	public static <E> XSet<E> newBeanSet() {
		return new XSet1<>();
	}

	public static <K, V> XMap<K, V> newBeanMap(boolean valueTypeIsBean) {
		return valueTypeIsBean ? new XMap2() : new XMap1<>();
	}
}
