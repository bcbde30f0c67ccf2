/*
 * Exposes admin commands that read, modify, remove, reset, clear, count and delete data in xdb
 * tables, each addressed by a record key plus a dotted path. Every path command splits the path on
 * dots and loads the record from the table named by the first segment through findTable and
 * getValue. It then walks the remaining segments with el, which indexes maps by converted key,
 * lists by decoded index and other objects through public getters. Mutating commands stop one
 * segment short, read the old value at the last segment, then change it in that parent. Map and
 * list element types are inferred from an existing entry, so those containers must be non-empty.
 */
package gm.common;

import gm.AuthLevel;
import gm.GmCmdResult;
import gm.GmException;
import gm.Utils;
import gm.annotation.Cmd;
import gm.annotation.Param;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import xdb.Table;
import xdb.TableLong;
import xdb.TableRef;

@gm.annotation.Module(comment="数据库操作命令，慎用!!!", authlevel = AuthLevel.Admin)
public class Xdb {
    /**
     * Collects the name of each table registered in the xdb instance, in the iteration order of
     * its table map.
     */
    @Cmd(comment = "格式化列出Xdb中所有的表", autoTransaction = false)
    public List<String> getTables() {
        return xdb.Xdb.getInstance().getTables().values().stream().map(Table::getName).collect(Collectors.toList());
    }

    /**
     * Renders results as text; a missing value comes back as the literal string "null" rather than
     * a null result.
     */
    private Object toValue(Object obj) {
        return obj != null ? obj.toString() : "null";
    }

    @Cmd(comment = "根据表达式获取xdb中的值")
    public Object get(@Param(name = "key", comment = "数据库的key") String key, @Param(name = "el", comment = "表达式语言，格式为tt.bb.cc，tt为表名，后面是属性") String el) throws Exception {
        // String.split drops trailing empty strings, so "role.bag." gives [role, bag]; an inner
        // empty segment, as in "role..bag", reaches el and is rejected there.
        String[] els = el.split("\\.");
        Object result = getValue(els[0], key);
        // Example: el "role.items.2" loads the record from table role, then takes its items, then
        // index 2 of that list.
        for (int i = 1; i < els.length; i++) {
            String propName = els[i];
            result = el(result, propName);
        }
        return toValue(result);
    }

    /**
     * Resolves one path segment against parent. The map lookup key is converted to the class of
     * the first key found, so the map needs at least one entry. List indexes are parsed by
     * Integer.decode, so "0x1" and "#1" mean 1 and "010" means 8. Anything else is read through a
     * public no-argument getter built from the segment, so "level" calls getLevel.
     */
    private Object el(Object parent, String propName) {
        if (propName.isEmpty())
            throw new GmException("el格式不正确");
        if (parent instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) parent;
            if (map.isEmpty()) {
                throw new GmException("Map.isEmpty");
            }
            Class<?> keyClazz = map.keySet().iterator().next().getClass();
            return map.get(Utils.convert(propName, keyClazz));
        } else if (parent instanceof List) {
            List<?> list = (List<?>) parent;
            // An out-of-range index also lands in this catch and is reported with the same
            // non-numeric message.
            try {
                Integer index = Integer.decode(propName);
                return list.get(index);
            } catch (Exception e) {
                throw new GmException("List 下标必须是数值");
            }
        } else {
            String getMethodName = "get" + Character.toUpperCase(propName.charAt(0)) + propName.substring(1);
            try {
                // getMethod sees only public methods, including inherited ones; a missing getter
                // or a failure inside it is rethrown wrapped in a RuntimeException.
                Method getMethod = parent.getClass().getMethod(getMethodName);
                getMethod.setAccessible(true);
                return getMethod.invoke(parent);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Writes value at one segment of parent and returns whatever the container or setter returns.
     * Map keys and values are converted to the classes of the first existing key and value. List
     * elements are converted to the class of the first element, and bean properties to the
     * setter's parameter type.
     */
    private Object elSet(Object parent, String propName, String value) throws Exception {
        if (propName.isEmpty())
            throw new GmException("el格式不正确");
        if (parent instanceof Map) {
            Map<Object, Object> map = (Map<Object, Object>) parent;
            if (map.isEmpty()) {
                throw new GmException("Map.isEmpty， 无法确认key 和 value的类型");
            }
            Class<?> keyClazz = map.keySet().iterator().next().getClass();
            Class<?> valueClazz = map.values().iterator().next().getClass();
            return map.put(Utils.convert(propName, keyClazz), Utils.convert(value, valueClazz));
        } else if (parent instanceof List) {
            List<Object> list = (List<Object>) parent;
            if (list.isEmpty()) {
                throw new GmException("List.isEmpty， 无法确认 value的类型");
            }
            try {
                Integer index = Integer.decode(propName);
                Class<?> valueClazz = list.iterator().next().getClass();
                // List.set only replaces an existing slot; it cannot append past the end.
                return list.set(index, Utils.convert(value, valueClazz));
            } catch (Exception e) {
                throw new GmException("List 下标必须是数值");
            }
        } else {
            String setMethodName = "set" + Character.toUpperCase(propName.charAt(0)) + propName.substring(1);
            Method setMethod = null;
            Method[] allMethods = parent.getClass().getMethods();
            // The loop keeps the last matching one-argument method, so with overloaded setters the
            // choice follows the order getMethods returns.
            for (Method m : allMethods) {
                if (m.getName().equals(setMethodName) && m.getParameterTypes().length == 1)
                    setMethod = m;
            }
            if (setMethod == null)
                throw new GmException("set方法为找到");

            setMethod.setAccessible(true);
            return setMethod.invoke(parent, Utils.convert(value, setMethod.getParameterTypes()[0]));
        }
    }

    @Cmd(comment = "根据表达式设置xdb中的值")
    public Object set(@Param(name = "key", comment = "数据库的key") String key, @Param(name = "el", comment = "表达式语言，格式为tt.bb.cc，tt为表名，后面是属性") String el, @Param(name = "value", comment = "设置的新值") String value) throws Exception {
        // All segments but the last are walked to reach the parent; a null in the middle yields an
        // error result naming the failing index and segment instead of throwing.
        String[] els = el.split("\\.");
        Object parent = getValue(els[0], key);
        for (int i = 1; i < els.length - 1; i++) {
            String propName = els[i];
            parent = el(parent, propName);
            if (parent == null)
                return GmCmdResult.error("父值为null，index = " + i + "字段为：" + propName);
        }
        // The old value is read before writing so it can be returned; this read also rejects an
        // empty map or a bad index before any change is made.
        Object oldValue = el(parent, els[els.length - 1]);
        elSet(parent, els[els.length - 1], value);
        return oldValue;
    }

    @Cmd(comment = "根据表达式移除xdb中map或者list的值，如果是map，最后是key；如果是list，最后是index")
    public Object remove(@Param(name = "key", comment = "数据库的key") String key, @Param(name = "el", comment = "表达式语言，格式为tt.bb.cc，tt为表名，后面是属性") String el) throws Exception {
        String[] els = el.split("\\.");
        Object parent = getValue(els[0], key);
        for (int i = 1; i < els.length - 1; i++) {
            String propName = els[i];
            parent = el(parent, propName);
            if (parent == null)
                return GmCmdResult.error("父值为null，index = " + i + "字段为：" + propName);
        }
        // Reading first also means an empty map or an invalid list index fails inside el before
        // map.remove or list.remove is reached.
        Object oldValue = el(parent, els[els.length - 1]);
        String propName = els[els.length - 1];
        if (propName.isEmpty())
            throw new GmException("el格式不正确");
        // If parent is neither a map nor a list, nothing is removed and only the current property
        // value is returned.
        if (parent instanceof Map) {
            Map<Object, Object> map = (Map<Object, Object>) parent;
            Class<?> keyClazz = map.keySet().iterator().next().getClass();
            map.remove(Utils.convert(propName, keyClazz));
        } else if (parent instanceof List) {
            List<Object> list = (List<Object>) parent;
            try {
                // Kept as a primitive int so that list.remove(int) removes by position; a boxed
                // Integer would select remove(Object) and search for an equal element.
                int index = Integer.decode(propName);
                list.remove(index);
            } catch (Exception e) {
                throw new GmException("List 下标必须是数值");
            }
        }
        return oldValue;
    }

    /**
     * Places a freshly constructed instance at the last segment. Its type is taken from an
     * existing value in the container and must have a no-argument constructor. For lists the index
     * must already exist, since set replaces rather than inserts.
     */
    @Cmd(comment = "在map或者list中插入value为xbean类型的值,注意list的下标不要填错")
    public Object insertSonBean(@Param(name = "key", comment = "数据库的key") String key, @Param(name = "el", comment = "表达式语言，格式为tt.bb.cc，tt为表名，最后一个字段 如果前面是map，那么为key，如果前面为list，那么为index") String el) throws Exception {
        String[] els = el.split("\\.");
        Object parent = getValue(els[0], key);
        for (int i = 1; i < els.length - 1; i++) {
            String propName = els[i];
            parent = el(parent, propName);
            if (parent == null)
                return GmCmdResult.error("父值为null，index = " + i + "字段为：" + propName);
        }
        Object oldValue = el(parent, els[els.length - 1]);
        String propName = els[els.length - 1];
        if (propName.isEmpty())
            throw new GmException("el格式不正确");
        if (parent instanceof Map) {
            Map<Object, Object> map = (Map<Object, Object>) parent;
            if (map.isEmpty()) {
                return "map不能为空，否则无法推导类型";
            }
            Class<?> keyClazz = map.keySet().iterator().next().getClass();
            Class<?> valueClazz = map.values().iterator().next().getClass();
            // put overwrites any existing entry under that key with the new default instance.
            map.put(Utils.convert(propName, keyClazz), valueClazz.getDeclaredConstructor().newInstance());
        } else if (parent instanceof List) {
            List<Object> list = (List<Object>) parent;
            if (list.isEmpty()) {
                return "list不能为空，否则无法推导类型";
            }
            try {
                int index = Integer.decode(propName);
                Class<?> valueClazz = list.iterator().next().getClass();
                list.set(index, valueClazz.getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                throw new GmException("List 下标必须是数值");
            }
        }
        return oldValue;
    }

    @Cmd(comment = "根据表达式清空xdb中的集合")
    public Object clear(@Param(name = "key", comment = "数据库的key") String key, @Param(name = "el", comment = "表达式语言，格式为tt.bb.cc，tt为表名，后面是属性") String el) throws Exception {
        // The full path is walked, so the target is the collection itself. Its text is captured
        // before the reflective clear call, because clearing erases what would be reported.
        String[] els = el.split("\\.");
        Object result = getValue(els[0], key);
        for (int i = 1; i < els.length; i++) {
            String propName = els[i];
            result = el(result, propName);
        }
        String oldValue = String.valueOf(result);
        Method clearMethod = result.getClass().getMethod("clear");
        clearMethod.invoke(result);
        return "succ. old value:" + oldValue;
    }

    @Cmd(comment = "获取集合的大小")
    public Object size(@Param(name = "key", comment = "数据库的key") String key, @Param(name = "el", comment = "表达式语言，格式为tt.bb.cc，tt为表名，后面是属性") String el) throws Exception {
        String[] els = el.split("\\.");
        Object result = getValue(els[0], key);
        for (int i = 1; i < els.length; i++) {
            String propName = els[i];
            result = el(result, propName);
        }
        // size is looked up reflectively, so any object with a public no-argument size method
        // works, not only collections.
        Method sizeMethod = result.getClass().getMethod("size");
        return sizeMethod.invoke(result);
    }

    @Cmd(comment = "删除xdb中的数据")
    public Object del(@Param(name = "key", comment = "数据库的key") String key, @Param(name = "table", comment = "表名") String table) {
        // Deletes the whole record for key from the named table. TableLong keys must parse as a
        // long, otherwise Long.parseLong throws NumberFormatException.
        Table t = findTable(table);

        if (t instanceof TableLong) {
            TableLong tl = (TableLong) t;
            tl.delete(Long.parseLong(key));
        } else if (t instanceof TableRef) {
            TableRef tr = (TableRef) t;
            tr.delete(key);
        } else {
            throw new GmException("暂不支持的key类型 " + key);
        }
        return "succ";
    }

    /**
     * Scans every registered table for an exact, case-sensitive name match and throws a
     * GmException when none matches.
     */
    private Table findTable(String table) {
        Table t = xdb.Xdb.getInstance().getTables().values().stream().filter(f -> f.getName().equals(table)).findAny().orElse(null);
        if (t == null) {
            throw new GmException("数据表[" + table + "]未找到");
        }
        return t;
    }

    /**
     * Loads the record for key, dispatching on the table kind: TableLong parses the key as a long,
     * TableRef takes the string as is, and any other kind is rejected.
     */
    private Object getValue(String table, String key) throws SecurityException {
        Table t = findTable(table);
        if (t instanceof TableLong) {
            TableLong tl = (TableLong) t;
            return tl.get(Long.parseLong(key));
        } else if (t instanceof TableRef) {
            TableRef tr = (TableRef) t;
            return tr.get(key);
        } else {
            throw new GmException("暂不支持的key类型 " + key);
        }
    }
}
