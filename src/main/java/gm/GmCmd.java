/*
 * Parses a GM command line and runs it. exec splits the line on whitespace and handles exit, quit
 * and help. It answers a bare module name with its manual text. Otherwise it resolves module.cmd
 * through Metas, checks the session's authority unless Gm is in test mode, and validates the
 * argument count. execute converts the string arguments to the declared types, running the command
 * through call when it is marked auto-transaction and through process otherwise; failures come
 * back as GmCmdResult values.
 */
package gm;

import java.lang.reflect.Array;

import xdb.Trace;

public class GmCmd {
    
    public static GmCmdResult exec(String cmdline) {
        if (cmdline == null) {
            cmdline = "";
        }
        
        Trace.info("" + GmSession.current().getGmAccount()
                + "" + GmSession.current().tryGetRoleid()
                + "" + cmdline);
        
        // After trim, an empty line splits into a single empty string, which the next check
        // answers with an empty success.
        String[] args = cmdline.trim().split("\\s+");

        if (args.length == 0) return GmCmdResult.success(null);
        if (args.length == 1 && (args[0] == null || args[0].isEmpty())) return GmCmdResult.success(null);
        
        // Module and command names are lowercased, so lookups ignore case; parameters keep their
        // case.
        args[0] = args[0].toLowerCase();
        if (args.length > 1) {
            args[1] = args[1].toLowerCase();
        }
        
        if ("exit".equalsIgnoreCase(args[0])
            || "quit".equalsIgnoreCase(args[0])) {
            return GmCmdResult.exit();
        }
        
        //打印GM帮助
        if ("help".equalsIgnoreCase(args[0])) {
            if (args.length == 1)
                return GmCmdResult.success(Manual.getHelp());

            //模块列表
            String moduleName = args[1];
            if ("-all".equalsIgnoreCase(moduleName))
                return GmCmdResult.success(Manual.getAllModule());
            
            if (args.length == 2) {
                String result = Manual.getModule(moduleName);
                if (result != null) {
                    return GmCmdResult.success(result);
                }
                return GmCmdResult.error("" + moduleName + "");
            }
            
            // Handles help with a module and a command; any tokens after the command name are
            // ignored.
            String cmdName = args[2];
            cmdName = moduleName + "." + cmdName;
            String result = Manual.getCmd(cmdName);
            if (result != null) {
                return GmCmdResult.success(result);
            }
            return GmCmdResult.error("" + moduleName + "\ufffd\ufffd\ufffd\ufffd" + cmdName + "");
        }

        //打印某个模块的
        String moduleName = args[0];
        if (args.length == 1) {
            String result = Manual.getModule(moduleName);
            if (result != null) {
                return GmCmdResult.success(result);
            }
            return GmCmdResult.error("" + moduleName + "");
        }

        String cmdName = args[1];
        String fullCmdName = moduleName + "." + cmdName;
        Meta.Cmd cmdMeta = Metas.INSTANCE.getCmd(fullCmdName);
        if (cmdMeta == null) {
            return GmCmdResult.error("" + moduleName + "\ufffd\ufffd\ufffd\ufffd" + cmdName + "");
        }

        // Authority is compared in AuthLevel order; a session whose level is below the command's
        // level is refused.
        if (!Gm.isTest() && GmSession.current().getAuthLevel().lessThan(cmdMeta.getAuthLevel())) {
            return GmCmdResult.error("");
        }

        int standardParamsLength = cmdMeta.getParams().size();//定义的参数

        int realParamLength = args.length - 2;//实际的参数个数

        //没有变参，参数个数必须相等
        // 变参，参数个数可以少一个
        if(realParamLength == standardParamsLength
                || (standardParamsLength != 0
                && cmdMeta.getParams().get(standardParamsLength-1).isArray() && realParamLength >= standardParamsLength - 1))
        {
            String[] params = new String[args.length - 2];
            System.arraycopy(args, 2, params, 0, params.length);
            return execute(cmdMeta, params, false);
        }

        String ret = "" + moduleName + "\ufffd\ufffd\ufffd\ufffd" + cmdName + "";
        ret += Manual.getCmd(fullCmdName);
        return GmCmdResult.error(ret);
    }

    /**
     * defaultValueIfNull selects Utils.convertOrDefault instead of Utils.convert; exec always
     * passes false.
     */
    public static GmCmdResult execute(Meta.Cmd cmdMeta, String[] args, boolean defaultValueIfNull) {
        Object[] params = new Object[cmdMeta.getParams().size()];

        try {
            for (int i = 0; i < cmdMeta.getParams().size(); i++) {
                Class<?> clz = cmdMeta.getParams().get(i).getType();
                String arg = null;
                if (args.length > i) {
                    arg = args[i];
                }
                try {
                    if (clz.isArray() && i == params.length - 1) {
                        Class<?> componentType = clz.getComponentType();
                        // Length is the number of supplied arguments beyond the declared count,
                        // plus one. For example, 2 declared and 4 supplied gives 3 elements,
                        // args[1] to args[3]. With one fewer argument than declared, the length is
                        // 0.
                        int length = args.length - params.length + 1;
                        Object array = Array.newInstance(componentType, length);
                        for (int j = 0; j < length; j++) {
                            String arrayArg = args[i + j];
                            if (defaultValueIfNull) {
                                Array.set(array, j, Utils.convertOrDefault(arrayArg, componentType));
                            } else {
                                Array.set(array, j, Utils.convert(arrayArg, componentType));
                            }
                        }
                        params[i] = array;
                    } else {
                        if (defaultValueIfNull) {
                            params[i] = Utils.convertOrDefault(arg, clz);
                        } else {
                            params[i] = Utils.convert(arg, clz);
                        }
                    }
                }
                catch (Exception e) {
                    // A conversion failure returns the stack trace followed by the command's
                    // manual text, and the command is not run.
                    StringBuilder sb = new StringBuilder();
                    sb.append(Utils.getExceptionStackTrace(e));
                    sb.append("\r\n");
                    sb.append(Manual.getCmd(cmdMeta.getFullName()));
                    return GmCmdResult.error(sb.toString());
                }
            }
            GmProcedure p = new GmProcedure(cmdMeta, params);
            if(cmdMeta.isAutoTransaction()) {
                p.call();
            } else {
                p.process();
            }
            return p.getResult();
        } catch (Exception e) {
            return GmCmdResult.exception(e);
        }

    }
}
