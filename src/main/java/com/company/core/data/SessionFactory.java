/*
 * Holds the per-request state of one primary protocol request: the decoded command, one shared
 * status builder, progress counters, warnings, a key-value cache and the DAO and gate factories
 * attached to it. Worker code polls isAborted, which throws on cancel, on the first registered
 * error, on a failed free-space check or on a stuck backup. complete, failure and progress turn
 * the session into a status, each going through createStatus, which reads the counters, step infos
 * and warnings. createStatus writes into the single builder held in status, so later statuses
 * build on what earlier calls stored. For backups a daemon thread compares a summed counter
 * snapshot over time and raises the flag that isAborted throws on.
 */
package com.company.core.data;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.DaoFactory;
import com.company.core.dao.model.PointRow;
import com.company.core.data.patcher.PatchData;
import com.company.core.gate.GateFactory;
import com.company.core.log.LogService;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365Metadata;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.EnumUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.SystemUtils;
import com.company.product.util.ThreadUtils;
import com.company.util.logger.LoggerService;
import com.company.util.resources.SharedResourcesProducer;
import com.google.protobuf.ByteString;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.nakivo.nbr.controller.data.AdditionalInfo;
import com.nakivo.nbr.controller.data.ExtendedInfo;
import com.nakivo.nbr.controller.data.Warning;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocol;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.springframework.util.SerializationUtils;

/**
 * Subclasses supply per-step progress by overriding getStepInfos; the base returns an empty list,
 * so progress then falls back to the byte counters.
 */
public class SessionFactory<Dao extends DaoFactory, Gate extends GateFactory>
		implements LoggerService {

	/**
	 * Appended to the step infos in createStatus, so the size-calculation step is always reported
	 * after the subclass steps.
	 */
	private final DetailedInfo calculatingDetailedInfo =
			new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.CALCULATING_OBJECT_SIZE);
	/**
	 * Shared by any thread of the request; clearCache closes every AutoCloseable value before
	 * emptying it.
	 */
	private final ConcurrentMap<Object, Object> cache = new ConcurrentHashMap<>();
	/**
	 * A plain HashMap written by addActivityDetails and copied by getActivityDetails before being
	 * enriched, so the fill methods never change it.
	 */
	private final Map<String, Object> activityDetails = new HashMap<>();
	private final PrimaryProtocolExtender.Command command;
	private final SharedResourcesProducer<PrimaryProtocol.Status> resources;
	private final PrimaryProtocol.Request request;
	/**
	 * Created once in the constructor and returned by getStatus; createStatus mutates this same
	 * builder rather than a copy.
	 */
	private final AtomicReference<PrimaryProtocol.Status.Builder> status = new AtomicReference<>();

	private final String id;
	private final boolean debug;
	private final AtomicBoolean canceled = new AtomicBoolean(false);
	private final AtomicBoolean started = new AtomicBoolean(false);
	/**
	 * Holds only the first error passed to registerError; later errors are neither stored nor
	 * logged.
	 */
	private final AtomicReference<Throwable> registeredError = new AtomicReference<>();
	private final AtomicLong processedSize = new AtomicLong(0L);
	private final AtomicLong skippedItems = new AtomicLong(0L);
	private final AtomicLong totalSize = new AtomicLong(0L);
	private final AtomicLong retryingCount = new AtomicLong(0L);
	/**
	 * Keyed by notification ID so repeated warnings of one kind share a single Warning whose count
	 * grows.
	 */
	private final ConcurrentMap<NotificationService.ID, Warning> warnings = new ConcurrentHashMap<>();

	private Dao daoFactory;
	private Gate gateFactory;
	private long ttlMillis = 0L;
	private String name;
	private Logger logger;
	private PatchData patchData;
	private volatile PipeProvider pipeProvider;
    private CheckStuckJobProcess checkStuckJobDaemonJob;
    private final AtomicBoolean isJobStuck = new AtomicBoolean(false);
	private final AtomicBoolean isWaitForRetry = new AtomicBoolean(false);
	/**
	 * Set by registerTRError; when present, isAborted takes the error id from it instead of
	 * casting the registered error.
	 */
	private volatile PrimaryProtocol.Status trError = null;

	/**
	 * Fails with a NULL-code CommonException when the request action matches no Command constant,
	 * so every constructed session has a non-null command.
	 */
	public SessionFactory(final PrimaryProtocol.Request request,
			final SharedResourcesProducer<PrimaryProtocol.Status> resources) {
		this.debug = PrimaryProtocolExtender.isDebugFlag(request.getFlags());
		// Base-36 text of System.nanoTime, which also serves as the initial name;
		// fillCommonDetails adds "name" only after setName changes it.
		this.id = Long.toString(System.nanoTime(), 36);
		this.name = getId();
		// request and resources are assigned before the ProtobufUtil lookups below, which are
		// handed this instead of the request.
		this.request = request;
		this.resources = resources;
		final PrimaryProtocolExtender.Command command = EnumUtils
				.findConstant(
						PrimaryProtocolExtender.Command.class,
						int.class,
						ProtobufUtil.getRequestAction(this));
		if (Objects.isNull(command)) {
			throw CommonException.newBuilder()
					.setCode(ExceptionCode.NULL)
					.setMessage("Request action command can not be null!")
					.build();
		}
		this.command = command;
		// Every session starts in ACCEPTED state, carrying the request id taken from the request.
		this.status.set(PrimaryProtocol.Status.newBuilder()
				.setState(PrimaryProtocol.Status.State.ACCEPTED)
				.setId(ProtobufUtil.getRequestId(this)));
	}

	public DetailedInfo getCalculatingDetailedInfo() {
		return calculatingDetailedInfo;
	}

	public long getTtlMillis() {
		return this.ttlMillis;
	}

	public void setTtlMillis(final long ttlMillis) {
		this.ttlMillis = ttlMillis;
	}

	public ConcurrentMap<Object, Object> getCache() {
		return cache;
	}

	@SuppressWarnings("unchecked")
	public <T> T peekCachedValue(final Object key) {
		if (Objects.isNull(key)) {
			return null;
		}
		return (T) cache.get(key);
	}

	public Measurements measure(final Object key) {
		// computeIfAbsent creates the Measurements at most once per key even under concurrent
		// callers; a key already holding another type makes the cast throw ClassCastException.
		return (Measurements) cache.computeIfAbsent(key, k -> new Measurements());
	}

	@SuppressWarnings("unchecked")
	public <T> T pullCachedValue(final Object key) {
		if (Objects.isNull(key)) {
			return null;
		}
		return (T) cache.remove(key);
	}

	public void putCachedValue(final Object key, final Object value) {
		if (Objects.isNull(key)) {
			return;
		}
		// A duplicate key is reported through CommonException.ignore and the new value still
		// replaces the old one.
		if (cache.containsKey(key)) {
			CommonException.ignore(
					CommonException.build("CacheKey already exists \"%s\"", key));
		}
		cache.put(key, value);
	}

	public void clearCache() {
		// Close failures are passed to CommonException.ignore so one failing resource does not
		// stop the others from closing.
		for (final Object value : cache.values()) {
			if (value instanceof AutoCloseable) {
				try {
					((AutoCloseable) value).close();
				} catch (final Exception ex) {
					CommonException.ignore(ex);
				}
			}
		}
		cache.clear();
		// Also signals the stuck-job checker to end, so clearing the cache is part of the session
		// teardown.
		finishCheckStuckJobProcess();
	}

	public Dao getDaoFactory() {
		return daoFactory;
	}

	public void setDaoFactory(Dao daoFactory) {
		this.daoFactory = daoFactory;
	}

	public Gate getGateFactory() {
		return gateFactory;
	}

	public void setGateFactory(Gate gateFactory) {
		this.gateFactory = gateFactory;
	}

	public void elapsed(final long start, final String format, Object... args) {
		// start is a DatetimeUtils.nowMillis value; the difference is logged at info level through
		// elapsed2.
		elapsed2(DatetimeUtils.nowMillis() - start, format, args);
	}

	public void elapsed2(final long elapsed, final String format, Object... args) {
		info("Elapsed log \"{}\" time: {}",
				String.format(format, args),
				ConverterUtils.formatTime(elapsed));
	}

	/**
	 * Same as elapsed but logged at debug level.
	 */
	public void dElapsed(final long start, final String format, Object... args) {
		debug("Elapsed log \"{}\" time: {}",
				String.format(format, args),
				ConverterUtils.formatTime(DatetimeUtils.nowMillis() - start));
	}

	@Override
	public boolean isDebug() {
		return debug;
	}

	public boolean isProfiling() {
		// Needs the debug flag, and then either the profiling bit in the request flags or a true
		// "profiling" Java bool argument.
		return isDebug() && (0 != (ProtobufUtil.getRequestFlags(this) & PrimaryProtocolExtender
				.profilingFlag()) || ProtobufUtil.getJavaBoolArg(this, "profiling"));
	}

	public boolean isNotFullSynthetic() {
		return !isFullSynthetic();
	}

	public boolean isFullSynthetic() {
		// Tests bit 0x800 of the request flags.
		return 0 != (ProtobufUtil.getRequestFlags(this) & 0x800);
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(final Logger logger) {
		this.logger = logger;
	}

	public Consumer<PrimaryProtocol.Status> getResponseListener() {
		return this.resources.getResponseListener();
	}

	public PrimaryProtocolExtender.Command getCommand() {
		return command;
	}

	public boolean shouldUseSessionOwnedRestClient() {
		// Only BACKUP requests whose entry is one of the three mailbox types qualify; every other
		// command or entry type gives false.
		if (getCommand() != PrimaryProtocolExtender.Command.BACKUP) {
			return false;
		}
		final JavaProtocolExtender.EntryType entryType = ProtobufUtil.getEntry(this);
		return entryType == JavaProtocolExtender.EntryType.GROUP_MAILBOX
				|| entryType == JavaProtocolExtender.EntryType.USER_MAILBOX
				|| entryType == JavaProtocolExtender.EntryType.OTHER_MAILBOX;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public PrimaryProtocol.Request getRequest() {
		return request;
	}

	public PrimaryProtocol.Status.Builder getStatus() {
		return status.get();
	}

	public void abort() {
		canceled.set(true);
	}

	public void registerError(Throwable th) {
		// compareAndSet keeps and logs only the first error, so concurrent failures cannot
		// overwrite the cause that isAborted rethrows.
		if (registeredError.compareAndSet(null, th)) {
			error(String.format("Thread \"%s\" has error: %s",
					ThreadUtils.getName(),
					th.getLocalizedMessage()), th);
		}
	}

	public boolean isCanceled() {
		return canceled.get();
	}

	public boolean hasError() {
		return Objects.nonNull(registeredError.get());
	}

	public boolean isFinished() {
		return SessionUtil.isFinishedSession(this);
	}

	/**
	 * Never returns true: it either throws or returns false, so callers use it as a checkpoint.
	 * Checks run in order: cancel, registered error, free space, then stuck job.
	 */
	public boolean isAborted() {
		if (this.isCanceled()) {
			throw CommonException.build("Request canceled!");
		}
		if (this.hasError()) {
			// With a status registered through registerTRError, the error id comes from the first
			// disk's error when disks are present, otherwise from the status error field, and the
			// registered Throwable is kept as the cause.
			if (hasTRError()) {
				final int errorId;
				if (trError.getExecution().getDisksCount() > 0) {
					errorId = PrimaryProtocolExtender
							.extractErrorCode(trError.getExecution().getDisks(0).getError());
				} else {
					errorId = trError.getError();
				}
				throw CommonException.newBuilder()
						.setId(errorId)
						.setCause(registeredError.get())
						.build();
			}
			throw CommonException.cast(registeredError.get());
		}
		checkFreeSpace();
		checkIfJobIsStuck();
		return false;
	}

	private void checkFreeSpace() {
		// The provider is fetched from the application context on every call, since isAborted may
		// run often.
		RepositoryProvider repositoryProvider =
				ApplicationContextProvider.getBean(RepositoryProvider.class);
		// BACKUP always checks free space; RECOVER checks only when the repository is a stream;
		// other commands skip the check.
		if (Objects.equals(this.getCommand(), PrimaryProtocolExtender.Command.BACKUP)) {
			repositoryProvider.hasFreeSpace(this);
		} else if (Objects
				.equals(this.getCommand(), PrimaryProtocolExtender.Command.RECOVER)) {
			if (repositoryProvider.isStream(this)) {
				repositoryProvider.hasFreeSpace(this);
			}
		}
	}

	/**
	 * Applies only to BACKUP and can be turned off with the "disableCheckStuck" Java bool
	 * argument.
	 */
	private void checkIfJobIsStuck() {
		if (!Objects.equals(this.getCommand(), PrimaryProtocolExtender.Command.BACKUP)) {
			return;
		}
		if (ProtobufUtil.getJavaBoolArg(this, "disableCheckStuck")) {
			return;
		}
		if (isJobStuck.get()) {
			final String message;
			// The daemon reference can already be null after finishCheckStuckJobProcess, which is
			// why the message has a fallback without a duration.
			if (Objects.nonNull(checkStuckJobDaemonJob)) {
				final long timeLastUpdateProgress = checkStuckJobDaemonJob.getTimeLastUpdateProgress();
				message = String.format("The job probably stuck. No progress for: %s",
						ConverterUtils.formatTime(timeLastUpdateProgress));
			} else {
				message = "The job probably stuck. No progress for a unknown time.";
			}
			throw CommonException.newBuilder()
					.setCode(ExceptionCode.JOB_STUCK)
					.setMessage(message)
					.setDescription(message)
					.build();
		}
	}

	public void start() {
		started.set(true);
	}

	public boolean isStarted() {
		return started.get();
	}

	public PrimaryProtocol.Status complete() {
		// Throws rather than completing when the session is canceled, failed, out of space or
		// stuck.
		this.isAborted();
		if (Objects.equals(this.getCommand(),
				PrimaryProtocolExtender.Command.RECOVER)) {
			// A RECOVER that recorded warning error279 ends as a failure with INCOMPLETE_RECOVERY
			// instead of a completed status.
			if (getWarnings().containsKey(NotificationService.ID.error279)) {
				return failure(PrimaryProtocolExtender.ErrorCode.INCOMPLETE_RECOVERY.getCode());
			}
		}

		// Progress is forced to 10_000, the same ceiling calculateProgress caps at.
		return this.createStatus()
				.setState(PrimaryProtocol.Status.State.COMPLETED)
				.setProgress(10_000)
				.build();
	}

	/**
	 * Returns failed status.
	 *
	 * @param errorCode error code
	 * @return failed status
	 */
	public PrimaryProtocol.Status failure(final int errorCode, final String description) {
		// Cancellation outranks the given error code, so a canceled session always reports
		// CANCELLED.
		if (isCanceled()) {
			return canceled();
		}
		final PrimaryProtocol.Status.Builder primaryProtocolStatusBuilder = this.createStatus()
				.setState(PrimaryProtocol.Status.State.FAILED)
				.setError(errorCode);

		// The description is sent in the Java response only when non-empty.
		if (StringUtils.notEmpty(description)) {
			primaryProtocolStatusBuilder.setJava(PrimaryProtocol.Status.JavaResponse.newBuilder()
					.setOffice365(JavaProtocol.Office365Info.newBuilder()
							.setErrorDescription(description)));
		}
		// Null parts are dropped before joining: code 42 with "boom" gives "42:boom", with a null
		// description just "42".
		this.addActivityDetails("error", Stream.of(String.valueOf(errorCode), description)
				.filter(Objects::nonNull).collect(java.util.stream.Collectors.joining(":")));
		return primaryProtocolStatusBuilder.build();
	}

	/**
	 * Returns failed status.
	 *
	 * @param errorCode error code
	 * @return failed status
	 */
	public PrimaryProtocol.Status failure(final int errorCode) {
		return failure(errorCode, null);
	}

	/**
	 * Returns canceled status.
	 *
	 * @return canceled status
	 */
	private PrimaryProtocol.Status canceled() {
		return this.createStatus()
				.setState(PrimaryProtocol.Status.State.CANCELLED)
				.build();
	}

	/**
	 * Returns progress status.
	 *
	 * @return progress status
	 */
	public PrimaryProtocol.Status progress() {
		return progress(false);
	}

	/**
	 * Returns progress status.
	 *
	 * @return progress status
	 */
	public PrimaryProtocol.Status progress(boolean cloneable) {
		// Uses online warnings only. The shared builder is cloned only while the session is
		// unfinished and cloneable is true; built messages are immutable, so the clone keeps the
		// build from reading the shared builder directly.
		PrimaryProtocol.Status.Builder builder = this.createStatus(true);
		if (!SessionUtil.isFinishedSession(this) && cloneable) {
			builder = builder.clone();
		}
		return builder.build();
	}

	/**
	 * Returns status builder based on current status and current session state. Used to
	 * construct failed, progress or complete responses.
	 *
	 * @return status builder based on current status.
	 */
	private PrimaryProtocol.Status.Builder createStatus() {
		return createStatus(false);
	}

	/**
	 * Returns status builder based on current status and current session state. Used to
	 * construct failed, progress or complete responses.
	 *
	 * <b>Updates the {@link PrimaryProtocol.Status#getBlock()},
	 * {@link PrimaryProtocol.Status#getProgress()},
	 * {@link PrimaryProtocol.Status#getExecution()},
	 * {@link PrimaryProtocol.Status#getVm()}
	 * </b>
	 *
	 * @param onlineOnly take the information only about online warnings
	 * @return status builder based on current status.
	 */
	private PrimaryProtocol.Status.Builder createStatus(final boolean onlineOnly) {
		// Copies the warnings into a fresh map so the serialized block holds a snapshot, filtered
		// to online warnings when onlineOnly is set.
		final ConcurrentMap<NotificationService.ID, Warning> warnings = new ConcurrentHashMap<>();
		for (final Map.Entry<NotificationService.ID, Warning> entry : this.warnings.entrySet()) {
			final Warning warning = entry.getValue();
			if (onlineOnly && !warning.isOnline()) {
				continue;
			}
			warnings.put(entry.getKey(), warning);
		}
		final PrimaryProtocol.Status.Builder status = getStatus();
		// EXPORT_OBJECT_EXCHANGE statuses carry no block, so step infos and warnings are not sent
		// for that command.
		if (!Objects.equals(PrimaryProtocolExtender.Command.EXPORT_OBJECT_EXCHANGE,
				this.getCommand())) {
			final AdditionalInfo additionalInfo = new AdditionalInfo();
			final List<DetailedInfo> infos =
					new ArrayList<>(this.getStepInfos());
			infos.add(this.getCalculatingDetailedInfo());
			// Cancellation is applied to the step infos ahead of errors, matching the precedence
			// in failure.
			if (this.isCanceled()) {
				infos.forEach(DetailedInfo::notifyCanceledJob);
			} else if (this.hasError() || this.hasTRError()) {
				infos.forEach(DetailedInfo::notifyFailedJob);
			}
			additionalInfo.setStepInfos(
					infos.stream()
							.map(DetailedInfo::convert)
							.collect(Collectors.toList()));
			additionalInfo.setWarnings(warnings);
			// The AdditionalInfo is Java-serialized with Spring SerializationUtils and stored as
			// raw bytes in the status block.
			status.setBlock(ByteString
					.copyFrom(SerializationUtils.serialize(additionalInfo)));
		}
		final int progress = calculateProgress();
		// Progress only moves forward: a lower computed value, say 3000 after 4000 was stored,
		// leaves 4000 in place.
		if (status.getProgress() < progress) {
			status.setProgress(progress);
		}
		final PrimaryProtocol.Status.ExecutionStats.Builder execution = getExecution();
		// On the first call the builder has no execution stats, so they are set; later calls
		// replace them only when the test below passes.
		if (!status.hasExecution()) {
			status.setExecution(execution);
		}
		PrimaryProtocol.Status.ExecutionStats.DisksProgress diskProgress =
				status.getExecution().getDisks(0);
		// Replaced only when both processed and updated of the first disk exceed the stored
		// values, so equal or lower counters keep the old stats.
		if (diskProgress.getProcessed() < execution.getDisks(0).getProcessed() &&
				diskProgress.getUpdated() < execution.getDisks(0).getUpdated()) {
			status.setExecution(execution);
		}
		// The VM hint is reused to carry entry type, command name and session name rather than VM
		// details.
		status.setVm(PrimaryProtocol.Status.VmState.newBuilder()
				.setHint(
						BackupProtocol.ConfigHint.newBuilder()
								.setInstanceType(ProtobufUtil.getEntry(this).name())
								.setVersion(getCommand().name())
								.setName(getName())));
		return status;
	}

	/**
	 * Returns detailed information about steps.
	 *
	 * @return detailed information about steps.
	 */
	protected List<DetailedInfo> getStepInfos() {
		return Collections.emptyList();
	}

	/**
	 * Returns point row based on last point row, supposedly retrieved from repository layer.
	 *
	 * @param lastPointRow last point row
	 * @return point row to use
	 */
	public PointRow getCorrectedLastPointRow(PointRow lastPointRow) {
		return lastPointRow;
	}

	/**
	 * Returns status progress.
	 *
	 * @return status progress.
	 */
	private PrimaryProtocol.Status.ExecutionStats.Builder getExecution() {
		// Raises totalSize to processedSize when processing has overrun it, so the reported size
		// never falls below the processed amount; the stored counter is updated too.
		long totalSize = getTotalSize().get();
		long processedSize = getProcessedSize().get();
		if (processedSize > totalSize) {
			getTotalSize().set(processedSize);
			totalSize = processedSize;
		}
		long updated = processedSize;
		if (updated > 0) {
			// Integer arithmetic: processed 5000 gives (5000 / 1024) * 2 = 4 * 2 = 8.
			updated = (updated / 1024L) * 2L;
		}
		return PrimaryProtocol.Status.ExecutionStats.newBuilder()
				.addDisks(PrimaryProtocol.Status.ExecutionStats.DisksProgress.newBuilder()
						.setTag(0)
						.setSector(0L)
						.setProcessed(processedSize)
						.setUpdated(updated)
						.setSize(totalSize));
	}

	/**
	 * Gets the total size of the data transfer.
	 *
	 * @return total size
	 */
	public AtomicLong getTotalSize() {
		return totalSize;
	}

	/**
	 * Gets size of processed bytes during data transferring process.
	 *
	 * @return size of processed bytes of transferring.
	 */
	public AtomicLong getProcessedSize() {
		return processedSize;
	}

	public AtomicLong getSkippedItems() {
		return skippedItems;
	}

	protected int calculateProgress() {
		final List<DetailedInfo> infos = getStepInfos();
		final long total;
		final long processed;
		// COPY and sessions without step infos use the byte counters; otherwise progress is summed
		// from discovered and processed counts of all steps.
		if (infos.isEmpty() || Objects.equals(PrimaryProtocolExtender.Command.COPY, getCommand())) {
			total = this.getTotalSize().get();
			processed = this.getProcessedSize().get();
		} else {
			total = infos.stream().mapToLong(n -> n.getDiscoveredCount().get()).sum();
			processed = infos.stream().mapToLong(n -> n.getProcessedCount().get()).sum();
		}
		// Guards the division below and keeps an empty or unknown total at zero progress.
		if (total <= 0) {
			return 0;
		}
		if (processed <= 0) {
			return 0;
		}
		// Scaled to 10_000 and capped: processed 250 of total 1000 gives 2500; processed 1200 of
		// 1000 would give 12000 and is capped to 10_000.
		return Math.min(10_000, Long.valueOf((processed * 10_000) / total).intValue());
	}

	public AtomicLong getRetryingCount() {
		return retryingCount;
	}

	public AtomicBoolean isWaitForRetry() {
		return isWaitForRetry;
	}

	/**
	 * Blocks the caller while the wait-for-retry flag is set, polling every 500 ms.
	 */
	public void checkWaitForRetry() {
		int waitingTimeInMillis = 0;
		final int maxWaitingTimeInMillis = 30 * 60 * 1000;
		while (isWaitForRetry().get()) {
			// The count is checked before it grows, so the loop breaks once 3601 sleeps have added
			// 1,800,500 ms, then clears the flag so later callers do not wait.
			if (waitingTimeInMillis > maxWaitingTimeInMillis) {
				info("Waiting time for other process to finish is over, forced to reset wait " +
						"for retry flag and run. Session Factory Id {}", getId());
				isWaitForRetry().set(false);
				break;
			}
			waitingTimeInMillis += 500;
			ThreadUtils.sleep(500);
		}
	}

	public void log(final Object obj) {
		log("", obj);
	}

	public void log(String format, final Object obj) {
		// A null object is reported to the default logger even outside debug mode; otherwise
		// nothing is logged unless debug is on.
		if (Objects.isNull(obj)) {
			ApplicationContextProvider.getDefaultLogger()
					.error("Log object is null", CommonException.unimplemented());
			return;
		}
		if (!isDebug()) {
			return;
		}
		final String str = ApplicationContextProvider.getBean(LogService.class).toString(obj);
		if (StringUtils.isEmpty(str)) {
			// An object LogService renders to an empty string is treated as an error and thrown,
			// not skipped.
			throw CommonException.build("Log for object \"%s\" not found", obj.getClass());
		}
		// Normalizes the format to a single {} slot: empty becomes "{}", "Saved %s items" becomes
		// "Saved {} items", and "Done" becomes "Done {}".
		if (StringUtils.isEmpty(format)) {
			format = "{}";
		} else if (format.contains("%s")) {
			format = String.format(format, "{}");
		}
		if (!format.contains("{}")) {
			format = format + " {}";
		}
		debug(format, str);
	}

	public ConcurrentMap<NotificationService.ID, Warning> getWarnings() {
		return warnings;
	}

	public Warning addWarning(final NotificationService.ID id) {
		// error291 is also reported through CommonException.ignore before being counted.
		if (Objects.equals(id, NotificationService.ID.error291)) {
			CommonException.ignore(new Exception("Throttling is happening!"));
		}
		return addWarning(id, "");
	}

	public Warning addWarning(final NotificationService.ID id, final String detail) {
		return addWarning(id, new ExtendedInfo().setInternalId(detail));
	}

	public Warning addWarning(final NotificationService.ID id, final ExtendedInfo extendedInfo) {
		// putIfAbsent settles races between threads adding the same ID, so all callers update one
		// Warning instance.
		Warning warning = warnings.get(id);
		if (Objects.isNull(warning)) {
			warning = new Warning();
			final Warning existing = warnings.putIfAbsent(id, warning);
			if (Objects.nonNull(existing)) {
				warning = existing;
			}
		}
		// error291 is counted but never gets a detail, so repeats only raise its count.
		if (!Objects.equals(NotificationService.ID.error291, id)) {
			warning.addDetail(extendedInfo);
		}
		warning.addCount(1);
		return warning;
	}

	public void addActivityDetails(final String key, final Object value) {
		this.activityDetails.put(key, value);
	}

	public String getActivityDetails() {
		// Falls back to PROXY_JAVA_TRANSPORTER when the command is null, which the default branch
		// then handles with only the common details.
		PrimaryProtocolExtender.Command command = this.getCommand();
		if (Objects.isNull(command)) {
			command = PrimaryProtocolExtender.Command.PROXY_JAVA_TRANSPORTER;
		}
		final Map<String, Object> details = new HashMap<>(this.activityDetails);
		try {
			fillCommonDetails(details);
			switch (command) {
				case COPY:
					fillCopyDetails(details);
					break;
				case BACKUP:
					fillBackupDetails(details);
					break;
				case LIST_EXCHANGE:
					fillListDetails(details);
					break;
				case SEARCH_EXCHANGE:
					fillSearchDetails(details);
					break;
				case DETAILED_OBJECTS_EXCHANGE:
					fillFullDetails(details);
					break;
				case EXPORT_OBJECT_EXCHANGE:
					fillExportDetails(details);
					break;
				case RECOVER:
					fillRecoverDetails(details);
					break;
				default:
					// nothing to do
					break;
			}
		} catch (final Throwable th) {
			this.error(th.getMessage(), th);
			details.put("error", th.getMessage());
		}
		// Null values are dropped and a TreeMap sorts the keys, so the string lists entries in key
		// order.
		details.entrySet().removeIf(n -> Objects.isNull(n.getValue()));
		return new TreeMap<>(details).toString();
	}

	protected void fillCommonDetails(final Map<String, Object> details) {
		final boolean isSaaS =
				ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(this);
		details.put("repo", RepositoryUtil.getRepositoryPath(this));
		details.put("repo_type", isSaaS ? "SaaS" : "stream");
		details.put("build", Constants.IMPLEMENTATION_VERSION);
		details.put("os", SystemUtils.getOS());
		String requestId = ProtobufUtil.getRequestId(this);
		final JavaProtocolExtender.EntryType entryType = ProtobufUtil.getEntry(this);
		// For a SaaS repository entry the id is prefixed by the source repository id, or the
		// target one when the source is empty: "repoA(req1)".
		if (Objects.equals(JavaProtocolExtender.EntryType.REPOSITORY, entryType) && isSaaS) {
			String repoId = ProtobufUtil.getSourceRepositoryId(this);
			if (StringUtils.isEmpty(repoId)) {
				repoId = ProtobufUtil.getTargetRepositoryId(this);
			}
			requestId = String.format("%s(%s)", repoId, requestId);
		}
		details.put("id", requestId);
		details.put("sid", this.getId());
		if (!Objects.equals(this.getId(), this.getName())) {
			details.put("name", this.getName());
		}
	}

	protected void fillCopyDetails(final Map<String, Object> details) {
		// Drops the generic "repo" set by fillCommonDetails, since copies report from_repo and
		// to_repo instead.
		details.remove("repo");
		if (getTotalSize().get() > 0) {
			details.put("total_size", ConverterUtils.formatSize(getTotalSize().get()));
		}
		if (getProcessedSize().get() > 0) {
			details.put("saved_size", ConverterUtils.formatSize(getProcessedSize().get()));
		}
		details.put("from_repo", ProtobufUtil.getSourceRepositoryPath(this));
		details.put("to_repo", ProtobufUtil.getTargetRepositoryPath(this));
		details.put("from_bo", ProtobufUtil.getSourceBackupId(this));
		details.put("from_rps", ProtobufUtil.getSourceSavepointIds(this));
		details.put("to_bo", ProtobufUtil.getTargetBackupId(this));
		details.put("to_rps", ProtobufUtil.getTargetSavepointIds(this));
	}

	protected void fillBackupDetails(final Map<String, Object> details) {
		// Sizes appear only once they are positive.
		if (getTotalSize().get() > 0) {
			details.put("total_size", ConverterUtils.formatSize(getTotalSize().get()));
		}
		if (getProcessedSize().get() > 0) {
			details.put("saved_size", ConverterUtils.formatSize(getProcessedSize().get()));
		}
		final Office365Metadata metadata = SessionUtil.getJobMetadata(this);
		details.put("job_name", metadata.getJobName());
		details.put("job_uuid", metadata.getJobUuid());
		// Uses the top-level site id, falls back to the first mailbox, and omits "jo_id" when both
		// are empty.
		String jobObjectId = ProtobufUtil.getSourceOffice365TopLevelSiteId(this);
		if (StringUtils.isEmpty(jobObjectId)) {
			jobObjectId = ProtobufUtil.getSourceOffice365Mailbox(this, 0);
		}
		if (StringUtils.notEmpty(jobObjectId)) {
			details.put("jo_id", jobObjectId);
		}
	}

	protected void fillListDetails(final Map<String, Object> details) {
		final OlrProtocol.ExchangeList exchangeList = ProtobufUtil.getExchangeList(this);
		// The folder is preferred over the mailbox as the "by" value.
		String id = exchangeList.getFolder();
		if (StringUtils.isEmpty(id)) {
			id = exchangeList.getMailbox();
		}
		details.put("by", id);
		details.put("limit", exchangeList.getLimit());
		details.put("offset", exchangeList.getStart());

	}

	protected void fillSearchDetails(final Map<String, Object> details) {
		final OlrProtocol.ExchangeSearch search = ProtobufUtil.getSearch(this);
		details.put("by", search.getMailbox());
		details.put("folder", search.getFolder());
		details.put("limit", search.getLimit());
		fillSearchDetails(details, "search_messages", search.getMessagesList());
		fillSearchDetails(details, "search_contacts", search.getContactsList());
		fillSearchDetails(details, "search_events", search.getEventsList());
	}

	protected void fillFullDetails(final Map<String, Object> details) {
		final List<OlrProtocol.ExchangeExport> exports = ProtobufUtil.getExports(this);
		// Each export writes the same "item" key, so only the first object of the last export
		// remains; getObjects(0) throws when an export has no objects.
		for (final OlrProtocol.ExchangeExport export : exports) {
			details.put("item", export.getObjects(0));
		}
	}

	protected void fillExportDetails(final Map<String, Object> details) {
		final List<OlrProtocol.ExchangeExport> exports = ProtobufUtil.getExports(this);
		for (final OlrProtocol.ExchangeExport export : exports) {
			details.put("item", export.getObjects(0));
		}
	}

	protected void fillRecoverDetails(final Map<String, Object> details) {
		details.put("behavior", ProtobufUtil.getRecoveryOverwriteBehavior(this));
		details.put("target", ProtobufUtil.getRecoveryTarget(this));
		details.put("type", ProtobufUtil.getRecoveryType(this));
	}

	protected final void fillBackupDetails(final Map<String, Object> details, final String key,
			final DetailedInfo detailed) {
		// Zero or negative saved counts are left out of the details.
		if (detailed.getSavedCount().get() <= 0L) {
			return;
		}
		details.put(key, detailed.getSavedCount().get());
	}

	private void fillSearchDetails(final Map<String, Object> details, final String key,
			final List<OlrProtocol.ExchangeSearch.StringFilter> filters) {
		// Filters render as "key=pattern" joined by ", "; an empty list adds no entry.
		final String value = filters.stream()
				.map(n -> n.getKey() + "=" + n.getPattern())
				.collect(Collectors.joining(", "));
		if (StringUtils.isEmpty(value)) {
			return;
		}
		details.put(key, value);
	}

	/**
	 * Method returns object PatchData from current SessionFactory
	 *
	 * @return patch data
	 */
	public PatchData getPatchData() {
		// Created lazily on first access with no locking.
		if (Objects.isNull(patchData)) {
			patchData = new PatchData();
		}
		return patchData;
	}

	public void setPipeProvider(final PipeProvider pipeProvider) {
		this.pipeProvider = pipeProvider;
	}

	public PipeProvider getPipeProvider() {
		return pipeProvider;
	}

	public void registerTRError(PrimaryProtocol.Status status) {
		this.trError = status;
	}

	public boolean hasTRError() {
		return trError != null;
	}

    /**
     * Only BACKUP sessions get the checker. The thread is a daemon, so it does not keep the JVM
     * running after other threads end.
     */
    public void startCheckStuckJobProcess() {
        if (!Objects.equals(command, PrimaryProtocolExtender.Command.BACKUP)) return;

        this.checkStuckJobDaemonJob = new CheckStuckJobProcess(this);
        Thread thread = new Thread(new ThreadGroup("simple-thread"), checkStuckJobDaemonJob,
                CheckStuckJobProcess.class.getName());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Signals the checker to stop at its next wake-up and drops the reference, so repeated calls
     * do nothing.
     */
    public void finishCheckStuckJobProcess() {
        if (Objects.nonNull(this.checkStuckJobDaemonJob)) {
            this.checkStuckJobDaemonJob.setFinished();
            this.checkStuckJobDaemonJob = null;
        }
    }

    /**
     * Sums all progress counters and watches for a sum that stops changing; once stuck it sets the
     * session flag and stops itself.
     */
    private static class CheckStuckJobProcess implements Runnable {
        /**
         * Starts at creation time, so the first check can happen only after the full threshold has
         * passed.
         */
        private final AtomicLong lastSyntheticProgressChangedTime = new AtomicLong(
                DatetimeUtils.nowMillis());
        private final AtomicLong lastSyntheticProgress = new AtomicLong(0);
        private final SessionFactory<?, ?> sessionFactory;
        private volatile boolean isFinished = false;

        private CheckStuckJobProcess(SessionFactory<?, ?> sessionFactory) {
            this.sessionFactory = sessionFactory;
        }

        public void setFinished() {
            isFinished = true;
        }

        public long getTimeLastUpdateProgress() {
            return DatetimeUtils.nowMillis() - lastSyntheticProgressChangedTime.get();
        }

        @Override
        public void run() {
            sessionFactory.info("Started check if job is stuck");
            while (true) {
                ThreadUtils.sleep(5, TimeUnit.SECONDS);
                // Wakes every 5 seconds and ends when told to finish or when the session is
                // finished.
                if (isFinished || sessionFactory.isFinished()) break;
                long timeLastUpdateProgress =
                        DatetimeUtils.nowMillis() - lastSyntheticProgressChangedTime.get();
                // The snapshot is compared only after the threshold since the last recorded change
                // has passed; earlier wake-ups skip the check.
                if (timeLastUpdateProgress < Constants.MILLIS_IN_HALF_DAY) continue;

                checkStuckJob();
            }
            sessionFactory.info("Finished check if job is stuck");
        }

        private void checkStuckJob() {
            List<DetailedInfo> infos = sessionFactory.getStepInfos();
            long progress = 0L;

            // Discovered, processed and saved step counts plus the byte and skipped counters are
            // added into one number, so growth in any of them counts as progress.
            progress += infos.stream().mapToLong(n -> n.getDiscoveredCount().get()).sum();
            progress += infos.stream().mapToLong(n -> n.getProcessedCount().get()).sum();
            progress += infos.stream().mapToLong(n -> n.getSavedCount().get()).sum();

            progress += sessionFactory.getProcessedSize().get();
            progress += sessionFactory.getTotalSize().get();
            progress += sessionFactory.getSkippedItems().get();

            // The stored snapshot starts at 0, so a session whose counters all stay 0 is flagged
            // on its first check.
            if (Objects.equals(lastSyntheticProgress.get(), progress)) {
                long timeLastUpdateProgress =
                        DatetimeUtils.nowMillis() - lastSyntheticProgressChangedTime.get();
                sessionFactory.info("The job probably stuck. No progress for: {}, skipped " +
                        "items: {}", ConverterUtils.formatTime(timeLastUpdateProgress),
                        sessionFactory.getSkippedItems().get());
                // Sets the flag that checkIfJobIsStuck turns into a JOB_STUCK exception on the
                // next isAborted call.
                sessionFactory.isJobStuck.set(true);
                setFinished();
            } else {
                // A changed sum restarts the wait, so the next check again needs the full
                // threshold to pass.
                lastSyntheticProgressChangedTime.set(DatetimeUtils.nowMillis());
                lastSyntheticProgress.set(progress);
            }
        }
    }
}
