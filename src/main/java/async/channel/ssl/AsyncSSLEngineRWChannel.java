/*
 * Runs one SSLEngine over a sub-channel's input and output. Every event (a read or write started,
 * a sub-read or sub-write finished) calls pump(), which, holding the channel's lock, runs delegated
 * tasks, wraps handshake and application bytes into netOut and sends them with one sub-write at a
 * time, and unwraps the bytes that one sub-read at a time brings into netIn, until the pending
 * read and write can complete or must wait for the sub-channel. So a read and a write may be
 * outstanding at once, and whichever needs the handshake drives it.
 */
package async.channel.ssl;

import async.AsyncOp;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncWritableByteChannel;
import async.channel.AsyncWriteOp;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

/**
 * Reads and writes application bytes through an SSLEngine over a sub-channel.
 *
 * <p>A read completes 0 once at least one byte was put into its buffer (surplus plaintext is kept
 * for the next read), -1 after the peer's close_notify or the end of the sub-input; a write
 * completes 0 once all of its buffer was wrapped and sent. A handshake or engine failure, or a
 * failed sub-write, completes the ops -1 or with the sub-op's status.
 *
 * <p>Ops complete on the executor of the latest sub-read or sub-write. An op that ends before any
 * sub-op was started (the engine failing at once, or a cancel) runs its completion directly in the
 * calling thread. Delegated tasks run inline in the thread that drives the engine.
 */
public class AsyncSSLEngineRWChannel implements AsyncReadableByteChannel, AsyncWritableByteChannel {

    private static final Logger log = Logger.getLogger(AsyncSSLEngineRWChannel.class.getName());

    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private final SSLEngine engine;
    private final AsyncReadableByteChannel subInput;
    private final AsyncWritableByteChannel subOutput;

    /**
     * Ciphertext read but not yet unwrapped, in fill mode; the sub-read owns it while it runs.
     */
    private final ByteBuffer netIn;

    /**
     * Plaintext unwrapped but not yet read, in fill mode.
     */
    private final ByteBuffer appIn;

    /**
     * Ciphertext being sent; the sub-write owns it while it runs.
     */
    private final ByteBuffer netOut;

    private ReadOp readOp;
    private WriteOp writeOp;
    private AsyncOp subRead;
    private AsyncWriteOp subWrite;

    /**
     * 0 while the input is open, then -1 after close_notify, or the failed sub-read's status.
     */
    private int inputEnd = 0;

    /**
     * 0, or the status every later op fails with (engine or sub-write failure).
     */
    private int failed = 0;

    private volatile Executor executor;

    /**
     * Read operation.
     */
    private final class ReadOp extends AsyncOp {

        private final ByteBuffer dst;

        ReadOp(Runnable completion, ByteBuffer dst) {
            super(completion);
            this.dst = dst;
        }

        @Override
        public void start() {
            synchronized (AsyncSSLEngineRWChannel.this) {
                readOp = this;
            }
            pump();
        }

        /**
         * Completes this op -2; a sub-read it started goes on and its bytes are kept.
         */
        @Override
        public void cancel() {
            synchronized (AsyncSSLEngineRWChannel.this) {
                if (readOp != this) {
                    return;
                }
                readOp = null;
            }
            complete(-2);
        }

        @Override
        public Executor executor() {
            return AsyncSSLEngineRWChannel.this.executor();
        }
    }

    /**
     * Write operation.
     */
    private final class WriteOp extends AsyncWriteOp {

        WriteOp(Runnable completion, ByteBuffer src) {
            super(completion, src);
        }

        @Override
        public void start() {
            synchronized (AsyncSSLEngineRWChannel.this) {
                writeOp = this;
            }
            pump();
        }

        /**
         * Completes this op -2; bytes already wrapped are still sent.
         */
        @Override
        public void cancel() {
            synchronized (AsyncSSLEngineRWChannel.this) {
                if (writeOp != this) {
                    return;
                }
                writeOp = null;
            }
            complete(-2);
        }

        @Override
        public Executor executor() {
            return AsyncSSLEngineRWChannel.this.executor();
        }
    }

    public AsyncSSLEngineRWChannel(SSLEngine engine, AsyncReadableByteChannel subInput,
            AsyncWritableByteChannel subOutput) {
        this.engine = engine;
        this.subInput = subInput;
        this.subOutput = subOutput;
        int packetSize = engine.getSession().getPacketBufferSize();
        netIn = ByteBuffer.allocate(packetSize);
        appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        netOut = ByteBuffer.allocate(packetSize);
        netOut.flip();
    }

    public SSLEngine getEngine() {
        return engine;
    }

    @Override
    public AsyncOp read(Runnable completion, ByteBuffer dst) {
        return new ReadOp(completion, dst);
    }

    @Override
    public AsyncWriteOp write(Runnable completion, ByteBuffer src) {
        return new WriteOp(completion, src);
    }

    /**
     * Hands the information to the sub-input.
     */
    @Override
    public void setAdditionalInfo(Map<String, String> info) {
        subInput.setAdditionalInfo(info);
    }

    @Override
    public Map<String, String> getAdditionalInfo() {
        return subInput.getAdditionalInfo();
    }

    private Executor executor() {
        Executor e = executor;
        return e != null ? e : Runnable::run;
    }

    /**
     * Drives the engine as far as it can go now, then completes the ops that
     * are done, outside the lock.
     */
    private void pump() {
        ReadOp doneRead = null;
        WriteOp doneWrite = null;
        int readStatus = 0;
        int writeStatus = 0;
        synchronized (this) {
            boolean progress = true;
            while (progress) {
                progress = false;
                HandshakeStatus hs = engine.getHandshakeStatus();
                if (hs == HandshakeStatus.NEED_TASK) {
                    Runnable task;
                    while ((task = engine.getDelegatedTask()) != null) {
                        task.run();
                    }
                    progress = true;
                    continue;
                }
                try {
                    // the alert of a failed handshake is still sent
                    if (subWrite == null && (hs == HandshakeStatus.NEED_WRAP
                            || failed == 0 && writeOp != null && writeOp.buffer().hasRemaining())) {
                        progress = wrap(hs);
                    }
                    if (subRead == null && failed == 0 && (hs == HandshakeStatus.NEED_UNWRAP
                            || readOp != null && appIn.position() == 0)) {
                        progress |= unwrap(hs);
                    }
                } catch (SSLException e) {
                    log.log(Level.FINE, "SSL failure: {0}", e.toString());
                    progress = (failed == 0);
                    failed = -1;
                }
                if (readOp != null && appIn.position() > 0) {
                    appIn.flip();
                    ByteBuffer part = appIn.duplicate();
                    part.limit(part.position() + Math.min(part.remaining(), readOp.dst.remaining()));
                    readOp.dst.put(part);
                    appIn.position(part.position());
                    appIn.compact();
                    doneRead = readOp;
                    readOp = null;
                    progress = true;
                }
            }
            // a handshake that still needs input cannot finish any more
            if (failed == 0 && inputEnd != 0
                    && engine.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP) {
                failed = inputEnd;
            }
            if (readOp != null && (failed != 0 || inputEnd != 0)) {
                doneRead = readOp;
                readStatus = (failed != 0 ? failed : inputEnd);
                readOp = null;
            }
            if (writeOp != null && (failed != 0
                    || subWrite == null && !writeOp.buffer().hasRemaining())) {
                doneWrite = writeOp;
                writeStatus = failed;
                writeOp = null;
            }
        }
        if (doneRead != null) {
            doneRead.complete(readStatus);
        }
        if (doneWrite != null) {
            doneWrite.complete(writeStatus);
        }
    }

    /**
     * Wraps the pending write's bytes, or handshake data only, and starts
     * sending what the engine produced.
     *
     * @return whether the engine moved on
     */
    private boolean wrap(HandshakeStatus hs) throws SSLException {
        netOut.clear();
        SSLEngineResult result = engine.wrap(
                failed == 0 && writeOp != null ? writeOp.buffer() : EMPTY, netOut);
        netOut.flip();
        // the engine's output is closed, after close_notify or a failure
        if (result.getStatus() == SSLEngineResult.Status.CLOSED && failed == 0
                && writeOp != null) {
            failed = -1;
        }
        if (netOut.hasRemaining()) {
            AsyncWriteOp op = subOutput.write(new Runnable() {
                public void run() {
                    written();
                }
            }, netOut);
            subWrite = op;
            op.start();
            executor = op.executor();
        }
        return result.bytesProduced() > 0 || result.bytesConsumed() > 0
                || result.getHandshakeStatus() != hs;
    }

    /**
     * Unwraps one record from netIn into appIn; starts a sub-read when netIn
     * holds no whole record.
     *
     * @return whether the engine moved on
     */
    private boolean unwrap(HandshakeStatus hs) throws SSLException {
        SSLEngineResult result;
        netIn.flip();
        try {
            result = engine.unwrap(netIn, appIn);
        } finally {
            netIn.compact();
        }
        if (result.getStatus() == SSLEngineResult.Status.CLOSED && inputEnd == 0) {
            log.finer("close_notify received");
            inputEnd = -1;
        } else if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW
                && inputEnd == 0) {
            AsyncOp op = subInput.read(new Runnable() {
                public void run() {
                    read();
                }
            }, netIn);
            subRead = op;
            op.start();
            executor = op.executor();
        }
        return result.bytesProduced() > 0 || result.bytesConsumed() > 0
                || result.getHandshakeStatus() != hs;
    }

    /**
     * Completion of the sub-read.
     */
    private void read() {
        synchronized (this) {
            if (subRead.status() < 0) {
                inputEnd = subRead.status();
            }
            subRead = null;
        }
        pump();
    }

    /**
     * Completion of the sub-write.
     */
    private void written() {
        synchronized (this) {
            if (subWrite.status() < 0 && failed == 0) {
                failed = subWrite.status();
            }
            subWrite = null;
        }
        pump();
    }
}
