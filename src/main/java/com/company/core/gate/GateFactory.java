/*
 * Prototype-scoped Spring component that holds a session factory and an OAuth2 gate, and builds
 * gates by reflection that receive the same session factory. The session factory must be set
 * before getSystemGate, since getInstance reads its class.
 */
package com.company.core.gate;

import com.company.core.data.SessionFactory;
import com.company.core.factory.SessionFactoryHolder;
import com.company.core.gate.impl.SystemGateImpl;
import com.company.product.util.ReflectionUtils;

import java.lang.reflect.Constructor;
import java.util.Objects;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
public class GateFactory<S extends SessionFactory<?, ?>, T> implements SessionFactoryHolder<S> {

	private OAuth2Gate<T> oAuth2Gate;

	private S sessionFactory;

	public OAuth2Gate<T> getOAuth2Gate() {
		return oAuth2Gate;
	}

	@Override
	public S getSessionFactory() {
		return sessionFactory;
	}

	@Override
	public void setSessionFactory(S sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public void setOAuth2Gate(OAuth2Gate<T> oAuth2Gate) {
		this.oAuth2Gate = oAuth2Gate;
	}

	public SystemGate getSystemGate() {
		return getInstance(SystemGateImpl.class);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	protected <R, I extends AbstractGate<?>> R getInstance(Class<I> clazz) {
		Class sessionClass = getSessionFactory().getClass();
		// walk up the session factory hierarchy until a matching constructor is found
		Constructor<I> constructor = ReflectionUtils.getConstructorIfPresent(clazz, sessionClass);
		while (Objects.isNull(constructor)) {
			sessionClass = sessionClass.getSuperclass();
			constructor = ReflectionUtils.getConstructorIfPresent(clazz, sessionClass);
		}
		// The unchecked cast lets callers take the instance as any type, such as the SystemGate
		// interface in getSystemGate; a mismatch would only fail at the caller's assignment.
		return (R) ReflectionUtils.createInstance(constructor, getSessionFactory());
	}
}
