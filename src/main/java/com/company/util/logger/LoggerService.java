package com.company.util.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging of an object that owns a logger; messages use the slf4j {@code {}} format.
 */
public interface LoggerService {

    /**
     * @return whether debug messages are written.
     */
    boolean isDebug();

    Logger getLogger();

    default void info(String format, Object... args) {
        logger().info(format, args);
    }

    default void debug(String format, Object... args) {
        if (isDebug()) {
            logger().debug(format, args);
        }
    }

    default void warn(String format, Object... args) {
        logger().warn(format, args);
    }

    default void error(String message, Throwable throwable) {
        logger().error(message, throwable);
    }

    default void error(Throwable throwable) {
        logger().error(throwable.getMessage(), throwable);
    }

    /** The own logger, or the class logger while none is set yet. */
    private Logger logger() {
        Logger logger = getLogger();
        return logger != null ? logger : LoggerFactory.getLogger(getClass());
    }
}
