// Stand-in for the maker's com.nakivo.nbr.controller.backup.remote.BackupProtocolUtils: only the members this project calls, written from its callers.
package com.nakivo.nbr.controller.backup.remote;

/** Reads and writes the BackupRepository / RepositoryContent flags. */
public final class BackupProtocolUtils {
    private static final int CREATE_REPOSITORY_FLAG = 0x100;
    // 0x1 asks for an existing repository (RepositoryExistsHandler)
    // RepositoryInfoHandler sets 2 for a deduplicated repository
    private static final int DEDUPLICATED_FLAG = 0x2;
    // 0x4 is sent by SaaS2StreamUtils.readObject, meaning unknown here
    private static final int CHUNKED_FLAG = 0x8;
    public static final int INCONSISTENT_FLAG = 0x10;
    public static final int SHIFTED_RUNTIME_FLAG = 0x20;
    private static final int COMPRESSION_SHIFT = 6;
    private static final int COMPRESSION_MASK = 0x3 << COMPRESSION_SHIFT;

    private BackupProtocolUtils() {
    }

    public static boolean isCreateRepository(int flags) {
        return 0 != (flags & CREATE_REPOSITORY_FLAG);
    }

    public static boolean isDeduplicated(int flags) {
        return 0 != (flags & DEDUPLICATED_FLAG);
    }

    public static boolean isChunked(int flags) {
        return 0 != (flags & CHUNKED_FLAG);
    }

    public static boolean isConsistent(int flags) {
        return 0 == (flags & INCONSISTENT_FLAG);
    }

    public static boolean isShifted(int flags) {
        return 0 != (flags & SHIFTED_RUNTIME_FLAG);
    }

    public static Compression getCompression(int flags) {
        return Compression.values()[(flags & COMPRESSION_MASK) >>> COMPRESSION_SHIFT];
    }

    public static int compressionFlags(Compression compression) {
        return compression.ordinal() << COMPRESSION_SHIFT;
    }

    /** Two flag bits, in this order. */
    public enum Compression {
        NONE,
        FAST,
        MEDIUM,
        BEST
    }
}
