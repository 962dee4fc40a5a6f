package com.nordabex.velvetor.chat.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;

/**
 * The vCard-based avatar update element (XEP-0153) sent in a presence after the user's vCard
 * changed: <x xmlns='vcard-temp:x:update'/>. Contacts reload the vCard when they see it.
 */
public class VCardUpdateExtension implements ExtensionElement {
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "vcard-temp:x:update";

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        return "<" + ELEMENT + " xmlns='" + NAMESPACE + "'/>";
    }
}
