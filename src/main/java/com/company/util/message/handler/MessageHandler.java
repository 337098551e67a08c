package com.company.util.message.handler;

import com.company.util.resources.SharedResourcesProducer;

/**
 * Processes the request messages it accepts and answers each with a response.
 *
 * @param <Q> request;
 * @param <R> response.
 */
public interface MessageHandler<Q, R> {

    boolean isMyMessage(Q request);

    /**
     * @param resources gives the listener of intermediate responses;
     * @return the final response.
     */
    R processMessage(Q request, SharedResourcesProducer<R> resources);

    /**
     * @return the current response of a request being processed.
     */
    R getMessageProcessStatus(Q request, SharedResourcesProducer<R> resources);

    String requestMessageToString(Q request);

    String responseMessageToString(R response);

    MessageHandlerConfig getConfig();

    boolean shutdown();
}
