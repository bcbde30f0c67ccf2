/*
 * Typed event callback; the Object overload casts unchecked and calls trigger(T).
 */
package common.event;

public abstract class Listener<T extends Event> {
	
	@SuppressWarnings("unchecked")
	public final void trigger(Object evt) {
		trigger((T)evt);
	}
	
	public abstract void trigger(T evt);
}
