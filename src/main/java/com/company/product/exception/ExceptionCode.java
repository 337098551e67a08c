/*
 * Error categories of CommonException; its Builder defaults to RUNTIME, and unimplemented() and
 * unsupported() use UNSUPPORTED.
 */
package com.company.product.exception;

public enum ExceptionCode {
    BAD_PARAM,
    DUPLICATE_KEY,
    FILE_NOT_FOUND,
    FORBIDDEN,
    IO,
    JOB_STUCK,
    LOCKED,
    MS_API_QUOTA_EXCEEDED,
    NULL,
    PARSE,
    RESOURCE_NOT_FOUND,
    RETRY_REACHED,
    RUNTIME,
    TIMEOUT,
    UNSUPPORTED
}
