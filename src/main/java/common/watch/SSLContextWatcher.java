package common.watch;

import javax.net.ssl.SSLContext;

/**
 * Told by SSLContextHandler when the context it watches was rebuilt.
 */
public interface SSLContextWatcher {

    void sslContextUpdated(SSLContext context);
}
