package com.nordabex.velvetor.chat.model;

import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;

/**
 * A list element of the private storage, one item per stored contact with its last message.
 * Example: <list name='velvetor'><item ...><lastMessage id="..." timestamp="..."/></item></list>.
 */
public class VelvetorPrivacyListExtension implements ExtensionElement {
    public static final String ELEMENT = "list";
    /**
     * The name must not contain "block": ChatDatabase classifies a stored list as blocked when the
     * text contains that word, and archived lists use this element too.
     */
    public static final String LIST_NAME = "velvetor";

    private final List<PrivacyItemWithLastMessage> items;

    public VelvetorPrivacyListExtension(List<PrivacyItemWithLastMessage> items) {
        this.items = items;
    }

    public List<PrivacyItemWithLastMessage> getItems() {
        return items;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    /**
     * The list takes the namespace of the enclosing velvetor element.
     */
    @Override
    public String getNamespace() {
        return null;
    }

    /**
     * Each item writes its lastMessage right after its start tag, with no whitespace in between,
     * as XTChatPrivateDataProvider requires.
     */
    @Override
    public CharSequence toXML(String enclosingNamespace) {
        StringBuilder buf = new StringBuilder();
        buf.append('<').append(ELEMENT).append(" name='").append(LIST_NAME).append("'>");
        for (PrivacyItemWithLastMessage item : items) {
            buf.append(item.toXML());
        }
        buf.append("</").append(ELEMENT).append('>');
        return buf.toString();
    }
}
