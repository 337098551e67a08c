package com.company.util.message.handler;

import lombok.Getter;
import lombok.Setter;

/**
 * How the listener runs the messages of a {@link MessageHandler}.
 */
@Getter
@Setter
public class MessageHandlerConfig {

    /** Threads processing messages at once; {@code null} for the listener's default. */
    private Integer threadMaxNumber;

    /** Time to wait for a result before answering with {@link MessageHandler#getMessageProcessStatus}. */
    private long timeoutMillis;

    /** Messages waiting for a thread. */
    private int queueCapacity;
}
