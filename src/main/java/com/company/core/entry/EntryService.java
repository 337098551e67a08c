/*
 * Runtime-retained type annotation listing the protocol entry types a class serves; because it is
 * meta-annotated with Spring's @Component, annotated classes are picked up as components during
 * scanning.
 */
package com.company.core.entry;

import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Component
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EntryService {
    JavaProtocolExtender.EntryType[] value();
}
