/*
 * Reads a keystore element's file, password and type attributes once, at construction, and loads a
 * KeyStore from that file on each initializeKeyStore call. The password and file path are exposed
 * so that SSLContextFactory can unlock keys with the same password and name the file in its
 * messages.
 */
package common;

import config.xml.XMLConfigurationException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Opens the keystore a keystore element names: attributes file, password and
 * the optional type (default KeyStore.getDefaultType()).
 */
public class KeyStoreFactory {

    private static final Logger log = Logger.getLogger(KeyStoreFactory.class.getName());

    private final Element keyStoreElement;
    private final String file;
    private final char[] password;
    private final String type;

    public KeyStoreFactory(Element keyStore, Map<String, Object> idMap) {
        this.keyStoreElement = keyStore;
        this.file = keyStore.getAttribute("file");
        this.password = keyStore.getAttribute("password").toCharArray();
        String t = keyStore.getAttribute("type");
        // getAttribute returns an empty string for an absent attribute, so this one test covers
        // both a missing and an empty type.
        this.type = t.equals("") ? KeyStore.getDefaultType() : t;
    }

    /**
     * Loads the keystore from its file.
     *
     * @throws XMLConfigurationException when it cannot be read
     */
    public KeyStore initializeKeyStore() throws XMLConfigurationException {
        // Each call reopens the file, so a context rebuilt after a change sees the file's current
        // contents; try-with-resources closes the stream on both success and failure.
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance(type);
            keyStore.load(in, password);
            return keyStore;
        } catch (IOException | GeneralSecurityException e) {
            log.log(Level.WARNING, "Failed to load keystore {0} : {1}", new Object[]{file, e});
            // I/O errors and key-format or wrong-password errors alike become one configuration
            // error tagged with the keystore element.
            throw new XMLConfigurationException(
                    "Can't load keystore " + file + ": " + e, keyStoreElement);
        }
    }

    public char[] getKeyStorePass() {
        // Returns the field's own array, so anything written into it changes the password used by
        // later loads.
        return password;
    }

    public String getKeyStoreFile() {
        return file;
    }
}
