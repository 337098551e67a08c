// Stand-in for the maker's com.nakivo.nbr.controller.utils.HashUtils: only the members this project calls, written from its callers.
package com.nakivo.nbr.controller.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class HashUtils {
    private static final HexFormat FINGERPRINT_FORMAT = HexFormat.ofDelimiter(":").withUpperCase();

    private HashUtils() {
    }

    /** @return the digest of the data as colon separated hex pairs, e.g. "0A:1B:..." */
    public static String fingerprint(byte[] data, FingerprintType type) {
        try {
            return FINGERPRINT_FORMAT.formatHex(MessageDigest.getInstance(type.algorithm).digest(data));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** @return the digest bytes of a fingerprint made by {@link #fingerprint} */
    public static byte[] decodeFingerprint(String fingerprint) {
        return FINGERPRINT_FORMAT.parseHex(fingerprint);
    }

    public enum FingerprintType {
        TRANSPORTER("SHA-1");

        private final String algorithm;

        FingerprintType(String algorithm) {
            this.algorithm = algorithm;
        }
    }
}
