package common;

import java.util.concurrent.TimeUnit;

import xdb.XdbExecutor;

/**
 * A cheap clock: currentTimeMillis reads a field that the xdb executor refreshes, instead of asking
 * the system each time. Until the refresh starts it reads the system clock.
 */
public class Time {
    private static final long UPDATE_PERIOD_MILLIS = 10;
    private static volatile boolean updating;
    private static volatile long now;

    public static long currentTimeMillis() {
        return updating ? now : System.currentTimeMillis();
    }

    /**
     * Refreshes the clock every 10 ms on the executor, so it lags the system clock by at most that.
     */
    public static void startZeroTimeUpdate(XdbExecutor executor) {
        now = System.currentTimeMillis();
        // The first refresh runs at once; later ones follow every 10 ms for as long as the
        // executor runs.
        executor.scheduleAtFixedRate(() -> now = System.currentTimeMillis(), 0, UPDATE_PERIOD_MILLIS,
                TimeUnit.MILLISECONDS);
        // This is set last, after now holds a reading, so a reader that sees updating as true
        // never reads an unset now.
        updating = true;
    }
}
