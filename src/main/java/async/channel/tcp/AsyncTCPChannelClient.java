/*
 * Connects TCP channels over the AsyncDispatcher of the id map entry _dispatcher. A connect op
 * opens a non-blocking SocketChannel and waits through OP_CONNECT until the connection is made
 * or refused.
 */
package async.channel.tcp;

import async.channel.AsyncChannelClient;
import async.channel.AsyncConnectOp;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Asynchronous TCP connector; addresses are host:port.
 */
public class AsyncTCPChannelClient extends AsyncChannelClient {

    private static final Logger log = Logger.getLogger(AsyncTCPChannelClient.class.getName());

    private AsyncDispatcher dispatcher;

    // the configured address, used when connect is given none
    private String address;

    /**
     * Connects to one address; completes 0 with result() the AsyncTCPChannel,
     * -3 when the connection fails.
     */
    private final class ConnectOp extends AsyncConnectOp {

        private final String address;
        private final SelectWait wait = new SelectWait(dispatcher, this, this::attempt);
        private SocketChannel socket;

        ConnectOp(Runnable completion, String address) {
            super(completion);
            this.address = address;
        }

        private void attempt() {
            try {
                if (socket == null) {
                    socket = SocketChannel.open();
                    socket.configureBlocking(false);
                    socket.connect(AsyncTCPChannel.address(address));
                }
                if (socket.finishConnect()) {
                    connected = new AsyncTCPChannel(dispatcher, socket);
                    complete(0);
                } else {
                    wait.await(socket, SelectionKey.OP_CONNECT);
                }
            } catch (Exception e) {
                log.log(Level.FINE, "connect to {0} failed: {1}", new Object[]{address, e});
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException ignore) {
                }
                complete(-3);
            }
        }

        public void start() {
            attempt();
        }

        public void cancel() {
            wait.cancel();
        }

        public Executor executor() {
            return dispatcher.executor();
        }
    }

    public AsyncTCPChannelClient() {
    }

    @Override
    public AsyncConnectOp connect(Runnable completion, String address) {
        return new ConnectOp(completion, address == null ? this.address : address);
    }

    /**
     * Takes the dispatcher from the id map entry _dispatcher and the address
     * from the optional address element.
     */
    @Override
    public void initialize(Element element, Map<String, Object> idMap)
            throws XMLConfigurationException {
        dispatcher = AsyncTCPChannel.dispatcher(element, idMap);
        address = XMLConfigurationUtils.getUniqueElementText(element, "address");
    }

    @Override
    public String toString() {
        return "TCP" + (address != null ? " " + address : "");
    }
}
