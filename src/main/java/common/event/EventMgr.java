/*
 * Keeps a registry from event classes to listener lists and dispatches events synchronously on the
 * caller's thread. register, registerModule and unregister are synchronized. When a class is first
 * added or a listener is removed, they build a new map and assign it to the volatile field, so
 * trigger reads the map without locking. registerModule turns each declared one-argument method
 * whose parameter is an Event subtype into a reflective listener.
 */
package common.event;

import common.collection.Object2ObjectHashMap;
import common.collection.ObjectList;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import xdb.Trace;

/**
 * 事件管理器
 * 
 * 都是同步执行
 */
public class EventMgr {
	
	@SuppressWarnings("rawtypes")
	private static volatile Object2ObjectHashMap<Class<?>, ObjectList<Listener<?>>> listenersByClazz = new Object2ObjectHashMap<>();
	
	
	/**
	 * 注册事件
	 * @param clazz 事件class类型
	 * @param listener 事件处理器
	 */
	public static synchronized <T extends Event> void register(Class<T> clazz, Listener<T> listener) {
		ObjectList<Listener<?>> ls = listenersByClazz.get(clazz);
		if (ls == null) {
			ls = new ObjectList<>();
			ls.add(listener);
			
			// The current map is copied and swapped in whole, so a concurrent trigger sees either
			// the old map or the new one.
			Object2ObjectHashMap<Class<?>, ObjectList<Listener<?>>> lsm = new Object2ObjectHashMap<>();
			lsm.putAll(listenersByClazz);
			lsm.put(clazz, ls);
			listenersByClazz = lsm;
		} else {
			ls.add(listener);
		}
	}
	
	/**
	 * 注册具有 event handler的module(任意名字的模块)，注册到事件管理器中
	 * 注意，参数一定要是Event！否则无效
	 * 
	 * @param module
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void registerModule(Object module) {
		for (Method m : module.getClass().getDeclaredMethods()) {
			//只有一个参数且参数类型是事件子类
			if (m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
				m.setAccessible(true);
				register((Class<Event>)m.getParameterTypes()[0], new Listener<Event>() {
					@Override
					public void trigger(Event evt) {
						try {
							Trace.debug("EventManager.trigger event:{} {}.{}", evt.getClass().getName(), module.getClass().getName(), m.getName());
							// Invocation failures are printed and swallowed, so one failing
							// handler does not stop the listeners after it.
							m.invoke(module, evt);
						} catch (IllegalAccessException|InvocationTargetException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}
	
	/**
	 * 取消注册事件
	 * @param clazz 事件class类型
	 * @param listener 事件处理器
	 */
	public static synchronized <T extends Event> void unregister(Class<T> clazz, Listener<T> listener) {
		ObjectList<Listener<?>> ls = listenersByClazz.get(clazz);
		if (ls != null) {
			ObjectList<Listener<?>> nls = new ObjectList<>();
			for (Listener<?> e : ls) {
				// Comparison is by identity, so every occurrence of this listener instance is
				// dropped; an emptied list stays mapped under its class.
				if (e != listener) {
					nls.add(e);
				}
			}
			Object2ObjectHashMap<Class<?>, ObjectList<Listener<?>>> lsm = new Object2ObjectHashMap<>();
			lsm.putAll(listenersByClazz);
			lsm.put(clazz, nls);
			listenersByClazz = lsm;
		}
	}
	
	/**
	 * 发送事件
	 * @param event 
	 */
	public static <T extends Event> void trigger(T event) {
		Trace.debug("EventManager.trigger event:{}", event);
		// Lookup uses the exact runtime class, so events of a subclass do not reach listeners
		// registered for a superclass.
		ObjectList<Listener<?>> ls = listenersByClazz.get(event.getClass());
		if (ls != null) {
			for (Listener<?> l : ls) {
				l.trigger((Object) event);
			}
		}
	}
}
