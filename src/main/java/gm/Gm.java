/*
 * Holds process-wide GM settings in static fields: a test-mode flag and four script-related path
 * strings, each with a plain getter and setter. GmCmd reads isTest to skip its authority check.
 */
package gm;

public class Gm {
    /**
     * Only this flag is volatile, so a change made by one thread is visible to other threads; the
     * path fields have no such guarantee.
     */
    private static volatile boolean isTest;
    private static String scriptReloadPath;
    private static String scriptRunPath;
    private static String scriptCodePath;
    private static String complileClassPath;
    
    public static boolean isTest() {
        return isTest;
    }
    
    public static void setTest(boolean isTest) {
        Gm.isTest = isTest;
    }

    public static String getScriptReloadPath() {
        return scriptReloadPath;
    }

    public static void setScriptReloadPath(String scriptReloadPath) {
        Gm.scriptReloadPath = scriptReloadPath;
    }
    
    public static String getScriptRunPath() {
		return scriptRunPath;
	}
    
    public static void setScriptRunPath(String scriptRunPath) {
		Gm.scriptRunPath = scriptRunPath;
	}
    
    public static String getScriptCodePath() {
        return scriptCodePath;
    }

    public static void setScriptCodePath(String scriptCodePath) {
        Gm.scriptCodePath = scriptCodePath;
    }

    public static String getComplileClassPath() {
        return complileClassPath;
    }

    public static void setComplileClassPath(String complileClassPath) {
        Gm.complileClassPath = complileClassPath;
    }
}
