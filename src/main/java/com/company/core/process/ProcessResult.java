/*
 * Holds a result that is completed once by successful or failed and awaited through getResult,
 * with an inherited value carried alongside. The first setResult wins under the instance lock,
 * later calls are ignored, and notifyAll wakes every waiter.
 */
package com.company.core.process;

import com.company.product.exception.CommonException;

import java.util.Objects;

@Deprecated
public class ProcessResult<T, I> {

    private volatile I inherited;
    private volatile T result;
    private volatile Throwable th;
    private volatile boolean finished;

    public ProcessResult(I inherited) {
        this.inherited = inherited;
    }

    public T getResult() {
        return getResult(0);
    }

    /**
     * A timeout of 0 waits until completion; a positive timeout waits once and then returns,
     * giving null if nothing was set yet.
     */
    public T getResult(long timeout) {
        if (!finished) {
            try {
                synchronized (this) {
                    while (!finished) {
                        wait(timeout);
                        if (timeout > 0) {
                            break;
                        }
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt completes the result with that exception, so the check below
                // rethrows it.
                failed(ex);
            }
        }
        if (isFailed()) {
            throw CommonException.build(th);
        }
        return result;
    }

    public void failed(Throwable th) {
        setResult(null, th);
    }

    public <J extends T> void successful(J result) {
        setResult(result, null);
    }

    private void setResult(T result, Throwable th) {
        // The unlocked check skips the lock once finished; the second check inside stops two
        // concurrent calls from both writing.
        if (!finished) {
            synchronized (this) {
                if (!finished) {
                    this.th = th;
                    this.result = result;
                    finished = true;
                    notifyAll();
                }
            }
        }
    }

    public I getInherited() {
        return inherited;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isFailed() {
        return Objects.nonNull(th);
    }

}
