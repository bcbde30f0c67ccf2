package xdb.collection;

/**
 * newBeanList and newBeanMap pick the variant by valueTypeIsBean; the bean variants also move each
 * element's root when it is added or removed.
 */
public final class Utils {

    public static <E> XList<E> newBeanList(boolean valueTypeIsBean) {
		XList<E> list = valueTypeIsBean ? new XList2() : new XList1<>();
		return list;
	}

	public static <E> XSet<E> newBeanSet() {
		XSet<E> set = new XSet1<>();
		return set;
	}

	public static <K, V> XMap<K, V> newBeanMap(boolean valueTypeIsBean) {
		XMap<K, V> map = valueTypeIsBean ? new XMap2() : new XMap1<>();
		return map;
	}
}
