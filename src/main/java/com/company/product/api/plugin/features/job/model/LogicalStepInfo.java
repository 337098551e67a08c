/*
 * Serializable holder of a step, its state, two item counters and Joda start and finish times;
 * Lombok generates setters only, no getters.
 */
package com.company.product.api.plugin.features.job.model;

import com.company.product.api.plugin.features.job.JobConstants;

import java.io.Serializable;

import lombok.Setter;
import org.joda.time.DateTime;

/**
 * Progress of one logical step of a job.
 */
@Setter
public class LogicalStepInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private JobConstants.EXECUTION_LOGICAL_STEP step;
    private JobConstants.EXECUTION_LOGICAL_STATE state;
    private long processedItem;
    private long newProcessedItem;
    private DateTime startedDate;
    private DateTime finishedDate;
}
