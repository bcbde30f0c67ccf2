/*
 * Declares no members, so it behaves exactly like ConcurrentHashMap.
 */
package common.collection;

import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentLinkedHashMap<K, V> extends ConcurrentHashMap<K, V> {
}
