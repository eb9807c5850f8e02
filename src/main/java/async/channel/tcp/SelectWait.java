/*
 * The select op a TCP op waits on. A select op is cancelled only while it is still waiting: run
 * clears it before the op retries, and an op cancelled meanwhile completes -2 instead of waiting
 * again.
 */
package async.channel.tcp;

import async.AsyncOp;
import async.dispatch.AsyncDispatcher;

import java.nio.channels.SelectableChannel;

/**
 * Waits for an interest op on behalf of an op, then runs its next attempt.
 */
final class SelectWait implements Runnable {

    private final AsyncDispatcher dispatcher;
    private final AsyncOp op;
    private final Runnable attempt;

    // the select op still waiting, null when none
    private AsyncOp pending;
    private boolean cancelled = false;

    SelectWait(AsyncDispatcher dispatcher, AsyncOp op, Runnable attempt) {
        this.dispatcher = dispatcher;
        this.op = op;
        this.attempt = attempt;
    }

    /**
     * Waits until the channel is ready for interestOp; completes the op -2
     * when it was cancelled.
     */
    synchronized void await(SelectableChannel channel, int interestOp) {
        if (cancelled) {
            op.complete(-2); // cancelled
            return;
        }
        pending = dispatcher.select(this, channel, interestOp);
        pending.start();
    }

    /**
     * Cancels the op: its select op, if still waiting, completes -2.
     */
    synchronized void cancel() {
        cancelled = true;
        if (pending != null) {
            pending.cancel();
        }
    }

    /**
     * The select op completed: retry the op, or pass on a failure.
     */
    public void run() {
        int status;
        synchronized (this) {
            status = cancelled ? -2 : pending.status();
            pending = null;
        }
        if (status < 0) {
            op.complete(status);
        } else {
            attempt.run();
        }
    }
}
