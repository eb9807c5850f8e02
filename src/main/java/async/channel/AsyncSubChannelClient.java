package async.channel;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A client layered over another client: subClient from the id named by the
 * required subclient element, address from the optional address element.
 */
public abstract class AsyncSubChannelClient extends AsyncChannelClient {

    protected AsyncChannelClient subClient;
    protected String address;

    @Override
    public void initialize(Element element, Map<String, Object> idMap)
            throws XMLConfigurationException {
        String id = XMLConfigurationUtils.getUniqueElementText(element, "subclient");
        if (id == null) {
            throw new XMLConfigurationException("Missing subclient element", element);
        }
        Object sub = idMap.get(id);
        if (!(sub instanceof AsyncChannelClient)) {
            throw new XMLConfigurationException("Unknown subclient: " + id, element);
        }
        subClient = (AsyncChannelClient) sub;
        address = XMLConfigurationUtils.getUniqueElementText(element, "address");
    }
}
