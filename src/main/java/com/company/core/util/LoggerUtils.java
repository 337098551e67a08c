/*
 * Builds Logback file loggers at run time, each named by its own log file path so that
 * renameLogFile and deleteLogFile find the file from the logger alone. Repeating initLogger for a
 * name resets level and additivity but attaches the appender only once, since it is looked up by
 * that same path. destroyLogger detaches and stops the appenders. The file helpers work on the
 * path whether or not an appender is still attached.
 */
package com.company.core.util;

import com.company.core.ApplicationContextProvider;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File loggers: {@code initLogger(name, debug)} gives a logger named by its file path {@code <logPath>/<name>.log}
 * (setting {@code logPath}, default {@code ../bh-logs}), at DEBUG level when {@code debug} is set, else INFO.
 */
public final class LoggerUtils {

    private static final String LOG_EXTENSION = ".log";
    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %msg%n";

    private LoggerUtils() {
    }

    public static synchronized Logger initLogger(String name, boolean debug) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Needs the application context to be set; without a logPath setting, the relative
        // ../bh-logs is used, resolved against the working directory.
        String logPath = Objects.requireNonNullElse(ApplicationContextProvider.getProperty("logPath"), "../bh-logs");
        String fileName = String.join("/", logPath, name + LOG_EXTENSION);
        ch.qos.logback.classic.Logger logger = context.getLogger(fileName);
        logger.setLevel(debug ? Level.DEBUG : Level.INFO);
        // Not additive, so events go only to this file and not to the appenders of parent loggers.
        logger.setAdditive(false);
        // The appender carries the file path as its name, so a second call for the same name finds
        // it and does not open the file again.
        if (Objects.isNull(logger.getAppender(fileName))) {
            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext(context);
            encoder.setPattern(PATTERN);
            // The encoder is started before the appender uses it, and the appender is started
            // before it is attached.
            encoder.start();

            FileAppender<ILoggingEvent> appender = new FileAppender<>();
            appender.setContext(context);
            appender.setName(fileName);
            appender.setFile(fileName);
            appender.setAppend(true);
            appender.setEncoder(encoder);
            appender.start();
            logger.addAppender(appender);
        }
        return logger;
    }

    public static synchronized void destroyLogger(Logger logger) {
        ((ch.qos.logback.classic.Logger) logger).detachAndStopAllAppenders();
    }

    public static void deleteLogFile(Logger logger) throws IOException {
        // Works only for loggers made by initLogger, whose names are file paths.
        Files.deleteIfExists(new File(logger.getName()).toPath());
    }

    /**
     * Renames {@code <name>.log} to {@code <name>_<state>[_debug].log}, e.g. {@code backup_<id>_completed.log}.
     */
    public static void renameLogFile(PrimaryProtocol.Status.State state, Logger logger, boolean debug)
        throws IOException {
        File file = new File(logger.getName());
        // A log that was never written, or is already gone, is left as is.
        if (!file.exists()) {
            return;
        }
        String baseName = file.getName();
        // Example: backup_1.log with a state named COMPLETED and debug set becomes
        // backup_1_completed_debug.log.
        if (baseName.endsWith(LOG_EXTENSION)) {
            baseName = baseName.substring(0, baseName.length() - LOG_EXTENSION.length());
        }
        String suffix = "_" + state.name().toLowerCase() + (debug ? "_debug" : "");
        File target = new File(file.getParentFile(), baseName + suffix + LOG_EXTENSION);
        // REPLACE_EXISTING overwrites an earlier log that has the same target name.
        Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
