/*
 * Keeps one Spring context in a static field so that code outside Spring beans can reach beans,
 * environment properties, the ObjectMapper, an executor and loggers. Every static accessor other
 * than getApplicationContext and getDefaultLogger goes through that field, so they need
 * setApplicationContext to have run first. Before then they throw a NullPointerException. The
 * default logger is a plain SLF4J logger made once at class load. The error and activity loggers
 * are beans looked up by name on each call.
 */
package com.company.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Static access to the Spring context: set by {@link Main} before the refresh and again by {@link CoreConfiguration}.
 */
public class ApplicationContextProvider implements ApplicationContextAware {

    private static final Logger DEFAULT_LOGGER = LoggerFactory.getLogger("com.company.core");

    /**
     * Volatile so that a context set on the starting thread is seen by the other threads that read
     * it.
     */
    private static volatile ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }

    public static <T> T getBean(String name, Class<T> clazz) {
        return applicationContext.getBean(name, clazz);
    }

    public static String getProperty(String key) {
        return applicationContext.getEnvironment().getProperty(key);
    }

    public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
        return applicationContext.getEnvironment().getProperty(key, type, defaultValue);
    }

    public static String getRequiredProperty(String key) {
        return applicationContext.getEnvironment().getRequiredProperty(key);
    }

    /**
     * A missing property parses as false, and so does any value other than "true" in any letter
     * case.
     */
    public static boolean getBoolProperty(String key) {
        return Boolean.parseBoolean(getProperty(key));
    }

    public static ObjectMapper getObjectMapper() {
        return getBean(ObjectMapper.class);
    }

    public static ExecutorService getExecutorService() {
        return getBean("sessionFactoryExecutorService", ExecutorService.class);
    }

    public static Logger getDefaultLogger() {
        return DEFAULT_LOGGER;
    }

    public static Logger getErrorLogger() {
        return getBean("errorLogger", Logger.class);
    }

    public static Logger getActivityLogger() {
        return getBean("activityLogger", Logger.class);
    }
}
