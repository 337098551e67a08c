/*
 * Holds a four-part numeric version, parses one from a dotted string and compares it with another
 * dotted string. Both sides are normalised into ten-character right-aligned fields, so
 * String.compareTo orders the parts numerically while each part fits in ten characters.
 */
package com.company.core.data;

import com.company.product.util.StringUtils;

import java.util.regex.Pattern;

public class Version {
    private int major;
    private int minor;
    private int patch;
    private int build;

    // Getters and setters

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getPatch() {
        return patch;
    }

    public void setPatch(int patch) {
        this.patch = patch;
    }

    public int getBuild() {
        return build;
    }

    public void setBuild(int build) {
        this.build = build;
    }

    // Static methods for parsing version

    public static Version parse(String version) {
        // Null or empty input parses as 1.0.0.0.
        if (StringUtils.isEmpty(version)) {
            version = "1.0.0.0";
        }
        version = normaliseVersion(version);
        // Splitting the padded text on whitespace recovers the parts; if no digit survives
        // normalising, strings[0] is empty and Integer.parseInt throws NumberFormatException.
        String[] strings = version.trim().split("\\s+");

        Version ver = new Version();
        ver.setMajor(Integer.parseInt(strings[0]));
        // Absent parts default to 0, so "3.2" parses as 3.2.0.0.
        ver.setMinor(strings.length > 1 ? Integer.parseInt(strings[1]) : 0);
        ver.setPatch(strings.length > 2 ? Integer.parseInt(strings[2]) : 0);
        ver.setBuild(strings.length > 3 ? Integer.parseInt(strings[3]) : 0);

        return ver;
    }

    // Methods for comparing versions

    public int compare(String version) {
        String s1 = getStrVersion();
        String s2 = normaliseVersion(version);
        return s1.compareTo(s2);
    }

    public boolean greaterThen(String version) {
        return compare(version) > 0;
    }

    public boolean lessThen(String version) {
        return compare(version) < 0;
    }

    // Private methods

    private String getStrVersion() {
        return normaliseVersion(String.join(".",
                String.valueOf(getMajor()), String.valueOf(getMinor()),
                String.valueOf(getPatch()), String.valueOf(getBuild())));
    }

    private static String normaliseVersion(String version) {
        // Keeps at most five dot-separated parts and strips the non-digits, so "2.1-rc" becomes
        // two fields, 2 and 1.
        String[] split = Pattern.compile(".", Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < split.length && i != 5; i++) {
            String part = split[i];
            part = part.replaceAll("[^\\d.]", "");
            sb.append(String.format("%10s", part));
        }
        return sb.toString();
    }
}
