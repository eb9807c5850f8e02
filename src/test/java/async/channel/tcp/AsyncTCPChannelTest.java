/*
 * Tests the TCP channel service and client on loopback, at a port that was free when setUp ran.
 * Each test calls setUp itself. setUp builds a dispatcher map, starts the service, and gives the
 * client that address. go starts an op and blocks until it completes. send moves "hi" one way,
 * with the read posted before the write. exchange covers connect, accept, both directions and end
 * of stream. failures covers a refused configuration, a refused connection, an address already
 * bound, and a read pending while its channel closes.
 */
package async.channel.tcp;

import static org.junit.jupiter.api.Assertions.*;

import async.AsyncOp;
import async.channel.*;
import config.xml.XMLConfigurationException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.function.Function;
import org.junit.jupiter.api.Test;
import support.TestEnv;
import support.TestEnv.Done;

class AsyncTCPChannelTest {

    Map<String, Object> ids;
    /**
     * JUnit makes a new instance per test, so each test gets a fresh service and client.
     */
    AsyncTCPChannelService service = new AsyncTCPChannelService(null);
    AsyncTCPChannelClient client = new AsyncTCPChannelClient();
    String at;

    void setUp() throws Exception {
        ids = TestEnv.idMap();
        try (ServerSocket s = new ServerSocket(0)) {
            at = "127.0.0.1:" + s.getLocalPort();
        }
        service.initialize(TestEnv.xml("<service/>"), ids);
        service.start();
        client.initialize(TestEnv.xml("<client><address>" + at + "</address></client>"), ids);
    }

    /**
     * make receives the Done as the completion, so it is wired in before start.
     */
    static <T extends AsyncOp> T go(Function<Runnable, T> make) throws Exception {
        Done d = new Done();
        T op = make.apply(d);
        op.start();
        d.await();
        return op;
    }

    // the read is started first, so it waits for OP_READ
    static void send(AsyncChannel from, AsyncChannel to) throws Exception {
        ByteBuffer in = ByteBuffer.allocate(8);
        Done d = new Done();
        AsyncOp read = to.input().read(d, in);
        read.start();
        assertEquals(0, go(c -> from.output().write(c, ByteBuffer.wrap("hi".getBytes()))).status());
        d.await();
        assertEquals(0, read.status());
        assertEquals("hi", new String(in.array(), 0, in.position()));
    }

    @Test
    void exchange() throws Exception {
        setUp();
        AsyncListenOp listen = service.listen(null, at);
        listen.start();
        Done d = new Done();
        AsyncAcceptOp accept = listen.accept(d);
        accept.start();
        // A null address makes the client use the one from its XML, here at.
        AsyncConnectOp connect = go(c -> client.connect(c, null));
        d.await();
        assertEquals(0, connect.status());
        assertEquals(0, accept.status());
        AsyncChannel a = accept.result(), b = connect.result();
        // The client-side channel prints as "TCP " followed by the address it dialled.
        assertEquals("TCP " + at, b.toString());
        send(a, b);
        send(b, a);
        b.close();
        // Once b is closed, a read on a completes with -1 rather than a negative error.
        assertEquals(-1, go(c -> a.input().read(c, ByteBuffer.allocate(8))).status());
        listen.cancel();
    }

    @Test
    void failures() throws Exception {
        setUp();
        assertThrows(XMLConfigurationException.class,
                () -> new AsyncTCPChannelClient().initialize(TestEnv.xml("<c/>"), Map.of()));
        // No listener is bound yet, so the connection is refused and the status is negative.
        assertTrue(go(c -> client.connect(c, null)).status() < 0); // refused
        service.listen(null, at).start();
        // The address is already held by the listen op started just above, so this listen
        // completes with -3.
        assertEquals(-3, go(c -> service.listen(c, at)).status()); // taken
        // a read outstanding when its channel closes
        AsyncChannel ch = go(c -> client.connect(c, at)).result();
        Done d = new Done();
        AsyncOp read = ch.input().read(d, ByteBuffer.allocate(8));
        read.start();
        ch.close();
        d.await();
        // Closing the channel completes the pending read with a negative status instead of leaving
        // it waiting.
        assertTrue(read.status() < 0);
    }
}
