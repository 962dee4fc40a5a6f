package com.nordabex.velvetor.chat.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;

/**
 * An extension to indicate to recipient a message is deleted
 */
public class DeletedExtension implements ExtensionElement
{
    // deleted tag name
    private static final String DELETED_TAG = "deleted";

    /**
     * Built once from DELETED_TAG, so every instance serializes to the same self-closing deleted
     * element.
     */
    private static String deletedTag = "<"+ DELETED_TAG +"/>";

    /**
     * Returns an empty <code>deleted</code> tag extension.
     */
    public DeletedExtension()
    {
    }

    /**
     * @return the xml representation of an empty <code>deleted</code> tag.
     */
    public CharSequence toXML(String enclosingNamespace)
    {
        return deletedTag;
    }

    /**
     * A plain substring test for a self-closing or closing deleted tag anywhere in the text; a null message throws
     * NullPointerException.
     */
    public static boolean isMessageDeleted(String message)
    {
        if (message.contains(deletedTag) || message.contains("</" + DELETED_TAG + ">"))
            return true;
        return false;
    }

    /**
     * Name and namespace come from XTExtension, so this element is reported as the velvetor element,
     * not under its own tag.
     */
    public String getElementName()
    {
        return XTExtension.VELVETOR_TAG;
    }

    public String getNamespace()
    {
        return XTExtension.VELVETOR_NAMESPACE;
    }
}
