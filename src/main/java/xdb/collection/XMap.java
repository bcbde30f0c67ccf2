/*
 * Abstract transactional map bean: subclasses encode and decode entries with key and value
 * callbacks supplied by the caller, and unmarshal reads back what marshal writes.
 */
package xdb.collection;

import common.marshal.MarshalException;
import common.marshal.Octets;

import java.util.Map;

import xdb.Bean;

public abstract class XMap<K, V> extends Bean<XMap<K, V>> implements Map<K, V> {

	/**
	 * 用于自定义编码
	 */
    abstract public void marshal(Octets os, MarshalValue<K> marshalKey,
            MarshalValue<V> marshalValue);

    /**
     * 对应于marshal的解码函数
     */
    abstract public void unmarshal(Octets os, UnmarshalValue<K> unmarshalKey,
            UnmarshalValue<V> unmarshalValue) throws MarshalException;
    
}
