package common.marshal;

/**
 * Thrown when a read runs past the end of the data or meets a tag it does not know.
 */
public class MarshalException extends RuntimeException {
    /**
     * Unchecked, so callers of the read methods need not declare it.
     */
    public MarshalException(String message) {
        super(message);
    }
}
