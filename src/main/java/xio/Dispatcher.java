/*
 * Abstract target that receives each decoded Protocol message through dispatch.
 */
package xio;

public abstract class Dispatcher {

    public abstract void dispatch(final Protocol msg);
}
