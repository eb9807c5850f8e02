package async.channel;

import async.AsyncOp;

import java.nio.ByteBuffer;

/**
 * An op that writes the bytes of its buffer.
 */
public abstract class AsyncWriteOp extends AsyncOp {

    private final ByteBuffer buffer;

    public AsyncWriteOp(Runnable completion, ByteBuffer buffer) {
        super(completion);
        this.buffer = buffer;
    }

    public ByteBuffer buffer() {
        return buffer;
    }
}
