/*
 * Tests RoutingToken encoding and decoding. encode signs a route with the sender's private key for
 * a receiver certificate. decode takes the trusted signer certificates and the receiver's private
 * key entry, fills in the token's route and signing time, and returns the signer certificates.
 * decode has to refuse a token made for another receiver, one signed by an untrusted sender, and
 * bytes with one bit flipped.
 */
package com.sun.ssgd.routingtoken;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class RoutingTokenTest {

    /**
     * The store password is also used as the entry password, and the alias matches the file name.
     */
    static PrivateKeyEntry entry(String name) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("src/test/resources/" + name + ".p12")) {
            ks.load(in, pass);
        }
        return (PrivateKeyEntry) ks.getEntry(name, new KeyStore.PasswordProtection(pass));
    }

    static X509Certificate cert(PrivateKeyEntry e) {
        return (X509Certificate) e.getCertificate();
    }

    static byte[] encode(PrivateKeyEntry sender, PrivateKeyEntry receiver) throws Exception {
        return new RoutingToken("127.0.0.1:7000")
                .encode(new PrivateKeyEntry[]{sender}, new X509Certificate[]{cert(receiver)});
    }

    /**
     * Only issuer's certificate is trusted as a signer, so tokens signed by anyone else must fail.
     */
    static X509Certificate[] decode(RoutingToken token, byte[] bytes, PrivateKeyEntry receiver)
            throws Exception {
        return token.decode(bytes, new X509Certificate[]{cert(entry("issuer"))},
                new PrivateKeyEntry[]{receiver});
    }

    @Test
    void roundTrip() throws Exception {
        PrivateKeyEntry issuer = entry("issuer");
        RoutingToken sent = new RoutingToken("127.0.0.1:7000");
        byte[] bytes = sent.encode(new PrivateKeyEntry[]{issuer},
                new X509Certificate[]{cert(entry("gateway"))});
        RoutingToken token = new RoutingToken();
        X509Certificate[] signers = decode(token, bytes, entry("gateway"));
        assertEquals("127.0.0.1:7000", token.getRoute());
        // The times are compared in whole seconds; for example 12345 ms and 12000 ms both give 12.
        assertEquals(sent.getSigningTime().getTime() / 1000, token.getSigningTime().getTime() / 1000);
        assertArrayEquals(new X509Certificate[]{cert(issuer)}, signers);
    }

    @Test
    void decodeRejectsWrongReceiverUntrustedSenderAndAlteredBytes() throws Exception {
        PrivateKeyEntry gateway = entry("gateway");
        PrivateKeyEntry other = entry("other");
        byte[] altered = encode(entry("issuer"), gateway);
        // Flipping the lowest bit of the middle byte leaves the length unchanged but alters the
        // content.
        altered[altered.length / 2] ^= 1;
        // These are, in turn, a token for other rather than gateway, a token signed by other, and
        // the altered bytes.
        byte[][] tokens = {encode(entry("issuer"), other), encode(other, gateway), altered};
        for (byte[] bytes : tokens) {
            assertThrows(RoutingTokenException.class, () -> decode(new RoutingToken(), bytes, gateway));
        }
    }
}
