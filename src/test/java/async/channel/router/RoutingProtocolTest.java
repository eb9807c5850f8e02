/*
 * Unit-tests RoutingProtocol directly on buffers. A RequestHeader reads the magic and the
 * little-endian length, a RequestToken then reads that many bytes, and a Response writes the magic
 * and a little-endian status. Failures raise RouteProtocolException carrying a Status.
 */
package async.channel.router;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class RoutingProtocolTest {

    static ByteBuffer request(String magic, int length, int tokenBytes) {
        ByteBuffer b = ByteBuffer.allocate(8 + tokenBytes).order(ByteOrder.LITTLE_ENDIAN);
        // flip readies the buffer for reading from position 0; the token bytes stay zero unless a
        // test sets them.
        b.put(magic.getBytes()).putInt(length).put(new byte[tokenBytes]).flip();
        return b;
    }

    static RoutingProtocol.Status fails(ByteBuffer b) {
        return assertThrows(RoutingProtocol.RouteProtocolException.class, () -> {
            RoutingProtocol.RequestHeader header = new RoutingProtocol.RequestHeader();
            header.read(b);
            new RoutingProtocol.RequestToken().read(header.length(), b);
        }).status();
    }

    @Test
    void readsHeaderAndToken() throws Exception {
        // The absolute put at index 8 sets the first token byte, just past the 8-byte header.
        ByteBuffer b = request("SgdG", 3, 3).put(8, (byte) 7);
        RoutingProtocol.RequestHeader header = new RoutingProtocol.RequestHeader();
        header.read(b);
        assertEquals(3, header.length());
        RoutingProtocol.RequestToken token = new RoutingProtocol.RequestToken();
        token.read(header.length(), b);
        assertArrayEquals(new byte[]{7, 0, 0}, token.token());
    }

    @Test
    void refusesBadRequests() {
        assertEquals(RoutingProtocol.Status.ERROR, fails(request("SgdX", 1, 1)));
        // A declared length of 32769 is refused, and so is a length of 10 with only 5 token bytes
        // present.
        assertEquals(RoutingProtocol.Status.INVALID_TOKEN, fails(request("SgdG", 32769, 0)));
        assertEquals(RoutingProtocol.Status.INVALID_TOKEN, fails(request("SgdG", 10, 5)));
    }

    @Test
    void writesResponse() throws Exception {
        ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        new RoutingProtocol.Response(RoutingProtocol.Status.INVALID_TOKEN).write(b);
        // INVALID_TOKEN is written as status 2, and a 7-byte buffer, too small for the 8-byte
        // response, fails with ERROR.
        assertArrayEquals(new byte[]{'S', 'g', 'd', 'G', 2, 0, 0, 0}, b.array());
        assertEquals(RoutingProtocol.Status.ERROR, assertThrows(RoutingProtocol.RouteProtocolException.class,
                () -> new RoutingProtocol.Response(RoutingProtocol.Status.ERROR).write(ByteBuffer.allocate(7))).status());
    }
}
