/*
 * Forwards input, output, close and open state to the wrapped channel, so a subclass overrides
 * only what its layer changes.
 */
package async.channel;

import java.io.IOException;

/**
 * A channel layered over another; by default everything goes to the
 * sub-channel.
 */
public abstract class AsyncSubChannel extends AsyncChannel {

    /**
     * Not null-checked; every forwarding method dereferences it.
     */
    protected AsyncChannel subChannel;

    public AsyncSubChannel(AsyncChannel subChannel) {
        this.subChannel = subChannel;
    }

    @Override
    public AsyncReadableByteChannel input() {
        return subChannel.input();
    }

    @Override
    public AsyncWritableByteChannel output() {
        return subChannel.output();
    }

    @Override
    public void close() throws IOException {
        subChannel.close();
    }

    @Override
    public boolean isOpen() {
        return subChannel.isOpen();
    }
}
