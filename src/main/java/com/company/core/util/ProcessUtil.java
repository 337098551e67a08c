package com.company.core.util;

import com.company.core.data.GateCriteria;
import com.company.core.process.ProcessData;
import com.company.core.process.ProcessResult;
import com.company.product.exception.CommonException;
import com.company.product.util.QueueUtils;
import com.company.product.util.StringUtils;

import java.util.concurrent.BlockingQueue;

public final class ProcessUtil {

    private ProcessUtil() {
    }

    /**
     * Register process argument in provided {@link BlockingQueue}, generate a
     * request id if none is provided. Returns a {@link ProcessResult} instance.
     *
     * @param criteria - retrieve from caller operation process argument
     * information
     * @param inherited - some information that should be provided for result
     * calculation
     * @param queue - where put process argument information
     * @return the result of the registered process
     */
    public static <T, I> ProcessResult<T, I> register(GateCriteria criteria, I inherited,
            BlockingQueue<ProcessData<T, I>> queue) {
        // Assigns a fresh UUID when the id is missing; this changes the caller's criteria object.
        if (StringUtils.isEmpty(criteria.getRequestId())) {
            criteria.setRequestId(StringUtils.uuid());
        }
        ProcessData<T, I> processData = new ProcessData<>(criteria, inherited);
        // If queue space cannot be obtained, nothing is registered and an exception replaces the
        // result.
        if (!QueueUtils.offer(processData, queue)) {
            throw CommonException.build("Failed waiting queue space available for process result");
        }
        return processData.getResult();
    }
}
