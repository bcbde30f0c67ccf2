package gm;

/**
 * Thrown by a command to answer an error with this message.
 */
public class GmException extends RuntimeException {
    /**
     * Only the message reaches the result; the stack is dropped.
     */
    public GmException(String message) {
        super(message);
    }
}
