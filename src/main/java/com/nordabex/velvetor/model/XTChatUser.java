/*
 * Represents a chat participant for ChatKit, identified by a full XMPP jid and a display nickname,
 * with an avatar that is filled in separately. The avatar setters either turn a given photo into a
 * thumbnail URL or look up the stored photo for this contact in ChatDatabase, keyed by the current
 * user's id. The String overload queries with the jid's local part and converts the result to a
 * thumbnail URL. The URL overload queries with the whole jid and stores the result as is.
 */
package com.nordabex.velvetor.model;

import com.stfalcon.chatkit.commons.models.IUser;
import com.nordabex.velvetor.chat.database.ChatDatabase;
import com.nordabex.velvetor.chat.handlers.ChatImageURLsHandler;
import com.nordabex.velvetor.chat.handlers.XTChatConnectionManager;
import com.nordabex.velvetor.network.Client;

import java.net.URL;

import org.jivesoftware.smack.roster.RosterEntry;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class XTChatUser implements IUser
{
    private String avatar;

    public final String DEFAULT_URL_AVATAR = "";

    private String nickname;
    public String jid;


    public XTChatUser (String jid, String nick) {
        // A null jid stands for the current user, so that user's id is used. The chat domain is
        // then always appended, e.g. "42" becomes "42@" plus DOMAIN, so the argument should be a
        // bare local part.
        this.jid = (jid == null ? Client.getInstance().getUserId() : jid) +
                "@" + XTChatConnectionManager.getInstance().DOMAIN;
        this.nickname = nick;
    }


    public XTChatUser(RosterEntry rosterEntry) {
        // The roster jid is taken whole, already including its domain.
        this.jid =  rosterEntry.getJid().toString() ;
        this.nickname = rosterEntry.getName();
    }



    public void setVelvetorAvatar(final String photo)
    {
        // With no photo given, the stored photo name for this contact is looked up; an empty or
        // missing name, or any exception, leaves the avatar as "".
        if (photo == null)
        {
            try
            {
                String photoName = ChatDatabase.getInstance().getItemPhoto(Client.getInstance().getUserId(), JidCreate.from(this.jid).getLocalpartOrThrow().toString());

                if (photoName != null && !photoName.isEmpty())
                    this.avatar = ChatImageURLsHandler.getInstance().getOtherImageURL(photoName, ChatImageURLsHandler.Size.THUMB);
                else this.avatar = "";
            }
            catch (Exception e){ e.printStackTrace(); this.avatar = "";}
        }
    else {
        this.avatar = ChatImageURLsHandler.getInstance().getOtherImageURL(photo, ChatImageURLsHandler.Size.THUMB);
    }
}

    public void setVelvetorAvatar(URL url)
{
    if (url == null)
    {
        // A one-element array lets the worker thread hand its result back to this method.
        final String[] photos = new String[1];

        try
        {
            Thread t = new Thread()
            {
                @Override
                public void run()
                {
                    try {
                        photos[0] = ChatDatabase.getInstance().getItemPhoto(Client.getInstance().getUserId(), JidCreate.from(jid).toString());

                    } catch (XmppStringprepException e1) {
                        e1.printStackTrace();
                    }
                }
            };
            t.start();
            // join blocks the caller until the lookup finishes, so photos[0] is read only after it
            // is written. An XmppStringprepException inside the thread leaves it null, which gives
            // "".
            t.join();
            if (photos[0] == null) this.avatar = "";
            else this.avatar = photos[0];
        }
        catch (InterruptedException e){ e.printStackTrace(); this.avatar = "";}
    }
    else this.avatar = url.toString();
}



    public final void setNickname(String text)
    {
        this.nickname = text;
    }

@Override
public String getId() {
        return this.jid;
        }

@Override
public String getName() {
        return this.nickname;
        }

@Override
    public String getAvatar()
    {

        return this.avatar;
    }
}
