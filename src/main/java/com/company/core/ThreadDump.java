/*
 * Logs a diagnostic thread dump every ten minutes on a daemon thread. For each live thread it
 * writes a properties line followed by its stack. Then it writes totals by thread group, the JVM
 * thread counters and the pool figures of each ExecutorService bean, and closes with a line of
 * asterisks. Per-thread details come from the thread MXBean where it has data for that thread. Any
 * error in a cycle is swallowed and the loop goes on to the next sleep.
 */
package com.company.core;

import com.company.core.util.LoggerUtils;
import com.company.product.exception.CommonException;
import com.company.product.util.ConverterUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;

import jakarta.annotation.PostConstruct;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class ThreadDump implements Runnable {

    /**
     * Supplies the JVM-wide thread counts, the lock and contention details and the CPU times.
     */
    private final ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
    /**
     * Output goes to a logger named "thread_dump"; the flag passed is the default logger's debug
     * setting.
     */
    private final Logger logger = LoggerUtils.initLogger("thread_dump",
            ApplicationContextProvider.getDefaultLogger().isDebugEnabled());

    @PostConstruct
    private void init() {
        Thread thread = new Thread(new ThreadGroup("simple-thread"), this, ThreadDump.class.getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        while (true) {
            try {
                // The sleep comes first, so the first dump appears ten minutes after startup.
                ThreadUtils.sleep(10L, TimeUnit.MINUTES);

                // The info map is built before the stack traces are taken, so a thread started in
                // between has no entry and logs only its basic properties.
                Map<Long, ThreadInfo> infoMap = getInfoMap();
                Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();

                long transporterThreadCount = 0;
                long sessionFactoryThreadCount = 0;

                for (Map.Entry<Thread, StackTraceElement[]> entry : stacks.entrySet()) {
                    String trace = collectInfo(entry, infoMap);
                    // An empty trace means collection failed and was already logged; that thread
                    // is left out of the group counts but still counts toward the total.
                    if (StringUtils.isEmpty(trace)) {
                        continue;
                    }

                    ThreadGroup threadGroup = entry.getKey().getThreadGroup();
                    // A thread that has terminated returns a null group, so a placeholder is used
                    // just to get a name for the comparisons.
                    if (Objects.isNull(threadGroup)) {
                        threadGroup = new ThreadGroup("undefined-thread");
                    }
                    String threadGroupName = threadGroup.getName();
                    logger.info(trace);

                    if (Objects.equals(threadGroupName, "session-factory-thread")) {
                        sessionFactoryThreadCount++;
                    } else if (Objects.equals(threadGroupName, "transporter-thread")) {
                        transporterThreadCount++;
                    }
                }

                // Other threads = total − session-factory − transporter; for example 50 − 10 − 5 =
                // 35.
                logger.info("Dump of {}-total threads, {}-session-factory-threads, {}-java-transporter-threads, {}-other threads",
                        stacks.size(), sessionFactoryThreadCount, transporterThreadCount,
                        stacks.size() - sessionFactoryThreadCount - transporterThreadCount);

                logger.info("MXBean {}-total threads, {}-started threads, {}-peak threads, {}-daemon threads", mxBean.getThreadCount(),
                        mxBean.getTotalStartedThreadCount(), mxBean.getPeakThreadCount(), mxBean.getDaemonThreadCount());

                Map<String, ExecutorService> map = ApplicationContextProvider.getApplicationContext().getBeansOfType(ExecutorService.class);
                for (Map.Entry<String, ExecutorService> entry : map.entrySet()) {
                    // A bean that is not a ThreadPoolExecutor makes this cast throw; the outer
                    // catch then skips the rest of the cycle, including the separator line.
                    ThreadPoolExecutor executorService = (ThreadPoolExecutor) entry.getValue();
                    logger.info("Instance \"{}\" has {}-active threads, {} of {} pool size",
                            entry.getKey(), executorService.getActiveCount(), executorService.getPoolSize(), executorService.getMaximumPoolSize());
                }

                logger.info(StringUtils.repeat(100, "*"));
            } catch (Throwable ignore) {
                // Errors are swallowed so that the loop keeps running and the next dump is still
                // taken.
                CommonException.ignore(ignore);
            }
        }
    }

    private Map<Long, ThreadInfo> getInfoMap() {
        try {
            Map<Long, ThreadInfo> infoMap = new HashMap<>();
            // A depth of 0 asks the MXBean for no stack frames, since the frames come from
            // getAllStackTraces. Threads that have ended come back as null.
            ThreadInfo[] threadInfos = mxBean.getThreadInfo(mxBean.getAllThreadIds(), 0);
            for (ThreadInfo threadInfo : threadInfos) {
                if (Objects.nonNull(threadInfo)) {
                    infoMap.put(threadInfo.getThreadId(), threadInfo);
                }
            }
            return infoMap;
        } catch (Throwable ignore) {
            // On failure the map is empty, and every thread logs only its basic properties.
            return Collections.emptyMap();
        }
    }

    private String collectInfo(Map.Entry<Thread, StackTraceElement[]> entry, Map<Long, ThreadInfo> infoMap) {
        Thread th = entry.getKey();
        try {
            // 16 leaves room for the 5 basic properties plus the 10 MXBean ones.
            int initialCapacity = 16;

            List<String> properties = new ArrayList<>(initialCapacity);

            properties.add(StringUtils.wrapDoubleQuotes(th.getName()));
            properties.add("priority:" + th.getPriority());
            properties.add("tid:" + th.getId());
            properties.add("state:" + th.getState());
            properties.add("daemon:" + th.isDaemon());

            final ThreadInfo info = infoMap.get(th.getId());
            if (Objects.nonNull(info)) {
                properties.add("native:" + info.isInNative());
                properties.add("suspended:" + info.isSuspended());
                properties.add("blockedCount:" + info.getBlockedCount());
                properties.add("waitedCount:" + info.getWaitedCount());
                // ThreadInfo reports these times as -1 when thread contention monitoring is off.
                properties.add("blockedTime:" + ConverterUtils.formatTime(info.getBlockedTime()));
                properties.add("waitedTime:" + ConverterUtils.formatTime(info.getWaitedTime()));
                properties.add("lock:"  + info.getLockName());
                properties.add("ownedBy:" + info.getLockOwnerName() + StringUtils.wrapSquareBrackets(info.getLockOwnerId()));
                // The nanosecond CPU time becomes milliseconds; an unavailable result of -1
                // truncates to 0 ms.
                properties.add("cpu:" + ConverterUtils.formatTime(TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadCpuTime(info.getThreadId()))));
                properties.add("user:" + ConverterUtils.formatTime(TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadUserTime(info.getThreadId()))));
            }

            StringBuilder sb = new StringBuilder();
            // The properties go on one comma-separated line, followed by each stack frame on its
            // own tab-indented line.
            sb.append(String.join(", ", properties)).append("\n");
            for (StackTraceElement el : entry.getValue()) {
                sb.append("\t").append(el).append("\n");
            }
            return sb.toString();
        } catch (Throwable throwable) {
            // The failure is logged with the thread's name, and the empty result tells run to skip
            // that thread.
            logger.error(String.format("Failed collect information for thread \"%s\"", th.getName()), throwable);
        }
        return "";
    }

}
