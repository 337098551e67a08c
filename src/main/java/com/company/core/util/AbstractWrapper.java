/*
 * Base for wrappers around one mutable item of type I, with a Lombok getter and setter.
 */
package com.company.core.util;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class AbstractWrapper<I> {

    private I item;
}
