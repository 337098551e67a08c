/*
 * Collects named timing statistics in a shared map and, once a minute, writes them as a
 * fixed-width table to a dedicated logger from a daemon thread started after Spring construction.
 * Callers get a Statistic from createStatistic, which registers it in the single
 * ManagementStatistic bean, and feed it through updateStatistic, while the report loop reads the
 * same objects. When the default logger has debug enabled, each cycle first records the busiest
 * threads and heap figures as SYSTEM statistics. Expired statistics are removed during reporting,
 * so a later createStatistic with the same name registers a new object.
 */
package com.company.core;

import com.company.core.data.Statistic;
import com.company.core.data.StatisticGroup;
import com.company.core.util.LoggerUtils;
import com.company.product.exception.CommonException;
import com.company.product.util.ArrayUtils;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;

import jakarta.annotation.PostConstruct;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class ManagementStatistic implements Runnable {
    /**
     * Widths passed to StringUtils.fixedLength for the name column and for the other columns;
     * NAME_LEN also sizes each group separator line.
     */
    public static final int NAME_LEN = 40;

    public static final int PARAM_LEN = 15;

    private final ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();

    private final Logger logger = LoggerUtils.initLogger("all_handler_statistics", ApplicationContextProvider.getDefaultLogger().isDebugEnabled());

    /**
     * Keyed by the group's enum name followed directly by the statistic name, e.g. group SYSTEM
     * and name CPU give "SYSTEMCPU"; the static helpers reach it through the bean looked up from
     * the application context.
     */
    private final ConcurrentMap<String, Statistic> statistics = new ConcurrentHashMap<>(100);

    @PostConstruct
    private void init() {
        // Runs this bean's own loop on a thread named after the class; as a daemon it does not
        // keep the JVM alive on its own.
        Thread thread = new Thread(new ThreadGroup("simple-thread"), this, ManagementStatistic.class.getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        StringBuilder sb = new StringBuilder();

        while (true) {
            try {
                sb.setLength(0);
                // Sleeping first means the first report, and the first system sample, come one
                // minute after startup.
                ThreadUtils.sleep(1L, TimeUnit.MINUTES);
                // The debug flag is read again every cycle, so system sampling follows changes to
                // the default logger's level.
                if (ApplicationContextProvider.getDefaultLogger().isDebugEnabled()) {
                    statSystemInfo();
                }

                sb.append(StringUtils.repeat(100, "*")).append("\n");
                sb.append(StringUtils.fixedLength(NAME_LEN, "Name"));
                sb.append(StringUtils.fixedLength(PARAM_LEN, "TotalTime(ms)"));
                sb.append(StringUtils.fixedLength(PARAM_LEN, "AvgTime(ms)"));
                sb.append(StringUtils.fixedLength(PARAM_LEN, "CallCnt"));
                sb.append(StringUtils.fixedLength(PARAM_LEN, "MaxTime(ms)"));
                sb.append(StringUtils.fixedLength(PARAM_LEN, "Value"));
                sb.append("\n");

                // Nothing is logged in a cycle where no statistic counts as changed, so a bare
                // header is never written alone for an idle minute.
                if (fillStatistics(sb)) {
                    logger.info(sb.toString());
                }
            } catch (Throwable th) {
                // Any failure, including one from system sampling, is swallowed so the loop runs
                // again next minute.
                CommonException.ignore(th);
            }
        }
    }

    /**
     * In one pass, picks the thread with the highest CPU time, user time, blocked time and waited
     * time, records each with its time and a thread description, then records four heap figures,
     * all in the SYSTEM group.
     */
    private void statSystemInfo() {
        // Depth 0 asks for no stack frames; threads that ended between the two calls come back as
        // null entries, skipped below.
        ThreadInfo[] threadInfos = mxBean.getThreadInfo(mxBean.getAllThreadIds(), 0);
        if (Objects.isNull(threadInfos)) {
            threadInfos = ArrayUtils.empty(new ThreadInfo[0]);
        }

        ThreadInfo cpuThread = null;
        ThreadInfo userThread = null;
        ThreadInfo blockedThread = null;
        ThreadInfo waitThread = null;

        for (ThreadInfo threadInfo : threadInfos) {
            if (Objects.isNull(threadInfo)) {
                continue;
            }

            // The strict comparison keeps the earliest thread on ties; getThreadCpuTime returns -1
            // for a thread no longer alive or when CPU time measurement is disabled.
            if (Objects.isNull(cpuThread) || mxBean.getThreadCpuTime(cpuThread.getThreadId()) < mxBean.getThreadCpuTime(threadInfo.getThreadId())) {
                cpuThread = threadInfo;
            }

            if (Objects.isNull(userThread) || mxBean.getThreadUserTime(userThread.getThreadId()) < mxBean.getThreadUserTime(threadInfo.getThreadId())) {
                userThread = threadInfo;
            }

            if (Objects.isNull(blockedThread) || blockedThread.getBlockedTime() < threadInfo.getBlockedTime()) {
                blockedThread = threadInfo;
            }

            if (Objects.isNull(waitThread) || waitThread.getWaitedTime() < threadInfo.getWaitedTime()) {
                waitThread = threadInfo;
            }
        }
        if (Objects.nonNull(cpuThread)) {
            Statistic stat = createStatistic("CPU", StatisticGroup.SYSTEM);
            updateStatistic(stat, TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadCpuTime(cpuThread.getThreadId())), buildName(cpuThread));
        }

        if (Objects.nonNull(userThread)) {
            Statistic stat = createStatistic("UserCPU", StatisticGroup.SYSTEM);
            updateStatistic(stat, TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadUserTime(userThread.getThreadId())), buildName(userThread));
        }

        // Blocked and waited times are -1 while thread contention monitoring is off, so these two
        // rows appear only when it is enabled.
        if (Objects.nonNull(blockedThread) && blockedThread.getBlockedTime() >= 0L) {
            Statistic stat = createStatistic("Blocked", StatisticGroup.SYSTEM);
            updateStatistic(stat, blockedThread.getBlockedTime(), buildName(blockedThread));
        }

        if (Objects.nonNull(waitThread) && waitThread.getWaitedTime() >= 0L) {
            Statistic stat = createStatistic("Wait", StatisticGroup.SYSTEM);
            updateStatistic(stat, waitThread.getWaitedTime(), buildName(waitThread));
        }

        Runtime runtime = Runtime.getRuntime();

        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = totalMemory - freeMemory;
        long maxMemory = runtime.maxMemory();
        // Fraction of the maximum heap still unused, e.g. 256 MB used of a 1024 MB maximum gives
        // 0.75; all four memory rows carry it as their value.
        double ratio = 1.0 - ((double) usedMemory / (double) maxMemory);
        String ratioStr = String.format("%.02f", ratio);

        Statistic usedMemoryStat = createStatistic("UsedMemory", StatisticGroup.SYSTEM);
        updateStatistic(usedMemoryStat, usedMemory, ratioStr);

        Statistic maxMemoryStat = createStatistic("MaxMemory", StatisticGroup.SYSTEM);
        updateStatistic(maxMemoryStat, maxMemory, ratioStr);

        Statistic totalMemoryStat = createStatistic("TotalMemory", StatisticGroup.SYSTEM);
        updateStatistic(totalMemoryStat, totalMemory, ratioStr);

        Statistic freeMemoryStat = createStatistic("FreeMemory", StatisticGroup.SYSTEM);
        updateStatistic(freeMemoryStat, freeMemory, ratioStr);
    }

    /**
     * Builds the one-line thread description shown in the Value column; blocked and waited times
     * are added only when non-negative, and lock owner and lock only when another thread owns the
     * lock.
     */
    private String buildName(ThreadInfo info) {
        StringBuilder sb = new StringBuilder();
        sb.append("Id:").append(info.getThreadId()).append(StringUtils.wrapSquareBrackets(info.getThreadName())).append(", ");
        sb.append("native:").append(info.isInNative()).append(", ");
        sb.append("suspended:").append(info.isSuspended()).append(", ");
        sb.append("blockedCount:").append(info.getBlockedCount()).append(", ");
        if (info.getBlockedTime() >= 0L) sb.append("blockedTime:").append(ConverterUtils.formatTime(info.getBlockedTime())).append(", ");
        sb.append("waitedCount:").append(info.getWaitedCount()).append(", ");
        if (info.getWaitedTime() >= 0L) sb.append("waitedTime:").append(ConverterUtils.formatTime(info.getWaitedTime())).append(", ");
        if (info.getLockOwnerId() >= 0L) {
            sb.append("owner:").append(info.getLockOwnerId()).append(StringUtils.wrapSquareBrackets(info.getLockOwnerName())).append(", ");
            sb.append("lock:").append(info.getLockName()).append(", ");
        }
        sb.append("cpu:").append(ConverterUtils.formatTime(TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadCpuTime(info.getThreadId())))).append(", ");
        sb.append("user:").append(ConverterUtils.formatTime(TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadUserTime(info.getThreadId()))));
        return sb.toString();
    }

    /**
     * Appends one row per statistic with a non-zero count, grouped by StatisticGroup in
     * alphabetical order, and returns whether any such statistic was found; each group scans the
     * whole map.
     */
    private boolean fillStatistics(StringBuilder sb) {
        List<String> expiredKeys = new ArrayList<>();
        boolean hasChanges = false;
        StatisticGroup[] values = StatisticGroup.values();
        Arrays.sort(values, Comparator.comparing(Enum::name));

        for (StatisticGroup group : values) {
            boolean printGroupLine = true;
            Statistic statistic;
            for (Map.Entry<String, Statistic> entry : statistics.entrySet()) {
                statistic = entry.getValue();
                if (!Objects.equals(statistic.getGroup(), group)) {
                    continue;
                }

                // a statistic expires when its group has a TTL and it has not changed for longer than that
                boolean expired = statistic.getGroup().getTtl() > 0L && DatetimeUtils.nowMillis() - statistic.getLastChangedTime() > statistic.getGroup().getTtl();
                // Zero-count statistics that have not expired stay in the map but print nothing;
                // expired ones are collected and removed after every group is scanned.
                if (Objects.equals(statistic.getExecuteCount().get(), 0L) || expired) {
                    if (expired) {
                        expiredKeys.add(entry.getKey());
                    }
                    continue;
                }

                // Refreshing the time here means the TTL runs from the last cycle in which the
                // statistic had calls.
                statistic.setLastChangedTime(DatetimeUtils.nowMillis());
                // Set even when printing is disabled below, so a hidden statistic alone can cause
                // a log entry holding only the header.
                hasChanges = true;
                Statistic.ImmutableStatistic stat = statistic.immutable();
                if (!statistic.isAllowPrinting()) {
                    continue;
                }
                if (printGroupLine) {
                    printGroupLine = false;
                    // NAME_LEN minus the name length minus two '=' signs, a space, then the name;
                    // for SYSTEM that is 32 signs and 39 characters in all.
                    sb.append(StringUtils.repeat(NAME_LEN - group.name().length() - 2, "=")).append(" ").append(group.name());
                    sb.append("\n");
                }
                sb.append(StringUtils.fixedLength(NAME_LEN, stat.isMark() ? "!" + statistic.getName() : statistic.getName()));
                sb.append(StringUtils.fixedLength(PARAM_LEN, stat.getTotalElapsedTime()));
                sb.append(StringUtils.fixedLength(PARAM_LEN, stat.getAverageElapsedTime()));
                sb.append(StringUtils.fixedLength(PARAM_LEN, stat.getExecuteCount()));
                sb.append(StringUtils.fixedLength(PARAM_LEN, stat.getMaxElapsedTime()));
                sb.append(stat.getValue());
                sb.append("\n");
            }
        }

        expiredKeys.forEach(statistics::remove);
        return hasChanges;
    }

    /**
     * Returns the statistic already stored under the group name plus name, or stores and returns a
     * new one built from the group's print, reset and threshold settings; putIfAbsent gives
     * concurrent callers with the same key one shared object.
     */
    public static Statistic createStatistic(String name, StatisticGroup group) {
        Statistic statistic = new Statistic(name, group, group.isPrintInfo(), group.isResetAfterPrint(), group.getThreshold());
        ManagementStatistic managementStatistic = ApplicationContextProvider.getBean(ManagementStatistic.class);
        Statistic tmp = managementStatistic.statistics.putIfAbsent(group.name() + name, statistic);
        if (Objects.nonNull(tmp)) {
            // Because the key includes the group name, a different group under the same key needs
            // two concatenations to coincide; this is only logged, and the stored statistic is
            // returned.
            if (!Objects.equals(statistic.getGroup(), tmp.getGroup())) {
                ApplicationContextProvider.getDefaultLogger().warn("DUPLICATE STATISTIC NAME \"{}:{}\"!", name, group);
                CommonException.ignore(CommonException.build("DUPLICATE STATISTIC NAME \"%s:%s\"!", name, group));
            }
            statistic = tmp;
        }
        return statistic;
    }

    /**
     * Count and total are updated atomically without a lock; max and its object change together
     * under the statistic's monitor, e.g. max 120 and elapsed 150 store 150 and obj, while another
     * 150 changes nothing because the test is strict.
     */
    public static void updateStatistic(Statistic statistic, long elapsedTime, Object obj) {
        statistic.getExecuteCount().incrementAndGet();
        statistic.getTotalTime().addAndGet(elapsedTime);
        synchronized (statistic) {
            if (statistic.getMaxTime().get() < elapsedTime) {
                statistic.getMaxTime().set(elapsedTime);
                statistic.getObject().set(obj);
            }
        }
    }
}
