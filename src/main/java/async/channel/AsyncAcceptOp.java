package async.channel;

import async.AsyncOp;

import java.util.Vector;

/**
 * An op that accepts one channel from a listener; result() is the channel
 * once it completed 0, properties() the name/value pairs a service attached
 * to it (null when none).
 */
public abstract class AsyncAcceptOp extends AsyncOp {

    protected AsyncChannel accepted;
    protected Vector<String[]> properties;

    public AsyncAcceptOp(Runnable completion) {
        super(completion);
    }

    public AsyncChannel result() {
        return accepted;
    }

    public Vector<String[]> properties() {
        return properties;
    }
}
