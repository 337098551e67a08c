package com.company.core.gate;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.process.ProcessHolder;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;

/**
 * CRUD and paging operations on entities of T, all driven by GateCriteria.
 */
public interface Gate<T> {

	/**
	 * Retrieve all the entities which meet criteria
	 *
	 * @param criteria
	 *            - the criteria
	 * @return list of entities
	 */
	List<T> list(GateCriteria criteria);

	/**
	 * Obtain the entity
	 *
	 * @param criteria
	 *            - the criteria
	 * @return the entity
	 */
	T obtain(GateCriteria criteria);

	/**
	 * Retrieve the entity if asynchronous
	 *
	 * @param criteria
	 *            - the criteria
	 * @return the process holder
	 */
	ProcessHolder<Pair<GateCriteria, SessionFactory>, T> getHolder(GateCriteria criteria);

	/**
	 * Obtain the entity
	 *
	 * @param criteria
	 *            - the criteria
	 * @return the entity
	 */
	default T get(GateCriteria criteria) {
		// Returns the holder's result. getHolder must not return null here.
		return getHolder(criteria).getResult();
	}

	/**
	 * Get the entity
	 *
	 * @param criteria
	 *            - the criteria
	 * @param parameterizedTypeReference
	 *            - the parameterized type reference
	 * @return the response entity
	 */
	<I> ResponseEntity<I> get(GateCriteria criteria, ParameterizedTypeReference<I> parameterizedTypeReference);

	/**
	 * Create a new entity
	 *
	 * @param criteria
	 *            - the criteria
	 * @return the entity
	 */
	T create(GateCriteria criteria);

	/**
	 * Remove the entity which meets criteria conditions
	 *
	 * @param criteria
	 *            - the criteria
	 * @return return TRUE if remove operation is the success, false otherwise
	 */
	boolean remove(GateCriteria criteria);

	/**
	 * Bind criteria to iterator gate
	 *
	 * @param criteria
	 *            - the criteria
	 * @return the iterator gate with bound criteria
	 */
	IteratorGate<T> bind(GateCriteria criteria);

	/**
	 * Update the entity
	 *
	 * @param criteria
	 *            - the criteria for fetching concrete entity
	 */
	void update(GateCriteria criteria);
}
