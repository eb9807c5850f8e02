/*
 * Builds a service stacked on another from its XML element and starts it by starting the inner
 * service. The inner service's id must already be in idMap when initialize runs.
 */
package async.channel;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A service layered over another service: subService from the id named by
 * the required subservice element, subBinding from the optional binding
 * element.
 */
public abstract class AsyncSubChannelService extends AsyncChannelService {

    protected AsyncChannelService subService;
    protected String subBinding;

    public AsyncSubChannelService(Runnable completion) {
        super(completion);
    }

    /**
     * Only the inner service is started; complete is not called here.
     */
    @Override
    public void start() {
        subService.start();
    }

    @Override
    public void initialize(Element element, Map<String, Object> idMap)
            throws XMLConfigurationException {
        String id = XMLConfigurationUtils.getUniqueElementText(element, "subservice");
        if (id == null) {
            throw new XMLConfigurationException("Missing subservice element", element);
        }
        Object sub = idMap.get(id);
        // instanceof is false for null, so a missing id and a wrong type give the same error.
        if (!(sub instanceof AsyncChannelService)) {
            throw new XMLConfigurationException("Unknown subservice: " + id, element);
        }
        subService = (AsyncChannelService) sub;
        // Null without a binding element; a listen with a null binding then uses this value.
        subBinding = XMLConfigurationUtils.getUniqueElementText(element, "binding");
    }
}
