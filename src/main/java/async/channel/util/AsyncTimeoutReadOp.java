/*
 * Reads from a channel into a fixed-size buffer until the subclass can parse what arrived, or
 * until a timer runs out. After each read parseBuffer sees every byte read so far; a
 * BufferUnderflowException from it asks for more. A failed read, a cancel or the timer end the op
 * with a negative status, which parseBuffer is told once before the op completes.
 */
package async.channel.util;

import async.AsyncOp;
import async.channel.AsyncChannel;
import async.dispatch.AsyncDispatcher;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asynchronous read, bounded in time and size, of a message the subclass parses.
 */
public abstract class AsyncTimeoutReadOp extends AsyncOp {

    private static final Logger log = Logger.getLogger(AsyncTimeoutReadOp.class.getName());

    protected AsyncChannel channel;

    private final AsyncDispatcher dispatcher;
    private final long timeoutMillis;
    private final ByteBuffer buffer;
    private AsyncOp timer;
    private AsyncOp readOp;
    private boolean reading = false;
    // Set once the op has begun to end, so cancel, the timer and reads end it only once.
    private boolean ended = false;

    public AsyncTimeoutReadOp(Runnable completion, AsyncDispatcher dispatcher,
                              long timeoutMillis, AsyncChannel channel, int bufferSize) {
        super(completion);
        this.dispatcher = dispatcher;
        this.timeoutMillis = timeoutMillis;
        this.channel = channel;
        this.buffer = ByteBuffer.allocate(bufferSize);
    }

    public AsyncChannel getChannel() {
        return channel;
    }

    /**
     * Parses the bytes read so far (position 0); throws BufferUnderflowException when it needs
     * more. Called once more with a negative status when the op fails.
     */
    protected abstract void parseBuffer(ByteBuffer buffer);

    @Override
    public void start() {
        timer = dispatcher.timeout(new Runnable() {
            public void run() { onTimeout(); }
        }, timeoutMillis);
        timer.start();
        read();
    }

    private synchronized void read() {
        reading = true;
        readOp = channel.input().read(new Runnable() {
            public void run() { onRead(); }
        }, buffer);
        readOp.start();
    }

    private synchronized void onRead() {
        reading = false;
        if (ended) {
            return;
        }
        if (readOp.status() < 0) {
            fail(readOp.status());
            return;
        }
        try {
            parseBuffer(readBytes());
        } catch (BufferUnderflowException e) {
            if (buffer.hasRemaining()) {
                read();
            } else {
                log.log(Level.WARNING, "Read buffer full for {0}", channel);
                fail(-1);
            }
            return;
        }
        // parseBuffer may have cancelled the op already.
        if (!ended) {
            ended = true;
            timer.cancel();
            complete(status());
        }
    }

    private ByteBuffer readBytes() {
        ByteBuffer bytes = buffer.duplicate();
        bytes.flip();
        return bytes;
    }

    /**
     * Ends the op once with a negative status: stops the timer and the read, tells parseBuffer,
     * then completes.
     */
    private synchronized void fail(int failStatus) {
        if (ended) {
            return;
        }
        ended = true;
        status(failStatus);
        timer.cancel();
        if (reading) {
            readOp.cancel();
        }
        parseBuffer(readBytes());
        complete(failStatus);
    }

    private void onTimeout() {
        // The timer completes -2 when it was cancelled, 0 when it ran out.
        if (timer.status() == 0) {
            log.log(Level.FINE, "Read timed out for {0}", channel);
            cancel();
        }
    }

    @Override
    public void cancel() {
        fail(-2);
    }

    @Override
    public Executor executor() {
        return dispatcher.executor();
    }
}
