/*
 * Runs a reflective command call as a procedure; process stores the outcome in result for
 * getResult.
 */
package gm;

import java.lang.reflect.InvocationTargetException;

import xdb.Procedure;

/**
 * Runs one command on its module object. An error or an exception result makes process() return
 * false, so call() rolls the transaction back.
 */
public class GmProcedure extends Procedure {
    private final Meta.Cmd cmd;
    private final Object[] params;
    private GmCmdResult result;

    public GmProcedure(Meta.Cmd cmd, Object[] params) {
        this.cmd = cmd;
        this.params = params;
    }

    @Override
    public boolean process() {
        try {
            Object ret = cmd.getMethod().invoke(cmd.getObj(), params);
            // A GmCmdResult return passes through as is; any other value, null included, becomes a
            // success.
            result = ret instanceof GmCmdResult ? (GmCmdResult) ret : GmCmdResult.success(ret);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            // Reflection wraps what the method threw: a GmException becomes an error with its
            // message, anything else an exception result.
            result = t instanceof GmException ? GmCmdResult.error(t.getMessage()) : GmCmdResult.exception(t);
        } catch (Throwable t) {
            result = GmCmdResult.exception(t);
        }
        result.setCmd(cmd);
        return !(result instanceof GmCmdResult.Error || result instanceof GmCmdResult.CommonError
                || result instanceof GmCmdResult.Exception);
    }

    public GmCmdResult getResult() {
        return result;
    }
}
