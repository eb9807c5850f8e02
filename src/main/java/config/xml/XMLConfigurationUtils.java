package config.xml;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads settings from the direct child elements of a configuration element.
 */
public class XMLConfigurationUtils {

    private XMLConfigurationUtils() {
    }

    private static ArrayList<Element> children(Element parent, String tag) {
        ArrayList<Element> found = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                found.add((Element) n);
            }
        }
        return found;
    }

    /**
     * Returns the only child element with the tag, null when there is none.
     *
     * @throws XMLConfigurationException when there are several
     */
    public static Element getUniqueElement(Element parent, String tag)
            throws XMLConfigurationException {
        ArrayList<Element> found = children(parent, tag);
        if (found.size() > 1) {
            throw new XMLConfigurationException("More than one " + tag + " element", parent);
        }
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Returns the trimmed text of the only child element with the tag, null
     * when there is none.
     */
    public static String getUniqueElementText(Element parent, String tag)
            throws XMLConfigurationException {
        Element e = getUniqueElement(parent, tag);
        return e == null ? null : e.getTextContent().trim();
    }

    /**
     * Returns the trimmed texts of all child elements with the tag, null when
     * there is none.
     */
    public static String[] getElementTexts(Element parent, String tag) {
        ArrayList<Element> found = children(parent, tag);
        if (found.isEmpty()) {
            return null;
        }
        String[] texts = new String[found.size()];
        for (int i = 0; i < texts.length; ++i) {
            texts[i] = found.get(i).getTextContent().trim();
        }
        return texts;
    }
}
