/*
 * Every CommonException is made through a Builder, and the static factories are shortcuts over
 * newBuilder(). The setters collect id, code, message, cause, description and options. build()
 * then runs the global options hook, picks the message text and calls the private constructor. The
 * hook is shared static state read once per build, and a thread-local flag stops it from running
 * again when it builds an exception itself. The Throwable message carries the options, while
 * getDescription() uses the plain text.
 */
package com.company.product.exception;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The project's runtime exception: an {@link ExceptionCode}, the protocol error code ({@link #getId()}, 0 if none),
 * a description for the caller and options (context added by the global {@link #optionsConsumer(Consumer)} hook).
 * Messages are {@link String#format} patterns ("%s").
 */
public class CommonException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonException.class);

    /**
     * Volatile so a hook set on one thread is seen by builders on every thread; null means no
     * hook.
     */
    private static volatile Consumer<Builder> optionsConsumer;

    /**
     * True only while this thread runs the hook, so a CommonException built inside the hook skips
     * it instead of recursing.
     */
    private static final ThreadLocal<Boolean> IN_CONSUMER = ThreadLocal.withInitial(() -> false);

    private final int id;
    private final ExceptionCode code;
    private final String plainMessage;
    private final String description;

    private CommonException(Builder builder, String plainMessage) {
        // The super message gets the options appended, e.g. "Read failed {uri=/a}", while
        // plainMessage keeps "Read failed" for getDescription().
        super(options(plainMessage, builder.options), builder.cause);
        this.id = builder.id;
        this.code = builder.code;
        this.plainMessage = plainMessage;
        this.description = builder.description;
    }

    private static String options(String message, Map<String, Object> options) {
        return options.isEmpty() ? message : message + " " + options;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static CommonException build(String format, Object... args) {
        return newBuilder().setMessage(format, args).build();
    }

    public static CommonException build(Throwable throwable) {
        // Only the given throwable is checked, not its causes, so an existing CommonException is
        // returned unchanged and is not wrapped again.
        if (throwable instanceof CommonException) {
            return (CommonException) throwable;
        }
        return newBuilder().setCause(throwable).build();
    }

    public static CommonException build(Throwable throwable, String format, Object... args) {
        return newBuilder().setCause(throwable).setMessage(format, args).build();
    }

    /** The CommonException itself, the first one in the cause chain, or a new one wrapping the throwable. */
    public static CommonException cast(Throwable throwable) {
        // cast(null) skips the loop and gets build(null), which has neither message nor cause, so
        // the new exception's message is the code name "RUNTIME".
        for (Throwable th = throwable; Objects.nonNull(th); th = th.getCause()) {
            if (th instanceof CommonException) {
                return (CommonException) th;
            }
        }
        return build(throwable);
    }

    public static void ignore(Throwable throwable) {
        // The throwable is also the last argument, so SLF4J prints its stack trace at debug level.
        LOGGER.debug("Ignored: {}", String.valueOf(throwable), throwable);
    }

    public static CommonException unimplemented() {
        return newBuilder().setCode(ExceptionCode.UNSUPPORTED).setMessage("unimplemented").build();
    }

    public static CommonException unsupported(Object what) {
        return newBuilder().setCode(ExceptionCode.UNSUPPORTED).setMessage("unsupported: %s", what).build();
    }

    /** Sets the hook applied to every builder at {@link Builder#build()}. */
    public static void optionsConsumer(Consumer<Builder> consumer) {
        // Replaces any earlier hook; null turns the hook off.
        optionsConsumer = consumer;
    }

    /** The protocol error code, 0 if none. */
    public int getId() {
        return id;
    }

    public ExceptionCode getCode() {
        return code;
    }

    /** The description set on the builder, else the message (without options). */
    public String getDescription() {
        return Objects.nonNull(description) ? description : plainMessage;
    }

    public static class Builder {
        private int id;
        /**
         * Code RUNTIME and id 0 apply when their setters are not called.
         */
        private ExceptionCode code = ExceptionCode.RUNTIME;
        private String message;
        private Throwable cause;
        private String description;
        /**
         * Insertion order is kept for the message; setting a key again replaces its value in its
         * first position.
         */
        private final Map<String, Object> options = new LinkedHashMap<>();

        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setCode(ExceptionCode code) {
            this.code = code;
            return this;
        }

        public Builder setMessage(String format, Object... args) {
            this.message = format(format, args);
            return this;
        }

        public Builder setCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setOption(String key, Object value) {
            this.options.put(key, value);
            return this;
        }

        public CommonException build() {
            // Read into a local so the null check and the call see the same hook even if another
            // thread swaps it.
            Consumer<Builder> consumer = optionsConsumer;
            if (Objects.nonNull(consumer) && !IN_CONSUMER.get()) {
                IN_CONSUMER.set(true);
                try {
                    consumer.accept(this);
                } catch (Throwable th) {
                    LOGGER.debug("Exception options consumer failed", th);
                } finally {
                    // Reset in finally so the next build on this thread runs the hook again.
                    IN_CONSUMER.set(false);
                }
            }
            // Text priority is the set message, then the cause's message, then the cause's
            // toString, then the code name; a bare builder with code IO gets "IO".
            String text = message;
            if (Objects.isNull(text) && Objects.nonNull(cause)) {
                text = Objects.nonNull(cause.getMessage()) ? cause.getMessage() : cause.toString();
            }
            if (Objects.isNull(text)) {
                text = String.valueOf(code);
            }
            return new CommonException(this, text);
        }

        private static String format(String format, Object... args) {
            // Without arguments the pattern is kept verbatim, so setMessage("100%") stays "100%"
            // and does not throw.
            if (Objects.isNull(format) || Objects.isNull(args) || args.length == 0) {
                return format;
            }
            try {
                return String.format(format, args);
            } catch (IllegalFormatException ex) {
                // A pattern that does not fit its arguments falls back to the pattern plus the
                // array: "%d" with "a" gives "%d [a]".
                return format + " " + Arrays.toString(args);
            }
        }
    }
}
