/*
 * Copies execution logs for a request into a "logs" folder through the session's pipe provider,
 * and lists or downloads that folder from a response point. Every public method runs its work
 * through exec, which skips it unless the session is not SaaS and the includeExecutionLogsInRP
 * argument is true, and runs it inside silentlyContinue. logList caches the listed names in the
 * session under the folder name, and add reads that cache to remove those files before writing new
 * ones, so logList must run before add for any removal to happen.
 */
package com.company.core.service;

import static com.company.core.ApplicationContextProvider.getBean;
import static com.company.core.util.ProtobufUtil.asString;
import static com.company.core.util.ProtobufUtil.getJavaBoolArg;
import static com.company.product.util.ArrayUtils.empty;
import static com.company.product.util.CommonUtils.valueOrDefault;
import static com.company.product.util.ThrowableUtils.silentlyContinue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Collections.singletonList;
import static java.util.Objects.nonNull;

import com.company.core.RepositoryProvider;
import com.company.core.data.SessionFactory;
import com.company.core.util.SaaS2StreamUtils;
import com.nakivo.nbr.controller.remote.protocol.FlrProtocol.FsObject;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ExecutionLogService {
    /**
     * Used both as the target folder name and as the session cache key for the listed log names.
     */
    private static final String LOGS_FOLDER_NAME = "logs";
    private static final String REQUEST_DUMP_FILE_NAME = "request.dump";
    private static final String PROPERTY_NAME = "includeExecutionLogsInRP";

    public <S extends SessionFactory<?, ?>> void addFolder(final S sessionFactory) {
        // The trailing slash marks a folder entry, so no file or stream is passed.
        exec(sessionFactory, () -> sessionFactory.getPipeProvider().write(LOGS_FOLDER_NAME + "/", (File) null, null));
    }

    public <S extends SessionFactory<?, ?>> void downloadLogs(final S sessionFactory, final String responsePointId) {
        exec(sessionFactory, () -> {
            // The response point's "logs/" folder is listed first, and every listed name is then
            // passed for download.
            final Status status = getLogs(sessionFactory, responsePointId);
            SaaS2StreamUtils.downloadFiles(sessionFactory,
                    responsePointId,
                    status.getFlr().getObjectsList().stream().map(FsObject::getName).collect(Collectors.toList()));
        });
    }

    public <S extends SessionFactory<?, ?>> void logList(final S sessionFactory, final String responsePointId) {
        exec(sessionFactory, () -> {
            final Status status = getLogs(sessionFactory, responsePointId);
            // Stores the names for a later add call in the same session.
            sessionFactory.putCachedValue(LOGS_FOLDER_NAME, status.getFlr()
                    .getObjectsList()
                    .stream()
                    .map(FsObject::getName)
                    .collect(Collectors.toList()));
        });
    }

    public <S extends SessionFactory<?, ?>> void add(final S sessionFactory) {
        exec(sessionFactory, () -> {
            // Null when logList has not cached anything for this session, in which case no files
            // are removed.
            final List<String> logs = sessionFactory.peekCachedValue(LOGS_FOLDER_NAME);

            if (nonNull(logs)) {
                for (final String log : logs) {
                    // The request dump is left alone because a fresh one is written below.
                    if (log.contains(REQUEST_DUMP_FILE_NAME)) {
                        continue;
                    }

                    sessionFactory.getPipeProvider().fileRemoved(new File(log));
                }
            }

            // The request is serialized to text and stored as UTF-8 bytes under request.dump.
            sessionFactory.getPipeProvider().write(LOGS_FOLDER_NAME, new File(REQUEST_DUMP_FILE_NAME),
                    new ByteArrayInputStream(asString(sessionFactory.getRequest()).getBytes(UTF_8)));

            // listFiles returns null when the directory is missing or unreadable, so an empty
            // array is used instead. Only files whose path contains the request id are written.
            final File[] files = valueOrDefault(new File("../bh-logs/").listFiles(entry -> entry.getPath()
                    .contains(sessionFactory.getRequest().getId())), empty(new File[0]));
            for (final File file : files) {
                sessionFactory.getPipeProvider().write(LOGS_FOLDER_NAME, file, null);
            }
        });
    }

    private static <S extends SessionFactory<?, ?>> Status getLogs(final S sessionFactory, final String responsePointId) {
        // Lists only the "logs/" folder at the given response point.
        return SaaS2StreamUtils.listFlr(sessionFactory, responsePointId, singletonList(LOGS_FOLDER_NAME + "/"), null);
    }

    private <S extends SessionFactory<?, ?>> void exec(final S sessionFactory, final Runnable run) {
        // The enabled check is repeated on every call, so a changed session argument takes effect
        // on the next call.
        if (isDisabled(sessionFactory)) {
            return;
        }

        silentlyContinue(run::run, null);
    }

    private <S extends SessionFactory<?, ?>> boolean isDisabled(final S sessionFactory) {
        return !isEnabled(sessionFactory);
    }

    private <S extends SessionFactory<?, ?>> boolean isEnabled(final S sessionFactory) {
        // SaaS sessions are always disabled, whatever the property says.
        if (getBean(RepositoryProvider.class).isSaaS(sessionFactory)) {
            return false;
        }

        return getJavaBoolArg(sessionFactory, PROPERTY_NAME);
    }
}
