package async.channel;

import async.AsyncOp;

import config.xml.XMLConfigurationException;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A service that listens on bindings and accepts channels. start() readies
 * the service.
 */
public abstract class AsyncChannelService extends AsyncOp {

    public AsyncChannelService(Runnable completion) {
        super(completion);
    }

    public abstract AsyncListenOp listen(Runnable completion, String binding);

    /**
     * Configures the service from its element; idMap holds the objects
     * created so far by their ids.
     */
    public abstract void initialize(Element element, Map<String, Object> idMap)
            throws XMLConfigurationException;
}
