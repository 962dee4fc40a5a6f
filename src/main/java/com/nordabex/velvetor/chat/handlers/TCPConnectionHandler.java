/*
 * Extends the Smack TCP connection with one extra send path for VCardPresence stanzas, which goes
 * through the connection's internal send after the usual connection and sender-address handling.
 */
package com.nordabex.velvetor.chat.handlers;

import com.nordabex.velvetor.chat.model.VCardPresence;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.Objects;
import org.jxmpp.jid.Jid;

public class TCPConnectionHandler  extends XMPPTCPConnection {
    public TCPConnectionHandler(XMPPTCPConnectionConfiguration config) {
        super(config);
    }

    public void sendUpdateVCard(VCardPresence stanza)
            throws SmackException.NotConnectedException, InterruptedException {
        Objects.requireNonNull(stanza, "Stanza must not be null");
        // Fails before the sender address is touched if the connection is not up.
        throwNotConnectedExceptionIfAppropriate();
        // The connection's from mode decides the sender address: USER stamps the logged-in user,
        // OMITTED clears it, and any other mode keeps whatever the caller set.
        switch (getFromMode()) {
            case USER:
                stanza.setFrom(getUser());
                break;
            case OMITTED:
                stanza.setFrom((Jid) null);
                break;
            default:
                break;
        }

        sendStanzaInternal(stanza);
    }
}
