package com.nordabex.velvetor.chat.model;

import android.content.Context;
import android.os.AsyncTask;

import com.nordabex.velvetor.chat.handlers.XTChatConnectionManager;
import com.nordabex.velvetor.chat.handlers.XTChatManager;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTImageUrls;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.network.NetworkCallback;
import com.nordabex.velvetor.network.NetworkError;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The chat vCard (XEP-0054) of a user: NICKNAME, JABBERID and the avatar file name in a
 * velvetor child. Serialized it reads
 * <vCard xmlns='vcard-temp'><NICKNAME>n</NICKNAME><JABBERID>42@domain</JABBERID>
 * <velvetor xmlns='xmpp:app:velvetor'><avatar>file.jpg</avatar></velvetor></vCard>.
 */
public class XTChatVCard extends VCard {
    public static final String VELVETOR_ELEMENT = "velvetor";
    public static final String VELVETOR_NAMESPACE = "xmpp:app:velvetor";
    public static final String AVATAR_ELEMENT = "avatar";

    /**
     * The avatar file name, not a URL; ChatImageURLsHandler turns it into one.
     */
    private String velvetorAvatar;

    public interface OnChatUserReady {
        void onChatUserReady(XTChatVCard vCard);

        void onChatUserFailed();
    }

    /**
     * Null values are left out of the vCard. A null avatar also leaves out the velvetor child.
     */
    public XTChatVCard(String jid, String nick, String avatarMeta) {
        super();
        if (jid != null) {
            setJabberId(jid);
        }
        if (nick != null) {
            setNickName(nick);
        }
        velvetorAvatar = avatarMeta;
        if (avatarMeta != null) {
            addExtension(new VelvetorAvatarExtension(avatarMeta));
        }
    }

    public String getVelvetorAvatar() {
        return velvetorAvatar;
    }

    /**
     * Publishes this vCard as the user's own, off the calling thread. With notifyContacts, a
     * presence carrying vcard-temp:x:update follows, so contacts reload it. Failures, including
     * a missing connection, are only logged.
     */
    public void save(final boolean notifyContacts) {
        AsyncTask.execute(() -> {
            AbstractXMPPConnection connection = XTChatConnectionManager.getInstance().getConnection();
            if (connection == null || !connection.isAuthenticated()) {
                return;
            }
            try {
                VCardManager.getInstanceFor(connection).saveVCard(XTChatVCard.this);
                if (notifyContacts) {
                    XTChatManager.getInstance().sendVCardPresence();
                }
            } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Fetches a contact's vCard, blocking until the server answers. A missing answer gives the
     * default vCard instead of an error. The avatar is read from the velvetor child that
     * XTChatVCardProvider keeps.
     */
    public static XTChatVCard loadOtherVCard(EntityBareJid jid) throws SmackException.NotConnectedException, InterruptedException, IOException, SAXException, ParserConfigurationException, XMPPException.XMPPErrorException {
        VCard vCard;
        try {
            vCard = VCardManager.getInstanceFor(XTChatConnectionManager.getInstance().getConnection()).loadVCard(jid);
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
            return getDefaultVCard(jid);
        }

        String avatar = null;
        ExtensionElement velvetor = vCard.getExtension(VELVETOR_ELEMENT, VELVETOR_NAMESPACE);
        if (velvetor != null) {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(velvetor.toXML("").toString())));
            NodeList avatarNodes = doc.getElementsByTagName(AVATAR_ELEMENT);
            if (avatarNodes.getLength() > 0) {
                avatar = avatarNodes.item(0).getTextContent();
            }
        }

        String jabberId = vCard.getJabberId() != null ? vCard.getJabberId() : jid.toString();
        return new XTChatVCard(jabberId, vCard.getNickName(), avatar);
    }

    /**
     * Only the JID is known: no nickname and no avatar.
     */
    public static XTChatVCard getDefaultVCard(BareJid jid) {
        return new XTChatVCard(jid.toString(), null, null);
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    /**
     * Builds the user's own vCard from the REST profile: users take their username, stores the
     * store name, and the avatar is the file name of the thumbnail URL.
     */
    public static class Builder {
        private final Context context;
        private long idUser;
        private OnChatUserReady onChatUserReady;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setIdUser(long idUser) {
            this.idUser = idUser;
            return this;
        }

        public Builder setOnChatUserReady(OnChatUserReady onChatUserReady) {
            this.onChatUserReady = onChatUserReady;
            return this;
        }

        /**
         * The result comes through OnChatUserReady, on the network callback's thread.
         */
        public void build() {
            Client.getInstance().getUserById(idUser, false, new NetworkCallback<User>() {
                @Override
                public void onSuccess(User user) {
                    String nick = user.accountType != User.AccountType.USER && user.store != null ? user.getStoreName() : user.username;
                    String avatar = "";
                    if (user.avatar != null && user.avatar.getImageUrl(XTImageUrls.Size.THUMB) != null) {
                        avatar = FilenameUtils.getName(user.avatar.getImageUrl(XTImageUrls.Size.THUMB));
                    }
                    String jid = idUser + "@" + XTChatConnectionManager.getInstance().DOMAIN;
                    if (onChatUserReady != null) {
                        onChatUserReady.onChatUserReady(new XTChatVCard(jid, nick, avatar));
                    }
                }

                @Override
                public void onFailure(NetworkError error) {
                    if (onChatUserReady != null) {
                        onChatUserReady.onChatUserFailed();
                    }
                }
            });
        }
    }

    /**
     * The velvetor child of the vCard. IQ serialization writes extensions inside the vCard
     * element.
     */
    private static class VelvetorAvatarExtension implements ExtensionElement {
        private final String avatar;

        VelvetorAvatarExtension(String avatar) {
            this.avatar = avatar;
        }

        @Override
        public String getElementName() {
            return VELVETOR_ELEMENT;
        }

        @Override
        public String getNamespace() {
            return VELVETOR_NAMESPACE;
        }

        @Override
        public CharSequence toXML(String enclosingNamespace) {
            return "<" + VELVETOR_ELEMENT + " xmlns='" + VELVETOR_NAMESPACE + "'><" + AVATAR_ELEMENT + ">"
                    + StringUtils.escapeForXml(avatar) + "</" + AVATAR_ELEMENT + "></" + VELVETOR_ELEMENT + ">";
        }
    }
}
