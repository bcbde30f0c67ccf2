package common;

/**
 * Unchecked error of the framework: bad configuration, a broken invariant, a failed storage call.
 */
public class XError extends RuntimeException {
    public XError(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack is logged with this one.
     */
    public XError(String message, Throwable cause) {
        super(message, cause);
    }
}
