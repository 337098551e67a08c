package com.company.core.data;

/**
 * Outcome of an upstream fetch, reported back through {@link GateCriteria#setFetchOutcome(FetchOutcome)}.
 * {@code null} means the outcome was not reported / is unknown.
 */
public enum FetchOutcome {
	/** The expected payload was returned. */
	FOUND,

	/** The server really reported the item as not found. */
	AUTHORITATIVE_NOT_FOUND,

	/** Retries ran out on a transient failure; not an authoritative not-found. */
	TRANSIENT_FAILURE_RETRY_EXHAUSTED,

	/** A non-transient failure that retrying cannot fix. */
	PERMANENT_FAILURE,

	/** The request was cancelled. */
	CANCELLED
}
