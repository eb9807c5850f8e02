package config.xml;

import org.w3c.dom.Element;

/**
 * A configuration error; its message names the element at fault.
 */
public class XMLConfigurationException extends Exception {

    public XMLConfigurationException(String message, Element element) {
        super(message + (element == null ? "" : " (in <" + element.getTagName() + ">)"));
    }
}
