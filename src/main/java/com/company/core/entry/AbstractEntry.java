/*
 * Receives protobuf Request messages through the MessageHandler contract and runs each one against
 * a session stored in a concurrent map under its request id. processRequest obtains or creates
 * that session and handles cancelled, retried and finished requests. It then sets up a logger and
 * reads a per-job temp path from the JVM arguments, dispatches on the command to a handler, and
 * converts the outcome into a Status. The finally block of processRequest dumps call measurements,
 * releases the logger, gives the session a one-hour TTL and sweeps expired sessions. Status polls
 * use the public obtainSessionFactory, which only reads the map and never creates a session.
 * Subclasses supply createSessionFactory and override the handler getters for the commands they
 * support; the defaults throw unimplemented.
 */
package com.company.core.entry;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.MeasureType;
import com.company.core.data.Measurements;
import com.company.core.data.SessionFactory;
import com.company.core.handler.Handler;
import com.company.core.handler.VoidHandler;
import com.company.core.service.ExecutionLogService;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.SaaS2StreamUtils;
import com.company.core.util.SessionUtil;
import com.company.core.util.TempPathOverrideKey;
import com.company.product.api.transporter.CommandLineArgumentNames;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.FileUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.util.message.handler.MessageHandler;
import com.company.util.message.handler.MessageHandlerConfig;
import com.company.util.resources.SharedResourcesProducer;
import com.google.protobuf.ByteString;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status.RepositoryContent.BackupSummary;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status.State;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.postgresql.core.SqlCommandType;
import org.slf4j.Logger;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;

import static com.company.core.ApplicationContextProvider.getActivityLogger;
import static com.company.core.ApplicationContextProvider.getApplicationContext;
import static com.company.core.ApplicationContextProvider.getDefaultLogger;
import static com.company.core.ApplicationContextProvider.getErrorLogger;
import static com.company.core.ApplicationContextProvider.getProperty;
import static com.company.core.util.LoggerUtils.deleteLogFile;
import static com.company.core.util.LoggerUtils.destroyLogger;
import static com.company.core.util.LoggerUtils.initLogger;
import static com.company.core.util.LoggerUtils.renameLogFile;
import static com.company.core.util.ProtobufUtil.asString;
import static com.company.core.util.ProtobufUtil.getBlock;
import static com.company.core.util.ProtobufUtil.getEntry;
import static com.company.core.util.ProtobufUtil.getJava;
import static com.company.core.util.ProtobufUtil.getRequestId;
import static com.company.core.util.ProtobufUtil.getSourceBackupId;
import static com.company.core.util.ProtobufUtil.getSourceRepositoryId;
import static com.company.core.util.ProtobufUtil.getSourceSavepoint;
import static com.company.core.util.ProtobufUtil.getSourceSavepointIds;
import static com.company.core.util.ProtobufUtil.getTargetRepositoryId;
import static com.company.core.util.ProtobufUtil.getTargetSavepoint;
import static com.company.core.util.RepositoryUtil.getRepositoryInfo;
import static com.company.core.util.SaaS2StreamUtils.getMetadataFile;
import static com.company.core.util.SessionUtil.clearSession;
import static com.company.core.util.SessionUtil.getLoggerPrefixByType;
import static com.company.core.util.SessionUtil.getPrefix;
import static com.company.core.util.SessionUtil.getSeeDetailedInfoInLogMessage;
import static com.company.core.util.SessionUtil.setSession;
import static com.company.product.exception.CommonException.cast;
import static com.company.product.exception.CommonException.unsupported;
import static com.company.product.util.Constants.IMPLEMENTATION_VERSION;
import static com.company.product.util.ConverterUtils.formatTime;
import static com.company.product.util.DatetimeUtils.nowMillis;
import static com.company.product.util.StringUtils.fixedLength;
import static com.company.product.util.StringUtils.isEmpty;
import static com.company.product.util.ThreadUtils.renameThread;
import static com.company.product.util.ThreadUtils.sleep;
import static com.company.product.util.ThrowableUtils.silentlyContinue;
import static com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils.prepareStatus;
import static com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType.REPOSITORY;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status.State.IN_PROGRESS;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command.BACKUP;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command.CANCEL;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command.READ_OBJECT;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode.BACKUP_OBJECT_MISSING;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode.BACKUP_OBJECT_RP_MISSING;
import static java.lang.String.join;

public abstract class AbstractEntry<S extends SessionFactory<?, ?>> implements MessageHandler<Request, Status> {

    /**
     * Request id to session. Entries are added only in obtainSessionFactory and removed by
     * cleanupSessions once their TTL passes. findEqualSessionFactory also removes an entry when a
     * BACKUP session is reused, which moves that session to the new request id.
     */
    private final ConcurrentMap<String, S> cachedSessions = new ConcurrentHashMap<>();

    public MessageHandlerConfig getConfig() {
        MessageHandlerConfig config = new MessageHandlerConfig();
        // Thread limit comes from a command-line argument; the timeout is ten seconds and up to
        // 1024 requests can wait in the queue.
        config.setThreadMaxNumber(
            CommonUtils.readIntegerCommandLineArgument(CommandLineArgumentNames.ARGUMENT_NAME.JOB_HANDLER_MAX_THREAD_NUMBER.name()));
        config.setTimeoutMillis(Constants.MILLIS_IN_TEN_SECONDS);
        config.setQueueCapacity(1024);
        return config;
    }

    /** {@link MessageHandler} implementation */
    @Override
    public boolean isMyMessage(Request request) {
        // Relies on the concrete subclass carrying an EntryService annotation; getAnnotation
        // returns null without it. A request is accepted when its Java entry type id equals the id
        // of any listed EntryType.
        EntryService entryService = getClass().getAnnotation(EntryService.class);
        EntryType[] values = entryService.value();
        for (EntryType value : values) {
            if (Objects.equals(request.getJava().getEntryType(), value.getId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Status processMessage(Request request, SharedResourcesProducer<Status> sharedResourcesProducer) {
        // processRequest catches handler failures itself, so this outer catch sees only errors
        // raised before or around the handler run, such as a missing session. Those become a
        // FAILED status for the request.
        try {
            return processRequest(request, sharedResourcesProducer);
        } catch (Throwable th) {
            getErrorLogger().error(th.getMessage(), th);
            return prepareStatus(request, State.FAILED);
        }
    }

    private Status processRequest(Request request, SharedResourcesProducer<Status> resources) {
        // Passing the non-null resources lets this call create and cache a session when none
        // exists for the request id yet.
        S sessionFactory = obtainSessionFactory(request, resources);
        if (Objects.isNull(sessionFactory)) {
            throw CommonException.build("Session NOT received for process.");
        }
        // A session aborted by a CANCEL action before it started is skipped. Returning null sends
        // no status from this path.
        if (sessionFactory.isCanceled()) {
            getActivityLogger().info("Skip \"{}\" request: \"{}\", session: \"{}\" (request from queue)",
                sessionFactory.getCommand(), getRequestId(sessionFactory), sessionFactory.getId());
            return null;
        }
        // The session is already running, either for the same request id or as a BACKUP session
        // reused under a new id. The status id is switched to the new request id, and the thread
        // polls once a minute until the earlier run leaves IN_PROGRESS.
        if (sessionFactory.isStarted()) {
            long index = sessionFactory.getRetryingCount().incrementAndGet();
            sessionFactory.info("Start retrying request - \"{}\" (new id:{})...", index, request.getId());
            sessionFactory.getStatus().setId(request.getId());
            while (Objects.equals(sessionFactory.getStatus().getState(), IN_PROGRESS)) {
                sleep(Constants.MILLIS_IN_MINUTE);
            }
            sessionFactory.info("Finish retrying request - \"{}\"...", index);
        }
        // If the earlier run ended in a state isFinished accepts, its stored status is returned
        // without running again. Otherwise execution falls through and the request runs anew.
        if (sessionFactory.isFinished()) {
            sessionFactory.info("Request already finished \"{}\"", sessionFactory.getStatus().getState().name());
            return sessionFactory.getStatus().build();
        }

        // The whole run executes through renameThread with the session id passed as the thread
        // name.
        return renameThread(() -> {
            EntryType entryType = getEntry(sessionFactory);
            Logger logger;
            // Repository entries share one logger named after the repository id, using the source
            // id and falling back to the target id, with debug taken from the default logger.
            // Other entries get a logger per request id with the session's own debug flag. Only
            // the latter is destroyed in finally.
            if (Objects.equals(REPOSITORY, entryType)) {
                String id = getSourceRepositoryId(sessionFactory);
                if (isEmpty(id)) {
                    id = getTargetRepositoryId(sessionFactory);
                }
                logger = initLogger(join("_", getLoggerPrefixByType(entryType), id),
                    Boolean.TRUE.equals(getDefaultLogger().isDebugEnabled()));
            } else {
                logger = initLogger(join("_", getPrefix(entryType, sessionFactory.getCommand()), getRequestId(sessionFactory)),
                    sessionFactory.isDebug());
            }
            // One start timestamp feeds both elapsed-time lines in finally.
            long start = nowMillis();
            try {
                // The logger is attached before start so later info and error calls on the session
                // reach it. IN_PROGRESS is the state a retrying request polls on.
                sessionFactory.setLogger(logger);
                sessionFactory.start();
                sessionFactory.getStatus().setState(IN_PROGRESS);

                // Registers the session with SessionUtil for the duration of the run; clearSession
                // in finally undoes it.
                setSession(sessionFactory);
                getActivityLogger().info("Started {}:{} {}", sessionFactory.getCommand(), entryType, sessionFactory.getActivityDetails());
                sessionFactory.info("Build: {} debug: {}", IMPLEMENTATION_VERSION, sessionFactory.isDebug());
                sessionFactory.info("Request: {}", asString(sessionFactory.getRequest()));

                // Takes the first -DtempPath= JVM argument, trims it, and strips one pair of
                // matching quotes. For example, "-DtempPath= ' /tmp/a ' " yields ' /tmp/a ', then
                // /tmp/a after stripping and trimming. An unmatched quote, as in "/tmp/a, is kept.
                // The length check stops a lone quote, which both starts and ends with the quote
                // character, from being cut to substring(1, 0).
                try {
                    String perJobTemp = null;
                    for (String arg : getJava(sessionFactory).getJvmArgumentsList()) {
                        if (arg != null && arg.startsWith("-DtempPath=")) {
                            perJobTemp = arg.substring("-DtempPath=".length()).trim();
                            // strip matching surrounding quotes
                            if (perJobTemp.length() >= 2 && (perJobTemp.startsWith("\"") && perJobTemp.endsWith("\"")
                                || perJobTemp.startsWith("'") && perJobTemp.endsWith("'"))) {
                                perJobTemp = perJobTemp.substring(1, perJobTemp.length() - 1).trim();
                            }
                            break;
                        }
                    }
                    // Three outcomes are cached. A non-empty path is stored as the override, an
                    // empty string means no argument was given, and if parsing throws the key is
                    // removed altogether.
                    if (StringUtils.notEmpty(perJobTemp)) {
                        sessionFactory.putCachedValue(TempPathOverrideKey.class, perJobTemp);
                        sessionFactory.info("TempPath override (from job args): {}", perJobTemp);
                    } else {
                        sessionFactory.putCachedValue(TempPathOverrideKey.class, "");
                        sessionFactory.info("TempPath override: default (no -DtempPath in job args).");
                    }
                } catch (Throwable ignored) {
                    sessionFactory.getCache().remove(TempPathOverrideKey.class);
                    sessionFactory.info("TempPath override: none (fallback to global -DtempPath).");
                }

                // The handler is chosen by command. Some commands do their work inside getHandler
                // and get a VoidHandler back. complete() turns the session into the success
                // status.
                Handler<?, S> handler = getHandler(sessionFactory);
                Handler.handle(handler, sessionFactory, false);
                return sessionFactory.complete();
            } catch (Throwable th) {
                CommonException ex = cast(th);
                getErrorLogger().error(getSeeDetailedInfoInLogMessage(sessionFactory.getLogger()), ex);
                sessionFactory.error(String.format("%s => %s: %s", ex.getCode(), ex.getId(), ex.getDescription()), ex);
                sessionFactory.info("Request: {}", asString(sessionFactory.getRequest()));
                return sessionFactory.failure(ex.getId(), ex.getDescription());
            } finally {
                // Measurement tables are printed in a fixed order, one group per enum. The null
                // call comes last and prints Measurements stored under non-enum cache keys.
                logMeasurements(SqlCommandType.values(), "SQL", sessionFactory);
                logMeasurements(HttpMethod.values(), "REST", sessionFactory);
                logMeasurements(HttpStatus.values(), "HTTP STATUS", sessionFactory);
                logMeasurements(MeasureType.values(), "MEASURE-TYPE", sessionFactory);
                logMeasurements(PrimaryProtocolExtender.Command.values(), "TR-native", sessionFactory);
                logMeasurements(null, "OTHER", sessionFactory);
                // Logged from the status builder, so a failed run shows its failure status here
                // too.
                sessionFactory.info("Response: {}", asString(sessionFactory.getStatus().build()));
                sessionFactory.info("{}:{} time: {} build: {} debug: {}", sessionFactory.getCommand(), sessionFactory.getStatus().getState(),
                    formatTime(nowMillis() - start), IMPLEMENTATION_VERSION, sessionFactory.isDebug());
                // release the per-request logger of non-repository requests
                if (!Objects.equals(REPOSITORY, entryType)) {
                    State state = sessionFactory.getStatus().getState();
                    Command command = sessionFactory.getCommand();
                    // State and command are read before the lambda runs. A non-debug READ_OBJECT
                    // log file is deleted; any other log is renamed according to the final state.
                    // Errors in this cleanup are ignored by silentlyContinue.
                    boolean needToRemoveLogFile = !sessionFactory.isDebug() && READ_OBJECT.equals(command);
                    silentlyContinue(() -> {
                        destroyLogger(logger);
                        if (needToRemoveLogFile) {
                            deleteLogFile(logger);
                        } else {
                            renameLogFile(state, logger, sessionFactory.isDebug());
                        }
                    }, null);
                }
                // Keeps the finished session cached for one hour, so status polls and retries
                // still find it. After that, cleanupSessions drops it.
                sessionFactory.setTtlMillis(nowMillis() + Constants.MILLIS_IN_HOUR);
                getActivityLogger().info("Finished {}:{}:{} time:{} {}", sessionFactory.getCommand(), entryType,
                    sessionFactory.getStatus().getState().name(), formatTime(nowMillis() - start),
                    sessionFactory.getActivityDetails());

                // The cache is cleared only after the measurement tables have read it. The expiry
                // sweep runs at the end of every processed request.
                sessionFactory.clearCache();
                clearSession();
                cleanupSessions();
            }
        }, sessionFactory.getId());
    }

    /**
     * Builds one table per group. A group prints only if at least one entry has a positive call
     * count; the header is built but discarded otherwise. With args, each enum constant is looked
     * up as a cache key. With null, the whole cache is scanned and every Enum key is skipped,
     * including keys from enums outside the listed groups. The SUMMARY row sums time, calls and
     * thread counts. For example, SELECT with 3 calls and 300 ms plus INSERT with 1 call and 100
     * ms gives 400 ms, 4 calls and an average of 100.
     */
    private void logMeasurements(Object[] args, String type, SessionFactory<?, ?> sessionFactory) {
        StringBuilder sb = new StringBuilder();
        fillMeasurementsHeaders(sb);
        long summaryTotalTime = 0;
        long summaryTotalCount = 0;
        int summaryThreads = 0;

        if (Objects.nonNull(args)) {
            for (Object arg : args) {
                Measurements measurements = sessionFactory.pullCachedValue(arg);
                if (Objects.nonNull(measurements) && measurements.getCallCount() > 0) {
                    summaryThreads += measurements.getThreadNames().size();
                    summaryTotalTime += measurements.getInteractionTime();
                    summaryTotalCount += measurements.getCallCount();
                    fillMeasurementsInfo(sb, arg.toString(), measurements.getInteractionTime(),
                        measurements.getCallCount(), measurements.getMaxPackSize(), measurements.getEffectivity(),
                        measurements.getThreadNames().size(), measurements.getThreadNames().toString());
                }
            }
        } else {
            for (Map.Entry<Object, Object> entry : sessionFactory.getCache().entrySet()) {
                if (entry.getKey() instanceof Enum || !(entry.getValue() instanceof Measurements)) {
                    continue;
                }
                Measurements measurements = (Measurements)entry.getValue();
                if (measurements.getCallCount() > 0) {
                    summaryThreads += measurements.getThreadNames().size();
                    summaryTotalTime += measurements.getInteractionTime();
                    summaryTotalCount += measurements.getCallCount();
                    fillMeasurementsInfo(sb, String.valueOf(entry.getKey()), measurements.getInteractionTime(),
                        measurements.getCallCount(), measurements.getMaxPackSize(), measurements.getEffectivity(),
                        measurements.getThreadNames().size(), measurements.getThreadNames().toString());
                }
            }
        }

        if (summaryTotalCount > 0) {
            // Pack size 0 and effectivity 0 leave the Effect column of the summary blank. The
            // trailing newline is cut so the log line does not end with an empty row.
            fillMeasurementsInfo(sb, "SUMMARY", summaryTotalTime, summaryTotalCount, 0, 0D, summaryThreads, null);
            sb.setLength(sb.length() - "\n".length());
            sessionFactory.info("{} interaction measurements\n{}", type, sb.toString());
        }
    }

    private static void fillMeasurementsHeaders(StringBuilder sb) {
        // Name is padded to 40 characters and the next five columns to 15 each; Params is appended
        // without padding.
        sb.append(fixedLength(40, "Name"));
        sb.append(fixedLength(15, "TotalTime(ms)"));
        sb.append(fixedLength(15, "AvgTime(ms)"));
        sb.append(fixedLength(15, "CallCnt"));
        sb.append(fixedLength(15, "Effect"));
        sb.append(fixedLength(15, "Threads"));
        sb.append("Params");
        sb.append("\n");
    }

    private void fillMeasurementsInfo(StringBuilder sb, String name, long interactionTime
        , long callCount, int packSize, double effectivity, int parallelCount, String params) {
        sb.append(fixedLength(40, name));
        sb.append(fixedLength(15, interactionTime));
        // Integer division. Every caller passes callCount greater than zero, because rows are
        // written only for positive counts and the summary only when the total is positive.
        sb.append(fixedLength(15, interactionTime / callCount));
        sb.append(fixedLength(15, callCount));
        String strQuality = "";
        // Effect shows effectivity truncated to an int and formatted to width 3, then "%|" and the
        // pack size. For example, 87.9 with pack size 64 gives 87%|64. It is left blank when both
        // values are zero or less.
        if (packSize > 0 || effectivity > 0D) {
            strQuality += fixedLength(3, (int)effectivity, true) + "%" + "|" + packSize;
        }
        sb.append(fixedLength(15, strQuality));
        sb.append(fixedLength(15, parallelCount));
        if (StringUtils.notEmpty(params)) {
            sb.append(params);
        }
        sb.append("\n");
    }

    private void cleanupSessions() {
        // Removing through the iterator of a ConcurrentHashMap is allowed while other threads add
        // or remove sessions.
        Iterator<Entry<String, S>> iterator = cachedSessions.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, S> entry = iterator.next();
            S session = entry.getValue();
            // a zero TTL means the session never expires
            if (!Objects.equals(0L, session.getTtlMillis()) && session.getTtlMillis() <= nowMillis()) {
                iterator.remove();
            }
        }
    }

    private Handler<?, S> getHandler(SessionFactory<?, ?> sessionFactory) {
        // Several commands map straight to a VoidHandler that does nothing. PREPARE_BACKUP,
        // CLOSE_EXCHANGE and UPDATE_OBJECT_METADATA do their work right here and then return a
        // VoidHandler. Exceptions thrown here reach the catch in processRequest and become a
        // failure status.
        Command command = sessionFactory.getCommand();
        RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);

        switch (command) {
            case INIT_ENDPOINT:
                return getInitRepositoryHandler();
            case DELETE_REPOSITORY:
                return getDeleteRepositoryHandler();
            case LIST_REPOSITORY:
                return getListRepositoryHandler();
            case READ_OBJECT:
                return getReadRepositoryHandler();
            case CONSOLIDATE_REPOSITORY:
                return new VoidHandler<>();
            case DETACH_ENDPOINT:
                return getDetachRepositoryHandler();
            case STORE_OBJECT:
                return new VoidHandler<>();
            case RELEASE_BACKUP:
                return new VoidHandler<>();
            case PREPARE_BACKUP: {
                // For stream repositories, the metadata file for the source savepoint is
                // downloaded under the local metadata file's name, and then the execution logs are
                // fetched.
                String savepointId = getSourceSavepoint(sessionFactory).getId();
                if (repositoryProvider.isStream(sessionFactory)) {

                    File metadataFile = getMetadataFile(sessionFactory);
                    SaaS2StreamUtils.downloadFile(sessionFactory, savepointId, metadataFile.getName());

                    // download logs from backup repository
                    ExecutionLogService executionLogService = ApplicationContextProvider.getBean(ExecutionLogService.class);
                    executionLogService.downloadLogs(sessionFactory, savepointId);
                    return new VoidHandler<>();

                } else if (repositoryProvider.isSaaS(sessionFactory)) {
                    // For SaaS repositories, the source savepoint must appear among the recovery
                    // points of the repository info for the source backup id. The throw inside the
                    // outer loop means only the first backup summary is checked. No summaries at
                    // all gives BACKUP_OBJECT_MISSING.
                    String directorBackupId = getSourceBackupId(sessionFactory);
                    Status.RepositoryContent.Builder repository = getRepositoryInfo(sessionFactory, directorBackupId);
                    for (BackupSummary backupSummary : repository.getBackupsList()) {
                        for (RecoveryPoint recoveryPoint : backupSummary.getPointsList()) {
                            if (Objects.equals(recoveryPoint.getId(), savepointId)) {
                                return new VoidHandler<>();
                            }
                        }
                        throw CommonException.newBuilder()
                            .setId(BACKUP_OBJECT_RP_MISSING.getCode())
                            .build();
                    }
                    throw CommonException.newBuilder()
                        .setId(BACKUP_OBJECT_MISSING.getCode())
                        .build();
                } else
                    throw unsupported("type of repo. Expected SaaS or Stream.");
            }
            case CLOSE_EXCHANGE:
                // The close work runs before the VoidHandler returns, so its failures are reported
                // as the request's failure.
                closingExchange(sessionFactory, repositoryProvider);
                return new VoidHandler<>();
            case DELETE_OBJECT:

                return getDeleteBackupHandler();
            case BACKUP:
                return getBackupHandler();
            case COPY:
                return getCopyHandler();
            case OPEN_EXCHANGE:
                return getOpenHandler();
            case LIST_EXCHANGE:
                return getListHandler();
            case SEARCH_EXCHANGE:
                return getSearchHandler();
            case DETAILED_OBJECTS_EXCHANGE:
                return getDetailedInfoHandler();
            case EXPORT_OBJECT_EXCHANGE:
                return getDownloadHandler();
            case DOWNLOAD_OBJECT_FILE:
                return new VoidHandler<>();
            case UPLOAD_OBJECT_FILE:
                return new VoidHandler<>();
            case RECOVER:
                return getRecoveryHandler();
            case CANCEL:
                return new VoidHandler<>();
            case UPDATE_OBJECT_METADATA:
                // Only SaaS repositories are handled. No ids, or an empty metadata block, ends
                // with nothing changed. More than one id, or a point row that cannot be found, is
                // an error. Otherwise the block is decoded as UTF-8, given "{}" as the
                // valueOrDefault fallback, and written to the point row.
                if (repositoryProvider.isSaaS(sessionFactory)) {
                    List<String> recoveryPointIds = getSourceSavepointIds(sessionFactory);
                    if (CollectionUtils.isEmpty(recoveryPointIds)) {
                        // no recovery point to update
                        return new VoidHandler<>();
                    }

                    if (!Objects.equals(recoveryPointIds.size(), 1)) {
                        throw CommonException.build("Received many RP ids. Expected only one.");
                    }

                    String recoveryPointId = recoveryPointIds.get(0);
                    PointRow pointRow = sessionFactory.getDaoFactory().getPointDao().get(recoveryPointId);
                    if (Objects.isNull(pointRow)) {
                        throw CommonException.build("Recovery point not found by id \"%s\"", recoveryPointId);
                    }
                    ByteString metadata = getBlock(sessionFactory);
                    if (metadata.isEmpty()) {
                        return new VoidHandler<>();
                    }
                    pointRow.setMetadata(CommonUtils.valueOrDefault(metadata.toStringUtf8(), "{}"));
                    // The modified and filter columns are selected from PointRow by column index
                    // through RowUtils.
                    sessionFactory.getDaoFactory().getPointDao().update(pointRow, DaoCriteria.newBuilder()
                        .setModifyColumns(RowUtils.buildColumns(PointRow.class, 11))
                        .setFilterColumns(RowUtils.buildColumns(PointRow.class, 0)));

                    return new VoidHandler<>();
                } else
                    throw CommonException.unimplemented();
            default:
                // Any command without a case here fails with BAD_PARAM and the NOT_SUPPORTED error
                // id.
                throw CommonException.newBuilder()
                    .setCode(ExceptionCode.BAD_PARAM)
                    .setId(ErrorCode.NOT_SUPPORTED.getCode())
                    .setMessage("Unsupported request command code \"%s\"", command)
                    .build();
        }
    }

    /**
     * Each default getter throws unimplemented. A command routed to a getter the subclass did not
     * override fails inside processRequest and yields a failure status.
     */
    protected Handler<?, S> getInitRepositoryHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getDeleteRepositoryHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getListRepositoryHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getReadRepositoryHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getDetachRepositoryHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getDeleteBackupHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getBackupHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getCopyHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getOpenHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getListHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getDetailedInfoHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getDownloadHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getRecoveryHandler() {
        throw CommonException.unimplemented();
    }

    protected Handler<?, S> getSearchHandler() {
        throw CommonException.unimplemented();
    }

    /**
     * Status-poll path. Passing null resources means no session is created. A poll that arrives
     * before the session exists is answered with IN_PROGRESS under the request's own id; otherwise
     * the session reports its progress.
     */
    public final Status obtainSessionFactory(Request request) {
        S sessionFactory = obtainSessionFactory(request, null);
        if (Objects.nonNull(sessionFactory)) {
            return sessionFactory.progress();
        }
        return Status.newBuilder()
            .setState(State.IN_PROGRESS)
            .setId(request.getId())
            .build();
    }

    /**
     * The lock-free get serves the common case. The synchronized recheck ensures two threads with
     * the same new request id end up with one session, and creation runs while holding this
     * entry's lock. A CANCEL action aborts whichever session was found or created, including one
     * just created.
     */
    private S obtainSessionFactory(Request request, SharedResourcesProducer<Status> resources) {
        S sessionFactory = cachedSessions.get(request.getId());
        if (Objects.isNull(sessionFactory)) {
            if (Objects.isNull(resources)) {
                return null;
            }
            // create and cache the session once per request id
            synchronized (this) {
                sessionFactory = cachedSessions.get(request.getId());
                if (Objects.isNull(sessionFactory)) {
                    sessionFactory = createSessionFactory(request, resources);
                    sessionFactory = findEqualSessionFactory(sessionFactory);
                    cachedSessions.put(request.getId(), sessionFactory);
                }
            }
        }

        if (Objects.equals(CANCEL.getCode(), request.getJava().getAction())) {
            sessionFactory.abort();
        }

        return sessionFactory;
    }

    /**
     * Called under the lock in obtainSessionFactory, with non-null resources.
     */
    protected abstract S createSessionFactory(Request request, SharedResourcesProducer<Status> resources);

    /**
     * Only BACKUP sessions are matched. An existing session with the same target savepoint id and
     * previous id is taken out of the map, and the caller stores it under the new request id. This
     * way a resent backup request attaches to the run already in progress instead of starting a
     * second one. remove(key, value) removes the entry only if it still maps to that session.
     */
    private S findEqualSessionFactory(S sessionFactory) {
        if (Objects.equals(BACKUP, sessionFactory.getCommand())) {
            RecoveryPoint savepoint = getTargetSavepoint(sessionFactory);
            for (Entry<String, S> entry : cachedSessions.entrySet()) {
                S value = entry.getValue();
                RecoveryPoint tmp = getTargetSavepoint(value);
                if (Objects.equals(savepoint.getId(), tmp.getId())
                    && Objects.equals(savepoint.getPreviousId(), tmp.getPreviousId())) {
                    if (!Objects.equals(sessionFactory.getRequest().getId(), value.getRequest().getId())) {
                        getActivityLogger().info("Attention! Found alive session for the same savepoint id: {}." +
                                " But Request IDs are different (existing: {}, new: {}). Using found session.",
                            savepoint.getId(), value.getRequest().getId(), sessionFactory.getRequest().getId());
                    }
                    cachedSessions.remove(entry.getKey(), value);
                    return value;
                }
            }
        }
        return sessionFactory;
    }

    public boolean shutdown() {
        // Passes null instead of a session to RepositoryProvider.shutdown.
        return ApplicationContextProvider.getBean(RepositoryProvider.class).shutdown(null);
    }

    public static <T> T getBean(Class<T> clazz) {
        // Prefers the bean whose name equals the simple class name, ignoring case; for example,
        // class FooService matches bean fooService. If no name matches, it falls back to lookup by
        // type.
        String[] names = getApplicationContext().getBeanNamesForType(clazz);
        for (String name : names) {
            if (clazz.getSimpleName().equalsIgnoreCase(name)) {
                return ApplicationContextProvider.getBean(name, clazz);
            }
        }
        return ApplicationContextProvider.getBean(clazz);
    }

    /** {@link MessageHandler} implementation */
    @Override
    public Status getMessageProcessStatus(Request request,
            SharedResourcesProducer<Status> sharedResourcesProducer) {
        return obtainSessionFactory(request);
    }

    /** {@link MessageHandler} implementation */
    @Override
    public String requestMessageToString(Request request) {
        return ProtobufUtil.asString(request);
    }

    /** {@link MessageHandler} implementation */
    @Override
    public String responseMessageToString(Status status) {
        return ProtobufUtil.asString(status);
    }

    private void closingExchange(SessionFactory<?, ?> sessionFactory, RepositoryProvider repositoryProvider) {
        // Only stream repositories do anything here. releaseBackup runs for every stream close,
        // whatever shutdown returns.
        if (repositoryProvider.isStream(sessionFactory)) {
            File metadataFile = getMetadataFile(sessionFactory);
            // The local files are deleted only when shutdown for this session returns true and the
            // cache is not kept.
            if (repositoryProvider.shutdown(sessionFactory)) {
                if (!SessionUtil.KEEP_CACHE) {
                    String filePath = metadataFile.getAbsolutePath();
                    FileUtils.delete(metadataFile);
                    String path = SaaS2StreamUtils.initTempPath(sessionFactory).getAbsolutePath();
                    String folderPath = "";
                    // Removes the folder sitting directly under the temp root, whether the file
                    // lies one or two levels deep. With root /t, /t/a/meta has grandparent /t, so
                    // /t/a is removed. /t/a/b/meta has great-grandparent /t, so /t/a is also
                    // removed. If neither matches, only the file is deleted and the logged folder
                    // is empty.
                    if (metadataFile.getParentFile().getParentFile().getAbsolutePath().endsWith(path)) {
                        folderPath = metadataFile.getParentFile().getAbsolutePath();
                        FileUtils.remove(metadataFile.getParentFile());
                    } else if (metadataFile.getParentFile().getParentFile().getParentFile().getAbsolutePath().endsWith(path)) {
                        folderPath = metadataFile.getParentFile().getParentFile().getAbsolutePath();
                        FileUtils.remove(metadataFile.getParentFile().getParentFile());
                    }
                    sessionFactory.info("CLOSE_EXCHANGE: Deleted metadata file: {} and parent folder: {}", filePath, folderPath);
                }
            }
            SaaS2StreamUtils.releaseBackup(sessionFactory, getSourceSavepoint(sessionFactory).getId());
        }
    }
}
