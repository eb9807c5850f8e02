/*
 * Base of every asynchronous operation. An op is created by a factory method, does nothing until
 * start(), and completes once: complete records the status and hands the completion to the op's
 * executor.
 */
package async;

import java.util.concurrent.Executor;

/**
 * Asynchronous operation.
 *
 * Status: 0 ok, -1 failed or end of stream, -2 cancelled, -3 could not
 * register or I/O failure, -4 in progress.
 */
public abstract class AsyncOp {

    private Runnable completion;
    private volatile int status = 0;
    private boolean completed = false;

    public AsyncOp() {
    }

    public AsyncOp(Runnable completion) {
        this.completion = completion;
    }

    public void completion(Runnable completion) {
        this.completion = completion;
    }

    public int status() {
        return status;
    }

    public void status(int status) {
        this.status = status;
    }

    /**
     * Records the status and runs the completion, if any, on the executor.
     * Only the first call completes the op; later calls are ignored.
     */
    public void complete(int status) {
        synchronized (this) {
            if (completed) {
                return;
            }
            completed = true;
        }
        this.status = status;
        if (completion != null) {
            executor().execute(completion);
        }
    }

    public abstract void start();

    public abstract void cancel();

    public abstract Executor executor();
}
