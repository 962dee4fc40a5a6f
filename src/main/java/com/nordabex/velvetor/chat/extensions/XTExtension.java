package com.nordabex.velvetor.chat.extensions;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;

/**
 * The VelveTor packet extension.
 * This extension is used for filtering which messages we should cache and which ones we should mark as received
 */
public class XTExtension implements ExtensionElement
{
    // starting velvetor tag
    public static final String VELVETOR_TAG = "velvetor";
    // Velvetor namespace
    public static final String VELVETOR_NAMESPACE = "xmpp:app:velvetor";

    /**
     * The opening tag carries the namespace. Example: <velvetor xmlns='xmpp:app:velvetor'>.
     */
    private final String startingTag = "<" + VELVETOR_TAG + " xmlns='" + VELVETOR_NAMESPACE + "'>";
    private final String endingTag = "</" + VELVETOR_TAG + ">";

    private List<ExtensionElement> tagsToAdd;

    /**
     * Returns an empty <code><velvetor></code> tag extension.
     */
    public XTExtension()
    {
        tagsToAdd = new ArrayList<>();
    }

    /**
     * Children are serialized in insertion order. Duplicates are kept and written twice.
     */
    public void addTagExtension(ExtensionElement extension)
    {
        tagsToAdd.add(extension);
    }

    /**
     * @return the xml representation of a velvetor tag.
     */
    public CharSequence toXML(String enclosingNamespace)
    {
        // Each child is serialized with an empty enclosing namespace. Example: one
        // DeletedExtension gives <velvetor xmlns='xmpp:app:velvetor'><deleted/></velvetor>; with no
        // children, only the start and end tags remain.
        StringBuilder xml = new StringBuilder(startingTag);
        for (ExtensionElement extension : tagsToAdd)
        {
            xml.append(extension.toXML(""));
        }
        return xml + endingTag;
    }

    public String getElementName()
    {
        return VELVETOR_TAG;
    }

    public String getNamespace()
    {
        return VELVETOR_NAMESPACE;
    }
}
