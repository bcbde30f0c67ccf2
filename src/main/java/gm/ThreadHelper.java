/*
 * Thread subclass whose only addition is a constructor that sets the name.
 */
package gm;

public class ThreadHelper extends Thread {
    public ThreadHelper(String name) {
        super(name);
    }
}
