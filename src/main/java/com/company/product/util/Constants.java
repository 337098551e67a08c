package com.company.product.util;

import java.io.File;
import java.util.Objects;

public final class Constants {

    /** The build written into new points; without a jar manifest, one newer than every minimal build the code compares. */
    public static final String IMPLEMENTATION_VERSION =
            Objects.toString(Constants.class.getPackage().getImplementationVersion(), "11.0.0.99999");

    /** The service's own temp folder (removed on shutdown), under java.io.tmpdir. */
    public static final String TMP_DIR = new File(System.getProperty("java.io.tmpdir"), "company-transporter").getPath();

    public static final String DEFAULT_RETRY_AFTER_SEC = "10";

    /** Session cache key: the diff base of the point must be removed. */
    public static final String NEED_TO_REMOVE_DIFF_BASE = "need-to-remove-diff-base";

    public static final long MILLIS_IN_SECOND = 1000L;
    public static final long MILLIS_IN_TEN_SECONDS = 10 * MILLIS_IN_SECOND;
    public static final long MILLIS_IN_MINUTE = 60 * MILLIS_IN_SECOND;
    public static final long MILLIS_IN_HOUR = 60 * MILLIS_IN_MINUTE;
    public static final long MILLIS_IN_HALF_DAY = 12 * MILLIS_IN_HOUR;
    public static final int SECONDS_IN_MINUTE = 60;

    private Constants() {
    }
}
