/*
 * Wraps one Xio connection plus the server id it may be registered under; its id, close and every
 * send delegate to that connection.
 */
package xio;

import common.marshal.Octets;

import io.netty.channel.ChannelFuture;

import java.util.Collection;

public class Session {

    private final Xio xio;
    /**
     * Volatile because register sets it on one thread while others read it, as in onClose; it
     * stays 0 until set.
     */
    private volatile int serverId;

    public Session(Xio conn) {
        this.xio = conn;
    }

    public long getSessionId() {
        return xio.getSessionId();
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public Xio getXio() {
        return xio;
    }

    public void close() {
        xio.close();
    }

    public ChannelFuture send(Protocol msg) {
        return xio.send(msg);
    }

    public ChannelFuture send(Octets msg) {
        return xio.send(msg);
    }

    public ChannelFuture send(final Collection<Protocol> msgs) {
        return xio.send(msgs);
    }

    public ChannelFuture send2(final Collection<Octets> msgs) {
        return xio.send2(msgs);
    }

    @Override
    public String toString() {
        return "Session{" + "xio=" + xio + ", serverId=" + serverId + '}';
    }

}
