/*
 * Tests RoutingTokenGateway admission. A token passes only if its route is permitted for a
 * certificate in the sender array, and only if its signing time lies within the issue tolerance of
 * now. With the tolerance set to 15 s, a token 10 s old is admitted while tokens 20 s in the past
 * or future are refused. After setIssueTolerance(60), offsets of -50 s and +50 s are admitted.
 */
package com.sun.ssgd.routingtoken;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.jupiter.api.Test;

class RoutingTokenGatewayTest {

    /**
     * The alias of the certificate is the same as the file name.
     */
    static X509Certificate cert(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream("src/test/resources/" + name + ".p12"), "changeit".toCharArray());
        return (X509Certificate) ks.getCertificate(name);
    }

    static RoutingToken token(String route, long offsetSeconds) {
        return new RoutingToken(route, new Date(System.currentTimeMillis() + offsetSeconds * 1000));
    }

    @Test
    void admitsOnlyPermittedSenderRouteAndTime() throws Exception {
        // Issuer's certificate is second in this array and the token is still admitted, while the
        // array holding only other is refused.
        X509Certificate[] issuer = {cert("other"), cert("issuer")};
        X509Certificate[] other = {cert("other")};
        RoutingTokenGateway gateway = new RoutingTokenGateway(15);
        assertThrows(RoutingTokenGatewayException.class,
                () -> gateway.checkAdmission(token("127.0.0.1:7000", 0), issuer));

        gateway.addPermittedRouteForSenderCertId("cn=issuer", "127.0.0.1:7000");
        gateway.checkAdmission(token("127.0.0.1:7000", -10), issuer);
        assertThrows(RoutingTokenGatewayException.class,
                () -> gateway.checkAdmission(token("127.0.0.1:7001", 0), issuer));
        assertThrows(RoutingTokenGatewayException.class,
                () -> gateway.checkAdmission(token("127.0.0.1:7000", 0), other));
        assertThrows(RoutingTokenGatewayException.class,
                () -> gateway.checkAdmission(token("127.0.0.1:7000", -20), issuer));
        assertThrows(RoutingTokenGatewayException.class,
                () -> gateway.checkAdmission(token("127.0.0.1:7000", 20), issuer));

        gateway.setIssueTolerance(60);
        gateway.checkAdmission(token("127.0.0.1:7000", -50), issuer);
        gateway.checkAdmission(token("127.0.0.1:7000", 50), issuer);
    }
}
