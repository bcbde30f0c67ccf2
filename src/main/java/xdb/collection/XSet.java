/*
 * Abstract Set that is also a Bean, serialized to and from Octets through element marshal and
 * unmarshal callbacks supplied by the caller.
 */
package xdb.collection;

import common.marshal.MarshalException;
import common.marshal.Octets;

import java.util.Set;

import xdb.Bean;

@SuppressWarnings("EqualsAndHashcode")
public abstract class XSet<E> extends Bean<XSet<E>> implements Set<E> {
	public abstract void marshal(Octets os, Bean.MarshalValue<E> marshalValue);

	public abstract void unmarshal(Octets os, Bean.UnmarshalValue<E> unmarshalValue) throws MarshalException;
}
