// Stand-in for the maker's com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender: only the members this project calls, written from its callers.
package com.nakivo.nbr.controller.remote.protocol;

public final class PrimaryProtocolExtender {
    // Request.flags bits; 0x2 (CBT), 0x4 (always full), 0x100/0x200 (compression level), 0x800 (synthetic)
    // and 0x1000 (active) are tested as literals by the callers, so these avoid them
    private static final int DEBUG_LOG_FLAG = 0x1;
    private static final int PROFILING_FLAG = 0x8;
    private static final int COMPRESSION_FLAG = 0x10;
    private static final int SOURCE_SIDE_ENCRYPTION_FLAG = 0x20;
    private static final int FILE_BASED_BACKUP_FLAG = 0x40;
    private static final int CLEANUP_OPERATION_MODE = 0x80;
    // RawEndpoint.flags bit
    private static final int NAMED_PIPE_CHANNEL_FLAG = 0x2000;
    // FoldersPair.flagsPort bits, above the 16 port bits
    private static final int SOURCE_CONTENT_REGULAR_FILE_FLAG = 0x10000;
    private static final int SOURCE_CONTENT_TAR_ARCHIVE_FILE_FLAG = 0x20000;
    private static final int DISK_MERGE_PARENT_FLAG = 0x40000;
    // DisksProgress.error keeps the error code in its low 16 bits
    private static final int ERROR_CODE_MASK = 0xFFFF;

    private PrimaryProtocolExtender() {
    }

    public static boolean isDebugFlag(int flags) {
        return 0 != (flags & DEBUG_LOG_FLAG);
    }

    public static int extractErrorCode(int error) {
        return error & ERROR_CODE_MASK;
    }

    public static int debugLogFlag() {
        return DEBUG_LOG_FLAG;
    }

    public static int profilingFlag() {
        return PROFILING_FLAG;
    }

    public static int compressionFlag() {
        return COMPRESSION_FLAG;
    }

    public static int sourceSideEncryptionFlag() {
        return SOURCE_SIDE_ENCRYPTION_FLAG;
    }

    public static int fileBasedBackupFlag() {
        return FILE_BASED_BACKUP_FLAG;
    }

    public static int cleanupOperationMode() {
        return CLEANUP_OPERATION_MODE;
    }

    public static int namedPipeChannelFlag() {
        return NAMED_PIPE_CHANNEL_FLAG;
    }

    public static int sourceContentRegularFileFlag() {
        return SOURCE_CONTENT_REGULAR_FILE_FLAG;
    }

    public static int sourceContentTarArchiveFileFlag() {
        return SOURCE_CONTENT_TAR_ARCHIVE_FILE_FLAG;
    }

    public static int diskMergeParentFlag() {
        return DISK_MERGE_PARENT_FLAG;
    }

    /** Request.java.action (Java entries) and Request.command (TR service) codes. */
    public enum Command {
        INIT_ENDPOINT(1),
        DELETE_REPOSITORY(2),
        LIST_REPOSITORY(3),
        READ_OBJECT(4),
        CONSOLIDATE_REPOSITORY(5),
        DETACH_ENDPOINT(6),
        STORE_OBJECT(7),
        RELEASE_BACKUP(8),
        PREPARE_BACKUP(9),
        CLOSE_EXCHANGE(10),
        DELETE_OBJECT(11),
        BACKUP(12),
        COPY(13),
        OPEN_EXCHANGE(14),
        LIST_EXCHANGE(15),
        SEARCH_EXCHANGE(16),
        DETAILED_OBJECTS_EXCHANGE(17),
        EXPORT_OBJECT_EXCHANGE(18),
        DOWNLOAD_OBJECT_FILE(19),
        UPLOAD_OBJECT_FILE(20),
        RECOVER(21),
        CANCEL(22),
        UPDATE_OBJECT_METADATA(23),
        PROXY_JAVA_TRANSPORTER(24),
        PIPE_NAME(25),
        LIST_FLR(26),
        DOWNLOAD_FLR(27),
        DELETE_BASES(28);

        private final int code;

        Command(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /** Status.error codes; 0 means no error, 13 is left to the TR service (FLR session already exists). */
    public enum ErrorCode {
        GENERIC(1),
        NOT_SUPPORTED(2),
        PROTOCOL_ERROR(3),
        CONNECTION(4),
        FORBIDDEN(5),
        INSUFFICIENT_PERMISSIONS(6),
        RESOURCE_LOCKED(7),
        MS_API_QUOTA_EXCEEDED(8),
        NO_BUFFER_SPACE_AVAILABLE(9),
        OBJECT_IS_BUSY(10),
        INCOMPLETE_RECOVERY(11),
        CACHE_FOLDER_TMP_NO_SPACE(12),
        BACKUP_OBJECT_MISSING(14),
        BACKUP_OBJECT_RP_MISSING(15),
        BACKUP_REPOSITORY_CORRUPTED(16),
        BACKUP_REPOSITORY_LOCKED(17),
        BACKUP_REPOSITORY_MISSING(18),
        BACKUP_REPOSITORY_NO_SPACE(19),
        BACKUP_REPOSITORY_PATH_MISSING(20),
        BACKUP_REPOSITORY_READ_ONLY(21);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
