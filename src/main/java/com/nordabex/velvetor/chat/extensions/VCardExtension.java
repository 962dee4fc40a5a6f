/*
 * Wraps an XTChatVCard for sending and extracts one from received messages. The constructor
 * serializes the vCard, parses that text as XML, and keeps only the serialized first child of the
 * first iq element; toXML returns that child. getVCardFromMessage parses a whole message and
 * rebuilds a vCard from its JABBERID, NICKNAME and velvetor-named children. containsVCard is only
 * a text test on the raw message and does no parsing.
 */
package com.nordabex.velvetor.chat.extensions;

import com.nordabex.velvetor.chat.handlers.XTChatManager;
import com.nordabex.velvetor.chat.model.XTChatVCard;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An extension class to parse VCard from messages.
 */
public class VCardExtension implements ExtensionElement
{
    String strVCard;
    XTChatVCard myVCard;

    public VCardExtension(XTChatVCard vCard)
    {
        myVCard = vCard;
        // strVCard must be set before parse() runs, because parse reads it and then overwrites it
        // with the extracted child.
        strVCard = vCard.toXML("").toString();

        // If one of these three exceptions occurs, strVCard stays the full serialization of the
        // vCard. With no iq element, item(0) is null and the resulting NullPointerException is not
        // caught here, so it leaves the constructor.
        try
        {
            parse();
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void parse() throws ParserConfigurationException, IOException, SAXException
    {
        String xmlData = strVCard;

        // Create a DOM builder and parse the fragment
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(new InputSource(new StringReader(xmlData)));
        NodeList nodeList = document.getElementsByTagName("iq");

        // getFirstChild takes the first node of any kind. For "<iq><vCard .../></iq>" it gives
        // "<vCard .../>", but whitespace before the vCard would yield a text node instead.
        strVCard = nodeToString(nodeList.item(0).getFirstChild());
    }

    /**
     * Checks whether the message contains a vCard.
     *
     * @return boolean
     */
    public static boolean containsVCard(String message)
    {
        // Both single and double quotes around the namespace are accepted. The test matches only
        // when xmlns is the first attribute after the tag name.
        if (message.contains("<vCard xmlns=\"vcard-temp\"")
                || message.contains("<vCard xmlns='vcard-temp'"))
        {
            return true;
        }
        return false;
    }

    /**
     * Walks from the first velvetor element to its first child, then reads that child's children.
     * JABBERID, NICKNAME and a child named like the velvetor tag fill jid, nick and metadata. A
     * later duplicate overwrites an earlier one.
     */
    public static XTChatVCard getVCardFromMessage(Message message) throws ParserConfigurationException, IOException, SAXException
    {
        // Create a DOM builder and parse the fragment
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(new InputSource(new StringReader(message.toXML("").toString())));
        // With no velvetor element, or one without children, a null item leads to a
        // NullPointerException here.
        NodeList nodeList = document.getElementsByTagName(XTChatManager.getInstance().VELVETOR_TAG).item(0).getChildNodes().item(0).getChildNodes();

        String jid = null;
        String nickName = null;
        String metadata = null;

        // Every child is checked against all three names, so a repeated name keeps its last value.
        for(int i = 0; i < nodeList.getLength(); ++i)
        {
            if(nodeList.item(i).getNodeName().equals("JABBERID"))
                jid = nodeList.item(i).getTextContent();
            if(nodeList.item(i).getNodeName().equals("NICKNAME"))
                nickName = nodeList.item(i).getTextContent();
            if(nodeList.item(i).getNodeName().equals(XTChatManager.getInstance().VELVETOR_TAG))
                metadata = nodeList.item(i).getTextContent();
        }

        // All three values must be present. If any one is missing, the method returns null rather
        // than a partial vCard.
        if(jid != null && nickName != null && metadata != null)
            return new XTChatVCard(jid, nickName, metadata);
        return null;
    }

    private String nodeToString(Node node)
    {
        StringWriter sw = new StringWriter();
        try
        {
            // The XML declaration is omitted so that the output is a bare element string.
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(node), new StreamResult(sw));
        }
        catch (TransformerException te)
        {
            // On a transform failure, whatever had already been written is returned, which may be
            // an empty string.
            System.out.println("nodeToString Transformer Exception");
        }
        return sw.toString();
    }

    public CharSequence toXML(String enclosingNamespace)
    {
        return strVCard;
    }

    public String getElementName() {
        return null;
    }

    public String getNamespace() {
        return null;
    }
}
