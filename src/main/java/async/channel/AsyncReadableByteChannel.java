package async.channel;

import async.AsyncOp;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * The input side of an asynchronous channel.
 */
public interface AsyncReadableByteChannel {

    /**
     * Reads into dst. The op completes 0 once at least one byte was put into
     * dst, -1 at end of stream, -2 when cancelled, another negative on failure.
     */
    AsyncOp read(Runnable completion, ByteBuffer dst);

    /**
     * Information that travels with the input down the pipeline.
     */
    void setAdditionalInfo(Map<String, String> info);

    Map<String, String> getAdditionalInfo();
}
