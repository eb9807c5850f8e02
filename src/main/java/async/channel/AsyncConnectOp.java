package async.channel;

import async.AsyncOp;

/**
 * An op that connects a channel; result() is the channel once it completed 0.
 */
public abstract class AsyncConnectOp extends AsyncOp {

    protected AsyncChannel connected;

    public AsyncConnectOp(Runnable completion) {
        super(completion);
    }

    public AsyncChannel result() {
        return connected;
    }
}
