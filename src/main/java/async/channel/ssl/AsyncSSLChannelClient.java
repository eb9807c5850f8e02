/*
 * Builds client-side SSL connections in two stages. The wrapped sub-client connects first, and
 * when that completes a client-mode SSLEngine is created and the resulting channel is wrapped in
 * an AsyncSSLChannel. initialize chooses the SSLContext, either one built from a local keystore
 * element or the global one from the id map, and registers for updates. sslContextUpdated swaps
 * the context so that later connections use it. Each ConnectOp passes itself as the completion of
 * the sub-connect, so its run method is the hop between the plain layer and the SSL layer.
 */
package async.channel.ssl;

import async.channel.AsyncConnectOp;
import async.channel.AsyncSubChannelClient;

import common.KeyStoreFactory;
import common.SSLContextFactory;
import common.watch.SSLContextHandler;
import common.watch.SSLContextWatcher;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.w3c.dom.Element;

/**
 * Asynchronous SSL Connector.
 *
 * Creates SSL connections against a named address.
 *
 * @see AsyncConnectOp
 */
final class AsyncSSLChannelClient extends AsyncSubChannelClient
        implements SSLContextWatcher {

    /**
     * Logger instance for SSL client
     */
    private static final Logger log = Logger.getLogger(
            AsyncSSLChannelClient.class.getName());

    /**
     * SSLContext
     */
    private SSLContext context;

    /**
     * Inner class representing ConnectOp for SSLCLient
     */
    private final class ConnectOp
            extends AsyncConnectOp implements Runnable {

        /**
         * Null until start runs, which is why cancel checks it.
         */
        private AsyncConnectOp subOp;
        private String subAddress;

        /**
         * Class Constructor.
         *
         * @param     completion   Task to run on completion
         * @param     subAddress   String representing peer address
         */
        ConnectOp(Runnable completion,
                String subAddress) {
            // The caller's completion is held by the base op and runs when run() calls complete.
            super(completion);
            this.subAddress = subAddress;
        }

        /**
         * Initiates connection to server.
         */
        @Override
        public void start() {
            // Passing this as the completion makes run() execute once the plain connection
            // finishes.
            subOp = subClient.connect(this, subAddress);
            subOp.start();
        }

        /**
         * Cancel connection.
         */
        @Override
        public void cancel() {
            if (subOp != null) {  // not initiated, no real connector
                subOp.cancel();
            }
        }

        /**
         * Get Executor for the task
         * connecting to the server.
         *
         * @return    Executor instance
         */
        @Override
        public Executor executor() {
            return subOp.executor();
        }

        /**
         * Task called on completion of
         * connection to the server.
         *
         * @see Runnable
         */
        @Override
        public void run() {
            log.finer("connected");

            // The engine is created at completion time, so it uses whichever context is current
            // then, including one swapped in by sslContextUpdated after connect was called.
            SSLEngine engine =
                    context.createSSLEngine();
            engine.setUseClientMode(true);

            // Protocols that the shared factory filters out are disabled on every client engine.
            String[] goodProtocols =
                    SSLContextFactory.removeBadProtocols(engine.
                    getSupportedProtocols());

            engine.setEnabledProtocols(goodProtocols);

            // Only a zero status yields a channel; any other status is forwarded unchanged and
            // connected is not set.
            if (subOp.status() == 0) {
                connected = new AsyncSSLChannel(engine,
                        subOp.result());
            }
            complete(subOp.status());
        }
    }

    /**
     * Constructor
     */
    AsyncSSLChannelClient() {
        // Both start null here; connect falls back to the address field when it is called with
        // null.
        subClient = null;
        address = null;
    }

    /**
     * Makes asynchronous connection attempt to server.
     *
     * @param  completion   Task to run on completion
     * @param  address      String representing peer address
     *
     * @return AsyncConnectOp   ConnectOp
     */
    @Override
    public AsyncConnectOp connect(Runnable completion, String address) {
        // Example: connect(cb, null) uses the stored address, while connect(cb, "x") overrides it
        // for this op only.
        String s = (address == null ? this.address : address);
        return new ConnectOp(completion, s);
    }

    /**
     * Configures SSL client
     *
     * @param  element   Element which configures SSL service
     * @param  idMap     Map of all parameters
     *
     * @throws XMLConfigurationException  XMLConfigurationException
     */
    @Override
    public void initialize(Element element, Map<String, Object> idMap)
            throws XMLConfigurationException {

        // constants
        final String TAG_KEYSTORE = "keystore";

        super.initialize(element, idMap);

        Element keyStore =
                XMLConfigurationUtils.getUniqueElement(element,
                TAG_KEYSTORE);

        // Used in both keystore branches, so the id map must hold it whenever an SSL client is
        // configured.
        SSLContextHandler handler =
                (SSLContextHandler) idMap.get("_sslcontexthandler");

        // A local keystore takes priority over the global context, and its context is rebuilt on
        // file changes through the local listener.
        if (keyStore != null) { // if self defines a keyStore, use it

            // Get the keystore factory
            KeyStoreFactory keyStoreFactory = new KeyStoreFactory(keyStore,
                    idMap);

            // Create the factory and SSL context
            SSLContextFactory ctxFactory = new SSLContextFactory(keyStoreFactory,
                    keyStore);

            context = ctxFactory.initializeSSLContext(SSLContextFactory.
                    ContextLevel.LOCAL);

            // start listening to keystore changes
            handler.addLocalListener(keyStoreFactory.getKeyStoreFile(),
                    keyStore,
                    this);
        } else { // if no keystore but _sslcontext in idMap use global SSLContext
            if (idMap.containsKey("_sslcontext")) {

                context = (SSLContext) idMap.get("_sslcontext");
                log.fine(
                        "No local SSL context found, using global SSL context");
                // If registration fails, the context captured here stays in use and is not
                // refreshed.
                boolean added = handler.addGlobalListener(this);
                if (!added) {
                    log.log(Level.INFO,
                            "Unable to add a global listener for SSLContext");
                }
            } else {
                throw new XMLConfigurationException(
                        "Global or local keyStore required for SSL services",
                        element);
            }
        }

    } // initialize

    @Override
    public String toString() {
        return subClient
                + (address != null ? ":" + address : "")
                + " -> SSL";
    }

    @Override
    public void sslContextUpdated(SSLContext updatedContext) {
        // Only ConnectOps that complete after this call see the new context; channels already
        // created keep their engines.
        context = updatedContext;
        log.log(Level.FINEST, "Informed of an update to the SSLContext");
    }
}
