/*
 * Reads chat-marker extensions on Smack messages. The three checks test for a markable, received
 * or displayed element in the urn:xmpp:chat-markers:0 namespace, and getIdFromChatMarkerExtension
 * serializes an extension to XML and parses it with DOM to return the root element's id attribute.
 */
package com.nordabex.velvetor.chat.handlers;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XTChatMarkerHandler {

    public boolean isMarkable(Message message){
        return message.getExtension("markable", "urn:xmpp:chat-markers:0") != null;
    }

    public boolean isReceived(Message message){
        return message.getExtension("received", "urn:xmpp:chat-markers:0") != null;
    }

    public boolean isDisplayed(Message message){
        return message.getExtension("displayed", "urn:xmpp:chat-markers:0") != null;
    }

    public String getIdFromChatMarkerExtension(ExtensionElement extensionElement) throws Exception{
        String xmlExtension = extensionElement.toXML("").toString();

        // A quick text check on the whole XML before parsing; it throws when the text has no "id"
        // anywhere.
        if (!xmlExtension.contains("id")) throw new Exception("Extension has no id");

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Rejects DOCTYPE declarations where the parser supports it, and entity references are
            // left unexpanded below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // not every parser supports this feature
        }
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(new InputSource(new StringReader(xmlExtension)));
        Element rootElement = document.getDocumentElement();
        String id = rootElement.getAttribute("id");

        // DOM returns an empty value for an absent attribute, so both a missing and an empty id
        // throw here.
        if (id.equals("")) throw new Exception("Invalid extension id value ");

        return id;
    }
}
