package com.company.core.error.handler;

/**
 * Enumeration of possible repetition types after failed action
 */
public enum RepetitionType {
	/**
	 * Result of the repetition check, which receives the failure and an integer.
	 */
	DO_NOT_REPEAT, REPEAT_SPECIFIC_TIMES, REPEAT_ENDLESSLY, REFRESH_AUTHENTICATION_TOKEN
}
