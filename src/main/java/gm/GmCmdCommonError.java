/*
 * Fixed GM error codes, each pairing a number with a default message, which CommonError consumers
 * use when no override message is set.
 */
package gm;

/**
 * GM命令的通用错误码
 */
public enum GmCmdCommonError {
    SUCCESS(0, ""),              //执行成功
    UNKNOWN(1, "unknown err"),   //未知错误
    INVALID_CMD(2, "invalid cmd"),//无效的命令
    PARAM_ERROR(3, "param err"),  //参数错误
    FORBID(4, "forbid"),          //禁止访问
    SIGN_ERROR(5, "sign error");  //签名错误
    
    public final int code;
    public final String msg;
    GmCmdCommonError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
