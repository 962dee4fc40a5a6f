package com.nordabex.velvetor.chat.model;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.iqprivate.packet.PrivateData;

/**
 * Private XML storage (XEP-0049) element of the app: a velvetor element in one of the
 * xmpp:app:velvetor:storage namespaces, holding the stored lists. Example:
 * <velvetor xmlns='xmpp:app:velvetor:storage:block'><list name='velvetor'>...</list></velvetor>.
 */
public class VelvetorPrivateData implements PrivateData {
    public static final String ELEMENT = "velvetor";

    private final String namespace;
    private final List<VelvetorPrivacyListExtension> extensions = new ArrayList<>();

    public VelvetorPrivateData(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Lists are written in the order they were added.
     */
    public void addExtension(VelvetorPrivacyListExtension extension) {
        extensions.add(extension);
    }

    public List<VelvetorPrivacyListExtension> getExtensions() {
        return extensions;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    /**
     * The namespace stays in the text, because ChatDatabase tells a blocked list from an archived
     * one by the "block" it contains.
     */
    @Override
    public CharSequence toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append('<').append(ELEMENT).append(" xmlns='").append(namespace).append("'>");
        for (VelvetorPrivacyListExtension extension : extensions) {
            buf.append(extension.toXML(""));
        }
        buf.append("</").append(ELEMENT).append('>');
        return buf.toString();
    }
}
