package com.company.util.resources;

import java.util.function.Consumer;

/**
 * Resources that the listener shares with the processing of one message.
 *
 * @param <T> response.
 */
public interface SharedResourcesProducer<T> {

    /**
     * @return sends an intermediate response back to the sender of the message.
     */
    Consumer<T> getResponseListener();
}
