/*
 * Serves SSL on top of a plain listener service. listen creates a ListenOp wrapping the
 * sub-service's listener, and each accept creates an AcceptOp that waits for the plain accept and
 * then turns the accepted channel into an AsyncSSLChannel with a fresh server-mode SSLEngine.
 * initialize fixes everything those engines share: the SSLContext, the enabled cipher suites and
 * their ordering, and the client certificate policy. It must therefore complete before connections
 * are accepted. sslContextUpdated can later replace the context, which affects only connections
 * accepted afterwards, and negative statuses from sub-operations are passed through as failures.
 */
package async.channel.ssl;

import async.channel.AsyncAcceptOp;
import async.channel.AsyncListenOp;
import async.channel.AsyncSubChannelService;

import common.CipherSuites;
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
import javax.net.ssl.SSLParameters;

import org.w3c.dom.Element;

/**
 * Asynchronous SSL Listener service.
 *
 * <p>
 * Accepts SSL connections against a named address.
 *
 * @see AsyncListenOp
 */
final class AsyncSSLChannelService extends AsyncSubChannelService implements SSLContextWatcher {

    private static final Logger log
            = Logger.getLogger(AsyncSSLChannelService.class.getName());

    // set to true to enable debug logging
    private static final boolean debugLogging = false;

    private SSLContext context;

    /**
     * Set by initialize from the clientcerts element; when both are false, client certificates are
     * not requested.
     */
    private boolean needClientAuth = false;
    private boolean wantClientAuth = false;
    private String[] enabledCipherSuites;
    /**
     * Built once in initialize and applied to every accepted engine; its protocol list is set
     * again on each accept before use.
     */
    SSLParameters sslParams;

    /**
     * Inner class representing ListenOp for server
     */
    private final class ListenOp extends AsyncListenOp implements Runnable {

        /**
         * Created in the constructor, so start, cancel and executor can call it without a null
         * check.
         */
        AsyncListenOp subListener;

        /**
         * Inner class representing
         * AcceptOp for server
         */
        private final class AcceptOp
                extends AsyncAcceptOp implements Runnable {

            /**
             * Non-null only while an accept is in flight; run clears it, so a cancel after
             * completion does nothing.
             */
            private AsyncAcceptOp subOp;

            /**
             * Constructor.
             *
             * @param completion Task to run on completion
             */
            AcceptOp(Runnable completion) {
                super(completion);
            }

            /**
             * Starts server.
             * Start listening for incoming
             * connections from clients.
             */
            @Override
            public void start() {
                status(-4);
                // This op is the completion of the sub-accept, so run() follows the plain accept
                // and reads its status and channel from subOp.
                subOp = subListener.accept(this);
                subOp.start();
            }

            /**
             * Stops server from listening
             * to incoming clients.
             */
            @Override
            public void cancel() {
                if (subOp != null) {  // not initiated
                    subOp.cancel();
                }
            }

            /**
             * Get Executor instance for server.
             *
             * @return Executor
             */
            @Override
            public Executor executor() {
                // Uses the listener's executor rather than that of the accept sub-op.
                return ListenOp.this.executor();
            }

            /**
             * Task performed on completion of
             * accepting a client connection.
             *
             * @see Runnable
             */
            @Override
            public void run() {
                // check for error on subop
                int state = subOp.status();
                // A negative status from the plain accept is forwarded unchanged, and no engine is
                // created.
                if (state < 0) {
                    log.fine("failed " + state);
                } else {
                    // Init and start the handshake
                    log.finer("accepted");

                    // one engine for each connection
                    // Each connection gets its own engine from the current context, so a swapped
                    // context applies from the next accept on.
                    SSLEngine engine = context.createSSLEngine();

                    String[] goodProtocols
                            = SSLContextFactory.removeBadProtocols(engine.getSupportedProtocols());
                    // The shared parameters already carry the cipher suites and client auth from
                    // initialize; only the protocol list is refreshed here before setSSLParameters
                    // applies them to the engine.
                    sslParams.setProtocols(goodProtocols);

                    engine.setSSLParameters(sslParams);
                    engine.setUseClientMode(false);

                    // In SSLEngine, setting need or want clears the other, so only one is called
                    // and required takes priority; both values are already in sslParams, so this
                    // reasserts them.
                    if (needClientAuth) {
                        engine.setNeedClientAuth(needClientAuth);
                    } else if (wantClientAuth) {
                        engine.setWantClientAuth(wantClientAuth);
                    }

                    accepted = new AsyncSSLChannel(engine, subOp.result());

                    // Any non-negative sub status is reported as 0 once the SSL channel exists.
                    state = 0; // status = OK
                }
                subOp = null;
                complete(state);
            }
        }

        /**
         * Constructor, creates the underlying listener.
         *
         * @param  completion Task to be run on completion
         * @param  binding    Location of resource
         */
        ListenOp(Runnable completion, String binding) {
            super(completion);
            // The sub-listener gets this op as its completion, so run() forwards the
            // sub-listener's status when it finishes.
            subListener = subService.listen(this, binding);
        }

        /**
         * Get asynchronous accept operation.
         *
         * @param     completion Task to be run on completion
         *
         * @return                AsyncAcceptOp
         */
        @Override
        public AsyncAcceptOp accept(Runnable completion) {
            return new AcceptOp(completion);
        }

        /**
         * Initiate server listens for client connections.
         *
         * @see  AsyncListenOp
         */
        @Override
        public void start() {
            subListener.start();
        }

        /**
         * Stops server.
         *
         * @see AsyncListenOp
         */
        @Override
        public void cancel() {
            subListener.cancel();
        }

        /**
         * Get an Executor for the SSL service
         *
         * @return    Executor
         *
         * @see       Executor
         */
        @Override
        public Executor executor() {
            return subListener.executor();
        }

        /**
         * Task performed on completion
         * of the underlying listener.
         *
         * @see Runnable
         */
        @Override
        public void run() {
            complete(subListener.status());
        }
    }

    /**
     * AsyncSSLService constructor.
     *
     * @param    completion Task to be run on completion
     */
    AsyncSSLChannelService(Runnable completion) {
        super(completion);
    }

    /**
     * Returns a listen operation which can accept connections.
     *
     * @param  completion Task to be run on completion
     * @param  binding    Location of resource (i.e. network interface)
     *
     * @return            AsyncListenOp
     *
     * @see    ListenOp
     */
    @Override
    public AsyncListenOp listen(Runnable completion, String binding) {
        // A null binding reuses the configured subBinding.
        String b = (binding == null ? subBinding : binding);
        return new ListenOp(completion, b);
    }

    /**
     * Start SSL service.
     */
    @Override
    public void start() {
        super.start();
    }

    /**
     * Cancel SSL service; does nothing.
     */
    @Override
    public void cancel() {
    }

    /**
     * Get default Executor for this service.
     *
     * @return   default Executor for SSLService
     */
    @Override
    public Executor executor() {
        return subService.executor();
    }

    /**
     * Configures SSL Service.
     *
     * @param  configInformation Element which configures SSL service
     * @param  idMap             Map of all parameters
     *
     * @throws XMLConfigurationException
     */
    @Override
    public void initialize(Element configInformation, Map<String, Object> idMap)
            throws XMLConfigurationException {

        // constants
        final String TAG_KEYSTORE = "keystore";
        final String TAG_CLIENT_CERTS = "clientcerts";
        final String TAG_CLIENT_CERTS_REQUIRED = "required";
        final String TAG_CLIENT_CERTS_OPTIONAL = "optional";
        final String TAG_CLIENT_CERTS_DISABLED = "disabled";
        final String TAG_CIPHERS = "ciphersuites";

        super.initialize(configInformation, idMap);

        Element keyStore
                = XMLConfigurationUtils.getUniqueElement(configInformation,
                        TAG_KEYSTORE);

        // Used in both keystore branches, so the id map must supply it for any SSL service.
        SSLContextHandler handler
                = (SSLContextHandler) idMap.get("_sslcontexthandler");

        // A local keystore takes priority over the global context, and changes to its file rebuild
        // this context through the local listener.
        if (keyStore != null) {  // if self defines a keystore use it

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
                // On failure only a log line is written; the context from the id map stays in use
                // without updates.
                boolean added = handler.addGlobalListener(this);
                if (!added) {
                    log.log(Level.INFO,
                            "Unable to add a global listener for SSLContext");
                }
            } else {
                throw new XMLConfigurationException(
                        "Global or local keyStore required for SSL services",
                        configInformation);
            }
        }

        boolean useCipherSuitesOrder = true;
        String[] enabledCipherSuites;
        Element cipherSuitesElement
                = XMLConfigurationUtils.getUniqueElement(configInformation,
                        TAG_CIPHERS);
        // The ciphersuites element is mandatory, so configuration fails without it even when a
        // context was found.
        if (cipherSuitesElement != null) {
            enabledCipherSuites = CipherSuites.getEnabled(cipherSuitesElement);
            // The element's own setting always replaces the default of true, since an absent
            // element throws instead.
            useCipherSuitesOrder
                    = CipherSuites.getUseCipherSuitesOrder(cipherSuitesElement);
        } else {
            throw new XMLConfigurationException(
                    "No cipher suites configuration found.",
                    configInformation);
        }

        // Default if not present, do not require the client
        // to authenticate themselves, like HTTPS
        final String clientAuthValue = XMLConfigurationUtils.getUniqueElementText(
                configInformation,
                TAG_CLIENT_CERTS);

        log.log(Level.FINEST, "Client certificates : {0}", clientAuthValue);

        // Example: "required" sets needClientAuth and "optional" sets wantClientAuth. "disabled",
        // an absent element or any other text (logged at INFO) leaves both false.
        if (clientAuthValue != null) {
            if (clientAuthValue.equals(TAG_CLIENT_CERTS_REQUIRED)) {
                needClientAuth = true;
            } else if (clientAuthValue.equals(TAG_CLIENT_CERTS_OPTIONAL)) {
                wantClientAuth = true;
            } else if (!clientAuthValue.equals(TAG_CLIENT_CERTS_DISABLED)) {
                log.log(Level.INFO,
                        "Invalid Client certificates value : {0}",
                        clientAuthValue);
            }
        }

        // Built last so it captures the cipher suites, their ordering flag and the client auth
        // choice decided above.
        sslParams = new SSLParameters(enabledCipherSuites);
        sslParams.setNeedClientAuth(needClientAuth);

        sslParams.setWantClientAuth(wantClientAuth);
        sslParams.setUseCipherSuitesOrder(useCipherSuitesOrder);

    }  // initialize

    @Override
    public String toString() {
        return subService
                + (subBinding != null ? ":" + subBinding : "")
                + " <- SSL";
    }

    @Override
    public void sslContextUpdated(SSLContext updatedContext) {
        // Existing channels keep their engines; the next AcceptOp.run creates its engine from this
        // context.
        context = updatedContext;

        log.log(Level.FINEST, "Informed of an update to the SSLContext");
    }

}
