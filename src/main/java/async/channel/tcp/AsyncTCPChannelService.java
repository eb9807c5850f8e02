/*
 * Listens for TCP connections over the AsyncDispatcher of the id map entry _dispatcher. A listen
 * op binds a non-blocking ServerSocketChannel when started and keeps it until cancelled; each
 * accept op made from it takes one connection, waiting through OP_ACCEPT when none is ready.
 */
package async.channel.tcp;

import async.AsyncOp;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncChannelService;
import async.channel.AsyncListenOp;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Asynchronous TCP listener service; bindings are host:port.
 */
public class AsyncTCPChannelService extends AsyncChannelService {

    private static final Logger log = Logger.getLogger(AsyncTCPChannelService.class.getName());

    private AsyncDispatcher dispatcher;

    /**
     * Listens on one binding from start() until cancel(); completes -2 when
     * cancelled, -3 when the binding fails.
     */
    private final class ListenOp extends AsyncListenOp {

        private final String binding;
        private ServerSocketChannel server;

        // the last accept started; cancel completes it if still outstanding
        private volatile AsyncOp accepting;

        ListenOp(Runnable completion, String binding) {
            super(completion);
            this.binding = binding;
        }

        /**
         * Accepts one connection; result() is its AsyncTCPChannel.
         */
        private final class AcceptOp extends AsyncAcceptOp {

            private final SelectWait wait = new SelectWait(dispatcher, this, this::attempt);

            AcceptOp(Runnable completion) {
                super(completion);
            }

            private void attempt() {
                try {
                    SocketChannel socket = server.accept();
                    if (socket == null) {
                        wait.await(server, SelectionKey.OP_ACCEPT);
                        return;
                    }
                    socket.configureBlocking(false);
                    accepted = new AsyncTCPChannel(dispatcher, socket);
                    complete(0);
                } catch (IOException e) {
                    log.log(Level.FINE, "accept failed: {0}", e.toString());
                    complete(-3);
                }
            }

            public void start() {
                accepting = this;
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
        public AsyncAcceptOp accept(Runnable completion) {
            return new AcceptOp(completion);
        }

        public void start() {
            try {
                server = ServerSocketChannel.open();
                server.configureBlocking(false);
                server.bind(AsyncTCPChannel.address(binding));
                log.log(Level.INFO, "Listening on {0}", server.getLocalAddress());
            } catch (Exception e) {
                log.log(Level.WARNING, "Can''t listen on {0}: {1}", new Object[]{binding, e});
                complete(-3);
                cancel(); // only closes the socket: the op has completed
            }
        }

        /**
         * Closes the server socket; an outstanding accept completes -2.
         */
        public void cancel() {
            try {
                server.close();
            } catch (IOException e) {
                log.log(Level.FINE, "close failed: {0}", e.toString());
            }
            AsyncOp a = accepting;
            if (a != null) {
                a.complete(-2);
            }
            complete(-2); // cancelled
        }

        public Executor executor() {
            return dispatcher.executor();
        }
    }

    public AsyncTCPChannelService(Runnable completion) {
        super(completion);
    }

    @Override
    public AsyncListenOp listen(Runnable completion, String binding) {
        return new ListenOp(completion, binding);
    }

    /**
     * Takes the dispatcher from the id map entry _dispatcher.
     */
    @Override
    public void initialize(Element element, Map<String, Object> idMap)
            throws XMLConfigurationException {
        dispatcher = AsyncTCPChannel.dispatcher(element, idMap);
    }

    /**
     * Nothing to ready: each listen op opens its own socket.
     */
    public void start() {
    }

    /**
     * Does nothing; listen ops are cancelled one by one.
     */
    public void cancel() {
    }

    public Executor executor() {
        return dispatcher.executor();
    }

    @Override
    public String toString() {
        return "TCP";
    }
}
