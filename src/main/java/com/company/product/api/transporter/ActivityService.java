package com.company.product.api.transporter;

import java.util.function.BooleanSupplier;

/**
 * Keeps track of the background activities of the service.
 */
public interface ActivityService {

    /**
     * @param idle tells whether the activity has nothing to do at the moment.
     */
    void addActivity(BooleanSupplier idle);
}
