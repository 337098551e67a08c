/*
 * Lets a gate route calls through an ErrorHandlingProvider's error handler.
 */
package com.company.core.gate;

import com.company.core.error.handler.ErrorHandlingProvider;

public interface ErrorHandlingGate<T> extends ErrorHandlingProvider {
}
