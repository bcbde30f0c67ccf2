/*
 * Visitor that writes each GM result to the Trace info log. It prints the code and message for
 * errors and passes the throwable along for exceptions.
 */
package gm;

import xdb.Trace;

public class GmCmdResultLogger implements GmCmdResultVistor {

    @Override
    public void visit(GmCmdResult.Ok r) {
        // Ok results are logged as JSON unless their command's annotation turns logging off;
        // results with no command are always logged.
        if (r.cmd != null) {
            if (!r.cmd.getAnnotation().log()) {
                return;
            }
        }

        Trace.info("GM output. result = " + Utils.toJson(r.result, false));
    }

    @Override
    public void visit(GmCmdResult.Exception r) {
        Trace.info("GM output. exception", r.exception);
    }

    @Override
    public void visit(GmCmdResult.Error r) {
        Trace.info("GM output. error: code = " + r.code + ", msg = " + r.msg);
    }

    @Override
    public void visit(GmCmdResult.CommonError r) {
        Trace.info("GM output. error: code = " + r.err.code + ", msg = " + (r.msg != null ? r.msg : r.err.msg));
    }

    @Override
    public void visit(GmCmdResult.Exit r) {
        Trace.info("");
    }
}
