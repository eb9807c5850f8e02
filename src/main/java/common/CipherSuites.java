package common;

import config.xml.XMLConfigurationUtils;

import org.w3c.dom.Element;

/**
 * Reads a ciphersuites element: its ciphersuite children and its
 * useCipherSuitesOrder attribute.
 */
public class CipherSuites {

    private CipherSuites() {
    }

    /**
     * Returns the texts of the ciphersuite children, null when there are none
     * (the JDK's defaults then stay enabled).
     */
    public static String[] getEnabled(Element cipherSuites) {
        return XMLConfigurationUtils.getElementTexts(cipherSuites, "ciphersuite");
    }

    /**
     * Returns the useCipherSuitesOrder attribute, true when it is absent.
     */
    public static boolean getUseCipherSuitesOrder(Element cipherSuites) {
        String value = cipherSuites.getAttribute("useCipherSuitesOrder");
        return value.equals("") || Boolean.parseBoolean(value);
    }
}
