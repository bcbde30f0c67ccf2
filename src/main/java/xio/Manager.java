/*
 * Base for connection managers: subclasses turn each Xio connection into a session in onConnect,
 * drop it in onClose, and number connections from the shared sessionId counter.
 */
package xio;

import common.marshal.Octets;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 链接管理器
 *
 */
public abstract class Manager<T extends Session> {

    protected final AtomicLong sessionId = new AtomicLong();

    protected abstract void onConnect(final Xio conn);

    protected abstract void onClose(final Xio conn);

    protected abstract T newSession(final Xio conn);

    protected abstract void onAddSession(final T s);

    protected abstract void onDelSession(final T c);

    public abstract T getSession(long sessionId);

    public boolean onUnknownMessage(Xio conn, int type, Octets os) {
        return false;
    }

    public void onKeepAlive(Xio conn) {

    }
}
