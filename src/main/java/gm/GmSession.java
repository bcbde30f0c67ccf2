/*
 * Holds per-thread GM state in a ThreadLocal: the logged-in role, auth level, GM account and a
 * free-form data map. init must run on a thread before current returns a session there, and
 * destory clears it.
 */
package gm;

import java.util.HashMap;
import java.util.Map;

public class GmSession {
    public static final String CHARSET_KEY = "charset";

    private static ThreadLocal<GmSession> current = new ThreadLocal<>();

    private long roleid;
    private AuthLevel authLevel = AuthLevel.Inherit;
    private String gmAccount;
    private Map<String, Object> dataMap;

    public static void init() {
        current.set(new GmSession());
    }

    public static GmSession current() {
        return current.get();
    }

    public static void destory() {
        current.remove();
    }

    public long getRoleid() {
        // Zero means no role has logged in; getRoleid throws in that case, while tryGetRoleid
        // returns the zero.
        if (roleid == 0) {
            throw new GmException("请先使用GM命令role login xxx登陆GM");
        }
        return roleid;
    }

    public void setRoleid(long roleid) {
        this.roleid = roleid;
    }

    public long tryGetRoleid() {
        return roleid;
    }

    public AuthLevel getAuthLevel() {
        return authLevel;
    }

    public void setAuthLevel(AuthLevel authLevel) {
        this.authLevel = authLevel;
    }

    public String getGmAccount() {
        return gmAccount;
    }

    public void setGmAccount(String gmAccount) {
        this.gmAccount = gmAccount;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(String key) {
        Object v = dataMap == null ? null : dataMap.get(key);
        // The cast is unchecked, so a wrong T surfaces as a ClassCastException where the caller
        // uses the value.
        return (T) v;
    }

    public <T> Object setData(String key, T value) {
        if (dataMap == null) {
            dataMap = new HashMap<>();
        }
        // A null value removes the key; both branches return the previous value, or null when
        // there was none.
        return value == null ? dataMap.remove(key) : dataMap.put(key, value);
    }

}
