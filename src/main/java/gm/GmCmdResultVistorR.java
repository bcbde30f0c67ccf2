/*
 * Value-returning visitor over the result types; GmCmdResultFormatter uses String-returning ones
 * to render results.
 */
package gm;

/**
 * GM命令执行的结果的生成器
 */
public interface GmCmdResultVistorR<R> {
    R visit(GmCmdResult.Ok r);
    R visit(GmCmdResult.Exception r);
    R visit(GmCmdResult.Error r);
    R visit(GmCmdResult.CommonError r);
    R visit(GmCmdResult.Exit r);
}
