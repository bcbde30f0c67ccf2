package gm.scan;

/**
 * No @Module: the scan skips it. Script reload replaces value() in the test.
 */
public class Reloadable {
    /**
     * Returns "old" until a reload replaces it; the test reads that change.
     */
    public static String value() {
        return "old";
    }
}
