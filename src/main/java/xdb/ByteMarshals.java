/*
 * Turns keys and beans into byte arrays through a per-thread scratch Octets buffer, and fills a
 * bean back from bytes.
 */
package xdb;

import common.marshal.Octets;

public class ByteMarshals {
    /**
     * One buffer per thread, cleared at the start of every marshal call so output from an earlier
     * call never leaks into the next result.
     */
    private static ThreadLocal<Octets> tempKeyOctets = ThreadLocal.withInitial(Octets::new);

    private static Octets getAndClearTempKeyOctets(){
        Octets o = tempKeyOctets.get();
        o.clear();
        return o;
    }

    public static byte[] marshal(long key) {
        Octets os = getAndClearTempKeyOctets();
        os.writeLong(key);
        return os.copyRemainData();
    }

    public static byte[] marshal(int key) {
        Octets os = getAndClearTempKeyOctets();
        os.writeInt(key);
        return os.copyRemainData();
    }

    public static byte[] marshal(String key) {
        Octets os = getAndClearTempKeyOctets();
        os.writeString(key);
        return os.copyRemainData();
    }

    public static byte[] marshal(Octets key) {
        Octets os = getAndClearTempKeyOctets();
        os.writeOctets(key);
        return os.copyRemainData();
    }

    public static byte[] marshal(Bean<?> bean) {
        Octets os = getAndClearTempKeyOctets();
        bean.marshal(os);
        return os.copyRemainData();
    }

    public static byte[] marshalDynamic(Bean<?> bean) {
        Octets os = getAndClearTempKeyOctets();
        // Writes the bean's type id as a compact uint ahead of its fields, which marshal(Bean)
        // leaves out.
        os.writeCompactUint(Bean.Helper.getBeanTypeId(bean));
        bean.marshal(os);
        return os.copyRemainData();
    }

    /**
     * Fills the given bean in place and returns that same instance.
     */
    public static <T extends Bean<T>> T unmarshal(T bean, byte[] data){
        bean.unmarshal(Octets.wrap(data));
        return bean;
    }
}
