/*
 * Keeps SSL contexts in step with their keystore files. Each watched file has one Watch holding
 * its keystore element, its level and its watchers. A dispatcher timer, re-armed after every run,
 * compares each file's modification time with the one last seen; on a change the context is
 * rebuilt and handed to the watchers, which use it for later connections.
 */
package common.watch;

import async.dispatch.AsyncDispatcher;

import common.KeyStoreFactory;
import common.SSLContextFactory;
import common.SSLContextFactory.ContextLevel;

import config.xml.XMLConfigurationException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.w3c.dom.Element;

/**
 * Polls keystore files and rebuilds their SSL contexts when they change.
 */
public class SSLContextHandler {

    private static final Logger log = Logger.getLogger(SSLContextHandler.class.getName());

    private final AsyncDispatcher dispatcher;
    private final Map<String, Object> idMap;
    private final long pollMillis;

    /**
     * The top-level keystore's watch, null when there is none.
     */
    private final Watch global;

    /**
     * Local watches by keystore file; listeners of one file share one context,
     * built from the keystore element first given for it.
     */
    private final Map<String, Watch> locals = new HashMap<String, Watch>();

    /**
     * One watched keystore file and the watchers of its context.
     */
    private final class Watch {

        private final String file;
        private final Element keyStore;
        private final ContextLevel level;
        private final ArrayList<SSLContextWatcher> watchers = new ArrayList<SSLContextWatcher>();
        private long lastModified;

        Watch(String file, Element keyStore, ContextLevel level) {
            this.file = file;
            this.keyStore = keyStore;
            this.level = level;
            this.lastModified = new File(file).lastModified();
        }

        /**
         * Rebuilds the context if the file changed. A failed rebuild keeps the
         * old context and is tried again at the next poll.
         */
        void check() {
            long modified = new File(file).lastModified();
            if (modified == lastModified) {
                return;
            }
            try {
                SSLContext context = new SSLContextFactory(new KeyStoreFactory(keyStore, idMap),
                        keyStore).initializeSSLContext(level);
                lastModified = modified;
                log.log(Level.INFO, "Keystore {0} changed, SSL context rebuilt", file);
                for (SSLContextWatcher watcher : watchers) {
                    watcher.sslContextUpdated(context);
                }
            } catch (XMLConfigurationException e) {
                log.log(Level.WARNING, "Keeping the old SSL context: {0}", e.getMessage());
            }
        }
    }

    /**
     * Starts polling every pollMillis on the dispatcher's timer.
     *
     * @param globalKeyStore the top-level keystore element, or null
     */
    public SSLContextHandler(AsyncDispatcher dispatcher, Element globalKeyStore,
            Map<String, Object> idMap, long pollMillis) {
        this.dispatcher = dispatcher;
        this.idMap = idMap;
        this.pollMillis = pollMillis;
        this.global = (globalKeyStore == null ? null
                : new Watch(new KeyStoreFactory(globalKeyStore, idMap).getKeyStoreFile(),
                        globalKeyStore, ContextLevel.GLOBAL));
        arm();
    }

    /**
     * Tells watcher of each context rebuilt from keyStoreFile.
     */
    public synchronized void addLocalListener(String keyStoreFile, Element keyStore,
            SSLContextWatcher watcher) {
        Watch watch = locals.get(keyStoreFile);
        if (watch == null) {
            watch = new Watch(keyStoreFile, keyStore, ContextLevel.LOCAL);
            locals.put(keyStoreFile, watch);
        }
        watch.watchers.add(watcher);
    }

    /**
     * Tells watcher of each rebuilt global context.
     *
     * @return false when no global keystore is configured
     */
    public synchronized boolean addGlobalListener(SSLContextWatcher watcher) {
        if (global == null) {
            return false;
        }
        global.watchers.add(watcher);
        return true;
    }

    private void arm() {
        dispatcher.timeout(new Runnable() {
            public void run() {
                poll();
            }
        }, pollMillis).start();
    }

    private synchronized void poll() {
        if (global != null) {
            global.check();
        }
        for (Watch watch : locals.values()) {
            watch.check();
        }
        arm();
    }
}
