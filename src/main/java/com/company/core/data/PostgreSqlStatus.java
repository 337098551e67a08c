package com.company.core.data;

import java.util.stream.Stream;

/**
 * The state of a PostgreSQL instance: the last line of its {@code postmaster.pid}.
 */
public enum PostgreSqlStatus {
    STARTING,
    STOPPING,
    READY;

    /**
     * @return the status written as {@code value} (e.g. "ready"), or null for a missing or unknown one
     */
    public static PostgreSqlStatus of(String value) {
        return Stream.of(values()).filter(status -> status.name().equalsIgnoreCase(value)).findFirst().orElse(null);
    }
}
