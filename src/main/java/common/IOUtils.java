/*
 * Creates directories on demand and converts protocol objects to and from bytes. The encoded form
 * is a compact-int type id followed by the body that marshal writes. Decoding reads that id, looks
 * up a prototype stub in the supplied map, and unmarshals into a fresh object from newObject. Each
 * thread reuses its own Octets for encoding and another for decoding, so those overloads need no
 * locking.
 */
package common;

import common.collection.Int2ObjectHashMap;
import common.marshal.Octets;

import java.io.File;

import xio.Protocol;

public class IOUtils {
    /**
     * Does nothing when the path is already a directory. Throws XError when the path exists as a
     * plain file or when mkdirs returns false.
     */
    public static void makeDirectories(String dir) {
        File dirFile = new File(dir);
        if (dirFile.exists()) {
            if (!dirFile.isDirectory()) {
                throw new XError("dir:" + dir + "exists, but isn't directory");
            }
        } else {
            if (!dirFile.mkdirs()) {
                throw new XError("dir:" + dir + " create fail");
            }
        }
    }

    private static final ThreadLocal<Octets> tempEncode = ThreadLocal.withInitial(Octets::new);

    public static byte[] encodeProtocolBytes(Protocol p) {
        return encodeProtocolBytes(p, tempEncode.get());
    }

    public static byte[] encodeProtocolBytes(Protocol p, Octets os) {
        // Clearing first drops anything already in os, so the result holds only this protocol's id
        // and body.
        os.clear();
        os.writeCompactInt(p.getTypeId());
        p.marshal(os);
        return os.copyRemainData();
    }

    private static final ThreadLocal<Octets> tempDecode = ThreadLocal.withInitial(Octets::new);

    public static Protocol decodeProtocolBytes(byte[] bytes, Int2ObjectHashMap<Protocol> stubs) {
        Octets os = tempDecode.get();
        os.replace(bytes);
        return decodeProtocolOctets(os, stubs);
    }

    public static Protocol decodeProtocolOctets(Octets os, Int2ObjectHashMap<Protocol> stubs) {
        int type = os.readCompactInt();
        Protocol stub = stubs.get(type);
        if (stub == null) { // not found protocol stub.
            return null;
        }
        // The body is read into the object that newObject returns, not into the stub held by the
        // map.
        Protocol p = stub.newObject();
        p.unmarshal(os);
        return p;
    }

    public static Protocol decodeProtocolBodyBytes(int type, byte[] bytes, Int2ObjectHashMap<Protocol> stubs) {
        Octets os = tempDecode.get();
        os.replace(bytes);
        return decodeProtocolBodyOctets(type, os, stubs);
    }

    /**
     * Used when the type id travels outside the byte stream, so no id is read here. An unknown
     * type also returns null.
     */
    public static Protocol decodeProtocolBodyOctets(int type, Octets os, Int2ObjectHashMap<Protocol> stubs) {
        Protocol stub = stubs.get(type);
        if (stub == null) { // not found protocol stub.
            return null;
        }
        Protocol p = stub.newObject();
        p.unmarshal(os);
        return p;
    }
}
