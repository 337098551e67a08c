/*
 * Reads typed values out of the protobuf Request held by a SessionFactory, and renders protobuf
 * messages as indented text for logging. Most getters walk the same chain: the session's Request,
 * then its source or target Endpoint chosen through EndpointType, then a nested section such as
 * backup, repository, Java or Office365 settings. Some public methods read the target side first
 * and fall back to the source side when the target value is empty. The text renderer reflects over
 * a message's public no-argument getters, hides unset, zero, count and byte-variant fields, masks
 * credential-like values, and recurses into nested messages and lists.
 */
package com.company.core.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;
import com.company.product.util.ReflectionUtils;
import com.company.product.util.StringUtils;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol.ConfigHint;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol.RecoveryOptions;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol.SessionInfo;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol.ExchangeExport;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol.ExchangeList;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol.ExchangeSearch;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request.BackupRepository;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds only static helpers, and the private constructor keeps it from being instantiated. Each
 * accessor takes the SessionFactory as an argument and re-reads the Request from it on every call,
 * so nothing is cached between calls.
 */
public final class ProtobufUtil {
    /**
     * Getter names whose non-empty String values asString passes through StringUtils.mask instead
     * of printing them as they are.
     */
    private static final List<String> MASK_VALUE_METHODS = Arrays.asList("getToken", "getPassword", "getThumbprint",
            "getClientSecret", "getClientCertificate", "getClientCertificatePassword");

    /**
     * Name prefixes and suffixes that ignoreMethod uses to pair related accessors: hasX with getX,
     * getXCount with getXList, and getX with getXBytes.
     */
    private static final String GET_LABEL = "get";
    private static final String HAS_LABEL = "has";

    private static final String LIST_LABEL = "List";
    private static final String COUNT_LABEL = "Count";
    private static final String BYTES_LABEL = "Bytes";

    private static final String OR_BUILDER_LABEL = "OrBuilder";

    /**
     * Reflective protobuf message methods that describe the message rather than hold field data;
     * asString skips them by exact name.
     */
    private static final List<String> IGNORE_METHOD_NAMES = Stream.of("getInitializationErrorString",
                    "getDefaultInstanceForType",
                    "getDescriptorForType",
                    "getSerializedSize",
                    "getUnknownFields",
                    "getParserForType",
                    "getAllFields")
            .collect(Collectors.toList());

    private ProtobufUtil() {
    }

    public static String getRequestId(SessionFactory<?, ?> sessionFactory) {
        Request request = sessionFactory.getRequest();

        return request.getId();
    }

    public static ByteString getBlock(SessionFactory<?, ?> sessionFactory) {
        Request request = sessionFactory.getRequest();

        return request.getBlock();
    }

    /**
     * Returns the raw request flag bits; isCbtEnabled tests one of them.
     */
    public static int getRequestFlags(SessionFactory<?, ?> sessionFactory) {
        Request request = sessionFactory.getRequest();

        return request.getFlags();
    }

    /**
     * Returns the action field of the Java request section as a raw int, with no mapping here.
     */
    public static int getRequestAction(SessionFactory<?, ?> sessionFactory) {
        Request.JavaRequest java = getJavaRequest(sessionFactory);

        return java.getAction();
    }

    public static EntryType getEntry(SessionFactory<?, ?> sessionFactory) {
        Request.JavaRequest java = getJavaRequest(sessionFactory);

        return EntryType.valueOf(java.getEntryType());
    }

    /**
     * Each recovery getter goes through getRecoveryOptions, so every call repeats the whole lookup
     * chain from the session.
     */
    public static String getRecoveryTarget(SessionFactory<?, ?> sessionFactory) {
        RecoveryOptions recoveryOptions = getRecoveryOptions(sessionFactory);

        return recoveryOptions.getTarget();
    }

    public static String getRecoveryType(SessionFactory<?, ?> sessionFactory) {
        RecoveryOptions recoveryOptions = getRecoveryOptions(sessionFactory);

        return recoveryOptions.getRecoveryType();
    }

    public static String getRecoveryOverwriteBehavior(SessionFactory<?, ?> sessionFactory) {
        RecoveryOptions recoveryOptions = getRecoveryOptions(sessionFactory);

        return recoveryOptions.getOverwriteBehavior();
    }

    public static String getRecoveryAdditionalParams(SessionFactory<?, ?> sessionFactory) {
        RecoveryOptions recoveryOptions = getRecoveryOptions(sessionFactory);

        return recoveryOptions.getAdditionalParams();
    }

    /**
     * Reads the additional params from the source side's Office365 section, not the target side's,
     * unlike the recovery variant above, which reads RecoveryOptions.
     */
    public static String getBackupAdditionalParams(SessionFactory<?, ?> sessionFactory) {
        Request.Office365Endpoint office365Endpoint = getOffice365Endpoint(sessionFactory, EndpointType.SOURCE);
        return office365Endpoint.getAdditionalParams();
    }

    public static String getSessionUuid(SessionFactory<?, ?> sessionFactory) {
        Request.JavaRequest java = getJavaRequest(sessionFactory);
        SessionInfo sessionInfo = java.getSessionInfo();

        return sessionInfo.getSessionUuid();
    }

    private static RecoveryOptions getRecoveryOptions(SessionFactory<?, ?> sessionFactory) {
        Request.JavaRequest java = getJavaRequest(sessionFactory);

        return java.getRecoveryOptions();
    }

    /**
     * Common root for the action, entry type, session and recovery getters.
     */
    private static Request.JavaRequest getJavaRequest(SessionFactory<?, ?> sessionFactory) {
        Request request = sessionFactory.getRequest();

        return request.getJava();
    }

    /**
     * Returns true when a JVM argument named key exists, even with no value: both -Dkey and -Dkey=
     * count here, although the typed getters below return their defaults for both.
     */
    public static boolean hasJavaArg(SessionFactory<?, ?> sessionFactory, String key) {
        return Objects.nonNull(getJavaArg(sessionFactory, key));
    }

    /**
     * Boolean.parseBoolean yields true only for the text true in any letter case; any other text,
     * and a missing argument, gives false.
     */
    public static boolean getJavaBoolArg(SessionFactory<?, ?> sessionFactory, String key) {
        return getJavaArg(sessionFactory, key, Boolean.FALSE, Boolean::parseBoolean);
    }

    public static String getJavaStrArg(SessionFactory<?, ?> sessionFactory, String key) {
        return getJavaArg(sessionFactory, key, "", Function.identity());
    }

    /**
     * Integer.parseInt throws NumberFormatException for a present but non-numeric value such as
     * -Dkey=abc; only a missing or empty value falls back to 0.
     */
    public static int getJavaIntArg(SessionFactory<?, ?> sessionFactory, String key) {
        return getJavaArg(sessionFactory, key, 0, Integer::parseInt);
    }

    public static long getJavaLongArg(SessionFactory<?, ?> sessionFactory, String key) {
        return getJavaArg(sessionFactory, key, 0L, Long::parseLong);
    }

    /**
     * Resolves key to its split argument and applies func to the text after the first equals sign.
     * Example: -Dthreads=4 splits into [-Dthreads, 4] and Integer::parseInt returns 4; -Dthreads
     * alone has length 1 and -Dthreads= has an empty second part, so both return defValue.
     */
    private static <T> T getJavaArg(SessionFactory<?, ?> sessionFactory, String key, T defValue, Function<String, T> func) {
        String[] args = getJavaArg(sessionFactory, key);

        if (Objects.isNull(args) || args.length <= 1 || StringUtils.isEmpty(args[1])) {
            return defValue;
        }

        return func.apply(args[1]);
    }

    /**
     * Scans the JVM argument list of the endpoint chosen by getJava, in order, and returns the
     * first match, so a repeated key resolves to its earliest entry; null means no entry matched.
     */
    private static String[] getJavaArg(SessionFactory<?, ?> sessionFactory, String key) {
        Request.JavaEndpoint endpoint = getJava(sessionFactory);

        for (String arg : endpoint.getJvmArgumentsList()) {
            // The limit of 2 keeps any further equals signs inside the value: -Dopts=a=b gives
            // [-Dopts, a=b].
            String[] args = arg.split("=", 2);

            // Drops the first two characters, the length of the -D prefix, without checking what
            // they are, then compares the rest to key exactly and case-sensitively.
            if (Objects.equals(args[0].substring("-D".length()), key)) {
                return args;
            }
        }

        return null;
    }

    /**
     * Prefers the target endpoint's Java settings and switches to the source side only when the
     * target has no JVM RAM requirement set; the presence check alone decides which side supplies
     * every JVM argument.
     */
    public static Request.JavaEndpoint getJava(SessionFactory<?, ?> sessionFactory) {
        Request.JavaEndpoint java = getTargetJava(sessionFactory);

        if (!java.hasJvmRamRequirement()) {
            java = getSourceJava(sessionFactory);
        }

        return java;
    }

    private static Request.JavaEndpoint getTargetJava(SessionFactory<?, ?> sessionFactory) {
        Request.Endpoint endpoint = getEndpoint(sessionFactory, EndpointType.TARGET);

        return endpoint.getJava();
    }

    private static Request.JavaEndpoint getSourceJava(SessionFactory<?, ?> sessionFactory) {
        Request.Endpoint endpoint = getEndpoint(sessionFactory, EndpointType.SOURCE);

        return endpoint.getJava();
    }


    public static String getTargetBackupId(SessionFactory<?, ?> sessionFactory) {
        return getBackupId(sessionFactory, EndpointType.TARGET);
    }

    public static String getSourceBackupId(SessionFactory<?, ?> sessionFactory) {
        return getBackupId(sessionFactory, EndpointType.SOURCE);
    }

    private static String getBackupId(SessionFactory<?, ?> sessionFactory, EndpointType endpointType) {
        Request.BackupInfo backup = getBackup(sessionFactory, endpointType);

        return backup.getId();
    }

    /**
     * Deserializes the target point hint's metadata bytes into clazz with the application's object
     * mapper; an IOException from parsing is rethrown through CommonException.build.
     */
    public static <T> T getTargetPointMetadata(SessionFactory<?, ?> sessionFactory, Class<T> clazz) {
        try {
            ByteString metadata = getTargetPointMetadata(sessionFactory);

            return ApplicationContextProvider.getObjectMapper().readValue(metadata.toByteArray(), clazz);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    /**
     * Raw form of the same metadata; the source and target variants differ only in the
     * EndpointType passed to getPointHint.
     */
    public static ByteString getTargetPointMetadata(SessionFactory<?, ?> sessionFactory) {
        return getTargetPointHint(sessionFactory).getMetadata();
    }

    public static ConfigHint getTargetPointHint(SessionFactory<?, ?> sessionFactory) {
        return getPointHint(sessionFactory, EndpointType.TARGET);
    }

    public static ByteString getSourcePointMetadata(SessionFactory<?, ?> sessionFactory) {
        return getSourcePointHint(sessionFactory).getMetadata();
    }

    public static ConfigHint getSourcePointHint(SessionFactory<?, ?> sessionFactory) {
        return getPointHint(sessionFactory, EndpointType.SOURCE);
    }

    /**
     * Follows endpoint, backup, point, hint; the single point read here is separate from the list
     * of point ids returned by getSavepointIds.
     */
    private static ConfigHint getPointHint(SessionFactory<?, ?> sessionFactory, EndpointType endpointType) {
        Request.BackupInfo backup = getBackup(sessionFactory, endpointType);

        return backup.getPoint().getHint();
    }

    public static List<String> getTargetSavepointIds(SessionFactory<?, ?> sessionFactory) {
        return getSavepointIds(sessionFactory, EndpointType.TARGET);
    }

    public static List<String> getSourceSavepointIds(SessionFactory<?, ?> sessionFactory) {
        return getSavepointIds(sessionFactory, EndpointType.SOURCE);
    }

    private static List<String> getSavepointIds(SessionFactory<?, ?> sessionFactory, EndpointType endpointType) {
        Request.BackupInfo backup = getBackup(sessionFactory, endpointType);

        return backup.getPointsList();
    }

    public static RecoveryPoint getTargetSavepoint(SessionFactory<?, ?> sessionFactory) {
        return getSavepoint(sessionFactory, EndpointType.TARGET);
    }

    public static RecoveryPoint getSourceSavepoint(SessionFactory<?, ?> sessionFactory) {
        return getSavepoint(sessionFactory, EndpointType.SOURCE);
    }

    private static RecoveryPoint getSavepoint(SessionFactory<?, ?> sessionFactory, EndpointType endpointType) {
        Request.BackupInfo backup = getBackup(sessionFactory, endpointType);

        return backup.getPoint();
    }

    /**
     * Shared by the backup id, point hint, savepoint and savepoint list getters for both sides.
     */
    private static Request.BackupInfo getBackup(SessionFactory<?, ?> sessionFactory, EndpointType endpointType) {
        Request.Endpoint endpoint = getEndpoint(sessionFactory, endpointType);

        return endpoint.getBackup();
    }

    public static String getTargetRepositoryId(SessionFactory<?, ?> sessionFactory) {
        return getTargetRepository(sessionFactory).getId();
    }

    public static String getSourceRepositoryId(SessionFactory<?, ?> sessionFactory) {
        return getSourceRepository(sessionFactory).getId();
    }

    /**
     * Path values are trimmed of leading and trailing whitespace, while ids and flags are returned
     * as stored.
     */
    public static String getTargetRepositoryPath(SessionFactory<?, ?> sessionFactory) {
        return getTargetRepository(sessionFactory).getPath().trim();
    }

    public static String getSourceRepositoryPath(SessionFactory<?, ?> sessionFactory) {
        return getSourceRepository(sessionFactory).getPath().trim();
    }

    public static int getTargetRepositoryFlags(SessionFactory<?, ?> sessionFactory) {
        return getTargetRepository(sessionFactory).getFlags();
    }

    public static int getSourceRepositoryFlags(SessionFactory<?, ?> sessionFactory) {
        return getSourceRepository(sessionFactory).getFlags();
    }

    public static Request.BackupRepository getTargetRepository(SessionFactory<?, ?> sessionFactory) {
        return getRepository(sessionFactory, EndpointType.TARGET);
    }

    public static Request.BackupRepository getSourceRepository(SessionFactory<?, ?> sessionFactory) {
        return getRepository(sessionFactory, EndpointType.SOURCE);
    }

    private static Request.BackupRepository getRepository(SessionFactory<?, ?> sessionFactory, EndpointType endpointType) {
        Request.Endpoint endpoint = getEndpoint(sessionFactory, endpointType);

        return endpoint.getRepository();
    }

    /**
     * Reads the repeated proxy list from the top-level Request, not from either endpoint.
     */
    public static List<Request.ProxyEndpoint> getProxies(SessionFactory<?, ?> sessionFactory) {
        Request request = sessionFactory.getRequest();

        return request.getProxyList();
    }

    public static Request.DataTrasnferPorts getDataTransferPorts(SessionFactory<?, ?> sessionFactory) {
        Request request = sessionFactory.getRequest();

        return request.getDataPorts();
    }

    /**
     * Index selects one entry of the repeated mailbox field; an index outside the list throws from
     * the generated getter.
     */
    public static String getTargetOffice365Mailbox(SessionFactory<?, ?> sessionFactory, int index) {
        return getOffice365Mailbox(sessionFactory, EndpointType.TARGET, index);
    }

    public static String getSourceOffice365Mailbox(SessionFactory<?, ?> sessionFactory, int index) {
        return getOffice365Mailbox(sessionFactory, EndpointType.SOURCE, index);
    }

    private static String getOffice365Mailbox(SessionFactory<?, ?> sessionFactory, EndpointType endpointType, int index) {
        Request.Office365Endpoint office365Info = getOffice365Endpoint(sessionFactory, endpointType);

        return office365Info.getMailbox(index);
    }

    public static String getTargetOffice365TenantId(SessionFactory<?, ?> sessionFactory) {
        return getOffice365TenantId(sessionFactory, EndpointType.TARGET);
    }

    public static String getSourceOffice365TenantId(SessionFactory<?, ?> sessionFactory) {
        return getOffice365TenantId(sessionFactory, EndpointType.SOURCE);
    }

    private static String getOffice365TenantId(SessionFactory<?, ?> sessionFactory, EndpointType endpointType) {
        Request.Office365Endpoint office365Info = getOffice365Endpoint(sessionFactory, endpointType);

        return office365Info.getTenantId();
    }

    public static String getTargetOffice365ClientId(SessionFactory<?, ?> sessionFactory) {
        return getOffice365ClientId(sessionFactory, EndpointType.TARGET);
    }

    public static String getSourceOffice365ClientId(SessionFactory<?, ?> sessionFactory) {
        return getOffice365ClientId(sessionFactory, EndpointType.SOURCE);
    }

    private static String getOffice365ClientId(SessionFactory<?, ?> sessionFactory, EndpointType endpointType) {
        Request.Office365Endpoint office365Info = getOffice365Endpoint(sessionFactory, endpointType);

        return office365Info.getClientId();
    }

    public static String getTargetOffice365ClientSecret(SessionFactory<?, ?> sessionFactory) {
        return getOffice365ClientSecret(sessionFactory, EndpointType.TARGET);
    }

    public static String getSourceOffice365ClientSecret(SessionFactory<?, ?> sessionFactory) {
        return getOffice365ClientSecret(sessionFactory, EndpointType.SOURCE);
    }

    private static String getOffice365ClientSecret(SessionFactory<?, ?> sessionFactory, EndpointType endpointType) {
        Request.Office365Endpoint office365Info = getOffice365Endpoint(sessionFactory, endpointType);

        return office365Info.getClientSecret();
    }

    public static byte[] getTargetOffice365ClientCertificate(SessionFactory<?, ?> sessionFactory) {
        return getOffice365ClientCertificate(sessionFactory, EndpointType.TARGET);
    }

    public static byte[] getSourceOffice365ClientCertificate(SessionFactory<?, ?> sessionFactory) {
        return getOffice365ClientCertificate(sessionFactory, EndpointType.SOURCE);
    }

    /**
     * ByteString.toByteArray returns a new copy, so changing the array leaves the request
     * untouched; an unset certificate gives an empty array.
     */
    private static byte[] getOffice365ClientCertificate(SessionFactory<?, ?> sessionFactory, EndpointType endpointType) {
        Request.Office365Endpoint office365Info = getOffice365Endpoint(sessionFactory, endpointType);

        return office365Info.getClientCertificate().toByteArray();
    }

    public static String getTargetOffice365ClientCertificatePassword(SessionFactory<?, ?> sessionFactory) {
        return getOffice365ClientCertificatePassword(sessionFactory, EndpointType.TARGET);
    }

    public static String getSourceOffice365ClientCertificatePassword(SessionFactory<?, ?> sessionFactory) {
        return getOffice365ClientCertificatePassword(sessionFactory, EndpointType.SOURCE);
    }

    private static String getOffice365ClientCertificatePassword(SessionFactory<?, ?> sessionFactory, EndpointType endpointType) {
        Request.Office365Endpoint office365Info = getOffice365Endpoint(sessionFactory, endpointType);

        return office365Info.getClientCertificatePassword();
    }

    /**
     * Root of all Office365 getters; the endpointType argument is all that separates each Source
     * and Target pair.
     */
    private static Request.Office365Endpoint getOffice365Endpoint(SessionFactory<?, ?> sessionFactory, EndpointType endpointType) {
        Request.Endpoint endpoint = getEndpoint(sessionFactory, endpointType);

        return endpoint.getOffice365();
    }

    public static String getSourceOffice365TopLevelSiteId(SessionFactory<?, ?> sessionFactory) {
        return getOffice365TopLevelSiteId(sessionFactory, EndpointType.SOURCE);
    }

    private static String getOffice365TopLevelSiteId(SessionFactory<?, ?> sessionFactory, EndpointType endpointType) {
        Request.Office365Endpoint office365Info = getOffice365Endpoint(sessionFactory, endpointType);

        return office365Info.getTopLevelSiteId();
    }

    public static String getTargetOffice365TopLevelSiteId(SessionFactory<?, ?> sessionFactory) {
        return getOffice365TopLevelSiteId(sessionFactory, EndpointType.TARGET);
    }

    /**
     * Counts the sub-site ids only; the top-level site id sits in its own field and is not
     * included.
     */
    public static int getSourceOffice365SiteCount(SessionFactory<?, ?> sessionFactory) {
        return getOffice365SiteCount(sessionFactory, EndpointType.SOURCE);
    }

    private static int getOffice365SiteCount(SessionFactory<?, ?> sessionFactory, EndpointType endpointType) {
        Request.Office365Endpoint office365Info = getOffice365Endpoint(sessionFactory, endpointType);

        return office365Info.getSubSiteIdCount();
    }

    public static int getTargetOffice365SiteCount(SessionFactory<?, ?> sessionFactory) {
        return getOffice365SiteCount(sessionFactory, EndpointType.TARGET);
    }

    /**
     * Index runs over the same sub-site list that getSourceOffice365SiteCount counts.
     */
    public static String getSourceOffice365SiteId(SessionFactory<?, ?> sessionFactory, int index) {
        return getOffice365SiteId(sessionFactory, EndpointType.SOURCE, index);
    }

    private static String getOffice365SiteId(SessionFactory<?, ?> sessionFactory, EndpointType endpointType, int index) {
        Request.Office365Endpoint office365Info = getOffice365Endpoint(sessionFactory, endpointType);

        return office365Info.getSubSiteId(index);
    }

    public static String getTargetOffice365SiteId(SessionFactory<?, ?> sessionFactory, int index) {
        return getOffice365SiteId(sessionFactory, EndpointType.TARGET, index);
    }

    public static String getTargetOffice365Username(SessionFactory<?, ?> sessionFactory) {
        return getOffice365Username(sessionFactory, EndpointType.TARGET);
    }

    public static String getSourceOffice365Username(SessionFactory<?, ?> sessionFactory) {
        return getOffice365Username(sessionFactory, EndpointType.SOURCE);
    }

    private static String getOffice365Username(SessionFactory<?, ?> sessionFactory, EndpointType endpointType) {
        Request.Office365Endpoint office365Info = getOffice365Endpoint(sessionFactory, endpointType);

        return office365Info.getUsername();
    }

    public static String getTargetOffice365Password(SessionFactory<?, ?> sessionFactory) {
        return getOffice365Password(sessionFactory, EndpointType.TARGET);
    }

    public static String getSourceOffice365Password(SessionFactory<?, ?> sessionFactory) {
        return getOffice365Password(sessionFactory, EndpointType.SOURCE);
    }

    private static String getOffice365Password(SessionFactory<?, ?> sessionFactory, EndpointType endpointType) {
        Request.Office365Endpoint office365Info = getOffice365Endpoint(sessionFactory, endpointType);

        return office365Info.getPassword();
    }

    /**
     * Maps EndpointType to the request's source or target endpoint. No current constant reaches
     * the default branch, and a null endpointType throws NullPointerException at the switch before
     * any branch runs.
     */
    private static Request.Endpoint getEndpoint(SessionFactory<?, ?> sessionFactory, EndpointType endpointType) {
        Request request = sessionFactory.getRequest();

        switch (endpointType) {
            case SOURCE:
                return request.getSource();
            case TARGET:
                return request.getTarget();
            default:
                throw CommonException.build("Unknown endpoint type %s", endpointType);
        }
    }

    /**
     * Root of the Exchange list, export and search getters below.
     */
    private static Request.OlrRequest getOlr(SessionFactory<?, ?> sessionFactory) {
        Request request = sessionFactory.getRequest();

        return request.getOlr();
    }

    public static ExchangeList getExchangeList(SessionFactory<?, ?> sessionFactory) {
        Request.OlrRequest olr = getOlr(sessionFactory);

        return olr.getExchangeList();
    }

    public static List<ExchangeExport> getExports(SessionFactory<?, ?> sessionFactory) {
        Request.OlrRequest olr = getOlr(sessionFactory);

        return olr.getExchangeExportList();
    }

    public static ExchangeSearch getSearch(SessionFactory<?, ?> sessionFactory) {
        Request.OlrRequest olr = getOlr(sessionFactory);

        return olr.getExchangeSearch();
    }

    /**
     * Public entry point for rendering any protobuf message, starting at indentation depth zero.
     */
    public static String asString(Object object) {
        SessionFactory<?, ?> sessionFactory = SessionUtil.getSession();
        if (!Objects.isNull(sessionFactory) && sessionFactory.isDebug()) {

        }

        return asString(object, 0);
    }

    /**
     * Builds one block per message: each visible getter becomes a line of tab+1 tabs, the getter
     * name, " = " and its value, framed by the class name with ": {" and a closing brace indented
     * by tab tabs. Example at tab 0 with an id of abc: the body line is one tab then getId = abc.
     * A message with no visible getter yields just a newline.
     */
    private static String asString(Object object, int tab) {
        Class<?> clazz = object.getClass();
        StringBuilder sb = new StringBuilder();
        // getMethods returns public methods, inherited ones included; ignoreMethod filters out the
        // ones that do not read a field.
        Method[] methods = clazz.getMethods();

        // "has" methods go first so that unset fields are known before their getters are visited
        Arrays.sort(methods, (m1, m2) -> {
            if (m1.getName().startsWith(HAS_LABEL) && !m2.getName().startsWith(HAS_LABEL)) {
                return -1;
            }

            if (m2.getName().startsWith(HAS_LABEL) && !m1.getName().startsWith(HAS_LABEL)) {
                return 1;
            }

            return 0;
        });

        // Filled by ignoreMethod while it visits has methods and read when the matching getters
        // come up later, which relies on the sort putting has methods first. A new list is made on
        // each call, so nested messages keep separate lists.
        List<String> ignoreMethods = new ArrayList<>();

        for (Method method : methods) {
            if (ignoreMethod(method, object, ignoreMethods)) {
                continue;
            }

            Object result = ReflectionUtils.callMethod(method, object);

            // An empty list renders as an empty string and the whole field line is skipped; a
            // non-empty one is wrapped in square brackets.
            if (result instanceof List<?>) {
                String message = listIterable((List<?>) result, tab);

                if (StringUtils.isEmpty(message)) {
                    continue;
                }

                result = StringUtils.wrapSquareBrackets(message);
            } else if (result instanceof MessageLite) {
                result = asString(result, tab + 1);
            } else if (result instanceof ByteString) {
                result = ((ByteString) result).toStringUtf8();
            } else if (result instanceof Number && ((Number) result).doubleValue() == 0) {
                continue;
            }

            String methodName = method.getName();

            sb.append(StringUtils.repeat(tab + 1, "\t")).append(methodName).append(" = ");

            // Masking applies only to non-empty Strings; a bytes value such as the client
            // certificate has already become a String in the ByteString branch, so it is masked
            // too.
            if (MASK_VALUE_METHODS.contains(methodName) && result instanceof String && StringUtils.notEmpty((String) result)) {
                sb.append(StringUtils.mask((String) result));
            } else {
                sb.append(result);
            }

            sb.append("\n");
        }

        // No field survived the filters, so the class name and braces are left out as well.
        if (sb.isEmpty()) {
            return "\n";
        }

        final String prefix = clazz.getName() + ": {\n";
        final String suffix = StringUtils.repeat(tab, "\t") + "}";

        return StringUtils.wrap(prefix, sb, suffix);
    }

    /**
     * Puts each element on its own line at tab+2 tabs and ends with tab+1 tabs so the closing
     * bracket lines up with the field name. Strings are appended as they are and other elements go
     * through asString. An empty list returns an empty string, which the caller treats as a signal
     * to skip the field.
     */
    private static String listIterable(List<?> result, int tab) {
        StringBuilder sb = new StringBuilder();

        if (!result.isEmpty()) {
            sb.append("\n");

            for (Object obj : result) {
                sb.append(StringUtils.repeat(tab + 2, "\t"));

                if (obj instanceof String) {
                    sb.append(obj);
                } else {
                    sb.append(asString(obj, tab + 2));
                }

                sb.append("\n");
            }

            sb.append(StringUtils.repeat(tab + 1, "\t"));
        }

        return sb.toString();
    }

    /**
     * Decides whether asString skips a method, and as a side effect queues getters to skip later
     * in ignoreMethods. The has branch must run before the get check, because has methods are
     * consumed here and never printed.
     */
    private static boolean ignoreMethod(Method method, Object object, List<String> ignoreMethods) {
        // Compares the whole modifier mask, so only methods whose sole modifier is public pass;
        // public static and public final methods are skipped too.
        if (method.getModifiers() != Modifier.PUBLIC) {
            return true;
        }

        if (method.getParameterCount() > 0) {
            return true;
        }

        final String methodName = method.getName();

        if (IGNORE_METHOD_NAMES.contains(methodName)) {
            return true;
        }

        if (methodName.contains(OR_BUILDER_LABEL)) {
            return true;
        }

        // For repeated fields getXCount is dropped when getXList exists, since the list line
        // already shows the elements; for example getMailboxCount maps to getMailboxList.
        if (methodName.endsWith(COUNT_LABEL)) {
            String getMethodName = methodName.substring(0, methodName.length() - COUNT_LABEL.length()) + LIST_LABEL;

            Method getMethod = ReflectionUtils.getMethodOrNull(getMethodName, object.getClass());

            if (Objects.nonNull(getMethod)) {
                return true;
            }
        }

        // For hasX, the paired getX is queued for skipping when hasX returns false, and getXBytes
        // is queued whenever it exists, leaving getX as the one printed form of the field.
        // Example: hasPassword returning false queues both getPassword and getPasswordBytes.
        if (methodName.startsWith(HAS_LABEL)) {
            String getMethodName = GET_LABEL + methodName.substring(HAS_LABEL.length());

            Method getMethod = ReflectionUtils.getMethodOrNull(getMethodName, object.getClass());

            if (Objects.nonNull(getMethod)) {

                boolean hasValue = (boolean) ReflectionUtils.callMethod(method, object);

                if (!hasValue) {
                    ignoreMethods.add(getMethodName);
                }
            }

            getMethod = ReflectionUtils.getMethodOrNull(getMethodName + BYTES_LABEL, object.getClass());

            if (Objects.nonNull(getMethod)) {
                ignoreMethods.add(getMethodName + BYTES_LABEL);
            }

            return true;
        }

        // Any remaining method whose name does not start with get, such as toString or hashCode,
        // is skipped.
        if (!methodName.startsWith(GET_LABEL)) {
            return true;
        }

        // A getter passes here unless an earlier has method queued it.
        return ignoreMethods.contains(methodName);
    }

    /**
     * Example: flags 6 gives 6 & 2 = 2, so the result depends on BackupUtil.isAlwaysFullType
     * returning false; flags 5 gives 0, and the method returns false without making that call.
     */
    public static boolean isCbtEnabled(SessionFactory<?, ?> sessionFactory) {
        int flags = getRequestFlags(sessionFactory);

        // bit 2 of the request flags marks CBT
        return 0 != (flags & 2) && !BackupUtil.isAlwaysFullType(sessionFactory);
    }

    /**
     * Reads the target backup id first and the source id when the target one is empty, so a
     * request carrying only a source backup resolves to the source id.
     */
    public static String getBackupId(SessionFactory<?, ?> sessionFactory) {
        String backupId = getTargetBackupId(sessionFactory);

        if (StringUtils.isEmpty(backupId)) {
            backupId = getSourceBackupId(sessionFactory);
        }

        return backupId;
    }

    /**
     * Picks the whole repository message by one rule keyed on the target repository id: if that id
     * is empty the source repository is returned, even when the target has a path or flags set.
     */
    public static BackupRepository getRepository(SessionFactory<?, ?> sessionFactory) {
        BackupRepository repository = getTargetRepository(sessionFactory);

        if (StringUtils.isEmpty(repository.getId())) {
            repository = getSourceRepository(sessionFactory);
        }

        return repository;
    }

    /**
     * Reads the Teams export switch from the source side's Office365 section only.
     */
    public static boolean isEnabledTeamsExportApi(SessionFactory<?, ?> sessionFactory) {
        Request.Office365Endpoint office365Info = getOffice365Endpoint(sessionFactory, EndpointType.SOURCE);

        return office365Info.getEnabledTeamsExportApi();
    }

    /**
     * Selects which side of the request, source or target, the private helpers read; getEndpoint
     * maps each constant to its Request field.
     */
    enum EndpointType {
        SOURCE,
        TARGET
    }

}
