/*
 * Writes a minimal presence stanza whose content is only its extensions: <presence>, then each
 * extension's XML, then </presence>. toString gives a short summary built from the common stanza
 * attributes.
 */
package com.nordabex.velvetor.chat.model;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.XmlStringBuilder;

// VelveTor - VCard in Presence extension

public class VCardPresence extends Stanza{
    static final String ELEMENT = "presence";

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append("Presence Stanza [");

        logCommonAttributes(buf);
        buf.append(']');
        return buf.toString();
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder buf = new XmlStringBuilder(enclosingNamespace);
        // No id, to, from or type attribute is written, even if one is set on the stanza.
        buf.halfOpenElement(ELEMENT);
        buf.rightAngleBracket();

        // Add all other extensions.
        buf.append(getExtensions(), enclosingNamespace);
        buf.closeElement(ELEMENT);
        return buf;
    }

}
