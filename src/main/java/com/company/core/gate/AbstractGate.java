/*
 * Base for gates that hold a session factory and send REST requests described by a GateCriteria.
 * Both request paths stamp the criteria with this gate's session factory and a default description
 * before handing it to RestUtil.execute; they differ in when an authorization header is added.
 */
package com.company.core.gate;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.factory.SessionFactoryHolder;
import com.company.core.util.RestUtil;
import com.company.product.util.StringUtils;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public abstract class AbstractGate<T extends SessionFactory<?, ?>> implements SessionFactoryHolder<T> {

	private T sessionFactory;

	public AbstractGate() {
		
	}
	
	public AbstractGate(T sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
	
	public T getSessionFactory() {
		return sessionFactory;
	}

	@Override
	public void setSessionFactory(T sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	protected <R> ResponseEntity<R> bodyExec(GateCriteria criteria, ParameterizedTypeReference<R> parameterizedTypeReference) {
		// Full-URL criteria skip the token; other body requests get one, and both always retry
		// when the service is unavailable.
		if (!criteria.isFullUrl()) {
			addHeaderToken(criteria);
		}
		return exec(criteria, parameterizedTypeReference, true);
	}
	
	protected <R> ResponseEntity<R> headerExec(GateCriteria criteria, ParameterizedTypeReference<R> parameterizedTypeReference) {
		return headerExec(criteria, parameterizedTypeReference, true);
	}

	protected <R> ResponseEntity<R> headerExec(GateCriteria criteria, ParameterizedTypeReference<R> parameterizedTypeReference,
			boolean retryIfServiceUnavailable) {
		// Unlike bodyExec, this adds the token whatever the URL form.
		addHeaderToken(criteria);
		return exec(criteria, parameterizedTypeReference, retryIfServiceUnavailable);
	}

	protected void addHeaderToken(GateCriteria criteria) {
		// Pre-authenticated criteria keep whatever authorization they already carry.
		if (criteria.isPreAuthenticated()) {
			return;
		}

		// Passing false asks the OAuth2 gate for its cached token rather than a refreshed one, per
		// its contract.
		criteria.setHeader(HttpHeaders.AUTHORIZATION, getSessionFactory().getGateFactory().getOAuth2Gate()
				.authorizationToken(false, criteria.getResource(), criteria.getGrantType()));
	}

	private <R> ResponseEntity<R> exec(GateCriteria criteria, ParameterizedTypeReference<R> parameterizedTypeReference,
			boolean retryIfServiceUnavailable) {
		criteria.setSessionFactory(getSessionFactory());

		// An empty description falls back to the concrete subclass name, for example
		// SystemGateImpl.
		if (StringUtils.isEmpty(criteria.getDescription())) {
			criteria.setDescription(getClass().getSimpleName());
		}
		return RestUtil.execute(criteria, parameterizedTypeReference, retryIfServiceUnavailable);
	}
}
