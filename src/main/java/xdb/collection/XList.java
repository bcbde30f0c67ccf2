/*
 * Abstract transactional list bean whose subclasses also encode and decode themselves through
 * per-element callbacks supplied by the caller, the two methods forming a matched pair.
 */
package xdb.collection;

import common.marshal.MarshalException;
import common.marshal.Octets;

import java.util.List;

import xdb.Bean;

public abstract class XList<E> extends Bean<XList<E>> implements List<E> {
	/**
	 * 用于自定义编码
	 */
    abstract public void marshal(Octets os, MarshalValue<E> marshalValue);

    /**
     * 对应于marshal的解码函数
     */
    abstract public void unmarshal(Octets os, UnmarshalValue<E> unmarshalValue)
            throws MarshalException;
}
