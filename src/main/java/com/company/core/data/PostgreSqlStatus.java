package com.company.core.data;

import java.util.Objects;

/**
 * The state of a PostgreSQL instance: the last line of its {@code postmaster.pid}.
 */
public enum PostgreSqlStatus {
    STARTING("starting"),
    STOPPING("stopping"),
    READY("ready"),
    STANDBY("standby"),
    ;

    private final String value;

    PostgreSqlStatus(String value) {
        this.value = value;
    }

    /**
     * @return the status written as {@code value}, or null for a missing or unknown one
     */
    public static PostgreSqlStatus of(String value) {
        for (PostgreSqlStatus status : values()) {
            if (Objects.nonNull(value) && Objects.equals(status.value, value.trim())) {
                return status;
            }
        }
        return null;
    }
}
