/*
 * A channel that hands back bytes already read from its sub-channel: reads take the remaining
 * bytes of the inserted buffer first, then read the sub-channel. Output, close and the additional
 * info of the input are the sub-channel's.
 */
package async.channel.util;

import async.AsyncOp;
import async.channel.AsyncChannel;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncSubChannel;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Channel with bytes inserted before the sub-channel's input.
 */
public class AsyncInsertChannel extends AsyncSubChannel {

    private final Executor executor;
    private final ByteBuffer insert;

    private final AsyncReadableByteChannel input = new AsyncReadableByteChannel() {
        public AsyncOp read(Runnable completion, ByteBuffer dst) {
            synchronized (insert) {
                if (!insert.hasRemaining()) {
                    return subChannel.input().read(completion, dst);
                }
            }
            return new InsertReadOp(completion, dst);
        }

        public void setAdditionalInfo(Map<String, String> info) {
            subChannel.input().setAdditionalInfo(info);
        }

        public Map<String, String> getAdditionalInfo() {
            return subChannel.input().getAdditionalInfo();
        }
    };

    /**
     * Moves inserted bytes into dst and completes 0.
     */
    private class InsertReadOp extends AsyncOp {
        private final ByteBuffer dst;

        InsertReadOp(Runnable completion, ByteBuffer dst) {
            super(completion);
            this.dst = dst;
        }

        @Override
        public void start() {
            synchronized (insert) {
                int n = Math.min(insert.remaining(), dst.remaining());
                ByteBuffer part = insert.slice();
                part.limit(n);
                dst.put(part);
                insert.position(insert.position() + n);
            }
            complete(0);
        }

        @Override
        public void cancel() {
        }

        @Override
        public Executor executor() {
            return executor;
        }
    }

    public AsyncInsertChannel(Executor executor, AsyncChannel subChannel, ByteBuffer insert) {
        super(subChannel);
        this.executor = executor;
        this.insert = insert;
    }

    @Override
    public AsyncReadableByteChannel input() {
        return input;
    }

    @Override
    public String toString() {
        return "Insert " + insert.remaining() + " <- " + subChannel;
    }
}
