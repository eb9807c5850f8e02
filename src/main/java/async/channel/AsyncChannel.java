package async.channel;

import java.io.IOException;

/**
 * An asynchronous byte channel: an input, an output and the open state.
 */
public abstract class AsyncChannel {

    public abstract AsyncReadableByteChannel input();

    public abstract AsyncWritableByteChannel output();

    public abstract void close() throws IOException;

    public abstract boolean isOpen();
}
