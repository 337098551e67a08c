package com.company.core.process;

import com.company.core.ApplicationContextProvider;
import com.company.core.ManagementStatistic;
import com.company.core.data.Statistic;
import com.company.core.data.StatisticGroup;
import com.company.core.util.SessionUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Обрабатывает все поступающие элементы в дочерней реализации (по возможности пакетно).
 * Процесс по требованию организует потоки и останавливает их, когда они перестают быть нужны.<br>
 * В классе есть понятие overload: если пачки раз за разом заполняются полностью, процесс добавляет
 * дополнительный worker, пока их число меньше maxWorkerCount. <br>
 * Существуют 2 режима работы (используя {@link ProcessProps.TimeLife}:<br>
 *     {@link ProcessProps.TimeLife#INFINITE} - master-worker работает на протяжении всей работы приложения. <br>
 *     {@link ProcessProps.TimeLife#SESSION} - потоки создаются на время жизни сессии и
 *     будут завершены после вызова waitComplete.<br><br>
 * Существуют параметры, чтобы управлять в какой-то мере процессом.
 * maxPackSize - максимальный размер пачки, которую поток может брать на обработку. <br>
 * queueSize - размер очереди (задается в конструкторе), в которую складываются данные на обработку (очередь общая для всех потоков)<br>
 * pollTimeoutMillis - время в миллисекундах ожидания очередного элемента из очереди. <br>
 *     Иными словами: если за это время не пришли другие элементы, то собранная пачка уходит на обработку<br>
 * overloadThreshold - число полностью заполненных пачек подряд, после которого добавляется дополнительный worker. <br>
 * maxWorkerCount - максимальное число потоков, которые могут работать одновременно.
 * @see ProcessProps.TimeLife
 * @see ProcessProps
 * @see ProcessHolder
 * @see Overload
 * @see #offer(ProcessHolder)
 */
public abstract class AbstractProcess<I, O> {

    protected final Logger logger;
    private final String name;
    private final Overload overload;
    private final ProcessProps properties;
    private final Statistic statistic;
    private final List<Future<?>> futures = new ArrayList<>();
    private final AtomicBoolean finished = new AtomicBoolean(false);
    protected final LinkedBlockingQueue<ProcessHolder<I, O>> processQueue;
    /**
     * Live workers: incremented before a worker is submitted, decremented only under lock when a
     * worker exits.
     */
    private final AtomicInteger workerCount = new AtomicInteger(0);
    private final Object lock = new Object();

    public AbstractProcess(Logger logger, String name, ProcessProps properties) {
        this.logger = Objects.requireNonNull(logger, "Logger must not be null");
        this.name = Objects.requireNonNull(name, "Name must not be null");
        this.properties = Objects.requireNonNull(properties, "Properties must not be null");
        // The overload state starts as set, so the first handle call always starts the master
        // worker.
        this.overload = new Overload(properties.getOverloadThreshold());
        this.processQueue = new LinkedBlockingQueue<>(properties.getQueueSize());
        // Null when printStats is off; updateStatistics checks for this.
        this.statistic = properties.isPrintStats() ? ManagementStatistic.createStatistic(name, StatisticGroup.PROCESS) : null;
    }

    protected abstract void worker(List<ProcessHolder<I, O>> processHolders) throws Exception;

    /**
     * True means the calling idle worker may exit. INFINITE keeps the last worker forever; SESSION
     * keeps every worker until waitComplete; otherwise a worker exits only when the queue is
     * empty.
     */
    private boolean isAdditionalWorker() {
        // master-worker в режиме INFINITE не завершается
        if (Objects.equals(properties.getTimeLife(), ProcessProps.TimeLife.INFINITE) && Objects.equals(workerCount.get(), 1)) {
            return false;
        }
        // в режиме SESSION worker работает до вызова waitComplete
        if (Objects.equals(properties.getTimeLife(), ProcessProps.TimeLife.SESSION) && !finished.get()) {
            return false;
        }
        return processQueue.isEmpty();
    }

    private void fillHolders(List<ProcessHolder<I, O>> processHolders) {
        do {
            // Null means nothing arrived within pollTimeoutMillis: the partial pack is processed
            // and the full-pack streak restarts.
            ProcessHolder<I, O> processHolder = QueueUtils.poll(processQueue, properties.getPollTimeoutMillis(), TimeUnit.MILLISECONDS);
            if (Objects.isNull(processHolder)) {
                overload.reset();
                return;
            }
            processHolders.add(processHolder);
        } while (processHolders.size() < properties.getMaxPackSize());
        // Добавляем worker в тех случаях, когда пачка полностью заполнена.
        if (workerCount.get() < properties.getMaxWorkerCount() && overload.check()) {
            logger.debug("An overload has occurred");
        }
    }

    public final ProcessHolder<I, O> handle(I holder) {
        // Runs before the offer, so a worker exists to take the item.
        updateWorker();
        ProcessHolder<I, O> processHolder = new ProcessHolder<>(holder);
        offer(processHolder);
        return processHolder;
    }

    protected void offer(ProcessHolder<I, O> holder) {
        QueueUtils.offer(holder, processQueue);
    }

    /**
     * В зависимости от текущей ситуации с потоками в процессе создаст дополнительные потоки,
     * которые будут брать значения из очереди, если в ней появится доп. объем данных.
     */
    private void updateWorker() {
        // Consumes the overload flag, so one signal starts at most one worker.
        if (overload.hasOccurred()) {
            return;
        }
        // The count includes the new worker and names its thread, e.g. "saver-2".
        int count = workerCount.incrementAndGet();
        submitWorker(this::processLoop, buildThreadName(count), count);
    }

    private String buildThreadName(int count) {
        return name + "-" + count;
    }

    private void submitWorker(Runnable runnable, String threadName, int count) {
        switch (properties.getTimeLife()) {
            case INFINITE:
                submitInfiniteWorker(runnable, threadName, count);
                break;
            case SESSION:
                submitSessionWorker(runnable, threadName);
                break;
            default:
                throw CommonException.unsupported("time-life: " + properties.getTimeLife());
        }
    }

    private void submitInfiniteWorker(Runnable runnable, String threadName, int count) {
        // INFINITE workers are not added to futures, so waitComplete and shutdown do not wait for
        // them or cancel them.
        ApplicationContextProvider.getExecutorService().submit(() -> ThreadUtils.renameThread(runnable, threadName));
        logger.debug("Created {} worker for \"{}\"", Objects.equals(count, 1) ? "master" : "additional", name);
    }

    private void submitSessionWorker(Runnable runnable, String threadName) {
        logger.debug("Created async worker \"{}\"", threadName);
        // Session futures are kept so that waitComplete can block until they end.
        futures.add(SessionUtil.async(runnable, threadName));
    }

    private void processLoop() {
        List<ProcessHolder<I, O>> processHolders = new ArrayList<>();
        while (true) {
            // The same list is reused on every pass.
            processHolders.clear();
            fillHolders(processHolders);
            // Empty only when the poll timed out before the first item.
            if (processHolders.isEmpty()) {
                if (handleEmptyQueue()) {
                    return;
                }
                // worker не лишний - продолжаем ожидать задачи
                continue;
            }
            processHoldersWithStats(processHolders);
        }
    }

    /**
     * Попытка закрыть worker, если он станет лишним.
     * false - worker не нужно закрывать, true - можно.
     */
    private boolean handleEmptyQueue() {
        // The check and the decrement happen together. Otherwise, in INFINITE, two idle workers
        // could both see count 2, both exit, and leave none.
        synchronized (lock) {
            if (isAdditionalWorker()) {
                workerCount.decrementAndGet();
                logger.debug("Finished worker");
                return true;
            }
            return false;
        }
    }

    private void processHoldersWithStats(List<ProcessHolder<I, O>> processHolders) {
        // Taken before worker runs, so it describes the pack as received.
        String stat = statData(processHolders);
        long start = DatetimeUtils.nowMillis();
        try {
            // Throwable is caught so a failing pack does not end the loop; each holder in it gets
            // the same error.
            worker(processHolders);
        } catch (Throwable th) {
            handleWorkerError(th, processHolders);
        } finally {
            // Elapsed time is recorded for failed packs too.
            updateStatistics(stat, start);
        }
    }

    private void handleWorkerError(Throwable th, List<ProcessHolder<I, O>> processHolders) {
        logger.error(th.getMessage(), th);
        processHolders.forEach(n -> n.failed(th));
    }

    private void updateStatistics(String stat, long start) {
        if (Objects.nonNull(statistic)) {
            ManagementStatistic.updateStatistic(statistic, DatetimeUtils.nowMillis() - start, stat);
        }
    }

    /**
     * Label passed with the timing; the default is the pack size.
     */
    protected String statData(List<ProcessHolder<I, O>> processHolders) {
        return String.valueOf(processHolders.size());
    }

    public final void waitComplete() {
        switch (properties.getTimeLife()) {
            case SESSION:
                // Set before waiting, so idle session workers may exit once the queue drains.
                finished.set(true);
                ThreadUtils.waitCompleteFutures(futures);
                break;
            case INFINITE:
            default:
                break;
        }
    }

    public void shutdown() {
        // waitComplete also sets finished, so after it this call returns here.
        if (finished.getAndSet(true)) {
            logger.info("Process '{}' shutdown called more than once; ignoring.", name);
            return;
        }
        
        // Очищаем очередь для освобождения ресурсов
        processQueue.clear();
        
        // Отменяем все выполняющиеся задачи
        futures.forEach(future -> {
            if (future != null && !future.isDone()) {
                // The true flag interrupts running session workers.
                future.cancel(true);
            }
        });
        
        futures.clear();
        logger.info("Process '{}' has been shutdown and resources cleaned up.", name);
    }

    /** Контролирует порог overload */
    static final class Overload {
        /**
         * Starts as true, so the first hasOccurred returns false.
         */
        private final AtomicBoolean state = new AtomicBoolean(true);
        private final AtomicInteger overloadCount = new AtomicInteger(0);
        private final int maxThresholdOverload;

        Overload(int maxThresholdOverload) {
            this.maxThresholdOverload = maxThresholdOverload;
        }

        /**
         * Проверяет на не превышение порога нагрузки, если превышен, то сбрасывает нагрузку, и ставит состояние в true.
         * @return превышен ли порог нагрузки (overload)
         */
        public boolean check() {
            // With threshold 3, calls 1 and 2 return false and call 3 returns true and restarts
            // the count. Any threshold of 1 or below makes every call true.
            if (overloadCount.incrementAndGet() < maxThresholdOverload) {
                return false;
            }
            reset();
            state.set(true);
            return true;
        }

        /**
         * Возвращает false однократно после установки состояния (разрешая создать worker), в остальных случаях true.
         */
        public boolean hasOccurred() {
            // Concurrent callers: only one sees false per set.
            return !state.getAndSet(false);
        }

        /**
         * Сброс порога нагрузки
         */
        public void reset() {
            // Called on a poll timeout and when the threshold is reached.
            overloadCount.set(0);
        }
    }

}
