package com.company.core.process;

import com.company.product.exception.CommonException;

import java.util.Objects;

public class ProcessHolder<I, O> {

    private final I holder;
    /**
     * The fields are volatile so isFinished, hasError and the fast path in getResult see the
     * writes without the monitor.
     */
    private volatile O result;
    private volatile Throwable th;
    private volatile boolean finished = false;

    public ProcessHolder(I holder) {
        this.holder = holder;
    }

    public I getHolder() {
        return holder;
    }

    public O getResult() {
        return getResult(0);
    }

    /**
     * Вернет результат или бросит исключение, если таковое возникло при обработке.<br><br>
     * Важно помнить, что: вернет результат только после того как был вызван метод {@link #successful} или {@link #failed}
     * @param timeout sync, wait время ожидания завершения, если 0 (default), то ждет до notify
     */
    public O getResult(long timeout) {
        // Once finished, the lock is skipped.
        if (!finished) {
            try {
                synchronized (this) {
                    while (!finished) {
                        // A timeout of 0 waits for notifyAll. A positive timeout waits at most
                        // once and may return an unfinished holder: result null, nothing thrown.
                        wait(timeout);
                        if (timeout > 0) {
                            break;
                        }
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt completes the holder with the InterruptedException, which is
                // rethrown below.
                failed(ex);
            }
        }
        if (Objects.nonNull(th)) {
            throw CommonException.build(th);
        }
        return result;
    }

    /** Устанавливает результат при успехе */
    public void successful(O result) {
        setResult(result, null);
    }

    private void setResult(O result, Throwable th) {
        // The first completion wins; later successful or failed calls are ignored. The check is
        // repeated under the monitor.
        if (!finished) {
            synchronized (this) {
                if (!finished) {
                    this.th = th;
                    this.result = result;
                    // Written after th and result, so a reader that sees finished also sees both
                    // values.
                    this.finished = true;
                    notifyAll();
                }
            }
        }
    }

    /** Добавляет исключение при ошибке */
    public void failed(Throwable th) {
        setResult(null, th);
    }

    /** Если обработка задачи закончилась, то нет разницы с каким результатом (с ошибкой или успешным результатом),
     * он будет завершен */
    public boolean isFinished() {
        return finished;
    }

    public boolean hasError() {
        return th != null;
    }

    /**
     * Возвращает сообщение об ошибке
     * @return сообщение ошибки или null, если ошибки нет
     */
    public String getErrorMessage() {
        return th != null ? th.getMessage() : null;
    }

}
