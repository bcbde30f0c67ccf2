package common;

public class Utils {
    /**
     * The thread's name and state, then one line per stack frame.
     */
    public static String getThreadStackTrace(Thread thread) {
        StringBuilder sb = new StringBuilder();
        sb.append('"').append(thread.getName()).append("\" ").append(thread.getState()).append('\n');
        // A thread that has not started, or has ended, gives no frames, which leaves only the
        // header line.
        for (StackTraceElement e : thread.getStackTrace()) {
            sb.append("\tat ").append(e).append('\n');
        }
        return sb.toString();
    }
}
