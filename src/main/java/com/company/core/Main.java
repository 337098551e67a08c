/*
 * Boots the service: it stores the command-line arguments, builds a Spring context from
 * CoreConfiguration and ActivityServiceImpl, collects every MessageHandler bean and opens a
 * MessageListener on the chosen port. The context is published through ApplicationContextProvider
 * before refresh, so its static accessors already have a context while beans are being created. A
 * shutdown hook closes the listener and then the context.
 */
package com.company.core;

import com.company.product.api.transporter.ActivityServiceImpl;
import com.company.product.util.CommonUtils;
import com.company.util.message.handler.MessageHandler;
import com.company.util.message.handler.MessageListener;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import java.io.IOException;
import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the service: keeps the command-line arguments, creates the Spring context and listens for requests
 * (port: argument {@code PORT=n}, else the setting {@code service.port}).
 */
public class Main {

    public static void main(String[] args) throws IOException {
        start(args);
    }

    @SuppressWarnings("unchecked")
    public static MessageListener start(String[] args) throws IOException {
        // Stored before anything else so that later argument lookups, such as PORT below, can see
        // them.
        CommonUtils.setCommandLineArguments(args);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        new ApplicationContextProvider().setApplicationContext(context);
        context.register(CoreConfiguration.class, ActivityServiceImpl.class);
        context.refresh();
        // getBeansOfType with the raw MessageHandler type yields untyped beans, so each value of
        // the name-to-bean map is cast unchecked to the Request/Status handler type.
        List<MessageHandler<Request, Status>> handlers = context.getBeansOfType(MessageHandler.class).values().stream()
            .map(handler -> (MessageHandler<Request, Status>) handler)
            .toList();
        // The default argument is evaluated eagerly, so service.port must be set and numeric even
        // when a PORT argument overrides it; otherwise getRequiredProperty or parseInt throws.
        int port = CommonUtils.readIntegerCommandLineArgument("PORT",
            Integer.parseInt(ApplicationContextProvider.getRequiredProperty("service.port")));
        MessageListener listener = new MessageListener(port, handlers);
        // The listener is closed before the context, and an IOException from it is only logged, so
        // the context is still closed.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                listener.close();
            } catch (IOException ex) {
                ApplicationContextProvider.getErrorLogger().error(ex.getMessage(), ex);
            }
            context.close();
        }));
        ApplicationContextProvider.getDefaultLogger().info("Listening on port {}", listener.getPort());
        return listener;
    }
}
