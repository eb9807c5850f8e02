package async.channel;

import java.nio.ByteBuffer;

/**
 * The output side of an asynchronous channel.
 */
public interface AsyncWritableByteChannel {

    /**
     * Writes src. The op completes 0 once all of src is written, negative on
     * failure.
     */
    AsyncWriteOp write(Runnable completion, ByteBuffer src);
}
