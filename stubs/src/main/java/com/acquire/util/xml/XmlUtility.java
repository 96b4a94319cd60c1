// Plain stand-in for the platform class XmlUtility, written from this project's calls.
package com.acquire.util.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/** XML helpers. */
public class XmlUtility {
    /** A DOM builder that refuses DOCTYPEs; namespace aware when asked. */
    public static DocumentBuilder getDocumentBuilder(boolean p_namespaceAware) throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(p_namespaceAware);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }
}
