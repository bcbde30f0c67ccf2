/*
 * Typed handler for one Protocol class; handle casts unchecked and calls process.
 */
package xio;

public interface IProcessor<T extends Protocol> {

    default void handle(Protocol msg) {
        process((T) msg);
    }

    void process(final T data);
}
