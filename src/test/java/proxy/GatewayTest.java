/*
 * Runs proxy.Gateway end to end in a child JVM with a generated XML configuration. The TCP service
 * sits under an SSL service on a chosen port. A router service on top of that holds gateway.p12
 * and permits the CN=Issuer subject to route to the echo server's port. The proxy joins the router
 * to a TCP client. The test sends a framed routing token over TLS and then a payload, and expects
 * a reply frame followed by the echoed payload. A second test checks that a bad subservice id
 * makes the process exit with 1 and print that id.
 */
package proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.ssgd.routingtoken.RoutingToken;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class GatewayTest {

    static final String RES = "src/test/resources/";

    static Process gateway(String services, int port, int echoPort) throws Exception {
        // The configuration is written to a temporary file that is deleted when the test JVM
        // exits.
        File config = File.createTempFile("gateway", ".xml");
        config.deleteOnExit();
        Files.writeString(config.toPath(), "<gateway><keystore file='" + RES + "server.p12' password='changeit'/>"
                + "<service id='tcp' class='async.channel.tcp.AsyncTCPChannelService'/>"
                + "<service id='ssl' class='async.channel.ssl.AsyncSSLChannelService'><subservice>" + services
                + "</subservice><binding>127.0.0.1:" + port + "</binding><ciphersuites/></service>"
                + "<service id='router' class='async.channel.router.AsyncRouterChannelService'><subservice>ssl</subservice>"
                + "<keystore file='" + RES + "gateway.p12' password='changeit'/>"
                + "<permittedRoute subject='CN=Issuer'><route>127.0.0.1:" + echoPort + "</route></permittedRoute></service>"
                + "<client id='tcpclient' class='async.channel.tcp.AsyncTCPChannelClient'/>"
                + "<proxy service='router' client='tcpclient'/></gateway>");
        // The child gets the JDK's internal sun.security pkcs, util and x509 packages exported to
        // unnamed modules, and uses the same java binary and classpath.
        String exports = "java.base/sun.security.%s=ALL-UNNAMED";
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports", String.format(exports, "pkcs"), "--add-exports", String.format(exports, "util"),
                "--add-exports", String.format(exports, "x509"), "-cp", System.getProperty("java.class.path"),
                "proxy.Gateway", config.getPath()).redirectErrorStream(true).start();
    }

    static KeyStore keyStore(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(RES + name), "changeit".toCharArray());
        return ks;
    }

    @Test
    void relaysRoutedConnection() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Echo server on loopback: one thread accepts a single connection and copies its input
        // back until end of stream.
        ServerSocket echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = echo.accept()) {
                s.getInputStream().transferTo(s.getOutputStream());
            } catch (Exception ignored) {
            }
        }).start();
        Process gateway = gateway("tcp", port, echo.getLocalPort());
        try {
            KeyStore issuer = keyStore("issuer.p12");
            // The token routes to the echo port, is signed with issuer's key, and is made for the
            // gateway's certificate.
            byte[] token = new RoutingToken("127.0.0.1:" + echo.getLocalPort()).encode(
                    new KeyStore.PrivateKeyEntry[]{(KeyStore.PrivateKeyEntry) issuer.getEntry("issuer",
                            new KeyStore.PasswordProtection("changeit".toCharArray()))},
                    new X509Certificate[]{(X509Certificate) keyStore("gateway.p12").getCertificate("gateway")});
            // Trust anchors come from client.p12; the TLS context has no key managers, so no
            // client certificate is sent.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(keyStore("client.p12"));
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, tmf.getTrustManagers(), null);
            Socket socket = null;
            // Up to 50 attempts 200 ms apart, about 10 s, while the child JVM starts and binds; a
            // refused connect throws ConnectException.
            for (int i = 0; socket == null && i < 50; ++i) {
                try {
                    socket = tls.getSocketFactory().createSocket("127.0.0.1", port);
                } catch (java.net.ConnectException e) {
                    Thread.sleep(200);
                }
            }
            // If all attempts were refused, socket is still null here and the test fails.
            socket.setSoTimeout(10000);
            // Frame layout: the 4 marker bytes, the token length as a little-endian int, then the
            // token. For example, a 1000-byte token gives a 1008-byte frame whose length bytes are
            // E8 03 00 00.
            socket.getOutputStream().write(ByteBuffer.allocate(8 + token.length).order(ByteOrder.LITTLE_ENDIAN)
                    .put("SgdG".getBytes()).putInt(token.length).put(token).array());
            // The payload follows the frame at once, without waiting for any reply.
            socket.getOutputStream().write("hello".getBytes());
            // 13 bytes = 4 marker bytes + a 4-byte length of zero + the 5 echoed bytes of "hello".
            byte[] reply = new byte[13];
            new DataInputStream(socket.getInputStream()).readFully(reply);
            assertArrayEquals("SgdG\0\0\0\0hello".getBytes(), reply);
            socket.close();
        } finally {
            // The child is destroyed even when an assertion fails, so no gateway process outlives
            // the test.
            gateway.destroy();
            echo.close();
        }
    }

    @Test
    void configurationErrorExits() throws Exception {
        // The bad subservice id makes configuration fail, so ports 1 and 1 are never bound.
        Process gateway = gateway("nosuchservice", 1, 1);
        // The child gets up to 30 s to exit on its own.
        assertTrue(gateway.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, gateway.exitValue());
        InputStream out = gateway.getInputStream();
        assertTrue(new String(out.readAllBytes()).contains("nosuchservice"));
    }
}
