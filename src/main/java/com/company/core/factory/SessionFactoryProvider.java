package com.company.core.factory;

import com.company.core.data.SessionFactory;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public interface SessionFactoryProvider<S extends SessionFactory<?, ?>> {

	/**
	 * Get the session factory
	 * 
	 * @return the session factory
	 */
	S getSessionFactory();

	/**
	 * Throw the runtime exception
	 * 
	 * @param cause
	 *            - the cause of exception
	 */
	default void throwError(Throwable cause) {
		// Always wraps, even an existing RuntimeException, so callers must read getCause() for the
		// original.
		throw new RuntimeException(cause);
	}

	/**
	 * Throw the runtime exception
	 * 
	 * @param errorMessage
	 *            - the error message
	 */
	default void throwError(String errorMessage) {
		throw new RuntimeException(errorMessage);
	}

	/**
	 * Throw the runtime exception
	 * 
	 * @param errorMessage
	 *            - the error message
	 * @param cause
	 *            - the cause of exception
	 */
	default void throwError(String errorMessage, Throwable cause) {
		throw new RuntimeException(errorMessage, cause);
	}

	/**
	 * Sleep for the specified time
	 * 
	 * @param timeout
	 *            - the timeout
	 * @param timeUnit
	 *            - the time unit of specified timeout
	 */
	default void sleep(long timeout, TimeUnit timeUnit) {
		// A null unit or a non-positive timeout skips both the log line and the sleep.
		if (Objects.nonNull(timeUnit) && timeout > 0L) {
			getSessionFactory().info("Sleep for {} {}...", timeout, timeUnit);
			try {
				timeUnit.sleep(timeout);
			} catch (InterruptedException e) {
				// An interrupted sleep surfaces as a RuntimeException wrapping the
				// InterruptedException.
				throwError(e);
			}
		}
	}
}
