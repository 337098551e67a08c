/*
 * Non-instantiable holder of the enum of repository data storage types.
 */
package com.company.product.api.plugin.features.repository;

public final class RepositoryConstants {

    private RepositoryConstants() {
    }

    public enum DATA_STORAGE_TYPE {
        SAAS_REPOSITORY,
        FOREVER_INCREMENTAL
    }
}
