/*
 * Routes each incoming Protocol to the processor registered for its runtime class, and closes the
 * message's session when none is registered.
 */
package xio;

import common.collection.Object2ObjectHashMap;

import xdb.Trace;

public class ProtocolDispatcher extends Dispatcher {
    private final Object2ObjectHashMap<Class<? extends Protocol>, IProcessor<?>> processors = new Object2ObjectHashMap<>();

    public <T extends Protocol> void register(Class<T> clazz, IProcessor<T> processor) {
        // One processor per class: a second registration throws and keeps the first.
        if (processors.putIfAbsent(clazz, processor) != null) {
            throw new RuntimeException("register class:" + clazz.getName() + " exist");
        }
    }

    @Override
    public void dispatch(final Protocol protocol) {
        Trace.debug("[main.java.client] == recv {} : {}", protocol.getClass().getName(), protocol);
        // Looked up by exact class, so a subclass of a registered type finds no processor.
        IProcessor<?> processor = processors.get(protocol.getClass());
        if (processor != null) {
            processor.handle(protocol);
        } else {
            Trace.error("[main.java.client] recv:{} can't find handler", protocol.getClass().getName());
            Session session = (Session)protocol.getContext();
            session.close();
        }
    }
}
