package com.company.core.data;

import com.company.product.api.plugin.features.repository.RepositoryConstants.DATA_STORAGE_TYPE;
import com.nakivo.nbr.controller.backup.remote.BackupProtocolUtils;

import java.util.Objects;

import lombok.Getter;

/**
 * What a repository is: its storage type and options (from the repository options file) and, for a SaaS repository,
 * its PostgreSQL instance (from {@code postmaster.pid}).
 */
@Getter
public class RepositoryInfo {

    private DATA_STORAGE_TYPE dataStorageType;
    private BackupProtocolUtils.Compression compression;
    private boolean deduplicated;
    private boolean chunked;
    private boolean consistent;
    private boolean shifted;
    private String pid;
    private String path;
    private String host;
    private int port;
    private PostgreSqlStatus status;

    public static RepositoryInfo typeOf(DATA_STORAGE_TYPE dataStorageType) {
        RepositoryInfo info = new RepositoryInfo();
        info.dataStorageType = dataStorageType;
        return info;
    }

    /**
     * @param values the options: chunked, shifted, consistent, compression, deduplicated, data storage type
     */
    public static RepositoryInfo postgresOpts(String[] values) {
        RepositoryInfo info = typeOf(DATA_STORAGE_TYPE.valueOf(values[5]));
        info.chunked = Boolean.parseBoolean(values[0]);
        info.shifted = Boolean.parseBoolean(values[1]);
        info.consistent = Boolean.parseBoolean(values[2]);
        info.compression = Objects.isNull(values[3]) ? null : BackupProtocolUtils.Compression.valueOf(values[3]);
        info.deduplicated = Boolean.parseBoolean(values[4]);
        return info;
    }

    /**
     * @param lines the lines of {@code postmaster.pid}: pid, data directory, start time, port, socket directory,
     *              listen address, shared memory key, status
     */
    public static RepositoryInfo postgres(String[] lines) {
        RepositoryInfo info = typeOf(DATA_STORAGE_TYPE.SAAS_REPOSITORY);
        info.pid = line(lines, 0);
        info.path = line(lines, 1);
        String port = line(lines, 3);
        info.port = Objects.isNull(port) || port.isEmpty() ? 0 : Integer.parseInt(port);
        String host = line(lines, 5);
        info.host = Objects.isNull(host) || host.isEmpty() || "*".equals(host) ? "localhost" : host;
        info.status = PostgreSqlStatus.of(line(lines, 7));
        return info;
    }

    private static String line(String[] lines, int index) {
        return index < lines.length && Objects.nonNull(lines[index]) ? lines[index].trim() : null;
    }
}
