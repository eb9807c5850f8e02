/*
 * Tests the SSL channel service and client layered over the TCP channel layer, with a plain JSSE
 * socket as the other peer. setUp fills an id map with a running dispatcher, an SSL context
 * handler, and TCP service and client entries whose ids the SSL XML names in subservice and
 * subclient. listen starts a listening SSL service on a free port. accept and run start an op and
 * block on its completion. exchange then checks a ping/pong round trip. The tests cover service
 * and client use, required client certificates, keystore reload, and refused configurations.
 */
package async.channel.ssl;

import static org.junit.jupiter.api.Assertions.*;

import async.AsyncOp;
import async.channel.*;
import async.channel.tcp.*;
import async.dispatch.AsyncDispatcher;
import common.*;
import common.SSLContextFactory.ContextLevel;
import common.watch.SSLContextHandler;
import config.xml.XMLConfigurationException;
import java.io.IOException;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.util.Map;
import javax.net.ssl.*;
import org.junit.jupiter.api.*;
import org.w3c.dom.Element;
import support.TestEnv;
import support.TestEnv.Done;

@Timeout(60)
class AsyncSSLChannelTest {
    static final String RES = "src/test/resources/";
    /**
     * Each test gets a fresh map with its own dispatcher; services and clients built in the test
     * read their dependencies from it.
     */
    Map<String, Object> m;
    /**
     * Set by listen, and connect dials it, so listen has to run before connect.
     */
    int port;

    @BeforeEach
    void setUp() throws Exception {
        m = TestEnv.idMap();
        // Registered before any SSL service is initialized from this map; refresh fetches this
        // same instance to hear about keystore reloads.
        m.put("_sslcontexthandler", new SSLContextHandler((AsyncDispatcher) m.get("_dispatcher"), null, m, 50));
        AsyncTCPChannelService tcp = new AsyncTCPChannelService(null);
        tcp.initialize(TestEnv.xml("<service/>"), m);
        // Stored as "tcp" and "tcpc" because those are the ids the SSL XML configurations give in
        // subservice and subclient.
        m.put("tcp", tcp);
        AsyncTCPChannelClient tc = new AsyncTCPChannelClient();
        tc.initialize(TestEnv.xml("<client/>"), m);
        m.put("tcpc", tc);
    }

    AsyncListenOp listen(String keyStore, String certs) throws Exception {
        // Binding port 0 makes the OS choose a free port; the socket is closed so the SSL service
        // can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        AsyncSSLChannelService ssl = new AsyncSSLChannelService(null);
        // The keystore path and the clientcerts mode come from the caller; the tests pass
        // "disabled" or "required".
        ssl.initialize(TestEnv.xml("<service><subservice>tcp</subservice><binding>127.0.0.1:" + port
                + "</binding><keystore file='" + keyStore + "' password='changeit'/><ciphersuites "
                + "useCipherSuitesOrder='true'/><clientcerts>" + certs + "</clientcerts></service>"), m);
        ssl.start();
        // The listen op is started once; each accept call queues a further accept on it.
        AsyncListenOp l = ssl.listen(null, null);
        l.start();
        return l;
    }

    /**
     * Builds a context from a PKCS12 file under the test resources; GLOBAL is used for the
     * "_sslcontext" map entry, LOCAL for sockets built directly.
     */
    static SSLContext ctx(String p12, ContextLevel level) throws Exception {
        Element k = TestEnv.xml("<keystore file='" + RES + p12 + "' password='changeit'/>");
        return new SSLContextFactory(new KeyStoreFactory(k, null), k).initializeSSLContext(level);
    }

    SSLSocket connect(SSLContext c) throws Exception {
        // JSSE starts the handshake only on first I/O, so accept can complete before any TLS bytes
        // move; the 10 s read timeout bounds a stalled handshake.
        SSLSocket s = (SSLSocket) c.getSocketFactory().createSocket("127.0.0.1", port);
        s.setSoTimeout(10000);
        return s;
    }

    static AsyncChannel accept(AsyncListenOp l) throws Exception {
        Done d = new Done();
        AsyncAcceptOp a = l.accept(d);
        a.start();
        d.await();
        // A status of 0 means the accept succeeded, and only then is the result a usable channel.
        assertEquals(0, a.status());
        return a.result();
    }

    static int run(AsyncOp op) throws Exception {
        Done d = new Done();
        // The completion is attached before start, so an op that finishes at once still counts the
        // latch down.
        op.completion(d);
        op.start();
        d.await();
        return op.status();
    }

    /** Bytes both ways; the outstanding read drives the handshake. */
    static void exchange(AsyncChannel ch, Socket s) throws Exception {
        Done d = new Done();
        // Only 2 of the 4 sent bytes fit here, so "pi" fills b and "ng" has to stay buffered
        // inside the channel.
        ByteBuffer b = ByteBuffer.allocate(2);
        ByteBuffer rest = ByteBuffer.allocate(9);
        AsyncOp r = ch.input().read(d, b);
        r.start();
        s.getOutputStream().write("ping".getBytes());
        d.await();
        assertEquals(0, r.status());
        assertEquals(0, run(ch.input().read(null, rest))); // the surplus is kept
        // rest holds "ng" at position 2, so the two parts join to "ping".
        assertEquals("ping", new String(b.array()) + new String(rest.array(), 0, rest.position()));
        assertEquals(0, run(ch.output().write(null, ByteBuffer.wrap("pong".getBytes()))));
        // readNBytes blocks until all 4 decrypted bytes arrive, bounded by the socket's 10 s
        // timeout.
        assertEquals("pong", new String(s.getInputStream().readNBytes(4)));
    }

    static String peer(SSLSocket s) throws Exception {
        return s.getSession().getPeerPrincipal().getName();
    }

    static SSLSession session(AsyncChannel ch) {
        // Reaches the SSLEngine by casting the channel's input side, which works only for channels
        // the SSL layer produced.
        return ((AsyncSSLEngineRWChannel) ch.input()).getEngine().getSession();
    }

    @Test
    void service() throws Exception {
        // With client certificates disabled, client.p12 is used only to trust the server, whose
        // subject is then checked through peer.
        AsyncListenOp l = listen(RES + "server.p12", "disabled");
        SSLSocket s = connect(ctx("client.p12", ContextLevel.LOCAL));
        AsyncChannel ch = accept(l);
        exchange(ch, s);
        assertEquals("CN=localhost", peer(s));
        s.shutdownOutput(); // close_notify
        // After the peer's close_notify, a read completes with status -1, the same end-of-stream
        // value a closed TCP channel gives.
        assertEquals(-1, run(ch.input().read(null, ByteBuffer.allocate(9))));
    }

    @Test
    void client() throws Exception {
        // The SSL client takes its context from "_sslcontext"; refusals shows that initialization
        // fails without it.
        m.put("_sslcontext", ctx("client.p12", ContextLevel.GLOBAL));
        // Loopback server socket with backlog 1 and the server.p12 context; the 10 s timeout
        // bounds ss.accept.
        ServerSocket ss = ctx("server.p12", ContextLevel.LOCAL).getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ss.setSoTimeout(10000);
        AsyncSSLChannelClient c = new AsyncSSLChannelClient();
        c.initialize(TestEnv.xml("<client><subclient>tcpc</subclient><address>127.0.0.1:"
                + ss.getLocalPort() + "</address></client>"), m);
        AsyncConnectOp op = c.connect(null, null);
        assertEquals(0, run(op));
        exchange(op.result(), ss.accept());
    }

    @Test
    void clientCertificates() throws Exception {
        AsyncListenOp l = listen(RES + "server.p12", "required");
        TrustManagerFactory t = TrustManagerFactory.getInstance("PKIX");
        // Trust anchors come from client.p12, but init gets no key managers, so this socket offers
        // no certificate.
        t.init(new KeyStoreFactory(TestEnv.xml("<k file='" + RES + "client.p12' password='changeit'/>"), m)
                .initializeKeyStore());
        SSLContext noCert = SSLContext.getInstance("TLS");
        noCert.init(null, t.getTrustManagers(), null);
        SSLSocket s = connect(noCert);
        AsyncChannel ch = accept(l);
        Done d = new Done();
        AsyncOp r = ch.input().read(d, ByteBuffer.allocate(9));
        r.start();
        // The first write triggers the handshake; the service demands a certificate and fails it,
        // so either the write or the following read throws.
        assertThrows(IOException.class, () -> {
            s.getOutputStream().write(1);
            s.getInputStream().read();
        });
        d.await();
        // The pending service-side read fails too, with a negative status.
        assertTrue(r.status() < 0);
        // A session whose handshake failed has no verified peer.
        assertThrows(SSLPeerUnverifiedException.class, () -> session(ch).getPeerPrincipal());
        // The same listen op still accepts after the failed handshake, and this time the client
        // presents CN=Client.
        SSLSocket s2 = connect(ctx("client.p12", ContextLevel.LOCAL));
        AsyncChannel ch2 = accept(l);
        exchange(ch2, s2);
        assertEquals("CN=Client", session(ch2).getPeerPrincipal().getName());
    }

    @Test
    void refresh() throws Exception {
        // A temporary copy can be overwritten without touching the shared resource file.
        Path ks = Files.createTempFile("server", ".p12");
        ks.toFile().deleteOnExit();
        Files.copy(Path.of(RES + "server.p12"), ks, StandardCopyOption.REPLACE_EXISTING);
        AsyncListenOp l = listen(ks.toString(), "disabled");
        Files.write(ks, new byte[1]); // a broken keystore keeps the old context
        // The pause gives the broken file time to be noticed before s1 connects, so s1 shows that
        // the working context was kept.
        Thread.sleep(200);
        SSLSocket s1 = connect(ctx("client.p12", ContextLevel.LOCAL));
        exchange(accept(l), s1);
        Done updated = new Done();
        ((SSLContextHandler) m.get("_sslcontexthandler")).addLocalListener(ks.toString(), null, c -> updated.run());
        Files.copy(Path.of(RES + "server2.p12"), ks, StandardCopyOption.REPLACE_EXISTING);
        updated.await();
        SSLSocket s2 = connect(ctx("client.p12", ContextLevel.LOCAL));
        exchange(accept(l), s2);
        assertEquals("CN=localhost", peer(s1));
        // s1 keeps the old certificate while s2, accepted later on the same listen op, gets
        // server2.p12's, with no restart of the service.
        assertEquals("CN=localhost2", peer(s2));
    }

    @Test
    void refusals() throws Exception {
        // A service with ciphersuites but no keystore is refused, and so is a client with neither
        // address nor "_sslcontext" in the map.
        assertThrows(XMLConfigurationException.class, () -> new AsyncSSLChannelService(null).initialize(
                TestEnv.xml("<service><subservice>tcp</subservice><ciphersuites/></service>"), m));
        assertThrows(XMLConfigurationException.class, () -> new AsyncSSLChannelClient().initialize(
                TestEnv.xml("<client><subclient>tcpc</subclient></client>"), m));
        m.put("_sslcontext", ctx("server.p12", ContextLevel.GLOBAL));
        // Even with a global context in the map, a service configured with only its subservice is
        // refused.
        assertThrows(XMLConfigurationException.class, () -> new AsyncSSLChannelService(null).initialize(
                TestEnv.xml("<service><subservice>tcp</subservice></service>"), m));
    }
}
