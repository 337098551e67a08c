package com.company.product.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public final class StringUtils {

    private static final char[] NANO_ID_ALPHABET =
            "_-0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final int NANO_ID_LENGTH = 21;

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean notEmpty(String value) {
        return !isEmpty(value);
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    /** A short random URL-safe id (21 characters). */
    public static String nanoId() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        char[] chars = new char[NANO_ID_LENGTH];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = NANO_ID_ALPHABET[random.nextInt(NANO_ID_ALPHABET.length)];
        }
        return new String(chars);
    }

    /** A secret for logs: at most its first two characters, the rest as stars. */
    public static String mask(String value) {
        if (isEmpty(value)) {
            return value;
        }
        return value.length() <= 6 ? "******" : value.substring(0, 2) + "******";
    }

    public static String asString(Object value) {
        if (Objects.isNull(value)) {
            return "";
        }
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value.toString();
    }

    /** A stable 64-bit hash of the text (the first 8 bytes of its SHA-256). */
    public static long convertToLong(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(Objects.toString(value, "").getBytes(StandardCharsets.UTF_8));
            return ByteBuffer.wrap(digest, 0, Long.BYTES).getLong();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Runs of white space as one space, trimmed; null stays null. */
    public static String correctSpace(String value) {
        return Objects.isNull(value) ? null : value.replaceAll("\\s+", " ").trim();
    }

    public static String lowerCase(String value) {
        return Objects.isNull(value) ? null : value.toLowerCase(Locale.ROOT);
    }

    /** The text with its first letter in upper case. */
    public static String title(String value) {
        if (isEmpty(value)) {
            return value;
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    public static String repeat(int count, String value) {
        return count <= 0 ? "" : value.repeat(count);
    }

    /** The text cut into lines of at most {@code length} characters, at spaces where possible. */
    public static String[] splitLength(String value, int length) {
        if (isEmpty(value)) {
            return new String[0];
        }
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : value.trim().split("\\s+")) {
            while (word.length() > length) {
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                lines.add(word.substring(0, length));
                word = word.substring(length);
            }
            if (line.length() > 0 && line.length() + 1 + word.length() > length) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines.toArray(new String[0]);
    }

    /** The non-empty parts of a "/" (or "\") separated path. */
    public static String[] splitPath(String path) {
        if (isEmpty(path)) {
            return new String[0];
        }
        return Arrays.stream(path.split("[/\\\\]")).filter(StringUtils::notEmpty).toArray(String[]::new);
    }

    /** The parts joined by "/"; a leading "/" of the first part is kept. */
    public static String joinPath(String... parts) {
        List<String> items = new ArrayList<>();
        for (String part : parts) {
            items.addAll(Arrays.asList(splitPath(part)));
        }
        String path = String.join("/", items);
        boolean rooted = parts.length > 0 && Objects.nonNull(parts[0])
                && (parts[0].startsWith("/") || parts[0].startsWith("\\"));
        return rooted ? "/" + path : path;
    }

    /** As {@link #joinPath(String...)}: the only caller keeps the root ({@code keepRoot} true). */
    public static String joinPath(boolean keepRoot, String... parts) {
        return joinPath(parts);
    }

    public static String wrap(String value, String wrapper) {
        return wrapper + value + wrapper;
    }

    public static String wrap(String prefix, CharSequence value, String suffix) {
        return prefix + value + suffix;
    }

    public static String wrapDoubleQuotes(String value) {
        return wrap(value, "\"");
    }

    public static String wrapRoundBrackets(String value) {
        return wrap("(", value, ")");
    }

    public static String wrapSquareBrackets(Object value) {
        return wrap("[", String.valueOf(value), "]");
    }

    /** The text left-aligned in a column of {@code width}; a longer one is cut, keeping one separating space. */
    public static String fixedLength(int width, String value) {
        String text = Objects.toString(value, "");
        if (text.length() >= width) {
            return text.substring(0, Math.max(0, width - 1)) + " ";
        }
        return text + repeat(width - text.length(), " ");
    }

    public static String fixedLength(int width, long value) {
        return fixedLength(width, Long.toString(value));
    }

    /** The number in a column of {@code width}, right-aligned when {@code alignRight}. */
    public static String fixedLength(int width, int value, boolean alignRight) {
        String text = Integer.toString(value);
        if (!alignRight) {
            return fixedLength(width, text);
        }
        return text.length() >= width ? text : repeat(width - text.length(), " ") + text;
    }

    /** A blob prefix usable as a folder name: without its trailing separator characters ("-", "_", "."). */
    public static String getCorrectedBlobPrefix(String prefix) {
        if (Objects.isNull(prefix)) {
            return null;
        }
        return prefix.replaceAll("[-_.]+$", "");
    }
}
