/*
 * Wraps an existing channel in SSL. All reads and writes go through one AsyncSSLEngineRWChannel
 * built over the sub-channel's input and output, while open and close state stays with the
 * sub-channel.
 */
package async.channel.ssl;

import async.channel.AsyncChannel;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncSubChannel;
import async.channel.AsyncWritableByteChannel;

import java.io.IOException;

import javax.net.ssl.SSLEngine;

/**
 * SSL TCP Channel.
 *
 * <p>
 * The implementations of [input/output].[read/write] results in
 * a callback to the caller of the form:<p>
 * <code>Runnable::run</code>
 *
 * <p>Callbacks will first either be made directly within the
 * [read/write] method call or asynchronously by an
 * [Executor].
 */
public class AsyncSSLChannel extends AsyncSubChannel {

    /**
     * Attachment key. The attachment value is the ID of the peer.
     */
    public static final String SSL_PEER_ID = "SSL_PEER_ID";

    private AsyncSSLEngineRWChannel rwChannel;

    AsyncSSLChannel(SSLEngine sslEngine, AsyncChannel subChannel) {
        super(subChannel);
        // One object serves as both input and output, so reads and writes share a single SSLEngine
        // and its handshake state.
        rwChannel = new AsyncSSLEngineRWChannel(sslEngine, subChannel.input(), subChannel.output());
    }

    @Override
    public void close() throws IOException {
        // Closing is delegated entirely to the sub-channel.
        subChannel.close();
    }

    @Override
    public boolean isOpen() {
        return subChannel.isOpen();
    }

    @Override
    public AsyncReadableByteChannel input() {
        return rwChannel;
    }

    @Override
    public AsyncWritableByteChannel output() {
        return rwChannel;
    }

    @Override
    public String toString() {
        // JSSE reports this suite for a session whose handshake has not completed, so the suffix
        // is left out until a real suite is negotiated.
        final String nullCipher = "SSL_NULL_WITH_NULL_NULL";

        String cipherSuite = rwChannel.getEngine().getSession().getCipherSuite();
        return subChannel + " via (SSL)"
                + (cipherSuite.equals(nullCipher) ? "" : " " + cipherSuite);
    }
}
