/*
 * Saves rows in batches: each pack is grouped by row class and session, and each group is written
 * with one saveTotal call under that session. A per-session AtomicLong, cached under
 * RowSaverProcess.class, counts pending rows: offer raises it, a successful save lowers it once
 * per row, and await polls until it reaches zero. That counter must already be cached in the
 * session factory before rows are offered, since offer, worker and await use it directly.
 */
package com.company.core.process;

import com.company.core.data.SessionFactory;
import com.company.core.util.SessionUtil;
import com.company.product.row.Row;
import com.company.product.util.Constants;
import com.company.product.util.ThreadUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

/** Используется для сохранения сырых данных. Используется пакетная обработка data пачками. */
public class RowSaverProcess extends AbstractProcess<Pair<SessionFactory<?, ?>, Row>, Integer> {

    public RowSaverProcess(Logger logger, ProcessProps props) {
        super(logger, "saver", props);
    }

    @Override
    protected void worker(List<ProcessHolder<Pair<SessionFactory<?, ?>, Row>, Integer>> holders) {
        Map<String, List<ProcessHolder<Pair<SessionFactory<?, ?>, Row>, Integer>>> rows = holders.stream()
                .collect(Collectors.groupingBy(n -> {
                    Pair<SessionFactory<?, ?>, Row> holder = n.getHolder();
                    // Key joins the row class name and session id, so rows of one class from two
                    // sessions land in separate groups.
                    return holder.getRight().getClass().getName() + holder.getLeft().getId();
                }));
        for (Map.Entry<String, List<ProcessHolder<Pair<SessionFactory<?, ?>, Row>, Integer>>> entry : rows.entrySet()) {
            List<ProcessHolder<Pair<SessionFactory<?, ?>, Row>, Integer>> rowHolders = entry.getValue();
            // Every holder in a group shares one session factory, so the first holder's is used.
            SessionFactory<?, ?> sessionFactory = rowHolders.get(0).getHolder().getLeft();
            try {
                sessionFactory.isAborted(); // если aborted - бросит exception, который добавит каждому waiting
                // The session is bound to this thread for the DAO call and cleared in finally, so
                // the next group does not run under it.
                SessionUtil.setSession(sessionFactory);
                sessionFactory.getDaoFactory().getSystemDao().saveTotal(rowHolders.stream().map(n -> n.getHolder().getRight()).collect(Collectors.toList()));
                // у всех rowHolders session один
                AtomicLong counter = sessionFactory.peekCachedValue(RowSaverProcess.class);
                rowHolders.forEach(n -> {
                    // Each saved row reports 1 and lowers the pending count.
                    n.successful(1);
                    counter.decrementAndGet();
                });
            } catch (Throwable th) {
                // Failed rows leave the pending count unchanged; the error is recorded on the
                // session and passed to every holder in the group.
                sessionFactory.registerError(th);
                rowHolders.forEach(n -> n.failed(th));
            } finally {
                SessionUtil.clearSession();
            }
        }
    }

    @Override
    protected void offer(ProcessHolder<Pair<SessionFactory<?, ?>, Row>, Integer> holder) {
        AtomicLong counter = holder.getHolder().getLeft().peekCachedValue(RowSaverProcess.class);
        // Counting before queuing means await cannot see zero while this row is still waiting in
        // the queue.
        counter.incrementAndGet();
        super.offer(holder);
    }

    public void await(SessionFactory<?, ?> sessionFactory) {
        int logAfterSeconds = 0;
        sessionFactory.debug("Waiting for asynchronous data to be saved (rows)");
        AtomicLong counter = sessionFactory.peekCachedValue(RowSaverProcess.class);
        while (!Objects.equals(counter.get(), 0L)) {
            sessionFactory.isAborted(); // бросит исключение, если сессия прервана
            // Each pass adds 5 seconds to the tally, so progress is logged about once every
            // Constants.SECONDS_IN_MINUTE seconds of waiting.
            if ((logAfterSeconds += 5) >= Constants.SECONDS_IN_MINUTE) {
                logAfterSeconds = 0;
                sessionFactory.info("There are {} rows left to process", counter.get());
            }
            ThreadUtils.sleep(Constants.MILLIS_IN_SECOND * 5);
        }
    }

}
