/*
 * Exercises AsyncRouterChannelService over real TCP sockets, with a router built on a tcp
 * subservice, a keystore, a 1000 ms timeout and one permitted route. A client socket sends a
 * little-endian request made of a magic, a token length, a signed routing token and extra payload.
 * The tests check the 8-byte reply status, the accepted channel's connector.address property, its
 * recorded token digest, the delivered data, and that refused connections are closed. Invalid
 * configurations are checked separately.
 */
package async.channel.router;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import async.AsyncOp;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncChannel;
import async.channel.AsyncListenOp;
import async.channel.tcp.AsyncTCPChannelService;
import com.sun.ssgd.routingtoken.RoutingToken;
import config.xml.XMLConfigurationException;
import java.io.FileInputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.X509Certificate;
import java.util.Map;
import org.junit.jupiter.api.Test;
import proxy.TokenMapping;
import support.TestEnv;

class AsyncRouterChannelServiceTest {

    /**
     * This is the only route permitted for subject CN=Issuer; a token for another route, or from
     * another signer, is refused with status 2.
     */
    static final String ROUTE = "127.0.0.1:7000";
    static final String KS = "<keystore file='src/test/resources/gateway.p12' password='changeit'/>";
    static final String CONF = "<subservice>tcp</subservice><timeout>1000</timeout>" + KS
            + "<permittedRoute subject='CN=Issuer'><route>" + ROUTE + "</route></permittedRoute>";
    int port;

    /**
     * The tcp service is put in the id map as "tcp" so that the router's subservice element can
     * resolve it.
     */
    static AsyncRouterChannelService router(String settings) throws Exception {
        Map<String, Object> ids = TestEnv.idMap();
        AsyncTCPChannelService tcp = new AsyncTCPChannelService(null);
        tcp.initialize(TestEnv.xml("<service id='tcp'/>"), ids);
        ids.put("tcp", tcp);
        AsyncRouterChannelService r = new AsyncRouterChannelService(null);
        r.initialize(TestEnv.xml("<service id='router'>" + settings + "</service>"), ids);
        return r;
    }

    AsyncListenOp listening() throws Exception {
        // Takes a port the OS reports free, then releases it so the router can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        AsyncRouterChannelService r = router(CONF + "<binding>127.0.0.1:" + port + "</binding>");
        r.start();
        AsyncListenOp l = r.listen(null, null);
        l.start();
        return l;
    }

    Socket connect() throws Exception {
        // Tries 51 times at 100 ms intervals, because listening starts asynchronously and the port
        // may not be bound yet; the last failure is rethrown.
        for (int i = 0; ; i++) {
            try {
                Socket s = new Socket("127.0.0.1", port);
                s.setSoTimeout(5000);
                return s;
            } catch (ConnectException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    static KeyStore load(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream("src/test/resources/" + name + ".p12"), "changeit".toCharArray());
        return ks;
    }

    /**
     * Builds a token for the route with the sender's private key, whose alias matches its file
     * name, and passes the gateway's certificate to encode.
     */
    static byte[] token(String sender, String route) throws Exception {
        PrivateKeyEntry key = (PrivateKeyEntry) load(sender).getEntry(sender,
                new KeyStore.PasswordProtection("changeit".toCharArray()));
        X509Certificate gateway = (X509Certificate) load("gateway").getCertificate("gateway");
        return new RoutingToken(route).encode(new PrivateKeyEntry[]{key}, new X509Certificate[]{gateway});
    }

    /**
     * The layout is 4 magic bytes, a little-endian int token length, the token and then the extra
     * bytes; for example, a 100-byte token with "abc" gives 8 + 100 + 3 = 111 bytes.
     */
    static byte[] request(String magic, byte[] token, String extra) {
        return ByteBuffer.allocate(8 + token.length + extra.length()).order(ByteOrder.LITTLE_ENDIAN)
                .put(magic.getBytes()).putInt(token.length).put(token).put(extra.getBytes()).array();
    }

    /** Sends the request in two parts and returns the status of the reply. */
    static int exchange(Socket s, byte[] request) throws Exception {
        // Splitting after 5 bytes cuts the 8-byte header in two, so the router has to assemble a
        // request that arrives in pieces.
        int half = Math.min(5, request.length);
        s.getOutputStream().write(request, 0, half);
        Thread.sleep(100);
        s.getOutputStream().write(request, half, request.length - half);
        // The reply is the magic "SgdG" followed by a little-endian int status.
        byte[] reply = s.getInputStream().readNBytes(8);
        assertEquals("SgdG", new String(reply, 0, 4));
        return ByteBuffer.wrap(reply, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    static String read(AsyncChannel channel) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(16);
        TestEnv.Done done = new TestEnv.Done();
        AsyncOp op = channel.input().read(done, b);
        op.start();
        done.await();
        assertEquals(0, op.status());
        // After the read, position is the number of bytes received, at most 16.
        return new String(b.array(), 0, b.position());
    }

    @Test
    void routesValidToken() throws Exception {
        TestEnv.Done accepted = new TestEnv.Done();
        AsyncAcceptOp accept = listening().accept(accepted);
        accept.start();
        byte[] token = token("issuer", ROUTE);
        try (Socket s = connect()) {
            assertEquals(0, exchange(s, request("SgdG", token, "abc")));
            accepted.await();
            assertEquals(0, accept.status());
            // The token's route becomes the connector.address property that Gateway.connect dials.
            assertArrayEquals(new String[]{"connector.address", ROUTE}, accept.properties().get(0));
            AsyncChannel channel = accept.result();
            assertEquals(TokenMapping.getInstance().getTokenDigest(token),
                    channel.input().getAdditionalInfo().get("TOKEN"));
            // The extra bytes sent after the token arrive as the channel's first data.
            assertEquals("abc", read(channel));
            s.getOutputStream().write("xyz".getBytes());
            assertEquals("xyz", read(channel));
        }
    }

    void assertRefused(byte[] request, int status) throws Exception {
        try (Socket s = connect()) {
            assertEquals(status, exchange(s, request));
            // -1 shows the router closed the socket after sending its refusal.
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test
    void refusesBadRequestsAndCloses() throws Exception {
        listening();
        // A wrong magic with a 4-byte zero token is refused with status 1.
        assertRefused(request("SgdX", new byte[4], ""), 1);
        assertRefused(request("SgdG", token("other", ROUTE), ""), 2);
        assertRefused(request("SgdG", token("issuer", "127.0.0.1:7001"), ""), 2);
        long start = System.nanoTime();
        assertRefused(new byte[0], 1);
        // An empty request is answered with status 1 only once the 1000 ms timeout passes, which
        // the elapsed time of over 0.9 s confirms.
        assertTrue(System.nanoTime() - start > 900_000_000L);
    }

    @Test
    void refusesBadConfiguration() {
        // In turn these are: no keystore, no subservice, a non-numeric timeout, and a keystore
        // other than the gateway's.
        for (String settings : new String[]{"<subservice>tcp</subservice>", KS,
                "<subservice>tcp</subservice><timeout>soon</timeout>" + KS,
                "<subservice>tcp</subservice><keystore file='src/test/resources/issuer.p12' password='changeit'/>"}) {
            assertThrows(XMLConfigurationException.class, () -> router(settings));
        }
    }
}
