/*
 * Static helpers around a SessionFactory. They read credentials by trying the source side first
 * and then the target side, build logger and property prefixes from entry types and commands,
 * decide from outside properties keyed by job name whether a backup should simulate skipped items
 * or CBT failures, check repository point versions, and merge progress records. Shared state lives
 * in two places: the per-thread SESSIONS holder, and values cached on the session itself (the
 * simulator match and the USE_V2 decision). Code must call setSession on a thread before
 * getSession or async can find a session there.
 */
package com.company.core.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.OutsidePropertyProvider;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupObjectType;
import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;
import com.company.core.data.SimulatorSkippedItems;
import com.company.core.data.Version;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365Metadata;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.ArrayUtils;
import com.company.product.util.ReflectionUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

public final class SessionUtil {

    /**
     * Version threshold for applyEwsApi: parent points at or below it make a backup return no EWS
     * folder kinds.
     */
    public static final String EWS_MINIMAL_VERSION = "11.0.0.87908";

    /**
     * Read once at class load from the application context, like SWAP_HTTP_TRAFFIC below.
     */
    public static final boolean KEEP_CACHE = ApplicationContextProvider.getBoolProperty("keepCache");

    public static final boolean SWAP_HTTP_TRAFFIC = ApplicationContextProvider.getBoolProperty("swapHttpTraffic");

    /**
     * Assigned in the static block below, true when the JVM was started with a jdwp agent
     * argument.
     */
    public static final boolean DEBUGGING_MODE;

    public static final String COUNT_STATE = "count_item";
    public static final String ELAPSED_STATE = "elapsed_time";

    /**
     * Current session for each thread; async copies it from the submitting thread into the worker
     * and clears it afterwards.
     */
    private static final ThreadLocal<SessionFactory<?, ?>> SESSIONS = new ThreadLocal<>();

    /**
     * Cache key under which isV3 stores its backup-time decision; the stored Boolean is true when
     * V3 is used.
     */
    private static final String USE_V2 = "useV2";

    private static final String MSG_OFFICE365_USERNAME_CANNOT_BE_EMPTY
            = "Office 365 user name cannot be empty (session factory id = \"%s\")";

    private static final String MSG_OFFICE365_PASSWORD_CANNOT_BE_EMPTY
            = "Office 365 password cannot be empty (session factory id = \"%s\")";
    /**
     * Matched as a substring of the backup additional params in shouldStuckCbt.
     */
    private static final String MS_GRAPH_API_ATTRIBUTE = "MS_GRAPH_API";

    static {
        var args = ManagementFactory.getRuntimeMXBean().getInputArguments().toString();
        // The input arguments list is rendered with toString, so the checks are substring matches
        // over all arguments together.
        DEBUGGING_MODE = args.contains("jdwp") || args.contains("-agentlib:jdwp");
    }

    /**
     * Only static members, so instances are not allowed.
     */
    private SessionUtil() {
    }

    /**
     * A session counts as finished once it is canceled or its status state is FAILED or COMPLETED;
     * RUNNING-like states return false.
     */
    public static boolean isFinishedSession(SessionFactory<?, ?> session) {
        return session.isCanceled() ||
            session.getStatus().getState() == PrimaryProtocol.Status.State.FAILED ||
            session.getStatus().getState() == PrimaryProtocol.Status.State.COMPLETED;
    }

    public static String getSeeDetailedInfoInLogMessage(Logger logger) {
        // Treats the logger name as a path and keeps only its last component, e.g. a logger named
        // "a/b/c.log" yields "c.log".
        final String fileName = new File(logger.getName()).getAbsoluteFile().getName();
        return String.format("See detailed info in log: \"%s\"", fileName);
    }

    public static CharSequence getPrefix(JavaProtocolExtender.EntryType type, PrimaryProtocolExtender.Command command) {
        // getRequestName returns null for unlisted commands, and the filter drops that null. For
        // example, USER_MAILBOX with BACKUP gives "outlook_backup", with LIST_EXCHANGE gives
        // "outlook_list", and with an unlisted command gives just "outlook".
        return Stream.of(getLoggerPrefixByType(type), getRequestName(command)).filter(Objects::nonNull)
            .collect(Collectors.joining("_"));
    }

    /**
     * Returns null for commands not listed in either group, so callers must accept null.
     */
    private static String getRequestName(PrimaryProtocolExtender.Command command) {
        var name = command.name();
        switch (command) {
            case COPY:
            case CANCEL:
            case BACKUP:
            case RECOVER:
            case READ_OBJECT:
            case PREPARE_BACKUP: {
                return name.toLowerCase();
            }

            case SEARCH_EXCHANGE:
            case CLOSE_EXCHANGE:
            case LIST_EXCHANGE:
            case LIST_REPOSITORY:
            case OPEN_EXCHANGE:
            case INIT_ENDPOINT:
            case DELETE_OBJECT:
            case RELEASE_BACKUP:
            case DETACH_ENDPOINT:
            case DELETE_REPOSITORY:
            case EXPORT_OBJECT_EXCHANGE:
            case DETAILED_OBJECTS_EXCHANGE: {
                // Keeps the text before the first underscore, e.g. DELETE_REPOSITORY becomes
                // "delete"; every command in this group contains an underscore, so indexOf never
                // returns -1 here.
                return name.substring(0, name.indexOf("_")).toLowerCase();
            }
        }
        return null;
    }

    /**
     * Maps each entry type to a fixed logger prefix; any type without a case throws an unsupported
     * CommonException, and a null type fails in the switch itself.
     */
    public static String getLoggerPrefixByType(JavaProtocolExtender.EntryType type) {
        switch (type) {
            case USER_MAILBOX:
                return "outlook";
            case OTHER_MAILBOX:
                return "outlook-other";
            case USER_ONE_DRIVE:
                return "one-drive";
            case SHARE_POINT_PERSONAL:
                return "share-point-personal";
            case SHARE_POINT_GROUP:
                return "share-point-group";
            case SHARE_POINT_NON_PERSONAL:
                return "share-point";
            case GROUP_MAILBOX:
                return "office365-group";
            case TEAMS:
                return "office365-teams";
            case REPOSITORY:
                return "repo";
        }
        throw CommonException.unsupported(String.format("product type \"%s\"", type));
    }

    /**
     * Only BACKUP sessions can be simulators. A cached match is reused. On a miss, the "simulator"
     * list from outside properties is searched by job name, and the first match is cached as a
     * clone keyed by its class. A failed lookup is not cached, so it is repeated on each call.
     */
    public static boolean isSkippedItemsSimulator(SessionFactory<?, ?> session) {
        if (!Objects.equals(session.getCommand(), PrimaryProtocolExtender.Command.BACKUP)) {
            return false;
        }
        var simulatorSkippedItems = session.<SimulatorSkippedItems>peekCachedValue(SimulatorSkippedItems.class);
        if (Objects.isNull(simulatorSkippedItems)) {
            var jobName = getJobName(session);
            List<SimulatorSkippedItems> simulators = OutsidePropertyProvider.getList(session, "simulator");
            for (SimulatorSkippedItems simulator : simulators) {
                if (Objects.equals(jobName, simulator.getJobName())) {
                    session.putCachedValue(simulator.getClass(), ReflectionUtils.clone(simulator));
                    simulatorSkippedItems = simulator;
                    break;
                }
            }
        }
        return Objects.nonNull(simulatorSkippedItems);
    }

    /**
     * Resolves the object's last point through the session's DAO and delegates; a null last point
     * takes the no-point branch below.
     */
    public static boolean isV3(SessionFactory<?, ?> session, ObjectRow object) {
        var dao = session.getDaoFactory();
        var lastPoint = dao.getPointDao().getLastPoint(object.getId());
        return isV3(session, lastPoint);
    }

    /**
     * With a point, the decision comes from its version against V3_MINIMAL_BUILD_VERSION (equal
     * counts as V3). Without a point, non-backup commands default to V3. A backup uses V3 unless
     * its job name is in "ignore-v3-migration-job-name", and that result is cached per session.
     */
    public static boolean isV3(SessionFactory<?, ?> session, PointRow point) {
        if (Objects.nonNull(point)) {
            var version = Version.parse(point.getVersion());
            return version.compare(RepositoryUtil.V3_MINIMAL_BUILD_VERSION) >= 0;
        }
        if (Objects.equals(session.getCommand(), PrimaryProtocolExtender.Command.BACKUP)) {
            var v2Value = session.<Boolean>peekCachedValue(USE_V2);
            if (Objects.isNull(v2Value)) {
                List<String> v2Jobs = OutsidePropertyProvider.getList(session, "ignore-v3-migration-job-name");
                var useV3 = !v2Jobs.contains(getJobName(session));
                session.putCachedValue(USE_V2, useV3);
                return useV3;
            } else {
                return v2Value;
            }
        }
        return true;
    }

    /**
     * Throws only for BACKUP sessions whose job name appears in the "failed-cbt-job-name" list;
     * otherwise returns normally.
     */
    public static void shouldFailCbt(SessionFactory<?, ?> session) {
        if (Objects.equals(session.getCommand(), PrimaryProtocolExtender.Command.BACKUP)) {
            List<String> failedCbtJobs = OutsidePropertyProvider.getList(session, "failed-cbt-job-name");
            if (failedCbtJobs.contains(getJobName(session))) {
                throw new UnsupportedOperationException("Simulate the case where MS Graph lost the delta token");
            }
        }
    }

    /**
     * True only when all of these hold: the command is BACKUP, the product type is a user or other
     * mailbox, the backup params do not mention MS_GRAPH_API_ATTRIBUTE, and the job name is in
     * "stuck-cbt-job-name".
     */
    public static boolean shouldStuckCbt(SessionFactory<?, ?> session) {
        if (!Objects.equals(session.getCommand(), PrimaryProtocolExtender.Command.BACKUP)) {
            return false;
        }
        var type = RepositoryUtil.getProductType(session);
        var isOutlookJob = BackupObjectType.USER_MAILBOX.equals(type) || BackupObjectType.OTHER_MAILBOX.equals(type);
        var params = ProtobufUtil.getBackupAdditionalParams(session);
        // The emptiness check guards the contains call when no additional params were sent.
        var isMsGraphOnly = StringUtils.notEmpty(params) && params.contains(MS_GRAPH_API_ATTRIBUTE);
        List<String> stuckCbtJobs = OutsidePropertyProvider.getList(session, "stuck-cbt-job-name");
        return isOutlookJob && !isMsGraphOnly && stuckCbtJobs.contains(getJobName(session));
    }

    private static String getJobName(SessionFactory<?, ?> session) {
        return getJobMetadata(session).getJobName();
    }

    /**
     * Job metadata is read from the target point's metadata, which also supplies the job name for
     * every job-name list lookup above.
     */
    public static Office365Metadata getJobMetadata(SessionFactory<?, ?> session) {
        return ProtobufUtil.getTargetPointMetadata(session, Office365Metadata.class);
    }

    /**
     * The source tenant id wins and the target is the fallback; if both are empty, a BAD_PARAM
     * exception naming the session id is thrown.
     */
    public static String getTenantId(SessionFactory<?, ?> session) {
        var tenantId = ProtobufUtil.getSourceOffice365TenantId(session);

        if (StringUtils.isEmpty(tenantId)) {
            tenantId = ProtobufUtil.getTargetOffice365TenantId(session);
        }

        if (StringUtils.isEmpty(tenantId)) {
            throw CommonException.newBuilder()
                .setCode(ExceptionCode.BAD_PARAM)
                .setMessage(String.format("Office 365 tenant id can not be empty (session factory id = \"%s\")",
                    session.getId()))
                .build();
        }

        return tenantId;
    }

    /**
     * Same source-then-target fallback as getTenantId, and it also throws BAD_PARAM when both are
     * empty.
     */
    public static String getClientId(SessionFactory<?, ?> session) {
        var clientId = ProtobufUtil.getSourceOffice365ClientId(session);

        if (StringUtils.isEmpty(clientId)) {
            clientId = ProtobufUtil.getTargetOffice365ClientId(session);
        }

        if (StringUtils.isEmpty(clientId)) {
            throw CommonException.newBuilder()
                .setCode(ExceptionCode.BAD_PARAM)
                .setMessage(String.format("Office 365 client id can not be empty (session factory id = \"%s\")",
                    session.getId()))
                .build();
        }

        return clientId;
    }

    /**
     * Unlike the id getters, this does not throw, so the result may be empty when neither side has
     * a secret.
     */
    public static String getClientSecret(SessionFactory<?, ?> session) {
        var clientSecret = ProtobufUtil.getSourceOffice365ClientSecret(session);

        if (StringUtils.isEmpty(clientSecret)) {
            clientSecret = ProtobufUtil.getTargetOffice365ClientSecret(session);
        }

        return clientSecret;
    }

    /**
     * Falls back when the source certificate is null or zero-length; the target value is returned
     * as is, even if it is also null or empty.
     */
    public static byte[] getClientCertificate(SessionFactory<?, ?> session) {
        var certificate = ProtobufUtil.getSourceOffice365ClientCertificate(session);

        if (Objects.isNull(certificate) || certificate.length == 0) {
            certificate = ProtobufUtil.getTargetOffice365ClientCertificate(session);
        }

        return certificate;
    }

    /**
     * No emptiness check after the fallback, so callers must handle an empty or null password.
     */
    public static String getClientCertificatePassword(SessionFactory<?, ?> session) {
        var passwd = ProtobufUtil.getSourceOffice365ClientCertificatePassword(session);

        if (StringUtils.isEmpty(passwd)) {
            passwd = ProtobufUtil.getTargetOffice365ClientCertificatePassword(session);
        }

        return passwd;
    }

    /**
     * The username and password getters throw BAD_PARAM with the session id when both sides are
     * empty.
     */
    public static String getUsername(SessionFactory<?, ?> session) {
        var username = ProtobufUtil.getSourceOffice365Username(session);

        if (StringUtils.isEmpty(username)) {
            username = ProtobufUtil.getTargetOffice365Username(session);
        }

        if (StringUtils.isEmpty(username)) {
            throw CommonException.newBuilder()
                .setCode(ExceptionCode.BAD_PARAM)
                .setMessage(String.format(MSG_OFFICE365_USERNAME_CANNOT_BE_EMPTY, session.getId()))
                .build();
        }

        return username;
    }

    public static String getPassword(SessionFactory<?, ?> session) {
        var password = ProtobufUtil.getSourceOffice365Password(session);

        if (StringUtils.isEmpty(password)) {
            password = ProtobufUtil.getTargetOffice365Password(session);
        }

        if (StringUtils.isEmpty(password)) {
            throw CommonException.newBuilder()
                .setCode(ExceptionCode.BAD_PARAM)
                .setMessage(String.format(MSG_OFFICE365_PASSWORD_CANNOT_BE_EMPTY, session.getId()))
                .build();
        }

        return password;
    }

    /**
     * These prefixes differ from getLoggerPrefixByType, e.g. OTHER_MAILBOX shares "outlook" and
     * one drive is "onedrive". REPOSITORY, any other unlisted type and null fall through to the
     * unsupported exception; for null the message shows "null".
     */
    public static String getPropertyPrefix(SessionFactory<?, ?> session) {
        var type = ProtobufUtil.getEntry(session);
        if (Objects.nonNull(type)) {
            switch (type) {
                case USER_MAILBOX:
                case OTHER_MAILBOX: {
                    return "outlook";
                }
                case USER_ONE_DRIVE: {
                    return "onedrive";
                }
                case GROUP_MAILBOX: {
                    return "groups";
                }
                case TEAMS: {
                    return "teams";
                }
                case SHARE_POINT_PERSONAL:
                case SHARE_POINT_GROUP:
                case SHARE_POINT_NON_PERSONAL: {
                    return "sharepoint";
                }
            }
        }
        throw CommonException.unsupported(String.format("product type \"%s\"", type));
    }

    /**
     * Only enabled infos count. The start is the earliest non-null start. The finish is the latest
     * finish, set only when every enabled info has one. Counts are summed. Example: starts 10 and
     * 20 with one finish at 30 gives started 10, finished null, RUNNING.
     */
    public static DetailedInfo mergeInfos(JobConstants.EXECUTION_LOGICAL_STEP step, DetailedInfo... infos) {
        var enabled = Stream.of(infos)
            .filter(DetailedInfo::isEnabled)
            .collect(Collectors.toList());
        var started = enabled.stream()
            .map(DetailedInfo::getStarted)
            .filter(Objects::nonNull)
            .min(Comparator.comparingLong(Timestamp::getTime))
            .orElse(null);
        var finishedEnabled = enabled.stream()
            .map(DetailedInfo::getFinished)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
        Timestamp finished = null;

        // finished only when every enabled info has finished
        if (Objects.equals(finishedEnabled.size(), enabled.size())) {
            // With no enabled infos both sizes are 0, but max over an empty stream gives null, so
            // the result stays WAITING with zero counts.
            finished = finishedEnabled.stream()
                .max(Comparator.comparingLong(Timestamp::getTime))
                .orElse(null);
        }

        // Later assignments win, so a finish time overrides RUNNING with SUCCEEDED.
        var state = JobConstants.EXECUTION_LOGICAL_STATE.WAITING;

        if (Objects.nonNull(started)) {
            state = JobConstants.EXECUTION_LOGICAL_STATE.RUNNING;
        }

        if (Objects.nonNull(finished)) {
            state = JobConstants.EXECUTION_LOGICAL_STATE.SUCCEEDED;
        }

        var result = new DetailedInfo(step, started, finished, state);
        result.getProcessedCount().set(enabled.stream()
            .mapToLong(info -> info.getProcessedCount().get())
            .sum());
        result.getDiscoveredCount().set(enabled.stream()
            .mapToLong(info -> info.getDiscoveredCount().get())
            .sum());
        result.getSavedCount().set(enabled.stream()
            .mapToLong(info -> info.getSavedCount().get())
            .sum());

        return result;
    }

    /**
     * A bulk call leaves every info enabled; otherwise each one is disabled, which excludes it
     * from mergeInfos.
     */
    public static void disableInfos(boolean bulk, DetailedInfo... infos) {
        if (bulk) {
            return;
        }
        for (var info : infos) {
            info.disable();
        }
    }

    /**
     * The unchecked cast lets callers pick the session type; a mismatch surfaces as
     * ClassCastException at the call site, and null is returned when this thread has none.
     */
    public static <S extends SessionFactory<?, ?>> S getSession() {
        return (S)SESSIONS.get();
    }

    public static <S extends SessionFactory<?, ?>> void setSession(S session) {
        SESSIONS.set(session);
    }

    public static void clearSession() {
        SESSIONS.remove();
    }

    /**
     * The session is captured on the submitting thread, installed in the worker, and cleared in
     * finally so a pooled thread does not carry it into later tasks. A session must be set on the
     * caller's thread, or the task fails with NullPointerException reported through the Future.
     */
    public static Future<?> async(final Runnable runnable, final Object... args) {
        final SessionFactory<?, ?> session = getSession();
        return ApplicationContextProvider.getExecutorService().submit(() -> {
            try {
                setSession(session);
                // If args mention neither the session id nor its name, the id is prepended so the
                // thread name identifies the session.
                if (ArrayUtils.searchIndex(args, session.getId()) == -1
                    && ArrayUtils.searchIndex(args, session.getName()) == -1) {
                    ThreadUtils.renameThread(runnable,
                        Stream.concat(Stream.of(session.getId()), Stream.of(args)).toArray());
                    return;
                }
                ThreadUtils.renameThread(runnable, args);
            } finally {
                clearSession();
            }
        });
    }

    /**
     * Strips a case-insensitive "bearer " prefix, e.g. "Bearer abc" and "BEARER abc" both give
     * "abc"; other tokens are returned unchanged, and a null token throws.
     */
    public static String getJwtOnly(String token) {
        if (token.toLowerCase().startsWith("Bearer".toLowerCase() + " ")) {
            token = token.substring(("Bearer".toLowerCase() + " ").length());
        }
        return token;
    }

    public static String getCbtStuckKey() {
        // Joins the property name and the current thread name with no separator, so each thread
        // gets its own key.
        return "stuck-cbt-job-name" + ThreadUtils.getName();
    }

    public static void acquireItemsCount(DetailedInfo detailedInfo) {
        // Copies the processed count into the saved count, overwriting any saved value.
        detailedInfo.getSavedCount().set(detailedInfo.getProcessedCount().get());
    }

    /**
     * For BACKUP this needs a cached root PointRow. Parent points that greaterThen places above
     * EWS_MINIMAL_VERSION are removed, and any point left over yields an empty list. The
     * "useGraphApi" argument also yields an empty list; otherwise the three item kinds are
     * returned.
     */
    public static List<String> applyEwsApi(SessionFactory<?, ?> session) {
        if (Objects.equals(session.getCommand(), PrimaryProtocolExtender.Command.BACKUP)) {
            var root = session.<PointRow>peekCachedValue(PointRow.class);
            if (Objects.isNull(root)) {
                throw CommonException.build("Cannot detect RP version");
            }
            var points = session.getDaoFactory().getPointDao().getAllParent(root.getId());
            // removeIf requires that getAllParent returns a mutable list.
            points.removeIf(point -> Version.parse(point.getVersion()).greaterThen(EWS_MINIMAL_VERSION));
            if (!points.isEmpty()) {
                return Collections.emptyList();
            }
        }

        if (ProtobufUtil.getJavaBoolArg(session, "useGraphApi")) {
            return Collections.emptyList();
        }

        return Stream.of("messages", "contacts", "events").collect(Collectors.toList());
    }
}
