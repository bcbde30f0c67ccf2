/*
 * Represents the outcome of a GM command as one of five result classes. Each class dispatches
 * itself to a GmCmdResultVistor or GmCmdResultVistorR through accept, so formatting and logging
 * are written as visitors instead of type checks. Static factories build the common cases. Every
 * result also carries a Meta.Cmd that can be set after creation, which the formatter and the
 * logger use to choose behavior for a module or command.
 */
package gm;

public interface GmCmdResult {
    //退出GM shell的结果
    static GmCmdResult exit() {
        return new Exit(null);
    }
    
    //执行命令出现错误
    static GmCmdResult error(String msg) {
        // The single-argument form always uses code 1, the same number as
        // GmCmdCommonError.UNKNOWN.
        return new Error(1, msg);
    }
    
    //执行命令出现错误
    static GmCmdResult error(int code, String msg) {
        return new Error(code, msg);
    }
    
    //执行命令出现异常
    static GmCmdResult exception(Throwable exception) {
        return new Exception(exception);
    }
    
    //执行命令成功返回
    static GmCmdResult success(Object result) {
        return new Ok(result);
    }
    
    
    
    /**
     * The factories leave this null; it must be set with setCmd.
     */
    Meta.Cmd getCmd();
    void setCmd(Meta.Cmd cmd);
    
    /**
     * Double dispatch: each subclass calls the visit overload for its own type.
     */
    void accept(GmCmdResultVistor vistor);
    <R> R accept(GmCmdResultVistorR<R> vistor);
    
    String getHtmlResult();
    
    public abstract class AResult implements GmCmdResult {
        protected Meta.Cmd cmd;

        @Override
        public Meta.Cmd getCmd() {
            return this.cmd;
        }

        @Override
        public void setCmd(Meta.Cmd cmd) {
            this.cmd = cmd;
        }

        /**
         * Every result except Ok renders as an empty string here.
         */
        @Override
        public String getHtmlResult() {
            return "";
        }

    }
    
    // 要退出GM工具
    public class Exit extends AResult {
        /**
         * An Exit built by the exit factory has a null msg.
         */
        public final String msg;
        
        public Exit(String msg) {
            this.msg = msg;
        }
        
        @Override
        public void accept(GmCmdResultVistor vistor) {
            vistor.visit(this);
        }
         
        @Override
        public <R> R accept(GmCmdResultVistorR<R> vistor) {
            return vistor.visit(this);
        }
    }
    
    /**
     * Carries a GmCmdCommonError; msg may be null, in which case the logger falls back to the
     * error's own message.
     */
    public class CommonError extends AResult {
        public final GmCmdCommonError err;
        public final String msg;
        
        public CommonError(GmCmdCommonError err) {
            this(err, null);
        }
        
        public CommonError(GmCmdCommonError err, String msg) {
            this.err = err;
            this.msg = msg;
        }
        
        @Override
        public void accept(GmCmdResultVistor vistor) {
            vistor.visit(this);
        }

        @Override
        public <R> R accept(GmCmdResultVistorR<R> vistor) {
            return vistor.visit(this);
        }
    }
    
    public class Error extends AResult {
        public final int code;
        public final String msg;
        
        public Error(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
        
        @Override
        public void accept(GmCmdResultVistor vistor) {
            vistor.visit(this);
        }
        
        @Override
        public <R> R accept(GmCmdResultVistorR<R> vistor) {
            return vistor.visit(this);
        }
    }
    
    /**
     * This name shadows java.lang.Exception inside this interface, so code here that means the JDK
     * type must qualify it.
     */
    public class Exception extends AResult {
        public final Throwable exception;
        
        public Exception(Throwable exception) {
            this.exception = exception;
        }
        
        @Override
        public void accept(GmCmdResultVistor vistor) {
            vistor.visit(this);
        }

        @Override
        public <R> R accept(GmCmdResultVistorR<R> vistor) {
            return vistor.visit(this);
        }
    }
    
    public class Ok extends AResult {
        public final Object result;
        
        public Ok(Object result) {
            this.result = result;
        }

        @Override
        public String getHtmlResult() {
            // A success built with null renders as the text null.
            return String.valueOf(result);
        }

        @Override
        public void accept(GmCmdResultVistor vistor) {
            vistor.visit(this);
        }

        @Override
        public <R> R accept(GmCmdResultVistorR<R> vistor) {
            return vistor.visit(this);
        }
    }
}
