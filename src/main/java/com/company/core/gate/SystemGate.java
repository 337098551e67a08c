package com.company.core.gate;

import com.company.core.data.GateCriteria;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;

/**
 * Raw REST verbs. get takes a ParameterizedTypeReference so generic response types such as lists
 * keep their element type.
 */
public interface SystemGate {

	/**
	 * Post data
	 *
	 * @param criteria
	 *            - the criteria
	 * @param responseType
	 *            - the class of response object
	 * @return the response entity
	 */
	<T> ResponseEntity<T> post(GateCriteria criteria, Class<T> responseType);

	/**
	 * Put data
	 *
	 * @param criteria
	 *            - the criteria
	 * @param responseType
	 *            - the class of response object
	 * @return the response entity
	 */
	<T> ResponseEntity<T> put(GateCriteria criteria, Class<T> responseType);

	/**
	 * Get the response
	 *
	 * @param criteria
	 *            - the criteria
	 * @param parameterizedTypeReference
	 *            - the parameterized type reference
	 * @return the response entity
	 */
	<T> ResponseEntity<T> get(GateCriteria criteria, ParameterizedTypeReference<T> parameterizedTypeReference);

	/**
	 * Delete data
	 *
	 * @param criteria
	 *            - the criteria
	 * @return the response entity
	 */
	ResponseEntity<?> delete(GateCriteria criteria);
}
