/*
 * Builds a nested description of every registered module as plain lists and maps. Each module map
 * holds a name, a comment and a cmds list. Each command map holds a name, a comment and a params
 * list, and each parameter map holds a name, a comment and its type's simple name.
 */
package gm.common;

import gm.Metas;
import gm.annotation.Cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@gm.annotation.Module(comment = "meta")
public class Meta {
    @Cmd(autoTransaction = false, comment = "getmodules")
    public Object getModules() {
        List<Object> modules = new ArrayList<>();
        Metas.INSTANCE.allModules().forEach(module -> {
            Map<String, Object> moduleMap = new HashMap<>();
            moduleMap.put("name", module.getName());
            moduleMap.put("comment", module.getComment());
            List<Object> cmds = new ArrayList<>();
            // The list is put into the map before it is filled; the map holds that same list
            // object, so later adds show up in it.
            moduleMap.put("cmds", cmds);
            module.getCmds().forEach(cmd -> {
                Map<String, Object> cmdMap = new HashMap<>();
                cmdMap.put("name", cmd.getName());
                cmdMap.put("comment", cmd.getComment());
                List<Object> params = new ArrayList<>();
                cmdMap.put("params", params);
                cmd.getParams().forEach(param -> {
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("name", param.getName());
                    paramMap.put("comment", param.getComment());
                    // Only the simple name is kept, for example String rather than
                    // java.lang.String, so types from different packages can look identical.
                    paramMap.put("type", param.getType().getSimpleName());
                    params.add(paramMap);
                });
                cmds.add(cmdMap);
            });
            modules.add(moduleMap);
        });
        return modules;
    }
}
