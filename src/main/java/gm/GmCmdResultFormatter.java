/*
 * Chooses a string-producing visitor for each result and applies it with accept. It uses the
 * visitor registered for the module of the result's command, or the default when none is
 * registered. Results without a command always use the default.
 */
package gm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GmCmdResultFormatter {

    private final GmCmdResultVistorR<String> defaultFormatterImpl;
    /**
     * This is a concurrent map, so formatters can be registered while other threads format.
     */
    private final Map<Meta.Module, GmCmdResultVistorR<String>> formatterImplMap = new ConcurrentHashMap<>();

    public GmCmdResultFormatter(GmCmdResultVistorR<String> defaultImpl) {
        this.defaultFormatterImpl = defaultImpl;
    }

    public void registerFormatterImpl(Meta.Module module, GmCmdResultVistorR<String> formatterImpl) {
        formatterImplMap.put(module, formatterImpl);
    }

    public String format(GmCmdResult r) {
        GmCmdResultVistorR<String> impl = null;
        Meta.Cmd cmd = r.getCmd();
        if (cmd != null) {
            impl = formatterImplMap.get(cmd.getModule());
        }
        if (impl == null) {
            impl = defaultFormatterImpl;
        }

        return r.accept(impl);
    }
}
