/*
 * Tells which kind of machine the service runs on: Windows by the os.name property, otherwise
 * Synology or QNAP by their system files, else Linux.
 */
package com.company.product.utils;

import java.io.File;
import java.util.Locale;

public final class OsUtils {

    /** The kind of machine the service runs on; the NAS kinds are told by their system files. */
    public enum LOCAL_HOST_TYPE {
        WINDOWS,
        LINUX,
        SYNOLOGY,
        QNAP;

        public static boolean isNas(LOCAL_HOST_TYPE type) {
            return type == SYNOLOGY || type == QNAP;
        }
    }

    private OsUtils() {
    }

    public static boolean isWindows() {
        // The empty default keeps a missing property from throwing, and Locale.ROOT keeps
        // lowercasing independent of the default locale.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    public static LOCAL_HOST_TYPE detectLocalHostType() {
        if (isWindows()) {
            return LOCAL_HOST_TYPE.WINDOWS;
        }
        // Checked before QNAP, so a host with both files counts as SYNOLOGY.
        if (new File("/etc/synoinfo.conf").exists()) {
            return LOCAL_HOST_TYPE.SYNOLOGY;
        }
        if (new File("/etc/config/uLinux.conf").exists()) {
            return LOCAL_HOST_TYPE.QNAP;
        }
        return LOCAL_HOST_TYPE.LINUX;
    }
}
