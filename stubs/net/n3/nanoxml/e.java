/*
 * Stand-in for class e (an XML element) of the bundled, obfuscated NanoXML-style XML
 * parser, which cannot be had. It wraps a JDK DOM element.
 */
package net.n3.nanoxml;

import java.util.Enumeration;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class e {
    private final Element element;

    e(Element element) {
        this.element = element;
    }

    /** The element's name. */
    public String c() {
        return element.getTagName();
    }

    /** The element's text content. */
    public String o() {
        return element.getTextContent();
    }

    /** The child elements. */
    public Enumeration e() {
        Vector children = new Vector();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                children.addElement(new e((Element) nodes.item(i)));
            }
        }
        return children.elements();
    }

    /** The attribute's value, or the default when the element has no such attribute. */
    public String e(String name, String defaultValue) {
        return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }
}
