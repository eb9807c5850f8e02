/*
 * The start of the gateway. Reads the configuration file, makes the executor and the dispatcher,
 * the global SSL context and the SSLContextHandler, creates and initializes each configured
 * service and client in document order, then for each proxy element accepts the channels of its
 * service, connects its client to each channel's connector.address and relays bytes both ways.
 */
package proxy;

import async.AsyncOp;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncChannel;
import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelService;
import async.channel.AsyncConnectOp;
import async.channel.AsyncListenOp;
import async.dispatch.AsyncDispatcher;

import common.KeyStoreFactory;
import common.SSLContextFactory;
import common.watch.SSLContextHandler;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs the gateway that the configuration file names.
 */
public class Gateway {

    private static final Logger log = Logger.getLogger(Gateway.class.getName());

    /** How often the SSLContextHandler looks for changed keystore files. */
    private static final long KEYSTORE_POLL_INTERVAL = 10000L;
    /**
     * A Relay allocates a fresh buffer of this size for every read, so one read and its following
     * write move at most 16384 bytes.
     */
    private static final int RELAY_BUFFER_SIZE = 16384;

    /**
     * The registry passed to every initialize call. It holds the dispatcher, the global SSL
     * context and the SSLContextHandler under underscore-prefixed keys, plus each service and
     * client under its id, so an element can only find objects registered before it.
     */
    private final Map<String, Object> idMap = new HashMap<String, Object>();

    /**
     * Starts the gateway of the configuration file args[0]. A configuration
     * error prints its message and exits with status 1.
     */
    public static void main(String[] args) throws Exception {
        // A wrong argument count exits with status 2, kept apart from status 1 for configuration
        // errors.
        if (args.length != 1) {
            System.err.println("usage: java -jar <gateway jar> <configuration file>");
            System.exit(2);
        }
        try {
            new Gateway().start(new File(args[0]));
        } catch (XMLConfigurationException e) {
            System.err.println("Configuration error: " + e.getMessage());
            System.exit(1);
        }
    }

    private void start(File file) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(file).getDocumentElement();

        // init is called on the dispatcher before it is handed to the cached pool to run as a
        // task.
        ExecutorService executor = Executors.newCachedThreadPool();
        AsyncDispatcher dispatcher = new AsyncDispatcher(executor);
        dispatcher.init();
        executor.execute(dispatcher);
        // The dispatcher is registered before any service or client is initialized, so their
        // initialize calls can look it up.
        idMap.put("_dispatcher", dispatcher);

        // This throws when the root has several keystore children and returns null when it has
        // none.
        Element keyStore = XMLConfigurationUtils.getUniqueElement(root, "keystore");
        if (keyStore != null) {
            SSLContextFactory factory = new SSLContextFactory(
                    new KeyStoreFactory(keyStore, idMap), keyStore);
            // The global context is built eagerly, so an unreadable global keystore stops startup
            // with a configuration error.
            idMap.put("_sslcontext",
                    factory.initializeSSLContext(SSLContextFactory.ContextLevel.GLOBAL));
        }
        // The handler is created even when keyStore is null, so local keystores can still register
        // listeners; its constructor arms the first poll.
        idMap.put("_sslcontexthandler",
                new SSLContextHandler(dispatcher, keyStore, idMap, KEYSTORE_POLL_INTERVAL));

        // Children are handled in one pass in document order, so a proxy element must come after
        // the service and client it names, because proxy looks them up in idMap when it is
        // reached.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element element = (Element) n;
            String tag = element.getTagName();
            // Other tags, the keystore element among them, are skipped here.
            if (tag.equals("service") || tag.equals("client")) {
                create(element, tag.equals("service"));
            } else if (tag.equals("proxy")) {
                proxy(element);
            }
        }
    }

    /**
     * Creates the service or client of the element's class attribute, puts it
     * into the id map under its id and initializes it.
     */
    private void create(Element element, boolean service) throws XMLConfigurationException {
        String className = element.getAttribute("class");
        Object created;
        try {
            // A service class needs a constructor taking a Runnable, which gets null, and a client
            // class needs a no-argument one; setAccessible lets non-public constructors be used.
            Constructor<?> constructor = service
                    ? Class.forName(className).getDeclaredConstructor(Runnable.class)
                    : Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            created = service ? constructor.newInstance((Runnable) null) : constructor.newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new XMLConfigurationException("Can't create " + className + ": " + e, element);
        }
        // The object is registered before initialize runs, and a repeated id replaces the earlier
        // entry in the map.
        idMap.put(element.getAttribute("id"), created);
        if (service) {
            ((AsyncChannelService) created).initialize(element, idMap);
        } else {
            ((AsyncChannelClient) created).initialize(element, idMap);
        }
        log.log(Level.FINE, "Created {0}", created);
    }

    /**
     * Starts the service the proxy element names and accepts its channels,
     * relaying each to the client it names.
     */
    private void proxy(Element element) throws XMLConfigurationException {
        Object service = idMap.get(element.getAttribute("service"));
        Object client = idMap.get(element.getAttribute("client"));
        // instanceof is false for null as well, so an unknown id and an id of the wrong kind both
        // end here.
        if (!(service instanceof AsyncChannelService) || !(client instanceof AsyncChannelClient)) {
            throw new XMLConfigurationException("Unknown service or client", element);
        }
        AsyncChannelService channelService = (AsyncChannelService) service;
        channelService.start();
        final AsyncListenOp listener = channelService.listen(null, null);
        // The listen operation is expected to last for the gateway's whole life, so its completion
        // is treated as fatal and exits with status 1.
        listener.completion(new Runnable() {
            public void run() {
                log.log(Level.SEVERE, "Listening on {0} ended: status {1}",
                        new Object[]{service, listener.status()});
                System.exit(1);
            }
        });
        listener.start();
        log.log(Level.INFO, "Proxying {0} to {1}", new Object[]{service, client});
        // This queues the first accept; every accept completion queues the next one.
        acceptNext(listener, (AsyncChannelClient) client);
    }

    private void acceptNext(final AsyncListenOp listener, final AsyncChannelClient client) {
        final AsyncAcceptOp accept = listener.accept(null);
        accept.completion(new Runnable() {
            public void run() {
                // The next accept is queued before this result is handled, so a failed accept or a
                // slow connect never stops further channels from being accepted.
                acceptNext(listener, client);
                if (accept.status() == 0) {
                    connect(accept.result(), accept.properties(), client);
                } else {
                    log.log(Level.FINE, "Accept failed: status {0}", accept.status());
                }
            }
        });
        accept.start();
    }

    private void connect(final AsyncChannel accepted, Vector<String[]> properties,
            AsyncChannelClient client) {
        // The last connector.address property wins; when there is none, null is passed to
        // client.connect.
        String address = null;
        if (properties != null) {
            for (String[] property : properties) {
                if (property[0].equals("connector.address")) {
                    address = property[1];
                }
            }
        }
        final AsyncConnectOp connect = client.connect(null, address);
        final String to = address;
        connect.completion(new Runnable() {
            public void run() {
                if (connect.status() != 0) {
                    log.log(Level.WARNING, "Failed to connect {0} to {1} : status {2}",
                            new Object[]{accepted, to, connect.status()});
                    close(accepted);
                    return;
                }
                // When the accepted input carries a TOKEN entry, the time of this successful
                // connect is recorded under it; the router test shows that entry is the token's
                // SHA-256 hex digest.
                Map<String, String> info = accepted.input().getAdditionalInfo();
                if (info != null && info.get("TOKEN") != null) {
                    TokenMapping.getInstance().setMapping(info.get("TOKEN"), new Date());
                }
                log.log(Level.FINE, "Relaying {0} to {1}", new Object[]{accepted, connect.result()});
                // Both directions share one Relay, so whichever side ends first closes both
                // channels, and does so once.
                Relay relay = new Relay(accepted, connect.result());
                relay.pump(accepted, connect.result());
                relay.pump(connect.result(), accepted);
            }
        });
        connect.start();
    }

    /**
     * A failed close is only logged at FINE, since the channel is being dropped either way.
     */
    private static void close(AsyncChannel channel) {
        try {
            channel.close();
        } catch (IOException ioe) {
            log.log(Level.FINE, "Failed to close channel {0} : {1}", new Object[]{channel, ioe});
        }
    }

    /**
     * Copies bytes both ways between two channels until either side ends,
     * then closes both.
     */
    private static final class Relay {
        private final AsyncChannel a;
        private final AsyncChannel b;
        /**
         * Guarded by the Relay's monitor, because the two pump directions can reach end at the
         * same time.
         */
        private boolean ended = false;

        Relay(AsyncChannel a, AsyncChannel b) {
            this.a = a;
            this.b = b;
        }

        /**
         * Each round reads into a new buffer, writes the bytes read, and calls pump again only
         * after the write completes. So each direction has at most one read or write pending, and
         * bytes keep their order.
         */
        void pump(final AsyncChannel from, final AsyncChannel to) {
            final ByteBuffer buffer = ByteBuffer.allocate(RELAY_BUFFER_SIZE);
            final AsyncOp read = from.input().read(null, buffer);
            read.completion(new Runnable() {
                public void run() {
                    // A negative status ends both directions; zero or more goes on to the write.
                    if (read.status() < 0) {
                        end();
                        return;
                    }
                    // flip limits the write to the bytes this read placed in the buffer.
                    buffer.flip();
                    final AsyncOp write = to.output().write(null, buffer);
                    write.completion(new Runnable() {
                        public void run() {
                            if (write.status() < 0) {
                                end();
                            } else {
                                pump(from, to);
                            }
                        }
                    });
                    write.start();
                }
            });
            read.start();
        }

        private void end() {
            // The flag is tested and set under the lock, but the closes run outside it; a second
            // caller returns at once.
            synchronized (this) {
                if (ended) {
                    return;
                }
                ended = true;
            }
            log.log(Level.FINE, "Relay of {0} and {1} ended", new Object[]{a, b});
            close(a);
            close(b);
        }
    }
}
