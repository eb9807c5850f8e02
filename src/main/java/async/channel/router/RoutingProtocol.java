/*
 * Implements a small binary routing handshake over ByteBuffers. A request is an 8-byte header, the
 * four MAGIC bytes then a 4-byte int token length, followed by that many token bytes. The reply is
 * the four MAGIC bytes then a 4-byte status code. RequestHeader.read runs first to check the magic
 * and obtain the length, which is then passed to RequestToken.read to pull the token. A failure in
 * either step surfaces as a RouteProtocolException carrying the Status to report, and
 * Response.write encodes a Status into a buffer the caller supplies.
 */
package async.channel.router;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.Arrays;

import proxy.TokenMapping;

public class RoutingProtocol {

    /**
     * Four magic bytes plus a 4-byte int length; a buffer holding fewer bytes makes
     * RequestHeader.read fail with ERROR.
     */
    public static final int REQUEST_HEADER_SIZE = 8;
    public static final int RESPONSE_SIZE = 8;

    /**
     * Upper bound of 32768 bytes, checked both when the header length is decoded and again in
     * RequestToken.read, so a token array is never allocated larger than this.
     */
    private final static int MAX_VALID_TOKEN_LENGTH = 32 * 1024;

    private static final byte[] MAGIC = {'S', 'g', 'd', 'G'};

    /**
     * RoutingProtocol status
     */
    public enum Status {

        /**
         * Operation Successful
         */
        CONNECTED(0),
        /**
         * Operation Failed
         */
        ERROR(1),
        /**
         * Token length supplied is invalid
         */
        INVALID_TOKEN(2);
        private int status;

        Status(int status) {
            this.status = status;
        }

        public int toInteger() {
            return status;
        }
    }

    /**
     * RoutingProtocol Exception
     *
     * Exception class holds the Status in case of error.
     *
     */
    public static class RouteProtocolException extends Exception {

        private Status status;

        public RouteProtocolException(String msg, Status status) {
            super(msg);
            this.status = status;
        }

        Status status() {
            return status;
        }
    }

    /**
     * RoutingProtocol request header class
     *
     * Reads the string "SgdG" from the request and extracts length of the token.
     *
     */
    public static class RequestHeader {

        /**
         * Stays -1 until read succeeds, so a header that was never read reports a negative length.
         */
        private int length = -1;

        public RequestHeader() {
        }

        public RequestHeader(int length) {
            this.length = length;
        }

        /**
         * Reads the string "SgdG" from request and gets token length.
         *
         * @param b buffer
         * @throws RouteProtocolException RouteProtocolException
         */
        public void read(ByteBuffer b) throws RouteProtocolException {
            try {
                // Reading consumes bytes from b's current position; the int that follows uses b's
                // byte order, which is big-endian unless the caller changed it.
                byte[] magic = new byte[MAGIC.length];
                b.get(magic);
                if (!Arrays.equals(magic, MAGIC)) {
                    throw new RouteProtocolException(
                            "Invalid routing protocol header", Status.ERROR);
                }

                length = b.getInt();
                // Example: a decoded length of 40000 exceeds 32768 and yields INVALID_TOKEN, and a
                // negative value is rejected too; 0 is accepted and means an empty token.
                if (length < 0 || length > MAX_VALID_TOKEN_LENGTH) {
                    throw new RouteProtocolException(
                            "Invalid routing protocol token",
                            Status.INVALID_TOKEN);
                }
            } catch (BufferUnderflowException e) {
                // A buffer shorter than 8 bytes is reported as a header ERROR rather than a token
                // problem, whether it runs out in the magic or in the int.
                throw new RouteProtocolException(
                        "Invalid routing protocol header", Status.ERROR);
            }
        }

        /**
         * Returns length of the token.
         *
         * @return length of Token
         */
        public int length() {
            return length;
        }
    }

    /**
     * RoutingProtocol Token class
     *
     * Reads the token from the buffer.
     *
     */
    public static class RequestToken {

        private byte[] token = null;

        public RequestToken() {
        }

        public RequestToken(byte[] token) {
            this.token = token;
        }

        /**
         * Gets Token from the buffer based on the length
         *
         * @param length length of token
         * @param b buffer
         *
         * @throws RouteProtocolException RouteProtocolException
         */
        public void read(int length, ByteBuffer b)
                throws RouteProtocolException {
            // Re-checked here because the length argument need not come from RequestHeader.read.
            if (length < 0 || length > MAX_VALID_TOKEN_LENGTH) {
                throw new RouteProtocolException(
                        "Invalid routing protocol token", Status.INVALID_TOKEN);
            }
            try {
                // The array is sized before reading, so b must already hold all length bytes; a
                // shorter remainder throws INVALID_TOKEN.
                token = new byte[length];
                b.get(token);
            } catch (BufferUnderflowException e) {
                throw new RouteProtocolException(
                        "Invalid routing protocol token", Status.INVALID_TOKEN);
            }
        }

        /**
         * Returns Token
         *
         * @return token byte array
         */
        public byte[] token() {
            // Returns the internal array, not a copy; it is null until a read succeeds.
            return token;
        }

        public String getTokenDigest() {
            // The digest comes from the TokenMapping singleton applied to the raw token bytes,
            // which are null before a successful read.
            return TokenMapping.getInstance().getTokenDigest(token);
        }
    }

    /**
     * RoutingProtocol Response class
     *
     * Stores the Status of the RoutingProtocol operation.
     *
     */
    public static class Response {

        private Status status;

        Response(Status status) {
            this.status = status;
        }

        /**
         * Writes the magic header followed by the Status.
         *
         * @param b buffer
         * @throws RouteProtocolException RouteProtocolException
         */
        public void write(ByteBuffer b) throws RouteProtocolException {
            try {
                // Needs 8 bytes of remaining space; a full or read-only buffer is reported as
                // ERROR, and any bytes already put stay in the buffer.
                b.put(MAGIC);
                b.putInt(status.toInteger());
            } catch (BufferOverflowException | ReadOnlyBufferException e) {
                throw new RouteProtocolException(
                        "Failed to write routing protocol response",
                        Status.ERROR);
            }
        }
    }
}
