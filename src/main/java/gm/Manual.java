/*
 * Builds the plain-text help screens from the module and command metadata registered in Metas,
 * using CRLF line ends. getModule and getCmd return null when the name is not registered.
 */
package gm;

public class Manual {
    public static String welcome(){
        return "welcome! If the following message is unreadable. \r\n" +
                "\tUse [admin setselfcharset XXX] XXX is GBK or UTF-8 \r\n" +
                "help [moduleName] [cmdName]  查看某个模块的某条命令的详细信息\r\n" +
                "\tmoduleName 模块名称\r\n" +
                "\tcmdName 命令名称\r\n" +
                "--------------\r\n" +
                "help -all   列出所有模块\r\n";
    }

    static String getHelp(){
        StringBuilder sb = new StringBuilder();
        // The example section embeds getCmd("role.addmoney"); if no such command is registered,
        // StringBuilder appends the text "null" there.
        sb.append("[moduleName] [cmdName] [arg1] [arg2] ... 执行GM命令\r\n")
                .append("\tmoduleName 模块名称\r\n")
                .append("\targ1 arg2 ...  参数列表\r\n")
                .append("\t示例如下：\r\n")
                .append("\t\trole addmoney 123456 100\r\n")
                .append("\t<<------------\r\n")
                .append(getCmd("role.addmoney")).append("\r\n")
                .append("\t------------>>>\r\n")
        ;
        return sb.toString();
    }

    static String getAllModule(){
        StringBuilder sb = new StringBuilder();
        sb.append("模块名称").append("\t").append("说明").append("\r\n");
        // Modules are listed in registration order, because Metas stores them in a LinkedHashMap.
        Metas.INSTANCE.allModules().forEach(moduleMeta -> {
            sb.append(moduleMeta.getName()).append("\t").append(moduleMeta.getComment()).append("\r\n");
        });
        return sb.toString();
    }

    static String getModule(String module){
        // Looks a module up by name, such as "role"; its commands are then printed as "role
        // addmoney", using the module name exactly as passed in.
        Meta.Module moduleMeta = Metas.INSTANCE.getModule(module);
        if (moduleMeta == null){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("GM命令").append("\t\t\t").append("说明").append("\r\n");
        moduleMeta.getCmds().forEach(cmdMeta -> {
            sb.append(module).append(" ").append(cmdMeta.getName()).append("\t\t").append(cmdMeta.getComment()).append("\r\n");
        });
        return sb.toString();
    }

    static String getCmd(String cmd){
        // The key is the full command name, module and command joined by a dot, such as
        // "role.addmoney".
        Meta.Cmd cmdMeta = Metas.INSTANCE.getCmd(cmd);
        if (cmdMeta == null){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(cmdMeta.getModule().getName()).append(" ").append(cmdMeta.getName()).append("\t").append(cmdMeta.getComment()).append("\r\n\r\n");
        sb.append("\t").append("参数").append("\t").append("类型").append("\t").append("说明").append("\r\n");
        // One row per parameter in method declaration order, showing the simple type name, such as
        // "long" or "int[]".
        cmdMeta.getParams().forEach(paramMeta -> {
            sb.append("\t").append(paramMeta.getName()).append("\t").append(paramMeta.getType().getSimpleName()).append("\t").append(paramMeta.getComment()).append("\r\n");
        });
        return sb.toString();
    }
}
