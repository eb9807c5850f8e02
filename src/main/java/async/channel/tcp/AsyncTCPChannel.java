/*
 * A TCP connection over the AsyncDispatcher. Reads and writes try the non-blocking socket first
 * and wait through OP_READ or OP_WRITE when it is not ready. Closing the socket cancels its
 * selection key, so the dispatcher would never complete a select op still waiting on it: close
 * completes an outstanding read and write -3 itself.
 */
package async.channel.tcp;

import async.AsyncOp;
import async.channel.AsyncChannel;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncWritableByteChannel;
import async.channel.AsyncWriteOp;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Asynchronous TCP channel over a connected non-blocking SocketChannel.
 */
public class AsyncTCPChannel extends AsyncChannel {

    private static final Logger log = Logger.getLogger(AsyncTCPChannel.class.getName());

    private final AsyncDispatcher dispatcher;
    private final SocketChannel socket;
    private final Input input = new Input();
    private final Output output = new Output();

    // the last read and write started; close completes them if still outstanding
    private volatile AsyncOp reading;
    private volatile AsyncOp writing;

    AsyncTCPChannel(AsyncDispatcher dispatcher, SocketChannel socket) {
        this.dispatcher = dispatcher;
        this.socket = socket;
    }

    /**
     * Parses a host:port binding or address.
     */
    static InetSocketAddress address(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, colon),
                Integer.parseInt(hostPort.substring(colon + 1)));
    }

    /**
     * Returns the AsyncDispatcher of the id map entry _dispatcher.
     *
     * @throws XMLConfigurationException when there is none
     */
    static AsyncDispatcher dispatcher(Element element, Map<String, Object> idMap)
            throws XMLConfigurationException {
        AsyncDispatcher dispatcher = (AsyncDispatcher) idMap.get("_dispatcher");
        if (dispatcher == null) {
            throw new XMLConfigurationException("Can't find the dispatcher _dispatcher", element);
        }
        return dispatcher;
    }

    private final class Input implements AsyncReadableByteChannel {

        private Map<String, String> additionalInfo;

        public AsyncOp read(Runnable completion, ByteBuffer dst) {
            return new ReadOp(completion, dst);
        }

        public void setAdditionalInfo(Map<String, String> info) {
            additionalInfo = info;
        }

        public Map<String, String> getAdditionalInfo() {
            return additionalInfo;
        }
    }

    private final class Output implements AsyncWritableByteChannel {

        public AsyncWriteOp write(Runnable completion, ByteBuffer src) {
            return new WriteOp(completion, src);
        }
    }

    /**
     * Completes 0 once at least one byte was read into dst, -1 at end of
     * stream, -3 on an I/O error.
     */
    private final class ReadOp extends AsyncOp {

        private final ByteBuffer dst;
        private final SelectWait wait = new SelectWait(dispatcher, this, this::attempt);

        ReadOp(Runnable completion, ByteBuffer dst) {
            super(completion);
            this.dst = dst;
        }

        private void attempt() {
            try {
                int n = socket.read(dst);
                if (n > 0) {
                    complete(0);
                } else if (n < 0) {
                    complete(-1); // end of stream
                } else {
                    wait.await(socket, SelectionKey.OP_READ);
                }
            } catch (IOException e) {
                log.log(Level.FINE, "read failed: {0}", e.toString());
                complete(-3);
            }
        }

        public void start() {
            reading = this;
            attempt();
        }

        public void cancel() {
            wait.cancel();
        }

        public Executor executor() {
            return dispatcher.executor();
        }
    }

    /**
     * Completes 0 once the whole buffer is written, -3 on an I/O error.
     */
    private final class WriteOp extends AsyncWriteOp {

        private final SelectWait wait = new SelectWait(dispatcher, this, this::attempt);

        WriteOp(Runnable completion, ByteBuffer src) {
            super(completion, src);
        }

        private void attempt() {
            try {
                socket.write(buffer());
                if (buffer().hasRemaining()) {
                    wait.await(socket, SelectionKey.OP_WRITE);
                } else {
                    complete(0);
                }
            } catch (IOException e) {
                log.log(Level.FINE, "write failed: {0}", e.toString());
                complete(-3);
            }
        }

        public void start() {
            writing = this;
            attempt();
        }

        public void cancel() {
            wait.cancel();
        }

        public Executor executor() {
            return dispatcher.executor();
        }
    }

    @Override
    public AsyncReadableByteChannel input() {
        return input;
    }

    @Override
    public AsyncWritableByteChannel output() {
        return output;
    }

    /**
     * Closes the socket; a read or write still outstanding completes -3.
     */
    @Override
    public void close() throws IOException {
        socket.close();
        AsyncOp r = reading;
        AsyncOp w = writing;
        if (r != null) {
            r.complete(-3);
        }
        if (w != null) {
            w.complete(-3);
        }
    }

    @Override
    public boolean isOpen() {
        return socket.isOpen();
    }

    @Override
    public String toString() {
        InetSocketAddress peer = (InetSocketAddress) socket.socket().getRemoteSocketAddress();
        return "TCP " + peer.getAddress().getHostAddress() + ":" + peer.getPort();
    }
}
