/*
 * Singleton registry of GM modules and commands. registerModule instantiates a module class, turns
 * each public @Cmd method into a Meta.Cmd and indexes it by full name, and also by bare method
 * name when the class carries @Csi. All three maps are LinkedHashMaps, so listings follow
 * registration order, and registering an existing name replaces the earlier entry.
 */
package gm;

import gm.annotation.Cmd;
import gm.annotation.Csi;
import gm.annotation.Param;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public enum Metas {
    INSTANCE;

    private Map<String, Meta.Module> name2moduleMap = new LinkedHashMap<>();
    private Map<String, Meta.Cmd> name2cmdMap = new LinkedHashMap<>();
    private Map<String, Meta.Cmd> name2csiMap = new LinkedHashMap<>();

    public static String getModuleName(Class<?> moduleClazz){
        gm.annotation.Module module = moduleClazz.getAnnotation(gm.annotation.Module.class);
        Objects.requireNonNull(module, "Module Annotation is Null");
        // Without an annotation name, the lower-cased simple class name is used, so class Role
        // becomes "role".
        return getName(module.name(), moduleClazz.getSimpleName().toLowerCase());
    }

    static String getName(String name, String defaultName){
        return null == name || name.isEmpty() ? defaultName : name;
    }

    public Collection<Meta.Module> allModules(){
        return name2moduleMap.values();
    }

    public Meta.Module getModule(Class<?> moduleClazz){
        return getModule(getModuleName(moduleClazz));
    }

    public Meta.Module getModule(String name){
        return name2moduleMap.get(name);
    }

    public Meta.Cmd getCmd(String name){
        return name2cmdMap.get(name);
    }
    
    public Meta.Cmd getCsi(String name){
        return name2csiMap.get(name);
    }

    public void registerModule(Class<?> clazz) {
        Meta.Module moduleMeta = new Meta.Module(clazz);
        // The module is stored before its instance is built, so it stays in the map even when
        // construction below fails.
        name2moduleMap.put(moduleMeta.getName(), moduleMeta);
        try {
            Csi csi = clazz.getAnnotation(Csi.class);
            // One instance per module class is made with its no-argument constructor and shared by
            // all its commands; a missing or failing constructor is rethrown wrapped in a
            // RuntimeException.
            Object obj = clazz.getDeclaredConstructor().newInstance();
            Method[] methods = clazz.getMethods();
            for (Method method:methods){
                Meta.Cmd cmdMeta = resolveCmd(method, obj,moduleMeta);
                if (cmdMeta != null){
                    moduleMeta.addCmd(cmdMeta);
                    name2cmdMap.put(cmdMeta.getFullName(), cmdMeta);
                    if(csi != null){
                    	// Keyed by bare method name rather than full name, so same-named methods
                    	// in two @Csi modules share one key and the later registration wins.
                    	name2csiMap.put(method.getName(), cmdMeta);
                    }
                }
            }
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            throw new RuntimeException("\u05e2\ufffd\ufffdGM\ufffd\ufffd\ufffd\ufffd\u02b1\ufffd\ufffd\ufffd\ufffd class = " + clazz.getName(), e);
        }
    }

    public Meta.Cmd resolveCmd(Method method, Object obj,Meta.Module moduleMeta) {
        Cmd cmd = method.getAnnotation(Cmd.class);
        if (cmd == null){
            return null;
        }
        Meta.Cmd cmdMeta = new Meta.Cmd(moduleMeta, cmd, obj, method);
        Parameter[] parameters = method.getParameters();
        // Only the last parameter may be an array, so (long roleid, int[] ids) is accepted while
        // (int[] ids, long roleid) throws IllegalStateException; every parameter also needs
        // @Param.
        for (int i = 0; i < parameters.length; ++i) {
            Parameter parameter = parameters[i];
            cmdMeta.addParam(resolveParam(parameter, i == parameters.length - 1));
        }
        return cmdMeta;
    }

    private Meta.Param resolveParam(Parameter parameter, boolean endOfParams) {
        if (parameter.getType().isArray() && !endOfParams){
            throw new IllegalStateException("Only the last params can be array");
        }
        Param param = parameter.getAnnotation(Param.class);
        Objects.requireNonNull(param, "Param Annotation is Null");
        return new Meta.Param(param, parameter.getName(), parameter.getType());
    }



    public String getLeftHtml() {
        int i = 0;
        StringBuilder sb = new StringBuilder();
        // The counter starts at zero and rises by one per module, giving each menu entry its own
        // folder id.
        for (Meta.Module module: INSTANCE.name2moduleMap.values()){
            sb.append(module.getLeftHtml(i));
            i++;
        }
        return sb.toString();
    }
}
