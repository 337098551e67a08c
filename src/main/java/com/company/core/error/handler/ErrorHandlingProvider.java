package com.company.core.error.handler;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * Error handling provider
 */
public interface ErrorHandlingProvider {

	/**
	 * Get the error handler
	 * 
	 * @return the error handler
	 */
	ErrorHandler getErrorHandler();

	/**
	 * Handle error
	 * 
	 * @param supplier
	 *            - the supplier interface
	 * @return the result of operation if error has not occurred, null otherwise
	 */
	default <D> D handleError(Supplier<D> supplier,
			BiFunction<Throwable, Integer, RepetitionType> checkFailedActionRepetition,
			Supplier<Boolean> stopFailedActionRepetition) {
		// Without an error handler, the supplier runs directly and its exceptions propagate
		// unchanged.
		ErrorHandler errorHandler = getErrorHandler();
		return Objects.nonNull(errorHandler) ? errorHandler.handleFailedActionRepetition(supplier,
				checkFailedActionRepetition, stopFailedActionRepetition) : supplier.get();
	}

	/**
	 * Handle error
	 * 
	 * @param supplier
	 *            - the supplier interface
	 * @param checkFailedActionRepetition
	 *            - the function for checking the possibility to repeat the
	 *            failed action, returns one of possible types of action
	 *            repetition after failed
	 * @return the result of operation if error has not occurred, null otherwise
	 */
	default <D> D handleError(Supplier<D> supplier,
			BiFunction<Throwable, Integer, RepetitionType> checkFailedActionRepetition) {
		// Binds the provider's own stop check, which tolerates a missing error handler, not the
		// handler's method.
		return handleError(supplier, checkFailedActionRepetition, ErrorHandlingProvider.this::stopFailedActionRepetition);
	}

	/**
	 * Stop failed action repetition
	 * 
	 * @return TRUE if failed action repetition must be stopped, FALSE otherwise
	 */
	default boolean stopFailedActionRepetition() {
		ErrorHandler errorHandler = getErrorHandler();
		// With no error handler, repetition is never stopped.
		return Objects.nonNull(errorHandler) && errorHandler.stopFailedActionRepetition();
	}

	/**
	 * Handle error
	 * 
	 * @param supplier
	 *            - the supplier interface
	 * @return the result of operation if error has not occurred, null otherwise
	 */
	default <D> D handleError(Supplier<D> supplier) {
		// Same fallback: no handler means a plain supplier call.
		ErrorHandler errorHandler = getErrorHandler();
		return Objects.nonNull(errorHandler) ? errorHandler.handleError(supplier) : supplier.get();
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
		// Without a handler, no error code is ever ignored.
		ErrorHandler errorHandler = getErrorHandler();
		return Objects.nonNull(errorHandler) ? errorHandler.handleError(supplier, ignorableErrorCode)
				: supplier.get();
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
		// Without a handler, none of the codes is ever ignored.
		ErrorHandler errorHandler = getErrorHandler();
		return Objects.nonNull(errorHandler) ? errorHandler.handleError(supplier, ignorableErrorCodes)
				: supplier.get();
	}
}
