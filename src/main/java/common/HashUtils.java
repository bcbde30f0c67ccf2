package common;

public class HashUtils {
    /**
     * 64-bit finalizer mix: every input bit affects every output bit, so neighbouring keys spread
     * over the whole range, low bits included.
     */
    public static long longHash(long key) {
        // Each xor-shift folds the high bits down so the following multiply can spread them into
        // the low bits.
        key ^= key >>> 33;
        key *= 0xff51afd7ed558ccdL;
        key ^= key >>> 33;
        key *= 0xc4ceb9fe1a85ec53L;
        key ^= key >>> 33;
        return key;
    }
}
