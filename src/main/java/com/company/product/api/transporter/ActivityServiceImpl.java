package com.company.product.api.transporter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.springframework.stereotype.Service;

/**
 * The service's own {@link ActivityService}: keeps the background activities that register themselves.
 */
@Service
public class ActivityServiceImpl implements ActivityService {

    private final List<BooleanSupplier> activities = new CopyOnWriteArrayList<>();

    @Override
    public void addActivity(BooleanSupplier idle) {
        activities.add(idle);
    }
}
