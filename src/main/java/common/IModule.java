/*
 * Contract for a component that is brought into service by one start() call.
 */
package common;

public interface IModule {
    void start();
}
