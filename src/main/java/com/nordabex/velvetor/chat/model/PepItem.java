/*
 * Serializes a pubsub item whose only payload is an empty velvetor element with a type attribute.
 * For type "x", the output is <item><velvetor type="x"/></item>, with no item id written.
 */
package com.nordabex.velvetor.chat.model;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.pubsub.Item;

public class PepItem extends Item {
    private final String type;

    public PepItem(String type) {
        this.type = type;
    }

    @Override
    public XmlStringBuilder toXML(String enclosingNs) {
        XmlStringBuilder xml = new XmlStringBuilder(getElementName());
        xml.openElement(getElementName());
        xml.halfOpenElement("velvetor");
        xml.attribute("type", type);
        xml.closeEmptyElement();
        xml.closeElement(getElementName());
        return xml;
    }
}
