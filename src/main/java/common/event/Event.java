/*
 * Base event type; trigger passes the instance to EventMgr for synchronous dispatch.
 */
package common.event;

/**
 * 
 * 触发事件
 * 
 */
public abstract class Event {
	
	public void trigger() {
		EventMgr.trigger(this);
	}
	
}
