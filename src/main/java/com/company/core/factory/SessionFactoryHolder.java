package com.company.core.factory;

import com.company.core.data.SessionFactory;

/**
 * Adds a setter so the session factory can be supplied after construction.
 */
public interface SessionFactoryHolder<S extends SessionFactory<?, ?>> extends SessionFactoryProvider<S> {

	/**
	 * Set the session factory
	 * 
	 * @param sessionFactory
	 *            - the session factory
	 */
	void setSessionFactory(S sessionFactory);
}
