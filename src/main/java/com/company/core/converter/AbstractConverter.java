/*
 * Pairs a row-to-DTO converter with its reverse, and list() returns both as one two-element list
 * with row-to-DTO first.
 */
package com.company.core.converter;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.core.convert.converter.Converter;

public abstract class AbstractConverter<D, R> {

    protected abstract Converter<R, D> row2dto();

    protected abstract Converter<D, R> dto2row();

    public List<Converter<?, ?>> list() {
        return Stream.of(row2dto(), dto2row()).collect(Collectors.toList());
    }

}
