package async.channel;

import config.xml.XMLConfigurationException;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A client that connects channels to addresses.
 */
public abstract class AsyncChannelClient {

    public abstract AsyncConnectOp connect(Runnable completion, String address);

    /**
     * Configures the client from its element; idMap holds the objects created
     * so far by their ids.
     */
    public abstract void initialize(Element element, Map<String, Object> idMap)
            throws XMLConfigurationException;
}
