/*
 * Defines the statistic categories, each fixed at construction with a threshold, a print-info
 * flag, a reset-after-print flag and a time-to-live, all read back through plain getters.
 */
package com.company.core.data;

import com.company.product.util.Constants;

public enum StatisticGroup {
    /**
     * Every group sets both flags to true; REST, PROCESS, TRANSPORTER and SYSTEM give a ttl of 0,
     * while the others use one hour.
     */
    SQL(Constants.MILLIS_IN_MINUTE, true, true, Constants.MILLIS_IN_HOUR),
    REST(Constants.MILLIS_IN_MINUTE, true, true, 0),
    PROCESS(Constants.MILLIS_IN_MINUTE, true, true, 0),
    /**
     * Long.MAX_VALUE is the largest long, so no long value can exceed the threshold of this group
     * or of those after it.
     */
    DELAY(Long.MAX_VALUE, true, true, Constants.MILLIS_IN_HOUR),
    SLEEP(Long.MAX_VALUE, true, true, Constants.MILLIS_IN_HOUR),
    OFFER(Long.MAX_VALUE, true, true, Constants.MILLIS_IN_HOUR),
    POLL(Long.MAX_VALUE, true, true, Constants.MILLIS_IN_HOUR),
    TRANSPORTER(Long.MAX_VALUE, true, true, 0),
    SYSTEM(Long.MAX_VALUE, true, true, 0),
    ;

    private long threshold;
    private boolean printInfo;
    private boolean resetAfterPrint;
    private long ttl;

    StatisticGroup(long threshold, boolean printInfo, boolean resetAfterPrint, long ttl) {
        this.threshold = threshold;
        this.printInfo = printInfo;
        this.resetAfterPrint = resetAfterPrint;
        this.ttl = ttl;
    }

    public long getThreshold() {
        return threshold;
    }

    public boolean isPrintInfo() {
        return printInfo;
    }

    public boolean isResetAfterPrint() {
        return resetAfterPrint;
    }

    public long getTtl() {
        return ttl;
    }
}
