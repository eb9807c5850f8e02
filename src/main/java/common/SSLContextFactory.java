package common;

import config.xml.XMLConfigurationException;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.w3c.dom.Element;

/**
 * Builds a TLS SSLContext whose key managers and trust managers both come
 * from one keystore, opened with that keystore's password.
 */
public class SSLContextFactory {

    private static final Logger log = Logger.getLogger(SSLContextFactory.class.getName());

    /**
     * Whether the context serves the whole gateway (top-level keystore) or
     * one service or client (its own keystore).
     */
    public enum ContextLevel { GLOBAL, LOCAL }

    private final KeyStoreFactory keyStoreFactory;
    private final Element keyStoreElement;

    public SSLContextFactory(KeyStoreFactory keyStoreFactory, Element keyStore) {
        this.keyStoreFactory = keyStoreFactory;
        this.keyStoreElement = keyStore;
    }

    /**
     * Loads the keystore and builds the context from it.
     *
     * @throws XMLConfigurationException when the keystore cannot be read or
     *         its keys cannot be used
     */
    public SSLContext initializeSSLContext(ContextLevel level) throws XMLConfigurationException {
        KeyStore keyStore = keyStoreFactory.initializeKeyStore();
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keyStoreFactory.getKeyStorePass());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            log.log(Level.FINE, "{0} SSL context from {1}",
                    new Object[]{level, keyStoreFactory.getKeyStoreFile()});
            return context;
        } catch (GeneralSecurityException e) {
            throw new XMLConfigurationException("Can't initialize " + level + " SSL context from "
                    + keyStoreFactory.getKeyStoreFile() + ": " + e, keyStoreElement);
        }
    }

    /**
     * Returns the protocols without SSLv2Hello and SSLv3.
     */
    public static String[] removeBadProtocols(String[] protocols) {
        ArrayList<String> good = new ArrayList<String>();
        for (String p : protocols) {
            if (!p.equals("SSLv2Hello") && !p.equals("SSLv3")) {
                good.add(p);
            }
        }
        return good.toArray(new String[0]);
    }
}
