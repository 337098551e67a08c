package com.company.product.api.plugin.factory.services.notification;

public interface NotificationService {

    /**
     * Warnings a session reports with its result.
     */
    enum ID {
        /** A REST request failed after its retries (detail: the URI). */
        error276,
        /** Items were not recovered: a recovery with it completes as INCOMPLETE_RECOVERY. */
        error279,
        /** The remote service throttles requests. */
        error291
    }
}
