package async.channel;

import async.AsyncOp;

/**
 * An op that listens until cancelled; it completes only when listening ends.
 * Accept ops are made from it after start().
 */
public abstract class AsyncListenOp extends AsyncOp {

    public AsyncListenOp(Runnable completion) {
        super(completion);
    }

    public abstract AsyncAcceptOp accept(Runnable completion);
}
