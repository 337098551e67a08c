/*
 * Pairs a GateCriteria with a new ProcessResult that carries an optional inherited value.
 */
package com.company.core.process;

import com.company.core.data.GateCriteria;

@Deprecated
public class ProcessData<T, I> {

    private final GateCriteria criteria;
    private final ProcessResult<T, I> result;

    public ProcessData(GateCriteria criteria) {
        // The inherited value is left null here.
        this(criteria, null);
    }

    public ProcessData(GateCriteria criteria, I inherited) {
        this.criteria = criteria;
        // Each ProcessData builds its own result, so getResult always returns the same instance.
        this.result = new ProcessResult<>(inherited);
    }

    public GateCriteria getCriteria() {
        return criteria;
    }

    public ProcessResult<T, I> getResult() {
        return result;
    }

}
