/*
 * Sends HTTP requests through executors inherited from AbstractGate. Each verb method first writes
 * its HTTP method into the caller's GateCriteria, then passes the criteria and a response type
 * reference to headerExec or bodyExec.
 */
package com.company.core.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.gate.AbstractGate;
import com.company.core.gate.SystemGate;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class SystemGateImpl extends AbstractGate<SessionFactory<?, ?>> implements SystemGate {

    public SystemGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    @Override
    public <T> ResponseEntity<T> post(GateCriteria criteria, Class<T> clazz) {
        // This changes the caller's criteria object, so reusing the same criteria afterwards still
        // carries POST until another verb method overwrites it.
        criteria.setHttpMethod(HttpMethod.POST);
        return headerExec(criteria, ParameterizedTypeReference.forType(clazz));
    }

    @Override
    public <T> ResponseEntity<T> put(GateCriteria criteria, Class<T> clazz) {
        criteria.setHttpMethod(HttpMethod.PUT);
        // PUT is the only verb routed through bodyExec; POST, GET and DELETE go through
        // headerExec.
        return bodyExec(criteria, ParameterizedTypeReference.forType(clazz));
    }

    @Override
    public <T> ResponseEntity<T> get(GateCriteria criteria, ParameterizedTypeReference<T> parameterizedTypeReference) {
        criteria.setHttpMethod(HttpMethod.GET);
        return headerExec(criteria, parameterizedTypeReference);
    }

    @Override
    public ResponseEntity<?> delete(GateCriteria criteria) {
        criteria.setHttpMethod(HttpMethod.DELETE);
        // DELETE has no caller-supplied type, so the response is read as a plain Object and
        // returned as a wildcard entity.
        return headerExec(criteria, ParameterizedTypeReference.forType(Object.class));
    }

}
