package com.company.core.error.handler;

import com.company.core.data.SessionFactory;
import com.company.core.factory.SessionFactoryProvider;

import java.util.Arrays;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * Error handler
 */
public interface ErrorHandler extends SessionFactoryProvider<SessionFactory<?, ?>> {

	/**
	 * Placeholders are the exception class name, then its localized message.
	 */
	String MSG_EXCEPTION_IS_IGNORABLE = "Exception \"%s\" with error message \"%s\" is ignorable";

	/**
	 * Set the session factory
	 * 
	 * @param sessionFactory
	 *            - the session factory
	 */
	void setSessionFactory(SessionFactory<?, ?> sessionFactory);

	/**
	 * Handle the error
	 * 
	 * @param supplier
	 *            - the supplier interface
	 * @return the result of operation if error has not occurred, null otherwise
	 */
	default <D> D handleError(Supplier<D> supplier) {
		// Repetition stops once the session factory reports it is aborted, so this variant depends
		// on getSessionFactory() being set.
		return handleFailedActionRepetition(supplier, this::stopFailedActionRepetition);
	}

	/**
	 * Stop failed action repetition
	 * 
	 * @return TRUE if failed action repetition must be stopped, FALSE otherwise
	 */
	default boolean stopFailedActionRepetition() {
		// Overridable hook. The default ties stopping to the abort state of the session factory.
		return isSessionFactoryAborted();
	}

	/**
	 * Check that session factory aborted
	 * 
	 * @return TRUE if session factory is aborted, FALSE otherwise
	 */
	default boolean isSessionFactoryAborted() {
		// Throws NullPointerException if no session factory has been set yet.
		return getSessionFactory().isAborted();
	}

	/**
	 * Handle the error
	 * 
	 * @param supplier
	 *            - the supplier interface
	 * @param stopFailedActionRepetition
	 *            - the function for checking that failed action repetition must
	 *            be stopped (return TRUE) or not (return FALSE)
	 * @return the result of operation if error has not occurred, null otherwise
	 */
	default <D> D handleError(Supplier<D> supplier, Supplier<Boolean> stopFailedActionRepetition) {
		// Passes null as the repetition check, so no repetition type is chosen per failure.
		return handleFailedActionRepetition(supplier, null, stopFailedActionRepetition);
	}

	/**
	 * Handle failed action repetition
	 * 
	 * @param supplier
	 *            - the supplier interface
	 * @param stopFailedActionRepetition
	 *            - the function for checking that failed action repetition must
	 *            be stopped (return TRUE) or not (return FALSE)
	 * @return the result of operation if error has not occurred, null otherwise
	 */
	default <D> D handleFailedActionRepetition(Supplier<D> supplier, Supplier<Boolean> stopFailedActionRepetition) {
		// Same call as the two-argument handleError. Both funnel into the three-argument overload.
		return handleFailedActionRepetition(supplier, null, stopFailedActionRepetition);
	}

	/**
	 * Handle failed action repetition
	 * 
	 * @param supplier
	 *            - the supplier interface
	 * @param checkFailedActionRepetition
	 *            - the function for checking the possibility to repeat the
	 *            failed action, returns one of possible types of action
	 *            repetition after failed
	 * @param stopFailedActionRepetition
	 *            - the function for checking that failed action repetition must
	 *            be stopped (return TRUE) or not (return FALSE)
	 * @return the result of operation if error has not occurred, null otherwise
	 */
	default <D> D handleFailedActionRepetition(Supplier<D> supplier,
			BiFunction<Throwable, Integer, RepetitionType> checkFailedActionRepetition,
			Supplier<Boolean> stopFailedActionRepetition) {
		return supplier.get();
	}

	/**
	 * Handle error and try to ignore it
	 * 
	 * @param supplier
	 *            - the supplier interface
	 * @param ignorableErrorCode
	 *            - code of ignorable error
	 * @return the result of operation if error has not occurred, null otherwise
	 */
	default <D> D handleError(Supplier<D> supplier, String ignorableErrorCode) {
		// The method reference resolves to the String overload of isIgnorableException because the
		// data argument is a String.
		return handleError(supplier, this::isIgnorableException, ignorableErrorCode);
	}

	/**
	 * Handle error and try to ignore it
	 * 
	 * @param supplier
	 *            - the supplier interface
	 * @param ignorableExceptionCheck
	 *            - the function which accepts thrown exception and the data for
	 *            exception check
	 * @param ignorableExceptionData
	 *            - the data for exception check
	 * @return the result of operation if error has not occurred, null otherwise
	 */
	default <D, T> D handleError(Supplier<D> supplier,
			BiFunction<Throwable, T, Boolean> ignorableExceptionCheck, T ignorableExceptionData) {
		// Stays null when the exception is judged ignorable, which is the null result the doc
		// promises.
		D result = null;
		try {
			// The supplier first goes through the repetition path. Only an exception escaping it
			// reaches the ignore check.
			result = handleError(supplier);
		} catch (Throwable t) {
			// The check sees the raw throwable as thrown, before any wrapping.
			if (ignorableExceptionCheck.apply(t, ignorableExceptionData)) {
				logIgnorableException(t);
			} else {
				// Non-ignorable errors leave this method wrapped in a RuntimeException, with the
				// original as its cause.
				throwError(t);
			}
		}
		return result;
	}

	/**
	 * Check that this exception is ignorable
	 * 
	 * @param throwable
	 *            - the exception
	 * @param ignorableErrorCode
	 *            - code of ignorable error
	 * @return TRUE if exception is ignorable, FALSE otherwise
	 */
	default boolean isIgnorableException(Throwable throwable, String ignorableErrorCode) {
		return false;
	}

	/**
	 * Log the ignorable exception
	 * 
	 * @param throwable
	 *            - the exception
	 */
	default void logIgnorableException(Throwable throwable) {
		getSessionFactory().warn(getIgnorableExceptionMessage(throwable), new Object[0]);
	}

	/**
	 * Get the message of ignorable exception
	 * 
	 * @param throwable
	 *            - the exception
	 * @return the ignorable exception message
	 */
	default String getIgnorableExceptionMessage(Throwable throwable) {
		// A null localized message is formatted as the text null, e.g. Exception
		// "java.io.IOException" with error message "null" is ignorable.
		return String.format(MSG_EXCEPTION_IS_IGNORABLE, throwable.getClass().getName(),
				throwable.getLocalizedMessage());
	}

	/**
	 * Handle error and try to ignore all ignorable exceptions of the specified
	 * ignorable exception codes
	 * 
	 * @param supplier
	 *            - the supplier interface
	 * @param ignorableErrorCodes
	 *            - codes of ignorable errors
	 * @return the result of operation if error has not occurred, null otherwise
	 */
	default <D> D handleError(Supplier<D> supplier, String[] ignorableErrorCodes) {
		// Here T is String[], so the array overload of isIgnorableException is bound.
		return handleError(supplier, this::isIgnorableException, ignorableErrorCodes);
	}

	/**
	 * Check that this exception is ignorable
	 * 
	 * @param throwable
	 *            - the exception
	 * @param ignorableErrorCodes
	 *            - codes of ignorable errors
	 * @return TRUE if exception is ignorable, FALSE otherwise
	 */
	default boolean isIgnorableException(Throwable throwable, String[] ignorableErrorCodes) {
		// True if any single code matches. An empty array yields false, and a null array throws
		// NullPointerException.
		return Arrays.stream(ignorableErrorCodes)
				.anyMatch(ignorableErrorCode -> isIgnorableException(throwable, ignorableErrorCode));
	}
}
