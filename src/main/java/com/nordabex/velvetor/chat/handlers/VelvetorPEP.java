/*
 * Publishes small typed PEP items to a pubsub node on the user's own account and listens for PEP
 * events. The constructor registers this object with the PEPManager and subscribes the current
 * bare JID to the node named by that same bare JID, printing any failure rather than throwing.
 * publish wraps a PepItem in a PublishItem, puts that in a pubsub extension, attaches it to a set
 * IQ built by the inner IQ class, and blocks on the shared connection until the reply arrives. The
 * connection is read from XTChatConnectionManager each time, so it must be connected and logged in
 * before construction or publish.
 */
package com.nordabex.velvetor.chat.handlers;

import com.nordabex.velvetor.chat.model.PepItem;
import com.nordabex.velvetor.chat.utils.VelvetorStanzaIdUtils;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.pep.PEPListener;
import org.jivesoftware.smackx.pep.PEPManager;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PubSubException;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.PublishItem;
import org.jxmpp.jid.EntityBareJid;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class VelvetorPEP implements PEPListener {
    final PEPManager pepManager;
    LeafNode leafNode;
    PubSubManager pubSubManager;

    VelvetorPEP(PEPManager pepManager) {
        this.pepManager = pepManager;
        pepManager.addPEPListener(this);
        try {
            // The bare JID fills three roles here: the pubsub service address, the node id and the
            // subscriber. If the node is missing or is not a pubsub node, the exception is only
            // printed, so construction still succeeds.
            PubSubManager.getInstance(XTChatConnectionManager.getInstance().getConnection(), XTChatConnectionManager.getInstance().getConnection().getUser().asBareJid()).getNode(XTChatConnectionManager.getInstance().getConnection().getUser().asBareJid().toString()).subscribe( String.valueOf(XTChatConnectionManager.getInstance().getConnection().getUser().asBareJid()));
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException | PubSubException.NotAPubSubNodeException e) {
            e.printStackTrace();
        }
    }

    public class NodeException extends Throwable {
        NodeException() {
            super("Error on create a node or subscribe at node");
        }
    }

    // This publishes the given PepItem to the node named after the user's bare JID. It
    // blocks until the server answers and throws on an error or no response.
    public void publish(PepItem item) throws InterruptedException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException, SmackException.NoResponseException {
        // The node id given to PublishItem is the bare JID string, which matches the node
        // subscribed to in the constructor.
        VelvetorPubSub pubSubElement = new VelvetorPubSub(new PublishItem<>( XTChatConnectionManager.getInstance().getConnection().getUser().asBareJid().toString(),  item));
        IQPEPWithoutTo request = new IQPEPWithoutTo(pubSubElement);
        XTChatConnectionManager.getInstance().getConnection().sendIqRequestAndWaitForResponse(request);
    }

    // Incoming events are accepted, but nothing is done with them.
    @Override
    public void eventReceived(EntityBareJid from, EventElement event, Message message) {
    }

    @SuppressWarnings("EmptyMethod")
    private class IQPEPWithoutTo extends IQ {

        public IQPEPWithoutTo(VelvetorPubSub velvetorPubSub) {
            // The IQ's child element takes the extension's name and namespace, so the request is
            // sent as a pubsub element.
            super(velvetorPubSub.getElementName(), velvetorPubSub.getNamespace());
            init(velvetorPubSub);
        }

        private void init(VelvetorPubSub velvetorPubSub){
            // The id comes from VelvetorStanzaIdUtils, and the type is always set.
            setStanzaId(VelvetorStanzaIdUtils.newStanzaId());
            // Publishing changes server state, so the IQ is a set. No recipient is assigned, so
            // the stanza goes out without a to address.
            setType(Type.set);
            addExtension(velvetorPubSub);
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            // Only the opening tag is closed here. The publish content comes from the extension
            // added in init, not from this builder.
            xml.rightAngleBracket();
            return xml;
        }
    }

    private class VelvetorPubSub implements ExtensionElement {
        final String ELEMENT = "pubsub";
        final String NAMESPACE = "http://jabber.org/protocol/pubsub";

        final PublishItem<PepItem> publishItem;

        public VelvetorPubSub(PublishItem<PepItem> publishItem){
            this.publishItem = publishItem;
        }

        @Override
        public CharSequence toXML(String enclosingNamespace) {
            XmlStringBuilder xml = new XmlStringBuilder();
            // Only the publish item's XML is emitted here; the surrounding pubsub element comes
            // from the IQ child element.
            xml.append(publishItem.toXML(""));
            return xml;
        }

        @Override
        public String getElementName() {
            return ELEMENT;
        }

        @Override
        public String getNamespace() {
            return NAMESPACE;
        }
    }
}
