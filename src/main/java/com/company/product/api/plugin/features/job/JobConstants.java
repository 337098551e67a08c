/*
 * Non-instantiable holder of two enums: the execution state of a job and its logical step.
 */
package com.company.product.api.plugin.features.job;

public final class JobConstants {

    private JobConstants() {
    }

    public enum EXECUTION_LOGICAL_STATE {
        WAITING,
        RUNNING,
        SUCCEEDED,
        FAILED,
        STOPPED
    }

    public enum EXECUTION_LOGICAL_STEP {
        CALCULATING_OBJECT_SIZE
    }
}
