package xdb;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The framework's log, written through slf4j. Formats take {} placeholders; a Throwable after the
 * last argument is logged with its stack.
 */
public final class Trace {
    /**
     * All framework output goes to the logger named xdb.
     */
    private static final Logger logger = LoggerFactory.getLogger("xdb");

    public static void debug(String format, Object... args) {
        logger.debug(format, args);
    }

    public static void info(String format, Object... args) {
        logger.info(format, args);
    }

    public static void warn(String format, Object... args) {
        logger.warn(format, args);
    }

    public static void error(String format, Object... args) {
        logger.error(format, args);
    }

    public static void error(Throwable t) {
        // String.valueOf turns a null message into "null" so there is always a format string to
        // pass.
        logger.error(String.valueOf(t.getMessage()), t);
    }
}
